/*
 * Holds one record as eleven private fields. Each field is read and replaced through a matching
 * getter and setter that store or return the value unchanged, with no checks or derived state.
 * Callers either fill it at once through the full constructor, or create it empty and set fields
 * one by one.
 */
package com.zendarel.sharkbrowser.db.bean;

public class WebHistoryBean {
    /**
     * Boxed Long, so it can be null, and the no-argument constructor leaves it null until a caller
     * sets it.
     */
    private Long id;
    private String historicalID;
    private String title;
    private String url;
    private String faviconUrl;
    private String browseDate;
    /**
     * Primitive int, so after the no-argument constructor it is 0, never null; toHome behaves the
     * same.
     */
    private int browseNum;
    private int toHome;
    private String action;
    private String classDate;
    /**
     * Boxed Integer, unlike browseNum and toHome, so it may hold null, and unboxing that null into
     * an int throws NullPointerException.
     */
    private Integer color;

    /**
     * Stores each argument as given, in field declaration order; several adjacent String
     * parameters are positional, so swapping two at a call site still compiles.
     */
    public WebHistoryBean(Long id, String historicalID, String title, String url, String faviconUrl, String browseDate, int browseNum, int toHome, String action, String classDate, Integer color) {
        this.id = id;
        this.historicalID = historicalID;
        this.title = title;
        this.url = url;
        this.faviconUrl = faviconUrl;
        this.browseDate = browseDate;
        this.browseNum = browseNum;
        this.toHome = toHome;
        this.action = action;
        this.classDate = classDate;
        this.color = color;
    }

    /**
     * Leaves every reference field null and both int fields at 0.
     */
    public WebHistoryBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHistoricalID() {
        return this.historicalID;
    }

    public void setHistoricalID(String historicalID) {
        this.historicalID = historicalID;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFaviconUrl() {
        return this.faviconUrl;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public String getBrowseDate() {
        return this.browseDate;
    }

    public void setBrowseDate(String browseDate) {
        this.browseDate = browseDate;
    }

    public int getBrowseNum() {
        return this.browseNum;
    }

    public void setBrowseNum(int browseNum) {
        this.browseNum = browseNum;
    }

    public int getToHome() {
        return this.toHome;
    }

    public void setToHome(int toHome) {
        this.toHome = toHome;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getClassDate() {
        return this.classDate;
    }

    public void setClassDate(String classDate) {
        this.classDate = classDate;
    }

    public Integer getColor() {
        return this.color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }
}
