/*
 * Empty class with no members or behavior.
 */
package com.zendarel.sharkbrowser.ext

class ExtMarker
