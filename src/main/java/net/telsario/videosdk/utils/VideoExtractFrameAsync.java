/*
 * Extracts single video frames with MediaMetadataRetriever on one background thread and hands each
 * Bitmap to the player's Handler. Every request bumps a counter, and a task works and posts only
 * while its number is still the newest, so rapid seeks collapse to the last one. For HLS, a stream
 * position is first mapped to one segment and an offset inside it. destory ends the executor.
 */
package net.telsario.videosdk.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import kotlin.Pair;

import net.telsario.videosdk.player.VideoPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grabs the frame at a seek position on a worker thread and posts it to the player's handler as
 * MESSAGE_VIDEO_FRAME with the Bitmap in msg.obj.
 */
public class VideoExtractFrameAsync {
    /** VideoPlayer.MESSAGE_VIDEO_FRAME */
    private static final int MESSAGE_VIDEO_FRAME = VideoPlayer.MESSAGE_VIDEO_FRAME;
    private final String mUrl;
    private final Handler mHandler;
    private final Map<String, String> mHeaders;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile long mLatestRequest;

    public VideoExtractFrameAsync(String url, Handler handler, Map<String, String> headers) {
        mUrl = url;
        mHandler = handler;
        mHeaders = headers != null ? headers : new HashMap<>();
    }

    public void getVideoExtractFrame(long positionMs, boolean isLocal) {
        extract(mUrl, positionMs, isLocal);
    }

    /** tsInfo holds each segment's length in seconds and its address, in play order. */
    public void getM3u8VideoExtractFrame(long positionMs, List<Pair<Float, String>> tsInfo) {
        if (tsInfo == null || tsInfo.isEmpty()) return;
        float start = 0;
        for (Pair<Float, String> ts : tsInfo) {
            // Segment lengths are in seconds, so they are scaled to ms. With segments of 10 s and
            // 10 s, positionMs 15000 misses the first (end 10000) and falls in the second (end
            // 20000), which is then extracted at 5000 ms. A position past the last segment
            // extracts nothing.
            float end = start + ts.getFirst() * 1000;
            if (positionMs < end) {
                extract(ts.getSecond(), (long) (positionMs - start), false);
                return;
            }
            start = end;
        }
    }

    private void extract(String url, long positionMs, boolean isLocal) {
        final long request = ++mLatestRequest;
        mExecutor.execute(() -> {
            // Only the newest request is worked on; older seeks are skipped.
            if (request != mLatestRequest) return;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (isLocal) {
                    retriever.setDataSource(new File(Uri.parse(url).getPath() != null ? Uri.parse(url).getPath() : url).getAbsolutePath());
                } else {
                    retriever.setDataSource(url, mHeaders);
                }
                // getFrameAtTime takes microseconds, hence the factor 1000. OPTION_CLOSEST_SYNC
                // returns the nearest key frame rather than the exact frame.
                Bitmap frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Checked again because a newer request may have arrived while this frame was
                // being decoded.
                if (frame != null && request == mLatestRequest) {
                    mHandler.obtainMessage(MESSAGE_VIDEO_FRAME, frame).sendToTarget();
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void destory() {
        // Raising the counter makes any task still queued see a stale number and return without
        // work.
        mLatestRequest++;
        mExecutor.shutdownNow();
    }
}
