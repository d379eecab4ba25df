/*
 * Binds news items into one of three row layouts, chosen from each item's image count and video
 * flag, in a list that may start with a header row and end with a footer row. getItemViewType maps
 * an adapter position to a layout type, onCreate inflates the matching holder, and onBind fills
 * it. onBind works out the same type again from the item, so its cast has to match the holder that
 * onCreate built. Before filling a row, onBind looks up the seen-news table by title so stories
 * already opened get a dimmer title, and every bind picks day or night colours from
 * BrowserHelper.isNightMode().
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import com.zendarel.sharkbrowser.db.dao.SeenNewsBeanDao
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.loadImageWithDefault
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import kotlinx.android.synthetic.main.item_news_img_1.view.*
import kotlinx.android.synthetic.main.item_news_img_3.view.*
import kotlinx.android.synthetic.main.item_news_video.view.*
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * The context is kept for string resources and dp-to-px sizes, while the list goes to
 * NewsRecyclerAdapter and is read back here as datas.
 */
class NewsAdapter(private val context: Context, mDatas: MutableList<NewsRetBean.NewsListBean>) :
    NewsRecyclerAdapter<NewsRetBean.NewsListBean>(context, mDatas) {

    /**
     * Layout codes returned by getItemViewType and matched in onCreate and onBind; the three
     * values are negative and distinct from one another.
     */
    private val viewTypeImage1 = -101
    private val viewTypeImage3 = -103
    private val viewTypeVideo = -104


    /**
     * The header test runs first and the footer test second, so only the rows between them index
     * into datas.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            headerCount != 0 && position == 0 -> {
                NewsRecyclerAdapter.headerType
            }
            getFooterCount() != 0 && position == itemCount - 1 -> {
                NewsRecyclerAdapter.footerType
            }
            else -> {
                // The header offset is removed before indexing, e.g. with one header, position 3
                // reads datas[2].
                val realPosition = position - headerCount
                when {
                    // Image count is checked before the video flag, so an item with four images
                    // and videoNews "1" still gets the three-image layout.
                    datas[realPosition].imagesList?.size!! >= 3 -> {
                        viewTypeImage3
                    }
                    //存在视频
                    datas[realPosition].videoNews == "1" -> {
                        viewTypeVideo
                    }
                    else -> {
                        viewTypeImage1
                    }
                }
            }
        }
    }

    /**
     * Each row is inflated against the parent for layout params but not attached (false), because
     * RecyclerView attaches the row itself.
     */
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            viewTypeImage1 -> {
                ViewHolder_1(getMInflater()!!.inflate(R.layout.item_news_img_1, parent, false))
            }
            viewTypeImage3 -> {
                ViewHolder_3(getMInflater()!!.inflate(R.layout.item_news_img_3, parent, false))
            }
            viewTypeVideo -> {
                ViewHolder_video(getMInflater()!!.inflate(R.layout.item_news_video, parent, false))
            }
            else -> {
                null!!
            }
        }
    }

    /**
     * 默认类型
     */
    internal inner class ViewHolder_1(view: View) : NewsRecyclerAdapter.Holder(view)

    /**
     * 3张图片类型
     */
    internal inner class ViewHolder_3(view: View) : NewsRecyclerAdapter.Holder(view)

    /**
     * 视频类型
     */
    internal inner class ViewHolder_video(view: View) : NewsRecyclerAdapter.Holder(view)

    /**
     * Fills a holder for one item; the work is split by layout, and every branch sets visibility,
     * colours and alpha in both directions because holders are reused for other items.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: NewsRetBean.NewsListBean) {

        //标记是否点击过该新闻
        val seenNewsBean =
            DBManager.daoSession!!.seenNewsBeanDao.queryBuilder().where(SeenNewsBeanDao.Properties.Title.eq(data.title))
                .list()
        /**
         * A story counts as seen when at least one seen-news row has exactly the same title, so
         * two stories sharing a title both show as seen.
         */
        val isSeen = seenNewsBean.size > 0

        /**
         * Repeats the rules of getItemViewType on the item itself; the casts below only succeed
         * while both places choose the same type for the same data.
         */
        val viewType = when {
            data.imagesList?.size!! >= 3 -> {
                viewTypeImage3
            }
            data.videoNews == "1" -> {
                viewTypeVideo
            }
            else -> {
                viewTypeImage1
            }
        }

        when (viewType) {
            viewTypeImage1 -> {
                //一张图片
                val viewHolder1 = viewHolder as ViewHolder_1
                // With no image the picture is hidden, and it is made visible again when an image
                // exists.
                if (data.imagesList.isEmpty()) {
                    viewHolder1.itemView.image_type_1.visibility = View.GONE
                } else {
                    viewHolder1.itemView.image_type_1.visibility = View.VISIBLE
                    // Loads the first image at 120x90 dp, with the default drawable shown until it
                    // loads or if it fails.
                    viewHolder1.itemView.image_type_1.loadImageWithDefault(
                        data.imagesList[0].imgPath,
                        R.drawable.image_default,
                        width = dpToPx(context, 120),
                        height = dpToPx(context, 90)
                    )
                }

                viewHolder1.itemView.title_type_1.text = data.title

                //夜间/日间模式
                if (BrowserHelper.isNightMode()) {
                    //夜间模式
                    viewHolder1.itemView?.img_1_bg?.setBackgroundColor(Color.parseColor("#202020"))

                    // The eight-digit colour strings carry alpha in the first pair, so a seen
                    // title is drawn as a translucent colour instead of the solid unseen one.
                    if (isSeen) {
                        //浏览过的文字变色
                        viewHolder1.itemView.title_type_1.setTextColor(Color.parseColor("#60343842"))
                    } else {
                        viewHolder1.itemView?.title_type_1?.setTextColor(Color.parseColor("#666666"))
                    }

                    viewHolder1.itemView?.source_type_1?.setTextColor(Color.parseColor("#40666666"))
                    viewHolder1.itemView?.bottomDividerImgOne?.setBackgroundColor(Color.parseColor("#303030"))
                    // Night mode dims the picture to 0.6 alpha, and day mode sets 1f again so a
                    // recycled holder does not keep the dimmed value.
                    viewHolder1.itemView?.image_type_1?.alpha = 0.6f
                } else {
                    //日间模式
                    viewHolder1.itemView?.img_1_bg?.setBackgroundResource(R.drawable.bg_news_press)

                    if (isSeen) {
                        //浏览过的文字变色
                        viewHolder1.itemView.title_type_1.setTextColor(Color.parseColor("#60343842"))
                    } else {
                        viewHolder1.itemView?.title_type_1?.setTextColor(Color.parseColor("#333333"))
                    }

                    viewHolder1.itemView?.source_type_1?.setTextColor(Color.parseColor("#40343842"))
                    viewHolder1.itemView?.bottomDividerImgOne?.setBackgroundColor(Color.parseColor("#e8e8e8"))
                    viewHolder1.itemView?.image_type_1?.alpha = 1f
                }

                // Only one tag is shown, checked in the order hot, then ad (videoNews), then
                // recommend; an item flagged both hot and recommend shows only the hot tag.
                if (data.hotNews != null && data.hotNews == "1") {
                    //热点
                    viewHolder1.itemView.tagText_type_1.text = context.resources.getString(R.string.hot)
                    viewHolder1.itemView.tagText_type_1.visibility = View.VISIBLE
                } else if (data.videoNews != null && data.videoNews == "1") {
                    //广告
                    viewHolder1.itemView.tagText_type_1.text = context.resources.getString(R.string.ad)
                    viewHolder1.itemView.tagText_type_1.visibility = View.VISIBLE
                } else if (data.recommondNews != null && data.recommondNews == "1") {
                    //推荐
                    viewHolder1.itemView.tagText_type_1.text = context.resources.getString(R.string.recommend)
                    viewHolder1.itemView.tagText_type_1.visibility = View.VISIBLE
                } else {
                    // Hiding the tag here clears a tag left by the item this holder showed before.
                    viewHolder1.itemView.tagText_type_1.visibility = View.GONE
                }
                viewHolder1.itemView.source_type_1.text = data.source
            }
            viewTypeVideo -> {
                val viewHolderVideo = viewHolder as ViewHolder_video
                if (data.imagesList.isEmpty()) {
                    viewHolderVideo.itemView.coverImage.visibility = View.GONE
                } else {
                    viewHolderVideo.itemView.coverImage.visibility = View.VISIBLE
                    // Unlike the image layouts, the cover is loaded without width and height
                    // arguments.
                    viewHolderVideo.itemView.coverImage.loadImageWithDefault(data.imagesList[0].imgPath, R.drawable.image_default)
                }

                // Title and source are set before the colour block, so they are filled whatever
                // the mode.
                viewHolderVideo.itemView.video_title.text = data.title
                viewHolderVideo.itemView.sourceName.text = data.source

                //夜间/日间模式
                if (BrowserHelper.isNightMode()) {
                    //夜间模式
                    viewHolderVideo.itemView.video_title.setTextColor(Color.parseColor("#666666"))
                    viewHolderVideo.itemView?.sourceName?.setTextColor(Color.parseColor("#40666666"))
                    viewHolderVideo.itemView?.bg?.setBackgroundColor(Color.parseColor("#202020"))
                    viewHolderVideo.itemView?.bottomDividerVideo?.setBackgroundColor(Color.parseColor("#303030"))
                    viewHolderVideo.itemView?.coverImage?.alpha = 0.6f
                    viewHolderVideo.itemView?.playBtn?.alpha = 0.6f
                } else {
                    //日间模式
                    viewHolderVideo.itemView.video_title.setTextColor(Color.parseColor("#f6f6f6"))
                    viewHolderVideo.itemView?.sourceName?.setTextColor(Color.parseColor("#40343842"))
                    viewHolderVideo.itemView.bg.setBackgroundColor(Color.parseColor("#ffffff"))
                    viewHolderVideo.itemView?.bottomDividerVideo?.setBackgroundColor(Color.parseColor("#e8e8e8"))
                    viewHolderVideo.itemView?.coverImage?.alpha = 1f
                    viewHolderVideo.itemView?.playBtn?.alpha = 1f
                }

                // An empty duration hides the label.
                if (!TextUtils.isEmpty(data.video.duration)) {
                    // The duration string is taken as whole seconds and turned into milliseconds
                    // for the formatter, e.g. "95" becomes 95000.
                    val duration = data.video.duration.toLong() * 1000
                    if (duration != 0L) {
                        // Formatting elapsed milliseconds as a date in GMT keeps the local zone
                        // offset out of the result: 95000 prints "01:35", whereas in a +05:30 zone
                        // without this line it would print "31:35".
                        val videoDuration = SimpleDateFormat("mm:ss")
                        videoDuration.timeZone = TimeZone.getTimeZone("GMT+00:00")
                        viewHolderVideo.itemView.video_duration.text = "${videoDuration.format(duration)}"
                        viewHolderVideo.itemView.video_duration.visibility = View.VISIBLE
                    } else {
                        // A duration of "0" hides the label the same way an empty string does.
                        viewHolderVideo.itemView.video_duration.visibility = View.GONE
                    }
                } else {
                    viewHolderVideo.itemView.video_duration.visibility = View.GONE
                }
            }
            viewTypeImage3 -> {
                //三张图片
                val viewHolder3 = viewHolder as ViewHolder_3

                // The first two slots index entries 0 and 1 directly, so this branch relies on the
                // list holding at least two images.
                viewHolder3.itemView.image_1.loadImageWithDefault(
                    data.imagesList[0].imgPath,
                    R.drawable.image_default,
                    width = dpToPx(context, 120),
                    height = dpToPx(context, 90)
                )

                viewHolder3.itemView.image_2.loadImageWithDefault(
                    data.imagesList[1].imgPath,
                    R.drawable.image_default,
                    width = dpToPx(context, 120),
                    height = dpToPx(context, 90)
                )

                // With exactly two images the third slot is made INVISIBLE rather than GONE, so it
                // keeps its space and the first two stay at the same size and position.
                if (data.imagesList.size == 2) {
                    viewHolder3.itemView.image_3.visibility = View.INVISIBLE
                } else {
                    viewHolder3.itemView.image_3.loadImageWithDefault(
                        data.imagesList[2].imgPath,
                        R.drawable.image_default,
                        width = dpToPx(context, 120),
                        height = dpToPx(context, 90)
                    )
                    // Set VISIBLE again after loading, since a recycled holder may have hidden
                    // this slot earlier.
                    viewHolder3.itemView.image_3.visibility = View.VISIBLE
                }
                viewHolder3.itemView.title.text = data.title

                //夜间/日间模式
                if (BrowserHelper.isNightMode()) {
                    //夜间
                    viewHolder3.itemView?.img_3_bg?.setBackgroundColor(Color.parseColor("#202020"))

                    // Seen titles use the same translucent colour as the single-image layout, and
                    // unseen titles use the colour for the current mode.
                    if (isSeen) {
                        viewHolder3.itemView?.title?.setTextColor(Color.parseColor("#60343842"))
                    } else {
                        viewHolder3.itemView?.title?.setTextColor(Color.parseColor("#666666"))
                    }

                    viewHolder3.itemView?.source?.setTextColor(Color.parseColor("#40666666"))
                    viewHolder3.itemView?.bottomDividerImgThree?.setBackgroundColor(Color.parseColor("#303030"))
                    // All three slots are dimmed together, including a hidden third slot, so a
                    // later item that shows it gets the right alpha.
                    viewHolder3.itemView?.image_1?.alpha = 0.6f
                    viewHolder3.itemView?.image_2?.alpha = 0.6f
                    viewHolder3.itemView?.image_3?.alpha = 0.6f
                } else {
                    //日间
                    viewHolder3.itemView?.img_3_bg?.setBackgroundResource(R.drawable.bg_news_press)

                    if (isSeen) {
                        viewHolder3.itemView?.title?.setTextColor(Color.parseColor("#60343842"))
                    } else {
                        viewHolder3.itemView?.title?.setTextColor(Color.parseColor("#333333"))
                    }

                    viewHolder3.itemView?.source?.setTextColor(Color.parseColor("#40343842"))
                    viewHolder3.itemView?.bottomDividerImgThree?.setBackgroundColor(Color.parseColor("#e8e8e8"))
                    viewHolder3.itemView?.image_1?.alpha = 1f
                    viewHolder3.itemView?.image_2?.alpha = 1f
                    viewHolder3.itemView?.image_3?.alpha = 1f
                }

                //是否是热点
                if (data.hotNews != null && data.hotNews == "1") {
                    viewHolder3.itemView.tagText.text = context.resources.getString(R.string.hot)
                    viewHolder3.itemView.tagText.visibility = View.VISIBLE
                } else if (data.videoNews != null && data.videoNews == "1") {
                    //广告
                    viewHolder3.itemView.tagText.text = context.resources.getString(R.string.ad)
                    viewHolder3.itemView.tagText.visibility = View.VISIBLE
                } else if (data.recommondNews != null && data.recommondNews == "1") {
                    //推荐
                    viewHolder3.itemView.tagText.text = context.resources.getString(R.string.recommend)
                    viewHolder3.itemView.tagText.visibility = View.VISIBLE
                } else {
                    viewHolder3.itemView.tagText.visibility = View.GONE
                }
                // The source text is set after the tag logic and does not depend on which tag, if
                // any, is shown.
                viewHolder3.itemView.source.text = data.source
            }
        }
    }
}
