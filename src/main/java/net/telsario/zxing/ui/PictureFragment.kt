/*
 * Shows a captured picture and, on submit, sends it to a remote text-recognition service, then
 * offers the recognised text in a copyable dialog at the bottom of the screen. The image bytes go
 * from the arguments into the preview in initView and into getTextByORC. getTextByORC runs off the
 * main thread: it reuses or fetches an access token cached in SpUtils, posts the Base64 image as a
 * form body, and joins the returned words. Success and failure both return to the main thread,
 * where the submit button's label is reset and either showOcrText or a toast follows.
 */
package net.telsario.zxing.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsavik.base.download.OkHttp3Util
import com.calsavik.base.util.Base64Util
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.SpUtils
import com.calsavik.ext.logTagged
import com.calsavik.ext.popFragment
import com.calsavik.ext.toastOnBottom
import net.telsario.zxing.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.net.URLEncoder

/**
 * data is the image sent for recognition and shown as the preview. It is kept in the arguments, so
 * a fragment the system recreates has it too.
 */
class PictureFragment() : Fragment() {

    /**
     * The no-argument primary constructor is what the system calls when it recreates the fragment;
     * this one only stores the bytes in the arguments.
     */
    constructor(data: ByteArray) : this() {
        arguments = Bundle().apply { putByteArray(CaptureActivity.EXTRA_PICTURE, data) }
    }

    /**
     * Read from the arguments on every access, so the getter is only usable once arguments are
     * set; a missing entry throws through the non-null assertion.
     */
    private val data get() = requireArguments().getByteArray(CaptureActivity.EXTRA_PICTURE)!!

    private var mView: View? = null

    private val OCR_API_KEY = "YOUR_OCR_API_KEY"
    private val OCR_SECRET_KEY = "YOUR_OCR_SECRET_KEY"
    private val mClipManager: ClipboardManager? by lazy {
        context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private fun initView() {
        // Decodes the whole byte array, from offset 0 to data.size, into the bitmap shown as the
        // preview.
        requireView().findViewById<ImageView>(R.id.userTakePicture).setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.size))

        requireView().findViewById<ImageButton>(R.id.orc_close).setOnClickListener {

            this@PictureFragment.popFragment()
        }

