/*
 * Binds ReviewDetailFragment's refresh container and content list from its root view and releases
 * them in unbind. It uses the same two ids as the help-detail fragment's binding.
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

public class ReviewDetailFragment_ViewBinding implements Unbinder {
  private ReviewDetailFragment target;

  @UiThread
  public ReviewDetailFragment_ViewBinding(ReviewDetailFragment target, View source) {
    this.target = target;

    // Both lookups throw if the id is missing or the view type differs, naming the field in the
    // message.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind throws because target is already null.
    this.target = null;

    target.mRefreshLayout = null;
    target.mRvContent = null;
  }
}
