/*
 * Packs text labels into one texture and draws them as quads over the 3D scene. beginAdding
 * allocates a bitmap and canvas, add paints each label left to right, wrapping into rows, and
 * records its rectangle, and endAdding uploads the bitmap into the texture that initialize created
 * and then frees it. draw refills two shared buffers for every quad, so labels are drawn one call
 * at a time between beginDrawing and endDrawing.
 */
package org.dk.blackjack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A texture holding short text labels side by side, drawn as screen-aligned quads in pixels with
 * (0, 0) at the bottom left. Labels are added between beginAdding and endAdding and drawn between
 * beginDrawing and endDrawing.
 */
final class Table {
    private final int width;
    private final int height;
    /**
     * -1 means no texture is held; shutdown deletes only when an id is present and resets it, so a
     * second shutdown does nothing.
     */
    private int textureId = -1;
    private Bitmap bitmap;
    private Canvas canvas;
    private float cursorX;
    private float cursorY;
    private float rowHeight;
    /**
     * Each entry is {x, y, w, h} in bitmap pixels with y counted down from the top; a label's id
     * is its index here.
     */
    private final ArrayList<float[]> labels = new ArrayList<float[]>();
    /**
     * Direct buffers in native byte order, as GL reads client arrays; 8 floats are the 4 corners
     * of one quad times x and y.
     */
    private final FloatBuffer vertices = allocate(8);
    private final FloatBuffer texCoords = allocate(8);

    public Table(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private static FloatBuffer allocate(int n) {
        // Four bytes per float, so 8 floats take 32 bytes.
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public final void initialize(GL10 gl) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    public final void shutdown(GL10 gl) {
        if (textureId != -1) {
            gl.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = -1;
        }
    }

    public final void beginAdding() {
        labels.clear();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);
        // Clears to fully transparent so only the painted glyphs show once blending is on.
        bitmap.eraseColor(0);
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
    }

    /**
     * Draws the text into the next free place and returns its id.
     */
    public final int add(GL10 gl, String text, Paint p) {
        // Width and height are rounded up to whole pixels so neighbouring labels never share a
        // pixel column.
        float w = (float) Math.ceil(p.measureText(text));
        float h = (float) Math.ceil(p.getFontSpacing());
        // A label that would pass the right edge starts a new row below the tallest label of the
        // current one; e.g. width 256, cursorX 200 and w 70 gives 270 > 256, so it moves to x 0.
        if (cursorX + w > width) {
            cursorX = 0;
            cursorY += rowHeight;
            rowHeight = 0;
        }
        // ascent is negative, so drawing the baseline at cursorY - ascent puts the top of the
        // glyphs at cursorY.
        canvas.drawText(text, cursorX, cursorY - p.ascent(), p);
        labels.add(new float[] { cursorX, cursorY, w, h });
        // One pixel of gap keeps linear filtering from pulling in the next label's edge.
        cursorX += w + 1;
        rowHeight = Math.max(rowHeight, h);
        return labels.size() - 1;
    }

    public final void endAdding(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        // The bitmap must be uploaded before it is recycled; after this, add cannot be called
        // until beginAdding makes a new bitmap.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        bitmap = null;
        canvas = null;
    }

    public final float getWidth(int id) {
        return labels.get(id)[2];
    }

    /**
     * Sets a pixel projection of the given view size; endDrawing restores the matrices.
     */
    public final void beginDrawing(GL10 gl, float viewWidth, float viewHeight) {
        // Cube leaves its VBOs bound; the label arrays are read from client memory
        if (Cube.useVbo) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // One unit per pixel with y up, so draw's x and y are pixel offsets from the bottom left
        // of the view.
        gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, 0.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Depth test is off so labels always cover the scene, and blending lets the transparent
        // background show through.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
    }

    public final void draw(GL10 gl, float x, float y, int id) {
        float[] l = labels.get(id);
        // Triangle-strip order: bottom left, bottom right, top left, top right, sized to the
        // label's pixel width and height.
        vertices.put(0, x).put(1, y).put(2, x + l[2]).put(3, y)
                .put(4, x).put(5, y + l[3]).put(6, x + l[2]).put(7, y + l[3]);
        // the bitmap's first row is the texture's v 0
        float u0 = l[0] / width, u1 = (l[0] + l[2]) / width;
        // The screen bottom takes the label's lower bitmap row; e.g. a label at y 0 with h 20 in a
        // 128-high texture gives v0 0.156 and v1 0.
        float v0 = (l[1] + l[3]) / height, v1 = l[1] / height;
        texCoords.put(0, u0).put(1, v0).put(2, u1).put(3, v0)
                .put(4, u0).put(5, v1).put(6, u1).put(7, v1);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Undoes beginDrawing: both matrices popped and model-view left as the current mode, so each
     * beginDrawing needs exactly one endDrawing.
     */
    public final void endDrawing(GL10 gl) {
        gl.glDisable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}
