/*
 * Finds the shelf's ScrollRefreshRecyclerView under the root view and stores it in the fragment's
 * field; unbind clears the field once.
 */
package com.calsavik.library.novelreader.ui.fragment;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.refresh.ScrollRefreshRecyclerView;

public class BookShelfFragment_ViewBinding implements Unbinder {
    private BookShelfFragment target;

    @UiThread
    public BookShelfFragment_ViewBinding(BookShelfFragment target, View source) {
        this.target = target;

        // The lookup fails if the id is absent under source or the view is not a
        // ScrollRefreshRecyclerView.
        target.mRvContent = Utils.findRequiredViewAsType(source, R.id.book_shelf_rv_content, "field 'mRvContent'", ScrollRefreshRecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookShelfFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the field makes any repeated unbind throw.
        this.target = null;

        target.mRvContent = null;
    }
}
