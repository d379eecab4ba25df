// Stand-in for the muugi shortcut library's ShortcutInfoCompatV2 (not served by any registry): an androidx
// ShortcutInfoCompat plus the library's pinning options.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.graphics.drawable.IconCompat

class ShortcutInfoCompatV2 private constructor(
    val info: ShortcutInfoCompat,
    /** Pin again even when a shortcut with the same label is already pinned. */
    val autoCreateWithSameName: Boolean,
    /** Update a pinned shortcut with the same id instead of asking to pin it again. */
    val updateIfExist: Boolean
) {
    class Builder(context: Context, id: String) {
        private val builder = ShortcutInfoCompat.Builder(context, id)
        private var icon: Bitmap? = null
        private var iconShapeWithLauncher = false
        private var autoCreateWithSameName = false
        private var updateIfExist = false

        fun setShortLabel(label: CharSequence) = apply { builder.setShortLabel(label) }

        /** Makes the icon adaptive, so the launcher gives it its own shape. */
        fun iconShapeWithLauncher(enable: Boolean) = apply { iconShapeWithLauncher = enable }

        fun autoCreateWithSameName(enable: Boolean) = apply { autoCreateWithSameName = enable }

        fun updateIfExist(enable: Boolean) = apply { updateIfExist = enable }

        fun setIcon(icon: Bitmap) = apply { this.icon = icon }

        fun setIntent(intent: Intent) = apply { builder.setIntent(intent) }

        fun build(): ShortcutInfoCompatV2 {
            icon?.let {
                builder.setIcon(if (iconShapeWithLauncher) IconCompat.createWithAdaptiveBitmap(it) else IconCompat.createWithBitmap(it))
            }
            return ShortcutInfoCompatV2(builder.build(), autoCreateWithSameName, updateIfExist)
        }
    }
}
