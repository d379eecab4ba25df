/*
 * Lets the user choose the home page background from a Default entry, built-in drawables numbered
 * 3 to 8 and an optional photo entry, preview the choice and save it. initFragment runs initView
 * and then initEvent. initView reads the saved mode from BrowserHelper, fills the preview and
 * builds the inner adapter. The adapter shares customBgUri and the preview views with the fragment
 * and keeps the current selection in selectBg. Picking a photo starts the document picker, and
 * onActivityResult copies the image into app storage and adds the custom entry. Saving writes a
 * bit mask to SettingsManager, updates BrowserHelper and notifies the host activity through
 * OnHomeBackgroundSetting.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.ext.getDrawableResId
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import kotlinx.android.synthetic.main.fragment_home_bg_settting.*
import java.io.File

class HomeBgSettingFragment : BaseFragment() {

    /**
     * Adapter for the background choices; it reads the fragment's customBgUri and writes straight
     * into the fragment's preview views, so it relies on the fragment's view being alive.
     */
    inner class CostomBgSelectAdapter(
        private val context: Context,
        datas: MutableList<Int>
    ) : CommonRecyclerAdapter<Int>(context, datas) {

        /**
         * Highlighted entry, starting from the saved background id; the save button reads it and
         * onActivityResult sets it to customBgMode.
         */
        var selectBg = BrowserHelper.getHomeBackgroundId()

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val itemView = mInflater!!.inflate(R.layout.item_home_bg_setting, parent, false)
            return CostomBgSelect(itemView)
        }

        override fun onBind(holder: RecyclerView.ViewHolder?, position: Int, item: Int) {
            holder?.itemView?.let {
                val costomBgSetItem = it.findViewById<ImageView>(R.id.costomBgSetItem)
                val costomBgDefaultItem =
                    it.findViewById<TextView>(R.id.costomBgDefaultItem)
                val costomBgUnchecked =
                    it.findViewById<View>(R.id.costomBgUnchecked)
                //绑定图片
                if (item == HomePageMode.Default.ordinal) {
                    // Default, and the custom entry while no photo path is known, show the text
                    // label instead of the image view; every other entry shows the image.
                    costomBgSetItem.visibility = View.GONE
                    costomBgDefaultItem?.visibility = View.VISIBLE
                } else if (item == customBgMode && customBgUri == null) {
                    costomBgSetItem.visibility = View.GONE
                    costomBgDefaultItem?.visibility = View.VISIBLE
                } else {
                    costomBgSetItem.visibility = View.VISIBLE
                    costomBgDefaultItem?.visibility = View.GONE
                }
                // Entries 3 through 8 use the drawable named bg_home_<item>, e.g. item 5 loads
                // bg_home_5; customBgMode (10) is outside this range and is loaded by Glide below.
                if (item in 3..8)
                    setItemImage(costomBgSetItem, item)
                if (item == customBgMode && customBgUri != null) {
                    // Both Glide caches are skipped because each picked photo is copied to the
                    // same file path, so a cached result could still show the previous photo.
                    val options = RequestOptions()
                    options.skipMemoryCache(true)
                    options.diskCacheStrategy(DiskCacheStrategy.NONE)
                    Glide.with(this@HomeBgSettingFragment.context!!)
                        .load(customBgUri)
                        .apply(options)
                        .into(costomBgSetItem)
                }

                //绑定选择状态
                if (selectBg == item) {
                    // Only the entry equal to selectBg shows the costomBgUnchecked overlay.
                    costomBgUnchecked.visibility = View.VISIBLE
                } else {
                    costomBgUnchecked.visibility = View.GONE
                }

                //绑定事件
                it.setOnClickListener {
                    // The preview is updated at once, and notifyDataSetChanged at the end rebinds
                    // every row so the old selection loses its overlay.
                    selectBg = item
                    if (item == customBgMode && customBgUri != null) {
                        val options = RequestOptions()
                        options.skipMemoryCache(true)
                        options.diskCacheStrategy(DiskCacheStrategy.NONE)
                        Glide.with(this@HomeBgSettingFragment.context!!)
                            .load(customBgUri)
                            .apply(options)
                            .into(costomBgShow)
                    } else {
                        setItemImage(costomBgShow, item)
                    }
                    // Default has no light or dark variant, so the dark switch is disabled and the
                    // theme overlay hidden; choosing any other entry turns both back on.
                    val isDefaultBg = item == HomePageMode.Default.ordinal
                    costomBgIsDarkTheme.isEnabled = !isDefaultBg
                    val visibility = if (isDefaultBg) View.GONE else View.VISIBLE
                    costomBgShowTheme.visibility = visibility
                    notifyDataSetChanged()
                }
            }
        }

        inner class CostomBgSelect(itemView: View) : Holder(itemView)
    }

    /**
     * Shift base for the saved setting: each chosen mode becomes one set bit, 1 shl mode.
     */
    private val baseNum = 1 //位移用的基数
    /**
     * List order is display order; when a custom photo exists, customBgMode is inserted at index
     * 1, right after Default.
     */
    private val bgDatas = mutableListOf<Int>(
        HomePageMode.Default.ordinal,
        3,
        4,
        5,
        6,
        7,
        8
    )
    /**
     * Path of the copied custom photo, or null while none is known; onBind and the click handler
     * use it to decide whether the custom entry shows an image.
     */
    private var customBgUri: Any? = null
    /**
     * Built in initView, or in onActivityResult if a result arrives before initView has built it.
     */
    private lateinit var bgSelectAdapter: CostomBgSelectAdapter

    override fun setLayoutId(): Int {
        return R.layout.fragment_home_bg_settting
    }

    override fun initFragment() {
        initView()
        initEvent()
    }

    private fun initView() {
        val currentMode = BrowserHelper.getHomeBackgroundId()

        val isDefaultBg = currentMode == HomePageMode.Default.ordinal
        costomBgIsDarkTheme.isEnabled = !isDefaultBg

        if (isDefaultBg) {
            costomBgShowTheme.visibility = View.GONE
        } else {
            // Only for non-default backgrounds are the switch state and the overlay drawable taken
            // from the saved light or dark mode.
            val isDark =
                BrowserHelper.getHomeBgNoDefaultMode() == HomePageMode.CostomDark
            costomBgIsDarkTheme.isChecked = isDark
            if (costomBgIsDarkTheme.isChecked) {
                costomBgShowTheme
                    .setImageResource(R.drawable.bg_wallpaper_setting_optional_dark)
            } else {
                costomBgShowTheme
                    .setImageResource(R.drawable.bg_wallpaper_setting_optional_light)
            }
        }

        if (currentMode == customBgMode) {
            val imgUri = SettingsManager.getString("key_uri_home_page_costom_bg")
            // Custom mode without a saved path previews Default and builds the adapter without the
            // custom entry.
            if (imgUri.isEmpty()) {
                setItemImage(
                    costomBgShow,
                    HomePageMode.Default.ordinal
                )
                // Creates the adapter and returns early when custom mode has no saved URI.
                bgSelectAdapter = CostomBgSelectAdapter(context!!, bgDatas)
                costomBgSelect.adapter = bgSelectAdapter
                return
            } else {
                this.customBgUri = imgUri
                // post waits until costomBgShowTheme has been laid out, so its width and height
                // are known when they are copied onto costomBgShow's layout params.
                costomBgShowTheme.post {
                    val imageTheme = costomBgShowTheme
                    costomBgShow
                        .layoutParams = FrameLayout.LayoutParams(
                        imageTheme.width, imageTheme.height
                    )
                    val options = RequestOptions()
                    options.skipMemoryCache(true)
                    options.diskCacheStrategy(DiskCacheStrategy.NONE)
                    Glide.with(context!!)
                        .load(imgUri)
                        .apply(options)
                        .into(costomBgShow)
                }
                // Inserted before the adapter is built below, so the custom entry appears in the
                // first bind.
                bgDatas.add(1, customBgMode)
            }
        } else {
            setItemImage(costomBgShow, currentMode)
        }

        bgSelectAdapter = CostomBgSelectAdapter(context!!, bgDatas)
        costomBgSelect.adapter = bgSelectAdapter
    }

    private fun initEvent() {

        //同步深色模式的视图变化
        costomBgIsDarkTheme
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    costomBgShowTheme
                        .setImageResource(R.drawable.bg_wallpaper_setting_optional_dark)
                } else {
                    costomBgShowTheme
                        .setImageResource(R.drawable.bg_wallpaper_setting_optional_light)
                }
            }

        costomBgBack
            .setOnClickListener {
                removeFragmentFromActivity()
            }

        // The request code customBgMode lets onActivityResult ignore results from other requests.
        costomBgSelectFromPhoto
            .setOnClickListener {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, customBgMode)
            }
        useSelectBackground
            .setOnClickListener {
                val selectedPageMode = bgSelectAdapter.selectBg
                //将数据保存进设置
                var newMode = baseNum shl selectedPageMode
                // Default saves only its own bit, with no light or dark bit.
                if (selectedPageMode == HomePageMode.Default.ordinal) {
                    SettingsManager.put(
                        "key_home_page_background",
                        newMode
                    )
                    BrowserHelper.setHomePageMode(HomePageMode.Default)
                    updateHomeBg(newMode, costomBgIsDarkTheme.isChecked)
                    removeFragmentFromActivity()
                    return@setOnClickListener
                }
                // Other entries add a second bit for the chosen variant; entry 5 with dark checked
                // saves 32 or (1 shl CostomDark.ordinal).
                newMode =
                    newMode or (baseNum shl if (costomBgIsDarkTheme.isChecked)
                        HomePageMode.CostomDark.ordinal else HomePageMode.CostomLight.ordinal)
                SettingsManager.put(
                    "key_home_page_background",
                    newMode
                )
                BrowserHelper.setHomePageMode(BrowserHelper.getHomeBgNoDefaultMode())
                updateHomeBg(selectedPageMode, costomBgIsDarkTheme.isChecked)
                removeFragmentFromActivity()
            }
    }

    private fun updateHomeBg(bgResId: Int, isDark: Boolean) {
        // Hosts that don't implement the interface get no callback, while the setting has still
        // been saved by the caller.
        if (activity !is OnHomeBackgroundSetting) return
        // For the photo entry the host receives the value 10 itself instead of a drawable id.
        if (bgResId == customBgMode) {
            (activity as? OnHomeBackgroundSetting)?.onBackgroundChanged(bgResId, isDark)
        } else {
            val resId = context!!.getDrawableResId("bg_home_$bgResId")
            (activity as? OnHomeBackgroundSetting)?.onBackgroundChanged(resId, isDark)
        }
    }

    /** A picked photo is copied into the app's files; the home page reads that file's path. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A pick that returns no data ends here, before the request and result checks.
        val uri = data?.data ?: return
        if (requestCode != customBgMode || resultCode != Activity.RESULT_OK) return
        // A fixed file name means each new pick overwrites the previous copy.
        val file = File(context!!.filesDir, "home_page_costom_bg")
        // If the input stream can't be opened, the method returns before anything is saved.
        context!!.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        SettingsManager.put("key_uri_home_page_costom_bg", file.path)
        customBgUri = file.path
        if (!::bgSelectAdapter.isInitialized) {
            bgSelectAdapter = CostomBgSelectAdapter(context!!, bgDatas)
            costomBgSelect.adapter = bgSelectAdapter
        }
        // The contains check keeps a second pick from adding a duplicate custom entry.
        if (customBgMode !in bgSelectAdapter.datas) bgSelectAdapter.addItem(1, customBgMode)
        bgSelectAdapter.selectBg = customBgMode
        bgSelectAdapter.notifyDataSetChanged()
        costomBgIsDarkTheme.isEnabled = true
        costomBgShowTheme.visibility = View.VISIBLE
        Glide.with(this).load(file).apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(costomBgShow)
    }

    interface OnHomeBackgroundSetting {
        fun onBackgroundChanged(bgResId: Int, isDark: Boolean)
    }

    private fun setItemImage(imageView: ImageView?, bgResId: Int) {
        // Looks up the drawable named bg_home_<bgResId>; if the result equals Default.ordinal,
        // bg_home_3 is shown instead.
        val curImgId = context!!.getDrawableResId("bg_home_$bgResId")
        val resId =
            if (curImgId == HomePageMode.Default.ordinal) R.drawable.bg_home_3 else curImgId
        imageView?.setImageDrawable(ContextCompat.getDrawable(context!!, resId))
    }

    companion object {
        /**
         * Serves both as the list item for the photo entry and as the picker's request code; saved
         * as a bit it becomes 1 shl 10 = 1024.
         */
        const val customBgMode = 10
    }
}
