/*
 * Callback pair that receives shake events and raw accelerometer readings for each axis.
 */
package org.dk.blackjack;

/**
 * Listener of GameControl's accelerometer: onShake() is called on a shake,
 * onAccelerometer(x, y, z) with every reading.
 */
public interface Tintable {
    void onShake();

    void onAccelerometer(float x, float y, float z);
}
