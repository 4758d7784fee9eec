/*
 * Turns orientation readings into ticks for SensorHelper's listener, reading both the limit and
 * the listener from SensorHelper's statics on every event.
 */
package org.dk.blackjack;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * SensorHelper's orientation listener: a pitch or roll past SensorHelper.threshold() degrees ticks
 * SensorHelper.listener.
 */
final class ShakeSensorListener implements SensorEventListener {
  @Override
  public final void onSensorChanged(SensorEvent e) {
    float limit = SensorHelper.threshold();
    // The sign is dropped, so a tilt either way counts, and every event past the limit ticks again
    // for as long as the tilt lasts; values[0] is never read.
    if (SensorHelper.listener != null && (Math.abs(e.values[1]) > limit || Math.abs(e.values[2]) > limit)) {
      SensorHelper.listener.tick();
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor s, int i) { }
}
