/*
 * Checks that NewsAdapter picks a view type for each news item and that onCreateViewHolder
 * inflates the layout for that type, identified by a view id only that layout holds.
 */
package com.zendarel.sharkbrowser.adapter

import android.widget.FrameLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewsAdapterTest {

    /**
     * Builds an item with the given number of images, each path numbered by its index, and a video
     * flag stored as the string "1" or "0".
     */
    private fun news(images: Int, video: Boolean) = NewsRetBean.NewsListBean().apply {
        imagesList = List(images) { NewsRetBean.ImagesBean().apply { imgPath = "https://img.example/$it.jpg" } }
        videoNews = if (video) "1" else "0"
    }

    @Test
    fun eachNewsItemGetsTheLayoutOfItsKind() {
        val context = RuntimeEnvironment.getApplication()
        // Three images win over the video flag; a video flag without them gives the video card.
        val items = mutableListOf(news(3, true), news(1, true), news(1, false))
        val adapter = NewsAdapter(context, items)
        val parent = FrameLayout(context)
        // Holders are created directly with a bare FrameLayout as parent, so no RecyclerView or
        // layout pass is needed.
        val views = items.indices.map { adapter.onCreateViewHolder(parent, adapter.getItemViewType(it)).itemView }
        assertNotNull(views[0].findViewById(R.id.image_3))
        assertNotNull(views[1].findViewById(R.id.coverImage))
        assertNotNull(views[2].findViewById(R.id.image_type_1))
    }
}
