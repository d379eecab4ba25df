/*
 * Mutable record of one web-ad rule: a Long id plus six strings (domain, tid, tag, src, href,
 * cotent). It is built in field order by the seven-argument constructor or through setters. No
 * method here matches, parses or validates any of the values.
 */
package com.zendarel.sharkbrowser.db.bean;

public class WebAdBean {
    private Long id;
    /**
     * domain is kept as a plain string; no normalisation such as lower-casing happens here.
     */
    private String domain;
    private String tid;
    private String tag;
    private String src;
    private String href;
    /**
     * The property is spelled cotent in the field, getter and setter, so mapping by property name
     * must use that exact spelling.
     */
    private String cotent;

    /**
     * All six arguments after the id are Strings in field order, so a swapped pair compiles
     * without error.
     */
    public WebAdBean(Long id, String domain, String tid, String tag, String src, String href, String cotent) {
        this.id = id;
        this.domain = domain;
        this.tid = tid;
        this.tag = tag;
        this.src = src;
        this.href = href;
        this.cotent = cotent;
    }

    public WebAdBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTid() {
        return this.tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSrc() {
        return this.src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getHref() {
        return this.href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getCotent() {
        return this.cotent;
    }

    public void setCotent(String cotent) {
        this.cotent = cotent;
    }
}
