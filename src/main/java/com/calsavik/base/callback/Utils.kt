/*
 * Declares Utils as an empty class with no members and no constructor parameters.
 */
package com.calsavik.base.callback

class Utils
