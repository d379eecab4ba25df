/*
 * Declares a weather view with only a success callback, and presenter requests: default, by named
 * city, or from cache.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.WeatherData

class WeatherContract {
    interface View {

        fun getWeatherSuccess(data: WeatherData)
    }

    interface Presenter {

        fun requestWeather()

        fun requestWeatherByCity(city:String)

        fun getWeatherByCache()
    }
}
