/*
 * Exposes a pull-to-extend view's header and footer layouts, and switches downward and upward
 * pulling on or off.
 */
package com.zendarel.sharkbrowser.widget.pullextend;

/**
 * 支持上下拉扩展的View需要实现的接口
 */
public interface IPullToExtend {
    ExtendLayout getHeaderExtendLayout();

    ExtendLayout getFooterExtendLayout();

    void setPullRefreshEnabled(boolean enabled);

    void setPullLoadEnabled(boolean enabled);

    boolean isPullRefreshEnabled();

    boolean isPullLoadEnabled();
}
