/*
 * Holds one search keyword with its id and update time; NovelSearchHistoryDao maps it to a table
 * row keyed by id.
 */
package com.zendarel.sharkbrowser.db.bean;

/**
 * 历史文章搜索记录Entities
 */


public class NovelSearchHistory {

    private Long id;

    private String keyword;

    private Long updateTime;

    /**
     * id stays null, so an insert lets the database assign it.
     */
    public NovelSearchHistory(String keyword, long updateTime) {
        this.keyword = keyword;
        this.updateTime = updateTime;
    }

    public NovelSearchHistory() {
    }

    public NovelSearchHistory(Long id, String keyword, Long updateTime) {
        this.id = id;
        this.keyword = keyword;
        this.updateTime = updateTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getKeyword() {
        return this.keyword;
    }

    /**
     * A null updateTime, as left by the no-arg constructor or a row with no stored time, reads as
     * 0.
     */
    public long getUpdateTime() {
        return this.updateTime == null ? 0L : this.updateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
