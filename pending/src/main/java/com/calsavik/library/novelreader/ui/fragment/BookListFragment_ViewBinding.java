/*
 * Places the refresh layout and the content RecyclerView found under the root view into the
 * fragment's fields, and on unbind clears both fields. The binding can be undone only once.
 */
package com.calsavik.library.novelreader.ui.fragment;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.RefreshLayout;

public class BookListFragment_ViewBinding implements Unbinder {
    private BookListFragment target;

    @UiThread
    public BookListFragment_ViewBinding(BookListFragment target, View source) {
        this.target = target;

        // A missing id or a view of the wrong class makes the lookup fail here, with the quoted
        // field name in the report.
        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
        target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookListFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // After this line target is null, so a second call hits the exception just above.
        this.target = null;

        target.mRefreshLayout = null;
        target.mRvContent = null;
    }
}
