/*
 * Shows a screen where the reader picks one of three page-turning modes and one of three interval
 * options. On refresh it reads the shared ReadSettings and highlights the current choices. On a
 * click it re-highlights at once and posts a ReadSettingEvent on the app event bus instead of
 * writing to the settings itself. The page mode travels in the event's first argument and the
 * interval in its second, with 0 in the other. initData must run before refreshViews, since only
 * initData assigns the settings field.
 */
package com.calsavik.library.novelreader.ui.activity;

import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.calsavik.library.novelreader.AppEventBus;
import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.event.ReadSettingEvent;
import com.calsavik.library.novelreader.model.local.ReadSettings;
import com.calsavik.library.novelreader.ui.base.BaseActivity;

public class MoreSettingActivity extends BaseActivity {
   /**
    * The three page-mode buttons and three interval icons come from the layout, and at most one of
    * each group is shown as selected.
    */
   @BindView(R.id.pager_simulation)
   TextView pagerSimulation;
    @BindView(R.id.pager_up_down)
    TextView pagerUpDown;
    @BindView(R.id.pager_left_right)
    TextView pagerLeftRight;
    @BindView(R.id.interval_right)
    ImageView initervalRight;
    @BindView(R.id.interval_left)
    ImageView initervalLeft;
    @BindView(R.id.interval_center)
    ImageView initervalCenter;

    /**
     * Assigned in initData and read in refreshViews, which would throw on a null field if called
     * first.
     */
    private ReadSettings settings;

    @Override
    protected int getLayoutId() {
        //状态栏背景设置为白色
        Window window = getWindow();
        // setStatusBarColor exists from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, hence the flag before the colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ActivityCompat.getColor(this, R.color.white));
        }
        //android 6.0及以上时，将状态栏字体颜色设置为黑色
        if(Build.VERSION.SDK_INT>=23) {
            // Requests dark status bar icons so they stay visible on the white bar.
            // setSystemUiVisibility replaces any flags set earlier on the decor view.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        return R.layout.activity_more_setting;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        settings = ReadSettings.getInstance();
    }

    @Override
    protected void initToolbar(Toolbar toolbar) {
        toolbar.setTitle("");
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        // All three mode buttons are reset to gray so that only the match below turns blue. A mode
        // not listed in the switch leaves all three gray.
        pagerSimulation.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
        pagerUpDown.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
        pagerLeftRight.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
        // COVER lights the left-right button and SCROLL the up-down one.
        switch (settings.getPageMode()){
            case SIMULATION:
                pagerSimulation.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                break;
            case COVER:
                pagerLeftRight.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                break;
            case SCROLL:
                pagerUpDown.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                break;
            default:
                break;
        }
        initervalRight.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_right));
        initervalLeft.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_left));
        initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center));
        // Stored interval 1 lights the left icon and 3 the right, matching the values
        // switchInterval posts. Both 0 and 2 light the center, and any other value leaves none
        // selected.
        switch (settings.getInterval()){
            case 1:
                initervalLeft.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_left_sel));
                break;
            case 0:
                initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center_sel));
                break;
            case 2:
                initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center_sel));
                break;
            case 3:
                initervalRight.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_right_sel));
                break;
            default:
                break;
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
            // Click indexes follow switchPagerMode's numbering, e.g. the up-down button calls it
            // with 2 and so posts mode 2.
            pagerSimulation.setOnClickListener(view -> {
                switchPagerMode(1);
            });
            pagerUpDown.setOnClickListener(view -> {
                switchPagerMode(2);
            });
            pagerLeftRight.setOnClickListener(view -> {
                switchPagerMode(3);
            });

            // Interval click indexes run right 1, center 2, left 3, the reverse of the values
            // posted. For example, tapping right calls switchInterval(1), which posts interval 3.
            initervalRight.setOnClickListener(view -> {
                switchInterval(1);
            });
            initervalCenter.setOnClickListener(view -> {
                switchInterval(2);
            });
            initervalLeft.setOnClickListener(view -> {
                switchInterval(3);
            });
    }

    /**
     * 翻页模式 1:仿真 2：上下 3：左右
     */
    private void switchPagerMode(int type) {
        // Each case repaints all three buttons and posts the chosen mode with 0 as the interval. A
        // type outside 1 to 3 changes nothing and posts nothing.
        switch (type) {
            case 1:
                pagerSimulation.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                pagerUpDown.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                pagerLeftRight.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(1, 0));
                break;
            case 2:
                pagerSimulation.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                pagerUpDown.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                pagerLeftRight.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(2, 0));
                break;
            case 3:
                pagerSimulation.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                pagerUpDown.setBackground(getResources().getDrawable(R.drawable.shape_common_gray_corner));
                pagerLeftRight.setBackground(getResources().getDrawable(R.drawable.shape_common_blue));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(3, 0));
                break;
        }
    }

    /**
     * 切换间距选项 0：只清除选中，1：右侧，2：中间，3：左侧，其他值选中中间
     */
    private void switchInterval(int type) {
        // Icons are reset first so only the matched case shows a selected image. Case 0 stops
        // after this reset without posting.
        initervalRight.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_right));
        initervalLeft.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_left));
        initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center));
        switch (type){
            case 0:

                break;
            case 1:
                initervalRight.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_right_sel));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(0, 3));
                break;
            case 2:
                initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center_sel));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(0, 2));
                break;
            case 3:
                initervalLeft.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_left_sel));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(0, 1));
                break;
            // Falls back to the center option and posts interval 2, the same as case 2.
            default:
                initervalCenter.setImageDrawable(getResources().getDrawable(R.drawable.novel_interval_center_sel));
                AppEventBus.getInstance()
                        .post(new ReadSettingEvent(0, 2));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base class's onCreate.
        super.onCreate(savedInstanceState);
    }
}
