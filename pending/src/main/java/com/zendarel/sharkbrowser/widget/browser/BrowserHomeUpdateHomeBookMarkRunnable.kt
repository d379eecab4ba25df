/*
 * A Runnable that hides the common home bookmark box on the home view when run; it must run on the
 * UI thread because it changes view visibility.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.zendarel.sharkbrowser.R

import kotlin.jvm.internal.Ref

class BrowserHomeUpdateHomeBookMarkRunnable(private val idRef: Ref.LongRef, private val extrasRef: Ref.ObjectRef<Bundle?>, private val nameRef: Ref.ObjectRef<String?>, private val home: BrowserHome) :
    Runnable {
    override fun run() {
        home.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox).visibility = View.GONE
    }

}
