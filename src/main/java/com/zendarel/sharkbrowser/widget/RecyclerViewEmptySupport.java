package com.zendarel.sharkbrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewEmptySupport extends RecyclerView {
    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View emptyView;

    /**
     * Only change, insert and remove notifications are observed. Moves and range changes do not
     * call checkIfEmpty.
     */
    final private AdapterDataObserver observer = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            //数据有更新时调用
            checkIfEmpty(false);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            //数据添加时调用
            checkIfEmpty(false);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            //数据移除时调用
            checkIfEmpty(false);
        }

    };

    void checkIfEmpty(Boolean isFirst) {
        // Nothing happens until both an empty view and an adapter are set. The empty view is shown
        // and this list hidden when the adapter has no items.
        if (emptyView != null && getAdapter() != null) {
            final boolean isEmpty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // The observer is moved to the new adapter, so the old one no longer drives visibility.
        if (oldAdapter != null) {
            //注销旧adapter上注册的观察者
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty(false);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Setting the empty view updates visibility if an adapter is already attached.
        checkIfEmpty(true);
    }


}
