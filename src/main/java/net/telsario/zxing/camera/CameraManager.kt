package net.telsario.zxing.camera

import android.graphics.Rect
import android.hardware.Camera
import android.view.SurfaceHolder
import com.google.zxing.PlanarYUVLuminanceSource
import kotlin.math.min

/**
 * The back camera of the scanner: opens it on a preview surface, hands preview frames to the
 * decoder and knows the framing square the scanner reads from.
 */
@Suppress("DEPRECATION")
class CameraManager private constructor() {

    private var camera: Camera? = null
    private var framingRect: Rect? = null
    private var previewWidth = 0
    private var previewHeight = 0

    /** Opens the camera on [holder] for a [viewWidth] x [viewHeight] view and starts the preview. */
    fun open(holder: SurfaceHolder, viewWidth: Int, viewHeight: Int) {
        close()
        val cam = Camera.open() ?: return
        camera = cam
        // Portrait screen: the camera image is turned a quarter turn.
        cam.setDisplayOrientation(90)
        cam.parameters.previewSize?.let {
            previewWidth = it.width
            previewHeight = it.height
        }
        val side = min(viewWidth, viewHeight) * 5 / 8
        val left = (viewWidth - side) / 2
        val top = (viewHeight - side) / 2
        framingRect = Rect(left, top, left + side, top + side)
        cam.setPreviewDisplay(holder)
        cam.startPreview()
    }

    /** The square of the view the scanner reads, or null while the camera is closed. */
    fun getFramingRect(): Rect? = framingRect

    /** Sends the next preview frame to [callback]. */
    fun requestPreviewFrame(callback: Camera.PreviewCallback) {
        camera?.setOneShotPreviewCallback(callback)
    }

    /** The whole preview frame [data] as luminance for the decoder. */
    fun buildLuminanceSource(data: ByteArray): PlanarYUVLuminanceSource =
        PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false)

    fun close() {
        camera?.let {
            it.setOneShotPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        framingRect = null
    }

    companion object {
        private val instance = CameraManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
