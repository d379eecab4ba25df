/*
 * Decides whether a URL should be blocked by substring matching against two fixed host strings,
 * with isBlockedUrl delegating to the private check.
 */
package com.zendarel.sharkbrowser.manager

/**
 * URL检测工具类
 * 用于检测URL是否包含需要屏蔽的主机名
 */
object BlockedUrlChecker {
    
    // 定义需要屏蔽的主机名（字符串形式）
    private const val firstBlockedHost = "com.autohome.quickapp"
    private const val secondBlockedHost = "thefatherofsalmon.com"
    
    /**
     * 检测URL是否包含需要屏蔽的主机名
     * @param urlString URL字符串
     * @return 如果URL包含需要屏蔽的主机名，返回true；否则返回false
     */
    fun isBlockedUrl(urlString: String): Boolean {
        return containsBlockedHost(urlString)
    }
    
    /**
     * 检查URL字符串中是否包含需要屏蔽的主机名
     */
    private fun containsBlockedHost(urlString: String): Boolean {
        // This is a substring test, not host parsing, so a match anywhere, even in the path or
        // query, counts.
        return urlString.contains(firstBlockedHost) || urlString.contains(secondBlockedHost)
    }
}
