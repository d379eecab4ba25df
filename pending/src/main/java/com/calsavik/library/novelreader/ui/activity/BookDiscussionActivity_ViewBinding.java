/*
 * Binds the discussion screen's selector view to its activity field and clears it on unbind().
 * target stays non-null only between construction and the first unbind() call.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.SelectorView;

public class BookDiscussionActivity_ViewBinding implements Unbinder {
  private BookDiscussionActivity target;

  @UiThread
  public BookDiscussionActivity_ViewBinding(BookDiscussionActivity target) {
    // Searches the whole window, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookDiscussionActivity_ViewBinding(BookDiscussionActivity target, View source) {
    this.target = target;

    // Fails with an exception if the id is missing or the view is not a SelectorView.
    target.mSvSelector = Utils.findRequiredViewAsType(source, R.id.book_discussion_sv_selector, "field 'mSvSelector'", SelectorView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookDiscussionActivity target = this.target;
    // A second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSvSelector = null;
  }
}
