/*
 * Static persistence helpers for the player, all backed by one private SharedPreferences file. It
 * stores watch history as a JSON list, plus resume position and duration per URL, playback speed,
 * the last decode engine, auto-play and first-time flags. History is stored oldest-first and
 * getLookHistory reverses it to newest-first. Each writer reverses it back, changes it and
 * re-serialises the whole list, so an entry appended at the end becomes the newest. It also holds
 * dp-based view sizing helpers and the one-time full-screen guide overlay.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.baselib.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavik.base.BaseAppliaction;
import com.calsavik.ext.ContextUtils;
import com.calsavik.base.util.GsonHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telsario.videosdk.R;
import net.telsario.videosdk.bean.PlayHistory;

public class PlayerHelper {
    /**
     * Created when the class first loads, so BaseAppliaction's instance must already exist by
     * then.
     */
    private static final SharedPreferences sVideoSP = BaseAppliaction.getInstance().getSharedPreferences("ijkvideo", Context.MODE_PRIVATE);
    private static final String KEY_AUTO_PLAY = "key_auto_play";
    private static final String KEY_LAST_VIDEO_ENGINE = "key_last_video_engine";
    private static final String KEY_ISFIRST_FULL_SCREEN = "key_isFirst_full_screen";

    public static String KEY_FIRST_SWITCH_ENGINE = "key_first_switch_engine";
    private static final String KEY_HISTORY = "key_history";
    public static boolean sIsFirstCheckUpdate = true;

    /**
     * Records a play on a background thread and makes it the newest entry. A copy is built, any
     * existing entry equal to it (by PlayHistory.equals) is removed, and the copy is appended at
     * the end of the stored order. Entries with neither a title nor a URL are dropped, and an
     * empty title falls back to the URL.
     */
    public static void saveLookHistory(final PlayHistory history, final VideoPlayer thiz) {
        new Thread(() -> {
            // All history writes share this lock, which keeps their
            // read-modify-write of the stored list from interleaving.
            synchronized (PlayerHelper.class) {
                PlayHistory more = new PlayHistory(history);
                if (TextUtils.isEmpty(more.getTitle()) && TextUtils.isEmpty(more.getUrl())) {
                    return;
                }
                if (TextUtils.isEmpty(more.getTitle())) {
                    more.setTitle(more.getUrl());
                }
                ArrayList<PlayHistory> histories = getLookHistory();
                Collections.reverse(histories);
                // The index is taken before the loop. The loop only changes fields, so the index
                // still points at the old entry when it is removed.
                int indexId = histories.indexOf(more);

                // Any older entry with the same non-empty last episode passes its subscription and
                // update flags to the new copy, then loses its own subscription and episode, so
                // only the newest entry keeps them.
                for (PlayHistory h : histories) {
                    String lastEpisode = h.getLastEpisode();
                    if (!TextUtils.isEmpty(lastEpisode) && lastEpisode.equals(more.getLastEpisode())) {
                        more.setSubscription(h.isSubscription());
                        more.setHasUpdate(h.isHasUpdate());
                        h.setSubscription(false);
                        h.setLastEpisode("");
                    }

                }
                if (indexId != -1) {
                    histories.remove(indexId);
                }
                histories.add(more);
                SharedPreferences.Editor spEditor = sVideoSP.edit();
                spEditor.putString(KEY_HISTORY, GsonHolder.INSTANCE.getGson().toJson(histories));
                spEditor.apply();
            }

        }).start();
    }

    /**
     * 更新历史记录
     */
    public static void updateLookHistory(final PlayHistory history, final Object thiz) {
        // Unlike saveLookHistory, this only replaces an existing equal entry in place and keeps
        // its position. If nothing matches, nothing is added or written.
        new Thread(() -> {
            synchronized (PlayerHelper.class) {
                PlayHistory more = new PlayHistory(history);
                if (TextUtils.isEmpty(more.getTitle()) && TextUtils.isEmpty(more.getUrl())) {
                    return;
                }
                if (TextUtils.isEmpty(more.getTitle())) {
                    more.setTitle(more.getUrl());
                }
                ArrayList<PlayHistory> histories = getLookHistory();
                Collections.reverse(histories);
                int indexId = histories.indexOf(more);
                if (indexId != -1) {
                    histories.set(indexId, more);
                    SharedPreferences.Editor spEditor = sVideoSP.edit();
                    spEditor.putString(KEY_HISTORY, GsonHolder.INSTANCE.getGson().toJson(histories));
                    spEditor.apply();
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread, takes the shared history lock, and modifies the passed object
     * itself (title fallback, update flag).
     */
    public static synchronized void saveLookHistory(final PlayHistory history) {

        if (TextUtils.isEmpty(history.getTitle()) && TextUtils.isEmpty(history.getUrl())) {
            return;
        }
        if (TextUtils.isEmpty(history.getTitle())) {
            history.setTitle(history.getUrl());
        }
        ArrayList<PlayHistory> histories = getLookHistory();
        Collections.reverse(histories);
        int indexId = histories.indexOf(history);
        if (indexId != -1) {
            PlayHistory playHistory = histories.get(indexId);
            String lastEpisode = playHistory.getLastEpisode();
            // The new entry is marked as updated only when the stored entry's last episode is
            // non-empty and differs from the new one. For example, stored "Ep 5" with new "Ep 6"
            // sets the flag. An empty stored episode never sets it.
            if (!TextUtils.isEmpty(lastEpisode) && !lastEpisode.equals(history.getLastEpisode())) {
                history.setHasUpdate(true);
            }
            // A match is replaced where it stands, keeping its position. A new entry goes to the
            // end, which is the newest slot.
            histories.set(indexId, history);
        } else {
            histories.add(history);
        }
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putString(KEY_HISTORY, GsonHolder.INSTANCE.getGson().toJson(histories));
        spEditor.apply();
    }


    /**
     * Removes each stored entry equal to an item in select, skipping items with neither a title
     * nor a URL. The list is rewritten even when nothing was removed.
     */
    public static synchronized void deletePlayHistory(ArrayList<PlayHistory> select) {
        ArrayList<PlayHistory> histories = getLookHistory();
        Collections.reverse(histories);
        for (PlayHistory history : select) {
            if (TextUtils.isEmpty(history.getTitle()) && TextUtils.isEmpty(history.getUrl())) {
                continue;
            }
            if (histories.contains(history)) {
                histories.remove(history);
            }
        }

        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putString(KEY_HISTORY, GsonHolder.INSTANCE.getGson().toJson(histories));
        spEditor.apply();
    }

    /**
     * Stores an empty string instead of removing the key. getLookHistory reads that as an empty
     * list.
     */
    public static void clrearPlayHistory() {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putString(KEY_HISTORY, "");
        spEditor.apply();
    }

    /**
     * Returns 1 until setLastVideoEngine stores another value.
     */
    public static int getLastVideoEngine() {
        return sVideoSP.getInt(KEY_LAST_VIDEO_ENGINE, 1);
    }

    public static boolean autoPlayEnable() {
        return sVideoSP.getBoolean(KEY_AUTO_PLAY, true);
    }

    /**
     * Returns a fresh list, newest first. A missing or empty stored value gives an empty list.
     * Callers that write the list back must reverse it to stored order first.
     */
    public static ArrayList<PlayHistory> getLookHistory() {
        ArrayList<PlayHistory> histories;
        Gson gson = GsonHolder.INSTANCE.getGson();
        String json = sVideoSP.getString(KEY_HISTORY, "");
        if (json.isEmpty()) {
            histories = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<PlayHistory>>() {
            }.getType();
            histories = gson.fromJson(json, type);
        }
        Collections.reverse(histories);
        return histories;
    }


    public static void setLastVideoEngine(int engine) {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putInt(KEY_LAST_VIDEO_ENGINE, engine);
        spEditor.apply();
    }

    public static void setAutoPlayEnable(boolean enable) {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putBoolean(KEY_AUTO_PLAY, enable);
        spEditor.apply();
    }

    /**
     * Duration is stored under "duration" plus the URL, which keeps it apart from the resume
     * position stored under the bare URL.
     */
    static int getLastDuration(String url) {
        return sVideoSP.getInt("duration" + url, 0);
    }

    static void saveDuration(String url, int duration) {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putInt("duration" + url, duration);
        spEditor.apply();
    }

    static int getLastPosition(String url) {
        int i = sVideoSP.getInt(url, 0);
        LogUtil.log("video player getLastPosition position:" + i + " url:" + url);
        return i;
    }

    private static long lastTime = 0;

    /**
     * A position of 0 is never saved. A save within 1000 ms of the last successful save is
     * skipped: for example, saves happen at 0 ms and 1200 ms, and the one at 500 ms is skipped.
     * lastTime is shared by every URL, so a different URL within that second is skipped too.
     */
    static void saveCurPosition(String url, int position) {
        if (position == 0 || System.currentTimeMillis() - lastTime < 1000) {
            return;
        }
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putInt(url, position);
        spEditor.apply();
        lastTime = System.currentTimeMillis();
        LogUtil.log("video player saveCurPosition position:" + position + " url:" + url);
    }

    /**
     * 保存视频的播放速度
     */
    static void saveCurSpeed(float speed) {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putFloat("speed", speed);
        spEditor.apply();

    }

    /**
     * 获取上次播放的速度
     */
    static float getLastSpeed() {
        // Falls back to normal speed, 1.0, when no speed has been saved.
        return sVideoSP.getFloat("speed", 1.0f);
    }

    /**
     * Any key reads as first-time (true) until setNotFirstOperation stores false for it.
     */
    public static boolean isFirstOperation(String key) {
        return sVideoSP.getBoolean(key, true);
    }

    public static void setNotFirstOperation(String key) {
        SharedPreferences.Editor spEditor = sVideoSP.edit();
        spEditor.putBoolean(key, false);
        spEditor.apply();
    }

    public static int dp2px(float dp) {
        return ContextUtils.dpToPx(dp);
    }

    /**
     * 设置控件在父控件中的margin属性
     * dp为单位
     */
    static void setViewMargin(View view, int left, int top, int right, int bottom) {
        // The view must already have MarginLayoutParams, or the cast throws ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.setMargins(dp2px(left), dp2px(top), dp2px(right), dp2px(bottom));
        view.setLayoutParams(lp);
    }

    /**
     * 设置控件的宽高
     * dp为单位
     */
    static void setViewParams(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = dp2px(width);
        lp.height = dp2px(height);
        view.setLayoutParams(lp);
    }

    /**
     * 点击全屏提示界面
     */
    static void isShowFastForwardOrBackGuide(final ViewGroup rootView, final VideoPlayer player) {
        // While the flag is true the guide is shown. Tapping the guide clears the flag, so later
        // calls do nothing.
        boolean isShowGuid = sVideoSP.getBoolean(KEY_ISFIRST_FULL_SCREEN, true);
        if (null == player) {
            return;
        }
        if (isShowGuid) {
            final ImageView imageView = new ImageView(BaseAppliaction.getInstance());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                // Portrait video (height greater than width) gets a centred guide with 50 dp side
                // margins. Landscape video, or any failure reading the size, places it
                // bottom-centre with 120 dp sides and 70 dp above the bottom.
                if (player.getVideoHeight() > player.getVideoWidth()) {
                    params.gravity = Gravity.CENTER;
                    params.setMargins(ContextUtils.dpToPx(50f), 0, ContextUtils.dpToPx(50f), 0);
                } else {
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.setMargins(ContextUtils.dpToPx(120f), 0, ContextUtils.dpToPx(120f), ContextUtils.dpToPx(70f));
                }
            } catch (Exception e) {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.setMargins(ContextUtils.dpToPx(120f), 0, ContextUtils.dpToPx(120f), ContextUtils.dpToPx(70f));
            }

            imageView.setLayoutParams(params);
            imageView.setImageDrawable(ContextCompat.getDrawable(BaseAppliaction.getInstance(), R.drawable.bg_video_ahead_prompt_iphone));
            imageView.setAdjustViewBounds(true);
            // A tap hides the guide, detaches it if it is still attached, resumes playback and
            // stores the flag as false.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageView.setVisibility(View.GONE);
                    if (imageView.getParent() != null) {
                        rootView.removeView(imageView);
                    }
                    player.reStart();
                    SharedPreferences.Editor spEditor = sVideoSP.edit();
                    spEditor.putBoolean(KEY_ISFIRST_FULL_SCREEN, false);
                    spEditor.apply();
                }
            });
            rootView.addView(imageView);
            // Playback stays paused while the guide is shown. The guide's tap listener resumes it
            // with reStart.
            player.immediatelyPause();
        }
    }
}
