package com.zendarel.sharkbrowser.db.bean;

/**
 * A home-page section entry: n is its name, i its image.
 */
public class SectionBean {
    private String n;
    private String i;

    public String getN() {
        return this.n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getI() {
        return this.i;
    }

    public void setI(String i) {
        this.i = i;
    }
}
