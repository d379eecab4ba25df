/*
 * Keeps an ordered list of items for a stack view and passes each item to the subclass's bindItem
 * when the stack binds a holder. Every mutator edits the list in place. Each one calls
 * notifyChanged only when asked, so callers can make several edits and notify once at the end.
 */
package com.zendarel.sharkbrowser.module.browser;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public abstract class BrowserTabAdapter2<T> extends BrowserStackView.StackAdapter<BrowserStackView.StackViewHolder> {

    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * Created once in the constructor and never replaced; setItems copies new contents into this
     * same list.
     */
    private List<T> items;

    public BrowserTabAdapter2(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void setItems(List<T> newItems) {
        // A null list is ignored and the current items stay, while an empty list clears them.
        if (newItems == null)
            return;

        items.clear();
        items.addAll(newItems);
        notifyChanged();
    }

    public void refreshItems(List<T> newChannels) {
        setItems(newChannels);
    }

    /**
     * Returns the live backing list, so edits made through it skip notifyChanged.
     */
    public List<T> getItems() {
        return items;
    }

    public void removeItem(T item, boolean notify) {
        // remove(Object) drops only the first equal element, and an item that is not present
        // causes no notification.
        if (items.contains(item)) {
            items.remove(item);
            if (notify) {
                notifyChanged();
            }
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void insertItem(int toIndex, T item, boolean notify) {
        // An index equal to the size appends; any index outside 0..size is silently ignored.
        if (toIndex < 0 || toIndex > items.size())
            return;
        items.add(toIndex, item);
        if (notify) {
            notifyChanged();
        }
    }

    public void appendItem(T item, boolean notify) {
        items.add(item);
        if (notify) {
            notifyChanged();
        }
    }

    public void removeItemAt(int index, boolean notify) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            if (notify) {
                notifyChanged();
            }
        }
    }

    @Override
    protected void bindViewHolder(BrowserStackView.StackViewHolder holder, int position) {
        // The position must lie in 0..size-1, or get throws.
        bindItem(items.get(position), position, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract void bindItem(T item, int position, BrowserStackView.StackViewHolder viewHolder);

}
