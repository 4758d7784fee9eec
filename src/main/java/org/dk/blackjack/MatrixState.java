/*
 * Holds a projection and a model-view matrix, 16 floats each, and loads them into GL through
 * WrappedGL; applyProjection loads the projection and then the model view, which leaves GL in
 * model-view mode.
 */
package org.dk.blackjack;

import javax.microedition.khronos.opengles.GL10;

final class MatrixState {
  public float[] modelViewMatrix;
  public float[] projectionMatrix;

  public MatrixState() {
    modelViewMatrix = new float[16];
    projectionMatrix = new float[16];
  }

  private static void loadMatrix(GL10 gl, int matrixMode, float [] matrix)
  {
    // The gl passed in must be a WrappedGL, or this cast throws ClassCastException.
    WrappedGL wrappedGl = (WrappedGL) gl;
    wrappedGl.glMatrixMode(matrixMode);
    wrappedGl.loadMatrixData(matrix);
  }

  public final void applyProjection(GL10 gl) {
    loadMatrix(gl, GL10.GL_PROJECTION, projectionMatrix);
    applyModelView(gl);
  }

  public final void applyModelView(GL10 gl) {
    loadMatrix(gl, GL10.GL_MODELVIEW, modelViewMatrix);
  }
}
