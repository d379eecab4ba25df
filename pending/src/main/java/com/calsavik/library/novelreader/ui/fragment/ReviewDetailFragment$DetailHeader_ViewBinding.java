/*
 * Fills ReviewDetailFragment's DetailHeader view fields from a header view and nulls them on
 * unbind. It reuses the help-detail header's disc_detail ids for the author, text and best-comment
 * views. It adds review_detail ids for the book cover, book name, rating bar and helpful and
 * unhelpful counts, so the layout must contain both sets. Only the constructor sets target and
 * unbind consumes it, so a binding is unbound once.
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
import com.calsavik.library.novelreader.widget.EasyRatingBar;

public class ReviewDetailFragment$DetailHeader_ViewBinding implements Unbinder {
  private ReviewDetailFragment.DetailHeader target;

  @UiThread
  public ReviewDetailFragment$DetailHeader_ViewBinding(ReviewDetailFragment.DetailHeader target,
      View source) {
    this.target = target;

    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.disc_detail_iv_portrait, "field 'ivPortrait'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_name, "field 'tvName'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_time, "field 'tvTime'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_title, "field 'tvTitle'", TextView.class);
    target.btvContent = Utils.findRequiredViewAsType(source, R.id.disc_detail_btv_content, "field 'btvContent'", BookTextView.class);
    // The review_detail lookups begin here. A missing id throws with the quoted field name; fields
    // assigned before it stay set and those after it stay unassigned.
    target.ivBookCover = Utils.findRequiredViewAsType(source, R.id.review_detail_iv_book_cover, "field 'ivBookCover'", ImageView.class);
    target.tvBookName = Utils.findRequiredViewAsType(source, R.id.review_detail_tv_book_name, "field 'tvBookName'", TextView.class);
    // erbBookRate must resolve to the custom EasyRatingBar; a view of any other type with this id
    // fails the type check.
    target.erbBookRate = Utils.findRequiredViewAsType(source, R.id.review_detail_erb_rate, "field 'erbBookRate'", EasyRatingBar.class);
    target.tvHelpfulCount = Utils.findRequiredViewAsType(source, R.id.review_detail_tv_helpful_count, "field 'tvHelpfulCount'", TextView.class);
    target.tvUnhelpfulCount = Utils.findRequiredViewAsType(source, R.id.review_detail_tv_unhelpful_count, "field 'tvUnhelpfulCount'", TextView.class);
    target.tvBestComment = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_best_comment, "field 'tvBestComment'", TextView.class);
    target.rvBestComments = Utils.findRequiredViewAsType(source, R.id.disc_detail_rv_best_comments, "field 'rvBestComments'", RecyclerView.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.disc_detail_tv_comment_count, "field 'tvCommentCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewDetailFragment.DetailHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping target first is what makes a second unbind throw at the check above.
    this.target = null;

    target.ivPortrait = null;
    target.tvName = null;
    target.tvTime = null;
    target.tvTitle = null;
    target.btvContent = null;
    // Every field set in the constructor is nulled here in the same order, including the
    // review-only ones, so adding a lookup means adding its clear as well.
    target.ivBookCover = null;
    target.tvBookName = null;
    target.erbBookRate = null;
    target.tvHelpfulCount = null;
    target.tvUnhelpfulCount = null;
    target.tvBestComment = null;
    target.rvBestComments = null;
    target.tvCommentCount = null;
  }
}
