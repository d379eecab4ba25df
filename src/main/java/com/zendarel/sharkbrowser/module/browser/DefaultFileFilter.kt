/*
 * Accepts only files named exactly "Default"; a null name is rejected.
 */
package com.zendarel.sharkbrowser.module.browser

import java.io.File
import java.io.FilenameFilter

object DefaultFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return name == "Default"
    }
}
