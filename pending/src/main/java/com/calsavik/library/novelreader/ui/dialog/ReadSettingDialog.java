/*
 * Bottom-anchored reading settings panel that copies stored values from the ReadSettings singleton
 * into its controls, then turns each user action into calls on the shared PageViewController,
 * writes to ReadSettings, or both. onCreate fixes the order: views are bound, the window is sized,
 * stored values are copied into fields, controls are set from those fields, and only then are
 * listeners attached, so restoring state never fires a handler. Brightness goes through
 * BrightnessUtils against the host activity, and background choices also post a
 * ReadBgChangedEvent. The more-settings and auto-scroll entries close the panel after acting.
 */
package com.calsavik.library.novelreader.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calsavik.library.novelreader.NovelApp;
import com.calsavik.library.novelreader.AppEventBus;
import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.event.ReadBgChangedEvent;
import com.calsavik.library.novelreader.model.settings.ReadSettings;
import com.calsavik.library.novelreader.ui.activity.MoreSettingActivity;
import com.calsavik.library.novelreader.ui.adapter.PageStyleAdapter;
import com.calsavik.library.novelreader.utils.BrightnessUtils;
import com.calsavik.library.novelreader.utils.FontUtils;
import com.calsavik.library.novelreader.utils.ToastUtils;
import com.calsavik.library.novelreader.widget.ScaleSeekbar;
import com.calsavik.library.novelreader.widget.ScaleSeekbarListener;
import com.calsavik.library.novelreader.widget.page.PageMode;
import com.calsavik.library.novelreader.widget.page.PageStyle;
import com.calsavik.library.novelreader.widget.page.PageViewController;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;

/**
 * The font scale bar reports step changes to onTouchResponse through the ScaleSeekbarListener
 * contract, wired in initViews.
 */
public class ReadSettingDialog extends Dialog implements ScaleSeekbarListener {
    private static final String TAG = "ReadSettingDialog";
    /**
     * Base value passed to FontUtils.getFontSize when the default-font box is checked; the size
     * actually applied is whatever that call returns.
     */
    private static final int DEFAULT_FONT_SIZE = 16;

    /**
     * Receives every text size, page mode, page style and auto-scroll change made here; the dialog
     * itself never draws pages.
     */
    private PageViewController pageController;

    @BindView(2131493142)
    ImageView fontPlus;
    @BindView(2131493143)
    ImageView fontMinus;
    @BindView(2131493144)
    LinearLayout readSettingBg;

    @BindView(2131492980)
    CircleImageView civBgWhite;
    @BindView(2131492981)
    CircleImageView civBgYellow;
    @BindView(2131492978)
    CircleImageView civBgGreen;
    @BindView(2131492979)
    CircleImageView civBgPink;

    @BindView(2131492958)
    LinearLayout autoScroll;
    @BindView(2131493153)
    ScaleSeekbar scaleSeekbar;

    @BindView(2131493140)
    ImageView mIvBrightnessMinus;

    @BindView(2131493141)
    ImageView mIvBrightnessPlus;

    @BindView(2131493152)
    SeekBar mSbBrightness;

    @BindView(2131493138)
    CheckBox mCbBrightnessAuto;

    @BindView(2131493155)
    TextView mTvFontMinus;

    @BindView(2131493154)
    TextView mTvFont;

    @BindView(2131493156)
    TextView mTvFontPlus;

    @BindView(2131493139)
    CheckBox mCbFontDefault;

    @BindView(2131493157)
    LinearLayout mTvMore;

    @BindView(2131493150)
    RadioGroup mRgPageMode;



    @BindView(R.id.read_setting_rb_none)
    RadioButton mRbNone;

    @BindView(R.id.read_setting_rb_cover)
    RadioButton mRbCover;

    @BindView(R.id.read_setting_rb_scroll)
    RadioButton mRbScroll;

    @BindView(R.id.read_setting_rb_simulation)
    RadioButton mRbSimulation;

    @BindView(R.id.read_setting_rb_slide)
    RadioButton mRbSlide;

    @BindView(2131493151)
    RecyclerView mRvBg;

    private ReadSettings readSettings;
    private PageStyleAdapter pageStyleAdapter;
    /**
     * Panel colours in the same order as the four background circles and the stored bg index, so
     * indexes used against this array must stay within 0 to 3.
     */
    private int[] bgColors = {
            R.color.nb_read_bg_1,
            R.color.nb_read_bg_2,
            R.color.nb_read_bg_3,
            R.color.nb_read_bg_4};

