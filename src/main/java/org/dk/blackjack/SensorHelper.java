package org.dk.blackjack;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * SensorHelper is a static class that manages the orientation sensor listener: availability check,
 * registration and unregistration.
 */
public final class SensorHelper {
  private static SensorManager sensorManager;
  private static Sensor orientationSensor;
  private static SensorEventListener sensorEventListener;
  static Tickable listener;
  private static boolean listening = false;
  /**
   * Boxed so null can mean "not checked yet". The first answer is cached for the life of the
   * process, and a null context caches false.
   */
  private static Boolean sensorAvailable;

  static {
    sensorEventListener = new ShakeSensorListener();
  }

  /**
   * Starts the orientation sensor with the supplied listener.
   * 
   * @param listener
   *          the listener to receive sensor events.<br>
   * @param context
   *          the context in which this helper is started from.<br>
   */
  public static void startListening(Tickable listener, Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    // Uses the orientation sensor type, and only the first sensor listed is registered.
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

    if (sensors.size() > 0) {
      orientationSensor = sensors.get(0);
      // listening reports whether registration succeeded. The listener is stored only when a
      // sensor exists.
      listening = sensorManager.registerListener(sensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
      SensorHelper.listener = listener;
    }
  }

  /**
   * Returns whether the listener is currently active.<br>
   * 
   * @return true if the listener is active, false otherwise.<br>
   */
  public static boolean isListening() {
    return listening;
  }

  /**
   * Returns whether the device has an orientation sensor.<br>
   * 
   * @return true if it has an orientation sensor, false otherwise.<br>
   */
  public static boolean hasOrientationSensor(Context context) {
    if (sensorAvailable == null) {
      if (context != null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorAvailable = new Boolean(sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).size() > 0);
      } else
        sensorAvailable = new Boolean(false);
    }
    return sensorAvailable.booleanValue();
  }

  /**
   * Stops the orientation sensor.<br>
   */
  public static void stopListening() {
    // The flag is cleared first, so isListening returns false even if unregistering throws.
    listening = false;
    try {
      if (sensorManager != null && sensorEventListener != null) {
        sensorManager.unregisterListener(sensorEventListener);
      }
    }
    catch (Exception ignored) {}
  }

  /**
   * Example: sensitivity 10 gives 20 + 6 = 26.
   */
  static float threshold() {
    return 20.0F + 0.6F * AppUtils.sensitivity;
  }
}
