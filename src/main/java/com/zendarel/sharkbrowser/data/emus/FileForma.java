package com.zendarel.sharkbrowser.data.emus;

/**
 * File kinds the file manager opens in its own way, each with the lower-case suffixes (no dot)
 * that mark it.
 */
public enum FileForma {
    IMG("jpg", "jpeg", "png", "gif", "bmp", "webp"),
    VIDEO("mp4", "3gp", "m3u8", "mov", "m4v", "avi", "flv", "mkv", "rmvb", "wmv", "ts"),
    MUSIC("mp3", "m4a", "wav", "aac", "flac", "ogg", "amr", "wma", "ape"),
    TXT("txt"),
    HTM("htm", "html", "mht", "mhtml"),
    JS("js"),
    RAR("rar", "zip"),
    APK("apk");

    private final String[] suffix;

    FileForma(String... suffix) {
        this.suffix = suffix;
    }

    public String[] getSuffix() {
        return suffix;
    }
}
