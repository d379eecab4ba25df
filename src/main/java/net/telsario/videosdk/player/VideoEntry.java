package net.telsario.videosdk.player;

import android.net.Uri;

import java.util.Map;

/** One stream of a MultiSource: its address and the request headers it needs. */
public class VideoEntry {
    private final Uri uri;
    private final Map<String, String> headers;

    public VideoEntry(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    public Uri getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
