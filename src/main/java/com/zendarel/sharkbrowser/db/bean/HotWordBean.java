/*
 * Holds a Long id, a word and a URL, filled by the three-argument constructor or by setters, with
 * no validation. The no-argument constructor leaves all three null.
 */
package com.zendarel.sharkbrowser.db.bean;

public class HotWordBean {
    private Long id;
    private String word;
    private String url;

    public HotWordBean(Long id, String word, String url) {
        this.id = id;
        this.word = word;
        this.url = url;
    }

    public HotWordBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWord() {
        return this.word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
