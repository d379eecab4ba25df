/*
 * Binds BookSortActivity's refresh layout and its boy and girl RecyclerViews to the activity's
 * fields, then nulls them again in unbind. Binding happens once, in either constructor, and unbind
 * may run only once after that.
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

public class BookSortActivity_ViewBinding implements Unbinder {
    private BookSortActivity target;

    @UiThread
    public BookSortActivity_ViewBinding(BookSortActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BookSortActivity_ViewBinding(BookSortActivity target, View source) {
        this.target = target;

        // All three views come from the same source root. If any id is absent from the layout,
        // construction stops and the remaining fields stay unset.
        target.mRlRefresh = Utils.findRequiredViewAsType(source, R.id.book_sort_rl_refresh, "field 'mRlRefresh'", RefreshLayout.class);
        target.mRvBoy = Utils.findRequiredViewAsType(source, R.id.book_sort_rv_boy, "field 'mRvBoy'", RecyclerView.class);
        target.mRvGirl = Utils.findRequiredViewAsType(source, R.id.book_sort_rv_girl, "field 'mRvGirl'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookSortActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRlRefresh = null;
        target.mRvBoy = null;
        target.mRvGirl = null;
    }
}
