/*
 * Mutable record of one novel entry with two Long identifiers (localId and id), display data, a
 * sort number, the reading position as a chapter URL plus page index, and an int state. It is
 * built either by the ten-argument constructor in field order or through setters. Nothing here
 * keeps the reading position consistent or checks the state.
 */
package com.zendarel.sharkbrowser.db.bean;

public class NovelBean {
    /**
     * localId and id are both boxed Longs and can each be null independently.
     */
    private Long localId;
    private Long id;
    private String name;
    private String url;
    private String logo;
    /**
     * An int flag, so any integer is accepted and an unset bean reads 0.
     */
    private int allowdel;
    /**
     * sortNumber is a plain int; ordering by it is left to callers, and ties are not resolved
     * here.
     */
    private int sortNumber;
    /**
     * The chapter URL and page index are set separately; nothing checks that the index belongs to
     * that chapter.
     */
    private String currentReadChapterUrl;
    private int currentPageIndex;
    private int state;

    /**
     * localId and id share the type Long and come first, so passing them in the wrong order
     * compiles without warning.
     */
    public NovelBean(Long localId, Long id, String name, String url, String logo, int allowdel, int sortNumber, String currentReadChapterUrl, int currentPageIndex, int state) {
        this.localId = localId;
        this.id = id;
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.allowdel = allowdel;
        this.sortNumber = sortNumber;
        this.currentReadChapterUrl = currentReadChapterUrl;
        this.currentPageIndex = currentPageIndex;
        this.state = state;
    }

    /**
     * Leaves both Long ids null and every int at 0.
     */
    public NovelBean() {
    }

    public Long getLocalId() {
        return this.localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogo() {
        return this.logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getAllowdel() {
        return this.allowdel;
    }

    public void setAllowdel(int allowdel) {
        this.allowdel = allowdel;
    }

    public int getSortNumber() {
        return this.sortNumber;
    }

    public void setSortNumber(int sortNumber) {
        this.sortNumber = sortNumber;
    }

    public String getCurrentReadChapterUrl() {
        return this.currentReadChapterUrl;
    }

    public void setCurrentReadChapterUrl(String currentReadChapterUrl) {
        this.currentReadChapterUrl = currentReadChapterUrl;
    }

    public int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
