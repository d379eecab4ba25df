package com.zendarel.sharkbrowser.ext

import com.zendarel.sharkbrowser.app.SharkApp
import java.io.File

/**
 * Keeps the user's script extensions (their JSON list) in a file of the app, beside the copy in
 * the settings.
 */
fun persistJsExtendCode(json: String) {
    File(SharkApp.instance.filesDir, "js_extend_code.json").writeText(json)
}
