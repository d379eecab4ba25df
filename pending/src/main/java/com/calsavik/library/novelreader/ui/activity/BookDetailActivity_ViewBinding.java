/*
 * Binds the views of the book detail screen to the activity's fields and clears them again. A
 * constructor looks up each view by resource id under a root view, checks its type and stores it
 * in the matching field of the activity. unbind() later sets those same fields to null and drops
 * the link to the activity, so the views are not held after teardown. The private target field is
 * the only state: it is non-null between binding and unbinding.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.RefreshLayout;

public class BookDetailActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity being bound; unbind() sets it to null and also uses it to detect a second
   * call.
   */
  private BookDetailActivity target;

  /**
   * Uses the window's decor view as the search root, so every id lookup covers the whole window
   * content; the activity must already have set its content view, or the lookups fail.
   */
  @UiThread
  public BookDetailActivity_ViewBinding(BookDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Runs all twenty lookups in order and returns only when every field is set; the first view that
   * cannot be found stops the binding with an exception.
   */
  @UiThread
  public BookDetailActivity_ViewBinding(BookDetailActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing under source or the view is not of the
    // given class; the quoted field name goes into that error message.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
    target.mIvCover = Utils.findRequiredViewAsType(source, R.id.book_detail_iv_cover, "field 'mIvCover'", ImageView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvAuthor = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_author, "field 'mTvAuthor'", TextView.class);
    target.mTvType = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_type, "field 'mTvType'", TextView.class);
    target.mTvWordCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_word_count, "field 'mTvWordCount'", TextView.class);
    target.mTvLatelyUpdate = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_lately_update, "field 'mTvLatelyUpdate'", TextView.class);
    // This id and the recommend book list title id use the book_list_ prefix, not book_detail_,
    // yet they are still looked up under the same root, so the detail layout must contain them.
    target.mTvChase = Utils.findRequiredViewAsType(source, R.id.book_list_tv_chase, "field 'mTvChase'", TextView.class);
    target.mTvRead = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_read, "field 'mTvRead'", TextView.class);
    target.mTvFollowerCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_follower_count, "field 'mTvFollowerCount'", TextView.class);
    target.mTvRetention = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_retention, "field 'mTvRetention'", TextView.class);
    target.mTvDayWordCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_day_word_count, "field 'mTvDayWordCount'", TextView.class);
    target.mTvBrief = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_brief, "field 'mTvBrief'", TextView.class);
    target.mTvMoreComment = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_more_comment, "field 'mTvMoreComment'", TextView.class);
    target.mRvHotComment = Utils.findRequiredViewAsType(source, R.id.book_detail_rv_hot_comment, "field 'mRvHotComment'", RecyclerView.class);
    target.mRvCommunity = Utils.findRequiredViewAsType(source, R.id.book_detail_rv_community, "field 'mRvCommunity'", RelativeLayout.class);
    target.mTvCommunity = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_community, "field 'mTvCommunity'", TextView.class);
    target.mTvPostsCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_posts_count, "field 'mTvPostsCount'", TextView.class);
    target.mTvRecommendBookList = Utils.findRequiredViewAsType(source, R.id.book_list_tv_recommend_book_list, "field 'mTvRecommendBookList'", TextView.class);
    target.mRvRecommendBookList = Utils.findRequiredViewAsType(source, R.id.book_detail_rv_recommend_book_list, "field 'mRvRecommendBookList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookDetailActivity target = this.target;
    // A second unbind() throws here instead of silently repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind() call hits the check above.
    this.target = null;

    // After this, every bound field on the activity is null; code that touches these views after
    // unbind() gets a NullPointerException.
    target.mRefreshLayout = null;
    target.mIvCover = null;
    target.mTvTitle = null;
    target.mTvAuthor = null;
    target.mTvType = null;
    target.mTvWordCount = null;
    target.mTvLatelyUpdate = null;
    target.mTvChase = null;
    target.mTvRead = null;
    target.mTvFollowerCount = null;
    target.mTvRetention = null;
    target.mTvDayWordCount = null;
    target.mTvBrief = null;
    target.mTvMoreComment = null;
    target.mRvHotComment = null;
    target.mRvCommunity = null;
    target.mTvCommunity = null;
    target.mTvPostsCount = null;
    target.mTvRecommendBookList = null;
    target.mRvRecommendBookList = null;
  }
}
