/*
 * Pairs a Long id with a single URL string, settable through the constructor or setters, with no
 * validation.
 */
package com.zendarel.sharkbrowser.db.bean;

public class WebAdWhilteBean {
    private Long id;
    private String url;

    public WebAdWhilteBean(Long id, String url) {
        this.id = id;
        this.url = url;
    }

    public WebAdWhilteBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
