/*
 * Binds BookListDetailActivity's refresh container and its content RecyclerView to the activity's
 * fields, and nulls them on unbind. It implements Unbinder directly, so it binds and clears no
 * other views.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.RefreshLayout;

public class BookListDetailActivity_ViewBinding implements Unbinder {
    private BookListDetailActivity target;

    @UiThread
    public BookListDetailActivity_ViewBinding(BookListDetailActivity target) {
        // The window's decor view is the search root; it contains the activity's content once the
        // layout has been set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BookListDetailActivity_ViewBinding(BookListDetailActivity target, View source) {
        this.target = target;

        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
        target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookListDetailActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // @CallSuper marks that any override must call this method, or these references stay held.
        target.mRefreshLayout = null;
        target.mRvContent = null;
    }
}
