/*
 * Callback contract with one method, called when a shake occurs.
 */
package org.dk.blackjack;

public interface ShakeListener {

    void onShake();
}
