package com.media.cache.model;

import java.util.ArrayList;
import java.util.List;

/** An HLS playlist: the URLs of its media segments. */
public class M3U8 {
    private final List<String> mTsList = new ArrayList<>();

    public List<String> getTsList() {
        return mTsList;
    }
}