        // The label change happens on the main thread before the background request starts, so the
        // user sees progress at once.
        requireView().findViewById<Button>(R.id.orc_submit).setOnClickListener {

            (it as Button).text = "识别中..."
            getTextByORC()
        }
    }


    private fun getTextByORC() {
        // Network calls below use the blocking execute(), so they must stay inside this background
        // block; UI work is posted back through uiThread or onOcrError.
        doAsync {
            var getAccessTokenReq: Request? = null
            var getOcrTextReq: Request? = null
            var getAccessTokenRes: Response? = null
            var getOcrTextRes: Response? = null
            var getOcrTextJson: String? = null
            var objGetAccessTokenRes: JSONObject? = null
            var accessToken: String = ""
            // An empty string here means no token has been cached yet, which forces a new token
            // request.
            var accessTokenSp: String = SpUtils.getValue("key_ocr_accesstoken", "")

            var hasNotExpired = true
            //检查缓存
            if (accessTokenSp.isEmpty()) {
                hasNotExpired = false
            } else {
                val objAccessTokenSp = JSONObject(accessTokenSp)
                val validity = objAccessTokenSp.optLong("validity")

                //判断是否过期
                if (System.currentTimeMillis() >= validity) {
                    hasNotExpired = false
                }
            }
            if (!hasNotExpired) {
                //获取access_token
                val getAccessTokenUrl = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=${OCR_API_KEY}&client_secret=${OCR_SECRET_KEY}"

                getAccessTokenReq = Request.Builder().url(getAccessTokenUrl).build()
                getAccessTokenRes = OkHttp3Util.mOkHttpClient?.newCall(getAccessTokenReq)?.execute()
                // use closes the response after the body is read, and the read happens before the
                // success check, so the response is closed on both paths.
                val getAccessTokenText = getAccessTokenRes?.use { it.body?.charStream()?.readText() }

                if (getAccessTokenRes != null && getAccessTokenRes.isSuccessful) {

                    objGetAccessTokenRes = JSONObject(getAccessTokenText ?: "")

                    accessToken = objGetAccessTokenRes.optString("access_token")
                    // A successful reply without an access_token is treated as a failure, so
                    // nothing is cached.
                    if (accessToken.isEmpty()) {
                        onOcrError()
                        return@doAsync
                    }

                    var gson = GsonHolder.gson

                    // The cache entry stores the expiry time (now plus expires_in) and the token,
                    // and it is written only after a non-empty token arrives.
                    accessTokenSp = gson?.toJson(mapOf(
                            "validity" to (System.currentTimeMillis() + objGetAccessTokenRes.optLong("expires_in", 0)).toString(),
                            "token" to accessToken
                    ))!!

                    SpUtils.putValue("key_ocr_accesstoken", accessTokenSp)

                } else {
                    onOcrError()
                    return@doAsync
                }
            } else {
                // the cache holds a JSON object; the token itself is stored under "token"
                accessToken = JSONObject(accessTokenSp).optString("token")
            }

            //获取识别的文字
            var img64 = Base64Util.encode(data)

            // Base64 output can contain +, / and =, which must be percent-encoded to survive
            // inside a form-encoded body.
            img64 = URLEncoder.encode(img64, "UTF-8");
            var params = "image=" + img64 + "&detect_direction=true"

            val body = RequestBody.create("application/x-www-form-urlencoded; charset=utf-8".toMediaTypeOrNull(), params)
            getOcrTextReq = Request.Builder().url("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=${accessToken}")
                    .post(body).build()


            getOcrTextRes = OkHttp3Util.mOkHttpClient?.newCall(getOcrTextReq)?.execute()

            getOcrTextJson = getOcrTextRes?.use { it.body?.charStream()?.readText() }
            // The checks short-circuit, so the JSON is parsed only for a successful, non-empty
            // body that has a words_result array.
            if (getOcrTextRes != null && getOcrTextRes.isSuccessful && getOcrTextJson != null && getOcrTextJson.isNotEmpty() && JSONObject(getOcrTextJson).optJSONArray("words_result") != null) {
                val wordsResult = JSONObject(getOcrTextJson).optJSONArray("words_result")
                val sbText = StringBuilder()
                val resLength = wordsResult!!.length()

                // Each entry's words value is followed by a blank line; for example, entries "A"
                // and "B" give "A\n\nB\n\n".
                for (i in 0 until resLength) {
                    sbText.append(wordsResult.optJSONObject(i).optString("words"))
                    sbText.append("\n\n")
                }

                uiThread {
                    val btnCommit = requireView().findViewById<Button>(R.id.orc_submit)
                    btnCommit.text = "提交"
                    showOcrText(sbText.toString())
                }
                logTagged("getTextByORC", "result:" + getOcrTextJson)
            } else {
                onOcrError()
            }
        }
    }

    /**
     * Called from the background block, so it posts to the main thread before touching the button
     * or showing a toast.
     */
    private fun onOcrError() {
        context?.runOnUiThread {
            val btnCommit = requireView().findViewById<Button>(R.id.orc_submit)
            btnCommit.text = "提交"
            context?.toastOnBottom("识别失败")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inflated view is kept and reused when the view is created again, instead of
        // inflating a new one.
        if (mView == null) {
            this.mView = inflater.inflate(R.layout.fragment_ocr, container, false)
        }
        val parent = mView?.parent

        // A view can have only one parent, so the reused view is detached from its old container
        // before it is returned.
        if (parent is ViewGroup) {
            parent.removeView(mView)
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initView()
    }

    private fun showOcrText(text: String) {
        val alertDialog = Dialog(context!!, R.style.commonDialog)
        alertDialog.setContentView(R.layout.dialog_ocr_text)
        alertDialog.setCancelable(true)

        // A full-width, content-high window pinned to the bottom makes the dialog sit at the
        // bottom of the screen.
        alertDialog.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT

        alertDialog.window?.attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT

        alertDialog.window?.attributes?.gravity = Gravity.BOTTOM

        val tvText: TextView = alertDialog.findViewById<TextView>(R.id.ocr_text)

        tvText.text = text

        alertDialog.findViewById<Button>(R.id.ocr_text_copy).apply {
            setOnClickListener {
                // Copies the whole recognised text as plain text with an empty label.
                mClipManager?.setPrimaryClip(ClipData.newPlainText("", text))
                this@PictureFragment.context?.toastOnBottom("已复制到粘贴板")
            }
        }
        alertDialog.show()
    }
}
