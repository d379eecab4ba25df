/*
 * Binds download rows for a RecyclerView on top of FileAdapter. Each row gets a multi-segment
 * progress bar, a coloured state label and, while downloading, the current speed. notifyNetSpeed
 * stores speeds by position in a fixed list and rebinds that row, and onBind reads them back. A
 * one-shot flag lets the first bind paint whole segment lists for active downloads; later binds
 * draw them from their current block only. Row, thumbnail and check-box taps go to FileAdapter's
 * listener, and deleteChecked removes either one given item or the whole checked set.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.extensionFromFilePath
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.module.download.MultProgressBar
import com.calsavik.ext.logTagged
import java.text.DecimalFormat

class FileDownloadAdapter(private val mContext: Context, mDatas:MutableList<DownloadFileBean>) :FileAdapter(mContext,mDatas) {
    /**
     * Starts true and is cleared at the end of every onBind, so only the very first bind draws
     * downloading rows from their full segment list.
     */
    private var mUpdateMultNumberProgress:Boolean= true
    private val mSpeedList= mutableListOf<Long>()

    /**
     * Fills 1002 zero slots (0..1001 inclusive), one per adapter position, so a row with no
     * reported speed shows 0Kb/s.
     */
    init {
        (0..1001).forEach { _->
            mSpeedList.add(0L)
        }
    }


    override fun onBind(holder: RecyclerView.ViewHolder, realPosition: Int, data: DownloadFileBean) {
        super.onBind(holder, realPosition, data)
        data.let {
            // A row that is not downloading and has no block progress is drawn as one segment
            // filled by currentSize/totalSize, e.g. 250 of 1000 gives 0.25.
            if(it.state!=DownloadFileBeanState.DOWNLOADING.ordinal && it.progress==null){
                holder?.itemView?.findViewById<MultProgressBar>(R.id.progressBar)?.setMultNumberProgress(1, 0,(it.currentSize.toFloat()/it.totalSize))
            }
            it.progresslist?.let { list ->
                if(mUpdateMultNumberProgress || it.state!=DownloadFileBeanState.DOWNLOADING.ordinal){
                    // The segment count comes from the current block's progressSize, or the list
                    // size when there is no block progress.
                    holder?.itemView?.findViewById<MultProgressBar>(R.id.progressBar)?.setMultNumberProgress(list, it.progress?.progressSize?:it.progresslist!!.size)
                }
            }

                if(it.state==DownloadFileBeanState.WAITTODOWNLOAD.ordinal){
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.waiting)
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#f0bc2c"))
                    holder?.itemView?.findViewById<TextView>(R.id.downloadTime)?.visibility = View.GONE
                }else if(it.state==DownloadFileBeanState.DOWNLOADING.ordinal){
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#007aff"))
                    logTagged("progressBlock updateAdapter","size:${data.progress?.progressSize}--index:${data.progress?.index}--percent:${data.progress?.percent}")
                    logTagged("progressBlock updateAdapter","mUpdateMultNumberProgress:${mUpdateMultNumberProgress}")
                    // After the first bind, a downloading row is redrawn from its current block's
                    // progressSize, index and percent instead of the full list.
                    if(mUpdateMultNumberProgress!=true){
                        holder?.itemView?.findViewById<MultProgressBar>(R.id.progressBar)?.setMultNumberProgress(data.progress?.progressSize, data.progress?.index,data.progress?.percent)
                    }
                    holder?.itemView?.findViewById<TextView>(R.id.downloadTime)?.visibility = View.GONE
                    // speed is stored in Kb/s; show M/s from 1024 on
                    val speed = mSpeedList.getOrNull(realPosition) ?: 0L
                    // Example: 2048 becomes 2048/1024f = 2.0 and shows "2.0M/s", while 1023 stays
                    // "1023Kb/s".
                    if (speed >= 1024) {
                        val fileSize = speed!! / 1024f
                        // One decimal place is kept, so 1536 shows as 1.5.
                        val formatText = DecimalFormat("##0.0")
                        val fileSizeStr = formatText.format(fileSize)
                        holder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = "$fileSizeStr" + "M/s"
                    } else {
                        holder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = "${speed}Kb/s"
                    }
                }else if(it.state==DownloadFileBeanState.PAUSEDOWNLOAD.ordinal){
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.paused)
                    holder?.itemView?.findViewById<TextView>(R.id.downloadTime)?.visibility = View.GONE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#ff6d0f"))
                }else if(it.state==DownloadFileBeanState.DOWNLOADFAIL.ordinal){
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.visibility = View.VISIBLE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.text = mContext.getString(R.string.downloadFail)
                    holder?.itemView?.findViewById<TextView>(R.id.downloadTime)?.visibility = View.GONE
                    holder?.itemView?.findViewById<TextView>(R.id.stateText)?.setTextColor(Color.parseColor("#ff6d0f"))
                }
                // Cleared here whatever the state, which ends the full-list drawing path for every
                // later bind.
                mUpdateMultNumberProgress =false

                //long press
                holder?.itemView?.setOnLongClickListener { view: View ->
                    getListener()?.onItemLongClick(realPosition, data)
                    true
                }
                //click action
                holder?.itemView?.findViewById<ImageView>(R.id.thumbnail)?.setOnClickListener(View.OnClickListener{
                    // A thumbnail tap asks to play only while downloading and only if the
                    // lower-cased file extension is in the video suffix list.
                    if(data.state==DownloadFileBeanState.DOWNLOADING.ordinal) {
                        if (FileForma.VIDEO.suffix.contains(data.localPath.extensionFromFilePath().toLowerCase())){
                            getListener()?.onItemPlay(data)
                        }
                    }
                })
                holder?.itemView?.setOnClickListener(View.OnClickListener {
                    getListener()?.onItemClick(realPosition, data)
                })
                holder?.itemView?.findViewById<ImageView>(R.id.checkImage)?.setOnClickListener(View.OnClickListener {
                    // Toggles this bean in the checked list. It then reports the count and whether
                    // every item is checked, rebinds the row, and reports whether the selection is
                    // now empty.
                    if (getCheckedList()!!.contains(data)) {
                        getCheckedList()!!.remove(data)
                    } else {
                        getCheckedList()!!.add(data)
                    }
                    getListener()?.onCheckedCountChanged(getCheckedList()!!.size!!, getCheckedList()!!.size == getTotalCount())
                    notifyItemChanged(realPosition)
                    getListener()?.onEditStateChanged(getCheckedList()!!.size==0)
                })
            }

    }
    fun notifyNetSpeed(position: Int, speed:Long){
        // Positions at or beyond the 1002 slots are dropped without a rebind.
        if(position>=mSpeedList.size){
            return
        }else{
            mSpeedList[position] = speed
            // The rebind makes onBind read the new speed for this row.
            notifyItemChanged(position)
        }
    }
    fun deleteChecked(bean: DownloadFileBean? =null){
        // With no bean, each checked item goes to onItemDelete before the list is cleared. The
        // listener then sees a count of 0, and onEditCancel runs if the adapter has no data left.
        if(bean==null) {
            getCheckedList()?.forEach{
                getListener()?.onItemDelete(it)
            }
            getCheckedList()!!.clear()
            getListener()?.onCheckedCountChanged(getCheckedList()!!.size, getCheckedList()!!.size == getTotalCount())
            if(datas.size==0){getListener()?.onEditCancel()}
        }else{
            // The finally block makes onItemDelete run for the bean even if removeItem throws.
            try {
                removeItem(bean)
            }finally {
                getListener()?.onItemDelete(bean)
            }
        }
        // Both branches show the deleted-source toast.
        mContext.showToast(R.string.sourceFileDeleted)
        // Only the bulk path reports the edit state; since the checked list was just cleared, it
        // passes true.
        if(bean==null) getListener()?.onEditStateChanged(getCheckedList()!!.size==0)
    }
}
