/*
 * Shows picture URLs in a three-column grid and, in choice mode, lets the user tick pictures into
 * a selection list. Each bound item sizes its image to a third of the usable width, loads the
 * picture and takes its checkbox state from selectedPictures. Outside choice mode, tapping an item
 * opens a picture viewer with the whole list. In choice mode, an item tap and a direct checkbox
 * tap run the same limit check, update selectedPictures and report the position to the
 * OnCheckListener.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.loadImage2
import com.zendarel.sharkbrowser.ext.screenWidth
import com.calsavik.ext.logVerbose

//多图选择Adapter
class MultPictureAdapter(mContext: Context, mDatas: MutableList<String>): CommonRecyclerAdapter<String>(mContext, mDatas) {
    private val context: Context = mContext

    private var selectedPictures: MutableList<String> = mutableListOf()

    private var inChoiceMode = false

    /**
     * Receives the number already selected before one more is added; returning true means the
     * limit is reached and the new tick is undone.
     */
    private var maxSelectCallback: ((Int) -> Boolean)? = null

    private var checkListener: OnCheckListener?  = null

    /**
     * Returns the field itself, so callers see later changes and can alter the selection directly.
     */
    fun getSelectedPictures() = selectedPictures


    fun setSelectMode(isInChoice: Boolean){
        inChoiceMode = isInChoice
    }

    /**
     * Only the list changes here; checkboxes reflect it when items are bound again.
     */
    fun setIsSelectAll(selectAll: Boolean){
        if (selectAll){
            selectedPictures.clear()
            selectedPictures.addAll(mDatas)
        }else{
            selectedPictures.clear()
        }
    }
    fun setMaxSelectSize(callback: (Int) -> Boolean){
        this.maxSelectCallback = callback
    }

    fun setOnCheckListener(l: OnCheckListener){
        checkListener = l
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_picture_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: String) {
        viewHolder?.let {
            viewHolder.itemView?.let {itemView ->
                itemView.findViewById<ImageView>(R.id.pictureContainer)?.let { imageView ->
                    val picWH = (screenWidth(context) * 0.95 - dpToPx(context, 3)) / 3
                    // Side length is (screen width × 0.95 − 3 dp) / 3. For a 1080 px screen where
                    // 3 dp is 9 px, that is (1026 − 9) / 3 = 339 px, and the item gets the same
                    // height.
                    imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, picWH.toInt())
                    itemView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, picWH.toInt())
                }
                itemView.findViewById<ImageView>(R.id.pictureContainer)?.let { imageView ->
                    imageView.loadImage2(data, R.drawable.image_icon_default)
                }
                itemView.findViewById<ImageView>(R.id.pictureContainer)?.setTag(R.id.pictureContainer, data)
                itemView.findViewById<CheckBox>(R.id.pictureCheckBox)?.visibility = if (inChoiceMode) View.VISIBLE else View.GONE
                // The checked state comes from selectedPictures rather than the view, so a
                // recycled holder does not keep a tick from an earlier picture.
                itemView.findViewById<CheckBox>(R.id.pictureCheckBox)?.isChecked = selectedPictures.contains(data)

                itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (!inChoiceMode){
                            // Opens the viewer with the tapped URL and the adapter's full list.
                            ViewPictureActivity.start(context, PictureInfo(data, datas))
                            return
                        }

                        viewHolder.itemView.let {
                            it.findViewById<CheckBox>(R.id.pictureCheckBox)?.let { cb ->
                                logVerbose(this@MultPictureAdapter,"cb--->isCheckd${cb.isChecked}")
                                // A tap on the item does not toggle the checkbox by itself, so it
                                // is flipped here before the same checks the checkbox listener
                                // runs.
                                cb.isChecked = !cb.isChecked
                                if (cb.isChecked){
                                    maxSelectCallback?.let { max ->
                                        if (max(selectedPictures.size)){
                                            cb.isChecked = false
                                            return
                                        }
                                    }
                                    selectedPictures.add(data)
                                }else{
                                    selectedPictures.remove(data)
                                }
                                // Runs after both ticking and unticking, but not when the limit
                                // check reverts a tick.
                                checkListener?.onChecked(realPosition)
                            }
                        }

                    }

                })

                itemView.findViewById<CheckBox>(R.id.pictureCheckBox)?.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // By the time onClick runs, the CheckBox has already toggled itself, so
                        // isChecked is already the new state and is not flipped again.
                        val cb = v as CheckBox
                        if (cb.isChecked){
                            maxSelectCallback?.let { max ->
                                if (max(selectedPictures.size)){
                                    cb.isChecked = false
                                    return
                                }
                            }
                            selectedPictures.add(data)
                        }else{
                            selectedPictures.remove(data)
                        }
                        // Reports the adapter position given to onBind, the same value the item
                        // listener reports.
                        checkListener?.onChecked(realPosition)
                    }
                })
            }
        }
    }


    inner class ViewHolder(view: View) : Holder(view)

    interface OnCheckListener{
        fun onChecked(position: Int)
    }

}
