/*
 * Loads, caches and stores web images for ImageViews, and converts, scales and saves bitmaps and
 * drawables. showImg and showImg2 share one lookup order: the in-memory map of soft references,
 * then a PNG in the ImgFile directory, then the network, with the bitmap written back to disk once
 * downloaded. getBitmapPath (and the same expression inlined in showImg and updateImageCache)
 * turns a URL into that disk name, and isInImgDir must accept the resulting file before anything
 * is written or read. The LoadImage callback is mostly told onDone when a load fails or is
 * skipped, not when it succeeds.
 */
package com.zendarel.sharkbrowser.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.GlideRoundTransform
import com.calsavik.ext.logTagged

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import com.calsavik.ext.ContextUtils

/**
 * Parent of the app's external files directory, used as the flat folder for cached image files.
 */
var ImgFile: String? = SharkApp.instance.getExternalFilesDir(null)?.parentFile?.absolutePath
/**
 * Keyed by the full URL; soft references let the garbage collector reclaim bitmaps under memory
 * pressure, so a present key can still yield a null bitmap.
 */
val imageCache: HashMap<String, SoftReference<Bitmap>>? = HashMap()

private fun getBitmapPath(url: String): String {
    return "$ImgFile/${url.getDomainStr().replace(".", "acme")}${url.substring(url.indexOf("/") + 1).replace("/", "_")}"
}

/**
 * Compares canonical paths, so a name that resolves outside ImgFile, for example through "..",
 * gives false; the directory itself also gives false because the separator is appended. An
 * IOException while resolving counts as outside.
 */
private fun isInImgDir(file: File): Boolean {
    return try {
        val base = File("$ImgFile").canonicalPath
        file.canonicalPath.startsWith(base + File.separator)
    } catch (e: IOException) {
        false
    }
}

/**
 * 打开url的输入流，失败时返回null
 */
