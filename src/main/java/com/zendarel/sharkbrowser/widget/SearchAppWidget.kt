/*
 * App widget provider that builds the whole widget layout in one method and pushes it for each
 * placed widget. Four buttons open the browser activity with the button's word as intent data,
 * each under its own request code so their pending intents stay separate; a fifth shows the saved
 * health-code city and opens its link, and is hidden when nothing is saved.
 */
package com.zendarel.sharkbrowser.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.HealthCodeData
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Home-screen widget: a search box and shortcuts to the QR scanner, the novel shelf and the
 * downloads. Each opens the browser with the action as the intent data ("search", "qrcode",
 * "novel", "download"). When a health-code city is saved, a button opens its Alipay page; the
 * "key_update" option makes placed widgets read the saved city again.
 */
class SearchAppWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context))
        }
    }

    /**
     * Rebuilds only when the options bundle carries key_update set to true; other option changes,
     * such as resizing, are ignored.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        if (newOptions.getBoolean("key_update")) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context))
        }
    }

    private fun buildViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_search_app)
        views.setOnClickPendingIntent(R.id.widgetSearch, browserIntent(context, "search", 1))
        views.setOnClickPendingIntent(R.id.widgetQrcode, browserIntent(context, "qrcode", 2))
        views.setOnClickPendingIntent(R.id.widgetNovel, browserIntent(context, "novel", 3))
        views.setOnClickPendingIntent(R.id.widgetDownload, browserIntent(context, "download", 4))
        // The saved value is JSON for HealthCodeData; an empty result means no city and hides the
        // button.
        val saved = SettingsManager.getString("key_health_code")
        if (saved.isEmpty()) {
            views.setViewVisibility(R.id.widgetHealthCode, View.GONE)
        } else {
            val city = GsonHolder.gson!!.fromJson(saved, HealthCodeData::class.java)
            views.setViewVisibility(R.id.widgetHealthCode, View.VISIBLE)
            views.setTextViewText(R.id.widgetHealthCode, context.getString(R.string.widget_health_code, city.healthname))
            val open = Intent(Intent.ACTION_VIEW, Uri.parse(city.alipayurl))
            // Request code 5 keeps this intent apart from the four browser intents, which use 1 to
            // 4.
            views.setOnClickPendingIntent(R.id.widgetHealthCode,
                PendingIntent.getActivity(context, 5, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return views
    }

    private fun browserIntent(context: Context, type: String, requestCode: Int): PendingIntent {
        // The action word becomes the whole URI, so "novel" parses to a URI with no scheme;
        // NEW_TASK is needed to start from outside an activity, and CLEAR_TOP closes activities
        // above an existing browser instance.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(type))
            .setClassName(context, BROWSER_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // IMMUTABLE stops the launcher that holds the pending intent from filling in the intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val BROWSER_ACTIVITY = "com.zendarel.sharkbrowser.activity.browser.BrowserActivity"
    }
}
