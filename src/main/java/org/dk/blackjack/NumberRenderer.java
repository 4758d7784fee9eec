/*
 * Draws an integer as a row of glyphs from an 11-slot atlas, with slots 0 to 9 for digits and slot
 * 10 for the minus sign. load must run first, with a GL context and Paint, to build the atlas and
 * record each glyph's id and rounded-up width. setValue then stores the text, getWidth sums the
 * glyph widths, draw emits the glyphs left to right, and release shuts the atlas down.
 */
package org.dk.blackjack;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

public final class NumberRenderer {

    private int[] glyphWidths = new int[11];

    private int[] glyphIds = new int[11];

    private boolean negative;

    private String text = "";

    private Table atlas = null;

    /**
     * Rounds up to a power of two by smearing the highest set bit of x-1 into all lower bits. For
     * example, 37 becomes 36, then 63, then 64; 64 stays 64, and 0 gives 0.
     */
    private static int nextPowerOfTwo(int x) {
        x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x++;
        return x;
    }

    public final float getWidth() {
        float width = 0.0F;
        int count = text.length();
        int start = 0;
        if (negative) {
            start = 1;
            width += glyphWidths[10];
        }
        for (int i = start; i < count; i++) {
            char ch = text.charAt(i);
            // Subtracting 48, the code of '0', maps '0'..'9' to slots 0..9. For -42 the width is
            // glyphWidths[10] + glyphWidths[4] + glyphWidths[2].
            int glyph = ch - 48;
            width += glyphWidths[glyph];

        }
        return width;
    }

    public final void setValue(int value) {
        if (value < 0) {
            negative = true;
            text = "-" + Integer.toString(Math.abs(value));

        } else {
            negative = false;
            text = Integer.toString(value);
        }
    }

    public final void release(GL10 g) {
        atlas.shutdown(g);
        atlas = null;
    }

    public final void draw(GL10 g, float x, float viewWidth, float viewHeight) {
        int count = text.length();

        int start = 0;
        atlas.beginDrawing(g, viewWidth, viewHeight);

        if (negative) {
            start = 1;
            atlas.draw(g, x, 0.0F, glyphIds[10]);
            // Each glyph advances x by its ceiling width, and every glyph is drawn at y 0.
            x += glyphWidths[10];
        }
        for (int i = start; i < count; i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            atlas.draw(g, x, 0.0F, glyphIds[glyph]);
            x += glyphWidths[glyph];
        }
        atlas.endDrawing(g);
    }

    public final void load(GL10 g, Paint p) {
        int height = nextPowerOfTwo((int) p.getFontSpacing());
        // The atlas width is the measured width of all eleven glyphs plus 9 pixels, rounded up to
        // a power of two. The height is the font spacing, rounded the same way.
        int width = nextPowerOfTwo((int) (9.0F + p
                .measureText("0123456789-")));
        atlas = new Table(width, height);
        atlas.initialize(g);
        atlas.beginAdding();
        for (int i = 0; i < 11; i++) {
            glyphIds[i] = atlas.add(g, "0123456789-".substring(i, i + 1), p);
            glyphWidths[i] = (int) Math.ceil(atlas.getWidth(i));
        }
        atlas.endAdding(g);
    }
}
