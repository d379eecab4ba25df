/*
 * Wires three views from the activity's layout into its fields and later clears them. The
 * one-argument constructor searches the window's decor view, while the two-argument one searches
 * the given root. Unbinding may happen only once.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.widget.RefreshLayout;

public class BillboardActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private BillboardActivity target;

    @UiThread
    public BillboardActivity_ViewBinding(BillboardActivity target) {
        // Looks up views in the whole window, so the activity's content view must be set first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BillboardActivity_ViewBinding(BillboardActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view is not of the requested class.
        target.mRlRefresh = Utils.findRequiredViewAsType(source, R.id.billboard_rl_refresh, "field 'mRlRefresh'", RefreshLayout.class);
        target.mElvBoy = Utils.findRequiredViewAsType(source, R.id.billboard_elv_boy, "field 'mElvBoy'", ExpandableListView.class);
        target.mElvGirl = Utils.findRequiredViewAsType(source, R.id.billboard_elv_girl, "field 'mElvGirl'", ExpandableListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BillboardActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so a second unbind call reaches the exception above.
        this.target = null;

        target.mRlRefresh = null;
        target.mElvBoy = null;
        target.mElvGirl = null;
    }
}
