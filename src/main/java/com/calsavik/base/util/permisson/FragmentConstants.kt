/*
 * Shared constants; the tag string equals InvisibleFragment's simple class name.
 */
package com.calsavik.base.util.permisson

object FragmentConstants {
    const val INVISIBLE_FRAGMENT_TAG: String = "InvisibleFragment"

    const val MODE_ONE: Int = 1
    const val MODE_TWO: Int = 2
    const val MODE_THREE: Int = 3
}
