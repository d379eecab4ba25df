package com.media.cache.download;

import java.io.Serializable;

/** Bytes start..end (inclusive) of a video file; index is the block number of a ranged download. */
public class VideoRange implements Serializable {
    public long start;
    public long end;
    public int index;

    public VideoRange(long start, long end) {
        this(start, end, 0);
    }

    public VideoRange(long start, long end, int index) {
        this.start = start;
        this.end = end;
        this.index = index;
    }

    @Override
    public String toString() {
        return "VideoRange[start=" + start + ", end=" + end + ", index=" + index + "]";
    }
}
