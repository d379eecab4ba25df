/*
 * Robolectric test of the web error page. One page instance is given three failures in turn, and
 * its title and description texts are read after each one. The page picks its texts from the error
 * string it is handed. Its description starts with the URL without its scheme. Finally the test
 * clicks the reload button and checks that the page's callback runs.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.zendarel.sharkbrowser.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KingWebErrorPageTest {

    @Test
    fun errorTextFollowsTheErrorKindAndRetryReloads() {
        val context = RuntimeEnvironment.getApplication()
        var reloads = 0
        // The lambda is the page's reload callback. Counting its calls lets the test check that
        // the retry button reaches it.
        val page = KingWebErrorPage(context) { reloads++ }
        val container = FrameLayout(context)
        val title = page.findViewById<TextView>(R.id.web_error_title)
        val describe = page.findViewById<TextView>(R.id.web_error_describe)

        page.setWebError(container, "https://example.org/a", "net::ERR_TIMED_OUT")
        assertEquals(context.getString(R.string.web_error_title_timeout), title.text.toString())
        // The description is the URL with its scheme dropped, followed directly by the timeout
        // text, with no separator between them.
        assertEquals("example.org/a" + context.getString(R.string.web_error_describe_timeout), describe.text.toString())

        page.setWebError(container, "https://example.org/a", "net::ERR_INTERNET_DISCONNECTED")
        assertEquals(context.getString(R.string.web_error_describe_disconnect), describe.text.toString())

        page.setWebError(container, "https://example.org/b", "net::ERR_NAME_NOT_RESOLVED")
        // A name-resolution failure gets neither the timeout texts nor the disconnect texts. It
        // falls to the catch-all title resource.
        assertEquals(context.getString(R.string.web_error_title_ohter), title.text.toString())

        page.findViewById<View>(R.id.web_error_reload).performClick()
        assertEquals(1, reloads)
        // One click gives exactly one reload callback, and afterwards the page's image view is
        // GONE.
        assertEquals(View.GONE, page.findViewById<View>(R.id.web_error_iamge).visibility)
    }
}
