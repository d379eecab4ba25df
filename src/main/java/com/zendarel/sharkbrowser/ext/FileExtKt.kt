/*
 * Extension helpers for files and paths: saving an HTTP response body or a Glide-loaded image to
 * disk, summing and recursively deleting directory trees, reading a path's extension, starting an
 * APK install, and resolving a content Uri to a MediaStore file path. Most failures are caught and
 * printed with printStackTrace, which leaves a false, zero or partial result instead of an
 * exception. The @JvmName functions at the end repeat four extensions as plain functions so Java
 * can call them under distinct names.
 */
package com.zendarel.sharkbrowser.ext

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.calsavik.ext.logTagged
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.buffer
import okio.sink
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream


/**
 * Returns false instead of throwing when the path is null, the parent directory is missing or
 * reading or writing fails. An existing file is overwritten from the start. The inner finally
 * closes the sink even when writeAll fails, and the outer catch then turns the error into false.
 */
fun ResponseBody.writeToFile(path: String?): Boolean {
    try {
        val destinationFile = File(path)
        if (!destinationFile.exists()) {
            destinationFile.createNewFile()
        }
        val buffer: BufferedSink = destinationFile.sink().buffer()
        try {
            buffer.writeAll(source())
        } finally {
            buffer.close()
        }
        logTagged("filemanage", "writeToFile->$path")
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }

}

/**
 * 获取文件名字，去掉路径和后缀
 */
fun String.fileNameWithoutExtension():String{
    // Example: "/a/b.txt" gives "b".
    return substringAfterLast("/").substringBeforeLast(".")
}

/**
 * 判断file是否为apk包
 */
fun File.isApkFile():Boolean{
    if (!exists()) {
        return false
    }
    // The test is case-sensitive, so "app.APK" gives false, while installApk accepts any case; an
    // existing directory whose name ends in .apk gives true.
    return absolutePath.toString().endsWith(".apk")
}

/**
 * 获取目录文件大小
 */
fun File.totalSize():Long{
    var size = 0L
    try {
        // On a plain file or an unreadable directory listFiles gives null. The resulting exception
        // is caught and the size so far is returned, so a plain file gives 0, not its length, and
        // an unreadable subdirectory adds 0.
        val fileList = this.listFiles()
        for (i in fileList.indices) {
            size = if (fileList[i].isDirectory) {
                size + fileList[i].totalSize()
            } else {
                size + fileList[i].length()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return size
}

/**
 * 删除文件
 */
fun File.delete(){
    if (!exists()) return
    // Calls the member File.delete, because a member always wins over an extension with the same
    // signature; the call does not recurse, and its result is ignored.
    delete()
}

/**
 * 递归删除目录下的所有文件及子目录下所有文件
 */
fun File.deleteAll(){
    // 如果dir对应的文件不存在，或者不是一个目录，则退出  
    if (!this.exists() || !this.isDirectory) {
        return
    }
    for (file in this.listFiles()) {
        if (file.isFile) {
            file.delete()
        } else if (file.isDirectory) {
            //递归删除目录中的子目录下  
            file.deleteAll()
        }
    }
    // The directory is removed last because File.delete only removes an empty directory; a child
    // that fails to delete leaves it in place without an error.
    this.delete()
}

/**
 * 获取文件后缀名
 */
fun String.extensionFromFilePath():String {
    // The extension of the last path segment: "/a.b/photo.jpg" gives "jpg", a name whose only dot is
    // its first character gives "".
    val nameStart = lastIndexOf("/") + 1
    var endIndex = lastIndexOf(".")
    // The dot must come after the start of the last segment: for "/a.b/photo" the last dot is at 2
    // and the name starts at 5, so the result is "".
    return if(endIndex > nameStart) {
        var result = substring(endIndex + 1)
        if (result.contains("/")) {
            val index = result.indexOf("/")
            result = result.substring(0, index)
        }
        result
    }
    else ""
}

/**
 * 安装Apk
 */
fun File.installApk(context: Context) {
    // The extension check ignores case, so "setup.APK" is accepted.
    if (!exists() || !name.extensionFromFilePath().equals("apk", true)) {
        return
    }
    val intent = Intent(Intent.ACTION_VIEW)
    // Required when context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val packageName = context.packageName
        val uri = FileProvider.getUriForFile(context, packageName + ".fileProvider",
            this)
        // Lets the package installer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
    } else {
        intent.setDataAndType(Uri.parse("file://" + absolutePath),
            "application/vnd.android.package-archive")
    }
    context.startActivity(intent)
}

@SuppressLint("CheckResult")
fun Context.loadWithNetWork(url: String, path: String) {
    // Glide loads asynchronously and the write happens later in onResourceReady. A failed load is
    // dropped silently, and the caller hears of neither outcome.
    Glide.with(this)
        .asBitmap()
        .load(url)
        .into(object : SimpleTarget<Bitmap>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                if (resource != null) {
                    saveBitmap(resource)
                }
            }

            // 以PNG格式写入path
            private fun saveBitmap(resource: Bitmap) {
                try {
                    val bos = BufferedOutputStream(FileOutputStream(File(path)))
                    try {
                        // PNG is lossless, so the quality value 100 has no effect; any existing
                        // file at path is replaced.
                        resource.compress(Bitmap.CompressFormat.PNG, 100, bos)
                        bos.flush()
                    } finally {
                        bos.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
}

fun Context.getRealPathFromUri(contentUri: Uri): String {
    var cursor: Cursor? = null
    return try {
        // Requests only the DATA column, the file path MediaStore keeps for the item.
        val projection = arrayOf<String>(MediaStore.Images.Media.DATA)
        cursor = contentResolver.query(contentUri, projection, null, null, null)
        // The result stays "" when the query returns no cursor, no columns or no rows.
        var res = "";
        if(cursor != null){
            if(cursor.columnCount > 0 && cursor.moveToFirst()){
                // Throws if the cursor lacks DATA; the finally below still closes the cursor.
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                res = cursor.getString(column_index)
            }
        }
        res
    }finally {
        cursor?.close()
    }
}

fun String?.equlasPath(targetPath: String?):Boolean{
    if(targetPath == null) return false
    // File(...).path only tidies separators, so "/a//b/" and "/a/b" compare equal, but ".." and
    // symbolic links are not resolved.
    val targetRealPath = File(targetPath).path
    // Both paths null also gives false.
    if(this == null) return false
    val sourceRealPath = File(this).path
    return targetRealPath == sourceRealPath
}

@JvmName("deleteAllOf")
fun deleteAll(file: File) = file.deleteAll()

@JvmName("equlasPathOf")
fun equlasPath(sourcePath: String?, targetPath: String?): Boolean = sourcePath.equlasPath(targetPath)

@JvmName("writeToFileOf")
fun writeToFile(responseBody: ResponseBody, path: String?): Boolean = responseBody.writeToFile(path)

@JvmName("isApkFileOf")
fun isApkFile(file: File): Boolean = file.isApkFile()
