/*
 * Builds a flat triangle mesh over a grid of vertices in direct, native-order buffers. The
 * constructor sizes the position, texture-coordinate and index buffers and fills the indices.
 * setVertex later writes one vertex's position and texture coordinates at a time. With the grid
 * fixed at 2 by 2, the mesh is a single quad made of two triangles.
 */
package org.dk.blackjack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

final class GridMesh {

    private FloatBuffer positions;

    private FloatBuffer texCoords;

    /**
     * Indices are 16-bit chars, so the grid must stay within 65,536 vertices for every index to
     * fit.
     */
    private CharBuffer indices;

    private int vertexCountX = 2;

    private int vertexCountY = 2;

    private int indexCount;

    public GridMesh() {
        int N = vertexCountX * vertexCountY;
        int faceCount = 2 * (vertexCountX - 1) * (vertexCountY - 1);

        positions = ByteBuffer.allocateDirect(3 * N * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();

        texCoords = ByteBuffer.allocateDirect(2 * N * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();

        // For the 2 by 2 grid, faceCount is 2*1*1 = 2, so six indices fill a 12-byte buffer.
        // Positions take 4 vertices * 3 floats * 4 bytes = 48 bytes.
        indexCount = faceCount * 3;

        indices = ByteBuffer.allocateDirect(indexCount * 2).order(
                ByteOrder.nativeOrder()).asCharBuffer();

        int current;
        int index = 0;
        int width = vertexCountX - 1;
        int height = vertexCountY - 1;

        // Absolute puts leave every buffer position at 0. For cell (0,0) with vertexCountX 2, the
        // triangles are 0,1,2 and 1,2,3.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                /* Face 1 */
                current = vertexCountX * y + x;
                indices.put(index++, (char) current);
                ++current;
                indices.put(index++, (char) current);
                current = vertexCountX * y + x + vertexCountX;
                indices.put(index++, (char) current);

                /* Face 2 */
                current = vertexCountX * y + x + 1;
                indices.put(index++, (char) current);
                current = vertexCountX * y + x + vertexCountX;
                indices.put(index++, (char) current);
                current = vertexCountX * y + x + vertexCountX + 1;
                indices.put(index++, (char) current);
            }
        }
    }

    final void setVertex(int i, int j, float x, float y, float u, float v)
            throws IllegalArgumentException {
        if (i < 0 || i >= vertexCountX) {
            throw new IllegalArgumentException("i");
        }
        if (j < 0 || j >= vertexCountY) {
            throw new IllegalArgumentException("j");
        }
        // Vertices are stored row by row: (i=1, j=1) gives n=3, so x, y, z land at floats 9 to 11
        // and u, v at 6 to 7. z is always 0.
        int n = j * vertexCountX + i;
        positions.put(3 * n, x);
        positions.put(3 * n + 1, y);
        positions.put(3 * n + 2, 0.0F);
        texCoords.put(2 * n, u);
        texCoords.put(2 * n + 1, v);
    }
}
