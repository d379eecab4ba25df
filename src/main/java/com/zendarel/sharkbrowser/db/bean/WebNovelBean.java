/*
 * Holds one record in nine private fields, each exposed unchanged through a getter and setter
 * pair; nothing is computed, checked or shared between instances.
 */
package com.zendarel.sharkbrowser.db.bean;

public class WebNovelBean {
    private Long id;
    private String bookId;
    private String bookName;
    private String chapterUrl;
    private String catalogUrl;
    private String lastChapter;
    /**
     * Boxed Boolean, so it has three states (true, false and null); code that unboxes getUpdated()
     * into a boolean throws NullPointerException when it is null.
     */
    private Boolean updated;
    /**
     * Primitive long, so it reads 0 rather than null until set, unlike the boxed id.
     */
    private long updateTime;
    private String state;

    /**
     * Stores each argument as given, in field declaration order; the six String parameters are
     * positional, so argument order at call sites matters.
     */
    public WebNovelBean(Long id, String bookId, String bookName, String chapterUrl, String catalogUrl, String lastChapter, Boolean updated, long updateTime, String state) {
        this.id = id;
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterUrl = chapterUrl;
        this.catalogUrl = catalogUrl;
        this.lastChapter = lastChapter;
        this.updated = updated;
        this.updateTime = updateTime;
        this.state = state;
    }

    /**
     * Leaves all reference fields null and updateTime at 0.
     */
    public WebNovelBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBookId() {
        return this.bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return this.bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getChapterUrl() {
        return this.chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getCatalogUrl() {
        return this.catalogUrl;
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    public String getLastChapter() {
        return this.lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public Boolean getUpdated() {
        return this.updated;
    }

    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
