/*
 * On click, moves the given bookmarks into the folder held by moveFolderData, saves every change
 * in one transaction, then leaves edit mode and closes the selector.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao

internal class MoveBookmarksClickListener(private val moveFolderData: BookmarkFragment.MoveFolderData, private val folderSelecter: BookmarkFragment.BookmarkFolderSelecter, private val bookmarks: List<BookmarkBean>, private val dao: BookmarkBeanDao) : View.OnClickListener {
    override fun onClick(v: View?) {
        bookmarks.forEach { bookmark ->
            folderSelecter.fragment.getBookmarkAdapter()?.removeItem(bookmark)
            // Each bookmark points at the target folder's userWebID; only folders get a new level
            // one deeper than the target, so level 2 gives 3 and a null level gives 1.
            bookmark.folderID = (moveFolderData.folder.userWebID)
            if(bookmark.isFolder == true) {
                bookmark.folderLevel = (moveFolderData.folder.folderLevel ?: 0) + 1
            }
        }
        // One updateInTx saves all changed bookmarks after their adapter items were already
        // removed in the loop.
        dao.updateInTx(bookmarks.toList())
        folderSelecter.fragment.setEditMode(false)
        folderSelecter.dismiss()
    }

}
