/*
 * Shows a bottom panel of novel search results found on the current page, and can fetch further
 * result pages from the web. initFragment filters the starting list, fills SearchNovelAdapter,
 * slides the panel up and may then show a one-time guide over the first row. The load-more row
 * calls parseSearchList on a background thread; that call fetches the page at nextPageSrc, builds
 * new items and replaces nextPageSrc with the next link it finds. Back on the UI thread the
 * filtered items are appended. hideWithAnimaltion and showWithAnimaltion clip the panel with
 * circular reveals, and hideWithAnimaltion hands control back through callBack.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.binioter.guideview.GuideBuilder
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.SearchNovelData
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.ext.getDomain
import com.zendarel.sharkbrowser.ext.isChinese
import com.zendarel.sharkbrowser.ext.moveViewOnYWithAnim
import com.calsavik.ext.dpToPx
import com.calsavik.ext.dpToPxFloat
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.GuideManager
import com.calsavik.ext.logInfo
import com.calsavik.base.GAManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.regex.Pattern

/**
 * Created with the page title, the results already parsed from the page and the URL of the next
 * result page; callBack runs when the close animation is nearly done.
 */
class NovelSearchRecommendFragment(
    val title: String,
    val novelList: MutableList<SearchNovelData>,
    nextSrc: String,
    private val callBack: () -> Unit
) : BaseFragment() {

    /**
     * Stays null until initFragment runs, so getParsedNovelSize returns 0 before that.
     */
    private var searchNovelAdapter: SearchNovelAdapter? = null
    /**
     * Settings key that records that the first-row guide has been shown, so showSearchNovelGuide
     * can skip it later.
     */
    private val keyGuided = "showSearchNovelGuide3"
    var isNeedSwitchNightMode = false
    /**
     * Read on the UI thread when the load-more row is clicked, and replaced inside parseSearchList
     * on a background thread; an empty value turns load-more into a no-op.
     */
    var nextPageSrc: String = nextSrc

    override fun initFragment() {
        val cancelButton: ImageButton = requireView().findViewById(R.id.snr_close)
        cancelButton.setOnClickListener {
            hideWithAnimaltion()
            GAManager.Builder()
                .setCategory("小说推荐列表-新")
                .setAction("小说推荐点击关闭按钮")
        }
        // Cuts the title to its first 8 characters; if that still holds the 5-character search
        // suffix, those last 5 characters are dropped too.
        var newTitle = title
        if (newTitle.length > 8) {
            newTitle = title.substring(0, 8)
        }
        if (newTitle.contains(" - 百度")) {
            newTitle = newTitle.substring(0, newTitle.length - 5)
        }
        val snrTitle: TextView = requireView().findViewById(R.id.snr_title)
        snrTitle.text = "\"$newTitle\"相关推荐内容"
        val showList = novelList.filter { !NovelReadManager.getNovelWhiteList().any { b -> Pattern.matches(".*${b.urlPattern}.*", it.href) } }
        val descriptionTextView: TextView = requireView().findViewById(R.id.snr_size_describe)
        descriptionTextView.text = "已帮您在当前页面找到共${showList.size}条相关结果"
        searchNovelAdapter = SearchNovelAdapter(showList.toMutableList())
        val snrRecyclerview: RecyclerView = requireView().findViewById(R.id.snr_recyclerview)
        snrRecyclerview.adapter = searchNovelAdapter

        // This row is installed through setHeaderView and acts as the load-more control.
        val foot = View.inflate(context, R.layout.item_search_novel_recommend_more, null)
        foot.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        searchNovelAdapter?.setHeaderView(foot)
        val loadText = foot.findViewById<TextView>(R.id.snr_loadmore_text)
        foot.setOnClickListener {
            // With no next page, the footer is left as it is and stays usable.
            if (nextPageSrc.isEmpty()) return@setOnClickListener
            loadText.text = "正在加载中..."
            // Blocks repeat clicks while a fetch runs; the row becomes clickable again only after
            // the adapter is updated.
            foot.isClickable = false
            doAsync {
                val novelList = parseSearchList(nextPageSrc)
                // The same whitelist filter as the starting list, run here so the UI thread only
                // has to append.
                val filterList = novelList.filter { !NovelReadManager.getNovelWhiteList().any { b -> Pattern.matches(".*${b.urlPattern}.*", it.href) } }

                uiThread {
                    val adapter = searchNovelAdapter
                    if (adapter != null) {
                        adapter.addMoreDatas(filterList)
                        foot.isClickable = true
                        loadText.text = "点击加载更多内容..."
                        val descriptionTextView: TextView = requireView().findViewById(R.id.snr_size_describe)
                        // The count comes from the adapter, so it includes the first list and
                        // every page loaded so far.
                        descriptionTextView.text = "已帮您在当前页面找到共${searchNovelAdapter!!.mDatas.size}条相关结果"
                    }
                }
            }

        }

        val page: LinearLayout = requireView().findViewById(R.id.snr_page)
        // Kept invisible until the posted block runs after layout, because the slide-up needs the
        // measured height.
        page.visibility = View.INVISIBLE

        requireView().findViewById<LinearLayout>(R.id.snr_page).post {
            requireView().findViewById<LinearLayout>(R.id.snr_page).visibility = View.VISIBLE
            // Runs for 300 with the measured page height and the current translationX; the guide
            // is tried only if the constructor list was not empty.
            requireView().findViewById<LinearLayout>(R.id.snr_page).moveViewOnYWithAnim(
                300, requireView().findViewById<LinearLayout>(R.id.snr_page).height.toFloat(), requireView().findViewById<LinearLayout>(R.id.snr_page).translationX, object :
                    AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if(novelList.size>0){
                            showSearchNovelGuide()
                        }
                    }
                })
        }

        GAManager.Builder()
            .setCategory("小说推荐列表-新")
            .setAction("小说推荐内容显示")
            .setLabel("${newTitle}")
    }

    /**
     * Below Lollipop none of this runs, so callBack is never called from here.
     */
    fun hideWithAnimaltion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            val cx: Int =
                (requireView().findViewById<LinearLayout>(R.id.snr_page).width - dpToPx(30f) - dpToPx(7f)).toInt()
            // Worked example at density 3: the circle centre sits 111px in from the right edge
            // (30dp + 7dp) and 180px up from the bottom (30dp + 30dp).
            val cy: Int = requireView().findViewById<LinearLayout>(R.id.snr_page).height - dpToPx(30f) - dpToPx(30f)

            // the clipping circle shrinks from the page height down to 23dp
            val finalRadius: Float = requireView().findViewById<LinearLayout>(R.id.snr_page).height.toFloat()
            val initialRadius: Float = dpToPxFloat(23f)

            val anim =
                ViewAnimationUtils.createCircularReveal(requireView().findViewById<LinearLayout>(R.id.snr_page), cx, cy, finalRadius, initialRadius)
            anim.duration = 350
            anim?.start()

            // clear the dimmed background and notify the owner shortly before the animation ends
            requireView().findViewById<LinearLayout>(R.id.snr_page).postDelayed({
                requireView().findViewById<ConstraintLayout>(R.id.snr_rootLayout).setBackgroundColor(
                    ContextCompat.getColor(context!!, R.color.transparent))
                callBack()
            },340)
        }
    }

    /**
     * Uses the same centre as hideWithAnimaltion, so the panel opens from the point where it
     * closed.
     */
    private fun showWithAnimaltion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            val cx: Int = (requireView().findViewById<LinearLayout>(R.id.snr_page).width -
                    dpToPx(30f) - dpToPx(7f)).toInt()
            val cy: Int = requireView().findViewById<LinearLayout>(R.id.snr_page).height - dpToPx(30f) - dpToPx(30f)

            // the clipping circle grows from 23dp up to the page height
            val finalRadius: Float = dpToPxFloat(23f)
            val initialRadius: Float = requireView().findViewById<LinearLayout>(R.id.snr_page).height.toFloat()

            val anim =
                ViewAnimationUtils.createCircularReveal(requireView().findViewById(R.id.snr_page), cx, cy, finalRadius, initialRadius)
            anim.duration = 300
            anim?.start()

            // dim the background once the animation is done
            requireView().findViewById<LinearLayout>(R.id.snr_page).postDelayed({
                requireView().findViewById<ConstraintLayout>(R.id.snr_rootLayout).setBackgroundColor(
                    Color.parseColor("#33000000"))
            },300)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        logInfo("onHiddenChanged","hidden:$hidden")
        // When shown again, the panel is made visible before the reveal starts so the clipping
        // animation has something to draw.
        if(hidden){
            requireView().findViewById<LinearLayout>(R.id.snr_page).visibility = View.GONE
        }else{
            requireView().findViewById<LinearLayout>(R.id.snr_page).visibility = View.VISIBLE
            showWithAnimaltion()

        }
    }

    /**
     * Counts items in the adapter after filtering and any load-more pages, not the raw constructor
     * list.
     */
    fun getParsedNovelSize(): Int {
        return searchNovelAdapter?.mDatas?.size ?: 0
    }

    /**
     * Rebinds every row so that onBind runs again for all of them.
     */
    fun switchNovelRecommendNightMode() {
        searchNovelAdapter?.notifyDataSetChanged()
    }

    private fun showSearchNovelGuide() {
        // Once the flag is set the guide never runs again.
        if (SettingsManager.getValue(keyGuided, false)) return
        val imageView = ImageView(context)
        imageView.setImageDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.guide_fiction_prompt_list
            )
        )
        // If the first row is not laid out yet, this returns without setting the flag, so a later
        // call can still show the guide.
        val itemView = requireView().findViewById<RecyclerView>(R.id.snr_recyclerview).findViewHolderForLayoutPosition(0)?.itemView
            ?: return
        itemView.postDelayed({
            val builder = GuideBuilder()
                .setTargetView(itemView)
                .setAlpha(50)
                .setAutoDismiss(true)
                .setHighTargetPadding(dpToPx(10f))
                .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                    override fun onShown() {
                        // The flag is stored only when the guide actually appears.
                        SettingsManager.put(keyGuided, true)
                    }

                    override fun onDismiss() {
                    }

                })
                .addComponent(GuideManager.GuideViewComponent(imageView,4,0,0,32)).createGuide()
            builder?.show(activity)
        }, 200)

    }

    /**
     * Runs on the doAsync thread and performs blocking network I/O. On any fetch or parse error it
     * logs the stack trace and returns an empty list, leaving nextPageSrc unchanged.
     */
    private fun parseSearchList(url: String): MutableList<SearchNovelData> {
        val t = System.currentTimeMillis()
        var novelList = emptyList<SearchNovelData>()
        try {
            val document = Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                .get()
            // Each result block is an element whose srcid is "www_novel_normal". Its title comes
            // from the "c-title-text" class, its text from the data-module "c-sr" element, and its
            // link from the "mu" field of its data-log JSON.
            val ids = document.getElementsByAttributeValue("srcid", "www_novel_normal")
            novelList =
                ids.mapNotNull {
                    val title = it.getElementsByClass("c-title-text").text()
                    val content = it.getElementsByAttributeValue("data-module", "c-sr").text()
                    val logJson = it.attr("data-log")
                    // Any result with missing or malformed data-log JSON is skipped.
                    val logObject = try { JSONObject(logJson) } catch (e: Exception) { return@mapNotNull null }
                    // optString yields an empty string when "mu" is absent, so such a result is
                    // still kept.
                    val oriLink = logObject.optString("mu")
                    SearchNovelData(title, content, oriLink)
                }
            try {
                // The "new-nextpage-only" link is tried first and "new-nextpage" second; if
                // neither exists nextPageSrc becomes empty and load-more stops.
                var nextPage = document.getElementsByClass("new-nextpage-only").first()?.attr("href").orEmpty()
                if (nextPage.isNullOrEmpty()) {
                    nextPage = document.getElementsByClass("new-nextpage").first()?.attr("href").orEmpty()
                }
                nextPageSrc = nextPage
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        logInfo("NovelSearchParseJsoup","time:" + (System.currentTimeMillis() - t))
        logInfo("NovelSearchParseJsoup","${novelList}")
        return novelList.toMutableList()
    }

    /**
     * Returning null supplies no transition animation, so the panel uses only the animations run
     * in this class.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_search_novel_recommend
    }

    inner class SearchNovelAdapter(data: MutableList<SearchNovelData>) :
        CommonRecyclerAdapter<SearchNovelData>(mActivity!!, data) {
        override fun onBind(holder: RecyclerView.ViewHolder?, position: Int, item: SearchNovelData) {
            // Holders of any other type are left unbound.
            val itemView = (holder as? Holder)?.itemView
                ?: return
            val itemTitle: TextView = itemView.findViewById(R.id.snr_item_title)
            val itemSource: TextView = itemView.findViewById(R.id.snr_item_source)
            itemTitle.text = item.title
            // When item.source is Chinese text, the domain of item.href is shown in its place;
            // otherwise the source is shown as it is.
            itemSource.text = "来源: ${
                if (item.source.isChinese()) item.href.getDomain()
                else item.source
            }"
            itemView.setOnClickListener {
                // A new tab opens only when the host activity is a BrowserActivity; otherwise the
                // click only builds the analytics event.
                if (activity is BrowserActivity) {
                    (activity as BrowserActivity).mTabManager.addNewTab(WebData(item.href, true))
                }
                GAManager.Builder()
                    .setCategory("小说推荐列表-新")
                    .setAction("小说推荐内容点击")
                    .setLabel("${item.title}+${item.href}")
            }

        }

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val view = mInflater!!.inflate(R.layout.item_search_novel_recommend, parent, false)
            return Holder(view)
        }
    }
}
