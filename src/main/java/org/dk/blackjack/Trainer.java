/*
 * Shared static holders for two timers that other classes set, read and cancel.
 */
package org.dk.blackjack;

import java.util.Timer;

/**
 * The timers of the card-spotting screen, cancelled by GLMainActivity on pause and when the menu
 * opens.
 */
final class Trainer {
    static Timer countdownTimer;
    static Timer displayTimer;
}
