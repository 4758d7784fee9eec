/*
 * Chip token built on Cube. When a movement segment ends while a placement is pending, the chip
 * settles at its target, makes its denomination the selected one, pushes itself onto that
 * denomination's stack and removes itself from AppUtils.chipList.
 */
package org.dk.blackjack;

import javax.microedition.khronos.opengles.GL10;

final class Chip extends Cube {

    public static int chipSize=(int)(Chip.scale/2.8f),
    STATE_IDLE=0, STATE_MOVING=1, STATE_DONE=2;
    private static int chipWidth=chipSize, chipStep=chipSize/1000;
    public static float scaleX=0.714285714f, scaleY=0.714285714f,
            scaleStep=scaleX/1000;

    public static final int[] DENOMINATIONS={1, 5, 25, 100, 500, 1000};
    private boolean pendingPlace;
    public float targetX, targetY, targetZ;
    public int denomIndex, pile;

    public Chip (GL10 gl, int denomIndex) {
        super(gl, denomIndex, chipSize, chipWidth, chipStep, 1);
        this.denomIndex = denomIndex;
    }

    @Override
    public final boolean advanceSegment() {
        // Placement only happens on the call where the base class reports the segment finished;
        // every other call returns false.
        if (super.advanceSegment()) {
            if (pendingPlace) {
                pendingPlace=false; posX=targetZ; posY=targetX; posZ=0f; settled=true;
                pile=STATE_IDLE;
                AppUtils.selectedDenom = denomIndex;
                AppUtils.denomStacks[denomIndex].push(this);
                // The identity comparison finds this exact instance, and the loop stops after
                // removing the first match.
                for (int i=0; i<AppUtils.chipList.size(); i++)
                    if (AppUtils.chipList.elementAt(i)==this) {
                        AppUtils.chipList.removeElementAt(i); break;
                    }
                return true;
            }
        }
        return false;
    }
}
