/*
 * Plugin contract for speaking a message under an identifier, with pause, resume, stop, release
 * and an initialized check.
 */
package com.zendarel.sharkbrowser.pluginmanagement.api;

public interface SpeechSynthesis {
    boolean isIsInitied();

    void pause();

    void release();

    void resume();

    void speak(String message, String identifier);

    void stop();
}
