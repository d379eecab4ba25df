/*
 * Holds a server reply made of an int return code, a message and a list of HomeTabBean entries. It
 * has only the implicit constructor, so the list starts null and returnCode starts 0.
 */
package com.zendarel.sharkbrowser.db.bean;

import java.util.List;

/**
 * The news categories from the server.
 */
public class NewsCategoryBean {
    private int returnCode;
    private String msg;
    /**
     * The list reference is stored and returned as given, with no copy or empty default, so
     * callers must check for null.
     */
    private List<HomeTabBean> categoryList;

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

    public List<HomeTabBean> getCategoryList() {
        return this.categoryList;
    }

    public void setCategoryList(List<HomeTabBean> categoryList) {
        this.categoryList = categoryList;
    }
}