fun String.getStreamFromURL(): InputStream? {
    // Any exception, including a malformed URL or a failed connection, is printed and turned into
    // null; the caller owns and must close the returned stream.
    return try {
        val connection = URL(this).openConnection() as HttpURLConnection
        connection.inputStream
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Re-downloads the image on a new thread and overwrites its disk file; the in-memory map and the
 * view are left unchanged, and nothing is reported back.
 */
fun updateImageCache(url: String) {
    object : Thread() {
        override fun run() {
            val bitmap = url.getStreamFromURL()?.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                val dir = File(ImgFile)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // Same name that getBitmapPath builds, so showImg and loadWithLocal find this file
                // later.
                val img = File("${ImgFile}/${
                    url.getDomainStr().replace(".", "acme")
                }" +
                    url.substring(url.indexOf("/") + 1).replace("/", "_")
                )
                if (!isInImgDir(img)) {
                    return
                }
                if (!img.exists()) {
                    try {
                        img.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                try {
                    val out = FileOutputStream(img)
                    bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.close()

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }.start()
}

/**
 * 把bitmap转换成String
 */
fun Bitmap.convertToString(): String {
    // Scales each side to 30% before JPEG quality 40, e.g. 1000x800 becomes 300x240;
    // Base64.DEFAULT output contains line breaks, which convertToBitmap accepts.
    val compressByRatio = compressByRatio(0.3f, 0.3f)
    val outputStream = ByteArrayOutputStream()
    compressByRatio.compress(Bitmap.CompressFormat.JPEG, 40, outputStream)
    return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
}

/**
 * 将bitmap 转换成流(不压缩)
 */
fun Bitmap.inputStream(): InputStream {
    // The whole PNG is held in memory twice, once in the output buffer and once in the copied
    // array.
    val baos = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, baos)
    return ByteArrayInputStream(baos.toByteArray())
}

/**
 * 把String通过Base64转换成bitmap
 */
fun String.convertToBitmap(): Bitmap {
    val data = Base64.decode(this, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}

/**
 * 压缩bitmap
 */

fun Bitmap.compressImage(): Bitmap? {
    // Each pass re-encodes the original bitmap at the current quality, then lowers the quality by
    // 10; the size test uses integer kilobytes.
    val baos = ByteArrayOutputStream()
    var options = 100
    compress(Bitmap.CompressFormat.JPEG, options, baos) // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
    while (baos.toByteArray().size / 1024 > 2000) { // 循环判断如果压缩后图片是否大于2000kb,大于继续压缩
        baos.reset() // 重置baos即清空baos
        compress(Bitmap.CompressFormat.JPEG, options, baos) // 这里压缩options%，把压缩后的数据存放到baos中
        options -= 10 // 每次都减少10
    }
    val isBm = ByteArrayInputStream(baos.toByteArray()) // 把压缩后的数据baos存放到ByteArrayInputStream中
    // Decodes the last JPEG back into a new bitmap, so the result has lost quality but keeps the
    // original pixel size.
    return BitmapFactory.decodeStream(isBm, null, null) // 把ByteArrayInputStream数据生成图片
}

/**
 * 将Bitmap转换成指定比例大小的Bitmap
 */
fun Bitmap.compressByRatio(widthRatio: Float, heightRatio: Float): Bitmap {
    val bitmap: Bitmap
    val matrix = Matrix()
    matrix.postScale(widthRatio, heightRatio)
    // Filtering is off, so pixels are sampled without smoothing; a 1000-pixel width at ratio 0.3
    // gives a 300-pixel width.
    bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)

    return bitmap
}


/**
 * Drawable 到流
 */
fun Drawable.inputStream(): InputStream? {
    // Renders the drawable at its intrinsic size, then encodes it as lossless PNG.
    val bitmap = this.bitmap()
    return bitmap.inputStream()
}


/**
 * Drawable 到Bitmap
 */
fun Drawable.bitmap(): Bitmap {
    // 取 drawable 的长宽
    val w = this.intrinsicWidth
    // Drawables without an intrinsic size report -1, and a bitmap cannot be created with a size of
    // zero or less, so callers need a drawable that has one.
    val h = this.intrinsicHeight
    // 取 drawable 的颜色格式
    val config = if (this.opacity != PixelFormat.OPAQUE)
        // Opaque drawables use RGB_565, which has no alpha and half the bytes per pixel.
        Bitmap.Config.ARGB_8888
    else
        Bitmap.Config.RGB_565
    // 建立对应 bitmap
    val bitmap = Bitmap.createBitmap(w, h, config)
    // 建立对应 bitmap 的画布
    val canvas = Canvas(bitmap)
    // draw() paints into the bounds, so without this the drawable may draw at the wrong size or
    // not at all.
    this.setBounds(0, 0, w, h)
    // 把 drawable 内容画到画布中
    this.draw(canvas)
    return bitmap
}

/**
 * In no-image mode nothing is loaded and the view keeps its current content unless
 * showDependsonGraphFreeMode is false.
 */
fun ImageView.loadImage(url: String?, showCircle: Boolean = false, showDependsonGraphFreeMode: Boolean = true, loadImg: LoadImage? = null, updateCache: Boolean = false) {
    if(SettingsManager.isNoImageMode() && showDependsonGraphFreeMode) {
        return
    }
    if (showCircle) {
        val options = RequestOptions.circleCropTransform()
        Glide.with(context).load(url).apply(options).into(this)
    } else {
        // The non-circle path requires a non-null url.
        showImg(url!!, loadImg, updateCache)
    }
}

/**
 * In no-image mode with loadWithCache true the default drawable is shown at once and no request is
 * made.
 */
fun ImageView.loadImageWithDefault(url: String?, defaultImageId: Int, loadWithCache: Boolean = true, width: Int = -1, height: Int = -1, isCorner: Boolean = true) {
    if(SettingsManager.isNoImageMode() && loadWithCache) {
        setImageDrawable(ContextCompat.getDrawable(context, defaultImageId))
        return
    }
    val options = RequestOptions()
    // The size is overridden only when both dimensions are given; otherwise Glide sizes to the
    // view.
    if (width != -1 && height != -1) {
        options.override(width, height)
    }
    // The default image serves both while loading and on failure.
    options.placeholder(defaultImageId).error(defaultImageId)
    if (isCorner) {
        options.transform(GlideRoundTransform(context, 3))
    }
    Glide.with(context).load(url).apply(options).into(this)
}

/**
 * 如果这两个参数传 -1 默认按照图片实际大小加载
 */
fun ImageView.loadImage2(url: String?, defaultImageId: Int = 0, width: Int = -1, height: Int = -1, isCorner: Boolean = false) {
    val options = RequestOptions()
    if (width != -1 && height != -1) {
        options.override(width, height)
    }
    // No placeholder is set here; zero means no error image.
    if (defaultImageId != 0)
        options.error(defaultImageId)
    if (isCorner) {
        options.transform(GlideRoundTransform(context, 3))
    }
    // Caches both the source data and the transformed result on disk.
    options.diskCacheStrategy(DiskCacheStrategy.ALL)
    Glide.with(context).load(url).apply(options).into(this)
}

/**
 * On a top-level function this locks the file's class, so calls to showImg and showImg2 never
 * overlap.
 */
@Synchronized
fun ImageView.showImg(url: String, loadImg: LoadImage?, updateCache: Boolean = false) {
    val imgName: String
    val image: Bitmap?
    val imageFile: File?
    val imgEar = url == "https://www.acme.example/bookmark/img.ico"
    if(imgEar){
        loadImg?.onDone()
        return
    }
    // If the key exists but its bitmap was reclaimed, the disk is skipped and control falls
    // through to the network download.
    if (imageCache?.containsKey(url)!!) {
        image = imageCache?.get(url)?.get()
        if (image != null) {
            setImageBitmap(image)
            return
        }
    } else {
        val startPoint = url.indexOf("/") + 1
        val suffix = url.substring(startPoint).replace("/", "_")
        val domain = url.getDomainStr().replace(".", "acme")
        imgName = domain + suffix
        imageFile = File(ImgFile)
        // A linear scan of the directory for an exact name match; a null listing, such as a
        // missing directory, goes straight to the network.
        val listFiles = imageFile.listFiles()
        var i = 0
        if (listFiles != null) {
            while (i < listFiles.size) {
                if (imgName == listFiles[i].name) {
                    break
                }
                i++
            }
            if (i < listFiles.size) {
                image = BitmapFactory.decodeFile("$ImgFile/$imgName")
                if (image != null) {
                    imageCache?.put(url, SoftReference(image))
                    if (imageCache?.containsKey(url) == true) {
                        val bitmap = imageCache?.get(url)?.get()
                        if (bitmap != null) {
                            setImageBitmap(bitmap)
                        }
                    }
                    // The stale file is still shown first; the refresh only rewrites disk for
                    // later loads.
                    if (updateCache) {
                        if (ContextUtils.netAvailable(context)) {
                            updateImageCache(url)
                        }
                    }
                } else {
                    loadImg?.onDone()
                }
                // Returns once the file is found, even when decoding failed, so no network fetch
                // is tried.
                return
            }
        }
    }
    // Without a network the call ends silently and the callback is not told done.
    if (ContextUtils.netAvailable(context)) {
        object : Thread() {
            override fun run() {
                // A failed fetch gives no stream and so no bitmap (the host JVM's decoder throws on null).
                val bitmap = url.getStreamFromURL()?.use { BitmapFactory.decodeStream(it) }
                // The entry is stored even when decoding returned null. The map is only touched on
                // the UI thread, and setImageBitmap must run there too, so both are posted.
                post {
                    imageCache?.put(url, SoftReference(bitmap))
                    setImageBitmap(bitmap)
                }
                // File writing stays on the background thread; only the map update and view change
                // are posted.
                val dir = File(ImgFile)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val img = File("${ImgFile}/${
                    url.getDomainStr().replace(".", "acme")
                }" +
                    url.substring(url.indexOf("/") + 1).replace("/", "_")
                )
                // A name resolving outside ImgFile is not written and no callback is made.
                if (!isInImgDir(img)) {
                    return
                }
                if (!img.exists()) {
                    try {
                        img.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        post {
                            loadImg?.onDone()
                        }
                    }
                }
                try {
                    FileOutputStream(img).use { out ->
                        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    post {
                        loadImg?.onDone()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    post {
                        loadImg?.onDone()
                    }
                }
            }
        }.start()

    }
}

@Synchronized
fun ImageView.showImg2(url: String, loadImg: LoadImage?, updateCache: Boolean = false) {
    if(url == "https://www.acme.example/bookmark/img.ico"){
        loadImg?.onDone()
        return
    }
    // Returns true whenever the key exists, even if its bitmap was reclaimed, in which case the
    // view is left unchanged and neither disk nor network is tried.
    if(loadWithCache(this, url)) {
        return
    }

    if(loadWithLocal(this, url)) {
        return
    }
    loadWithNetWork(this, url, loadImg)
}

private fun loadWithCache(view: ImageView, url: String): Boolean {
    var retFlag = false
    if (imageCache?.containsKey(url)!!) {
        val image = imageCache?.get(url)?.get()
        if (image != null) {
            view.setImageBitmap(image)
        }
        retFlag = true
    }
    return retFlag
}

private fun loadWithLocal(view: ImageView, url: String): Boolean {
    var retFlag = false
    // The cheap bounds-only check runs before the full decode.
    if (isInImgDir(File(getBitmapPath(url))) && isImageFile(getBitmapPath(url))) {
        BitmapFactory.decodeFile(getBitmapPath(url))?.let {
            view.setImageBitmap(it)
            retFlag = true
        }
    }
    return retFlag
}

private fun isImageFile(filePath: String): Boolean {
    return try {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        //通过这个bitmap获取图片的宽和高
        BitmapFactory.decodeFile(filePath, options)
        // Bounds decoding returns no bitmap but fills outWidth; a missing or undecodable file
        // leaves it at -1.
        options.outWidth != -1
    } catch (e: Exception) {
        false
    }
}

private fun loadWithNetWork(element: ImageView, url: String, loadImg: LoadImage?) {
    logTagged("loadWithNetWork", "url:$url")
    val ctx = element.context
    val target = object : SimpleTarget<Bitmap>() {
        // Glide delivers this on the main thread, so the view, the map and the file write all
        // happen there.
        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
            if (bitmap != null) {
                element.setImageBitmap(bitmap)
                imageCache?.put(url, SoftReference(bitmap))
                saveToFile(bitmap)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            logTagged("loadWithNetWork", "onLoadFailed:$errorDrawable")
            loadImg?.onDone()
        }

        // The directory is not created here; if it is missing the stream fails with
        // FileNotFoundException, an IOException, which is caught and printed.
        private fun saveToFile(bitmap: Bitmap) {
            val file = File(getBitmapPath(url))
            if (!isInImgDir(file)) {
                return
            }
            try {
                BufferedOutputStream(FileOutputStream(file)).use { bos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                    bos.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    Glide.with(ctx).asBitmap().load(url).into(target)
}

/**
 * 把bitmap保存到本地
 * @param path 保存路径
 * @param name 图片名字
 */
fun Bitmap.sava2local(path: String, name: String) {
    // Any existing file is deleted first; an error opening the stream propagates, while errors in
    // compress are swallowed.
    val filePic: File?
    filePic = File(path, name)
    if (filePic.exists()) {
        filePic.delete()
    }
    val fos = FileOutputStream(filePic)
    try {
        filePic.createNewFile()
        this.compress(Bitmap.CompressFormat.PNG, 100, fos)
    } catch (e: Exception) {

    } finally {
        fos.flush()
        fos.close()
    }
}

/**
 * 把bytebuffer保存到本地
 * @param path 保存路径
 * @param name 图片名字
 */
@Throws(IOException::class)
fun ByteBuffer.save2Local(path: String, name: String) {
    // Opened without append, then writes from the buffer's current position and advances it.
    val filePic: File?
    filePic = File(path, name)
    if (filePic.exists()) {
        filePic.delete()
    }
    var inChannel : FileChannel?= null
    try {
        inChannel = FileOutputStream(filePic, false).channel
        inChannel.write(this)
    } finally {
        inChannel?.close()
    }
}

/**
 * 把bitmap保存到本地
 * @param path 保存路径
 */
@Throws(IOException::class)
fun Bitmap.sava2local(path: String): Boolean {
    // Returns compress's result, or false if it throws; opening the stream can still throw.
    val filePic: File?
    filePic = File(path)
    if (filePic.exists()) {
        filePic.delete()
    }
    val fos = FileOutputStream(filePic)
    return try {
        filePic.createNewFile()
        this.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    } catch (e: Exception) {
        false
    } finally {
        fos.flush()
        fos.close()
    }
}

fun generateDrawable(color: Int, cornerRadius: Float = 0f) : Drawable {
    val drawable = GradientDrawable()
    drawable.cornerRadius = cornerRadius
    drawable.setColor(color)
    // A fixed 999x999 size gives the drawable an intrinsic size, so bitmap() can render it.
    drawable.setSize(999, 999)
    return drawable
}

fun generateStrokeDrawable(color: Int, cornerRadius : Float = 0f, strokeW: Int, strokeColor: Int) : Drawable {
    val drawable = GradientDrawable()
    drawable.cornerRadius = cornerRadius
    drawable.setColor(color)
    drawable.setSize(999, 999)
    // strokeW is a width in pixels.
    drawable.setStroke(strokeW, strokeColor)
    return drawable
}

fun Bitmap.getRoundedCornerBitmap(round: Float = 6f): Bitmap {
    // ARGB_8888 is needed so the cut-off corners can be transparent.
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    val rect = Rect(0, 0, width, height)
    val rectF = RectF(rect)
    paint.isAntiAlias = true
    canvas.drawARGB(0, 0, 0, 0)
    paint.color = Color.RED
    canvas.drawRoundRect(rectF, round, round, paint)
    // SRC_IN keeps the source pixels only where the rounded rectangle was drawn; the red colour
    // only supplies alpha for the mask.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, rect, rect, paint)
    return output
}

/**
 * The extension with the same parameters compiles to the same JVM signature, so this one needs a
 * distinct JVM name.
 */
@JvmName("sava2localOf")
fun sava2local(bitmap: Bitmap, path: String, name: String) = bitmap.sava2local(path, name)
