/*
 * Holds a string id together with two file paths, an original path and a recycle path, and has no
 * behaviour beyond get and set. Any link between the two paths, such as moving a file from one to
 * the other, has to be kept by the code that fills the bean.
 */
package com.zendarel.sharkbrowser.db.bean;

public class DeleteFileBean {
    private String id;
    private String originalPath;
    private String recyclePath;

    public DeleteFileBean(String id, String originalPath, String recyclePath) {
        this.id = id;
        this.originalPath = originalPath;
        this.recyclePath = recyclePath;
    }

    /**
     * The no-argument constructor leaves all three fields null, so readers must cope with an unset
     * id or path.
     */
    public DeleteFileBean() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalPath() {
        return this.originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getRecyclePath() {
        return this.recyclePath;
    }

    public void setRecyclePath(String recyclePath) {
        this.recyclePath = recyclePath;
    }
}
