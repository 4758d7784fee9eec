/*
 * Creates an OpenGL ES texture from a bitmap, optionally drawing white centred text on it first,
 * and keeps the texture id for bind and release. Every constructor ends in upload, which generates
 * the id, binds it, sets the filters and copies the bitmap. All calls use the stored GL10, so they
 * belong on the thread that owns its context.
 */
package org.dk.blackjack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A GL texture made from a bitmap, from a text, or from a text drawn over a bitmap. The bitmap
 * passed in stays the caller's to recycle.
 */
final class GlTexture {
    private final GL10 gl;
    private int textureId;

    /**
     * A bitmap with the given minification and magnification filters. A mipmap filter has the
     * mipmaps generated.
     */
    public GlTexture(GL10 gl, Bitmap bitmap, int min, int mag) {
        this.gl = gl;
        upload(bitmap, min, mag);
    }

    /**
     * A white text on a clear 128 x 64 texture.
     */
    public GlTexture(GL10 gl, String text) {
        this.gl = gl;
        // ARGB_4444 has an alpha channel, and clearing it to 0 leaves the texture transparent
        // except for the text.
        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(0);
        // Text size 40 with its baseline at 44 on the 64-pixel-high bitmap.
        drawCentred(bitmap, text, 40, 44);
        upload(bitmap, GL10.GL_LINEAR, GL10.GL_LINEAR);
        // This constructor made the bitmap, so it recycles it after the upload; the other
        // constructors leave theirs to the caller.
        bitmap.recycle();
    }

    /**
     * The text drawn centred over a mutable bitmap, in the given size with its baseline at y.
     */
    public GlTexture(GL10 gl, Bitmap bitmap, String text, int size, int y) {
        this.gl = gl;
        drawCentred(bitmap, text, size, y);
        upload(bitmap, GL10.GL_LINEAR, GL10.GL_LINEAR);
    }

    private static void drawCentred(Bitmap bitmap, String text, int size, int y) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centre alignment at half the width centres the text across the bitmap; y is the
        // baseline, not the top of the text.
        new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2, y, paint);
    }

    private void upload(Bitmap bitmap, int min, int mag) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        // The new texture stays bound when the constructor returns.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, min);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, mag);
        if (min == GL10.GL_LINEAR_MIPMAP_LINEAR) {
            // GL_GENERATE_MIPMAP is a GL11 parameter and is set before texImage2D so that the
            // levels are built from the uploaded image.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public final void bind() {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    public final void release() {
        gl.glDeleteTextures(1, new int[] { textureId }, 0);
    }
}
