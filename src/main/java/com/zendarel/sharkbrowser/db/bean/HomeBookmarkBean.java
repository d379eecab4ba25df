/*
 * Mutable record of one home-page bookmark entry, filled either by the 21-argument constructor in
 * field order or field by field through setters. It mixes primitive fields, which default to 0 or
 * false, with boxed Integer and Long fields, which can be null, so readers must tell the two
 * apart. No method here validates, derives or links values.
 */
package com.zendarel.sharkbrowser.db.bean;

public class HomeBookmarkBean {
    /**
     * Boxed Long id, null until assigned.
     */
    private Long id;
    private String userWebID;
    private String serverId;
    private String serverName;
    private String serverUrl;
    private String serverImage;
    private String action;
    private String updateTime;
    private String addTime;
    private String bids;
    private String type;
    /**
     * from, sortingNum and editState are primitive ints, so an unset bean reports 0 for each
     * rather than null.
     */
    private int from;
    private int sortingNum;
    private String cfTag;
    private String channelFlag2;
    private String bookId;
    /**
     * Both boolean flags use get-prefixed getters (getSeeAgo, getIsServerFeature) rather than the
     * is-prefix form, which matters to tools that find properties by getter name.
     */
    private boolean seeAgo;
    private int editState;
    /**
     * isHot and color are boxed Integers, so they can be null; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer isHot;
    private boolean isServerFeature;
    private Integer color;

    /**
     * Twenty-one parameters assigned in field order; many neighbouring ones are Strings or ints,
     * so a swapped argument compiles without error.
     */
    public HomeBookmarkBean(Long id, String userWebID, String serverId, String serverName, String serverUrl, String serverImage, String action, String updateTime, String addTime, String bids, String type, int from, int sortingNum, String cfTag, String channelFlag2, String bookId, boolean seeAgo, int editState, Integer isHot, boolean isServerFeature, Integer color) {
        this.id = id;
        this.userWebID = userWebID;
        this.serverId = serverId;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverImage = serverImage;
        this.action = action;
        this.updateTime = updateTime;
        this.addTime = addTime;
        this.bids = bids;
        this.type = type;
        this.from = from;
        this.sortingNum = sortingNum;
        this.cfTag = cfTag;
        this.channelFlag2 = channelFlag2;
        this.bookId = bookId;
        this.seeAgo = seeAgo;
        this.editState = editState;
        this.isHot = isHot;
        this.isServerFeature = isServerFeature;
        this.color = color;
    }

    /**
     * Leaves every reference field null and every primitive at its default (0 or false).
     */
    public HomeBookmarkBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserWebID() {
        return this.userWebID;
    }

    public void setUserWebID(String userWebID) {
        this.userWebID = userWebID;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerImage() {
        return this.serverImage;
    }

    public void setServerImage(String serverImage) {
        this.serverImage = serverImage;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getAddTime() {
        return this.addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getBids() {
        return this.bids;
    }

    public void setBids(String bids) {
        this.bids = bids;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFrom() {
        return this.from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSortingNum() {
        return this.sortingNum;
    }

    public void setSortingNum(int sortingNum) {
        this.sortingNum = sortingNum;
    }

    public String getCfTag() {
        return this.cfTag;
    }

    public void setCfTag(String cfTag) {
        this.cfTag = cfTag;
    }

    public String getChannelFlag2() {
        return this.channelFlag2;
    }

    public void setChannelFlag2(String channelFlag2) {
        this.channelFlag2 = channelFlag2;
    }

    public String getBookId() {
        return this.bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public boolean getSeeAgo() {
        return this.seeAgo;
    }

    public void setSeeAgo(boolean seeAgo) {
        this.seeAgo = seeAgo;
    }

    public int getEditState() {
        return this.editState;
    }

    public void setEditState(int editState) {
        this.editState = editState;
    }

    /**
     * Returns the boxed value unchanged; callers comparing it with an int must handle null first.
     */
    public Integer getIsHot() {
        return this.isHot;
    }

    public void setIsHot(Integer isHot) {
        this.isHot = isHot;
    }

    public boolean getIsServerFeature() {
        return this.isServerFeature;
    }

    public void setIsServerFeature(boolean isServerFeature) {
        this.isServerFeature = isServerFeature;
    }

    /**
     * The same null caution applies as for isHot: a null color unboxed to int throws.
     */
    public Integer getColor() {
        return this.color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }
}
