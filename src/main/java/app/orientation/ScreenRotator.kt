/*
 * Turns gravity-sensor readings into a screen angle and lets callers flip the activity between
 * portrait and landscape. start stores a weak activity reference and the callback, and registers
 * the listener. The listener converts each reading to degrees, checks the system auto-rotate
 * setting and posts the angle to a main-looper handler. That handler reports entering landscape
 * through onStart and leaving it through onFinish. A manual flip sets changeOrientationPending and
 * clears sensorEnabled, so readings stop reaching the handler until the device physically
 * disagrees with the request. All state lives in plain fields shared by the listener, the handler
 * and the public methods; stop unregisters the listener and drops the activity and callback.
 */
package app.orientation

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import com.calsavik.base.callback.Callback
import java.lang.ref.WeakReference
import kotlin.math.atan2

class ScreenRotator(context: Context) {
    private var activityRef: WeakReference<Activity>? = null
    private var isLandscape = false
    private var changeOrientationPending = false
    private var sensorEnabled = true
    private var autoRotateEnabled = true
    private var checkSystemSetting = true
    private var callback: Callback? = null
    /**
     * Receives the angles posted by SensorListener and runs on the main looper, so the callbacks
     * reach the UI thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                888 -> {
                    val orientation: Int = msg.arg1
                    // True for 46..134 or 226..314: 90 or 270 give landscape, while 0, 180 or the
                    // undefined -1 give portrait.
                    val checkLandscape = (orientation in 46..134) || (orientation !in 136..224) && (orientation in 226..314)
                    // Only a change of state reaches the callback, so repeated readings in the
                    // same quadrant send nothing.
                    if (checkLandscape == isLandscape) return
                    isLandscape = checkLandscape
                    if (isLandscape) {
                        callback?.onStart()
                    } else {
                        callback?.onFinish()
                    }
                }
            }
        }
    }
    private var sensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var sensor: Sensor? = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private var sensorListener: SensorListener? = SensorListener(handler)

    /**
     * Requests the orientation opposite to isLandscape. Call start first, because activityRef is
     * dereferenced with !!. When the system auto-rotate setting reads 0, the switch is forced and
     * nothing waits on the sensor. Otherwise sensor forwarding pauses until the listener sees the
     * device turned against the new orientation.
     */
    fun applyAutoRotate() {
        if (checkSystemSetting) {
            try {
                if (Settings.System.getInt(
                        activityRef!!.get()?.contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION
                    ) == 0
                ) {
                    setOrientation(isLandscape, true)
                    return
                }
            } catch (e: SettingNotFoundException) {
                e.printStackTrace()
            }
        }
        // Stops readings from reaching the handler and leaves it to the listener's pending check
        // to decide when to hand control back.
        sensorEnabled = false
        changeOrientationPending = true
        if (autoRotateEnabled) {
            setOrientation(isLandscape, false)
        } else {
            setOrientation(isLandscape, false)
        }
        // isLandscape now names the requested orientation, which the pending check in
        // onSensorChanged compares against.
        isLandscape = !isLandscape
    }

    /**
     * Requests the orientation opposite to land and then inverts isLandscape whatever land was;
     * with land = true, the activity goes portrait.
     */
    fun toggleOrientation(land: Boolean) {
        setOrientation(land, false)
        isLandscape = !isLandscape
    }

    fun stop() {
        sensorManager?.unregisterListener(sensorListener)
        callback = null
        activityRef = null
    }

    private fun setState(
        isLandscape: Boolean,
        changeOrientationPending: Boolean,
        sensorEnabled: Boolean,
        autoRotateEnabled: Boolean
    ) {
        this.isLandscape = isLandscape
        this.changeOrientationPending = changeOrientationPending
        this.sensorEnabled = sensorEnabled
        this.autoRotateEnabled = autoRotateEnabled
    }

    /**
     * Always requests the opposite of the given state. With forced, the field records the new
     * state at once; otherwise the caller or the sensor path updates it.
     */
    private fun setOrientation(isLandscape: Boolean, forced: Boolean) {
        if (isLandscape) { // 横屏 ---> 竖屏
            activityRef?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (forced) {
                this.isLandscape = false
            }
        } else {
            activityRef?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (forced) {
                this.isLandscape = true
            }
        }
    }

