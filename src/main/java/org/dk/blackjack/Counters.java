/*
 * Holds one achievement's progress and flags: saveAchievement writes progress, unlocked and
 * unlockTime from it, and reset clears all of these except revealed.
 */
package org.dk.blackjack;

/**
 * State of one achievement for the current player.
 */
public class Counters {
	public int progress;
	public int unlocked;	// 1 when earned
	public int unlockTime;
	public int saved;	// 1 when the unlock is stored in the database
	public int revealed;	// 1 when the unlock has been shown on the board

	/** Clears the stored state; revealed stays, so an unlock animates only the first time it is seen. */
	public void reset() {
		progress = 0;
		unlocked = 0;
		unlockTime = 0;
		saved = 0;
	}
}
