package com.calsavik.library.novelreader

import com.calsavik.base.util.Md5Utils
import com.calsavik.library.novelreader.model.bean.CollBookBean
import java.io.File

object ReaderDatabaseManger {

    /** The shelf entry for a local text file: keyed by the md5Hex16 of its absolute path, the path kept in cover and author. */
    @JvmStatic
    fun convertCollBook(file: File, name: String): CollBookBean =
        CollBookBean(Md5Utils.md5Hex16(file.absolutePath), name, file.absolutePath, file.absolutePath)
}
