/*
 * Plain data record for one straight move of a cube: end points, travel length and speed, and the
 * yaw and roll settings whose mode codes choose how each turn is applied.
 */
package org.dk.blackjack;

/**
 * One movement of a Cube: a straight line from start to end, with the turns that run along it.
 */
final class Segment {
    /**
     * These vectors are final and allocated once, so a segment is reused by writing into them
     * rather than replacing them.
     */
    public final Vector3 start = new Vector3();
    public final Vector3 end = new Vector3();
    public final Vector3 direction = new Vector3();
    public float length;
    public float speed;
    /**
     * True while the cube still moves along the line.
     */
    public boolean active;

    /**
     * 0 none, 1 spin, 2 and 4 turn with the distance covered (4 also wobbles), 5 turn by duration.
     */
    public int yawMode;
    public float yawSpeed;
    public float yawTarget;
    public float yawEnd;

    /**
     * 0 none, 1 spin by rollAmount, 2 roll with the distance covered, 3 roll up to rollSpeed.
     */
    public int rollMode;
    public float rollAmount;
    public float rollSpeed;
    public float rollTarget;

    public float wobbleSpeed;
}
