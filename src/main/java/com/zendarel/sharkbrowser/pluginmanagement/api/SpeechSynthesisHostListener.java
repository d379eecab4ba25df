package com.zendarel.sharkbrowser.pluginmanagement.api;

/**
 * Callbacks of the speech plugin to the app.
 */
public interface SpeechSynthesisHostListener {
    void onSpeechSynthesisInited();

    void onSpeechProgressChanged(String utteranceId, int progress);
}
