/*
 * Feeds a RecyclerView list of SearchBean rows by choosing one of three row layouts for each item
 * and filling in its text, icon and go button. getItemViewType and onBind sort items by the same
 * rule: a null or empty url gives a keyword row, a keyword equal to the copyLinkPromptMessage
 * string gives a clipboard row, and any other url gives a link row. For link rows, the userType
 * given to the constructor decides how the row is filled. Tapping a go button passes a string to
 * the OnClickCallback set through setOnClickCallback, and taps do nothing until one is set.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.ext.isSpecialChar
import com.zendarel.sharkbrowser.widget.GlideRoundTransform

import java.net.URLDecoder
import java.util.Random

/**
 * userType is compared only with TYPE_USER_1 and TYPE_USER_2 in onBind, so for any other value
 * this adapter sets no text, icon or listener on link rows.
 */
class SearchKeywordAndHistoryAdapter(private val mContext: Context, mDatas: MutableList<SearchBean>, private var userType: Int) : CommonRecyclerAdapter<SearchBean>(mContext, mDatas) {

    /**
     * It is read with ?. at tap time, so a callback set after binding still takes effect.
     */
    private var mCallback: OnClickCallback? = null

    private val TYPE_LAYOUT_1 = -101 // 搜索关键词和搜索历史
    private val TYPE_LAYOUT_2 = -102 // 剪贴板
    private val TYPE_LAYOUT_3 = -103 // 网址

    private val TYPE_USER_1 = -1001 //书签选择历史记录
    private val TYPE_USER_2 = -1002 //书签选择书签

    /**
     * The argument is the raw keyword for keyword rows, the stored url for clipboard rows and the
     * decoded url for link rows.
     */
    interface OnClickCallback {
        fun onClick2(value: String)
    }

    /**
     * nextInt(3) returns 0..2, so adding 1 gives 1..3 and every branch below can run; for example,
     * a draw of 1 gives 2 and selects homebookmark2. The method returns a colour resource id, so
     * callers resolve it with getColor, and each rebind can pick a different colour.
     */
    private fun getTextTitleColor(): Int{
        val nextInt = Random().nextInt(3)+1
        var textTitleColor = R.color.homebookmark1
        when (nextInt) {
            1 -> {
                textTitleColor = R.color.homebookmark1
            }
            2 -> {
                textTitleColor = R.color.homebookmark2
            }
            3 -> {
                textTitleColor = R.color.homebookmark3
            }
        }
        return textTitleColor
    }

    /**
     * It decodes as UTF-8, so "a+b" becomes "a b", and it returns the input unchanged when
     * decoding throws, for example on "50%off", where "%of" is not a hex escape.
     */
    private fun decodeOrRaw(value: String): String {
        return try {
            URLDecoder.decode(value, "utf-8")
        } catch (e: Exception) {
            value
        }
    }

    /**
     * When a header and footer are present, they take the first and last positions, so data
     * indexes shift by headerCount; with one header, position 3 reads datas[2].
     */
    override fun getItemViewType(position: Int): Int {
        if (headerCount != 0 && position == 0) {
            return TYPE_HEADER
        } else if (footerCount != 0 && position == itemCount - 1) {
            return TYPE_FOOTER
        }
        val danMuEntity = datas[position - headerCount]
        val url = danMuEntity.url
        // A null url and an empty url both mean a plain keyword or history entry.
        if (url == null) {
            return TYPE_LAYOUT_1
        } else if (url == ""){
            return TYPE_LAYOUT_1
        } else {
            val keyword = danMuEntity.keyword
            // Clipboard rows are recognised only by a keyword equal to the localized prompt text,
            // so the match depends on the current resources.
            return if (keyword == mContext.resources.getString(R.string.copyLinkPromptMessage)) {
                TYPE_LAYOUT_2
            } else {
                TYPE_LAYOUT_3
            }
        }
    }

