/*
 * Binds six header views (title, description, cover, creation, author and share) of a
 * BookListDetailActivity.DetailHeader to its fields, and unbind releases them. Unlike the activity
 * bindings, there is no one-argument constructor, so the caller must pass the root view that holds
 * these ids.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;

public class BookListDetailActivity$DetailHeader_ViewBinding implements Unbinder {
    private BookListDetailActivity.DetailHeader target;

    @UiThread
    public BookListDetailActivity$DetailHeader_ViewBinding(BookListDetailActivity.DetailHeader target, View source) {
        this.target = target;

        // Each lookup searches only inside source. A missing id, or a view of another type, stops
        // construction with an error that names the quoted field.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.book_list_info_tv_title, "field 'tvTitle'", TextView.class);
        target.tvDesc = Utils.findRequiredViewAsType(source, R.id.book_list_detail_tv_desc, "field 'tvDesc'", TextView.class);
        target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.book_list_info_iv_cover, "field 'ivPortrait'", ImageView.class);
        target.tvCreate = Utils.findRequiredViewAsType(source, R.id.book_list_detail_tv_create, "field 'tvCreate'", TextView.class);
        target.tvAuthor = Utils.findRequiredViewAsType(source, R.id.book_list_info_tv_author, "field 'tvAuthor'", TextView.class);
        target.tvShare = Utils.findRequiredViewAsType(source, R.id.book_list_detail_tv_share, "field 'tvShare'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookListDetailActivity.DetailHeader target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Because target is cleared before the fields, any later unbind hits the check above.
        this.target = null;

        target.tvTitle = null;
        target.tvDesc = null;
        target.ivPortrait = null;
        target.tvCreate = null;
        target.tvAuthor = null;
        target.tvShare = null;
    }
}
