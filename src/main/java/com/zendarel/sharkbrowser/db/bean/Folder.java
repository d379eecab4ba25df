/*
 * Mutable holder of five strings and one boolean, with only the implicit no-argument constructor,
 * so every field starts null or false until a setter runs. Callers fill it field by field, and
 * nothing relates fid to fromfid.
 */
package com.zendarel.sharkbrowser.db.bean;

/**
 * A bookmark folder as the cloud sync sends it.
 */
public class Folder {
    private String folder;
    private String fid;
    private String action;
    /**
     * The boolean starts false when unset. Its getter is named isIslisttop, following the
     * JavaBeans is-prefix pattern, which tools that map properties by getter name rely on.
     */
    private boolean islisttop;
    private String fromfid;
    /**
     * updateTime is kept as a raw string; no parsing or format check happens here.
     */
    private String updateTime;

    public String getFolder() {
        return this.folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFid() {
        return this.fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isIslisttop() {
        return this.islisttop;
    }

    public void setIslisttop(boolean islisttop) {
        this.islisttop = islisttop;
    }

    public String getFromfid() {
        return this.fromfid;
    }

    public void setFromfid(String fromfid) {
        this.fromfid = fromfid;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
