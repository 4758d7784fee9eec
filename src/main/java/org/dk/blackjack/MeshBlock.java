package org.dk.blackjack;

import javax.microedition.khronos.opengles.GL10;

// define a rectangular space in the scene
final class MeshBlock extends Cube {
  public boolean visible2;
  public int valueCount;
  public int[] values;
  public int selectedIndex = -1;

  public int suit;
  public int rank;
  public int index;
  public boolean dirty;
  public boolean held, dealt, faceDown, inPlay;
  public static int gridSize = Cube.scale;
  public static int cardSizeX;
  /**
   * cardSizeX is assigned inside cardSizeY's initializer. gridSize is Cube.scale, so X is 32768
   * and Y is (int) 45875.2 = 45875: a card 1.0 wide and 1.4 high (the corner GameRenderer projects).
   */
  public static int cardSizeY = (int) ((cardSizeX = gridSize / 2) * 1.4f);
  public static int cardSizeZ = 500;

  private GL10 gl;

  public MeshBlock(GL10 gl, int suit, int rank, int valueCount, int cardBack) {
    super(gl, suit, rank, cardBack, cardSizeX, cardSizeY, cardSizeZ, 0);

    this.suit = suit;
    this.rank = rank;
    this.valueCount = valueCount;
    this.gl = gl;
    this.values = new int[valueCount];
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
