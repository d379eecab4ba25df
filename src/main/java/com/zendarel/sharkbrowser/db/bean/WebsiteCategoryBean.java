/*
 * Groups navigation site entries under one category: an id, an Md5 tag, an app type, a name, logo
 * and URL, plus a list of WebsiteBean entries. The getter returns the stored list reference itself
 * and the setter keeps the list it is given, so changes made through either side show up in the
 * bean.
 */
package com.zendarel.sharkbrowser.db.bean;

import java.util.List;

public class WebsiteCategoryBean {
    /**
     * A Long here, while each WebsiteBean names its category through a String CategoryId.
     */
    private Long Id;                         //类别id
    private String Md5;                      //标识
    private String AppType;                  //应用类别
    private String CategoryName;             //类别名称
    private String CategoryLogo;             //类别图标
    private String CategoryUrl;              //类别地址

    /**
     * Null until setLstWebSite is called, so check for null before iterating.
     */
    private List<WebsiteBean> LstWebSite;        //类别对应网址信息

    public String getAppType() {
        return this.AppType;
    }

    public String getCategoryLogo() {
        return this.CategoryLogo;
    }

    public String getCategoryName() {
        return this.CategoryName;
    }

    public String getCategoryUrl() {
        return this.CategoryUrl;
    }

    public Long getId() {
        return this.Id;
    }

    public List<WebsiteBean> getLstWebSite() {
        return this.LstWebSite;
    }

    public String getMd5() {
        return this.Md5;
    }

    public void setAppType(String AppType) {
        this.AppType = AppType;
    }

    public void setCategoryLogo(String CategoryLogo) {
        this.CategoryLogo = CategoryLogo;
    }

    public void setCategoryName(String CategoryName) {
        this.CategoryName = CategoryName;
    }

    public void setCategoryUrl(String CategoryUrl) {
        this.CategoryUrl = CategoryUrl;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public void setLstWebSite(List<WebsiteBean> LstWebSite) {
        this.LstWebSite = LstWebSite;
    }

    public void setMd5(String Md5) {
        this.Md5 = Md5;
    }
}
