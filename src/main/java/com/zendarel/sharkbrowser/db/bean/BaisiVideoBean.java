package com.zendarel.sharkbrowser.db.bean;

/**
 * A video of the Baisi feed.
 */
public class BaisiVideoBean {
    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
