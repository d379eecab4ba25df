/*
 * Adds BookSortListActivity's tag RecyclerView on top of the tab views that
 * BaseTabActivity_ViewBinding binds.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.ui.base.BaseTabActivity_ViewBinding;

public class BookSortListActivity_ViewBinding extends BaseTabActivity_ViewBinding {
    private BookSortListActivity target;

    @UiThread
    public BookSortListActivity_ViewBinding(BookSortListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BookSortListActivity_ViewBinding(BookSortListActivity target, View source) {
        // The parent binds its views first, from the same source, before this class stores target
        // and binds its own.
        super(target, source);
        this.target = target;

        target.mRvTag = Utils.findRequiredViewAsType(source, R.id.book_sort_list_rv_tag, "field 'mRvTag'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        BookSortListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvTag = null;

        // The subclass field is cleared before the parent's unbind runs, which reverses the order
        // of binding.
        super.unbind();
    }
}
