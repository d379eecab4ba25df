package com.zendarel.sharkbrowser.module.novelreader

/** The book details a catalogue page gives besides its chapters. */
abstract class CategoryParseCallBack {
    abstract fun getNovelAbstract(novelAbstract: String)

    abstract fun getNovelCover(cover: String)

    abstract fun getNovelType(type: String)
}
