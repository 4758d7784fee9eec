/*
 * Event object for game notifications that carries only its source.
 */
package org.dk.blackjack;

import java.util.EventObject;

public final class GameEvent extends EventObject {
    public GameEvent(Object source) {
        super(source);
    }
}