    private boolean autoScrolling;
    /**
     * Read only in initViews and selectBackground, so it must be set before the first show, when
     * onCreate runs, to colour the panel from the start.
     */
    private boolean nightMode;

    private boolean autoBrightness;
    private int brightness;
    private boolean fontDefault;
    /**
     * Holds a scale step, not a raw size: the icons and the scale bar turn step n into (n + 1) *
     * 30.
     */
    private int fontSize;
    private PageMode pageMode;
    private PageStyle pageStyle;
    private MoProgressDialog permissionDialog;
    /**
     * Host activity, kept for brightness calls and so that startActivityForResult results go to it
     * rather than to the dialog.
     */
    private Activity activity;

    public ReadSettingDialog(@NonNull Activity activity,PageViewController pageController) {
        super(activity, R.style.ReadSettingDialog);
        this.activity = activity;
        this.pageController = pageController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_read_setting);
        // Binding has to come first because every later step touches the bound views.
        ButterKnife.bind(this);
        setupWindow();
        loadSettings();
        // initViews runs before bindListeners so that restoring checkbox, seekbar and radio states
        // does not fire handlers that would write settings back or call the controller.
        initViews();
        bindListeners();
    }

    /**
     * Makes the dialog span the screen width, fit its height to the content and sit at the bottom
     * edge.
     */
    private void setupWindow(){
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    private void loadSettings(){
        readSettings = ReadSettings.getInstance();
        autoBrightness = readSettings.isAutoBrightness();
        brightness = readSettings.getBrightness();
        // Integer division turns the stored size into a scale step, e.g. 95 gives 3 and 60 gives
        // 2.
        fontSize = readSettings.getFontSize()/30;
        fontDefault = readSettings.isFontDefault();
        pageMode = readSettings.getPageMode();
        pageStyle = readSettings.getPageStyle();
    }

    private void initViews() {
        scaleSeekbar.setResponseOnTouch(this::onTouchResponse);
        scaleSeekbar.setProgress(fontSize);
        mSbBrightness.setProgress(brightness);
        // This text view shows the raw stored size, unlike the scale bar, which shows the step, so
        // the two font controls keep separate values.
        mTvFont.setText(readSettings.getFontSize() + "");
        mCbBrightnessAuto.setChecked(autoBrightness);
        mCbFontDefault.setChecked(fontDefault);
        checkPageMode();
        if (nightMode) {
            readSettingBg.setBackgroundColor(NovelApp.getInstance().getResources().getColor(R.color.bg_chapterlist_night));
        } else {
            // The stored bg index is used directly as a bgColors position, so it has to be 0 to 3.
            readSettingBg.setBackgroundColor(NovelApp.getInstance().getResources().getColor(bgColors[readSettings.getBgIndex()]));
        }
        updateBorderColors(readSettings.getBgIndex());
        // Only syncBrightness uses this dialog, to ask for the system settings write permission.
        permissionDialog = new MoProgressDialog(activity);
    }

    /**
     * Builds five colour drawables, lays them out in a five-column grid so they fill one row, and
     * marks the current pageStyle in the adapter.
     */
    private void initBgAdapter() {
        Drawable[] drawables = new Drawable[5];
        drawables[0] = loadBgDrawable(R.color.nb_read_bg_1);
        drawables[1] = loadBgDrawable(R.color.nb_read_bg_2);
        drawables[2] = loadBgDrawable(R.color.nb_read_bg_3);
        drawables[3] = loadBgDrawable(R.color.nb_read_bg_4);
        drawables[4] = loadBgDrawable(R.color.nb_read_bg_5);
        pageStyleAdapter = new PageStyleAdapter();
        mRvBg.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mRvBg.setAdapter(pageStyleAdapter);
        pageStyleAdapter.setData(Arrays.asList(drawables));
        pageStyleAdapter.setCurrentStyle(pageStyle);
    }

    /**
     * Checks the radio button for the loaded mode; because listeners are not bound yet, this does
     * not call setPageMode.
     */
    private void checkPageMode() {
        switch (pageMode) {
            case SIMULATION:
                mRbSimulation.setChecked(true);
                break;
            case COVER:
                mRbCover.setChecked(true);
                break;
            case SLIDE:
                mRbSlide.setChecked(true);
                break;
            case NONE:
                mRbNone.setChecked(true);
                break;
            case SCROLL:
                mRbScroll.setChecked(true);
                break;
        }
    }

    private Drawable loadBgDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    private void bindListeners() {
        mIvBrightnessMinus.setOnClickListener(v -> {
            // Unchecking auto brightness fires its listener first, which applies the current bar
            // value and saves auto as off, before the new value below replaces it.
            if (mCbBrightnessAuto.isChecked()) {
                mCbBrightnessAuto.setChecked(false);
            }
            int brightness = mSbBrightness.getProgress() - 1;
            // Zero is the floor; at progress 0 a click does nothing.
            if (brightness >= 0) {
                mSbBrightness.setProgress(brightness);
                BrightnessUtils.setBrightness(activity, brightness);
                ReadSettings.getInstance().setBrightness(brightness);
            }
        });
        mIvBrightnessPlus.setOnClickListener(v -> {
            if (mCbBrightnessAuto.isChecked()) {
                mCbBrightnessAuto.setChecked(false);
            }
            int brightness = mSbBrightness.getProgress() + 1;
            // Capped at the bar's maximum; at the maximum a click is ignored.
            if(brightness <= mSbBrightness.getMax()) {
                mSbBrightness.setProgress(brightness);
                BrightnessUtils.setBrightness(activity, brightness);
                ReadSettings.getInstance().setBrightness(brightness);
            }
        });

        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is applied and saved only when the drag ends, so intermediate
                // positions and programmatic setProgress calls never reach BrightnessUtils or
                // ReadSettings.
                int brightness = seekBar.getProgress();
                if (mCbBrightnessAuto.isChecked()) {
                    mCbBrightnessAuto.setChecked(false);
                }
                BrightnessUtils.setBrightness(activity, brightness);
                ReadSettings.getInstance().setBrightness(brightness);
            }
        });

        mCbBrightnessAuto.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        // Checking hands BrightnessUtils the value its own getBrightness reads for
                        // the activity; unchecking reapplies the bar's current value.
                        BrightnessUtils.setBrightness(activity, BrightnessUtils.getBrightness(activity));
                    } else {
                        BrightnessUtils.setBrightness(activity, mSbBrightness.getProgress());
                    }
                    ReadSettings.getInstance().setAutoBrightness(isChecked);
                }
        );

        mTvFontMinus.setOnClickListener(v -> {
            // Unchecking the default box fires its listener with false, which does nothing, so the
            // size change below is the only effect.
            if (mCbFontDefault.isChecked()) {
                mCbFontDefault.setChecked(false);
            }
            // Steps from the number currently shown, whether it came from storage or the default
            // box; a result below zero is ignored.
            int fontSize = Integer.valueOf(mTvFont.getText().toString()) - 1;
            if(fontSize >= 0) {
                mTvFont.setText(fontSize + "");
                pageController.setTextSize(fontSize);
            }
        });

        mTvFontPlus.setOnClickListener(v -> {
            if (mCbFontDefault.isChecked()) {
                mCbFontDefault.setChecked(false);
            }
            int fontSize = Integer.valueOf(mTvFont.getText().toString()) + 1;
            mTvFont.setText(fontSize + "");
            pageController.setTextSize(fontSize);
        });

        mCbFontDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Only checking acts; unchecking keeps whatever size is current.
                int fontSize = FontUtils.getFontSize(DEFAULT_FONT_SIZE);
                mTvFont.setText(fontSize + "");
                pageController.setTextSize(fontSize);
            }
        });


        mRgPageMode.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked id to a mode; any other id, including -1 when the group is cleared,
            // falls back to SIMULATION.
            PageMode pageMode = checkedId == R.id.read_setting_rb_simulation ? PageMode.SIMULATION :
                    checkedId == R.id.read_setting_rb_cover ? PageMode.COVER :
                            checkedId == R.id.read_setting_rb_slide ? PageMode.SLIDE :
                                    checkedId == R.id.read_setting_rb_scroll ? PageMode.SCROLL :
                                            checkedId == R.id.read_setting_rb_none ?
                                                    PageMode.NONE : PageMode.SIMULATION;
            pageController.setPageMode(pageMode);
        });

        mTvMore.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MoreSettingActivity.class);
            // Request code 1 lets the activity identify this result; the panel closes right after
            // launching.
            activity.startActivityForResult(intent,1);
            dismiss();
        });

        // Indexes 0 to 3 line up with bgColors, the stored bg index and the first four PageStyle
        // constants.
        civBgWhite.setOnClickListener(view -> selectBackground(0));
        civBgYellow.setOnClickListener(view -> selectBackground(1));
        civBgGreen.setOnClickListener(view -> selectBackground(2));
        civBgPink.setOnClickListener(view -> selectBackground(3));

        fontPlus.setOnClickListener(v -> {
            fontSize++;
            // Step 4 becomes 5 and sends 180; the scale bar is moved as well so both show the same
            // step.
            pageController.setTextSize((fontSize+1)*30);
            scaleSeekbar.setProgress(fontSize);
        });

        fontMinus.setOnClickListener(v -> {
            // Step 0 is the floor, so the smallest size sent from here is 30.
            if (fontSize > 0) {
                fontSize--;
                pageController.setTextSize((fontSize+1)*30);
                scaleSeekbar.setProgress(fontSize);
            }
        });

        autoScroll.setOnClickListener(v -> {
            // Switches to SCROLL before starting, so auto scroll always runs in scroll mode; 350
            // and true go to startAutoScroll as given, and the flag is then readable through
            // isAutoScrolling.
            pageController.setPageMode(PageMode.SCROLL);
            pageController.startAutoScroll(350,true);
            autoScrolling = true;
            ToastUtils.show("已开启自动翻页");
            dismiss();
        });
    }


    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    public void setAutoScrolling(boolean autoScrolling) {
        // Nothing else in the dialog resets the flag; only this setter clears it.
        this.autoScrolling = autoScrolling;
    }

    public boolean isAutoBrightness() {
        // Reads the checkbox rather than the loaded field, and reports false before onCreate has
        // bound the views.
        return mCbBrightnessAuto == null ? false : mCbBrightnessAuto.isChecked();
    }

    private void selectBackground(int index) {
        updateBorderColors(index);
        readSettings.setBgIndex(index);
        // Depends on PageStyle declaration order, e.g. index 2 selects the third constant.
        pageController.setPageStyle(PageStyle.values()[index]);
        // In night mode the panel keeps its night colour while the page style still changes.
        if (!nightMode) {
            readSettingBg.setBackgroundColor(NovelApp.getInstance().getResources().getColor(bgColors[index]));
        }
        // Posts the chosen index so subscribers elsewhere can follow the new background.
        AppEventBus.getInstance().post(new ReadBgChangedEvent(index));
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public void onTouchResponse(int volume) {
        Log.d(TAG, "onTouchResponse-->volume:" + volume);
        // The step maps to (volume + 1) * 30, as for the icons, e.g. 3 sends 120.
        fontSize = volume;
        pageController.setTextSize((volume+1)*30);
    }



    /**
     * Clears all four borders to transparent, then highlights one; any index outside 0 to 2, such
     * as 3 or 7, highlights the pink circle.
     */
    private void updateBorderColors(int index) {
        civBgWhite.setBorderColor(Color.parseColor("#00000000"));
        civBgYellow.setBorderColor(Color.parseColor("#00000000"));
        civBgGreen.setBorderColor(Color.parseColor("#00000000"));
        civBgPink.setBorderColor(Color.parseColor("#00000000"));
        switch (index) {
            case 0:
                civBgWhite.setBorderColor(Color.parseColor("#007aff"));
                break;
            case 1:
                civBgYellow.setBorderColor(Color.parseColor("#007aff"));
                break;
            case 2:
                civBgGreen.setBorderColor(Color.parseColor("#007aff"));
                break;
            default:
                civBgPink.setBorderColor(Color.parseColor("#007aff"));
                break;
        }
    }

    private void syncBrightness(int brightness){
        // Writing system brightness needs the write-settings grant from API 23 on, checked here
        // with Settings.System.canWrite.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.System.canWrite(activity)) {
                // Without the grant, asks through the permission dialog: the first button only
                // closes it, and the second opens the system grant screen for this package with
                // request code 23 and then closes it.
                permissionDialog.showTwoButtons("同步手机系统亮度需要获取您的权限？","取消",view -> {
                    permissionDialog.dismissDialog();

                },"设置",view -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())), 23);
                    permissionDialog.dismissDialog();
                });

            }else{
                // With the grant, stores the value as the system-wide screen brightness.
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        }
    }

}
