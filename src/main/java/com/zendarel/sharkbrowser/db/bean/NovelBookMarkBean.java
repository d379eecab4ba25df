/*
 * Mutable record of one reading position within a book: a book id and name, a chapter URL, a page
 * number, a text prefix, an update time and a string state. It has an eight-argument constructor
 * in field order and an empty one. No method checks or derives any field.
 */
package com.zendarel.sharkbrowser.db.bean;

public class NovelBookMarkBean {
    private Long id;
    /**
     * bookId is a String, unlike the Long id fields of NovelBean, so any comparison with those
     * needs an explicit conversion.
     */
    private String bookId;
    private String bookName;
    private String chapterUrl;
    /**
     * prefixText is stored as given, with no length limit or trimming here.
     */
    private String prefixText;
    /**
     * The page is a primitive int, so an unset bean reads 0.
     */
    private int page;
    /**
     * updateTime is a boxed Long; it can be null, and unboxing a null to long throws
     * NullPointerException.
     */
    private Long updateTime;
    /**
     * state is a String, not a numeric code, so callers compare it as text.
     */
    private String state;

    /**
     * The arguments bookId, bookName, chapterUrl and prefixText are adjacent Strings, so a swap
     * among them compiles silently.
     */
    public NovelBookMarkBean(Long id, String bookId, String bookName, String chapterUrl, String prefixText, int page, Long updateTime, String state) {
        this.id = id;
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterUrl = chapterUrl;
        this.prefixText = prefixText;
        this.page = page;
        this.updateTime = updateTime;
        this.state = state;
    }

    public NovelBookMarkBean() {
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

    public String getPrefixText() {
        return this.prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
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
