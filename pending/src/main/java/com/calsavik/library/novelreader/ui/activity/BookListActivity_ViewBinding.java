/*
 * Binds three tag and filter views of a BookListActivity to its fields and clears them in unbind.
 * It chains to BaseTabActivity_ViewBinding, so the shared tab views are bound before these and
 * cleared after them.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.ui.base.BaseTabActivity_ViewBinding;

public class BookListActivity_ViewBinding extends BaseTabActivity_ViewBinding {
    private BookListActivity target;

    @UiThread
    public BookListActivity_ViewBinding(BookListActivity target) {
        // With no root given, the views are looked up in the activity window's decor view, so the
        // content layout must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BookListActivity_ViewBinding(BookListActivity target, View source) {
        super(target, source);
        this.target = target;

        target.mRvTag = Utils.findRequiredViewAsType(source, R.id.book_list_rv_tag_horizon, "field 'mRvTag'", RecyclerView.class);
        target.mCbFilter = Utils.findRequiredViewAsType(source, R.id.book_list_cb_filter, "field 'mCbFilter'", CheckBox.class);
        target.mRvFilter = Utils.findRequiredViewAsType(source, R.id.book_list_rv_tag_filter, "field 'mRvFilter'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        BookListActivity target = this.target;
        // A second unbind call fails here instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvTag = null;
        target.mCbFilter = null;
        target.mRvFilter = null;

        super.unbind();
    }
}
