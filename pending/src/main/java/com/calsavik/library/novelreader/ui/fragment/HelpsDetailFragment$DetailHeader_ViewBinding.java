/*
 * Fills the DetailHeader's view fields from the header view passed in and nulls them again on
 * unbind. Each lookup is scoped to that source view, so the header layout must hold every
 * disc_detail id used here. The same ids back ReviewDetailFragment's header binding, which adds
 * book and rating views on top of them. unbind also clears the stored target, which makes it a
 * one-shot call.
 */
package com.calsavik.library.novelreader.ui.fragment;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.BookTextView;

public class HelpsDetailFragment$DetailHeader_ViewBinding implements Unbinder {
  private HelpsDetailFragment.DetailHeader target;

  @UiThread
  public HelpsDetailFragment$DetailHeader_ViewBinding(HelpsDetailFragment.DetailHeader target,
      View source) {
    this.target = target;

    // Lookups run in field order and stop at the first missing or mistyped view, throwing with the
    // quoted field name.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.disc_detail_iv_portrait, "field 'ivPortrait'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_name, "field 'tvName'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_time, "field 'tvTime'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_title, "field 'tvTitle'", TextView.class);
    target.btvContent = Utils.findRequiredViewAsType(source, R.id.disc_detail_btv_content, "field 'btvContent'", BookTextView.class);
    target.tvBestComment = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_best_comment, "field 'tvBestComment'", TextView.class);
    target.rvBestComments = Utils.findRequiredViewAsType(source, R.id.disc_detail_rv_best_comments, "field 'rvBestComments'", RecyclerView.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_comment_count, "field 'tvCommentCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpsDetailFragment.DetailHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a repeated unbind hits the check above instead of
    // touching the header again.
    this.target = null;

    target.ivPortrait = null;
    target.tvName = null;
    target.tvTime = null;
    target.tvTitle = null;
    target.btvContent = null;
    target.tvBestComment = null;
    target.rvBestComments = null;
    target.tvCommentCount = null;
  }
}
