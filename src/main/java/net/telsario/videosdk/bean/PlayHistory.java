/*
 * Holds one watched item: title, URL, last episode, subscription and update flags, and the moment
 * it was played. Equality and hashing use only title and URL, so two entries for the same title
 * and URL match in a set or map whatever their episode, flags or play time. The main constructor
 * stamps the play time itself, while the copy constructor keeps the source's time, so a copy stays
 * the same moment.
 */
package net.telsario.videosdk.bean;

import java.util.Objects;

public class PlayHistory {

    /**
     * The play time is set to the current clock here, so each new entry records when it was built;
     * subscription and hasUpdate start false.
     */
    public PlayHistory(String title, String url, String lastEpisode) {
        this.title = title;
        this.url = url;
        this.lastEpisode = lastEpisode;
        this.playTime = System.currentTimeMillis();
    }

    private String title;
    private String lastEpisode;
    private String url;
    /**
     * Whether the item is subscribed; it plays no part in equals or hashCode.
     */
    private boolean subscription;
    /**
     * Update flag, kept separately from the subscription flag; like it, it is ignored by equals.
     */
    private boolean hasUpdate;
    /** When the entry was played, in epoch milliseconds; entries saved without it read null. */
    private Long playTime;

    public Long getPlayTime() {
        return playTime;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    @Override
    public boolean equals(Object obj) {
        PlayHistory playHistory = (PlayHistory) obj;
        return Objects.equals(title, playHistory.title) && Objects.equals(url, playHistory.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries always land in the
        // same hash bucket.
        return Objects.hash(title, url);
    }

    public String getLastEpisode() {
        return lastEpisode;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setLastEpisode(String lastEpisode) {
        this.lastEpisode = lastEpisode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Copies all six fields, including the subscription and update flags.
     */
    public PlayHistory(PlayHistory obj) {
        this.title = obj.title;
        this.url = obj.url;
        this.lastEpisode = obj.lastEpisode;
        this.subscription = obj.subscription;
        this.hasUpdate = obj.hasUpdate;
        this.playTime = obj.playTime;
    }
}
