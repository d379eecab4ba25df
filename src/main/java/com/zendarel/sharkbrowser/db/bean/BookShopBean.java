/*
 * Holds a book-shop group title and its site links, each with shown text and a URL. The outer
 * class has only getters, while NovelWeb also has setters.
 */
package com.zendarel.sharkbrowser.db.bean;

/**
 * A book-shop group from the server.
 */
public class BookShopBean {
    private String title;
    /**
     * Stays null until it is filled, so callers get null rather than an empty list.
     */
    private java.util.List<NovelWeb> list;

    public String getTitle() {
        return this.title;
    }

    public java.util.List<NovelWeb> getList() {
        return this.list;
    }

    public static class NovelWeb {
        private String text;
        private String url;

        public String getText() {
            return this.text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
