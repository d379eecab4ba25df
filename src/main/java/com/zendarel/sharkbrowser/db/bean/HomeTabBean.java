/*
 * Holds two independent name strings, nameCN and nameEN, with no fallback from one to the other
 * when either is null.
 */
package com.zendarel.sharkbrowser.db.bean;

/**
 * A news tab on the home page.
 */
public class HomeTabBean {
    private String nameCN;
    private String nameEN;

    public String getNameCN() {
        return this.nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getNameEN() {
        return this.nameEN;
    }

    public void setNameEN(String nameEN) {
        this.nameEN = nameEN;
    }
}