    /**
     * Must run before applyAutoRotate or any sensor event, since both read activityRef with !!.
     * The weak reference lets the activity be collected while the listener is registered.
     */
    fun start(activity: Activity, callback: Callback) {
        activityRef = WeakReference(activity)
        this.callback = callback
        sensorManager?.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    inner class SensorListener(private val handler: Handler?) : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            var orientation = ORIENTATION_UNDEFINED
            val X = -event.values[0]
            val Y = -event.values[1]
            val Z = -event.values[2]
            // Squared horizontal gravity. The check below needs it to be at least a quarter of Z
            // squared, so a device lying nearly flat leaves the angle at ORIENTATION_UNDEFINED.
            val magnitude = X * X + Y * Y
            if (magnitude * 4 >= Z * Z) {
                val oneEightyOverPi = 57.29577957855f
                val angle = atan2((-Y).toDouble(), X.toDouble()).toFloat() * oneEightyOverPi
                // Degrees clockwise from upright. Upright portrait gives X = 0, Y = -9.8, atan2 =
                // 90 and orientation 0. Gravity along +x gives X = -9.8, Y = 0, atan2 = 180 and 90
                // - 180 = -90, which is wrapped below to 270.
                orientation = 90 - Math.round(angle)

                while (orientation >= 360) {
                    orientation -= 360
                }
                while (orientation < 0) {
                    orientation += 360
                }
            }
            if (checkSystemSetting) {
                // 检测系统设置中是否开启自动旋转 未开启则不生效
                try {
                    if (Settings.System.getInt(
                            activityRef!!.get()?.contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION
                        ) == 0
                    ) {
                        return
                    }
                } catch (e: SettingNotFoundException) {
                    e.printStackTrace()
                }
            }
            // After a manual flip, a reading that contradicts the requested orientation clears the
            // pending flag and re-enables the sensor path, with the state set to what the device
            // shows. A reading that agrees only clears autoRotateEnabled. The undefined -1 matches
            // neither range and changes nothing.
            if (changeOrientationPending) {
                if (isLandscape && isPortraitAngle(orientation)) {
                    println("onSensorChanged: 横屏 ----> 竖屏")
                    setState(false, false, true, true)
                } else if (!isLandscape && isLandscapeAngle(orientation)) {
                    setState(true, false, true, true)
                } else if (isLandscape && isLandscapeAngle(orientation)) {
                    autoRotateEnabled = false
                } else if (!isLandscape && isPortraitAngle(orientation)) {
                    autoRotateEnabled = false
                }
            }
            // While a manual flip is pending, readings never reach the handler, so no callback
            // fires.
            if (!sensorEnabled) return
            handler?.obtainMessage(888, orientation, 0)?.sendToTarget()
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    fun isLandscapeState(): Boolean {
        return isLandscape
    }

    fun setCheckSystemSetting(checkSystemSetting: Boolean) {
        this.checkSystemSetting = checkSystemSetting
    }

    /**
     * Landscape bands are 46..135 and 226..315, around 90 and 270; isPortraitAngle covers the rest
     * of 0..360.
     */
    private fun isLandscapeAngle(angle:Int): Boolean {
        return ((angle in 46..135) || (angle in 226..315))
    }

    private fun isPortraitAngle(angle:Int): Boolean {
        return (angle in 316..360) || (angle in 0..45) || (angle in 136..225)
    }

    companion object {
        const val ORIENTATION_UNDEFINED = -1
        private const val ORIENTATION_LANDSCAPE = 0
        private const val ORIENTATION_PORTRAIT = 1
        private const val ORIENTATION_SENSOR = 2
        private var instance: ScreenRotator? = null

        /**
         * Lazily builds one shared instance from the first context; later calls return that
         * instance and ignore their context.
         */
        fun getInstance(context: Context): ScreenRotator {
            if (instance == null)
                instance =
                    ScreenRotator(
                        context
                    )
            return instance!!
        }
    }

}
