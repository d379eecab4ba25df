/*
 * Builds a new BookmarkBean on each call, with only its title set to a fixed label.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.db.bean.BookmarkBean

private object BookListFolderFactory : () -> BookmarkBean {
    override fun invoke(): BookmarkBean = BookmarkBean().apply {
        this.title = "书签列表"
    }
}
