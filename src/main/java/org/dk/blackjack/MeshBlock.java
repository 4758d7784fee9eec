package org.dk.blackjack;

import javax.microedition.khronos.opengles.GL10;

// define a rectangular space in the scene
final class MeshBlock extends Cube {
  public boolean visible2;
  public int vertexCount;
  public int[] indices;
  public int selectedIndex = -1;

  public int originX;
  public int originY;
  public int vertexOffset;
  public boolean dirty;
  public boolean held, dealt, faceDown, inPlay;
  public static int gridSize = Cube.scale;
  public static int blockCountX;
  /**
   * blockCountX is assigned inside blockCountY's initializer. gridSize is Cube.scale, so X is 32768
   * and Y is (int) 45875.2 = 45875: a card 1.0 wide and 1.4 high (the corner GameRenderer projects).
   */
  public static int blockCountY = (int) ((blockCountX = gridSize / 2) * 1.4f);
  public static int blockCountZ = 500;

  private GL10 gl2;

  public MeshBlock(GL10 gl, int originX, int originY, int vertexCount, int vertexOffset) {
    super(gl, originX, originY, vertexOffset, blockCountX, blockCountY, blockCountZ, 0);

    this.originX = originX;
    this.originY = originY;
    this.vertexCount = vertexCount;
    this.gl2 = gl;
    this.indices = new int[vertexCount];
  }

  @Override
  public final void resetState() {
    super.resetState();
    mode = 0;
    selectedIndex = -1;
    dirty = false;
    visible2 = false;
    state = -1;
  }
}
