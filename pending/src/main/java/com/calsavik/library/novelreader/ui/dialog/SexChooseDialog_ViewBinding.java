/*
 * Binds the close image and the two buttons of a dialog's layout to the dialog's fields and sends
 * every click on them to the dialog's one onClick method, then undoes this in unbind. The
 * one-argument constructor searches from the dialog window's decor view. The two-argument
 * constructor finds each view by id, casts it into its field, keeps its own reference and sets a
 * debouncing click listener. unbind may run only once per binding.
 */
package com.calsavik.library.novelreader.ui.dialog;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;

public class SexChooseDialog_ViewBinding implements Unbinder {
    private SexChooseDialog target;
    /**
     * These references are held apart from the dialog's fields, so unbind can still remove the
     * listeners after those fields are set to null.
     */
    private View closeView;
    private View boyView;
    private View girlView;

    @UiThread
    public SexChooseDialog_ViewBinding(SexChooseDialog target) {
        // Every id lookup below searches under the decor view of the dialog's window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SexChooseDialog_ViewBinding(final SexChooseDialog target, View source) {
        this.target = target;

        // If the id is not found under source, the lookup fails; the text names the field and
        // method to report in that failure.
        View view = Utils.findRequiredView(source, R.id.choose_iv_close, "field 'mIvClose' and method 'onClick'");
        target.mIvClose = Utils.castView(view, R.id.choose_iv_close, "field 'mIvClose'", ImageView.class);
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                // All three views share this handler, so the dialog must tell them apart by the
                // clicked view it receives.
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choose_btn_boy, "field 'mBtnBoy' and method 'onClick'");
        target.mBtnBoy = Utils.castView(view, R.id.choose_btn_boy, "field 'mBtnBoy'", Button.class);
        boyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.choose_btn_girl, "field 'mBtnGirl' and method 'onClick'");
        target.mBtnGirl = Utils.castView(view, R.id.choose_btn_girl, "field 'mBtnGirl'", Button.class);
        girlView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SexChooseDialog target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the other steps makes any second unbind call reach the exception
        // above.
        this.target = null;

        target.mIvClose = null;
        target.mBtnBoy = null;
        target.mBtnGirl = null;

        closeView.setOnClickListener(null);
        closeView = null;
        boyView.setOnClickListener(null);
        boyView = null;
        girlView.setOnClickListener(null);
        girlView = null;
    }
}
