/*
 * Holds a named entry with a pinyin string, a list of host strings and a logo. It is filled by the
 * five-argument constructor or setters, with no validation or copying.
 */
package com.zendarel.sharkbrowser.db.bean;

import java.util.List;

public class SearchRecommendBean {
    private Long id;
    private String name;
    private String pinyin;
    /**
     * The constructor and setter store the caller's list reference directly, so later changes to
     * that list show through getHosts.
     */
    private List<String> hosts;
    private String logo;

    /**
     * name, pinyin and logo are Strings while hosts is a List, so only swaps among the Strings
     * would compile.
     */
    public SearchRecommendBean(Long id, String name, String pinyin, List<String> hosts, String logo) {
        this.id = id;
        this.name = name;
        this.pinyin = pinyin;
        this.hosts = hosts;
        this.logo = logo;
    }

    public SearchRecommendBean() {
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

    public String getPinyin() {
        return this.pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public List<String> getHosts() {
        return this.hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getLogo() {
        return this.logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
