/*
 * Maps a window point back to object space by inverting projection times model view and dividing
 * by w, returning 0 when w is zero and 1 otherwise. One static scratch array holds the product (16
 * to 31), its inverse (0 to 15), the input point (32 to 35) and the result (36 to 39).
 */
package org.dk.blackjack;

import android.opengl.Matrix;

public final class TouchUnprojector {
  private static final float[] scratch = new float[40];

  public static int unproject(float winX, float winY, 
                              float[] modelView, float[] projection, int[] viewport, 
                              float[] out) {
    // With viewport {0, 0, 800, 480}, winX 400 maps to 0 and winX 800 to 1.
    scratch[32] = (winX - (float) viewport[0]) * 2.0f / (float) viewport[2] - 1.0f;
    scratch[33] = (winY - (float) viewport[1]) * 2.0f / (float) viewport[3] - 1.0f;
    scratch[34] = 0.99520004f;
    scratch[35] = 1.0f;

    Matrix.multiplyMM(scratch, 16, projection, 0, modelView, 0);
    Matrix.invertM(scratch, 0, scratch, 16);

    Matrix.multiplyMV(scratch, 36, scratch, 0, scratch, 32);
    if (scratch[39] == 0.0f) {
      return 0;
    }

    out[0] = scratch[36] / scratch[39];
    out[1] = scratch[37] / scratch[39];
    out[2] = scratch[38] / scratch[39];

    return 1;
  }
}
