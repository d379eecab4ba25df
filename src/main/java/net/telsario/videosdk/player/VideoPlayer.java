/*
 * Hosts a playback view inside a FrameLayout and draws the player's controls over it: a per-mille
 * progress bar, play and pause buttons, menus for speed, timed close and picture scale, gesture
 * feedback for volume, brightness and seeking, and a status strip with network speed, clock and
 * battery. Playback runs through an AbstarctVideoView, either IjkVideoView or ExoVideoView picked
 * from the stored engine index. Its prepared, info, completion and error callbacks all feed
 * statusChange, which moves mPlayerStatus and shows or hides the loading, error and replay views.
 * Two handlers split the timed work: handler refreshes progress, fades the panel, applies deferred
 * seeks and restarts live streams, while mHandler runs timed close, long-press rewind, speed text
 * and the simulated loading percentage. Callers start sources with play or rePlay, forward
 * lifecycle through onPause, onResume and onDestroy, and switch modes with setWindowState.
 */
package net.telsario.videosdk.player;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.baselib.log.LogUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum;
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp;
import com.calsavik.base.GAManager;
import com.calsavik.ext.ContextUtils;
import com.calsavik.base.util.TimeUtils;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.telsario.videosdk.R;
import net.telsario.videosdk.bean.PlayHistory;
import net.telsario.videosdk.utils.VideoExtractFrameAsync;

/**
 * 说明：视频播放器
 */

