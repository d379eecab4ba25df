package com.zendarel.sharkbrowser.db.bean;

/**
 * A video found on a web page.
 */
public class WebVideoBean {
}
