/*
 * Mutable record of one download: its source URL, name, local path, thumbnail, state code, group,
 * byte counters and creation time. The thirteen-argument constructor fills the persisted-looking
 * columns. The two progress fields are left out of it, so they stay null until setProgress or
 * setProgresslist runs. Nothing here validates or links the values to each other.
 */
package com.zendarel.sharkbrowser.db.bean;

import com.zendarel.sharkbrowser.data.MultProgressData;
import java.util.List;

public class DownloadFileBean {
    /**
     * Boxed Long, so it can be null, for example after the no-argument constructor, before a
     * caller assigns one.
     */
    private Long id;
    private String url;
    private String downloadName;
    private String localPath;
    private String thumbnail;
    /**
     * Plain int state code with no named constants here; a freshly built empty bean reads 0.
     */
    private int state;
    private String fileGroup;
    /**
     * totalSize and currentSize are independent longs with no check between them, so callers
     * computing a percentage must guard totalSize of 0. For example, currentSize 512 over
     * totalSize 2048 gives 25 percent.
     */
    private long totalSize;
    private long currentSize;
    /**
     * The numeric timestamp and the createTime string are stored separately, and no code here
     * keeps them in step.
     */
    private long createDateTimeStamp;
    private String createTime;
    /**
     * Stored as an int rather than a boolean, so any value, not only 0 or 1, is accepted.
     */
    private int isSee;
    private String innerM3u8Url;
    /**
     * Neither progress field is part of the full constructor, so beans built that way start with
     * both null.
     */
    private MultProgressData progress;
    private List<MultProgressData> progresslist;

    /**
     * Arguments are assigned in field order; several neighbouring parameters share a type (String,
     * long, int), so swapping two of them still compiles.
     */
    public DownloadFileBean(Long id, String url, String downloadName, String localPath, String thumbnail, int state, String fileGroup, long totalSize, long currentSize, long createDateTimeStamp, String createTime, int isSee, String innerM3u8Url) {
        this.id = id;
        this.url = url;
        this.downloadName = downloadName;
        this.localPath = localPath;
        this.thumbnail = thumbnail;
        this.state = state;
        this.fileGroup = fileGroup;
        this.totalSize = totalSize;
        this.currentSize = currentSize;
        this.createDateTimeStamp = createDateTimeStamp;
        this.createTime = createTime;
        this.isSee = isSee;
        this.innerM3u8Url = innerM3u8Url;
    }

    public DownloadFileBean() {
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

    public String getDownloadName() {
        return this.downloadName;
    }

    public void setDownloadName(String downloadName) {
        this.downloadName = downloadName;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFileGroup() {
        return this.fileGroup;
    }

    public void setFileGroup(String fileGroup) {
        this.fileGroup = fileGroup;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentSize() {
        return this.currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getCreateDateTimeStamp() {
        return this.createDateTimeStamp;
    }

    public void setCreateDateTimeStamp(long createDateTimeStamp) {
        this.createDateTimeStamp = createDateTimeStamp;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIsSee() {
        return this.isSee;
    }

    public void setIsSee(int isSee) {
        this.isSee = isSee;
    }

    public String getInnerM3u8Url() {
        return this.innerM3u8Url;
    }

    public void setInnerM3u8Url(String innerM3u8Url) {
        this.innerM3u8Url = innerM3u8Url;
    }

    public MultProgressData getProgress() {
        return this.progress;
    }

    public void setProgress(MultProgressData progress) {
        this.progress = progress;
    }

    public List<MultProgressData> getProgresslist() {
        return this.progresslist;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list are visible through
     * getProgresslist.
     */
    public void setProgresslist(List<MultProgressData> progresslist) {
        this.progresslist = progresslist;
    }
}
