package com.calsavik.base.download.progress

/**
 * 链接状态监听
 */
interface StatusListener {
    /**
     * @param finished     是否完成
     */
    fun onFinished(finished: Boolean)
    /**
     * Neither member has a body, so every implementer must supply both.
     */
    fun onBytesRead(bytesRead: Long)
}
