/*
 * Sits between the renderer and the real GL: every call is forwarded unchanged, and matrix calls
 * are then replayed with android.opengl.Matrix on the mirrored stack chosen by glMatrixMode. Push
 * copies the top matrix one slot up, pop only lowers the depth, and load, multiply, rotate, scale,
 * translate, ortho and frustum rewrite the top slot. The mirror stays in step with GL only while
 * every matrix call goes through this wrapper. GL10 calls go to gl and GL11-only calls go to gl11.
 */
package org.dk.blackjack;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Passes every call on to the wrapped GL and keeps its own copy of the model-view, projection and
 * texture matrix stacks, so the current matrix can be read back with loadMatrixData. The GL11
 * calls (the VBO path) need a GL that also implements GL11.
 */
final class WrappedGL implements GL10, GL11 {
    /**
     * GL's x variants take 16.16 fixed-point values, so dividing by 65536 gives the float: 98304
     * becomes 1.5 and 65536 becomes 1.0.
     */
    private static final float ONE = 65536.0f;
    /**
     * Matrices per stack; each stack array holds DEPTH slots of 16 floats, with slot 0 at offset
     * 0.
     */
    private static final int DEPTH = 32;

    /**
     * The same object that was passed in, kept under both interfaces; gl11 is null when the
     * wrapped GL does not implement GL11.
     */
    private final GL10 gl;
    private final GL11 gl11;

    /**
     * One stack per matrix mode: 0 model-view, 1 projection, 2 texture.
     */
    private final float[][] stacks = new float[3][16 * DEPTH];
    /**
     * Current slot per stack; the top matrix of stack k starts at depth[k] * 16.
     */
    private final int[] depth = new int[3];
    /**
     * Index of the stack that matrix calls act on; it stays 0 until glMatrixMode picks another,
     * matching GL's default model-view mode.
     */
    private int current;
    /**
     * Scratch space: floats 0 to 15 hold a copy of the top during multiply, and 16 to 31 hold a
     * matrix built by frustum, ortho or rotate, so the two never overlap.
     */
    private final float[] temp = new float[32];
    /**
     * Scratch for a fixed-point matrix converted to floats; every x call reuses it, so its
     * contents last only until the next one.
     */
    private final float[] fixed = new float[16];

    /**
     * Each stack starts with the identity in slot 0 at depth 0, as GL's stacks do; gl must
     * implement GL10 or the cast throws ClassCastException.
     */
    public WrappedGL(GL gl) {
        this.gl = (GL10) gl;
        this.gl11 = (gl instanceof GL11) ? (GL11) gl : null;
        for (int i = 0; i < 3; i++) {
            Matrix.setIdentityM(stacks[i], 0);
        }
    }

    /**
     * Copies the top matrix of the current matrix mode into m.
     */
    public void loadMatrixData(float[] m) {
        // m needs room for 16 floats; the result is column-major like GL's, and which stack is
        // read depends on the last glMatrixMode call.
        System.arraycopy(stacks[current], top(), m, 0, 16);
    }

    /**
     * Offset of the top matrix in the current stack; depth 2, for example, gives offset 32.
     */
    private int top() {
        return depth[current] * 16;
    }

    /**
     * Replaces the top with top × m, the same post-multiply GL applies. multiplyMM gives undefined
     * results when its output overlaps an input, so the top is copied to temp first and the
     * product is written back over the top slot.
     */
    private void multiply(float[] m, int offset) {
        float[] stack = stacks[current];
        System.arraycopy(stack, top(), temp, 0, 16);
        Matrix.multiplyMM(stack, top(), temp, 0, m, offset);
    }

    /**
     * Divides each of 16 fixed-point entries, starting at offset, by ONE into fixed; 65536 on the
     * diagonal becomes 1.0.
     */
    private void fromFixed(int[] m, int offset) {
        for (int i = 0; i < 16; i++) {
            fixed[i] = m[offset + i] / ONE;
        }
    }

