package org.dk.blackjack;

/**
 * Listener of GameControl's accelerometer: reset() is called on a shake, setRgb(x, y, z) with
 * every reading.
 */
public interface Tintable {
    void reset();

    void setRgb(float red, float green, float blue);
}
