/*
 * Lays out a list of words as tappable chips and acts on the words the user picks. Each chip
 * toggles its selection and adds its word to or removes it from a local list. The share, copy and
 * search buttons join that list without separators, in the order of taps. Search hands the joined
 * text to the callback supplied by the caller, and share and search then close the fragment.
 */
package com.zendarel.sharkbrowser.fragment

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.isSpecialChar
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.zendarel.sharkbrowser.widget.customview.FlowLayout
import java.util.regex.Pattern

@SuppressLint("SetTextI18n", "UseRequireInsteadOfGet", "UseCompatLoadingForDrawables")
class BigBoomFragment(
    val words: ArrayList<String>, private val callBack: (String) -> Unit
) : BaseFragment() {
    /**
     * Character class of ASCII and full-width punctuation, exposed through patPunc.
     */
    private val punctuationPattern: Pattern =
        Pattern.compile("[`~!@#\$^&*()=|{}':;',\\[\\].<>/?~！@#￥……&*（）——|{}【】‘；：”“'。，、？]")

    override fun setLayoutId(): Int = R.layout.fragment_big_boom

    @SuppressLint("ClickableViewAccessibility")
    override fun initFragment() {
        // Words are kept in tap order, not display order: with chips "a" and "b", tapping b and
        // then a gives "ba".
        val selectedStr = arrayListOf<String>()
        words.forEach {
            val textView = TextView(context)
            // A one-character word that isSpecialChar accepts gets the gray chip background, and
            // every other word gets the white one.
            if (it.length == 1 && it.isSpecialChar()) {
                textView.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_rectangular_gray_radius_10_select_blue
                )
            } else {
                textView.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.bg_rectangular_white_radius_10_select_blue
                )
            }
            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Chips are spaced 7dp from the start and 13dp from the top of their neighbours in the
            // FlowLayout.
            layoutParams.marginStart = 7f.dpToPx()
            layoutParams.topMargin = 13f.dpToPx()
            //纵向4的间距
            textView.setPadding(11f.dpToPx(), 8f.dpToPx(), 11f.dpToPx(), 8f.dpToPx())
            textView.textSize = 13f
            textView.gravity = Gravity.CENTER
            textView.text = it
            textView.setTextColor(
                requireContext().resources.getColorStateList(R.color.textcolor_black_white)
            )
            // A word that appears twice adds two equal entries; remove drops the first equal
            // entry, and because they are equal strings, the joined text is unchanged.
            textView.setOnClickListener { view ->
                view.isSelected = !view.isSelected
                if (view.isSelected) {
                    selectedStr.add(it)
                } else {
                    selectedStr.remove(it)
                }
            }
            requireView().findViewById<FlowLayout>(R.id.textWeightLayout).addView(textView, layoutParams)
        }
        // Chips are added in the order of words and then the whole layout fades in from alpha 0 to
        // 1 over 250 ms.
        requireView().findViewById<FlowLayout>(R.id.textWeightLayout).visibility = View.VISIBLE
        changeViewAlphaWithAnim(requireView().findViewById<FlowLayout>(R.id.textWeightLayout), 0f, 1f, 250L)

        requireView().findViewById<ImageView>(R.id.closeBigBoom).setOnClickListener {
            removeFragmentFromActivity(this)
        }
        requireView().findViewById<TextView>(R.id.bigBoomShare).setOnClickListener {
            // The chooser is started before the fragment is removed, and an empty selection shares
            // an empty string.
            shareText(selectedStr.joinWords())
            removeFragmentFromActivity(this)
        }
        requireView().findViewById<TextView>(R.id.bigBoomCopy).setOnClickListener {
            val str = selectedStr.joinWords()
            // The safe call skips the copy when mClipManager is null, and the fragment stays open
            // so that more copies can be made.
            mClipManager?.setPrimaryClip(ClipData.newPlainText("", str))
            LoadingPopupWindow.showToast(
                requireContext(),
                requireView().findViewById<FrameLayout>(R.id.bigBoomLayout),
                R.id.save_success,
                "已复制"
            )
        }
        requireView().findViewById<TextView>(R.id.bigBoomSearch).setOnClickListener {
            val str = selectedStr.joinWords()
            callBack(str)
            removeFragmentFromActivity(this)
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_fade_in)
        } else {
            AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_fade_out)
        }

    }

    private fun isChineseChar(c: Char): Boolean {
        val ub = Character.UnicodeBlock.of(c)
        return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
    }

    /**
     * Concatenates with no separator: ["ab", "c"] gives "abc" and an empty list gives "".
     */
    private fun List<String>.joinWords(): String {
        var str = ""
        this.forEach {
            str += it
        }
        return str
    }

    /**
     * 分享文字内容
     *
     * @param content 分享的内容
     */
    private fun shareText(content: String) {
        // The exception is caught and printed, so a missing share target leaves the screen as it
        // is.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, content)
            // context is null once the fragment is detached, and then no chooser is started.
            context?.let { it1 ->
                it1.startActivity(
                    Intent.createChooser(
                        intent, "分享BigBoom"
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    val patPunc: Pattern
        get() = punctuationPattern
}
