package com.zendarel.sharkbrowser.pluginmanagement.api;

/**
 * A chapter handed to the speech plugin: its key and its text.
 */
public interface ChapterSpeech {
    String getKey();

    String getContent();
}
