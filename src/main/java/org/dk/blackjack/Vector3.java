/*
 * Mutable 3D point with static helpers for distance and direction, taking square roots in float
 * precision through FloatMath.
 */
package org.dk.blackjack;

import android.util.FloatMath;

public final class Vector3 {
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;

    public static float distance(Vector3 a, Vector3 b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float dz = b.z - a.z;
        return FloatMath.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Writes into out the unit vector from a to b; for example, (0,0,0) to (3,4,0) gives
     * (0.6,0.8,0). Equal points divide 0 by 0 and leave NaN in out.
     */
    public static void normalizedDirection(Vector3 a, Vector3 b, Vector3 out) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float dz = b.z - a.z;
        float len = FloatMath.sqrt(dx * dx + dy * dy + dz * dz);
        out.x = dx / len;
        out.y = dy / len;
        out.z = dz / len;

    }
}
