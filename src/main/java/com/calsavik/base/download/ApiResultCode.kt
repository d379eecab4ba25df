package com.calsavik.base.download

/**
 * Result codes of the app's API. A response body equal to one of the failure markers is a failure
 * with that marker as its status; code 10000 in a JSON response means success.
 */
object ApiResultCode {
    const val nullOrEmpty = "-1"
    const val missingParams = "-2"
    const val networkOutage = "-3"
    const val serverBusy = "-4"
    const val resourceNotFound = "-5"
    const val serverInterfaceError = "-6"

    /** The success code as a JSON number; compare with an Int read from the response. */
    const val successCode = 10000

    /** The success code as text; compare with a code turned into a String. */
    fun successCode(): String = successCode.toString()
}
