/*
 * Holds today's weather for one city, read and written through its getters and setters.
 */
package com.zendarel.sharkbrowser.data;

/**
 * Today's weather for the home page. date holds the day and temperature text, e.g.
 * "周一 (实时：25℃)".
 */
public class WeatherData {
    /**
     * Display text holding the day and the temperature, not a parsed date.
     */
    private String date;
    private String weather;
    private String currentCity;
    /**
     * The int fields read 0 until they are set, so 0 can also mean no value was given.
     */
    private int pm25;
    private int aqi;
    private String quality;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getCurrentCity() {
        return currentCity;
    }

    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }

    public int getPm25() {
        return pm25;
    }

    public void setPm25(int pm25) {
        this.pm25 = pm25;
    }

    public int getAqi() {
        return aqi;
    }

    public void setAqi(int aqi) {
        this.aqi = aqi;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
