/*
 * Looks up the fragment's scrolling refresh list in an inflated view and stores it on the
 * fragment, then clears that field on unbind so the fragment no longer holds the view.
 */
package com.calsavik.library.novelreader.ui.fragment;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.refresh.ScrollRefreshRecyclerView;

public class DiscReviewFragment_ViewBinding implements Unbinder {
  private DiscReviewFragment target;

  @UiThread
  public DiscReviewFragment_ViewBinding(DiscReviewFragment target, View source) {
    this.target = target;

    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.scroll_refresh_rv_content, "field 'mRvContent'", ScrollRefreshRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiscReviewFragment target = this.target;
    // A second unbind finds the target already cleared and throws, so each binding is unbound
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvContent = null;
  }
}
