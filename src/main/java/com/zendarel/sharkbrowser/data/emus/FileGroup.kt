/*
 * Lists the file categories, each with a display name, an icon resource and the file suffixes that
 * belong to it. The suffixes have no leading dot and their case is mixed, so a comparison that
 * respects case would miss "wmf" against "WMF".
 */
package com.zendarel.sharkbrowser.data.emus

import com.zendarel.sharkbrowser.R

/**
 * 说明:文件分裂组
 *
 */
enum class FileGroup(val groupName:String,val icon:Int,val suffixs: Array<String>) {
    /**
     * The first six groups have icon 0 and no suffixes, so no extension ever matches them.
     */
    DOWNLOADING("下载中",0, emptyArray()),
    PRIVACY("私密空间",0, emptyArray()),
    TRASH("回收站",0, emptyArray()),
    COMPRESS("解压缩",0, emptyArray()),
    PICTURE_OPTIMIZE("图片优化",0, emptyArray()),
    VIDEO_CLIP("视频剪辑",0, emptyArray()),
    /**
     * DOWNLOAD has an icon but no suffixes.
     */
    DOWNLOAD("最近下载",R.drawable.icon_file_type_download, emptyArray()),
    PICTURE("图片",R.drawable.icon_file_type_image, arrayOf(
            "bmp",
            "jpg",
            "png",
            "tif",
            "gif",
            "pcx",
            "tga",
            "exif",
            "fpx",
            "svg",
            "psd",
            "cdr",
            "pcd",
            "dxf",
            "ufo",
            "eps",
            "ai",
            "raw",
            "WMF",
            "webp"
        )
    ),
    /**
     * MEDIA holds both video and audio formats, e.g. mp4 and mp3.
     */
    MEDIA("视频音频",R.drawable.icon_file_type_video, arrayOf(
            "mp4",
            "3gp",
            "m3u8",
            "mov",
            "m4a",
            "3g2",
            "mj2",
            "m4v",
            "avi",
            "mp3",
            "cd",
            "wave",
            "AIFF",
            "WMA",
            "MIDI",
            "APE"
        )
    ),
    DOCUMENT("文档",R.drawable.icon_file_type_document, arrayOf(
            "txt",
            "doc",
            "ppt",
            "xls",
            "pdf",
            "chm",
            "pdg",
            "docx",
            "xlsx",
            "pptx"
        )
    ),
    COMPRESSED("压缩包",R.drawable.icon_file_type_compress, arrayOf(
            "rar",
            "zip"
        )
    ),
    /**
     * OTHER has no suffixes of its own.
     */
    OTHER("其他",R.drawable.icon_file_type_other, emptyArray()),
}
