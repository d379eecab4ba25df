/*
 * Holds a book id and name with a chapter list kept as one JSON string, plus an update time and a
 * string state. It is filled by the six-argument constructor or by setters, with no parsing or
 * validation.
 */
package com.zendarel.sharkbrowser.db.bean;

public class NovelChapterBean {
    private Long id;
    private String bookId;
    private String bookName;
    /**
     * Kept as raw text; building or reading the JSON is left entirely to callers.
     */
    private String chapterJson;
    /**
     * A boxed Long, so it may be null; unboxing a null throws NullPointerException.
     */
    private Long updateTime;
    /**
     * Stored as free text with no allowed values enforced here.
     */
    private String state;

    /**
     * Arguments are assigned in field order; bookId, bookName and chapterJson are adjacent
     * Strings.
     */
    public NovelChapterBean(Long id, String bookId, String bookName, String chapterJson, Long updateTime, String state) {
        this.id = id;
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterJson = chapterJson;
        this.updateTime = updateTime;
        this.state = state;
    }

    public NovelChapterBean() {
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

    public String getChapterJson() {
        return this.chapterJson;
    }

    public void setChapterJson(String chapterJson) {
        this.chapterJson = chapterJson;
    }

    public Long getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
