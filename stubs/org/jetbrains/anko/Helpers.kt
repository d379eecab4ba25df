// Stand-in for the Anko commons library (not served by any registry): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}

inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id)

inline fun <reified T : View> Dialog.find(id: Int): T = findViewById(id)

/** The first child matching [predicate]; throws NoSuchElementException when none does. */
inline fun ViewGroup.firstChild(predicate: (View) -> Boolean): View {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (predicate(child)) return child
    }
    throw NoSuchElementException("No child view matches the predicate")
}

/** The first child matching [predicate], or null when none does. */
inline fun ViewGroup.firstChildOrNull(predicate: (View) -> Boolean): View? {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (predicate(child)) return child
    }
    return null
}