@SuppressWarnings({"unused", "deprecation"})
public class VideoPlayer extends FrameLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private String TAG = VideoPlayer.class.getSimpleName();
    // Label of the active decode engine. initPlayer overwrites it to match the view it builds,
    // setSwitchDecodeEngineButton shows it, and switchDecodeEngine changes it before rebuilding.
    private String mCurEnginText = getResources().getString(R.string.video_decode_engine_1);
    //屏幕切换常量
    public static final int WINDOW_NORMAL = 1001;
    public static final int WINDOW_SMALL = 1002;
    public static final int WINDOW_FULLSCREEN = 1003;

    // mPlayerStatus holds one of these values. statusChange returns early when asked for the
    // status it already has, so repeated buffering or info callbacks do not redo the view changes.
    private int STATUS_ERROR = -1;  //播放错误标识常量
    private int STATUS_IDLE = 0; //开始标识常量
    private int STATUS_LOADING = 1; //缓冲标识常量
    private int STATUS_PLAYING = 2; //运行标识常量
    private int STATUS_PAUSE = 3;  //暂停标识常量
    private int STATUS_COMPLETED = 4; //完成标识常量
    private int STATUS_PREPARED = 5; //准备标识常量
    private int mPlayerStatus = STATUS_IDLE; //视频的默认状态
    // Milliseconds passed to show; after this delay MESSAGE_FADE_OUT hides the panel again unless
    // another show call pushes the message back.
    private int defaultTimeout = 3000; //播放画面默认显示时间
    // Codes for handler, which runs on the main looper. mHandler uses its own literal codes
    // instead: 100 for speed text, 101 for loading percent, 1005 for timed close and 1006 for
    // rewind steps.
    private static final int MESSAGE_SHOW_PROGRESS = 1;  //更新播放进度
    private static final int MESSAGE_FADE_OUT = 2;  //隐藏播放器操作区域
    private static final int MESSAGE_SEEK_NEW_POSITION = 3; //发送需要重新定位播放的位置
    private static final int MESSAGE_HIDE_CENTER_BOX = 4;  //隐藏中央区域
    private static final int MESSAGE_RESTART_PLAY = 5;  //重新播放
    // handler shows msg.obj as a Bitmap in the exhibition's preview frame. handler is passed to
    // every VideoExtractFrameAsync built in play and rePlay.
    public static final int MESSAGE_VIDEO_FRAME = 6; //视频截图

    // Playback position in ms, saved by onPause and switchDecodeEngine. onResume seeks back to it
    // when it is above zero, and rePlay clears it for non-live sources.
    private int currentPosition;  //当前播放进度
    // Simulated loading percentage shown by setmProgress. It climbs in random steps while below 88
    // and jumps to 100 when an END message arrives.
    private int mProgress = 0; //加载中的进度提示
    //平移音量和平移快进快退相关部分
    private int screenWidthPixels; //屏幕宽度
    private int screenHeightPixels; //屏幕高度
    private AudioManager audioManager; //声音管理器
    private int mMaxVolume; //最大音量
    // -1 means no slide has begun yet. The first volume slide of a gesture reads the real stream
    // volume into it, and endGesture sets it back to -1 so the next gesture starts from the
    // current volume.
    private int volume = -1; //当前声音
    // Window brightness at the start of the current slide, or -1 between gestures. endGesture
    // resets it the same way as volume.
    private float brightness = -1; //当前亮度
    // Window mode: WINDOW_NORMAL, WINDOW_SMALL or WINDOW_FULLSCREEN. It decides which bottom bar
    // initBottomCtroBox binds and how show lays out the panel. onTouchEvent also checks it, and
    // only fullscreen gets touch gestures.
    private int currentWindowState = WINDOW_NORMAL; //当前窗口的状态，默认是正常显示窗口
    // Flags restored on the activity's decor view when updateFullScreenButton leaves fullscreen.
    private int systemUiVisibility;         //系统默认的UI

    // Values placed in arg1 of message 101. START keeps the simulated percentage climbing, and END
    // sets it to 100 and stops the loop.
    private static final int START = 10000001, END = 20000002;
    // Key for the saved position, duration and watch history in PlayerHelper. The play methods
    // also read it to decide whether the source is HLS.
    private String mRealVideoUrl; //视频标识，用于保存播放记录

    // Total length in ms, refreshed by setProgress on every progress tick. The seek bar maths
    // multiply it by progress/1000, so it is stale until the first tick after a new source.
    private long duration; //视频总时长
    private boolean isShowing; //控制面板是否显示
    private boolean isDragging; //是否正在拖动
    // When true, dragging seeks on every step with the music stream muted. When false, the seek
    // happens once, in onStopTrackingTouch.
    private boolean instantSeeking; //是否即刻刷新
    private boolean supportGesture = true; //是否支持平移手势
    private boolean supportDownload = true; //是否支持下载
    private boolean supportShare = true; //是否支持分享
    private boolean defaultPlayOrientation = true; //默认播放加载方向，true代表横向加载，false代表纵向加载
    private boolean canClose = true; //是否允许显示关闭按钮
    private boolean setCompleteShowTimingDialog = false; //播放完成后显示定时弹窗
    // While true, START messages for 101 stop stepping. setmProgress puts it back to false once
    // the percentage reaches 100.
    private boolean endState = false; //到后面加载流程是否结束
    // Makes setVideoState restore the saved position only once per source. play, rePlay and
    // switchDecodeEngine put it back to false.
    private boolean isSetPositon = false; //true代表是否已经定位播放进度，false代表是否未定位播放进度
    // True while a long-press rewind or speed-up is active. A second long press is ignored until
    // endGesture clears it and reapplies the stored speed.
    private boolean mIsFastForwardOrBack = false; //是否处于长按快进快退

    private String url; //当前视频的播放地址
    private String title; //视频标题
    private boolean isLive = false; //当前直播状态
    private boolean isLocal = false; //当前是否播放的是本地视频
    // Set from whether the video key, or the URL in rePlay(String), contains "m3u8". It picks the
    // m3u8 path for preview frames while dragging.
    private boolean isHls = false;
    // Speed applied by a long press on the right third of the screen. The 2x, 3x and 4x buttons in
    // onClick set it.
    private float mLongPressSpeed = 2; //长按倍数

    private LinearLayout moreSetting; //更多设置面板
    private RadioGroup mRatioPlayRg, mTimingClose; //倍速、定时关闭


    private VideoExtractFrameAsync mVideoExtractFrame;

    private RelativeLayout mVideoBottomBox, topStatuasBox,
            rlPlayError, rlPlayState, rlMenu; //视频底部操作框、顶部状态栏、视频播放错误父类布局
    private View mPlayerCtroFull, mPlayerCtroNormal; //控制底部操作条

    private ProgressBar mVideoVolumeProgress, mVideoBrightnessProgress, statusBattery; //视频音量条进度、视频亮度、状态栏电池
    private ImageButton mVideoFinish, dismissTwo, mVideoShare; //视频返回按钮、视频状态栏返回按钮、视频分享
    private TextView mVideoTitle, videoSpeed, netSpeed, statusNetSpeed, statusTime, statusBatteryPercentage;//视频标题、视频倍速、网速、状态栏网速
    private TextView mPlayerErrorCause, mInstallPlayer2, refrashRetry, playOnWeb;//视频播放错误原因、故障排除--故障排除2、刷新重试、网页内播放
    private TextView mVideoCurrentTime, mVideoTotalTimeText, mVideoToTimeText, mVideoEndTime;//视频当前时长、上滑动播放视频总长度、视频快进、快退后当前时间、视频截止时长
    private TextView mNoWifiPrompt, mSettingFullScreenStretch, mSettingFullScreenTailor, mSettingFullScreenDefault, mSettingFullScreen75, mSettingFullScreen100, mSettingFullScreen125, mSettingFullScreen150, mSettingLongPressSpeed2, mSettingLongPressSpeed3, mSettingLongPressSpeed4;// 非WiFi提示文字、设置视图占满、拉伸、裁切、长按倍速
    private TextView mSwitchDecodeEngine, mSelectDevice, mExitForScreen, mRePlayBtn, mPlayOnWebBtn;//切换解码引擎、选择设备、退出投屏、重新播放、网页内播放
    private TextView netPercent; //加载进度百分比

    private CheckBox soundIsMute; //静音开关
    private ImageView mVideoPlayPause, playStatus, mLoopingPlay,
            videoVolumeIcon, mVideoBrightnessIcon, mVideoStatusIcon, mVideoFullscreen, mVideoFullscreenSmall, mVideoForScreen, mVideoDownload, mVideoCtlPlayPause, mMusicBackground, mVideoAudioPlayBtn;
    private ImageView mVideoFastForwardIcon, topStatuasSingle, topStatuasWiFi; //视频快进、快退按钮, 顶部信号、wifi

    private ImageView timingClose, lockScreen; //定时关闭按钮、锁屏
    private LinearLayout mVideoVolumeBox, mVideoBrightnessBox, mVideoFastForwardBox, mVideoStatus, mVideoLoading, mVideoTopBox, toolBox, toolBoxFull, mReplayBtnBox, mForScreenBox, mForScreenBoxF; //视频音量条、视频亮度条、视频快进、视频状态、视频加载、视频控制区域、控制区域全屏、重新播放按钮、投屏返回按钮、全屏投屏返回按钮
    private FastForwardOrBackView mFastForwardOrback; //快进快退视图
    private FrameLayout mVideoCenterBox, mVideoPrepareLoading, mMoreSettingShare, mMoreSettingResolutionRatio; //视频中央显示图标、视频启动加载中、更多设置－分享按钮、分辨率按钮
    private SwitchButton mMoreSettingAutoPlay, mMoreSettingWebPlay; //更多设置-自动播放开关按钮、网页内播放开关按钮

    private TextView mVideoStatusText; //视频加载状态文字显示
    private SeekBar mVideoSeekBar; //视频进度条
    // Timer for the 30, 60 and 90 minute close options. It is null when no countdown runs, and
    // isTimingClosure reports on that.
    private Timer timer; //定时关闭的计时器
    // Engine view. initPlayer replaces it, which happens on construction and on every engine
    // switch.
    private AbstarctVideoView mVideoView;
    private PlayerExhibitionView mExhibition;
    private PlayerControView mController;


    //网络速率相关
    private long lastTotalRxBytes = 0;
    // Receive counter in KB and the timestamp from the previous speed sample. play resets both,
    // and showNetSpeed takes the difference to the next sample.
    private long lastTimeStamp = 0;
    private Context mContext;
    // Target of a horizontal swipe seek, in ms. -1 means no seek is pending, and the handler sets
    // it back to -1 after seeking.
    private long newPosition = -1; //手势滑动后需要重定位的位置
    // Delay before a live stream in error is replayed through MESSAGE_RESTART_PLAY. A value of 0
    // or less turns the automatic retry off.
    private long defaultRetryTime = 5000;

    // Casting mode. Local playback is paused and hidden, and play/pause, seek and volume slides go
    // to mForScreenListener.
    private boolean mIsForScreen = false;
    // Toggled by doForScreenPauseResume to pick the next cast command. setOnForSecreen puts it
    // back to false.
    private boolean mIsForScreenPause = false;
    // Set to true only when initPlayer finishes building its views without throwing. play and
    // rePlay leave the engine alone while it is false.
    private boolean playerSupport; //显示播放器是否支持

    // Created in a field initializer, so it exists before the constructors run initPlayer.
    // onTouchEvent feeds it in fullscreen.
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new PlayerGestureListener());

    public interface OnErrorListener { //播放出错回调
        void onError(String msg, int extra);
    }

    // Stores the handler for the audio-play buttons. onClick ignores those taps while it is null.
    public void onAudioPlayClick(OnClickListener listener) {
        this.mAudioPlayListener = listener;
    }

    // Target of the audio-play buttons; in fullscreen it is called only after the player leaves
    // fullscreen and 500 ms have passed.
    private OnClickListener mAudioPlayListener;
    private PlayerStateListener playerStateListener; //播放状态监听器代理，播放器里不做任何逻辑处理
    // No-op default, so that show, hide and hideAll can report panel visibility without a null
    // check.
    private OnControlPanelVisibilityChangeListener onControlPanelVisibilityChangeListener = new OnControlPanelVisibilityChangeListener() {
        @Override
        public void change(boolean isShowing) {

        }
    };

    // Stores the listener and reads it right away, so it must not be null. If the listener reports
    // one or more rate sources, the resolution entry of the more-settings menu opens the
    // exhibition's rate list and shows its current rate; otherwise the entry stays unwired.
    public void setPlayerStateListener(PlayerStateListener mPlayerCallback) {
        this.playerStateListener = mPlayerCallback;
        Map<String, String> rateSources = playerStateListener.getRateSources();
        if (rateSources != null && !rateSources.isEmpty()) {
            mMoreSettingResolutionRatio.setOnClickListener(
                    v -> {
                        rlMenu.setVisibility(GONE);
                        mExhibition.showRatesList();
                    }
            );
            TextView curRate = findViewById(R.id.more_setting_cur_rate);
            curRate.setText(mExhibition.getCurRate());
        }
    }

    public PlayerStateListener getPlayerStateCallback() {
        return playerStateListener;
    }

    public interface OnInfoListener { //播放信息监听
        void onInfo(int what, int extra);
    }

    public interface OnControlPanelVisibilityChangeListener { //控制面板显示/隐藏监听
        void change(boolean isShowing);
    }

    // Main-looper handler for UI timing. show, the seek bar and endGesture post to it, and
    // onDestroy clears it.
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FADE_OUT:
                    hide(false, true); //控制面板消失
                    break;
                case MESSAGE_SHOW_PROGRESS:
                    // Live streams keep no progress loop, so their bar never moves.
                    if (isLive) return; //直播不显示进度
                    setProgress();
                    // The tick reschedules itself every 1000 ms only while the engine plays and no
                    // drag is in progress, so the loop stops by itself on pause. show and
                    // onStopTrackingTouch start it again.
                    if (!isDragging && mVideoView.isPlaying()) { //拖拽进度条不更新,更新进度
                        msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000);
                        updatePausePlay(); //更新暂停按钮
                    }
                    break;
                case MESSAGE_SEEK_NEW_POSITION:
                    // Deferred seek from a horizontal swipe, sent by endGesture. Setting
                    // newPosition back to -1 stops a later gesture end without a swipe from
                    // seeking again.
                    if (!isLive && newPosition >= 0) {
                        mVideoView.seekTo(newPosition); //拖拽进度
                        newPosition = -1;
                    }
                    break;
                case MESSAGE_HIDE_CENTER_BOX:
                    mVideoVolumeBox.setVisibility(View.GONE);
                    mVideoBrightnessBox.setVisibility(View.GONE);
                    mVideoFastForwardBox.setVisibility(View.GONE);
                    break;
                case MESSAGE_RESTART_PLAY:
                    play(url, mRealVideoUrl);
                    break;
                case MESSAGE_VIDEO_FRAME:
                    // The bitmap is always stored, but it only becomes visible during a drag;
                    // onStopTrackingTouch hides it again.
                    mExhibition.getFrameView().setImageBitmap((Bitmap) msg.obj);
                    if (isDragging)
                        mExhibition.getFrameView().setVisibility(VISIBLE);
                    break;
            }
        }
    };

    public VideoPlayer(Context context) {
        super(context);
        initPlayer(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlayer(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPlayer(context);
    }

    // Handler built without a looper, so it binds to the thread that constructs the view. It
    // serves timed close, rewind steps, speed text and the loading percentage.
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent by the timed-close TimerTask or on completion when the play-over option is on.
            // Checking the "none" option calls onCheckedChanged, which runs closeTiming and ends
            // the countdown state.
            if (msg.what == 1005) {
                playerStateListener.showCloseDialog();
                mTimingClose.check(R.id.timingClose_null);
            }
            // Long-press rewind loop: every second it seeks 5 s back from the current position and
            // queues itself again until the position reaches 0. endGesture removes message 1006 to
            // stop it.
            if (msg.what == 1006) {
                int position = mVideoView.getCurrentPosition();
                Log.e("IjkPlayer9527", "position:::" + position);
                if (position == 0) {
                    mHandler.removeMessages(1006);
                    return;
                }
                mVideoView.seekTo(position - 5000L);
                Message message = Message.obtain();
                message.what = 1006;
                mHandler.sendMessageDelayed(message, 1000);
            }
            if (msg.what == 100) {
                // obj holds KB per second. For example 800 gives "800KB/s", and 2560 gives
                // 2560/1024 = 2.5, shown as "2.5M/s". The clock text is refreshed on the same
                // tick.
                long speedLong = Long.parseLong(msg.obj.toString());
                String speedText;
                if (speedLong >= 1024) {
                    speedText = new DecimalFormat("##0.0").format(speedLong / 1024f) + "M/s";
                } else {
                    speedText = speedLong + "KB/s";
                }
                netSpeed.setText(speedText);
                statusNetSpeed.setText(speedText);
                statusTime.setText(TimeUtils.getYesterdayHourMinute());
            }
            // Each START step adds a random 0 to 7 and reposts after 100 ms while the total stays
            // below 88. It shows only values below 88, so the text holds its last value until an
            // END message arrives. END shows 100%, which resets the counter to 0.
            if (msg.what == 101) {
                int percent = msg.arg1;
                Random random = new Random();
                if (percent == START && !endState) {
                    int i = random.nextInt(8);
                    mProgress += i;
                    if (mProgress < 88) {
                        Message message = Message.obtain();
                        message.what = 101;
                        message.arg1 = START;
                        message.obj = mProgress;
                        mHandler.sendMessageDelayed(message, 100);
                        setmProgress();
                    }
                } else if (percent == END) {
                    mProgress = 100;
                    mHandler.removeMessages(101);
                    setmProgress();
                }
            }
            super.handleMessage(msg);
        }
    };
    // Current speed-sampling task; getTask cancels it before making the next one.
    TimerTask task;
    // Samples network speed every 1500 ms, starting 500 ms after play. It is rebuilt on each play
    // call and cancelled in onDestroy.
    private Timer timerAmin; //网速采样计时器

    // Cancels the previous task first, because a TimerTask cannot be scheduled twice, then returns
    // a fresh one that calls showNetSpeed.
    private TimerTask getTask() {
        if (task != null)
            task.cancel();
        task = new TimerTask() {
            @Override
            public void run() {
                showNetSpeed();
            }
        };
        return task;
    }

    // Resetting at 100 makes the next buffering phase count up from 0 again.
    private void setmProgress() {
        netPercent.setText("加载中" + mProgress + "%");
        if (mProgress == 100) {
            mProgress = 0;
            endState = false;
        }
    }

    // The per-uid reading only tests whether traffic stats are supported. The value returned is
    // the device-wide received total in KB, or 0 when unsupported.
    private long getTotalRxBytes() {
        return TrafficStats.getUidRxBytes(getContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);//转为KB
    }

    // Runs on the Timer thread, so it only computes and leaves the view update to mHandler. For
    // example, 3000 KB over 1500 ms gives 2000 KB/s, shown as "2.0M/s".
    private void showNetSpeed() {

        long nowTotalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));//毫秒转换

        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        Message message = mHandler.obtainMessage();
        message.what = 100;
        message.obj = speed;
        mHandler.sendMessage(message);
    }


    // The bar's range is 0 to 1000, set in initBottomCtroBox, so each conversion divides progress
    // by 1000.
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) { //拖动导航条开始
            isDragging = true;
            // A one-hour timeout keeps the panel up for the whole drag. Stopping the progress loop
            // keeps ticks from moving the thumb under the finger.
            show(3600000);
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            if (instantSeeking) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
            // Centres the preview frame over the thumb. For example, a 600 px bar at progress 500
            // gives 300; with a 160 px frame that gives 220, and x is the bar's left edge plus 220
            // plus 8 dp.
            int width = (mVideoSeekBar.getWidth() * bar.getProgress() / 1000);
            float seekToX = width - mExhibition.getFrameView().getWidth() / 2;
            mExhibition.getFrameView().setX(mVideoSeekBar.getLeft() + seekToX + ContextUtils.dpToPx(8f));
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || isPlayingAd() || isLive) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            // Converts per-mille progress to ms. For example, a 600000 ms video at progress 250
            // gives 150000, shown as "02:30".
            double seekToPlace = duration * bar.getProgress() / 1000;
            // Preview frames are extracted only in fullscreen. HLS sources pass the listener's
            // m3u8 segment info, and other sources pass whether the file is local.
            if (currentWindowState == WINDOW_FULLSCREEN) {
                if (isHls) {
                    mVideoExtractFrame.getM3u8VideoExtractFrame((long) seekToPlace, playerStateListener.getM3U8TsInfo());
                } else {
                    mVideoExtractFrame.getVideoExtractFrame((long) seekToPlace, isLocal);
                }
            }
            mVideoStatus.setVisibility(View.GONE);
            long seekToPlace_earth = (long) seekToPlace;
            String seekTo = generateTime((int) seekToPlace_earth);//拖动到的时间
            if (instantSeeking) {
                mVideoView.seekTo(seekToPlace_earth);
            }
            mVideoCurrentTime.setText(seekTo);
            int width = (mVideoSeekBar.getWidth() * bar.getProgress() / 1000);
            float seekToX = width - mExhibition.getFrameView().getWidth() / 2;
            mExhibition.getFrameView().setX(mVideoSeekBar.getLeft() + seekToX + ContextUtils.dpToPx(8f));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) { //拖动导航条停止
            isDragging = false;
            // Clips that isPlayingAd treats as ads (under 70 s) cannot be seeked by dragging; the
            // loop simply restarts.
            if (isPlayingAd()) { //播放广告时只刷新进度
                handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            } else if (forScreenSeekTo(bar.getProgress())) {

            } else {
                // Reached only when not casting, because forScreenSeekTo has already sent the seek
                // to the cast device and returned true in that case.
                double seekToPlace = duration * bar.getProgress() / 1000;
                long seekToPlace_earth = (long) seekToPlace;
                if (!instantSeeking) {
                    // The fraction is passed on so that onVideoSeek leaves the listener out of
                    // seeks that land at or past the end.
                    float per = seekToPlace_earth / (float) mVideoView.getDuration();
                    onVideoSeek(seekToPlace_earth, per);
                    if (mReplayBtnBox.getVisibility() == View.VISIBLE) {
                        mReplayBtnBox.setVisibility(View.GONE);
                    }
                }

                show(defaultTimeout); //控件显示器显示时间，意思就是多久消失

                // Ensure that progress is properly updated in the future,
                // the call to show() does not guarantee this because it is a
                // no-op if we are already showing.
                //进度更新
                handler.removeMessages(MESSAGE_SHOW_PROGRESS);
                // Unmutes whether or not instantSeeking muted the stream at drag start.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                isDragging = false;
                handler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 0);
                mExhibition.getFrameView().setVisibility(View.GONE);

            }
        }
    };

    // Converts progress to whole seconds for the cast device. For example, 600000 ms at progress
    // 250 gives 150000000, divided by 1000 twice for 150 s. It returns false, and the caller seeks
    // locally, when not casting or no listener is set.
    private boolean forScreenSeekTo(int progress) {
        if (mIsForScreen && mForScreenListener != null) {
            double seekToPlace = duration * progress;
            mForScreenListener.onSeekTo((int) (seekToPlace / 1000) / 1000); //投屏按秒定位
            return true;
        }
        return false;
    }

    /*根据屏幕方向，显示布局，高判断*/
    private void setSettingLayoutState(boolean currentStateH) {
        // true lays the speed group out as a column, full height with 100 dp wide rows. false lays
        // it out as a full-width row with wrapped height and padding. Repeat calls with the same
        // value are skipped.
        if (this.currentStateH == currentStateH) { //避免重复操作
            return;
        } else {
            this.currentStateH = currentStateH;
        }
        int orientation;
        int width;
        int height;
        int childWidth;
        int childHeight;
        if (currentStateH) {
            orientation = LinearLayout.VERTICAL;
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            childWidth = PlayerHelper.dp2px(100);
            childHeight = 0;
            mRatioPlayRg.setOrientation(orientation);
            mRatioPlayRg.setPadding(0, 0, 0, 0);
        } else {
            orientation = LinearLayout.HORIZONTAL;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            childWidth = 0;
            childHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            mRatioPlayRg.setOrientation(orientation);
            mRatioPlayRg.setPadding(0, 100, 0, 30);
        }
        ViewGroup.LayoutParams layoutParams = mRatioPlayRg.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mRatioPlayRg.setLayoutParams(layoutParams);
        for (int i = 0; i < mRatioPlayRg.getChildCount(); i++) {
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mRatioPlayRg.getChildAt(i).getLayoutParams();
            layoutParams1.height = childHeight;
            layoutParams1.width = childWidth;
        }
    }

    // Starts true, so a first call with true leaves the layout from XML untouched.
    private boolean currentStateH = true;

    // Chooses whether the side menus slide in from the right (true) or from the top (false), and
    // which layout setSettingLayoutState applies.
    public void setPlayOrientation(boolean defaultPlayOrientation) {
        this.defaultPlayOrientation = defaultPlayOrientation;
    }

    // When false, switching to the normal window keeps the previous finish icon, and show leaves
    // the finish button's visibility alone.
    public void canClosePlayer(boolean canClose) {
        this.canClose = canClose;
    }

    // Points the shared control fields at either the fullscreen or the normal bar widgets, so
    // later code that uses mVideoSeekBar or mVideoCurrentTime changes only the bar in use. show
    // calls it on every display, which re-attaches the listeners and the 1000-step range.
    private void initBottomCtroBox(boolean isFullScreen) {
        if (isFullScreen) {
            mVideoCtlPlayPause = (ImageView) findViewById(R.id.video_ctl_play_pause_f); //底部工具条，播放
            mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekBar_f); //控制进度的seekBar
            mVideoCurrentTime = (TextView) findViewById(R.id.video_currentTime_f); //已播放时长
            mVideoEndTime = (TextView) findViewById(R.id.video_endTime_f); //视频截止时长
            mVideoFullscreen = (ImageView) findViewById(R.id.video_fullscreen_f); //全屏切换按钮
            mVideoAudioPlayBtn = (ImageView) findViewById(R.id.video_audio_btn_f); //底部工具条全屏播放"播放语音"按钮
            mSelectDevice = (TextView) findViewById(R.id.selectDevice_f); //选择投屏设备
            mExitForScreen = (TextView) findViewById(R.id.exitForScreen_f); //退出投屏

            mPlayerCtroFull.setVisibility(VISIBLE);
            mPlayerCtroNormal.setVisibility(GONE);
        } else {
            mVideoCtlPlayPause = (ImageView) findViewById(R.id.video_ctl_play_pause_n); //底部工具条，播放
            mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekBar_n); //控制进度的seekBar
            mVideoCurrentTime = (TextView) findViewById(R.id.video_currentTime_n); //已播放时长
            mVideoEndTime = (TextView) findViewById(R.id.video_endTime_n); //视频截止时长
            mVideoFullscreen = (ImageView) findViewById(R.id.video_fullscreen_n); //全屏切换按钮
            mVideoAudioPlayBtn = (ImageView) findViewById(R.id.video_audio_btn_n); //底部工具条"播放语音"按钮
            mSelectDevice = (TextView) findViewById(R.id.selectDevice); //选择投屏设备
            mExitForScreen = (TextView) findViewById(R.id.exitForScreen); //退出投屏


            mPlayerCtroFull.setVisibility(GONE);
            mPlayerCtroNormal.setVisibility(VISIBLE);

            //控制底部操作条
            toolBoxFull.setVisibility(GONE);
            toolBox.setVisibility(VISIBLE);
        }
        //全屏、正常底部控制框，公用话需要内部处理
        mVideoCtlPlayPause.setOnClickListener(this);
        mVideoFullscreen.setOnClickListener(this);
        mVideoPlayPause.setOnClickListener(this);
        mVideoDownload.setOnClickListener(this);
        mVideoForScreen.setOnClickListener(this);
        mVideoAudioPlayBtn.setOnClickListener(this);
        mSelectDevice.setOnClickListener(this);
        mExitForScreen.setOnClickListener(this);
        setSwitchDecodeEngineButton(isFullScreen);
        mVideoSeekBar.setOnSeekBarChangeListener(mSeekListener); //监听拖拽滑动条
        // Progress is in per-mille. setProgress, updatePregress, updateSecondProgress and the seek
        // listener all depend on this 1000 range.
        mVideoSeekBar.setMax(1000); //读取进度

    }

    public boolean isPlayerError() {
        return mPlayerStatus == STATUS_ERROR;
    }


    public void setFinishBtnVisiable(boolean visiable) {
        mVideoFinish.setVisibility(visiable ? VISIBLE : GONE);
    }

    public void setTitle(CharSequence title) {
        // title must not be null, because toString is called on it. The stored copy goes to the
        // share and download callbacks and to watch history.
        this.title = title.toString();
        mVideoTitle.setText(title);
    }

    // Posts the layout change to handler, so it runs after the current main-thread message. The
    // view must already have layout params, that is, be attached to a parent. Nothing happens when
    // mVideoView is null.
    public void setVideoSize(int with, int height) {
        if (mVideoView != null) {
            int finalWidth = with;
            int finalHeight = height;
            handler.postDelayed(() -> {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = finalWidth;
                params.height = finalHeight;
                setLayoutParams(params);
                updateFullScreenButton();
            }, 0);
        }
    }


    //设置支持手势
    public void setSupportGesture(boolean support) {
        supportGesture = support;
    }

    //设置是否支持下载
    public void setSupportDownload(boolean support) {
        supportDownload = support;
        // Only hides the button right away. true does not show it again; show decides visibility
        // from supportDownload the next time it runs.
        if (!support) {
            mVideoDownload.setVisibility(GONE);
        }
    }

    // Live mode hides download and share and disables the seek bar. Passing false enables the bar
    // again but leaves the hidden buttons to show.
    public void live(boolean isLive) { //更新是否为直播流的标志
        this.isLive = isLive;
        if (isLive) {
            mVideoDownload.setVisibility(GONE);
            mExhibition.hideAllButton();
            mMoreSettingShare.setVisibility(GONE);
        }
        setCtlEnable(!isLive); //直播屏蔽导航条读写
    }

    // Local files also lose the web-play switch, are never treated as ads by isPlayingAd, and show
    // the centre play button on completion instead of replay.
    public void isLocal(boolean local) { //更新是否为本地视频的标志
        this.isLocal = local;
        if (isLocal) {
            mVideoDownload.setVisibility(GONE);
            mMoreSettingShare.setVisibility(GONE);
            findViewById(R.id.more_setting_web_play).setVisibility(GONE);
        }
    }


    /**
     * 根据提供的毫秒数生成对应时长
     */
    private String generateTime(long time) {
        // For example, 3725000 ms gives 3725 s, which is 1 h 2 min 5 s, shown as "01:02:05".
        // 125000 ms has no hours and gives "02:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }


    /**
     * 播放器初始化
     *
     * @param mContext context
     */

    public void initPlayer(Context mContext) {
        // Runs from every constructor and again from switchDecodeEngine. removeAllViews drops the
        // old engine, controller and exhibition views, and the layout is inflated fresh, so
        // initPlayerView must rebind every field afterwards.
        this.mContext = mContext;
        try {
            setBackgroundColor(Color.BLACK);
            // IjkVideoView is used only when its plugin is enabled and the stored engine matches
            // its index; in every other case the player falls back to ExoVideoView.
            int curVideoEngine = PlayerHelper.getLastVideoEngine();
            if (PluginHelp.INSTANCE.pluginIsEnable(PluginEnum.IJKPLAYER.getModel()) && curVideoEngine == IjkVideoView.index) {
                mVideoView = new IjkVideoView(mContext);
                mCurEnginText = getContext().getString(R.string.video_decode_engine_2);
            } else {
                mVideoView = new ExoVideoView(mContext);
                mCurEnginText = getContext().getString(R.string.video_decode_engine_1);
            }
            if (mVideoView.getLayoutParams() == null) {
                mVideoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            removeAllViews();
            addView(mVideoView);
            LayoutInflater.from(mContext).inflate(R.layout.view_player_controller, this);
            mController = new PlayerControView(mContext, this);
            addView(mController);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mExhibition = new PlayerExhibitionView(mContext, this);
            addView(mExhibition, layoutParams);
            playerSupport = true;
        } catch (Throwable e) {
            // A failure leaves playerSupport unchanged: false on first construction, so
            // initPlayerView later shows the unsupported-format status.
            Log.e(TAG, "loadLibraries error", e);
        }
        //获取屏幕宽高
        screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        // Screen size is read once here; onLongPress splits the screen into thirds using these
        // values.
        screenHeightPixels = getResources().getDisplayMetrics().heightPixels;
        /* findViewById */
        initPlayerView(mContext);
    }

    // Writes the level extra straight into the battery bar and the percentage text.
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives as soon as the
    // receiver is registered.
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                statusBattery.setProgress(level);
                statusBatteryPercentage.setText(level + "%");
            }
        }
    };

    /**
     * 初始化播放器视图
     */
    public void initPlayerView(Context context) {
        // Flags that updateFullScreenButton puts back on the decor view when leaving fullscreen.
        systemUiVisibility = SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mVideoPlayPause = (ImageView) findViewById(R.id.video_play_pause); //暂停播放(中间按钮)
        mVideoVolumeProgress = (ProgressBar) findViewById(R.id.video_volume_progress); //音量进度滑动条
        videoVolumeIcon = (ImageView) findViewById(R.id.video_volume_icon); //调音量进度条前面图标
        mVideoVolumeBox = (LinearLayout) findViewById(R.id.video_volume_box); //音量滑动条父类布局
        mVideoBrightnessProgress = (ProgressBar) findViewById(R.id.video_brightness_progress); //亮度进度滑动条
        mVideoBrightnessIcon = (ImageView) findViewById(R.id.video_brightness_icon); //调亮度进度条前面图标
        mVideoBrightnessBox = (LinearLayout) findViewById(R.id.video_brightness_box); //亮度进度滑动条父类布局
        mVideoFastForwardIcon = (ImageView) findViewById(R.id.video_fastForward_icon); //调进度条前面图标
        mVideoFastForwardText = (TextView) findViewById(R.id.video_fastForward_text); //快进时长
        mVideoFastForwardBox = (LinearLayout) findViewById(R.id.video_fastForward_box); //快进快退布局
        mVideoToTimeText = (TextView) findViewById(R.id.video_to_time); //当前运行到的时长
        mVideoTotalTimeText = (TextView) findViewById(R.id.video_total_time); //分隔符 "/" 和截止时长
        mVideoCenterBox = (FrameLayout) findViewById(R.id.video_center_box); //中间显示图标
        mVideoPrepareLoading = (FrameLayout) findViewById(R.id.video_prepareLoading); //视频启动加载中
        mVideoStatusText = (TextView) findViewById(R.id.video_status_text); //视频加载状态文字显示
        mVideoStatusIcon = (ImageView) findViewById(R.id.video_status_icon); //视频加载状态图片显示
        mVideoStatus = (LinearLayout) findViewById(R.id.video_status); //视频的加载状态
        mVideoLoading = (LinearLayout) findViewById(R.id.video_loading); //视屏缓冲动画和文字布局

        mVideoBottomBox = (RelativeLayout) findViewById(R.id.video_bottom_box); //底部工具条背景布局

        mVideoFinish = (ImageButton) findViewById(R.id.video_finish); //视频完成
        mVideoTitle = (TextView) findViewById(R.id.video_title); //视频标题
        mVideoShare = (ImageButton) findViewById(R.id.video_share_f); //视频分享
        mVideoTopBox = (LinearLayout) findViewById(R.id.video_top_box); //顶部操作框背景布局
        mNoWifiPrompt = (TextView) findViewById(R.id.noWifi_prompt); //是否为Wifi提示
        mRatioPlayRg = (RadioGroup) findViewById(R.id.videoSpeed); //倍速设置框规格
        mTimingClose = (RadioGroup) findViewById(R.id.timingCloseRg); //定时开关框规格
        soundIsMute = (CheckBox) findViewById(R.id.sound_isopen); //静音开关
        lockScreen = (ImageView) findViewById(R.id.lock_screen_f); //锁屏按钮
        // Tag true lets swipes and double taps act. false blocks them and makes single taps only
        // flash the fullscreen tool box for 2 s.
        lockScreen.setTag(true); //默认锁屏开启
        netSpeed = (TextView) findViewById(R.id.netSpeed);  //网速

        statusNetSpeed = (TextView) findViewById(R.id.status_speed);
        statusTime = (TextView) findViewById(R.id.status_time);
        statusBattery = (ProgressBar) findViewById(R.id.status_battery);
        statusBatteryPercentage = (TextView) findViewById(R.id.status_battery_percentage);
        topStatuasBox = (RelativeLayout) findViewById(R.id.topStatuasBox);
        topStatuasSingle = (ImageView) findViewById(R.id.status_single);
        topStatuasWiFi = (ImageView) findViewById(R.id.status_wifi);

        dismissTwo = (ImageButton) findViewById(R.id.video_finish_two);
        rlPlayError = (RelativeLayout) findViewById(R.id.rl_playerror);
        mPlayerErrorCause = (TextView) findViewById(R.id.player_error_cause);
        mInstallPlayer2 = (TextView) findViewById(R.id.installPlayer2);
        refrashRetry = (TextView) findViewById(R.id.refrash);
        playOnWeb = (TextView) findViewById(R.id.play_onweb);
        rlPlayState = (RelativeLayout) findViewById(R.id.rl_playState);
        netPercent = (TextView) findViewById(R.id.net_percent);
        playStatus = (ImageView) findViewById(R.id.play_status);
        rlMenu = (RelativeLayout) findViewById(R.id.rl_menu);
        moreSetting = (LinearLayout) findViewById(R.id.more_setting_layout);
        //----底部控制布局----
        mPlayerCtroFull = findViewById(R.id.playerctrol_full); //全屏播放控制条
        mPlayerCtroNormal = findViewById(R.id.playerctrol_normal); //默认播放控制条
        toolBox = (LinearLayout) findViewById(R.id.toolBox);
        toolBoxFull = (LinearLayout) findViewById(R.id.toolBox_full);
        //----定时关闭----
        timingClose = (ImageView) findViewById(R.id.playerTiming_f); //定时关闭按钮
        //----重新播放----
        mReplayBtnBox = (LinearLayout) findViewById(R.id.replayBtnBox); //重播按钮父布局
        mRePlayBtn = (TextView) findViewById(R.id.rePlayBtn); //重新播放按钮
        mPlayOnWebBtn = (TextView) findViewById(R.id.playOnWebBtn); //网页内播放
        //----下载视频----
        mVideoDownload = (ImageView) findViewById(R.id.video_download); //下载按钮

        mVideoForScreen = (ImageView) findViewById(R.id.video_forscreen); //投屏按钮
        mForScreenBox = (LinearLayout) findViewById(R.id.forScreenBox);//投屏的返回按钮的父布局
        mForScreenBoxF = (LinearLayout) findViewById(R.id.forScreenBox_f);//全屏投屏的返回按钮的父布局
        mFastForwardOrback = findViewById(R.id.fast_forward_or_back);//长按快进快退
        mVideoFullscreenSmall = (ImageView) findViewById(R.id.video_fullscreen_s); //缩小全屏按钮
        mLoopingPlay = (ImageView) findViewById(R.id.video_looping); //循环播放按钮
        mMusicBackground = (ImageView) findViewById(R.id.musicBackground); //音频播放背景图标
        videoSpeed = (TextView) findViewById(R.id.video_speed); //设置倍速

        //画面尺寸与比例
        mSettingFullScreenStretch = findViewById(R.id.setting_video_fullscreen_stretch);
        mSettingFullScreenTailor = findViewById(R.id.setting_video_fullscreen_tailor);
        mSettingFullScreenDefault = findViewById(R.id.setting_video_fullscreen_default);
        mSettingFullScreen75 = findViewById(R.id.setting_video_fullscreen_75);
        mSettingFullScreen100 = findViewById(R.id.setting_video_fullscreen_100);
        mSettingFullScreen125 = findViewById(R.id.setting_video_fullscreen_125);
        mSettingFullScreen150 = findViewById(R.id.setting_video_fullscreen_150);

        //长按倍数
        mSettingLongPressSpeed2 = findViewById(R.id.setting_long_press_speed_2);
        mSettingLongPressSpeed3 = findViewById(R.id.setting_long_press_speed_3);
        mSettingLongPressSpeed4 = findViewById(R.id.setting_long_press_speed_4);
        mMoreSettingShare = (FrameLayout) findViewById(R.id.more_setting_share);
        mMoreSettingAutoPlay = (SwitchButton) findViewById(R.id.video_auto_play_btn);
        mMoreSettingWebPlay = (SwitchButton) findViewById(R.id.video_web_play_btn);
        mMoreSettingResolutionRatio = (FrameLayout) findViewById(R.id.more_setting_pixel);

        // Preselects default fit, 100% scale and 2x long press, matching the starting values in
        // setVideoAspectRatio and mLongPressSpeed.
        mSettingFullScreenDefault.setSelected(true);
        mSettingFullScreen100.setSelected(true);
        mSettingLongPressSpeed2.setSelected(true);

        // Uses the current mode, so views rebuilt after an engine switch in fullscreen bind the
        // fullscreen bar.
        initBottomCtroBox(currentWindowState == WINDOW_FULLSCREEN);

        //初始化媒体相关监听
        mVideoView.setOnPreparedListener(new MyMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                statusChange(STATUS_PREPARED);
                // Called for its side effect: clips under 70 s are set to speed 1, and longer ones
                // get the stored speed back.
                isPlayingAd();
            }
        });
        // 媒体播放完成回调
        mVideoView.setOnCompletionListener(new MyMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                statusChange(STATUS_COMPLETED);
            }
        });

        // Ignores further errors while already in error. The message is chosen in order: no
        // network, unable to connect, no resources (with an engine-switch tip), and finally
        // decoder failure. A decoder failure offers installing the second engine when its plugin
        // is off, or suggests switching when it is on.
        mVideoView.setOnErrorListener(new MyMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(String what, int extra) {
                //播放遇到错误，提供给控制器进行处理
                if (mPlayerStatus == STATUS_ERROR) return true;
                if (playerStateListener != null)
                    playerStateListener.onVideoError(what);
                statusChange(STATUS_ERROR);
                mInstallPlayer2.setVisibility(GONE);
                if (!ContextUtils.netAvailable(mContext)) {
                    mPlayerErrorCause.setText("播放出错：网络连接已中断");
                } else if (extra == AbstarctVideoView.ERROR_CAUSE_UNABLE_CONNECT) {
                    mPlayerErrorCause.setText("播放出错：无法连接到服务器");
                } else if (extra == AbstarctVideoView.ERROR_CAUSE_UNABLE_RESOURCES) {
                    mPlayerErrorCause.setText("播放出错：无可用资源");
                    mController.showSwitchEngineTip();
                } else {
                    mPlayerErrorCause.setText("播放出错：解码器解析失败");
                    if (!PluginHelp.INSTANCE.pluginIsEnable(PluginEnum.IJKPLAYER.getModel())) {
                        mInstallPlayer2.setVisibility(VISIBLE);
                    } else {
                        mController.showSwitchEngineTip();
                    }
                }
                return true;
            }
        });

        mVideoView.setOnInfoListener(new MyMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(int what, int extra) {
                //播放信息更新，一般是loading显示和消失。
                switch (what) {
                    // Buffering start shows the loading state, and buffering end or the first
                    // rendered frame moves to playing. setVideoState runs first in both cases, so
                    // the saved position is restored on whichever comes first.
                    case MyMediaPlayer.MEDIA_INFO_BUFFERING_START: //开始缓冲
                        setVideoState();
                        statusChange(STATUS_LOADING);
                        break;
                    case MyMediaPlayer.MEDIA_INFO_BUFFERING_END: //缓冲完成
                    case MyMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: //首帧渲染
                        setVideoState();
                        statusChange(STATUS_PLAYING);
                        break;
                }
                return false;
            }
        });
        if (PluginHelp.INSTANCE.pluginIsEnable(PluginEnum.IJKPLAYER.getModel()))
            mSwitchDecodeEngine.setText(mCurEnginText);
        videoSpeed.setText(PlayerHelper.getLastSpeed() + "x");

        mVideoFinish.setOnClickListener(this); //完成按钮
        mVideoShare.setOnClickListener(this); //分享按钮
        mRatioPlayRg.setOnCheckedChangeListener(this); //倍速设置
        mTimingClose.setOnCheckedChangeListener(this); //定时关闭设置监听
        // Also saves the speed back, so the stored value is rewritten on every init.
        setSpeed(PlayerHelper.getLastSpeed());
        refrashRetry.setOnClickListener(this);
        playOnWeb.setOnClickListener(this);
        dismissTwo.setOnClickListener(this);
        rlPlayState.setOnClickListener(this);

        timingClose.setOnClickListener(this); // 定时关闭按钮
        mRePlayBtn.setOnClickListener(this);  // 重新播放按钮
        mPlayOnWebBtn.setOnClickListener(this);
        mSelectDevice.setOnClickListener(this);
        mExitForScreen.setOnClickListener(this);

        //这里跟全屏能力是一样的，所以公用无所谓
        mVideoFullscreenSmall.setOnClickListener(this);

        mLoopingPlay.setOnClickListener(this);

        videoSpeed.setOnClickListener(this);
        mSettingFullScreenStretch.setOnClickListener(this);
        mSettingFullScreenTailor.setOnClickListener(this);
        mSettingFullScreenDefault.setOnClickListener(this);
        mSettingFullScreen75.setOnClickListener(this);
        mSettingFullScreen100.setOnClickListener(this);
        mSettingFullScreen125.setOnClickListener(this);
        mSettingFullScreen150.setOnClickListener(this);

        mSettingLongPressSpeed2.setOnClickListener(this);
        mSettingLongPressSpeed3.setOnClickListener(this);
        mSettingLongPressSpeed4.setOnClickListener(this);

        mInstallPlayer2.setOnClickListener(this);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        setClickable(true);

        // Hides everything before the first status is shown, so no control flashes before loading.
        hideAll();

        // On first construction the status is IDLE, so PREPARED is accepted and shows the loading
        // text. Without support the error state shows the unsupported-format text instead.
        if (playerSupport) {
            statusChange(STATUS_PREPARED);
        } else {
            statusChange(STATUS_ERROR);
            showStatus("格式不支持");
        }

        // Muting sets the engine volume to 0 and notifies the listener. Unmuting sets 0.5, not the
        // level in use before muting.
        soundIsMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) { //静音
                    mVideoView.setVolume(0.0f, 0.0f);
                    if (playerStateListener != null) {
                        playerStateListener.onVideoQuite();
                    }
                } else { //打开声音
                    // 设置媒体播放声音为0.5
                    mVideoView.setVolume(0.5f, 0.5f);
                }
            }
        });

        // Locking calls hideAll, and unlocking shows the panel again with the normal timeout.
        lockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((boolean) lockScreen.getTag()) {
                    lockScreen.setTag(false);
                    lockScreen.setImageResource(R.drawable.icon_lock_off);
                    hideAll();
                } else {
                    lockScreen.setTag(true);
                    lockScreen.setImageResource(R.drawable.icon_lock_on);
                    show(defaultTimeout);
                }
            }
        });
        // Registered on mContext; onDestroy unregisters it and sets the field to null.
        mContext.registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mMoreSettingShare.setOnClickListener(v -> {
            rlMenu.setVisibility(GONE);
            mExhibition.showShareList();
        });
        // The switch starts from the stored auto-play flag without animating and writes every
        // change back to PlayerHelper.
        mMoreSettingAutoPlay.setCheckedImmediately(PlayerHelper.autoPlayEnable());
        mMoreSettingAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> PlayerHelper.setAutoPlayEnable(isChecked));
        // Any toggle, on or off, calls onPlayInWebClick(false) when a listener is set.
        mMoreSettingWebPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (playerStateListener != null)
                playerStateListener.onPlayInWebClick(false);
        });
    }

    // Both bars have their own engine button, so the field is rebound to the one for the current
    // mode and shows the current engine label.
    private void setSwitchDecodeEngineButton(boolean isFullScreen) {
        mSwitchDecodeEngine = (TextView) findViewById(isFullScreen ? R.id.video_decode_f : R.id.video_decode_n);   //切换解码引擎
        mSwitchDecodeEngine.setText(mCurEnginText);
        mSwitchDecodeEngine.setVisibility(VISIBLE);
        mSwitchDecodeEngine.setOnClickListener(this); //切换解码引擎
    }

    /**
     * 跳转本地媒体相应播放位置
     */
    private void onVideoSeek(long seekToPlace, float percent) {
        // The listener hears of the seek only when percent is below 1, that is, a target before
        // the end. The engine seeks in every case.
        LogUtils.log("onVideoSeekTo111", "position1:" + seekToPlace);
        if (playerStateListener != null && percent < 1) {
            playerStateListener.onVideoSeekTo(seekToPlace);
        }
        mVideoView.seekTo(seekToPlace);
    }

    /**
     * 根据窗口状态改变按钮大小
     */
    private void changeButtnSize(int windowState) {
        // The small window shrinks the buttons and sets the replay and error boxes to alpha 0.
        // onClick checks that alpha to ignore replay and web-play taps there.
        if (windowState == WINDOW_SMALL) {
            ViewGroup.LayoutParams finishLP = mVideoFinish.getLayoutParams();
            finishLP.width = PlayerHelper.dp2px(25);
            finishLP.height = PlayerHelper.dp2px(25);
            mVideoFinish.setLayoutParams(finishLP);
            ViewGroup.LayoutParams lp2 = mVideoFullscreen.getLayoutParams();
            lp2.width = PlayerHelper.dp2px(30);
            lp2.height = PlayerHelper.dp2px(30);
            mVideoFullscreen.setLayoutParams(lp2);
            mVideoBottomBox.setPadding(0, 0, 0, 0);
            PlayerHelper.setViewParams(mMusicBackground, 66, 66);
            mReplayBtnBox.setAlpha(0);
            rlPlayError.setAlpha(0);
        } else {
            ViewGroup.LayoutParams finishLP = mVideoFinish.getLayoutParams();
            RelativeLayout.LayoutParams finishRlp = (RelativeLayout.LayoutParams) finishLP;
            finishRlp.width = PlayerHelper.dp2px(35);
            finishRlp.height = PlayerHelper.dp2px(35);
            mVideoFinish.setLayoutParams(finishLP);

            ViewGroup.LayoutParams lp2 = mVideoFullscreen.getLayoutParams();
            lp2.width = PlayerHelper.dp2px(39);
            lp2.height = PlayerHelper.dp2px(39);
            PlayerHelper.setViewParams(mVideoDownload, 30, 30);
            PlayerHelper.setViewParams(soundIsMute, ViewGroup.LayoutParams.WRAP_CONTENT, -2);
            PlayerHelper.setViewParams(videoSpeed, 33, 20);
            PlayerHelper.setViewParams(mVideoShare, 30, 30);
            PlayerHelper.setViewParams(mVideoForScreen, 30, 30);
            PlayerHelper.setViewParams(mLoopingPlay, 25, 25);
            PlayerHelper.setViewParams(mMusicBackground, 117, 117);
            PlayerHelper.setViewMargin(mVideoDownload, 0, 0, 20, 0);
            PlayerHelper.setViewMargin(mVideoShare, 0, 0, 20, 0);
            PlayerHelper.setViewMargin(videoSpeed, 0, 0, 20, 0);
            PlayerHelper.setViewMargin(mVideoForScreen, 0, 0, 20, 0);
            PlayerHelper.setViewMargin(mLoopingPlay, 0, 0, 20, 0);
            videoSpeed.setTextSize(12F);
            videoSpeed.setBackgroundResource(R.drawable.bg_video_speed_full);
            mReplayBtnBox.setAlpha(1);
            rlPlayError.setAlpha(1);

            // The normal window overrides the fullscreen sizes and margins applied just above.
            if (windowState == WINDOW_NORMAL) {
                lp2.width = PlayerHelper.dp2px(30);
                lp2.height = PlayerHelper.dp2px(30);
                PlayerHelper.setViewParams(mVideoFinish, 26, 26);
                PlayerHelper.setViewParams(mVideoDownload, 22, 22);
                PlayerHelper.setViewParams(soundIsMute, 25, 25);
                PlayerHelper.setViewParams(videoSpeed, 24, 16);
                PlayerHelper.setViewParams(mVideoShare, 22, 22);
                PlayerHelper.setViewParams(mVideoForScreen, 22, 22);
                PlayerHelper.setViewParams(mLoopingPlay, 20, 20);
                PlayerHelper.setViewMargin(mVideoDownload, 0, 0, 13, 0);
                PlayerHelper.setViewMargin(mVideoShare, 0, 0, 13, 0);
                PlayerHelper.setViewMargin(videoSpeed, 0, 0, 13, 0);
                PlayerHelper.setViewMargin(mVideoForScreen, 0, 0, 13, 0);
                PlayerHelper.setViewMargin(mLoopingPlay, 0, 0, 13, 0);
                videoSpeed.setTextSize(8F);
                videoSpeed.setBackgroundResource(R.drawable.bg_video_speed_normal);
            }
            mVideoFullscreen.setLayoutParams(lp2);

            mVideoBottomBox.setPadding(PlayerHelper.dp2px(8), PlayerHelper.dp2px(8),
                    PlayerHelper.dp2px(8), PlayerHelper.dp2px(8));
        }

    }

    // Runs only while the bar is being shown. Without network both icons are hidden. With network
    // only the Wi-Fi icon is switched, and the signal icon keeps its last visibility.
    private void setNetAndWifiStauas(boolean isShowing) {
        if (!isShowing) return;
        boolean isNetAvailable = ContextUtils.netAvailable(mContext);
        if (!isNetAvailable) {
            topStatuasWiFi.setVisibility(GONE);
            topStatuasSingle.setVisibility(GONE);
            return;
        }
        //网络情况
        boolean isWifi = ContextUtils.wifiAvailable(mContext);
        if (isWifi)
            topStatuasWiFi.setVisibility(VISIBLE);
        else
            topStatuasWiFi.setVisibility(GONE);
    }

    /**
     * 判断是否处于广告状态（时长不足70秒视为广告）
     */
    private boolean isPlayingAd() {
        // Local files are never ads. Any other clip under 70 s counts as an ad: a 45000 ms clip is
        // 45 s and is forced to speed 1. Longer clips have the stored speed reapplied, so each
        // call also resets the speed.
        if (isLocal) {
            return false;
        }
        int seconds = mVideoView.getDuration() / 1000;
        if (mVideoView == null) {
            return false;
        }
        if (seconds < 70) {
            mVideoView.setSpeed(1);
            return true;
        }
        setSpeed(PlayerHelper.getLastSpeed());
        return false;
    }

    // Turns the seek bar of the mode in use on or off. statusChange calls it on every transition.
    public void setCtlEnable(boolean enable) { //用来设置进度条是否可用
        mVideoSeekBar.setEnabled(enable);
    }

    // 音量百分比
    private int mVulumeProgress = 0;
    // 上一次滑动的百分比
    private float mOldPercent = 0;

    // Sends at most one volume step per 0.1 change in slide size. For example, after 0.12 a slide
    // of 0.15 is ignored, and 0.25 sends an up command. The shown bar is a local estimate that
    // adds (int)(percent*5), capped at 100.
    private void onVolumeSlideForScreen(float percent) {
        if (mForScreenListener == null) {
            return;
        }
        if (Math.abs(Math.abs(percent) - Math.abs(mOldPercent)) < 0.1) {
            return;
        }
        if (percent < 0) {
            mForScreenListener.onSubVolume();
        } else {
            mForScreenListener.onAddVolume();
        }
        mOldPercent = percent;

        mVulumeProgress = mVulumeProgress + (int) (percent * 5);
        if (mVulumeProgress > 100) {
            mVulumeProgress = 100;
        }

        hide(true, false);

        mVideoBrightnessBox.setVisibility(View.GONE);
        mVideoVolumeBox.setVisibility(View.VISIBLE);
        mVideoVolumeProgress.setProgress(mVulumeProgress);
        mVideoVolumeProgress.setVisibility(View.VISIBLE);

    }

    /**
     * 平移设置音量
     */
    private void onVolumeSlide(float percent) {
        // The slide is measured from where the gesture began, so it adds to the volume captured at
        // the start. For example, with a maximum of 15, a starting level of 5 and percent 0.4, the
        // index is 6+5=11, about 73%.
        if (mIsForScreen) {
            onVolumeSlideForScreen(percent);
            return;
        }
        if (volume == -1) { //每次声音进度都都从当前进度再次递增(递减)
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0) volume = 0;
        }

        hide(true, false);

        int index = (int) (percent * mMaxVolume) + volume;
        if (index > mMaxVolume) index = mMaxVolume;
        else if (index < 0) index = 0;

        // 变更声音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 变更进度条
        int i = (int) ((1.0 * index / mMaxVolume) * 100);
        String s = i + "%";
        mVideoBrightnessBox.setVisibility(View.GONE);
        // 显示
        mVideoVolumeProgress.setProgress(i);
        mVideoVolumeProgress.setVisibility(View.VISIBLE);
        mVideoVolumeBox.setVisibility(View.VISIBLE);
    }

    /**
     * 平移设置亮度
     */
    private void onBrightnessSlide(float percent) {
        // A negative window brightness means the window follows the system setting, so the start
        // value falls back to 0.5. For example, 0.5 with percent 0.3 gives 0.8 and a bar at 80.
        // The context must be an Activity.
        if (brightness < 0) {
            brightness = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            if (brightness < 0.01f)
                brightness = 0.01f;
        }
        Log.d(VideoPlayer.class.getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        mVideoBrightnessBox.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = ((Activity) getContext()).getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        mVideoBrightnessProgress.setProgress((int) (lpa.screenBrightness * 100));
        ((Activity) getContext()).getWindow().setAttributes(lpa);
    }

    // Outside fullscreen it returns false, so touches pass through. When the detector does not
    // consume the finger lift, endGesture applies the pending seek and resets the slide state.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentWindowState != WINDOW_FULLSCREEN) {
            return false;
        }
        Log.d("onTouchEvent vp", "event:" + event.getAction());
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) { //手指抬起，结束手势
            endGesture();
        }
        return false;
    }

    //滑动获取视频数据
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set in onDown. The first scroll after that fixes the gesture's direction and which side
         * of the screen it started on, until the next touch.
         */
        private boolean firstTouch;
        private boolean toSeek;
        private boolean volumeControl; //平移控制音量

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!(boolean) lockScreen.getTag()) return super.onScroll(e1, e2, distanceX, distanceY);
            if (!supportGesture) return super.onScroll(e1, e2, distanceX, distanceY); //不支持平移手势
            float mOldX = e1.getX(), mOldY = e1.getY();
            // Both deltas are measured from the first touch, not from the last scroll step, so
            // each slide handler gets the total distance so far.
            float DetalY = mOldY - e2.getY();
            float DetalX = mOldX - e2.getX();
            if (firstTouch) { //表示第一次开始平移
                toSeek = Math.abs(distanceX) >= Math.abs(distanceY); //横向滑动调进度，纵向滑动调音量或亮度
                // The right half of the player width controls volume, the left half
                // brightness.
                volumeControl = mOldX > VideoPlayer.this.getWidth() * 0.5f;
                firstTouch = false;
            }
            if (toSeek) { //平移快进
                if (!isLive && currentWindowState != WINDOW_SMALL) {
                    // Swiping right gives a positive fraction of the view width, which
                    // onProgressSlide turns into a forward seek.
                    onProgressSlide(-DetalX / mVideoView.getWidth()); //对应的比例;
                }
            } else { //全屏时平移控制音量和亮度
                if (currentWindowState == WINDOW_FULLSCREEN) {
                    // An upward swipe gives a positive fraction of the view height, raising volume
                    // or brightness.
                    float percent = DetalY / mVideoView.getHeight();
                    if (volumeControl) { //平移控制音量
                        onVolumeSlide(percent);
                    } else { //平移控制亮度
                        onBrightnessSlide(percent);
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * In the normal window a double tap enters fullscreen, and in fullscreen it toggles play
         * and pause. The small window ignores it, and so does the locked state.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) { //双击
            if (!(boolean) lockScreen.getTag()) return true;
            if (currentWindowState == WINDOW_NORMAL) {
                toggleFullScreen(); //全屏切换
            } else if (currentWindowState == WINDOW_FULLSCREEN) {
                doPauseResume(); //双击暂停/播放
                show(defaultTimeout);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) { //单击
            onPlayerClickEvent();
            return true;
        }

        /**
         * Returning true in fullscreen lets the detector go on to report scrolls and taps for this
         * touch.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            firstTouch = true;
            if (currentWindowState == WINDOW_FULLSCREEN) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * In fullscreen the screen height read at init is used as the width. The left third starts
         * the rewind loop of message 1006, and the right third applies mLongPressSpeed. For
         * example, with 1080 px, presses below 356.4 rewind, presses above 712.8 speed up, and the
         * middle does nothing.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            int screenWidth = screenWidthPixels;
            boolean isFullScreen = currentWindowState == WINDOW_FULLSCREEN;
            if (isFullScreen) {
                screenWidth = screenHeightPixels;
            }
            if (mIsFastForwardOrBack) {
                super.onLongPress(e);
                return;
            }
            if (e.getX() < screenWidth * 0.33f) {
                if (isPlayingAd()) return;
                mFastForwardOrback.start(false);
                Message message = Message.obtain();
                message.what = 1006;
                mHandler.sendMessage(message);
                mIsFastForwardOrBack = true;
            } else if (e.getX() > screenWidth * 0.66f) {
                if (isPlayingAd()) return;
                mFastForwardOrback.start(true);
                mVideoView.setSpeed(mLongPressSpeed);
                mIsFastForwardOrBack = true;
            }
            super.onLongPress(e);
        }
    }

    /*
    手势结束
     */
    private void endGesture() {
        // Resets the slide sentinels, applies any pending swipe seek right away, hides the
        // feedback boxes, and stops a long-press action before reapplying the stored speed.
        volume = -1;
        brightness = -1f;
        if (newPosition >= 0) {
            handler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            handler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }
        //隐藏音量、亮度、快进快退提示框
        handler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 0);
        if (mIsFastForwardOrBack) {
            mFastForwardOrback.stop();
            mHandler.removeMessages(1006);
            mIsFastForwardOrBack = false;
            setSpeed(PlayerHelper.getLastSpeed());
        }
    }

    /*
    平移调控进度相关
     */
    private TextView mVideoFastForwardText;

    // The range is 100 s or the time left, whichever is smaller, times the swipe fraction. For
    // example, at 60000 of 600000 ms with 0.25 the jump is +25 s, to 01:25. At 20000 with -0.5 the
    // jump is -50 s, which is clamped to 0 with a delta of -20 s. The seek itself waits for
    // endGesture.
    private void onProgressSlide(float percent) {
        long position = mVideoView.getCurrentPosition();
        long duration = mVideoView.getDuration();
        long deltaPos = (long) (Math.min(100 * 1000, duration - position) * percent);

        //预防出现负数
        newPosition = deltaPos + position;
        if (newPosition > duration) {
            newPosition = duration;
        } else if (newPosition <= 0) {
            newPosition = 0;
            deltaPos = -position;
        }

        // Jumps under one second show nothing, so a tiny swipe does not flash the box.
        int showDelta = (int) deltaPos / 1000;
        if (showDelta != 0) {
            mVideoFastForwardBox.setVisibility(VISIBLE);
            String text = generateTime(newPosition);
            String text2 = generateTime(duration);
            String text3 = showDelta > 0 ? ("+" + generateTime(deltaPos)) : ("-" + generateTime(-deltaPos));
            if (showDelta > 0) {
                mVideoFastForwardIcon.setImageResource(R.drawable.icon_video_forward);
            } else {
                mVideoFastForwardIcon.setImageResource(R.drawable.icon_video_back);
            }

            mVideoFastForwardText.setText(text3);
            mVideoToTimeText.setText(text); //滑动到的进度
            mVideoTotalTimeText.setText(" /" + text2); //视频的总长度
        }
    }

    // Checking "none" calls onCheckedChanged, which runs closeTiming a second time; that is
    // harmless because the timer is already null.
    public void cancleTimingTask() { //取消上一次的定时
        closeTiming();
        mTimingClose.check(R.id.timingClose_null);
    }

    // Also clears the play-over flag, so every timed-close option starts from a clean state.
    private void closeTiming() {
        Log.e(TAG, "关闭上次定时");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        setCompleteShowTimingDialog = false;
    }

    /**
     * 开始定时关闭
     */
    private TimerTask startTimingClose() {
        // Cancels any running countdown first. The caller creates the new Timer and schedules the
        // returned task, which posts message 1005.
        closeTiming();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = 1005;
                mHandler.sendMessage(message);
            }
        };
        Log.e(TAG, "开始新定时");
        return timerTask;
    }


    /**
     * 播放状态更新管理
     */
    private void statusChange(int newStatus) {
        // Changes are ignored while the rewind view reports a fast-back in progress, and also when
        // the status is unchanged.
        if (mFastForwardOrback.isFastBackIng()) return;
        if (mPlayerStatus == newStatus) return;
        mPlayerStatus = newStatus;

        // Preparing hides the controls, shows the loading text, disables seeking and shows the
        // download button as not available until setVideoState makes it clickable.
        if (newStatus == STATUS_PREPARED) { //准备开始加载视频
            hideAll();
            showStatus("加载中...");
            setCtlEnable(false);
            setUnDownload();
            mVideoDownload.setClickable(false);
            if (playerStateListener != null) {
                playerStateListener.onVideoSuccess();
            }
        } else if (!isLive && newStatus == STATUS_COMPLETED) { //播放完成
            // With the play-over option on, completion sends the timed-close message. Replay is
            // offered only outside the small window and for clips of at least 70000 ms.
            if (setCompleteShowTimingDialog) {
                Message message = Message.obtain();
                message.what = 1005;
                mHandler.sendMessage(message);
            }
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            hideAll();
            if (isLocal) {
                mVideoPlayPause.setImageResource(R.drawable.icon_video_window_play);
                mVideoPlayPause.setVisibility(VISIBLE);
            } else {
                boolean isAd = mVideoView.getDuration() < 70000;
                if (currentWindowState != WINDOW_SMALL && !isAd && !isLocal) { //播放完成重播按钮可见
                    mReplayBtnBox.setVisibility(VISIBLE);
                }

            }
            setCtlEnable(true);

        } else if (newStatus == STATUS_ERROR) {  //播放错误
            // Live streams retry through MESSAGE_RESTART_PLAY after defaultRetryTime, which calls
            // play again with the same URL and key. Other sources just show the failure.
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            hideAll();
            if (isLive) {
                showStatus("加载失败");
                //自动尝试重连
                if (defaultRetryTime > 0) {
                    handler.sendEmptyMessageDelayed(MESSAGE_RESTART_PLAY, defaultRetryTime);
                }
            } else {
                showStatus("加载失败");
            }
            setCtlEnable(false);
        } else if (newStatus == STATUS_LOADING) {
            if (!isLocal) {
                mVideoLoading.setVisibility(VISIBLE);
                mVideoPrepareLoading.setVisibility(GONE);
                mVideoStatus.setVisibility(GONE);
            }
            // Starts the simulated percentage. The handler reads only arg1, so the buffer
            // percentage in obj does not change what is shown.
            Message message = mHandler.obtainMessage();
            message.what = 101;
            message.arg1 = START;
            message.obj = mVideoView.getBufferPercentage();
            mHandler.sendMessage(message);
            setCtlEnable(true);

        } else if (newStatus == STATUS_PLAYING) {
            // Playing hides the loading, status and replay views and shows the music background
            // for audio-only media. It starts the progress loop, saves watch history with the
            // listener's last episode and the duration, and ends the simulated percentage at 100.
            if (playerStateListener != null) {
                playerStateListener.onVideoSuccess();
            }
            if (mVideoLoading.getVisibility() == View.VISIBLE) {
                mVideoLoading.setVisibility(GONE);
            }
            if (mVideoStatus.getVisibility() == View.VISIBLE) {
                mVideoStatus.setVisibility(GONE);
            }
            if (mReplayBtnBox.getVisibility() == VISIBLE) {
                mReplayBtnBox.setVisibility(GONE);
            }
            mMusicBackground.setVisibility(mVideoView.isAudio() ? VISIBLE : GONE);
            handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            if (playerStateListener != null) {
                playerStateListener.getLastEpisode((s) -> {
                    PlayerHelper.saveLookHistory(new PlayHistory(title, mRealVideoUrl, s), this);
                });
            }
            PlayerHelper.saveDuration(mRealVideoUrl, mVideoView.getDuration());
            Message message = mHandler.obtainMessage();
            message.what = 101;
            message.obj = "100";
            message.arg1 = END;
            mHandler.sendMessage(message);
            if (!isLive) {
                setCtlEnable(true);
            }
        }
    }

    /**
     * 控制加载提示布局
     */
    private void showStatus(String statusText) {
        // When preparing, the spinner layout is shown. In error, the error layout appears after
        // 1000 ms, so a quick recovery does not flash it. Any other status shows only the text.
        mVideoStatus.setVisibility(VISIBLE);
        if (mPlayerStatus == STATUS_PREPARED) {
            rlPlayError.setVisibility(GONE);
            mVideoStatusIcon.setVisibility(GONE);
            mVideoPrepareLoading.setVisibility(VISIBLE);
            mVideoStatusText.setText(statusText);
        } else if (mPlayerStatus == STATUS_ERROR) {
            handler.postDelayed(() -> {
                mVideoStatusText.setText(statusText);
                mVideoPrepareLoading.setVisibility(GONE);
                rlPlayError.setVisibility(VISIBLE);
            }, 1000);
        } else {
            mVideoStatusText.setText(statusText);
            mVideoPrepareLoading.setVisibility(GONE);
            rlPlayError.setVisibility(GONE);
        }
    }

    /**
     * VideoView来获取当前播放的位置
     */
    public long getCurDuration() {
        // Returns the engine's position in ms.
        return mVideoView.getCurrentPosition();
    }


    //获取视频的总长度
    public int getDuration() {
        return mVideoView.getDuration();
    }


    public String getCurTitle() {
        return title;
    }

    public String getCurUrl() {
        return url;
    }

    public int getCurrentWindowState() {
        return currentWindowState;
    }


    public int getVideoWidth() {
        return mVideoView.getVideoViewWidth();
    }


    public int getVideoHeight() {
        return mVideoView.getVideoViewHeight();
    }


    public Bitmap getCurrentFrame() {
        return mVideoView.getScreenShot();
    }


    // Per-mille value from 0 to 1000, not ms.
    public int getProgress() { //视频当前播放的进度
        return mVideoSeekBar.getProgress();
    }

    // Skipped while casting; there doPauseResume sets the icons from the cast state.
    private void updatePausePlay() {
        if (mIsForScreen) return;
        setPausePlayBtn(mVideoView.isPlaying());
    }

    //修改暂停/播放按钮图标
    private void setPausePlayBtn(boolean isPlaying) {
        // true shows pause icons on all three buttons. In the small window the centre button is
        // hidden while playing and shown while paused.
        if (isPlaying) {
            mVideoPlayPause.setImageResource(R.drawable.icon_video_window_pause);
            mVideoCtlPlayPause.setImageResource(R.drawable.icon_video_pause);
            playStatus.setImageResource(R.drawable.icon_video_pause);
            if (currentWindowState == WINDOW_SMALL) {
                mVideoPlayPause.setVisibility(GONE);
            }
        } else {
            mVideoPlayPause.setImageResource(R.drawable.icon_video_window_play);
            mVideoCtlPlayPause.setImageResource(R.drawable.icon_video_play);
            playStatus.setImageResource(R.drawable.icon_video_play);
            if (currentWindowState == WINDOW_SMALL)
                mVideoPlayPause.setVisibility(VISIBLE);

        }
    }

    //获取当前播放时间
    private long setProgress() {
        // While dragging or casting it returns 0 and leaves the views alone, so the thumb is not
        // moved under the finger or by a local engine that is not playing.
        if (isDragging || mIsForScreen) return 0;
        long position = mVideoView.getCurrentPosition();
        long mDuration = mVideoView.getDuration();
        SeekBar progressBar = mVideoSeekBar;
        if (progressBar != null) {
            if (mDuration > 0) { //已播放时长与总时长的进度比例，当作progress
                // For example, 90000 ms of 600000 ms gives progress 150. The bar is not touched
                // while the duration is 0 or unknown.
                long pos = 1000L * position / mDuration;
                progressBar.setProgress((int) pos);
            }
        }
        duration = mDuration;
        String generateTime = generateTime(position);
        mVideoCurrentTime.setText(generateTime);//当前播放时间
        String generateTime2 = generateTime(duration);
        mVideoEndTime.setText(generateTime2); //视频总时长
        return position;
    }

    // Uses the duration cached by setProgress, so before the first tick only the time text
    // changes. For example, 300000 against 600000 sets progress 500.
    public void updatePregress(long position) {
        SeekBar progressBar = mVideoSeekBar;
        if (progressBar != null) {
            if (duration > 0) {
                progressBar.setProgress((int) (1000L * position / duration));
            }
        }
        mVideoCurrentTime.setText(generateTime(position));
        String generateTime2 = generateTime(duration);
        mVideoEndTime.setText(generateTime2);
    }

    // Takes a percentage from 0 to 100 and scales it by 10 to the 1000-step bar; 45 becomes 450.
    public void updateSecondProgress(long percent) {
        SeekBar progressBar = mVideoSeekBar;
        if (progressBar != null) {
            progressBar.setSecondaryProgress((int) (percent * 10L));
        }
    }

    //隐藏所有视图
    public void hideAll() {
        mVideoPlayPause.setVisibility(GONE);
        rlPlayError.setVisibility(GONE);
        mVideoTopBox.setVisibility(GONE);
        toolBoxFull.setVisibility(GONE);
        mVideoStatus.setVisibility(GONE);
        showBottomControl(false);
        //控制面板隐藏
        onControlPanelVisibilityChangeListener.change(false);
        mExhibition.hideAllView();
    }

    // Acts only when forced or when the panel is showing. hideButtonsOnly hides just the
    // exhibition's buttons and leaves its other views.
    public void hide(boolean internal, boolean hideButtonsOnly) { //第一个参数代表是否强制隐藏，第二个参数代表是只隐藏按钮还是隐藏全部视图
        if (internal || isShowing) {
            showBottomControl(false);
            mVideoTopBox.setVisibility(GONE);
            toolBoxFull.setVisibility(GONE);
            mVideoPlayPause.setVisibility(GONE);
            isShowing = false;
            //控制面板隐藏
            onControlPanelVisibilityChangeListener.change(false);
            if (hideButtonsOnly)
                mExhibition.hideAllButton();
            else
                mExhibition.hideAllView();
        }
    }

    // Restarts network sampling, stores the URL and key, and when supported enters the preparing
    // state, builds a new frame extractor, sets the path and starts. videoKey must not be null,
    // because it is checked for "m3u8".
    public void play(String url, String videoKey) {
        Log.e(TAG, "play url:" + url);
        Log.e(TAG, "play videoKey:" + videoKey);

        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        if (timerAmin != null) timerAmin.cancel();
        timerAmin = new Timer();
        timerAmin.schedule(getTask(), 500, 1500);

        this.url = url;
        this.mRealVideoUrl = videoKey;
        isSetPositon = false;
        if (playerSupport) {
            statusChange(STATUS_PREPARED);
            mVideoExtractFrame = new VideoExtractFrameAsync(videoKey, handler, null);
            mVideoView.setVideoPath(url);
            start();
        }
        this.isHls = videoKey.contains("m3u8");
    }

    // Same flow as play(String, String), but the URL comes from the source's URI and the frame
    // extractor also gets the source's headers.
    public void play(MultiSource multiSource, String videoKey) {
        Log.e(TAG, "play multSource:" + multiSource);
        Log.e(TAG, "play videoKey:" + videoKey);

        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        if (timerAmin != null) timerAmin.cancel();
        timerAmin = new Timer();
        timerAmin.schedule(getTask(), 500, 1500);

        this.url = multiSource.getVideoSource().getUri().toString();
        this.mRealVideoUrl = videoKey;
        isSetPositon = false;
        if (playerSupport) {
            statusChange(STATUS_PREPARED);
            mVideoExtractFrame = new VideoExtractFrameAsync(multiSource.getVideoSource().getUri().toString(),
                    handler, multiSource.getVideoSource().getHeaders());
            mVideoView.setVideoURI(multiSource);
            start();
        }
        this.isHls = videoKey.contains("m3u8");
    }

    // Only forwards the request to the listener; nothing is played here.
    public void playHistoryVideo(String videoKey, String title) {
        if (playerStateListener != null) {
            playerStateListener.onPlayHistoryVideo(videoKey, title);
        }
    }

    /*
    切换解码引擎
     */
    public void replayByEngine2() {
        // Stores the ExoVideoView index first, so the flip in switchDecodeEngine always lands on
        // IjkVideoView, unless the exhibition asks to show its prompt instead.
        PlayerHelper.setLastVideoEngine(ExoVideoView.index);
        switchDecodeEngine();
    }

    // For non-live sources the saved position and duration are set to 0, so setVideoState will not
    // jump back, and playback begins through the engine's rePlay rather than start.
    public void rePlay(String url) {
        Log.e(TAG, "rePlay url:" + url);
        this.url = url;
        isSetPositon = false;
        if (playerSupport) {
            if (!isLive) {
                currentPosition = 0;
                PlayerHelper.saveCurPosition(mRealVideoUrl, currentPosition);
                PlayerHelper.saveDuration(mRealVideoUrl, currentPosition);
            }
            Log.e("rePlay ----->", "mRealVideoUrl:" + mRealVideoUrl);
            Log.e("rePlay ----->", "url:" + url);
            statusChange(STATUS_PREPARED);
            mVideoExtractFrame = new VideoExtractFrameAsync(url, handler, null);
            mVideoView.setVideoPath(url);
            reStart();
        }
        this.isHls = url.contains("m3u8");
    }

    // Unlike the String form, this does not update url or isHls, so later replays and the
    // frame-path choice still use the previous values.
    public void rePlay(MultiSource multiSource) {
        Log.e(TAG, "rePlay multiSource:" + multiSource);
        isSetPositon = false;
        if (playerSupport) {
            if (!isLive) {
                currentPosition = 0;
                PlayerHelper.saveCurPosition(mRealVideoUrl, currentPosition);
                PlayerHelper.saveDuration(mRealVideoUrl, currentPosition);
            }
            mVideoExtractFrame = new VideoExtractFrameAsync(multiSource.getVideoSource().getUri().toString(),
                    handler, multiSource.getVideoSource().getHeaders());
            statusChange(STATUS_PREPARED);
            mVideoView.setVideoURI(multiSource);
            reStart();
        }
    }


    // Pauses unconditionally; pause below skips clips that isPlayingAd treats as ads.
    public void immediatelyPause() {
        mVideoView.pause();
    }

    public void pause() {
        if (!isPlayingAd()) {
            mVideoView.pause();
        }
    }

    /**
     * 设置默认重播时长
     *
     * @param defaultRetryTime long
     */
    public void setDefaultRetryTime(long defaultRetryTime) {
        this.defaultRetryTime = defaultRetryTime;
    }

    /**
     * 重新播放
     */
    public void reStart() {
        // Calls the engine's rePlay, which rePlay(String) and rePlay(MultiSource) use to start a
        // source afresh.
        mVideoView.rePlay();
    }

    public void start() {
        mVideoView.start();
    }

    /**
     * 显示加载状态
     */
    public void showLoading() {
        statusChange(STATUS_PREPARED);
    }

    // Tells the listener whether the player is fullscreen now. The mode itself changes only
    // through setWindowState. The fast-forward guide is considered only while in fullscreen and
    // not casting.
    public void toggleFullScreen() {
        if (playerStateListener != null) {
            playerStateListener.onScreenToggleClick(currentWindowState == WINDOW_FULLSCREEN);
        }
        updateFullScreenButton();
        updatePausePlay();
        videoSpeed.setText(PlayerHelper.getLastSpeed() + "x");
        if (currentWindowState == WINDOW_FULLSCREEN && !mIsForScreen) {
            PlayerHelper.isShowFastForwardOrBackGuide(this, this);
        }
    }

    // The forced hide followed by show rebuilds the panel for the new mode, and the exhibition is
    // told whether that mode is fullscreen.
    public void setWindowState(int currentWindowState) {
        this.currentWindowState = currentWindowState;
        hide(true, false);
        show(defaultTimeout);
        if (mExhibition != null)
            mExhibition.onScreenOrientationChange(this.currentWindowState == WINDOW_FULLSCREEN);
    }


    // mContext must be an Activity. After onDestroy clears it, the method returns early. In
    // fullscreen it needs a listener, because onVideoFull is called directly.
    private void updateFullScreenButton() {
        Activity activity = (Activity) mContext;
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        if (currentWindowState == WINDOW_FULLSCREEN) { //切换为全屏
            mVideoFinish.setVisibility(VISIBLE);

            // Immersive sticky flags hide both system bars until the user swipes them in, and they
            // hide again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //隐藏StatusBar
                decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            playerStateListener.onVideoFull();
            mVideoFullscreen.setImageResource(R.drawable.icon_video_small);
            mVideoFinish.setImageResource(R.drawable.icon_video_finish);

        } else { //切换为非全屏
            decorView.setSystemUiVisibility(systemUiVisibility);
            mVideoFullscreen.setImageResource(R.drawable.icon_video_large);
            if (canClose)
                mVideoFinish.setImageResource(R.drawable.icon_video_finish2);

        }
    }


    /*
    切换解码引擎
     */
    public void switchDecodeEngine() {
        // Does nothing when the exhibition wants to show its engine prompt first.
        if (mExhibition.isNeedShowDecodeEngine(currentWindowState == WINDOW_FULLSCREEN))
            return;

        // The stored index is flipped before initPlayer runs, because initPlayer reads it to
        // choose which view to build.
        if (PlayerHelper.getLastVideoEngine() == ExoVideoView.index) {
            mCurEnginText = getContext().getString(R.string.video_decode_engine_2);
            PlayerHelper.setLastVideoEngine(IjkVideoView.index);
        } else {
            mCurEnginText = getContext().getString(R.string.video_decode_engine_1);
            PlayerHelper.setLastVideoEngine(ExoVideoView.index);
        }
        // The position is saved under the key before the engine is released and the views are
        // rebuilt with initPlayer; rePlay then loads the same URL on the new engine.
        currentPosition = mVideoView.getCurrentPosition();
        PlayerHelper.saveCurPosition(mRealVideoUrl, currentPosition);
        isSetPositon = false;
        mVideoView.release(true);
        initPlayer(getContext());
        mSwitchDecodeEngine.setText(mCurEnginText);
        rePlay(url);
    }

    // Returns this so calls can be chained.
    public VideoPlayer toggleAspectRatio() {
        if (mVideoView != null) {
            mVideoView.toggleAspectRatio();
        }
        return this;
    }

    // Speed options carry their value as a string tag, for example "1.5", and picking one needs a
    // listener set. The timing group clears, arms play-over, or schedules the close: 30 minutes is
    // 30*60*1000 = 1800000 ms.
    @SuppressLint("SetTextI18n")
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int groupId = group.getId();
        if (groupId == R.id.videoSpeed) {
            TextView textView = group.findViewById(checkedId);
            if (textView != null && textView.getTag() != null) {
                setSpeed(Float.parseFloat((String) textView.getTag()));
                videoSpeed.setText(textView.getText());
                playerStateListener.onVideoSpeed();
            }
        }
        if (groupId == R.id.timingCloseRg) {
            if (checkedId == R.id.timingClose_null) {
                closeTiming();
            } else if (checkedId == R.id.timingClose_PlayOver) {
                closeTiming();
                setCompleteShowTimingDialog = true;
            } else if (checkedId == R.id.timingClose_30) { //定时30分钟
                TimerTask timerTask = startTimingClose();
                timer = new Timer();
                timer.schedule(timerTask, (long) 30 * 60 * 1000);
            } else if (checkedId == R.id.timingClose_60) { //定时60分钟
                TimerTask timerTask = startTimingClose();
                timer = new Timer();
                timer.schedule(timerTask, (long) 60 * 60 * 1000);
            } else if (checkedId == R.id.timingClose_90) { //定时90分钟
                TimerTask timerTask = startTimingClose();
                timer = new Timer();
                timer.schedule(timerTask, (long) 90 * 60 * 1000);
            }
        }
    }

    // Dispatches on view id, including the ids of both bottom bars. Most actions also submit an
    // event through GAManager under the same category.
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.video_fullscreen_f || i == R.id.video_fullscreen_n || i == R.id.video_fullscreen_s) {//切换全屏按钮
            toggleFullScreen();
        } else if (i == R.id.video_play_pause) { //点击暂停
            doPauseResume();
            show(defaultTimeout);
        } else if (i == R.id.rl_playState) {
            doPauseResume();
            show(defaultTimeout);
        } else if (i == R.id.video_ctl_play_pause_f || i == R.id.video_ctl_play_pause_n) { //控制视频播放/暂停
            doPauseResume();
            show(defaultTimeout);
        } else if (i == R.id.video_finish || i == R.id.video_finish_two) { //完成按钮点击
            // Outside fullscreen the position is read before onDestroy stops playback, and the
            // listener gets it in seconds. In fullscreen the button only leaves fullscreen.
            if (currentWindowState == WINDOW_NORMAL || currentWindowState == WINDOW_SMALL) { //非全屏状态下
                long longDuration = mVideoView.getCurrentPosition();
                onDestroy();
                if (playerStateListener != null)
                    playerStateListener.onFinishClick(longDuration / 1000);
            } else {
                toggleFullScreen();
            }

        } else if (i == R.id.video_share_f) { //分享
            // Outside the normal window the share button opens the more-settings menu. In the
            // normal window it shares the URL, title and current frame through the listener when a
            // URL is set.
            if (currentWindowState != WINDOW_NORMAL) {
                setSettingLayoutState(defaultPlayOrientation);
                moreSetting.setVisibility(VISIBLE);
                mRatioPlayRg.setVisibility(GONE);
                mTimingClose.setVisibility(GONE);
                rlMenu.setVisibility(VISIBLE);
                showViewOnXWithAnim(rlMenu, defaultPlayOrientation);
            } else if (playerStateListener != null && !TextUtils.isEmpty(url)) {
                playerStateListener.onShareClick(url, title, getCurrentFrame(), "");
                new GAManager.Builder()
                        .setCategory("视频播放器功能操作-新")
                        .setAction("分享")
                        .submit();
            }
        } else if (i == R.id.video_download) {//下载
            if (playerStateListener != null && !TextUtils.isEmpty(url)) {
                playerStateListener.onDownloadClick(url, title, getCurrentFrame());
                new GAManager.Builder()
                        .setCategory("视频播放器功能操作-新")
                        .setAction("下载")
                        .submit();
            }
        } else if (i == R.id.video_speed) {// 倍速
            // Ads get no speed menu. The label is reduced to the digits of a radio id: "1.5x"
            // gives "15", and "2.0x" becomes "20", which is mapped to "2".
            if (isPlayingAd()) return;
            setSettingLayoutState(defaultPlayOrientation);
            moreSetting.setVisibility(GONE);
            mTimingClose.setVisibility(GONE);
            mRatioPlayRg.setVisibility(VISIBLE);
            rlMenu.setVisibility(VISIBLE);
            showViewOnXWithAnim(rlMenu, defaultPlayOrientation);
            String speedText = videoSpeed.getText().toString().replace("x", "").replace(".", "").trim();
            String defaultSelect;

            switch (speedText) {
                case "20":
                    defaultSelect = "2";
                    break;
                case "150":
                    defaultSelect = "15";
                    break;
                case "10":
                    defaultSelect = "1";
                    break;
                default:
                    defaultSelect = speedText;
            }

            // Looks up the id by the name "videoSpeed_" plus the digits, so the speed radio ids in
            // the layout must follow that pattern.
            int viewId = getContext().getResources()
                    .getIdentifier("videoSpeed_" + defaultSelect,
                            "id", getContext().getPackageName());
            mRatioPlayRg.check(viewId);
        } else if (i == R.id.play_onweb || i == R.id.playOnWebBtn) { //网页内播放
            // Alpha 0, set for the small window by changeButtnSize, makes these taps do nothing
            // there.
            if (mReplayBtnBox.getAlpha() == 0 || rlPlayError.getAlpha() == 0) return;
            mReplayBtnBox.setVisibility(GONE);
            playerStateListener.onPlayInWebClick(true);
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("网页内播放")
                    .submit();

        } else if (i == R.id.refrash) { //点击刷新
            playerStateListener.onRefrashRetry();
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("刷新")
                    .submit();
        } else if (i == R.id.playerTiming_f) { //定时开关
            setSettingLayoutState(defaultPlayOrientation);
            moreSetting.setVisibility(GONE);
            mTimingClose.setVisibility(VISIBLE);
            mRatioPlayRg.setVisibility(GONE);
            rlMenu.setVisibility(VISIBLE);
            showViewOnXWithAnim(rlMenu, defaultPlayOrientation);
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("定时关闭")
                    .submit();
        } else if (i == R.id.rePlayBtn) { //点击重新播放
            if (mReplayBtnBox.getAlpha() == 0 || rlPlayError.getAlpha() == 0) return;
            rePlay(url);
            mReplayBtnBox.setVisibility(GONE);
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("重播")
                    .submit();
        } else if (i == R.id.video_audio_btn_n || i == R.id.video_audio_btn_f) { //语音播放
            if (mAudioPlayListener == null) return;
            // In fullscreen it leaves fullscreen first and waits 500 ms before calling the audio
            // listener.
            if (currentWindowState == WINDOW_FULLSCREEN) {
                toggleFullScreen();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAudioPlayListener.onClick(mVideoAudioPlayBtn);
                    }
                }, 500);
            } else {
                mAudioPlayListener.onClick(mVideoAudioPlayBtn);
            }
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("语音播放")
                    .submit();
        } else if (i == R.id.video_forscreen) { //投屏
            onForScreen(false);
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("投屏")
                    .submit();
        } else if (i == R.id.selectDevice || i == R.id.selectDevice_f) {
            onForScreen(true);
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("投屏切换设备")
                    .submit();
        } else if (i == R.id.exitForScreen || i == R.id.exitForScreen_f) {
            exitForScreen();
        } else if (i == R.id.video_decode_f || i == R.id.video_decode_n) {//切换解码引擎
            if (playerStateListener != null && playerStateListener.isDecoder2Enable())
                switchDecodeEngine();
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("切换解码器")
                    .submit();
        } else if (i == R.id.video_looping) {//循环播放
            // The selected state mirrors looping: the engine gets its inverse and the button is
            // flipped right after.
            mVideoView.setLooping(!mLoopingPlay.isSelected());
            mLoopingPlay.setSelected(!mLoopingPlay.isSelected());
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作-新")
                    .setAction("循环播放")
                    .submit();
        } else if (i == R.id.setting_video_fullscreen_stretch) {
            // Fit mode (stretch, tailor, default) and scale (75 to 150) are separate groups. Each
            // click clears only its own group, and setVideoAspectRatio applies both together.
            resetSettingFullScreenButton();
            mSettingFullScreenStretch.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_tailor) {
            resetSettingFullScreenButton();
            mSettingFullScreenTailor.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_default) {
            resetSettingFullScreenButton();
            mSettingFullScreenDefault.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_75) {
            resetSettingVideoProportionButton();
            mSettingFullScreen75.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_100) {
            resetSettingVideoProportionButton();
            mSettingFullScreen100.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_125) {
            resetSettingVideoProportionButton();
            mSettingFullScreen125.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_video_fullscreen_150) {
            resetSettingVideoProportionButton();
            mSettingFullScreen150.setSelected(true);
            setVideoAspectRatio();
        } else if (i == R.id.setting_long_press_speed_2) {
            // The speed is set before the reset, because the reset passes mLongPressSpeed on to
            // the rewind view.
            mLongPressSpeed = 2;
            resetSettingLongPressSpeedButton();
            mSettingLongPressSpeed2.setSelected(true);
        } else if (i == R.id.setting_long_press_speed_3) {
            mLongPressSpeed = 3;
            resetSettingLongPressSpeedButton();
            mSettingLongPressSpeed3.setSelected(true);
        } else if (i == R.id.setting_long_press_speed_4) {
            mLongPressSpeed = 4;
            resetSettingLongPressSpeedButton();
            mSettingLongPressSpeed4.setSelected(true);
        } else if (i == R.id.installPlayer2) {
            if (playerStateListener != null) playerStateListener.onInstallDecoder2();
        }
    }

    /*
    重置长按倍速
     */
    private void resetSettingLongPressSpeedButton() {
        // Besides clearing the buttons, it pushes the current long-press speed to the rewind view
        // and logs the change, so callers must set mLongPressSpeed first.
        mSettingLongPressSpeed2.setSelected(false);
        mSettingLongPressSpeed3.setSelected(false);
        mSettingLongPressSpeed4.setSelected(false);
        mFastForwardOrback.setCurSpeed(mLongPressSpeed);
        new GAManager.Builder()
                .setCategory("视频播放器功能操作-新")
                .setAction("设置长按倍速")
                .submit();
    }

    /*
   设置视频比例
    */
    private void setVideoAspectRatio() {
        // 按照 75,100,125,150 转成 6,7,8,9 四个值
        int currenVideoProportion = 7;
        // Later checks win, but each click clears its group first, so at most one of these is
        // selected.
        if (mSettingFullScreen75.isSelected()) {
            currenVideoProportion = 6;
        }
        if (mSettingFullScreen100.isSelected()) {
            currenVideoProportion = 7;
        }
        if (mSettingFullScreen125.isSelected()) {
            currenVideoProportion = 8;
        }
        if (mSettingFullScreen150.isSelected()) {
            currenVideoProportion = 9;
        }
        // The scale code goes with false and the fit code with true. For example, 125% with tailor
        // sends (8, false) and then (1, true).
        mVideoView.setAspectRatio(currenVideoProportion, false);
        // 0, 1, 2
        int currenAspectRatio = 0;
        if (mSettingFullScreenStretch.isSelected()) {
            currenAspectRatio = 2;
        }
        if (mSettingFullScreenDefault.isSelected()) {
            currenAspectRatio = 0;
        }
        if (mSettingFullScreenTailor.isSelected()) {
            currenAspectRatio = 1;
        }
        mVideoView.setAspectRatio(currenAspectRatio, true);
        new GAManager.Builder()
                .setCategory("视频播放器功能操作-新")
                .setAction("画面尺寸")
                .submit();
    }

    /*
    * 重置视频比例
    * */
    private void resetSettingVideoProportionButton() {
        mSettingFullScreen75.setSelected(false);
        mSettingFullScreen100.setSelected(false);
        mSettingFullScreen125.setSelected(false);
        mSettingFullScreen150.setSelected(false);
    }

    /*
        重置画面尺寸
    */
    private void resetSettingFullScreenButton() {
        mSettingFullScreenStretch.setSelected(false);
        mSettingFullScreenDefault.setSelected(false);
        mSettingFullScreenTailor.setSelected(false);
    }

    /**
     * 判断当前视频是否是正在播放状态
     *
     * @return true代表播放中 false代表其他状态
     */
    public boolean isPlaying() {
        // Asks the engine directly; casting state is not considered.
        return mVideoView.isPlaying();
    }

    // Play-over mode keeps the timer null, so it reports false.
    public boolean isTimingClosure() { //判断是否开启了定时关闭
        return timer != null;
    }

    //恢复播放
    public void onResume() {
        // Acts only if the status is still PLAYING, which onPause leaves unchanged. Live streams
        // restart from 0, and other sources seek to the position saved on pause when it is above
        // 0.
        if (mPlayerStatus == STATUS_PLAYING) {
            if (isLive) {
                mVideoView.seekTo(0L);
            } else if (currentPosition > 0) {
                mVideoView.seekTo((long) currentPosition);
            }
            start();
        }
    }

    // Timeout 0 shows the panel with no fade-out scheduled. Non-live sources save their position
    // both in the field and under the key.
    public void onPause() {
        show(0); //马上显示设置栏
        if (mPlayerStatus == STATUS_PLAYING) {
            immediatelyPause();
            if (!isLive)
                PlayerHelper.saveCurPosition(mRealVideoUrl, currentPosition = mVideoView.getCurrentPosition()); //播放进度存储本地
        }
    }

    public void onDestroy() {
        // The position is saved first, while the engine still reports it, before stopPlayback runs
        // below.
        PlayerHelper.saveCurPosition(mRealVideoUrl, mVideoView.getCurrentPosition());
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timerAmin != null) {
            timerAmin.cancel();
            timerAmin = null;
        }
        // Stops timed close and ends casting, then clears both handlers, so no queued tick, retry
        // or rewind step runs after teardown.
        closeTiming();
        exitForScreen();
        handler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        if (mBatInfoReveiver != null) {
            try {
                // The receiver field is set to null whether or not unregistering succeeds, so a
                // second onDestroy skips it.
                mContext.unregisterReceiver(mBatInfoReveiver);
                mBatInfoReveiver = null;
            } catch (Exception e) {
                mBatInfoReveiver = null;
            }

        }
        if (mVideoExtractFrame != null) {
            mVideoExtractFrame.destory();
        }
        // Cleared last, because exitForScreen and the receiver step above still need it.
        mContext = null;
    }


    //播放区域点击，状态栏
    public void onPlayerClickEvent() {
        // Checked in order: an open menu slides away; a showing panel hides, except in the small
        // window where the tap toggles play; a locked screen flashes the fullscreen tool box for 2
        // s; otherwise the panel and exhibition views are shown.
        if (rlMenu.getVisibility() == View.VISIBLE) {
            if (rlMenu.getX() < 100) {
                hideViewOnXWithAnim(rlMenu, defaultPlayOrientation);
            } else {
                hideViewOnXWithAnim(rlMenu, defaultPlayOrientation);
            }
        } else if (isShowing) {  //控制器显示中，面板直接隐藏
            if (currentWindowState != WINDOW_SMALL) {
                hide(false, false);
                mExhibition.hideAllView();
            } else { //只有窗口为window_small的时候才有效
                doPauseResume();
            }
        } else {
            if (!(boolean) lockScreen.getTag()) { //锁屏时只短暂显示全屏工具栏
                if (currentWindowState == WINDOW_FULLSCREEN) {
                    toolBoxFull.setVisibility(VISIBLE);
                    handler.postDelayed(new Runnable()  {
                        @Override public void run()   {
                            toolBoxFull.setVisibility(GONE);
                        }
                    }, 2000);
                }
            } else {
                show(defaultTimeout);
                mExhibition.showAllView();
            }
        }
    }

    // Slides the menu right by its width, or up by its height, over 200 ms.
    private void hideViewOnXWithAnim(final View view, Boolean x) { //动画隐藏
        ObjectAnimator anim;
        if (x)
            anim = ObjectAnimator.ofFloat(view, "translationX", 0, view.getWidth());
        else
            anim = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight());
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) { //动画播放完毕，菜单隐藏
                // After hiding, the menu is animated back to zero offset while gone, so it is in
                // place the next time it is made visible.
                rlMenu.setVisibility(GONE);
                showViewOnXWithAnim(rlMenu, x);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }

    // Hides all other controls first, so the menu never overlaps the panel.
    private void showViewOnXWithAnim(final View view, Boolean x) { //动画显示
        hideAll(); //先隐藏所有视图
        ObjectAnimator anim;
        // Starts just past the right edge (width plus x) or above the top and ends at zero offset.
        if (x)
            anim = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() + view.getX(), 0);
        else
            anim = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0);
        anim.setDuration(200);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }


    /**
     * 播放和暂停
     */
    private void doPauseResume() {
        // While casting, taps go to the cast device.
        if (mIsForScreen) {
            doForScreenPauseResume();
            return;
        }
        // A finished video is rewound to 1 ms and started. A playing one is marked PAUSE before
        // pause is called, and the icons are refreshed at the end either way.
        if (mPlayerStatus == STATUS_COMPLETED) {
            mVideoPlayPause.setVisibility(GONE);
            mVideoView.seekTo(1L);
            start();
        } else if (mVideoView.isPlaying()) {
            statusChange(STATUS_PAUSE);
            pause();
        } else {
            start();
        }
        updatePausePlay();
    }


    /**
     * 视频播放器的显示
     */
    public void show(int timeout) {

        // Showing the panel again only refreshes it and resets its fade-out. The progress loop is
        // started in every case, so pressing play with the panel already up still moves the bar.
        if (!isShowing) {
            mVideoTopBox.setVisibility(View.VISIBLE);
            toolBoxFull.setVisibility(View.VISIBLE);
            if (!isLive)
                showBottomControl(true); //显示底部播放控制条
            isShowing = true;
            //控制面板显示
            onControlPanelVisibilityChangeListener.change(true);
        }
        updatePausePlay();
        handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        // cause the progress bar to be updated even if mIsShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        Message msg;
        handler.removeMessages(MESSAGE_FADE_OUT);
        // Zero means the panel stays until hidden explicitly.
        if (timeout != 0) { //timeout毫秒后自动隐藏面板
            msg = handler.obtainMessage(MESSAGE_FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
        // The small window removes the fade-out just scheduled, so the panel stays, and shows only
        // compact controls.
        if (currentWindowState == WINDOW_SMALL) {
            //小窗状态下不自动隐藏，显示暂停按钮
            handler.removeMessages(MESSAGE_FADE_OUT);
            mVideoTopBox.setVisibility(View.VISIBLE);
            toolBoxFull.setVisibility(View.GONE);
            toolBox.setVisibility(View.GONE);
            mVideoTitle.setVisibility(View.GONE);
            mVideoFullscreenSmall.setVisibility(View.VISIBLE);
            mVideoFinish.setVisibility(VISIBLE);

            changeButtnSize(WINDOW_SMALL);
            if (!mVideoView.isPlaying())
                mVideoPlayPause.setVisibility(View.VISIBLE);

            mVideoFastForwardBox.setVisibility(View.GONE);
        } else if (currentWindowState == WINDOW_NORMAL) {//正常窗口模式处理
            mExhibition.showAllView();
            if (isLocal || !supportShare) { //本地视频或不支持分享时隐藏分享按钮
                mVideoShare.setVisibility(View.GONE);
            } else {
                if (!isLive && supportDownload) {   //非直播且支持下载时显示下载按钮
                    mVideoDownload.setVisibility(View.VISIBLE);
                } else {
                    mVideoDownload.setVisibility(View.GONE);
                }

            }
            if (mPlayerStatus != STATUS_COMPLETED)
                mVideoPlayPause.setVisibility(View.VISIBLE);
            toolBox.setVisibility(View.VISIBLE);
            initBottomCtroBox(false);
            mVideoFullscreenSmall.setVisibility(View.GONE);
            mVideoFinish.setImageResource(R.drawable.icon_video_finish2);

            mVideoShare.setImageResource(R.drawable.icon_video_share);
            mVideoTitle.setVisibility(View.VISIBLE);

            changeButtnSize(WINDOW_NORMAL);
            if (canClose)
                mVideoFinish.setVisibility(VISIBLE);
        } else if (currentWindowState == WINDOW_FULLSCREEN) {//全屏模式处理
            mExhibition.showAllView();
            mVideoShare.setVisibility(View.VISIBLE);
            if (!isLocal && !isLive && supportDownload) {
                mVideoDownload.setVisibility(View.VISIBLE);
            }
            mVideoFullscreenSmall.setVisibility(View.GONE);
            mVideoPlayPause.setVisibility(View.GONE);
            mVideoShare.setImageResource(R.drawable.icon_play_share_more);
            initBottomCtroBox(true);

            mVideoTitle.setVisibility(View.VISIBLE);
            toolBox.setVisibility(View.VISIBLE);
            toolBoxFull.setVisibility(View.VISIBLE);

            changeButtnSize(WINDOW_FULLSCREEN);
        }
        // Casting overrides the mode-specific layout and hides the local play button and tool box.
        if (mIsForScreen) {
            mVideoPlayPause.setVisibility(View.GONE);
            toolBox.setVisibility(View.GONE);
        }
    }

    /**
     * 底部操作区显示
     */
    private void showBottomControl(boolean isShow) {
        // Normal and fullscreen each use their own bar and hide the other; fullscreen also shows
        // the status strip and updates the network icons. The small window hides both bars.
        if (currentWindowState == WINDOW_NORMAL) {
            mPlayerCtroNormal.setVisibility(isShow ? View.VISIBLE : View.GONE);
            mPlayerCtroFull.setVisibility(View.GONE);

            topStatuasBox.setVisibility(View.GONE);
            mVideoAudioPlayBtn.setVisibility(VISIBLE);
        } else if (currentWindowState == WINDOW_FULLSCREEN) {
            mPlayerCtroFull.setVisibility(isShow ? View.VISIBLE : View.GONE);
            topStatuasBox.setVisibility(View.VISIBLE);

            mPlayerCtroNormal.setVisibility(View.GONE);
            setNetAndWifiStauas(isShow);

        }
        if (this.currentWindowState == WINDOW_SMALL) {
            mPlayerCtroFull.setVisibility(View.GONE);

            topStatuasBox.setVisibility(View.GONE);

            mPlayerCtroNormal.setVisibility(View.GONE);
        }
        // For a finished local file the centre play button follows the bar's visibility.
        if (isLocal && mPlayerStatus == STATUS_COMPLETED) {
            mVideoPlayPause.setVisibility(isShow ? VISIBLE : GONE);
        }

        if (mIsForScreen) {
            changeForScreenOnScreen();
        }
    }

    // Shows the exit-casting box that belongs to the bottom bar in use and hides both in the small
    // window.
    private void changeForScreenOnScreen() {
        if (currentWindowState == WINDOW_FULLSCREEN) {
            mForScreenBoxF.setVisibility(VISIBLE);
            mForScreenBox.setVisibility(GONE);
        }

        if (currentWindowState == WINDOW_NORMAL) {
            mForScreenBoxF.setVisibility(GONE);
            mForScreenBox.setVisibility(VISIBLE);
        }

        if (currentWindowState == WINDOW_SMALL) {
            mForScreenBoxF.setVisibility(GONE);
            mForScreenBox.setVisibility(GONE);
        }

    }

    // Shows the download icon as available; setUnDownload switches back to the not-available icon,
    // which statusChange uses when preparing.
    public void setDownloadImg() {
        mVideoDownload.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_download));
    }

    public void setUnDownload() {
        mVideoDownload.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_undownload));
    }

    /**
     * 开始播放后更新视图，并定位到上次的播放进度
     */
    private void setVideoState() {
        // Re-enables download, which preparing turned off, and hides the loading overlays.
        if (!mVideoDownload.isClickable()) mVideoDownload.setClickable(true);
        if (mVideoLoading.getVisibility() == View.VISIBLE) {
            mVideoLoading.setVisibility(GONE);
        }
        if (mVideoStatus.getVisibility() == View.VISIBLE) {
            mVideoStatus.setVisibility(GONE);
        }
        // Restores the saved position once per source. A saved value of 0 means start from the
        // beginning.
        if (!isSetPositon) {
            isSetPositon = true;
            long pos = PlayerHelper.getLastPosition(mRealVideoUrl);
            if (pos != 0) {
                long duration = mVideoView.getDuration();
                // When the engine does not yet report a duration, the saved duration stands in.
                if (duration < 1) {
                    duration = PlayerHelper.getLastDuration(mRealVideoUrl);
                }
                // For example, 120000 of 600000 gives 0.2, and the listener is told. If both
                // durations are 0 the float division gives infinity, so only the engine seeks.
                float prepareProgress = pos / (float) duration;
                onVideoSeek(pos, prepareProgress);

            }
        }
    }

    // Applies the speed and stores it as the value that later inits, ad checks and gesture ends
    // restore.
    public void setSpeed(float speed) {
        mVideoView.setSpeed(speed);
        PlayerHelper.saveCurSpeed(speed);
    }


    // Receives cast commands: start, pause, stop, seek in seconds, and volume up or down.
    private ForScreenListener mForScreenListener;

    // When the flag is false it shows the play icon, sets the flag and sends onStart. When true it
    // shows pause, clears the flag and sends onPause.
    private void doForScreenPauseResume() {
        if (!mIsForScreenPause) {
            //播放
            setPausePlayBtn(false);
            mIsForScreenPause = true;
            if (mForScreenListener != null) {
                mForScreenListener.onStart();
            }
        } else {
            //暂停
            setPausePlayBtn(true);
            mIsForScreenPause = false;
            if (mForScreenListener != null) {
                mForScreenListener.onPause();
            }
        }
    }

    /**
     * 设置投屏回调
     *
     * @param listener 回调
     */
    public void setForScreenListener(ForScreenListener listener) {
        this.mForScreenListener = listener;
    }


    // From fullscreen it leaves fullscreen first and asks the listener 300 ms later; the
    // fullscreen flag is read at that time.
    private void onForScreen(boolean isShowDeviceDialog) {
        if (currentWindowState == WINDOW_FULLSCREEN) {
            toggleFullScreen();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playerStateListener != null) {
                        playerStateListener.onForScreen(isShowDeviceDialog, currentWindowState == WINDOW_FULLSCREEN);
                    }
                }
            }, 300);
        } else {
            if (playerStateListener != null) {
                playerStateListener.onForScreen(isShowDeviceDialog, false);
            }
        }

    }

    // Enters casting: pauses and hides the local engine and its controls, shows the exit-casting
    // box for the current mode and sets the pause icon.
    public void setOnForSecreen() {
        mIsForScreen = true;
        mVideoView.pause();
        changeForScreenOnScreen();
        mVideoView.setVisibility(View.GONE);
        mVideoPlayPause.setVisibility(GONE);
        toolBox.setVisibility(View.GONE);
        toolBoxFull.setVisibility(View.GONE);

        mVideoTitle.setVisibility(View.GONE);
        mVideoLoading.setVisibility(View.GONE);
        mVideoAudioPlayBtn.setVisibility(View.INVISIBLE);
        mIsForScreenPause = false;
        setPausePlayBtn(true);

    }

    // Acts only while casting and with a listener set. It stops the cast, then restores the local
    // views 100 ms later on mHandler.
    private void exitForScreen() {
        if (mForScreenListener != null && mIsForScreen) {
            mForScreenListener.onStop();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitForSecreen();
                }
            }, 100);

        }
    }

    /**
     * 退出投屏，恢复播放器视图
     */
    public void exitForSecreen() {
        // Restores the local view and controls and shows the play icon; local playback is not
        // resumed here.
        mIsForScreen = false;

        mForScreenBox.setVisibility(View.GONE);
        mForScreenBoxF.setVisibility(View.GONE);
        mVideoPlayPause.setVisibility(View.VISIBLE);
        mVideoAudioPlayBtn.setVisibility(View.VISIBLE);
        mVideoTitle.setVisibility(View.VISIBLE);
        mVideoLoading.setVisibility(View.GONE);

        mVideoView.setVisibility(View.VISIBLE);
        toolBox.setVisibility(View.VISIBLE);
        setPausePlayBtn(false);
    }

    // The key used for saved position, duration and history, as set by the last play call.
    public String getRealVideoUrl() {
        return mRealVideoUrl;
    }
}
