/*
 * Callback type with a single tick method for objects that advance one step at a time.
 */
package org.dk.blackjack;

public interface Tickable {
	public abstract void tick();
}
