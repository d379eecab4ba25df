/*
 * String helpers for hashing, normalizing urls, finding file suffixes, classifying text and
 * reading timestamps. getSuffix builds on getStrSuffix and getUrlSuffix and accepts a suffix only
 * when isSupportSuffix finds it as a key of the mimetype.json asset; getMimeTypeSuffix looks up
 * that same map the other way round. Many helpers catch their exceptions and answer "", 0 or false
 * instead of throwing. The @JvmName functions give Java callers static forms that take the string
 * as an argument.
 */
package com.zendarel.sharkbrowser.ext

import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.Md5Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.app.SharkApp
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.regex.Pattern

///
/// Hash
///

/** MD5 of the string in hex: the middle 16 characters when [short], else all 32. */
fun String.hashString(short: Boolean): String = (if (short) Md5Utils.md5Hex16(this) else Md5Utils.md5(this)) ?: ""

/**
 * Java-facing wrapper; the JvmName keeps its JVM signature apart from the extension's static
 * method.
 */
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
    // Surrounding spaces from typed or pasted text are dropped first, so " //cdn.x/a.js" still
    // takes the first branch.
    val url = trim()
    return when {
        url.startsWith("//") -> (if (https) "https:" else "http:") + url
        url.isValidUrl() || schemePrefix.containsMatchIn(url) -> url
        else -> (if (https) "https://" else "http://") + url
    }
}

/**
 * resolveImagePath removes one leading slash before appending, so "/a.png" and "a.png" give the
 * same url.
 */
private const val IMAGE_HOST = "http://img.bookmark.example/"

/** A relative image path from the server as an absolute url; urls starting with "http" are kept. */
fun String.resolveImagePath(): String = if (startsWith("http")) this else IMAGE_HOST + removePrefix("/")

/** Scheme and host (with port) of a url, e.g. "https://m.x.com" for "https://m.x.com/a/b.m3u8". */
fun String.getBaseUrl(): String = Uri.parse(this).let { "${it.scheme}://${it.encodedAuthority}" }

fun String.getUrlIcon(): String = getBaseUrl() + "/favicon.ico"

/**
 * Uri returns the decoded value, or null when the key is absent.
 */
fun getQueryParam(url: String, key: String): String? = Uri.parse(url).getQueryParameter(key)

/** Last path segment of a url or path, without query and fragment: "a.apk" for "http://h/d/a.apk?x=1". */
fun String.getFileName(): String = substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

/**
 * Only the last dot counts, e.g. "a.tar.gz" becomes "a.tar"; a name without a dot is kept whole.
 */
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

/**
 * Uses the shared GsonHolder instance when there is one, else a default Gson.
 */
fun Any.toJson(): String = (GsonHolder.gson ?: Gson()).toJson(this)

