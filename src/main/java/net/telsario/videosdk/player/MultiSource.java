/*
 * Pairs a video VideoEntry with a separate audio VideoEntry, so a player can take both as one
 * source, as AbstarctVideoView.setVideoURI(MultiSource) does. The no-argument constructor leaves
 * both null until the setters fill them.
 */
package net.telsario.videosdk.player;

public class MultiSource {

    public MultiSource() {
    }

    public MultiSource(VideoEntry videoSource, VideoEntry audioSource) {
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    private VideoEntry videoSource;
    private VideoEntry audioSource;

    public VideoEntry getAudioSource() {
        return audioSource;
    }

    public VideoEntry getVideoSource() {
        return videoSource;
    }

    public void setAudioSource(VideoEntry audioSource) {
        this.audioSource = audioSource;
    }

    public void setVideoSource(VideoEntry videoSource) {
        this.videoSource = videoSource;
    }
}
