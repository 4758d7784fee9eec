package org.dk.blackjack;

/**
 * Held by GameRenderer2; nothing in the scene is read yet.
 */
final class Scene {
}
