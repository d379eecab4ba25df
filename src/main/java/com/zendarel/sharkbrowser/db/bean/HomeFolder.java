/*
 * Plain data holder for a folder record with no validation in its accessors. The constructor sets
 * five string fields, while cover is assigned only through its setter and stays null until then.
 */
package com.zendarel.sharkbrowser.db.bean;

/**
 * 文件夹Entities
 */


public class HomeFolder {

    private String mdid;

    private String name;

    private String action;

    private String updateTime;

    /**
     * bids is kept as the single string passed in; this class neither splits nor checks it.
     */
    private String bids;

    private String cover;

    /**
     * cover is not a parameter, so getCover returns null until setCover is called.
     */
    public HomeFolder(String mdid, String name, String action,String updateTime, String bids) {
        this.mdid = mdid;
        this.name = name;
        this.action = action;
        this.updateTime = updateTime;
        this.bids = bids;
    }

    public String getAction() {
        return this.action;
    }

    public String getBids() {
        return this.bids;
    }

    public String getCover() {
        return this.cover;
    }

    public String getMdid() {
        return this.mdid;
    }

    public String getName() {
        return this.name;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBids(String bids) {
        this.bids = bids;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setMdid(String mdid) {
        this.mdid = mdid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
