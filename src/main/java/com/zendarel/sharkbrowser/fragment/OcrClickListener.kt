package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import net.telsario.zxing.ui.CaptureActivity

/** File-manager tool "OCR": opens the camera screen, whose picture is read as text. */
class OcrClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = fragment.activity ?: return
        // The capture screen hands its picture back to FileManagerFragment.onActivityResult.
        fragment.startActivityForResult(Intent(activity, CaptureActivity::class.java).putExtra(CaptureActivity.EXTRA_OCR, true), REQUEST_CODE_OCR)
    }

    companion object {
        const val REQUEST_CODE_OCR = 201
    }
}
