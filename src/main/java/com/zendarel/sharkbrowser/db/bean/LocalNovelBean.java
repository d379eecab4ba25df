/*
 * Mutable record pairing a name with two file paths, localPath and renamePath, plus an int
 * allowdel flag and a string action. It is built either all at once by the six-argument
 * constructor or field by field. Nothing here checks that the paths exist or relates one to the
 * other.
 */
package com.zendarel.sharkbrowser.db.bean;

public class LocalNovelBean {
    private Long id;
    private String name;
    private String localPath;
    private String renamePath;
    /**
     * Stored as an int, not a boolean, so any integer is accepted; an unset bean reads 0.
     */
    private int allowdel;
    /**
     * action is a free-form string with no set of allowed values enforced here.
     */
    private String action;

    /**
     * Arguments go in field order; name, localPath and renamePath are adjacent Strings, so a
     * swapped pair compiles silently.
     */
    public LocalNovelBean(Long id, String name, String localPath, String renamePath, int allowdel, String action) {
        this.id = id;
        this.name = name;
        this.localPath = localPath;
        this.renamePath = renamePath;
        this.allowdel = allowdel;
        this.action = action;
    }

    public LocalNovelBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRenamePath() {
        return this.renamePath;
    }

    public void setRenamePath(String renamePath) {
        this.renamePath = renamePath;
    }

    public int getAllowdel() {
        return this.allowdel;
    }

    public void setAllowdel(int allowdel) {
        this.allowdel = allowdel;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
