/*
 * Unit of work that subclasses give an execute action and a name.
 */
package com.zendarel.sharkbrowser.module.novelreader

abstract class ReaderTask{
    abstract fun execute()
    abstract fun getName(): String
}
