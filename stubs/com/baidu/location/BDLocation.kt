// Stand-in for the Baidu location SDK (not served by any registry): no Baidu service; start() answers once with Android's last known location, if any. Only the members this app calls.
package com.baidu.location

/**
 * Coordinates as Android reports them (WGS84), whatever coordinate type the option asks for.
 * Kotlin on purpose: getCity() stays a plain function, so `city` inside `location.run {}` still
 * means the caller's own property (a Java getter would add a read-only `city` here).
 */
class BDLocation(val latitude: Double, val longitude: Double) {
    /** No reverse geocoding here: always null. */
    fun getCity(): String? = null
}
