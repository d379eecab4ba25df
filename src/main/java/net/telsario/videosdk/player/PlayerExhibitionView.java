/*
 * Overlays a video player with a play-history button and three panels that slide in over the
 * picture: watch history, quality selection and share targets. Each panel comes from a ViewStub
 * and is inflated on its first show. Each show first calls VideoPlayer.hideAll and then slides the
 * panel in from the right. Hiding slides it out to the right. History rows come from PlayerHelper
 * and are copied into PlayHistoryAdapter. A delete mode turns the rows into checkboxes, and
 * DelteHistoryDialog removes the checked rows from storage and from the list. Most actions go
 * through the VideoPlayer given to the two-argument constructor and through its
 * PlayerStateListener callback.
 */
package net.telsario.videosdk.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavik.base.GAManager;
import com.calsavik.base.util.permisson.FloatWindowManager;
import com.calsavik.ext.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telsario.videosdk.R;
import net.telsario.videosdk.bean.PlayHistory;
import net.telsario.videosdk.share.ShareBean;
import net.telsario.videosdk.share.ShareBoardAdapter;

/**
 * A FrameLayout that inflates view_player_exhibition into itself and manages the panels above it.
 * All panel fields stay null until their show method runs for the first time.
 */
public class PlayerExhibitionView extends FrameLayout {

    private ImageView mHistory;
    private RecyclerView mPlayHistoryList;
    private ConstraintLayout mPlayHistory;
    private VideoPlayer sVideoPlayer;
    private PlayHistoryAdapter mPlayHistoryAdapter;
    private TextView mPlayHistoryDeleteButton;
    private TextView mPlayHistorySelectAll;
    private ImageView mPlayHistoryDeleteTopButton;
    private TextView mPlayHistoryCancelButton;
    private CornerImageView mVideoFrame;
    private TextView mAKeyPlay;
    private LinearLayout mPlayerRateSelect;
    private LinearLayout mRatesListLayout;
    private LinearLayout mPlayerShare;
    private RecyclerView mShareList;
    /**
     * Share icons, parallel to textIds. initShareList walks this array by index and reads textIds
     * at the same index, so both arrays must keep the same length and order.
     */
    private int[] drawableResIds = {R.drawable.icon_share_wx,
            R.drawable.icon_share_wx_circle,
            R.drawable.icon_share_qq,
            R.drawable.icon_share_qq_zone,
            R.drawable.icon_share_weibo,
            R.drawable.icon_share_copy_url,
            R.drawable.icon_share_more};
    private int[] textIds = {R.string.weChatFriend,
            R.string.friendCircle,
            R.string.qq,
            R.string.qqZone,
            R.string.weibo,
            R.string.copyLink,
            R.string.more};
    /**
     * Share entries rebuilt by initShareList from the two arrays above. The list is cleared first,
     * so a second call does not duplicate entries.
     */
    private ArrayList<ShareBean> beans = new ArrayList<>();

    /**
     * This is the selected rate row, a quality row or "自动". It stays null until a row matches the
     * playing URL or is clicked.
     */
    private View lastSelectRate = null;

    /**
     * Of the three constructors, only this one sets sVideoPlayer. The history, rate and share
     * panels all call into it.
     */
    public PlayerExhibitionView(@NonNull Context context, VideoPlayer videoPlayer) {
        super(context);
        this.sVideoPlayer = videoPlayer;
        initView();
    }

