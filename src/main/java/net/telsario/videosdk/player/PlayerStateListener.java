/*
 * Callback contract the player uses to talk to its host. It reports user actions such as download,
 * share, close, speed and full-screen toggles. It reports playback events such as success, errors,
 * seeks and full-screen changes. It also asks the host for data: rate sources, whether the second
 * decoder is available, and M3U8 segment info. Two requests, the last episode and history updates,
 * are answered later through nested callbacks rather than return values.
 */
package net.telsario.videosdk.player;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import net.telsario.videosdk.bean.PlayHistory;

public interface PlayerStateListener {
    /**
     * 当下载点击时调用
     */
    void onDownloadClick(String url, String title, Bitmap returnCover);

    /**
     * 当分享点击时发生回调
     */
    void onShareClick(String title, String owerTitle, Bitmap returnCover, String url);

    void onFinishClick(long length);

    /**
     * 播放历史记录中的视频
     */
    void onPlayHistoryVideo(String url, String title);

    /**
     * 当视频网页点击播放时调用
     */
    void onPlayInWebClick(boolean ishastTitle);

    /**
     * 当视频发生错误时回调
     */
    void onVideoError(String msg);

    /**
     * @param isFull true -> 全屏 ， false-> 不全屏
     */
    void onScreenToggleClick(boolean isFull);

    /**
     * @param isFull true -> 全屏 ， false-> 不全屏
     * @param isUser 是否为用户点击引起的按钮事件。true 是用户 ， false是系统
     */
    void onForScreen(boolean isFull, boolean isUser);

    /**
     * 用户点击关闭按钮引起
     */
    void showCloseDialog();

    /**
     * 获取数据源地址列表
     */
    Map<String, String> getRateSources();

    /**
     * 第二解码器是否可用
     */
    boolean isDecoder2Enable();

    /**
     * 用户点击安装第二解码器时回调
     */
    void onInstallDecoder2();

    /**
     * 视频播放成功时回调
     */
    void onVideoSuccess();

    /**
     * 当视频切换成全屏状态
     */
    void onVideoFull();

    /**
     * 当视频取消全屏
     */
    void onVideoQuite();

    /**
     * 当用户点击倍数
     */
    void onVideoSpeed();

    /**
     * 视频跳转到指定位置时回调
     *
     * @param position 目标位置
     */
    void onVideoSeekTo(long position);

    /**
     * 视频出错时重试刷新
     */
    void onRefrashRetry();

    /**
     * 获取最近一集
     */
    void getLastEpisode(OnGetLastEpisode episode);

    //根据M3U8视频获取当前的ts文件信息
    List<Pair<Float, String>> getM3U8TsInfo();

    /**
     * 当用户观看了某一个剧集
     */
    void onSeriesWatchedUpdated(String realUrl);

    /**
     * Passed to getLastEpisode so the host can deliver the episode string whenever it has it.
     */
    interface OnGetLastEpisode {
        void onGetLastEpisode(String lastEposotde);
    }

    /**
     * 检查列表查询是否有更新
     */
    void checkPlayHistoryUpdate(ArrayList<PlayHistory> histories, OnHistoryUpdate historyUpdate);

    //当播放列表更新时
    interface OnHistoryUpdate {
        /**
         * Takes a single PlayHistory, so reporting several updated entries takes several calls.
         */
        void onHistoryUpdate(PlayHistory playHistory);
    }

}
