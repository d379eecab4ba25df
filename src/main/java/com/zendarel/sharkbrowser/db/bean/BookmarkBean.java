/*
 * Holds one bookmark or bookmark folder as the database stores it and as the cloud sync pushes it
 * in a CloudData bookmark list. isFolder marks folders. folderID names the folder that holds the
 * entry. action is the column where the ModifyAction marks of the cloud sync are stored. Every
 * field is a boxed or reference type, so any of them can be null.
 */
package com.zendarel.sharkbrowser.db.bean;

public class BookmarkBean {
    /**
     * A null id means the row is not stored yet, so DaoHelper.save inserts it; otherwise save
     * updates it.
     */
    private Long id;
    private String userWebID;
    private String title;
    private String url;
    /**
     * Dates are kept as text, so the class itself neither parses nor checks them.
     */
    private String saveDate;
    private String faviconUrl;
    private String classDate;
    private String action;
    private String folderID;
    private Integer color;
    private String lastModified;
    /**
     * These Boolean flags can be null, and unboxing a null into a primitive boolean throws.
     */
    private Boolean isTop;
    private Boolean isFolder;
    /**
     * The full constructor does not set this, so it stays null until setFolderLevel is called.
     */
    private Integer folderLevel;

    /**
     * Sets every field except folderLevel.
     */
    public BookmarkBean(Long id, String userWebID, String title, String url, String saveDate, String faviconUrl, String classDate, String action, String folderID, Integer color, String lastModified, Boolean isTop, Boolean isFolder) {
        this.id = id;
        this.userWebID = userWebID;
        this.title = title;
        this.url = url;
        this.saveDate = saveDate;
        this.faviconUrl = faviconUrl;
        this.classDate = classDate;
        this.action = action;
        this.folderID = folderID;
        this.color = color;
        this.lastModified = lastModified;
        this.isTop = isTop;
        this.isFolder = isFolder;
    }

    /**
     * Leaves every field null, including id, so the row is inserted when it is first saved.
     */
    public BookmarkBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserWebID() {
        return this.userWebID;
    }

    public void setUserWebID(String userWebID) {
        this.userWebID = userWebID;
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

    public String getSaveDate() {
        return this.saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    public String getFaviconUrl() {
        return this.faviconUrl;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public String getClassDate() {
        return this.classDate;
    }

    public void setClassDate(String classDate) {
        this.classDate = classDate;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFolderID() {
        return this.folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public Integer getColor() {
        return this.color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public Boolean getIsTop() {
        return this.isTop;
    }

    public void setIsTop(Boolean isTop) {
        this.isTop = isTop;
    }

    public Boolean getIsFolder() {
        return this.isFolder;
    }

    public void setIsFolder(Boolean isFolder) {
        this.isFolder = isFolder;
    }

    public Integer getFolderLevel() {
        return this.folderLevel;
    }

    public void setFolderLevel(Integer folderLevel) {
        this.folderLevel = folderLevel;
    }
}
