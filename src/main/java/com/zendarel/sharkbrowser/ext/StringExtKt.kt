package com.zendarel.sharkbrowser.ext

import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.Md5Utils
import com.google.gson.Gson

///
/// Hash
///

/** MD5 of the string in hex: the middle 16 characters when [short], else all 32. */
fun String.hashString(short: Boolean): String = (if (short) Md5Utils.md5Hex16(this) else Md5Utils.md5(this)) ?: ""

@JvmName("hashStringOf")
fun hashString(text: String, short: Boolean): String = text.hashString(short)

///
/// Url
///
private val schemePrefix = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

/** True when the text starts with a scheme WebView loads as is (http, https, file, about, javascript, content ...). */
fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this)

/**
 * Loadable form of typed or received text: "//host/x" gets the scheme, text without a scheme gets
 * "http://" ("https://" when [https]), and a url that has a scheme is kept.
 */
fun String.toUrl(https: Boolean = false): String {
    val url = trim()
    return when {
        url.startsWith("//") -> (if (https) "https:" else "http:") + url
        url.isValidUrl() || schemePrefix.containsMatchIn(url) -> url
        else -> (if (https) "https://" else "http://") + url
    }
}

private const val IMAGE_HOST = "http://img.bookmark.example/"

/** A relative image path from the server as an absolute url; urls starting with "http" are kept. */
fun String.resolveImagePath(): String = if (startsWith("http")) this else IMAGE_HOST + removePrefix("/")

/** Scheme and host (with port) of a url, e.g. "https://m.x.com" for "https://m.x.com/a/b.m3u8". */
fun String.getBaseUrl(): String = Uri.parse(this).let { "${it.scheme}://${it.encodedAuthority}" }

fun String.getUrlIcon(): String = getBaseUrl() + "/favicon.ico"

fun getQueryParam(url: String, key: String): String? = Uri.parse(url).getQueryParameter(key)

/** Last path segment of a url or path, without query and fragment: "a.apk" for "http://h/d/a.apk?x=1". */
fun String.getFileName(): String = substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

@JvmName("getFileNameOf")
fun getFileName(url: String, stripExtension: Boolean = false): String =
    url.getFileName().let { if (stripExtension && it.contains('.')) it.substringBeforeLast('.') else it }

object UrlHelper {
    /** The url as shown to the user, without its scheme. */
    fun displayUrl(url: String?): String = url.orEmpty().substringAfter("://")
}

///
/// Text
///
fun String?.cleanText(): String = this?.trim().orEmpty()

/** A file name is valid when it is not blank and has none of the characters \ / : * ? " < > |. */
fun isValidFileName(name: String): Boolean = name.isNotBlank() && name.none { it in "\\/:*?\"<>|" }

/** Blank lines and lines starting with "#" or "!" are comments in rule lists. */
fun String.isIgnoredLine(): Boolean = trim().let { it.isEmpty() || it.startsWith("#") || it.startsWith("!") }

/** Server scripts arrive Base64 encoded. */
fun String.decodeJs(): String = String(Base64.decode(this, Base64.DEFAULT))

fun Any.toJson(): String = (GsonHolder.gson ?: Gson()).toJson(this)
