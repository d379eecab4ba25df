/*
 * Binds HelpsDetailFragment's refresh container and its inner content list from the fragment's
 * root view, and drops both on unbind.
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

public class HelpsDetailFragment_ViewBinding implements Unbinder {
  private HelpsDetailFragment target;

  @UiThread
  public HelpsDetailFragment_ViewBinding(HelpsDetailFragment target, View source) {
    this.target = target;

    // ReviewDetailFragment's binding looks up these same refresh_layout and refresh_rv_content
    // ids, so both fragments depend on a layout that provides this pair.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpsDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind throw above.
    this.target = null;

    target.mRefreshLayout = null;
    target.mRvContent = null;
  }
}
