package br.com.torbevo.apps.util

import android.hardware.SensorEvent
import android.hardware.SensorManager

/**
 * Reads the device's tilt around the screen's axis from a rotation-vector event: 0 held upright,
 * about 90 turned left (landscape), about -90 turned right (reverse landscape).
 */
class OrientationSensor {
    private val rotationMatrix = FloatArray(9)

    fun calculateAngle(event: SensorEvent): Double {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // The last row is the world's "up" in device axes; its x and y give the tilt.
        return Math.toDegrees(Math.atan2(rotationMatrix[6].toDouble(), rotationMatrix[7].toDouble()))
    }
}
