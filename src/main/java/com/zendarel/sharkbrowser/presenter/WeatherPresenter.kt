/*
 * Fetches weather from a cached JSON string and from network responses, parses each into a
 * WeatherData and passes it to the view. Parsing and cache writes run off the main thread in
 * doAsync, and results go back to the view through uiThread. Each successful response is written
 * to the SettingsManager cache before it is parsed, so later cache reads return the newest text.
 * The view is nullable, and results are dropped when it is null.
 */
package com.zendarel.sharkbrowser.presenter

import android.text.TextUtils
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.WeatherData
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray

class WeatherPresenter(private val mView: WeatherContract.View? = null) : WeatherContract.Presenter {

    override fun getWeatherByCache() {
        doAsync {
            getWeatherData(SettingsManager.getWeatherCache())?.let { data ->
                uiThread { mView?.getWeatherSuccess(data) }
            }
        }
    }

    override fun requestWeatherByCity(location: String) {
        SharkApiImpl().requestCategoryList(location,
            object : CommonObserver(CommonObserver.typeString) {
                override fun onSuccess(retString: String) {
                    doAsync {
                        "setWeather getWeatherByLocation".logTagged("retString----->$retString")
                        SettingsManager.setWeatherCache(retString)
                        // The cache is written before parsing, so the raw response is kept even
                        // when parsing gives no data.
                        getWeatherData(retString)?.let { data ->
                            uiThread { mView?.getWeatherSuccess(data) }
                        }
                    }
                }

                override fun onFailure(status: String, msg: String) {
                    "setWeather getWeatherByLocation".logTagged("error----->$msg")
                }
            })
    }

    /**
     * Shows the cached weather first, then asks the network; a successful response overwrites the
     * cache and is delivered again, so the view can receive two results.
     */
    override fun requestWeather() {
        doAsync {
            val weatherData = SettingsManager.getWeatherCache()
            getWeatherData(weatherData!!)?.let { wData ->
                uiThread { mView?.getWeatherSuccess(wData) }
            }
        }
        SharkApiImpl().requestSearchRecommend(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                logVerbose("setWeather getWeatherByIp----->$retString")
                doAsync {
                    SettingsManager.setWeatherCache(retString)
                    getWeatherData(retString)?.let { data ->
                        uiThread { mView?.getWeatherSuccess(data) }
                    }
                }
            }

            override fun onFailure(status: String, msg: String) {
                logVerbose("setWeather getWeatherByIp error----->$msg")
            }
        })
    }

    /**
     * Takes the first object of a JSON array, decodes the first weather_data element with Gson and
     * copies the city, pm25, aqi and quality fields onto it; empty input returns null, so callers
     * skip the view.
     */
    private fun getWeatherData(retString: String?): WeatherData? {
        if (TextUtils.isEmpty(retString))
            return null
        val root = JSONArray(retString)
        val results = root.getJSONObject(0)

        val currentCity = results.optString("currentCity")
        // optInt gives 0 when the key is missing, while getJSONArray throws.
        val pm25 = results.optInt("pm25")
        val weatherDataStr = results.getJSONArray("weather_data").optString(0)

        val weatherData = GsonHolder.gson?.fromJson(weatherDataStr, WeatherData::class.java) as WeatherData
        weatherData.apply {
            this.currentCity = currentCity
            this.pm25 = pm25
            this.aqi = results.optInt("aqi")
            quality = results.optString("quality")
        }
        return weatherData
    }
}
