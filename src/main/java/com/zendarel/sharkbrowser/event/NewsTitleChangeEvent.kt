package com.zendarel.sharkbrowser.event

/**
 * 用于改变新闻界面标题栏的显示内容标志
 */
class NewsTitleChangeEvent {
}
