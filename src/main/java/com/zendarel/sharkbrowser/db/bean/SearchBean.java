/*
 * Mutable record of one search entry: a keyword, a URL, an icon, a primitive timestamp and a
 * nullable privacy flag. It is built through the six-argument constructor or through setters, and
 * nothing is validated.
 */
package com.zendarel.sharkbrowser.db.bean;

public class SearchBean {
    private Long id;
    private String keyword;
    private String url;
    private String icon;
    /**
     * A primitive long, so an unset bean reports 0 rather than null.
     */
    private long timestamp;
    /**
     * A boxed Boolean, so it has three states: true, false and null, where null means never set.
     */
    private Boolean privacyMode;

    public SearchBean(Long id, String keyword, String url, String icon, long timestamp, Boolean privacyMode) {
        this.id = id;
        this.keyword = keyword;
        this.url = url;
        this.icon = icon;
        this.timestamp = timestamp;
        this.privacyMode = privacyMode;
    }

    public SearchBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the boxed flag; writing if (getPrivacyMode()) with a null value throws
     * NullPointerException.
     */
    public Boolean getPrivacyMode() {
        return this.privacyMode;
    }

    public void setPrivacyMode(Boolean privacyMode) {
        this.privacyMode = privacyMode;
    }
}