//字符开头处往后截取
fun String.subString(startIndex: Int): String {
    var subString = ""
    // An index out of range gives "" instead of an exception, with the stack trace printed.
    try {
        subString = substring(startIndex)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return subString
}

//字符处截取
fun String.subString(startIndex: Int, endIndex: Int): String {
    var subString = ""
    try {
        subString = substring(startIndex, endIndex)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return subString
}

//去除转码 gb2312
fun String?.decode(): String {
    if (this.isNullOrEmpty())
        return ""
    // Percent escapes are read as GB2312 bytes and '+' becomes a space.
    return URLDecoder.decode(this, "gb2312")
}

//char是否为汉字
fun Char.isChinese(): Boolean {
    return this in '\u4E00'..'\u9fa4'
}

//判断是否为汉字
fun String.isChinese(): Boolean {
    var x: Char
    // An empty string has no character to fail, so it counts as Chinese.
    for (i in indices) {
        x = this[i]
        if (x !in '\u4E00'..'\u9fa4') {
            return false
        }
    }
    return true
}


//判断是否是特殊字-- 用于标题判断
fun String.isSpecialChar(): Boolean {
    val regEx = "[ _`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？《》]|\n|\r|\t"
    val p = Pattern.compile(regEx)
    // One matching character anywhere is enough, including a newline, carriage return or tab.
    return p.matcher(this).find()//返回true,则包含特殊字符，false则不包含特殊字符
}

//判断是否是数字
fun String.isNumber(): Boolean {
    // Only ASCII digits match, and because of "*" the empty string counts as a number.
    return Pattern.compile("[0-9]*").matcher(this).matches()
}

//判断是否是乱码
fun String.isMessyCode(): Boolean {
    val p = Pattern.compile("\\s*|t*|r*|n*")
    val m = p.matcher(this)
    val after = m.replaceAll("")
    var temp = after.replace("\\p{P}".toRegex(), "")
    // After whitespace and punctuation are removed, each remaining character that is neither a
    // letter, a digit nor in the ideograph range counts as messy.
    val ch = temp.trim { it <= ' ' }.toCharArray()
    val length = ch.size
    val a = length.toFloat()
    var count = 0f
    for (c in ch) {
        if (!Character.isLetterOrDigit(c)) {
            if (!c.isChinese()) {
                count += 1.0f
            }
        }
    }
    // E.g. 3 messy characters out of 5 gives 0.6, above 0.4, so true; with no characters left this
    // is 0/0 = NaN, which is not above 0.4, so false.
    val result = count / a
    return if (result > 0.4) {
        //乱码
        true
    } else {
        //不是乱码
        false
    }
}

//formatTimestamp
fun String.format2Timestamp(): Long {
    if (isEmpty()) return 0
    // Seconds with a six-digit fraction, e.g. "1600000000.123456", keep their first 10 digits and
    // become milliseconds.
    return if (this.length == 17 && "${this[10]}".equals(".")) {
        this.substring(0, 10).toLong() * 1000
    } else if (this.length == 13 && this.isNumber()) {
        this.toLong()
    } else if (this.length == 10 && this.isNumber()) {
        // Ten digits are seconds, e.g. "1600000000" gives 1600000000000.
        this.toLong() * 1000
    } else {
        try {
            val date = when {
                this.contains("-") && this.contains(":") && this.contains(".") -> {//2020-07-01 15:56:10.8412
                    // SimpleDateFormat reads the text in the device's default time zone.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS")
                    simpleDateFormat.parse(this)
                }
                this.contains("-") && this.contains(":") -> {//2020-01-02 12:00:000
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    simpleDateFormat.parse(this)
                }
                this.contains("/") && this.contains(":") -> {//2020/07/17 21:11:43
                    val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                    simpleDateFormat.parse(this)
                }
                else -> {//20210404175952858
                    val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmssSSSS")
                    simpleDateFormat.parse(this)
                }
            }
            val time = date.time
            // Milliseconds longer than 13 digits keep their first 13.
            if (time.toString().length > 13)
                time.toString().substring(0, 13).toLong()
            else
                time
        } catch (e: Exception) {
            // Text that no pattern parses gives 0, the same value as empty input.
            0
        }
    }
}

//获取域名, isContainProtocol 为 true 时包含协议部分
fun String?.getDomainStr(isContainProtocol: Boolean = false): String {
    if (this == null) return ""
    var subString = ""
    var num = 0
    var start = 0
    var end = 0
    for (index in indices) {
        if (this[index] == '/') {
            num++
            val tempList = split("/")
            if (tempList.size - 1 == 2) {
                if (num == 2) {
                    start = index
                }
                end = length
            } else if (num == 2) {
                start = index
            } else if (num == 3) {
                end = index
            }
        }
    }
    // Without any slash, start and end stay 0 and substring(1, 0) throws, so the result is "".
    try {
        subString = if (isContainProtocol)
            substring(0, end)
        else
            substring(start + 1, end)
    } catch (e: Exception) {
    }
    return subString
}

//截取后缀
fun String.getStrSuffix(): String {
    var suffix = ""
    try {
        if (this.isNotEmpty()) {
            val tempList = split(".")
            val lastStr = tempList.last()
            if (tempList.size > 1 && lastStr.isNotEmpty()) {
                //99std.001?rsd=22.15.
                var str = lastStr.trim()
                // A trailing punctuation mark is cut off, e.g. "movie.mp4;" gives "mp4".
                if (str.last().toString().isSpecialChar())
                    str = str.substring(0, str.length - 1)
                suffix = str
            }
        }
    } catch (e: Exception) {
    }
    return suffix
}

//截取url后缀
fun String.getUrlSuffix(): String {
    var suffix = ""
    try {
        if (this.isNotEmpty()) {
            val urlArray = split("/")
            var str = urlArray[urlArray.size - 1]
            if (str.contains("?")) {
                str = str.substring(0, str.indexOf("?"))
            }
            val suffixCode = str.split(Regex("\\."))
            suffix = suffixCode.dropLastWhile { it.isEmpty() }.last()
        }
    } catch (e: Exception) {
    }
    return suffix
}


//获取文件后缀
fun String.getSuffix(url: String, contentDisposition: String, mimeType: String): String {
    return try {
        val urlSuffix = url.getUrlSuffix()
        // A suffix from the Content-Disposition header wins over the url's when the mimetype.json
        // asset knows it; otherwise the url's suffix is used if known, else "".
        if (contentDisposition.isNotEmpty()) {
            val cdSuffix = contentDisposition.getStrSuffix()
            if (cdSuffix.isNotEmpty() && cdSuffix.isSupportSuffix())
                return cdSuffix
        }
        if (urlSuffix.isNotEmpty() && urlSuffix.isSupportSuffix()) {
            urlSuffix
        } else {
           ""
        }
    } catch (e: Exception) {
        ""
    }
}

//字符串是否支持下载
fun String.isSupportSuffix(): Boolean {
    return if (isNotEmpty()) {
        try {
            val mimeTypeDic: Map<String, String>
            val type = object : TypeToken<Map<String, String>>() {}.type
            // The asset is read and parsed again on each call; its keys are the suffixes.
            val mimeStr = SharkApp.instance.assets.open("mimetype.json").bufferedReader().use { it.readText() }
            mimeTypeDic = Gson().fromJson(mimeStr, type)
            mimeTypeDic.containsKey(this)
        } catch (e: Exception) {
            false
        }
    } else
        false
}

//获取Domain 分割
fun String?.getDomain(): List<String> {
    val list = arrayListOf<String>()
    if (this == null) return list
    var start = 0
    var num = 0
    var end: Int
    if (this.contains("/")) {
        end = 0
        for (index in indices) {
            if (this[index] == '/') {
                num++
                val tempList = split("/")
                if (tempList.size - 1 == 2) {
                    if (num == 2) {
                        start = index
                    }
                    end = length
                } else if (num == 2) {
                    start = index
                } else if (num == 3) {
                    end = index
                }
            }
        }
    } else {
        end = this.length
    }
    var subString = ""
    subString = try {
        substring(start + 1, end)
    } catch (e: Exception) {
        ""
    }
    return subString.split(".")
}

//获取文本中的链接
fun String?.isContainsLink(): String? {
    if (this == null) return null
    if ( !this.contains("http")) return null
    //https://www.baidu.com/xxx
    var url = this.subString(this.indexOf("http"))
    var lastIndex = -1
    for (index in url.indices) {//只到汉字的地方
        if (url[index].isChinese()) {
            lastIndex = index
            break
        }
    }
    url = url.subString(0, lastIndex)
    return url.trim()
}

//根据mimeType获取后缀
fun String.getMimeTypeSuffix(): String {
    return try {
        val mimeTypeDic: Map<String, String>
        val type = object : TypeToken<Map<String, String>>() {}.type
        val mimeStr = SharkApp.instance.assets.open("mimetype.json").bufferedReader().use { it.readText() }
        mimeTypeDic = Gson().fromJson(mimeStr, type)
        var suffix = ""
        // Returns the first key whose value equals the MIME type, in the order Gson read the map;
        // "" when none matches.
        for (key in mimeTypeDic.keys) {
            if (mimeTypeDic[key].equals(this)) {
                suffix = key
                break
            }
        }
        suffix
    } catch (e: Exception) {
        ""
    }
}

/**
 * Both subStringOf overloads share one JVM name but differ in their parameters, so the two can
 * exist side by side.
 */
@JvmName("subStringOf")
fun subString(text: String, startIndex: Int): String = text.subString(startIndex)

@JvmName("subStringOf")
fun subString(text: String, startIndex: Int, endIndex: Int): String = text.subString(startIndex, endIndex)

@JvmName("getStrSuffixOf")
fun getStrSuffix(path: String): String = path.getStrSuffix()

/**
 * Only the path counts, so a query string does not affect the suffix; a Uri without a path gives
 * "".
 */
fun Uri.getStrSuffix(): String = path?.getStrSuffix() ?: ""

@JvmName("getDomainStrOf")
fun getDomainStr(url: String?, isContainProtocol: Boolean = false): String = url.getDomainStr(isContainProtocol)

@JvmName("isSpecialCharOf")
fun isSpecialChar(text: String): Boolean = text.isSpecialChar()

@JvmName("getUrlSuffixOf")
fun getUrlSuffix(url: String): String = url.getUrlSuffix()

@JvmName("isMessyCodeOf")
fun isMessyCode(text: String): Boolean = text.isMessyCode()
