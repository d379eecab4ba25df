/*
 * Shows the community screen: it supplies the activity_community layout and, after the base
 * toolbar setup, sets the action bar title to "社区".
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.appcompat.widget.Toolbar;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.ui.base.BaseActivity;

public class CommunityActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_community;
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        super.setupToolbar(toolbar);
        getSupportActionBar().setTitle("社区");
    }
}
