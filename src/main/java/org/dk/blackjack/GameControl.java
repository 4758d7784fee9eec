/*
 * Starts and stops accelerometer shake detection. startListening derives shakeSense from
 * GameRenderer2.shakeSensitivity, stores the listener and registers the shared ShakeDetector on
 * the first accelerometer; stopListening unregisters it. All state is static, so only one listener
 * is served at a time, and a later startListening replaces the earlier listener.
 */
package org.dk.blackjack;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * The accelerometer twin of SensorHelper: registers a ShakeDetector, which reports shakes and
 * readings to shakeListener.
 */
final class GameControl {
  static Tintable shakeListener;
  /**
   * Shake threshold in ShakeDetector's units, the change of the axis sum per nanosecond.
   * Sensitivity 40 gives 8e-8 (80 per second); a higher sensitivity lowers it.
   */
  static float shakeSense;
  /**
   * Shortest gap between two shakes, in SensorEvent timestamp units (1 s).
   */
  static long minShakeInterval = 1000000000L;
  private static SensorManager sensorManager;
  private static SensorEventListener shakeDetector = new ShakeDetector();
  private static boolean listening = false;

  static boolean hasSensor(Context context) {
    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    return manager != null && manager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
  }

  static void startListening(Tintable listener, Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    if (sensors.size() > 0) {
      // Worked example: sensitivity 40 gives 3.2e-6 / 40 = 8e-8, and sensitivity 80 halves that to
      // 4e-8, so smaller shakes count.
      shakeSense = 3.2e-6f / GameRenderer2.shakeSensitivity;
      shakeListener = listener;
      // listening holds whether registration succeeded; it stays false when no accelerometer is
      // found.
      listening = sensorManager.registerListener(shakeDetector, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
    }
  }

  static boolean isListening() {
    return listening;
  }

  static void stopListening() {
    // Cleared first; sensorManager is null only when startListening never ran, and then there is
    // nothing to unregister.
    listening = false;
    if (sensorManager != null) {
      sensorManager.unregisterListener(shakeDetector);
    }
  }
}