    /**
     * Calls that change no matrix go straight to gl and leave the mirror untouched.
     */
    public void glActiveTexture(int a) { gl.glActiveTexture(a); }
    public void glAlphaFunc(int a, float b) { gl.glAlphaFunc(a, b); }
    public void glAlphaFuncx(int a, int b) { gl.glAlphaFuncx(a, b); }
    public void glBindTexture(int a, int b) { gl.glBindTexture(a, b); }
    public void glBlendFunc(int a, int b) { gl.glBlendFunc(a, b); }
    public void glClear(int a) { gl.glClear(a); }
    public void glClearColor(float a, float b, float c, float d) { gl.glClearColor(a, b, c, d); }
    public void glClearColorx(int a, int b, int c, int d) { gl.glClearColorx(a, b, c, d); }
    public void glClearDepthf(float a) { gl.glClearDepthf(a); }
    public void glClearDepthx(int a) { gl.glClearDepthx(a); }
    public void glClearStencil(int a) { gl.glClearStencil(a); }
    public void glClientActiveTexture(int a) { gl.glClientActiveTexture(a); }
    public void glColor4f(float a, float b, float c, float d) { gl.glColor4f(a, b, c, d); }
    public void glColor4x(int a, int b, int c, int d) { gl.glColor4x(a, b, c, d); }
    public void glColorMask(boolean a, boolean b, boolean c, boolean d) { gl.glColorMask(a, b, c, d); }
    public void glColorPointer(int a, int b, int c, Buffer d) { gl.glColorPointer(a, b, c, d); }
    public void glCompressedTexImage2D(int a, int b, int c, int d, int e, int f, int g, Buffer h) { gl.glCompressedTexImage2D(a, b, c, d, e, f, g, h); }
    public void glCompressedTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glCompressedTexSubImage2D(a, b, c, d, e, f, g, h, i); }
    public void glCopyTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexImage2D(a, b, c, d, e, f, g, h); }
    public void glCopyTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { gl.glCopyTexSubImage2D(a, b, c, d, e, f, g, h); }
    public void glCullFace(int a) { gl.glCullFace(a); }
    public void glDeleteTextures(int a, int[] b, int c) { gl.glDeleteTextures(a, b, c); }
    public void glDeleteTextures(int a, IntBuffer b) { gl.glDeleteTextures(a, b); }
    public void glDepthFunc(int a) { gl.glDepthFunc(a); }
    public void glDepthMask(boolean a) { gl.glDepthMask(a); }
    public void glDepthRangef(float a, float b) { gl.glDepthRangef(a, b); }
    public void glDepthRangex(int a, int b) { gl.glDepthRangex(a, b); }
    public void glDisable(int a) { gl.glDisable(a); }
    public void glDisableClientState(int a) { gl.glDisableClientState(a); }
    public void glDrawArrays(int a, int b, int c) { gl.glDrawArrays(a, b, c); }
    public void glDrawElements(int a, int b, int c, Buffer d) { gl.glDrawElements(a, b, c, d); }
    public void glEnable(int a) { gl.glEnable(a); }
    public void glEnableClientState(int a) { gl.glEnableClientState(a); }
    public void glFinish() { gl.glFinish(); }
    public void glFlush() { gl.glFlush(); }
    public void glFogf(int a, float b) { gl.glFogf(a, b); }
    public void glFogfv(int a, float[] b, int c) { gl.glFogfv(a, b, c); }
    public void glFogfv(int a, FloatBuffer b) { gl.glFogfv(a, b); }
    public void glFogx(int a, int b) { gl.glFogx(a, b); }
    public void glFogxv(int a, int[] b, int c) { gl.glFogxv(a, b, c); }
    public void glFogxv(int a, IntBuffer b) { gl.glFogxv(a, b); }
    public void glFrontFace(int a) { gl.glFrontFace(a); }

    /**
     * Forwards first, then builds the same frustum in temp at offset 16 and multiplies it onto the
     * mirrored top, because glFrustum multiplies the current matrix rather than replacing it.
     */
    public void glFrustumf(float a, float b, float c, float d, float e, float f) {
        gl.glFrustumf(a, b, c, d, e, f);
        Matrix.frustumM(temp, 16, a, b, c, d, e, f);
        multiply(temp, 16);
    }


    /**
     * Each fixed-point bound is divided by ONE before the matrix is built; a near plane of 65536
     * means 1.0.
     */
    public void glFrustumx(int a, int b, int c, int d, int e, int f) {
        gl.glFrustumx(a, b, c, d, e, f);
        Matrix.frustumM(temp, 16, a / ONE, b / ONE, c / ONE, d / ONE, e / ONE, f / ONE);
        multiply(temp, 16);
    }

    public void glGenTextures(int a, int[] b, int c) { gl.glGenTextures(a, b, c); }
    public void glGenTextures(int a, IntBuffer b) { gl.glGenTextures(a, b); }
    /**
     * Queries of GL state, including GL's own matrices, go to the real GL; only loadMatrixData
     * reads the mirror.
     */
    public int glGetError() { return gl.glGetError(); }
    public void glGetIntegerv(int a, int[] b, int c) { gl.glGetIntegerv(a, b, c); }
    public void glGetIntegerv(int a, IntBuffer b) { gl.glGetIntegerv(a, b); }
    public java.lang.String glGetString(int a) { return gl.glGetString(a); }
    public void glHint(int a, int b) { gl.glHint(a, b); }
    public void glLightModelf(int a, float b) { gl.glLightModelf(a, b); }
    public void glLightModelfv(int a, float[] b, int c) { gl.glLightModelfv(a, b, c); }
    public void glLightModelfv(int a, FloatBuffer b) { gl.glLightModelfv(a, b); }
    public void glLightModelx(int a, int b) { gl.glLightModelx(a, b); }
    public void glLightModelxv(int a, int[] b, int c) { gl.glLightModelxv(a, b, c); }
    public void glLightModelxv(int a, IntBuffer b) { gl.glLightModelxv(a, b); }
    public void glLightf(int a, int b, float c) { gl.glLightf(a, b, c); }
    public void glLightfv(int a, int b, float[] c, int d) { gl.glLightfv(a, b, c, d); }
    public void glLightfv(int a, int b, FloatBuffer c) { gl.glLightfv(a, b, c); }
    public void glLightx(int a, int b, int c) { gl.glLightx(a, b, c); }
    public void glLightxv(int a, int b, int[] c, int d) { gl.glLightxv(a, b, c, d); }
    public void glLightxv(int a, int b, IntBuffer c) { gl.glLightxv(a, b, c); }
    public void glLineWidth(float a) { gl.glLineWidth(a); }
    public void glLineWidthx(int a) { gl.glLineWidthx(a); }

    /**
     * Resets only the top slot of the current stack; slots saved by earlier pushes are untouched.
     */
    public void glLoadIdentity() {
        gl.glLoadIdentity();
        Matrix.setIdentityM(stacks[current], top());
    }


    /**
     * Copies the 16 floats starting at offset b over the top slot, replacing it rather than
     * multiplying.
     */
    public void glLoadMatrixf(float[] a, int b) {
        gl.glLoadMatrixf(a, b);
        System.arraycopy(a, b, stacks[current], top(), 16);
    }


    /**
     * Reading through duplicate starts at the buffer's position and leaves the caller's position
     * unchanged, so later readers see the buffer as it was passed; at least 16 floats must remain.
     */
    public void glLoadMatrixf(FloatBuffer a) {
        gl.glLoadMatrixf(a);
        a.duplicate().get(stacks[current], top(), 16);
    }


    /**
     * Converts through the fixed scratch array, then copies the result over the top slot.
     */
    public void glLoadMatrixx(int[] a, int b) {
        gl.glLoadMatrixx(a, b);
        fromFixed(a, b);
        System.arraycopy(fixed, 0, stacks[current], top(), 16);
    }


    /**
     * A new array takes the 16 ints through a duplicate, so the caller's buffer position is left
     * unchanged, as in the float form.
     */
    public void glLoadMatrixx(IntBuffer a) {
        gl.glLoadMatrixx(a);
        int[] m = new int[16];
        a.duplicate().get(m);
        fromFixed(m, 0);
        System.arraycopy(fixed, 0, stacks[current], top(), 16);
    }

    /**
     * Material, lighting and logic-op state are not mirrored; these calls only forward.
     */
    public void glLogicOp(int a) { gl.glLogicOp(a); }
    public void glMaterialf(int a, int b, float c) { gl.glMaterialf(a, b, c); }
    public void glMaterialfv(int a, int b, float[] c, int d) { gl.glMaterialfv(a, b, c, d); }
    public void glMaterialfv(int a, int b, FloatBuffer c) { gl.glMaterialfv(a, b, c); }
    public void glMaterialx(int a, int b, int c) { gl.glMaterialx(a, b, c); }
    public void glMaterialxv(int a, int b, int[] c, int d) { gl.glMaterialxv(a, b, c, d); }
    public void glMaterialxv(int a, int b, IntBuffer c) { gl.glMaterialxv(a, b, c); }

    /**
     * Any mode other than projection or texture, including values GL would reject, maps to the
     * model-view stack 0.
     */
    public void glMatrixMode(int a) {
        gl.glMatrixMode(a);
        current = (a == GL_PROJECTION) ? 1 : (a == GL_TEXTURE) ? 2 : 0;
    }


    /**
     * Post-multiplies the top by the 16 floats that start at offset b.
     */
    public void glMultMatrixf(float[] a, int b) {
        gl.glMultMatrixf(a, b);
        multiply(a, b);
    }


    /**
     * The buffer is read into a new array through a duplicate, so its position is left unchanged,
     * and that array is multiplied onto the top.
     */
    public void glMultMatrixf(FloatBuffer a) {
        gl.glMultMatrixf(a);
        float[] m = new float[16];
        a.duplicate().get(m);
        multiply(m, 0);
    }


    /**
     * The fixed-point matrix is converted into fixed and then multiplied onto the top.
     */
    public void glMultMatrixx(int[] a, int b) {
        gl.glMultMatrixx(a, b);
        fromFixed(a, b);
        multiply(fixed, 0);
    }


    public void glMultMatrixx(IntBuffer a) {
        gl.glMultMatrixx(a);
        int[] m = new int[16];
        a.duplicate().get(m);
        fromFixed(m, 0);
        multiply(fixed, 0);
    }

    public void glMultiTexCoord4f(int a, float b, float c, float d, float e) { gl.glMultiTexCoord4f(a, b, c, d, e); }
    public void glMultiTexCoord4x(int a, int b, int c, int d, int e) { gl.glMultiTexCoord4x(a, b, c, d, e); }
    public void glNormal3f(float a, float b, float c) { gl.glNormal3f(a, b, c); }
    public void glNormal3x(int a, int b, int c) { gl.glNormal3x(a, b, c); }
    public void glNormalPointer(int a, int b, Buffer c) { gl.glNormalPointer(a, b, c); }

    /**
     * Same pattern as glFrustumf: the ortho matrix is built in temp at offset 16 and
     * post-multiplied, so Table's pixel projection on an identity top becomes exactly orthoM(0, w,
     * 0, h, 0, 1).
     */
    public void glOrthof(float a, float b, float c, float d, float e, float f) {
        gl.glOrthof(a, b, c, d, e, f);
        Matrix.orthoM(temp, 16, a, b, c, d, e, f);
        multiply(temp, 16);
    }


    /**
     * Fixed-point form of glOrthof; each bound is divided by ONE first.
     */
    public void glOrthox(int a, int b, int c, int d, int e, int f) {
        gl.glOrthox(a, b, c, d, e, f);
        Matrix.orthoM(temp, 16, a / ONE, b / ONE, c / ONE, d / ONE, e / ONE, f / ONE);
        multiply(temp, 16);
    }

    public void glPixelStorei(int a, int b) { gl.glPixelStorei(a, b); }
    public void glPointSize(float a) { gl.glPointSize(a); }
    public void glPointSizex(int a) { gl.glPointSizex(a); }
    public void glPolygonOffset(float a, float b) { gl.glPolygonOffset(a, b); }
    public void glPolygonOffsetx(int a, int b) { gl.glPolygonOffsetx(a, b); }

    /**
     * Depth never drops below 0, so a pop on an empty stack keeps slot 0; the popped slot keeps
     * its old values until the next push overwrites them.
     */
    public void glPopMatrix() {
        gl.glPopMatrix();
        if (depth[current] > 0) depth[current]--;
    }


    /**
     * Copies the top one slot up and moves to it, so later changes act on the copy and a pop
     * returns to the saved matrix; at depth 0, floats 0 to 15 are copied into 16 to 31 and depth
     * becomes 1.
     */
    public void glPushMatrix() {
        gl.glPushMatrix();
        System.arraycopy(stacks[current], top(), stacks[current], top() + 16, 16);
        depth[current]++;
    }

    public void glReadPixels(int a, int b, int c, int d, int e, int f, Buffer g) { gl.glReadPixels(a, b, c, d, e, f, g); }

    /**
     * setRotateM takes the angle in degrees and an axis, as GL does; the rotation is built in temp
     * at offset 16 and post-multiplied onto the top.
     */
    public void glRotatef(float a, float b, float c, float d) {
        gl.glRotatef(a, b, c, d);
        Matrix.setRotateM(temp, 16, a, b, c, d);
        multiply(temp, 16);
    }


    /**
     * Angle and axis arrive in fixed point and are divided by ONE first; 5898240 means 90 degrees.
     */
    public void glRotatex(int a, int b, int c, int d) {
        gl.glRotatex(a, b, c, d);
        Matrix.setRotateM(temp, 16, a / ONE, b / ONE, c / ONE, d / ONE);
        multiply(temp, 16);
    }

    public void glSampleCoverage(float a, boolean b) { gl.glSampleCoverage(a, b); }
    public void glSampleCoveragex(int a, boolean b) { gl.glSampleCoveragex(a, b); }

    /**
     * scaleM scales the top in place, which gives the same result as post-multiplying a scale
     * matrix, so temp is not needed.
     */
    public void glScalef(float a, float b, float c) {
        gl.glScalef(a, b, c);
        Matrix.scaleM(stacks[current], top(), a, b, c);
    }


    /**
     * Fixed-point factors are divided by ONE; 131072 doubles an axis.
     */
    public void glScalex(int a, int b, int c) {
        gl.glScalex(a, b, c);
        Matrix.scaleM(stacks[current], top(), a / ONE, b / ONE, c / ONE);
    }

    /**
     * Scissor and viewport change no matrix, so the mirror ignores them and loadMatrixData returns
     * matrices without the viewport mapping.
     */
    public void glScissor(int a, int b, int c, int d) { gl.glScissor(a, b, c, d); }
    public void glShadeModel(int a) { gl.glShadeModel(a); }
    public void glStencilFunc(int a, int b, int c) { gl.glStencilFunc(a, b, c); }
    public void glStencilMask(int a) { gl.glStencilMask(a); }
    public void glStencilOp(int a, int b, int c) { gl.glStencilOp(a, b, c); }
    public void glTexCoordPointer(int a, int b, int c, Buffer d) { gl.glTexCoordPointer(a, b, c, d); }
    public void glTexEnvf(int a, int b, float c) { gl.glTexEnvf(a, b, c); }
    public void glTexEnvfv(int a, int b, float[] c, int d) { gl.glTexEnvfv(a, b, c, d); }
    public void glTexEnvfv(int a, int b, FloatBuffer c) { gl.glTexEnvfv(a, b, c); }
    public void glTexEnvx(int a, int b, int c) { gl.glTexEnvx(a, b, c); }
    public void glTexEnvxv(int a, int b, int[] c, int d) { gl.glTexEnvxv(a, b, c, d); }
    public void glTexEnvxv(int a, int b, IntBuffer c) { gl.glTexEnvxv(a, b, c); }
    public void glTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexImage2D(a, b, c, d, e, f, g, h, i); }
    public void glTexParameterf(int a, int b, float c) { gl.glTexParameterf(a, b, c); }
    public void glTexParameterx(int a, int b, int c) { gl.glTexParameterx(a, b, c); }
    public void glTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { gl.glTexSubImage2D(a, b, c, d, e, f, g, h, i); }

    /**
     * translateM moves the top in place, matching GL's post-multiply.
     */
    public void glTranslatef(float a, float b, float c) {
        gl.glTranslatef(a, b, c);
        Matrix.translateM(stacks[current], top(), a, b, c);
    }


    /**
     * Offsets are fixed point; 32768 moves half a unit.
     */
    public void glTranslatex(int a, int b, int c) {
        gl.glTranslatex(a, b, c);
        Matrix.translateM(stacks[current], top(), a / ONE, b / ONE, c / ONE);
    }

    public void glVertexPointer(int a, int b, int c, Buffer d) { gl.glVertexPointer(a, b, c, d); }
    public void glViewport(int a, int b, int c, int d) { gl.glViewport(a, b, c, d); }
    /**
     * From here on the GL11 calls, VBO binding and buffer data included, go to gl11 and never
     * touch the mirror.
     */
    public void glGetPointerv(int a, Buffer[] b) { gl11.glGetPointerv(a, b); }
    public void glBindBuffer(int a, int b) { gl11.glBindBuffer(a, b); }
    public void glBufferData(int a, int b, Buffer c, int d) { gl11.glBufferData(a, b, c, d); }
    public void glBufferSubData(int a, int b, int c, Buffer d) { gl11.glBufferSubData(a, b, c, d); }
    public void glClipPlanef(int a, float[] b, int c) { gl11.glClipPlanef(a, b, c); }
    public void glClipPlanef(int a, FloatBuffer b) { gl11.glClipPlanef(a, b); }
    public void glClipPlanex(int a, int[] b, int c) { gl11.glClipPlanex(a, b, c); }
    public void glClipPlanex(int a, IntBuffer b) { gl11.glClipPlanex(a, b); }
    public void glColor4ub(byte a, byte b, byte c, byte d) { gl11.glColor4ub(a, b, c, d); }
    public void glColorPointer(int a, int b, int c, int d) { gl11.glColorPointer(a, b, c, d); }
    public void glDeleteBuffers(int a, int[] b, int c) { gl11.glDeleteBuffers(a, b, c); }
    public void glDeleteBuffers(int a, IntBuffer b) { gl11.glDeleteBuffers(a, b); }
    public void glDrawElements(int a, int b, int c, int d) { gl11.glDrawElements(a, b, c, d); }
    public void glGenBuffers(int a, int[] b, int c) { gl11.glGenBuffers(a, b, c); }
    public void glGenBuffers(int a, IntBuffer b) { gl11.glGenBuffers(a, b); }
    public void glGetBooleanv(int a, boolean[] b, int c) { gl11.glGetBooleanv(a, b, c); }
    public void glGetBooleanv(int a, IntBuffer b) { gl11.glGetBooleanv(a, b); }
    public void glGetBufferParameteriv(int a, int b, int[] c, int d) { gl11.glGetBufferParameteriv(a, b, c, d); }
    public void glGetBufferParameteriv(int a, int b, IntBuffer c) { gl11.glGetBufferParameteriv(a, b, c); }
    public void glGetClipPlanef(int a, float[] b, int c) { gl11.glGetClipPlanef(a, b, c); }
    public void glGetClipPlanef(int a, FloatBuffer b) { gl11.glGetClipPlanef(a, b); }
    public void glGetClipPlanex(int a, int[] b, int c) { gl11.glGetClipPlanex(a, b, c); }
    public void glGetClipPlanex(int a, IntBuffer b) { gl11.glGetClipPlanex(a, b); }
    public void glGetFixedv(int a, int[] b, int c) { gl11.glGetFixedv(a, b, c); }
    public void glGetFixedv(int a, IntBuffer b) { gl11.glGetFixedv(a, b); }
    public void glGetFloatv(int a, float[] b, int c) { gl11.glGetFloatv(a, b, c); }
    public void glGetFloatv(int a, FloatBuffer b) { gl11.glGetFloatv(a, b); }
    public void glGetLightfv(int a, int b, float[] c, int d) { gl11.glGetLightfv(a, b, c, d); }
    public void glGetLightfv(int a, int b, FloatBuffer c) { gl11.glGetLightfv(a, b, c); }
    public void glGetLightxv(int a, int b, int[] c, int d) { gl11.glGetLightxv(a, b, c, d); }
    public void glGetLightxv(int a, int b, IntBuffer c) { gl11.glGetLightxv(a, b, c); }
    public void glGetMaterialfv(int a, int b, float[] c, int d) { gl11.glGetMaterialfv(a, b, c, d); }
    public void glGetMaterialfv(int a, int b, FloatBuffer c) { gl11.glGetMaterialfv(a, b, c); }
    public void glGetMaterialxv(int a, int b, int[] c, int d) { gl11.glGetMaterialxv(a, b, c, d); }
    public void glGetMaterialxv(int a, int b, IntBuffer c) { gl11.glGetMaterialxv(a, b, c); }
    public void glGetTexEnviv(int a, int b, int[] c, int d) { gl11.glGetTexEnviv(a, b, c, d); }
    public void glGetTexEnviv(int a, int b, IntBuffer c) { gl11.glGetTexEnviv(a, b, c); }
    public void glGetTexEnvxv(int a, int b, int[] c, int d) { gl11.glGetTexEnvxv(a, b, c, d); }
    public void glGetTexEnvxv(int a, int b, IntBuffer c) { gl11.glGetTexEnvxv(a, b, c); }
    public void glGetTexParameterfv(int a, int b, float[] c, int d) { gl11.glGetTexParameterfv(a, b, c, d); }
    public void glGetTexParameterfv(int a, int b, FloatBuffer c) { gl11.glGetTexParameterfv(a, b, c); }
    public void glGetTexParameteriv(int a, int b, int[] c, int d) { gl11.glGetTexParameteriv(a, b, c, d); }
    public void glGetTexParameteriv(int a, int b, IntBuffer c) { gl11.glGetTexParameteriv(a, b, c); }
    public void glGetTexParameterxv(int a, int b, int[] c, int d) { gl11.glGetTexParameterxv(a, b, c, d); }
    public void glGetTexParameterxv(int a, int b, IntBuffer c) { gl11.glGetTexParameterxv(a, b, c); }
    public boolean glIsBuffer(int a) { return gl11.glIsBuffer(a); }
    public boolean glIsEnabled(int a) { return gl11.glIsEnabled(a); }
    public boolean glIsTexture(int a) { return gl11.glIsTexture(a); }
    public void glNormalPointer(int a, int b, int c) { gl11.glNormalPointer(a, b, c); }
    public void glPointParameterf(int a, float b) { gl11.glPointParameterf(a, b); }
    public void glPointParameterfv(int a, float[] b, int c) { gl11.glPointParameterfv(a, b, c); }
    public void glPointParameterfv(int a, FloatBuffer b) { gl11.glPointParameterfv(a, b); }
    public void glPointParameterx(int a, int b) { gl11.glPointParameterx(a, b); }
    public void glPointParameterxv(int a, int[] b, int c) { gl11.glPointParameterxv(a, b, c); }
    public void glPointParameterxv(int a, IntBuffer b) { gl11.glPointParameterxv(a, b); }
    public void glPointSizePointerOES(int a, int b, Buffer c) { gl11.glPointSizePointerOES(a, b, c); }
    public void glTexCoordPointer(int a, int b, int c, int d) { gl11.glTexCoordPointer(a, b, c, d); }
    public void glTexEnvi(int a, int b, int c) { gl11.glTexEnvi(a, b, c); }
    public void glTexEnviv(int a, int b, int[] c, int d) { gl11.glTexEnviv(a, b, c, d); }
    public void glTexEnviv(int a, int b, IntBuffer c) { gl11.glTexEnviv(a, b, c); }
    public void glTexParameterfv(int a, int b, float[] c, int d) { gl11.glTexParameterfv(a, b, c, d); }
    public void glTexParameterfv(int a, int b, FloatBuffer c) { gl11.glTexParameterfv(a, b, c); }
    public void glTexParameteri(int a, int b, int c) { gl11.glTexParameteri(a, b, c); }
    public void glTexParameteriv(int a, int b, int[] c, int d) { gl11.glTexParameteriv(a, b, c, d); }
    public void glTexParameteriv(int a, int b, IntBuffer c) { gl11.glTexParameteriv(a, b, c); }
    public void glTexParameterxv(int a, int b, int[] c, int d) { gl11.glTexParameterxv(a, b, c, d); }
    public void glTexParameterxv(int a, int b, IntBuffer c) { gl11.glTexParameterxv(a, b, c); }
    public void glVertexPointer(int a, int b, int c, int d) { gl11.glVertexPointer(a, b, c, d); }}
