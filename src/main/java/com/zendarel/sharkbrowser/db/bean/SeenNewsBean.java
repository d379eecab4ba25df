/*
 * Holds a Long id, a title and a URL, filled by the constructor or setters, with all three null
 * after the empty constructor.
 */
package com.zendarel.sharkbrowser.db.bean;

public class SeenNewsBean {
    private Long id;
    private String title;
    private String url;

    public SeenNewsBean(Long id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public SeenNewsBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
