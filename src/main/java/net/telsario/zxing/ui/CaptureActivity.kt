/*
 * Runs a QR scan screen. Once both the preview surface exists and camera permission is held, the
 * shared CameraManager opens the camera, and preview frames are asked for one by one through its
 * one-shot callback. Each frame is decoded off the UI thread. A miss asks for the next frame, and
 * the first hit returns the text and closes the screen. When started with EXTRA_OCR set, the first
 * frame is instead returned as a JPEG under EXTRA_PICTURE without decoding. The camera is closed
 * on pause and whenever the surface goes away.
 */
package net.telsario.zxing.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import net.telsario.zxing.R
import net.telsario.zxing.camera.CameraManager
import net.telsario.zxing.view.ViewfinderResultPointCallback
import net.telsario.zxing.view.ViewfinderView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The QR code scanner: shows the camera, reads preview frames until a code is found and returns
 * its text under "qr_scan_result".
 */
@Suppress("DEPRECATION")
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private val reader = MultiFormatReader()
    private var surfaceReady = false
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        val viewfinder = findViewById<ViewfinderView>(R.id.viewfinderView)
        // Limits decoding to QR codes and passes the points the reader finds to the viewfinder.
        reader.setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.NEED_RESULT_POINT_CALLBACK to ViewfinderResultPointCallback(viewfinder)
        ))
        findViewById<SurfaceView>(R.id.previewView).holder.addCallback(this)
        findViewById<android.view.View>(R.id.captureBack).setOnClickListener { finish() }
        // Only asks for the permission. The camera is opened later by startCamera, which checks
        // the permission itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // Without the camera there is nothing to scan. A grant needs no start here: the answer
        // arrives while the permission dialog pauses this screen, and onResume starts the camera.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) finish()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        CameraManager.getInstance().close()
    }

    private fun startCamera() {
        // Called from both surfaceCreated and onResume because either may come last. Only a call
        // that finds both the surface and the permission opens the camera. A failed open ends the
        // screen.
        if (!surfaceReady || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val preview = findViewById<SurfaceView>(R.id.previewView)
        try {
            CameraManager.getInstance().open(preview.holder, preview.width, preview.height)
        } catch (e: Exception) {
            finish()
            return
        }
        findViewById<ViewfinderView>(R.id.viewfinderView).invalidate()
        CameraManager.getInstance().requestPreviewFrame(this)
    }

    /** Decodes a frame off the UI thread; a frame without a code asks for the next one. */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (intent.getBooleanExtra(EXTRA_OCR, false)) {
            // The OCR tool takes the frame itself as its picture, as a JPEG.
            val size = camera.parameters.previewSize
            val jpeg = java.io.ByteArrayOutputStream()
            android.graphics.YuvImage(data, android.graphics.ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(android.graphics.Rect(0, 0, size.width, size.height), 90, jpeg)
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PICTURE, jpeg.toByteArray()))
            finish()
            return
        }
        doAsync {
            val text = try {
                // Decodes the whole preview frame, not only the framing square. A frame with no
                // code throws ReaderException and yields null.
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(CameraManager.getInstance().buildLuminanceSource(data)))).text
            } catch (e: ReaderException) {
                null
            } finally {
                // Resets the shared reader after every attempt, whether it found a code or not.
                reader.reset()
            }
            uiThread {
                // A decode can finish after the screen has already returned a result, and this
                // flag keeps a second result from being set.
                if (finished) return@uiThread
                if (text == null) {
                    // The preview callback is one-shot, so no further frame arrives unless it is
                    // asked for here. A new frame is asked for only after this decode ends.
                    CameraManager.getInstance().requestPreviewFrame(this@CaptureActivity)
                } else {
                    finished = true
                    setResult(Activity.RESULT_OK, Intent().putExtra("qr_scan_result", text))
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onPause() {
        // Closed before super.onPause so the camera is released as this screen leaves. onResume
        // opens it again.
        CameraManager.getInstance().close()
        super.onPause()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA = 4100
        const val EXTRA_OCR = "ocr"
        const val EXTRA_PICTURE = "ocr_picture"
    }
}
