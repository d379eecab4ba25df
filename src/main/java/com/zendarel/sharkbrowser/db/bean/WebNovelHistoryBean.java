/*
 * Holds one web novel reading-history record as mutable fields: a Long key, book id and name, last
 * read chapter URL, a Long update time, a state string, a favicon URL and an Integer color. Every
 * field is a boxed type, so each may be null. The eight-argument constructor fills all fields at
 * once, while the no-argument one leaves them null for the setters to fill one by one.
 */
package com.zendarel.sharkbrowser.db.bean;

public class WebNovelHistoryBean {
    /**
     * Boxed Long so a record that has no key yet can hold null.
     */
    private Long id;                    //主键id
    private String bookId;              //书籍id
    private String bookName;            //书籍名称
    private String chapterUrl;          //最近阅读章节
    private Long updateTime;            //最近阅读时间
    private String state;               //最新的网络小说状态
    private String faviconUrl;          //网站图标地址
    private Integer color;

    /**
     * Arguments follow the field order declared above; swapping two String arguments such as
     * bookId and bookName still compiles but stores each in the other's field.
     */
    public WebNovelHistoryBean(Long id, String bookId, String bookName,String chapterUrl,Long updateTime,String state,String faviconUrl,Integer color){
        this.id = id;
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterUrl = chapterUrl;
        this.updateTime = updateTime;
        this.state = state;
        this.faviconUrl = faviconUrl;
        this.color = color;
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getBookName() {
        return this.bookName;
    }

    public String getChapterUrl() {
        return this.chapterUrl;
    }

    /** Null while no color is set; the DAO then stores NULL. */
    public Integer getColor() {
        return this.color;
    }

    public String getFaviconUrl() {
        return this.faviconUrl;
    }

    public Long getId() {
        return this.id;
    }

    public String getState() {
        return this.state;
    }

    public Long getUpdateTime() {
        return this.updateTime;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Leaves every field null, id included, so a caller must set what it needs before use.
     */
    public WebNovelHistoryBean() {
    }
}
