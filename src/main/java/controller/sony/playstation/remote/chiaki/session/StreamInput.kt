/*
 * Merges controller input from two sources, the touch controls and the phone's motion sensors, and
 * reports the merge to one callback whenever either source changes. Touch state is replaced whole,
 * while sensor state is updated field by field as each sensor reports.
 */
package controller.sony.playstation.remote.chiaki.session

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import controller.sony.playstation.remote.chiaki.ControllerState

/**
 * The controller state from the touch controls merged with the phone's gyroscope and accelerometer.
 */
class StreamInput(val context: Context) : SensorEventListener {
    /**
     * There is only one listener, so assigning a new one replaces the old; StreamSession assigns
     * it in its init block.
     */
    var controllerStateChangedCallback: ((ControllerState) -> Unit)? = null
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var touchControllerState = ControllerState()
    private var sensorControllerState = ControllerState()

    /**
     * It is recomputed on every read with ControllerState's or, so it always combines the latest
     * touch and sensor parts.
     */
    val controllerState: ControllerState get() = touchControllerState or sensorControllerState

    fun setTouchControllerState(state: ControllerState) {
        touchControllerState = state
        controllerStateChangedCallback?.invoke(controllerState)
    }

    /**
     * A device that lacks either sensor skips it, and those fields keep their default values.
     */
    fun registerSensorListener() = listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER).forEach { type ->
        sensorManager.getDefaultSensor(type)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun unregisterSensorListener() = sensorManager.unregisterListener(this)

    /** Gyroscope in rad/s, acceleration in units of g. */
    override fun onSensorChanged(event: SensorEvent) {
        // Only the first three values are read, one for each axis.
        val (x, y, z) = event.values
        val g = SensorManager.GRAVITY_EARTH
        sensorControllerState = when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> sensorControllerState.copy(gyroX = x, gyroY = y, gyroZ = z)
            // Dividing by GRAVITY_EARTH turns m/s² into g, so a phone lying flat reads about 9.81
            // on z and gets an accelZ near 1.
            Sensor.TYPE_ACCELEROMETER -> sensorControllerState.copy(accelX = x / g, accelY = y / g, accelZ = z / g)
            else -> return
        }
        controllerStateChangedCallback?.invoke(controllerState)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
