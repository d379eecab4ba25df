/*
 * Carries one site entry of a site-navigation list: a name, URL, logo, masked URL, Md5 tag, two
 * channel flags, creation time, category id and two aliases. Only the id is numeric; every other
 * field, including creation time and category id, is kept as a String, so callers parse them where
 * a number or date is needed. With no constructor of its own, instances start with all fields null
 * and are filled through the setters. WebsiteCategoryBean holds lists of these entries.
 */
package com.zendarel.sharkbrowser.db.bean;

//网址导航网址信息
public class WebsiteBean {
    private Long id;
    /**
     * Fields after id start with capital letters, yet the accessors use the usual form, so WebName
     * is reached through getWebName and setWebName.
     */
    private String WebName;             //网站名称
    private String WebUrl;              //网址地址
    private String Logo;                //网址图标地址
    private String MaskedUrl;
    private String Md5;                 //网址标识
    private String ChannelFlag;         //频道标识
    private String CreateTime;          //首次创建时间
    /**
     * Kept as a String while WebsiteCategoryBean stores its id as a Long, so matching an entry to
     * its category needs a conversion.
     */
    private String CategoryId;          //分类id
    private String ChannelFlag2;        //频道标识2
    private String AliasName;           //网址别名
    private String AliasName2;

    public String getAliasName() {
        return this.AliasName;
    }

    public String getAliasName2() {
        return this.AliasName2;
    }

    public String getCategoryId() {
        return this.CategoryId;
    }

    public String getChannelFlag() {
        return this.ChannelFlag;
    }

    public String getChannelFlag2() {
        return this.ChannelFlag2;
    }

    public String getCreateTime() {
        return this.CreateTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getLogo() {
        return this.Logo;
    }

    public String getMaskedUrl() {
        return this.MaskedUrl;
    }

    public String getMd5() {
        return this.Md5;
    }

    public String getWebName() {
        return this.WebName;
    }

    public String getWebUrl() {
        return this.WebUrl;
    }

    public void setAliasName(String AliasName) {
        this.AliasName = AliasName;
    }

    public void setAliasName2(String AliasName2) {
        this.AliasName2 = AliasName2;
    }

    public void setCategoryId(String CategoryId) {
        this.CategoryId = CategoryId;
    }

    public void setChannelFlag(String ChannelFlag) {
        this.ChannelFlag = ChannelFlag;
    }

    public void setChannelFlag2(String ChannelFlag2) {
        this.ChannelFlag2 = ChannelFlag2;
    }

    public void setCreateTime(String CreateTime) {
        this.CreateTime = CreateTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogo(String Logo) {
        this.Logo = Logo;
    }

    public void setMaskedUrl(String MaskedUrl) {
        this.MaskedUrl = MaskedUrl;
    }

    public void setMd5(String Md5) {
        this.Md5 = Md5;
    }

    public void setWebName(String WebName) {
        this.WebName = WebName;
    }

    public void setWebUrl(String WebUrl) {
        this.WebUrl = WebUrl;
    }
}