    /**
     * Used when inflating from XML. It does not set sVideoPlayer and does not register the
     * tap-to-hide listener.
     */
    public PlayerExhibitionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Besides inflating, this constructor calls initEvent. It is the only constructor that makes a
     * tap on the view close the button and any open panel.
     */
    public PlayerExhibitionView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initEvent();
    }

    private void initEvent() {
        setOnClickListener(v -> hideAllView());
    }

    /**
     * Inflates the base layout into this view and gives the frame image a white border of width 3.
     * It also wires the history button.
     */
    private void initView() {
        FrameLayout.inflate(getContext(), R.layout.view_player_exhibition, this);
        mHistory = findViewById(R.id.play_history_button);
        mPlayHistoryList = findViewById(R.id.play_history_list);
        mVideoFrame = findViewById(R.id.video_frame);
        mVideoFrame.setBorderColor(Color.WHITE);
        mVideoFrame.setBorderWidth(3);
        // A click hides the button and shows the history panel, then logs an analytics event.
        // initPlayHistoryView runs only while mPlayHistoryList is null. It assigns that field, so
        // later clicks skip the inflation.
        mHistory.setOnClickListener(v -> {
            mHistory.setVisibility(GONE);
            if (mPlayHistoryList == null) {
                initPlayHistoryView();
            }
            showPlayHistory();
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作新-新")
                    .setAction("播放记录按钮点击")
                    .submit();
        });
    }

    public ImageView getFrameView() {
        return mVideoFrame;
    }

    /**
     * Inflates the history stub and looks up its views. It wires back, delete mode, cancel,
     * select-all, the delete confirmation and the one-tap subscribe button. It must run before
     * showPlayHistory, which uses the adapter and mPlayHistory.
     */
    private void initPlayHistoryView() {
        ViewStub viewStub = findViewById(R.id.vs_play_history_list);
        viewStub.inflate();
        mAKeyPlay = findViewById(R.id.a_key_play);
        mPlayHistory = findViewById(R.id.play_history);
        mPlayHistoryList = findViewById(R.id.play_history_list);
        mPlayHistoryAdapter = new PlayHistoryAdapter(getContext());
        mPlayHistoryList.setAdapter(mPlayHistoryAdapter);
        mPlayHistoryList.setLayoutManager(new LinearLayoutManager(getContext()));
        mPlayHistoryDeleteButton = findViewById(R.id.play_history_delete2);
        mPlayHistorySelectAll = findViewById(R.id.play_history_selectAll);
        mPlayHistoryDeleteTopButton = findViewById(R.id.play_history_delete);
        mPlayHistoryCancelButton = findViewById(R.id.play_hostory_cancel);
        findViewById(R.id.play_history_back).setOnClickListener(v -> {
            hidePlayHistory();
        });
        // Enters delete mode. isOnDeleteState is set before notifyDataSetChanged so that the
        // rebind shows checkboxes instead of subscribe buttons.
        mPlayHistoryDeleteTopButton.setOnClickListener(v -> {
            v.setVisibility(GONE);
            mAKeyPlay.setVisibility(GONE);
            mPlayHistoryCancelButton.setVisibility(VISIBLE);
            mPlayHistoryAdapter.isOnDeleteState = true;
            mPlayHistoryAdapter.notifyDataSetChanged();
            mPlayHistorySelectAll.setVisibility(VISIBLE);
            mPlayHistoryDeleteButton.setVisibility(VISIBLE);
        });
        mPlayHistoryCancelButton.setOnClickListener(v -> cancelDeleteState());
        mPlayHistoryDeleteButton.setOnClickListener(v -> {
            new DelteHistoryDialog(getContext()).show();
        });
        // The label counts every history entry, because selectAll puts all of historyBeans into
        // the selection. For example, 5 entries give "删除（5）", and an empty list gives the plain
        // "删除".
        mPlayHistorySelectAll.setOnClickListener(v -> {
            mPlayHistoryAdapter.selectAll();
            int size = mPlayHistoryAdapter.historyBeans.size();
            if (size == 0) {
                mPlayHistoryDeleteButton.setText("删除");
            } else {
                mPlayHistoryDeleteButton.setText("删除（" + size + "）");
            }
        });
        // Subscribes every stored entry that has a last episode and is not yet subscribed. It
        // updates the adapter's copy, found through PlayHistory.equals, and the stored record,
        // which is saved at once. The toast appears once for each entry changed.
        mAKeyPlay.setOnClickListener(v -> {
            List<PlayHistory> lookHistory = PlayerHelper.getLookHistory();
            for (PlayHistory history : lookHistory) {
                if (!TextUtils.isEmpty(history.getLastEpisode()) && !history.isSubscription()) {
                    int indexOf = mPlayHistoryAdapter.historyBeans.indexOf(history);
                    if (indexOf != -1) {
                        mPlayHistoryAdapter.historyBeans.get(indexOf).setSubscription(true);
                    }
                    history.setSubscription(true);
                    PlayerHelper.saveLookHistory(history);
                    ContextUtils.toastOnBottom(getContext(), "一键追剧成功", 0);
                }
            }
            mPlayHistoryAdapter.notifyDataSetChanged();
            new GAManager.Builder()
                    .setCategory("视频播放器功能操作新-新")
                    .setAction("播放记录按钮点击")
                    .setLabel("一键追剧点击")
                    .submit();
        });
        // PlayerHelper.sIsFirstCheckUpdate is static, so the remote update check runs on the first
        // panel inflation only. Later views or inflations skip it.
        if (PlayerHelper.sIsFirstCheckUpdate) {
            checkPlayHistoryUpdate();
            PlayerHelper.sIsFirstCheckUpdate = false;
        }
    }

    /**
     * 检查每一条记录是否有更新
     */
    private void checkPlayHistoryUpdate() {
        // Does nothing without a callback. Otherwise it hands the stored history to the callback,
        // which reports entries back one at a time.
        PlayerStateListener callback = sVideoPlayer.getPlayerStateCallback();
        if (callback == null) {
            return;
        }
        callback.checkPlayHistoryUpdate(PlayerHelper.getLookHistory(), history -> {
            // Results that arrive while the panel is hidden are dropped. The next showPlayHistory
            // reloads rows from storage anyway.
            if (mPlayHistory.getVisibility() == VISIBLE) {
                int indexOf = mPlayHistoryAdapter.historyBeans.indexOf(history);
                if (indexOf != -1) {
                    PlayHistory os = mPlayHistoryAdapter.historyBeans.get(indexOf);
                    String localVersion = os.getLastEpisode();
                    String remoteVersion = history.getLastEpisode();
                    // A row is flagged as updated only when it already had a last episode that
                    // differs from the reported one. For example, local "12" and remote "13" set
                    // hasUpdate, while an empty local value just takes "13" without the flag.
                    if (!TextUtils.isEmpty(localVersion) && !localVersion
                            .equals(remoteVersion)) {
                        mPlayHistoryAdapter.historyBeans.get(indexOf).setHasUpdate(true);
                    }
                    mPlayHistoryAdapter.historyBeans.get(indexOf)
                            .setLastEpisode(history.getLastEpisode());
                    mPlayHistoryAdapter.notifyItemChanged(indexOf);
                }
            }
        });
    }

    /**
     * Undoes the delete-mode layout, restoring the top delete button and the one-tap subscribe
     * button, and rebinds rows as subscribe buttons.
     */
    private void cancelDeleteState() {
        mPlayHistoryCancelButton.setVisibility(GONE);
        mPlayHistoryDeleteTopButton.setVisibility(VISIBLE);
        mAKeyPlay.setVisibility(VISIBLE);
        mPlayHistoryAdapter.isOnDeleteState = false;
        mPlayHistoryAdapter.notifyDataSetChanged();
        mPlayHistorySelectAll.setVisibility(GONE);
        mPlayHistoryDeleteButton.setVisibility(GONE);
    }

    /**
     * Reloads the adapter from storage each time, so edits made elsewhere appear. It then hides
     * the player's controls and slides the panel in from the right, since makeInAnimation is
     * called with fromLeft false.
     */
    private void showPlayHistory() {
        List<PlayHistory> lookHistory = PlayerHelper.getLookHistory();
        mPlayHistoryAdapter.historyBeans.clear();
        mPlayHistoryAdapter.historyBeans.addAll(lookHistory);
        mPlayHistoryAdapter.notifyDataSetChanged();
        sVideoPlayer.hideAll();
        mPlayHistory.setVisibility(VISIBLE);
        Animation in = AnimationUtils.makeInAnimation(getContext(), false);
        mPlayHistory.setAnimation(in);
        in.start();
        // Enables the one-tap subscribe button as soon as one entry has a last episode. Entries
        // without one cannot be subscribed.
        for (PlayHistory history : lookHistory) {
            if (!TextUtils.isEmpty(history.getLastEpisode())) {
                mAKeyPlay.setEnabled(true);
                break;
            }
        }
    }

    /**
     * Shows the history button and closes whichever panel is open. A null panel field means that
     * panel was never inflated, so it is skipped.
     */
    public void showAllView() {
        mHistory.setVisibility(VISIBLE);

        if (mPlayHistory != null && mPlayHistory.getVisibility() == VISIBLE) {
            hidePlayHistory();
        }
        if (mPlayerShare != null && mPlayerShare.getVisibility() == VISIBLE) {
            hidePlayerShare();
        }
    }

    /**
     * Hides the history button, then closes any open panel. The click listener from initEvent uses
     * this.
     */
    public void hideAllView() {
        hideAllButton();
        if (mPlayHistory != null && mPlayHistory.getVisibility() == VISIBLE) {
            hidePlayHistory();
        }
        if (mPlayerShare != null && mPlayerShare.getVisibility() == VISIBLE) {
            hidePlayerShare();
        }
    }

    public void hideAllButton() {
        if (mHistory != null && mHistory.getVisibility() == VISIBLE) {
            mHistory.setVisibility(GONE);
        }
    }

    /**
     * Also hides the history button, so leaving the panel does not bring it back. makeOutAnimation
     * with toRight true slides the panel out to the right.
     */
    private void hidePlayHistory() {
        mPlayHistory.setVisibility(GONE);
        mHistory.setVisibility(GONE);
        Animation out = AnimationUtils.makeOutAnimation(getContext(), true);
        mPlayHistory.setAnimation(out);
        out.start();
    }

    /**
     * Sets the history button width to 20dp when isOri is true and 15dp otherwise, by changing the
     * existing layout params in place.
     */
    public void onScreenOrientationChange(boolean isOri) {
        if (isOri) {
            mHistory.getLayoutParams().width = ContextUtils.dpToPx(20);
        } else {
            mHistory.getLayoutParams().width = ContextUtils.dpToPx(15);
        }
    }

    private void hideRateSelect() {
        mPlayerRateSelect.setVisibility(GONE);
        Animation out = AnimationUtils.makeOutAnimation(getContext(), true);
        mPlayerRateSelect.setAnimation(out);
        out.start();
    }

    private void hidePlayerShare() {
        mPlayerShare.setVisibility(GONE);
        Animation out = AnimationUtils.makeOutAnimation(getContext(), true);
        mPlayerShare.setAnimation(out);
        out.start();
    }

    private void showPlayerShare() {
        sVideoPlayer.hideAll();
        mPlayerShare.setVisibility(VISIBLE);
        Animation in = AnimationUtils.makeInAnimation(getContext(), false);
        mPlayerShare.setAnimation(in);
        in.start();
    }

    // 切换解码引擎
    public boolean isNeedShowDecodeEngine(Boolean isAvailable) {
        // Returns true only when it adds the engine-switch tip. The first-operation flag is
        // checked first, and after it is cleared this always returns false. If the engine is
        // unavailable, a SwitchPlayerDialog is shown instead, the flag is cleared at once, and
        // false is returned. Otherwise a centered 270x200dp tip is added to this view, and the
        // flag is cleared only by its button.
        if (PlayerHelper.isFirstOperation(PlayerHelper.KEY_FIRST_SWITCH_ENGINE)) {
            if (!isAvailable) {
                new SwitchPlayerDialog(getContext()).show();
                PlayerHelper.setNotFirstOperation(PlayerHelper.KEY_FIRST_SWITCH_ENGINE);
                return false;
            }
            View switchTip = View.inflate(getContext(), R.layout.dialog_switch_engine, null);
            // The parent check means the click acts only while the tip is still attached. The
            // click marks the tip as seen and tells the player to switch decode engine.
            switchTip.findViewById(R.id.switch_engine_iKnow).setOnClickListener(v -> {
                if (switchTip.getParent() != null) {
                    PlayerHelper.setNotFirstOperation(PlayerHelper.KEY_FIRST_SWITCH_ENGINE);
                    sVideoPlayer.switchDecodeEngine();
                }
            });
            FrameLayout.LayoutParams layoutParams = new LayoutParams(
                    PlayerHelper.dp2px(270), PlayerHelper.dp2px(200));
            layoutParams.gravity = Gravity.CENTER;
            switchTip.setLayoutParams(layoutParams);
            addView(switchTip, layoutParams);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the player's controls and slides the rate panel in from the right. It is also called
     * again from the "自动" row's click.
     */
    private void showRateSelecter() {
        sVideoPlayer.hideAll();
        mPlayerRateSelect.setVisibility(VISIBLE);
        Animation in = AnimationUtils.makeInAnimation(getContext(), false);
        mPlayerRateSelect.setAnimation(in);
        in.start();
    }

    /**
     * Inflates the rate list once. mPlayerRateSelect is set before the callback check in
     * initRatesList, so an empty list is not rebuilt later.
     */
    public void showRatesList() {
        if (mPlayerRateSelect == null) {
            initRatesList();
        }
        showRateSelecter();
    }

    /**
     * Builds the share grid on the first call only. Later calls just show the panel.
     */
    public void showShareList() {
        if (mShareList == null) {
            initShareList();
        }
        showPlayerShare();
    }

    /**
     * Inflates the rate stub and adds one row per rate source, followed by a fixed "自动" row.
     * Without a callback it returns after wiring back, so the panel shows with no rows.
     */
    private void initRatesList() {
        ViewStub viewStub = findViewById(R.id.vs_rates);
        viewStub.inflate();
        mPlayerRateSelect = findViewById(R.id.player_rate_selecter);
        mRatesListLayout = findViewById(R.id.rate_slecter_layout);
        findViewById(R.id.rate_selecte_back).setOnClickListener(v -> hideRateSelect());
        PlayerStateListener callback = sVideoPlayer.getPlayerStateCallback();
        if (callback == null) {
            return;
        }
        // Keys are parsed as integer heights and values are used as playback URLs. Rows follow the
        // map's own iteration order. A key that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        Map<String, String> rateSources = callback.getRateSources();
        for (Map.Entry<String, String> entry : rateSources.entrySet()) {
            View view = View.inflate(getContext(), R.layout.item_video_rate, null);
            view.setTag(entry.getValue());
            int rateSource = Integer.parseInt(entry.getKey());
            String level = "清晰";
            // The label grows with the height. 480 gives "清晰480P", 720 gives "高清720P", and 1080 or
            // more gives "超清1080P".
            level = rateSource >= 720 ? "高清" : level;
            level = rateSource >= 1080 ? "超清" : level;
            final String url = entry.getValue();
            ImageView selectedIcon = view.findViewById(R.id.rate_selecte);
            // Pre-selects the row whose URL equals the real playing URL, and clears any row stored
            // before it.
            if (sVideoPlayer.getRealVideoUrl().equals(entry.getValue())) {
                view.setSelected(true);
                selectedIcon.setVisibility(VISIBLE);
                if (lastSelectRate != null) {
                    lastSelectRate.setSelected(false);
                    lastSelectRate.findViewById(R.id.rate_selecte).setVisibility(GONE);
                }
                lastSelectRate = view;
            }
            ((TextView) view.findViewById(R.id.rate_item))
                    .setText((String.format("%s%sP", level, entry.getKey())));
            // A click moves the checkmark from the stored row to this one, then plays this
            // source's URL for both URL arguments.
            view.setOnClickListener(v -> {
                if (lastSelectRate != null) {
                    lastSelectRate.setSelected(false);
                    lastSelectRate.findViewById(R.id.rate_selecte).setVisibility(GONE);
                }
                lastSelectRate = view;
                view.setSelected(true);
                selectedIcon.setVisibility(VISIBLE);
                sVideoPlayer.play(url, url);
            });
            mRatesListLayout.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ContextUtils.dpToPx(38)));
        }
        // The "自动" row starts checked but is not stored in lastSelectRate until clicked. So
        // getCurRate still reports "自动", or a quality row's label if one matched the playing URL.
        View view = View.inflate(getContext(), R.layout.item_video_rate, null);
        ((TextView) view.findViewById(R.id.rate_item)).setText("自动");
        view.setSelected(true);
        view.findViewById(R.id.rate_selecte).setVisibility(VISIBLE);
        // A click marks this row as current, runs the slide-in again, and replays the player's
        // current URL instead of a fixed source.
        view.setOnClickListener(v -> {
            if (lastSelectRate != null) {
                lastSelectRate.setSelected(false);
                lastSelectRate.findViewById(R.id.rate_selecte).setVisibility(GONE);
            }
            lastSelectRate = view;
            view.setSelected(true);
            view.findViewById(R.id.rate_selecte).setVisibility(VISIBLE);
            showRateSelecter();
            sVideoPlayer.rePlay(sVideoPlayer.getCurUrl());
        });
        mRatesListLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ContextUtils.dpToPx(38)));
    }

    /**
     * Inflates the share stub and builds one ShareBean per icon and label pair. They go into a
     * fixed grid whose clicks are passed to the player callback.
     */
    private void initShareList() {
        ViewStub viewStub = findViewById(R.id.vs_share);
        viewStub.inflate();
        mPlayerShare = findViewById(R.id.player_share);
        mShareList = findViewById(R.id.share_list);
        findViewById(R.id.share_back).setOnClickListener(v -> hidePlayerShare());
        Context context = getContext();
        beans.clear();
        for (int i = 0; i < drawableResIds.length; i++) {
            ShareBean shareBean = new ShareBean(getContext().getResources().getString(textIds[i]),
                    drawableResIds[i]);
            beans.add(shareBean);
        }
        // Four columns, so the seven entries form rows of 4 and 3. Vertical scrolling is turned
        // off so the grid does not scroll inside its panel.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4) {
            @Override
            public boolean canScrollVertically() {
                //禁止垂直方向上的滑动
                return false;
            }
        };
        mShareList.setLayoutManager(layoutManager);
        mShareList.addItemDecoration(new DefaultItemDecoration(context));
        ShareBoardAdapter adapter = new ShareBoardAdapter(context, beans);
        mShareList.setAdapter(adapter);
        // A click is ignored when there is no callback or no current URL. Otherwise the callback
        // gets the URL, the title, the current frame and the chosen entry's label.
        adapter.setItemClick(new ShareBoardAdapter.onClickItem() {
            @Override
            public void clickItem(ShareBean shareBean) {
                PlayerStateListener callback = sVideoPlayer.getPlayerStateCallback();
                if (callback == null || TextUtils.isEmpty(sVideoPlayer.getCurUrl())) {
                    return;
                }
                callback.onShareClick(sVideoPlayer.getCurUrl(),
                        sVideoPlayer.getCurTitle(),
                        sVideoPlayer.getCurrentFrame(),
                        shareBean.getText());
            }
        });
    }

    /**
     * Returns "自動" wording only when no row has been stored, that is "自动". Otherwise it returns
     * the stored row's label, such as "高清720P".
     */
    public String getCurRate() {
        if (lastSelectRate == null) {
            return "自动";
        }
        TextView textView = lastSelectRate.findViewById(R.id.rate_item);
        return textView.getText().toString();
    }

    /**
     * Binds history rows in two modes. Normal mode shows a subscribe button and plays the entry on
     * tap. Delete mode shows checkboxes feeding selectedHistory.
     */
    public class PlayHistoryAdapter extends
            RecyclerView.Adapter<PlayHistoryAdapter.Holder> {

        private Context context;
        /**
         * The adapter's copy of stored history. showPlayHistory refills it, and the other members
         * edit it in place.
         */
        private ArrayList<PlayHistory> historyBeans = new ArrayList<>();
        /**
         * Entries checked in delete mode. DelteHistoryDialog deletes these from storage and from
         * historyBeans.
         */
        private ArrayList<PlayHistory> selectedHistory = new ArrayList<>();
        /**
         * Chooses between checkbox and subscribe layouts. The outer view sets it before each full
         * rebind.
         */
        public boolean isOnDeleteState;

        public PlayHistoryAdapter(Context context) {
            this.context = context;
        }


        @Override
        public PlayHistoryAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_video_history, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(PlayHistoryAdapter.Holder holder, int pos) {
            // The callback and the subscription values read here are captured by the click
            // listener. They stay fixed until the row is bound again.
            PlayerStateListener callback = sVideoPlayer.getPlayerStateCallback();
            PlayHistory bean = historyBeans.get(pos);
            String title = bean.getTitle();
            String url = bean.getUrl();

            holder.text.setText(title);
            // Highlights the title of the entry whose URL equals the real playing URL.
            holder.text.setSelected(url != null && url
                    .equals(sVideoPlayer.getRealVideoUrl()));
            if (isOnDeleteState) {//多选状态
                holder.subscribeButton.setVisibility(GONE);
                holder.checkButton.setVisibility(VISIBLE);
                // The listener is removed before setChecked. Otherwise restoring the state of a
                // recycled holder would fire the previous entry's listener and change the wrong
                // selection.
                holder.checkButton.setOnCheckedChangeListener(null);
                holder.checkButton.setChecked(selectedHistory.contains(bean));
                // Keeps selectedHistory free of duplicates. After each change it sets the delete
                // button label to the count, for example "删除（2）".
                holder.checkButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked && !selectedHistory.contains(bean)) {
                        selectedHistory.add(bean);
                    }
                    if (!isChecked) {
                        selectedHistory.remove(bean);
                    }
                    int size = selectedHistory.size();
                    if (size == 0) {
                        mPlayHistoryDeleteButton.setText("删除");
                    } else {
                        mPlayHistoryDeleteButton.setText("删除（" + size + "）");
                    }
                });
                // The early return skips the normal-mode wiring. An item click listener left from
                // an earlier normal bind stays attached, and it checks isOnDeleteState itself.
                return;
            }
            //正常状态
            holder.checkButton.setVisibility(GONE);
            holder.subscribeButton.setVisibility(VISIBLE);
            boolean hasSub = bean.isSubscription();
            boolean isHasUpdate = bean.isHasUpdate();
            // Only entries with a last episode can be subscribed, so others hide the button.
            if (TextUtils.isEmpty(bean.getLastEpisode())) {
                holder.subscribeButton.setVisibility(GONE);
            } else {
                holder.subscribeButton.setVisibility(VISIBLE);
                // The posted block reads the subscription values when it runs, not at bind time.
                // Because it runs after this method returns, its setSelected calls override the
                // final setSelected below for the subscribed and unsubscribed labels.
                holder.subscribeButton.post(() -> {
                    boolean hasSub1 = bean.isSubscription();
                    boolean isHasUpdate1 = bean.isHasUpdate();
                    if (hasSub1 && isHasUpdate1) {
                        holder.subscribeButton.setText("有更新");
                        holder.subscribeButton.setActivated(true);
                    }
                    if (hasSub1 && !isHasUpdate1) {
                        holder.subscribeButton.setText("已订阅");
                        holder.subscribeButton.setSelected(true);
                    }
                    if (!hasSub1 && !isHasUpdate1) {
                        holder.subscribeButton.setText("订阅");
                        holder.subscribeButton.setSelected(false);
                    }
                });
            }
            // The branch is chosen from the values captured at bind. Each branch calls
            // notifyItemChanged, so the rebind captures the new state before the next click.
            holder.subscribeButton.setOnClickListener(v -> {
                if (!hasSub && !isHasUpdate) {
                    bean.setSubscription(true);
                    notifyItemChanged(pos);
                    PlayerHelper.updateLookHistory(bean, sVideoPlayer);
                    ContextUtils.toastOnBottom(getContext(), "已订阅成功", 0);
                    new GAManager.Builder()
                            .setCategory("视频播放器功能操作新-新")
                            .setAction("播放记录按钮点击")
                            .setLabel("订阅按钮点击")
                            .submit();
                }
                if (hasSub && !isHasUpdate) {
                    bean.setSubscription(false);
                    notifyItemChanged(pos);
                    PlayerHelper.updateLookHistory(bean, sVideoPlayer);
                }
                // Opening an update clears the flag and reports the last episode to the callback.
                // It leaves fullscreen if needed before saving the entry.
                if (hasSub && isHasUpdate) {
                    bean.setHasUpdate(false);
                    notifyItemChanged(pos);

                    if (callback != null) {
                        callback.onSeriesWatchedUpdated(bean.getLastEpisode());
                    }
                    if (sVideoPlayer.getCurrentWindowState() == VideoPlayer.WINDOW_FULLSCREEN) {
                        sVideoPlayer.toggleFullScreen();
                    }
                    PlayerHelper.updateLookHistory(bean, sVideoPlayer);
                }

            });
            // Plays the entry and closes the panel. Taps are ignored in delete mode.
            holder.itemView.setOnClickListener(v -> {
                if (isOnDeleteState) {
                    return;
                }
                sVideoPlayer.playHistoryVideo(title, url);
                hidePlayHistory();
            });
            holder.subscribeButton
                    .setSelected(url != null && url.equals(sVideoPlayer.getRealVideoUrl()));

        }

        @Override
        public int getItemCount() {
            return historyBeans.size();
        }

        /**
         * Selects every row and rebinds, so each checkbox shows as checked.
         */
        public void selectAll() {
            selectedHistory.clear();
            selectedHistory.addAll(historyBeans);
            notifyDataSetChanged();
        }

        /**
         * Caches the title, subscribe button and checkbox of one item_video_history row.
         */
        public class Holder extends RecyclerView.ViewHolder {

            private TextView text;
            private TextView subscribeButton;
            private CheckBox checkButton;

            public Holder(View itemView) {
                super(itemView);
                this.text = itemView.findViewById(R.id.play_history_title);
                this.subscribeButton = itemView.findViewById(R.id.play_history_subscribe);
                this.checkButton = itemView.findViewById(R.id.video_history_checkbutton);
            }
        }
    }


    /**
     * Asks to confirm deletion of the rows checked in delete mode.
     */
    public class DelteHistoryDialog extends Dialog {

        public DelteHistoryDialog(Context context) {
            super(context, R.style.commDialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_delete_history);
            // With float-window permission, the dialog uses an overlay window type.
            // TYPE_APPLICATION_OVERLAY is used from Android O on, and TYPE_SYSTEM_ALERT before
            // that.
            if (FloatWindowManager.INSTANCE
                    .hasFloatWindowPermission(getContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            // Fixes the dialog at 270dp wide, with height wrapping its content. This changes the
            // window's attributes after setContentView.
            getWindow().getAttributes().width= ContextUtils.dpToPx(270);
            getWindow().getAttributes().height=ViewGroup.LayoutParams.WRAP_CONTENT;
            // Deletes the selection from storage, removes it from the list, then leaves delete
            // mode. cancelDeleteState's full rebind shows the shorter list.
            findViewById(R.id.dialog_delete_history).setOnClickListener(v -> {
                PlayerHelper.deletePlayHistory(mPlayHistoryAdapter.selectedHistory);
                mPlayHistoryAdapter.historyBeans
                        .removeAll(mPlayHistoryAdapter.selectedHistory);
                cancelDeleteState();
                dismiss();
            });
            findViewById(R.id.dialog_delete_history_cancel).setOnClickListener(v -> dismiss());
        }
    }
}
