package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.WebData

/**
 * Lists the pages of a tab (title, or address when untitled) at the bottom of the screen; a tap
 * hands that page's address to [onPageClick] and closes the list.
 */
class ShowTabPages(
    context: Context,
    private val pages: List<WebData>?,
    private val onPageClick: (String) -> Unit
) : Dialog(context, R.style.commonDialog) {

    override fun show() {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        pages?.filter { !it.isHome && !it.url.isNullOrEmpty() }?.forEach { page ->
            list.addView(TextView(context).apply {
                text = if (page.title.isNullOrEmpty()) page.url else page.title
                maxLines = 1
                setPadding(48, 36, 48, 36)
                setOnClickListener {
                    onPageClick(page.url!!)
                    dismiss()
                }
            })
        }
        setContentView(ScrollView(context).apply {
            setBackgroundColor(context.resources.getColor(R.color.white))
            addView(list)
        })
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        super.show()
    }
}
