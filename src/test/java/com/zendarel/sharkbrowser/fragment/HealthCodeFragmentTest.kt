/*
 * Drives the health-code city picker end to end against a local replacement HTTP server, checking
 * that the picked city is saved in settings and then shows on a placed search widget. Each test
 * gets a fresh server from stubs/server/data. The app is pointed at the server through the
 * sharkbrowser.server system property only after the browser has started, so the home page's own
 * requests never reach it. Waiting is done by polling: real sleeps let the server's threads answer
 * while the paused main looper is advanced by hand.
 */
package com.zendarel.sharkbrowser.fragment

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.SearchAppWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ReplacementServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HealthCodeFragmentTest {
    /**
     * Set in startServer before every test and stopped in stopServer; being lateinit, it throws if
     * read before setup.
     */
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which the test reads back later from
        // server.address.port.
        server = ReplacementServer.start(0, File("stubs/server/data"))
    }

    @After
    fun stopServer() {
        // Clears the process-wide handler so one set during the test does not carry over to later
        // tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null)
        System.clearProperty("sharkbrowser.server")
        // Delay 0 stops the server without waiting for open exchanges to finish.
        server.stop(0)
    }

    private fun idleUntil(done: () -> Boolean) {
        // Polls up to 250 times, about five seconds. Each miss sleeps 20 ms of real time so
        // background work such as HTTP replies can finish, then advances the main looper 20 ms to
        // run posted callbacks. Once done() holds, the remaining rounds do nothing.
        repeat(250) { if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }
        // Fails the test if the condition never held within the budget.
        assertTrue(done())
    }

    @Test
    fun chosenCityIsSavedAndThePlacedWidgetsButtonOpensItsPage() {
        val activity = LauncherStart.browser()
        // The server answers from here on: the health-code requests, not the home page's.
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        // Robolectric's AppWidgetManager shadow lets the test place a widget and read its remote
        // views back as inflated views.
        val widgets = shadowOf(AppWidgetManager.getInstance(activity))
        val widgetId = widgets.createWidget(SearchAppWidget::class.java, R.layout.widget_search_app)
        // With no city saved, the widget's health-code button starts hidden.
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById<View>(R.id.widgetHealthCode).visibility)

        // No city saved yet: the picker opens with the server's default city and the bundled list.
        HealthCodeFragment.showHealthCodeEntry(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.healthCodeCityList)
        val current = activity.findViewById<TextView>(R.id.currentHealthName)
        // Waits for both the list to fill and the current-city label to be set, since they can
        // arrive at different times.
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 && current.text.isNotEmpty() }
        assertEquals("北京", current.text.toString())

        activity.findViewById<View>(R.id.healthCodeSelectView).performClick()
        idleUntil { list.childCount > 0 }
        // Searches only the laid-out child views, not adapter positions, so the wanted city must
        // be among the rows currently shown.
        val shanghai = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.healthCodeCity).text == "上海" }
        shanghai.performClick()
        assertEquals("上海", current.text.toString())
        // The server's answer for the city comes back and is saved in its place.
        repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        activity.findViewById<View>(R.id.healthCodeCityListBack).performClick()
        activity.findViewById<View>(R.id.healthCodeConfirm).performClick()
        activity.findViewById<View>(R.id.healthCodeOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After back, confirm and OK, no HealthCodeFragment may remain in the manager.
        assertTrue(activity.supportFragmentManager.fragments.none { it is HealthCodeFragment })
        assertTrue(SettingsManager.getString("key_health_code").contains("上海"))

        val button = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.widgetHealthCode)
        // The widget is refreshed from the saved value: a fixed prefix followed by the city name.
        assertEquals("健康码·上海", button.text.toString())
        button.performClick()
        // Robolectric records the started activity instead of launching it, so its data string is
        // the page the button opens.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://healthcode.example/shanghai", opened.dataString)
    }
}