    /**
     * Each layout type gets its own holder class, which lets the casts in onBind rely on the
     * layout that was inflated.
     */
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LAYOUT_1 -> {
                ViewHolder_1(mInflater!!.inflate(R.layout.item_search_keyword, parent, false))
            }
            TYPE_LAYOUT_2 -> {
                ViewHolder_2(mInflater!!.inflate(R.layout.item_search_copylink, parent, false))
            }
            TYPE_LAYOUT_3 -> {
                ViewHolder_3(mInflater!!.inflate(R.layout.item_searchlink_history, parent, false))
            }
            else -> {
                null!!
            }
        }
    }

    /**
     * The type is worked out again with the same rule as getItemViewType, so the two must stay in
     * step or the holder casts below throw ClassCastException.
     */
    override fun onBind(h: RecyclerView.ViewHolder?, realPosition: Int, entity: SearchBean) {
        var type: Int
        val url = entity.url
        type = if (url == null || url=="") {
            TYPE_LAYOUT_1
        } else {
            val keyword = entity.keyword
            if (keyword == mContext.getString(R.string.copyLinkPromptMessage)) {
                TYPE_LAYOUT_2
            } else {
                TYPE_LAYOUT_3
            }
        }
        when (type) {
            TYPE_LAYOUT_1 -> {
                val viewHolder = h as ViewHolder_1
                if (entity.keyword.isNotEmpty()) {
                    try {
                        // This decodes the same way as decodeOrRaw but also prints the stack trace
                        // when it falls back to the raw keyword.
                        viewHolder.itemView?.findViewById<TextView>(R.id.keyword)?.text = URLDecoder.decode(entity.keyword, "utf-8")
                    } catch (e: Exception) {
                        viewHolder.itemView?.findViewById<TextView>(R.id.keyword)?.text = entity.keyword;
                        e.printStackTrace()
                    }
                }
                viewHolder.itemView?.findViewById<ImageView>(R.id.gotoBtn)?.setOnClickListener {
                    // The keyword is passed exactly as stored, without decoding.
                    mCallback?.onClick2(entity.keyword)
                }
            }
            TYPE_LAYOUT_2 -> {
                val viewHolder = h as ViewHolder_2
                if (entity.keyword.isNotEmpty()) {
                    // In clipboard rows, the title line shows the url and the url line shows the
                    // prompt keyword.
                    viewHolder.itemView?.findViewById<TextView>(R.id.cp_titleView)!!.text = entity.url
                }
                viewHolder.itemView?.findViewById<TextView>(R.id.cp_urlView)!!.text = entity.keyword
                viewHolder.itemView?.findViewById<ImageView>(R.id.cp_gotoBtn)?.setOnClickListener {
                    // The url is passed as stored, without decoding.
                    mCallback?.onClick2(entity.url)
                }
            }
            TYPE_LAYOUT_3 -> {
                val viewHolder = h as ViewHolder_3
                // In history mode, a fixed webpage drawable takes the place of a favicon.
                if (userType == TYPE_USER_1) {
                    if (entity.url != null) {
                        try {
                            if (entity.url.isNotEmpty()) {
                                // All sets share one try; a malformed escape falls back to the raw
                                // text, so the url text and click listener are still set.
                                viewHolder.itemView.findViewById<TextView>(R.id.iv_titleView).text = decodeOrRaw(entity.keyword)
                                viewHolder.itemView.findViewById<TextView>(R.id.iv_urlView).text = entity.url
                                viewHolder.itemView.findViewById<ImageView>(R.id.iv_faviconView).setImageResource(R.drawable.icon_webpage)
                                viewHolder.itemView.findViewById<ImageView>(R.id.iv_gotoBtn).setOnClickListener {
                                    mCallback?.onClick2(decodeOrRaw(entity.url))
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (userType == TYPE_USER_2) {
                    if (entity.url != null) {
                        try {
                            if (entity.url.isNotEmpty()) {
                                viewHolder.itemView.findViewById<TextView>(R.id.iv_titleView).text = decodeOrRaw(entity.keyword)
                                viewHolder.itemView.findViewById<TextView>(R.id.iv_urlView).text = entity.url
                                viewHolder.itemView.findViewById<ImageView>(R.id.iv_gotoBtn).setOnClickListener {
                                    mCallback?.onClick2(decodeOrRaw(entity.url))
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Corners are rounded with GlideRoundTransform given 3, and
                    // DiskCacheStrategy.ALL caches both the source and the transformed image on
                    // disk.
                    val options = RequestOptions()
                            .transform(GlideRoundTransform(mContext, 3))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    var string = ""
                    // first character of the keyword that is not a special char, shown as a text icon
                    try {
                        // MyException exists only to leave forEach at the first character that
                        // isSpecialChar rejects, and the empty catch below absorbs it. If
                        // isSpecialChar accepts '#', then "#news" gives "n". An empty keyword, or
                        // one made only of special characters, leaves string empty and the badge
                        // blank.
                        entity.keyword.forEach {
                            if (!it.toString().isSpecialChar()) {
                                string = it.toString()
                                throw MyException()
                            }
                        }
                    } catch (e: Exception) {
                    }
                    if (entity.icon != null) {
                        // An icon equal to this exact URL is treated as having no usable favicon,
                        // so the letter badge is drawn and nothing is loaded.
                        if (entity.icon == "https://www.browser-bookmarks.example/bookmark/img.ico") {
                            (viewHolder?.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.background as GradientDrawable)
                                    .setColor(SharkApp.instance.resources.getColor(getTextTitleColor()))
                            viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.setVisibility(View.VISIBLE)
                            try {
                                // Decoding a single character can only turn '+' into a space or
                                // throw on a lone '%', and throwing falls back to the raw
                                // character.
                                viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.text = URLDecoder.decode(string, "utf-8")
                            } catch (e: Exception) {
                                viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.text = string
                                e.printStackTrace()
                            }
                        } else {
                            // The favicon is loaded into iv_faviconView with the options above,
                            // and the badge shows again only if the load fails.
                            Glide.with(SharkApp.instance)
                                    .load(entity.icon)
                                    .listener(object : RequestListener<Drawable> {
                                        // Returning true marks the failure as handled, so Glide
                                        // sets no error drawable and the coloured first-character
                                        // badge is shown instead.
                                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                            (viewHolder?.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.background as GradientDrawable)
                                                    .setColor(SharkApp.instance.resources.getColor(getTextTitleColor()))
                                            viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.setVisibility(View.VISIBLE)
                                            viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.text = string
                                            return true
                                        }

                                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                            // Returning false lets Glide put the loaded drawable
                                            // into the ImageView as usual.
                                            return false
                                        }

                                    })
                                    .apply(options)
                                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.iv_faviconView))
                            // This runs as soon as the request is queued, before any result
                            // arrives, so a failure that reports later can still turn the badge
                            // back on.
                            viewHolder?.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.setVisibility(View.GONE)
                        }
                    } else {
                        (viewHolder?.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.background as GradientDrawable)
                                .setColor(SharkApp.instance.resources.getColor(getTextTitleColor()))
                        // When there is no icon at all, the badge with a random colour and the
                        // first usable character is shown.
                        viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.setVisibility(View.VISIBLE)
                        viewHolder.itemView?.findViewById<TextView>(R.id.tv_dataTitle)?.text = string
                    }
                }
            }
        }
    }

    /**
     * These empty subclasses of Holder exist only so onBind can tell the three layouts apart
     * through its casts.
     */
    inner class ViewHolder_1(view: View) : Holder(view)
    inner class ViewHolder_2(view: View) : Holder(view)
    inner class ViewHolder_3(view: View) : Holder(view)

    /**
     * It is thrown only to stop the forEach over the keyword early.
     */
    class MyException : Exception()

    /**
     * A new callback replaces the earlier one, and rows already bound use it too, because their
     * listeners read mCallback when tapped.
     */
    fun setOnClickCallback(callback: OnClickCallback) {
        mCallback = callback;
    }
}
