/*
 * Forwards word-segmentation calls to an implementation loaded by class name, but only when the
 * JIEBA plugin is installed. init must run first.
 */
package com.zendarel.sharkbrowser.manager

import android.content.Context
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginStatusManager
import com.zendarel.sharkbrowser.pluginmanagement.api.JieBaSegmenterApi
import com.calsavik.ext.logVerbose

object JieBaSegmenterManager: JieBaSegmenterApi{
    private const val PROXY_CLASS_NAME = "com.jieba_android.JIeBaProxy"

    private var delegate: JieBaSegmenterApi? = null

    /**
     * Returns null if init was never called, the plugin is absent, or loading failed.
     */
    override fun getDividedString(text: String?): ArrayList<String>? {
        return delegate?.getDividedString(text)
    }

    override fun init(context: Context) {
        if (PluginStatusManager.isPluginInstalled(PluginEnum.JIEBA.model)) {
            try {
                val clazz = context.classLoader.loadClass(PROXY_CLASS_NAME)
                // as? leaves delegate null when the loaded class does not implement
                // JieBaSegmenterApi, and newInstance needs a no-argument constructor.
                delegate = clazz.newInstance() as? JieBaSegmenterApi
                delegate?.init(context)
            } catch (e: Exception) {
                logVerbose(this, "JieBaSegmenter init error:${e.message}")
            }
        }
    }

}
