/*
 * Puts the page's video player back inline. It does nothing unless the browser controller and
 * every saved video field are non-null; otherwise, on the UI thread, it places the player
 * container over the current web view.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.zendarel.sharkbrowser.module.player.PlayerManager
import org.jetbrains.anko.runOnUiThread

/**
 * 恢复网页视频
 * */
class AddInWebVideoBoxAction(
        private val web: KingWeb
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        if (web.mBrowserController == null || web.mVideoStatus == null || web.mVideoPosition == null || web.mVideoWidth == null || web.mVideoHeight == null || web.mVideoOffsetLeft == null) {
            return
        }
        web.context.runOnUiThread {
            web.setPlayOnTop(false)
            web.mBrowserController?.getTopVideoLayout()?.visibility = View.GONE
            val playerContainer: RelativeLayout = web.getPlayerContainer()
            PlayerManager.canClosePlayer(false)
            // The container goes to the saved vertical position minus one, so 300 gives
            // translationY 299; the left offset is used unchanged.
            playerContainer.translationY = (web.mVideoPosition!! - 1).toFloat()
            playerContainer.translationX = web.mVideoOffsetLeft!!.toFloat()
            web.curWebView.addView(playerContainer)
        }
    }

}
