/*
 * Mutable model of one page of a feed reply: a return code, a message, a list of NewsListBean
 * items and several paging and timing values. Three nested static classes describe an item, its
 * images and its video. Every class has only the implicit constructor, so lists and nested objects
 * stay null until set. No logic ties realCount to the list size or checks the keys.
 */
package com.zendarel.sharkbrowser.db.bean;

import java.util.List;

/**
 * One page of the news feed from the server.
 */
public class NewsRetBean {
    /**
     * Primitive int, so a reply with no code set reads 0.
     */
    private int returnCode;
    private String msg;
    /**
     * May be null when unset; the list is handed back as the same reference it was set with.
     */
    private List<NewsListBean> newsList;
    /**
     * passback, endKey and newkey are opaque strings here; nothing parses or compares them.
     */
    private String passback;
    /**
     * Kept separately from newsList, so it need not equal newsList.size().
     */
    private int realCount;
    /**
     * Both interval values are plain ints with no unit or range enforced in this class.
     */
    private int interval;
    private int fullinterval;
    private String endKey;
    private String newkey;

    public int getReturnCode() {
        return this.returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<NewsListBean> getNewsList() {
        return this.newsList;
    }

    public void setNewsList(List<NewsListBean> newsList) {
        this.newsList = newsList;
    }

    public String getPassback() {
        return this.passback;
    }

    public void setPassback(String passback) {
        this.passback = passback;
    }

    public int getRealCount() {
        return this.realCount;
    }

    public void setRealCount(int realCount) {
        this.realCount = realCount;
    }

    public int getInterval() {
        return this.interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getFullinterval() {
        return this.fullinterval;
    }

    public void setFullinterval(int fullinterval) {
        this.fullinterval = fullinterval;
    }

    public String getEndKey() {
        return this.endKey;
    }

    public void setEndKey(String endKey) {
        this.endKey = endKey;
    }

    public String getNewkey() {
        return this.newkey;
    }

    public void setNewkey(String newkey) {
        this.newkey = newkey;
    }

    /**
     * Static nested so it can be created without an outer NewsRetBean instance.
     */
    public static class NewsListBean {
        private String rowKey;
        private String title;
        private String originalUrl;
        private String source;
        /**
         * Stored as an int with no mapping to a colour defined here.
         */
        private int titleColor;
        /**
         * May be null or empty; each entry holds only an image path.
         */
        private List<ImagesBean> imagesList;
        /**
         * The hotNews, videoNews and recommondNews flags are Strings, not booleans, so callers
         * must compare text values.
         */
        private String hotNews;
        private String videoNews;
        private String recommondNews;
        /**
         * Null unless set, for items that carry no video object.
         */
        private VideoBean video;

        public String getRowKey() {
            return this.rowKey;
        }

        public void setRowKey(String rowKey) {
            this.rowKey = rowKey;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getOriginalUrl() {
            return this.originalUrl;
        }

        public void setOriginalUrl(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        public String getSource() {
            return this.source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getTitleColor() {
            return this.titleColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public List<ImagesBean> getImagesList() {
            return this.imagesList;
        }

        public void setImagesList(List<ImagesBean> imagesList) {
            this.imagesList = imagesList;
        }

        public String getHotNews() {
            return this.hotNews;
        }

        public void setHotNews(String hotNews) {
            this.hotNews = hotNews;
        }

        public String getVideoNews() {
            return this.videoNews;
        }

        public void setVideoNews(String videoNews) {
            this.videoNews = videoNews;
        }

        public String getRecommondNews() {
            return this.recommondNews;
        }

        public void setRecommondNews(String recommondNews) {
            this.recommondNews = recommondNews;
        }

        public VideoBean getVideo() {
            return this.video;
        }

        public void setVideo(VideoBean video) {
            this.video = video;
        }
    }

    /**
     * A static nested type holding a single image path string.
     */
    public static class ImagesBean {
        private String imgPath;

        public String getImgPath() {
            return this.imgPath;
        }

        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }
    }

    /**
     * duration is a String, so any arithmetic on it needs parsing first.
     */
    public static class VideoBean {
        private String duration;

        public String getDuration() {
            return this.duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }
    }
}
