/*
 * Builds a textured box as six four-vertex faces in 16.16 fixed point, puts its vertices, texture
 * coordinates and triangle indices either in client-side direct buffers or in GL11 buffer objects
 * depending on the static useVbo flag, and draws them with glDrawElements. The same object also
 * animates itself. launch stacks up to two movement segments, and update moves the position and
 * turns yaw, roll and wobble each frame. advanceSegment then pops back to the earlier segment,
 * repeats segments[1] for bounces, or finishes by playing a sound, hiding, vibrating and notifying
 * ShakeListeners. computeBounds turns the eight corners into an axis-aligned box using the last
 * model matrix, and intersectsRay tests a ray against that box.
 */
package org.dk.blackjack;

import android.opengl.Matrix;
import android.os.Vibrator;
import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * 3D object helper class used to manage parameters and draw helpers in 3D space.
 *
 * Uses OpenGL VBOs when useVbo is set, for vertices, texture coordinates and indices.
 */
class Cube {

    /**
     * Total yaw angle to cover in yawMode 5; update compares the accumulated travel against it.
     */
    public float duration;
    /**
     * Static, so it selects the buffer path for every Cube; a cube built under one setting has
     * only that path's buffers or ids, so it must be drawn and released under the same setting.
     */
    public static boolean useVbo = true; // enable/disable VBO

    /**
     * One unit in 16.16 fixed point; vertex and texture coordinates are ints in these units and
     * are drawn as GL_FIXED, and buildVertices divides by it to get float corners.
     */
    public static int scale = 0x10000;

    /**
     * Half extents in fixed point passed to buildVertices: a value of scale / 2 puts the faces at
     * plus and minus 0.5.
     */
    public int sizeX;
    public int sizeY;
    private int sizeZ;
    /**
     * Shared by all cubes; release on any one cube sets it to null for every instance.
     */
    public static Vibrator vibrator;
    /**
     * When set, finishing the last segment vibrates for 30 ms unless mode is 4.
     */
    public boolean vibrateOnStop;

    // client side buffers, uploaded to VBOs when useVbo is set
    private IntBuffer vertexBuffer;
    private IntBuffer texCoordBuffer;
    private ByteBuffer indexBuffer;
    /**
     * Number of byte indices drawn, 36: two triangles for each of six faces.
     */
    private int indexCount;

    // OpenGL ES VBO
    private int vertexBufferId = -1;
    private int texCoordBufferId = -1;
    private int indexBufferId = -1;
    /**
     * Passed to every glBufferData call in this class.
     */
    private final int usage = GL11.GL_DYNAMIC_DRAW;

    /**
     * Eight box corners as x, y, z floats in world units, used only by computeBounds;
     * transformedCorners holds them after the model matrix is applied.
     */
    private float[] cornerVertices;
    private float[] transformedCorners;

    /**
     * Read when the segment at index 0 ends: -1 repeats forever, a positive count repeats that
     * many more times, and 0 finishes.
     */
    private int bounces;
    private GameEvent event;
    public int soundId;
    public int state;
    public boolean visible;
    public boolean settled;
    public boolean hideOnStop;
    private boolean stopped;

    /**
     * 24 vertices of three fixed-point coordinates, four per face, in face order +z, -z, +y, -y,
     * +x, -x.
     */
    private int[] vertices;

    /**
     * Tile sizes in texture space: with scale 0x10000, tileWidth is 1/8, tileHeight 1/16 and
     * tileDepth 1/4 of the texture. Layout 0 uses tileHeight as the column step and tileDepth as
     * the row step, and layouts 2 and 3 overwrite tileWidth with a full texture width.
     */
    private int tileWidth;
    private int tileHeight;
    private int tileDepth;

    private GL10 gl;

    // texture coordinates
    private int sheetCols; // columns
    private int sheetRows; // rows
    /**
     * Two fixed-point coordinates for each of the 24 vertices.
     */
    private int[] texCoords;

    /**
     * Tile column and row of the sixth face in layout 0, and the source of the face2 and face4
     * values.
     */
    private int faceCols; // columns
    private int faceRows; // rows

    /**
     * Field initializers run before the constructor body, while faceCols and faceRows are still 0,
     * so these start at 0; both constructors assign them again before initBuffers reads them.
     */
    private int face4Col = faceCols;
    private int face4Row = faceRows;

    private int face2Col = faceCols;
    private int face2Row = faceRows;

    /**
     * Column 16 is the last of the 16 columns that tileHeight steps across, so this face maps from
     * 15/16 to the right edge of the texture.
     */
    private int face3Col = 16;
    private int face3Row = faceRows;

    /**
     * Scratch output for glGenBuffers; each id is copied out right after the call, so one array
     * serves all three buffers.
     */
    private int[] tmpIds = new int[1];
    /**
     * Sign of the wobble swing in yawMode 4, flipped at plus and minus 15.
     */
    private int wobbleDir = 1;
    /**
     * Distance from the segment start at the previous update, so that distance-driven yaw and roll
     * turn only by the new part of the path; shared by both branches and cleared when a segment
     * ends.
     */
    private float lastDist = 0;
    /**
     * Axis-aligned bounds written by computeBounds and read by intersectsRay; the z values exclude
     * the matrix's z translation.
     */
    private float minX;
    private float minY;
    private float minZ;
    private float maxX;
    private float maxY;
    private float maxZ;

    // position and rotation
    public float posX, posY, posZ; // position
    /**
     * Angles in degrees, wrapped at 360 by the spinning modes.
     */
    public float yaw, roll, wobble; // angular position
    /**
     * Raw list of ShakeListener instances; add, remove and dispatch all hold this object's lock.
     */
    private List listeners = new ArrayList();

    /**
     * Compared only against 4, which suppresses the stop vibration.
     */
    public int mode;
    /**
     * Yaw covered so far in yawMode 5; set back to 0 when duration is reached.
     */
    private float travel;
    /**
     * Yaw rate per unit of deltaTime for yawMode 1 and 5. This is separate from the segment's
     * movement speed, and it is set to 0 when a yawMode 5 turn completes.
     */
    public float speed = 0.1F;
    /**
     * Two-entry stack of movement segments: launch pushes by incrementing segIndex, and
     * advanceSegment pops by decrementing it.
     */
    private Segment[] segments = new Segment[2];
    /**
     * Index of currentSegment in segments, or -1 when idle; update skips all animation while it is
     * negative.
     */
    public int segIndex = -1;
    /**
     * Sign applied to yawMode 5 turns.
     */
    public int bounceDir = 1;

    /**
     * The segment that update moves along; it starts as segments[0], so setYawSpeed and reset have
     * a target before any launch.
     */
    public Segment currentSegment;

    /**
     * Passes row 0, with sides as the column, to initBuffers; in layout 0 that maps the first face
     * from (sides - 2)/16 to (sides - 1)/16 of the width, and the second face keeps sheet column
     * 15, row 4. gl must be a GL11 when useVbo is set, since the buffer setup casts to it.
     */
    public Cube(GL10 gl, int sides, int sizex, int sizey, int sizez, int textureIndex) {

        cornerVertices = new float[24];
        transformedCorners = new float[24];
        vertices = new int[72];

        sheetCols = 15;
        sheetRows = 4;
        this.tileWidth = Cube.scale / 8;
        this.tileHeight = Cube.scale / 16;
        this.tileDepth = Cube.scale / 4;
        faceCols = 15;
        faceRows = 2;
        face4Col = faceCols;
        face4Row = faceRows;

        face2Col = faceCols;
        face2Row = faceRows;
        face3Col = 16;
        face3Row = faceRows;

        // Must be assigned before initBuffers, because buildVertices and the upload step in
        // initBuffers read this field rather than the parameter.
        this.gl = gl;
        this.sizeX = sizex;
        this.sizeY = sizey;
        this.sizeZ = sizez;
        event = new GameEvent(this);
        initBuffers(gl, 0, sides, textureIndex);
    }

    /**
     * rows and cols pick the first face's tile, and sides picks the second face's tile from a
     * fixed table: 0 to 8 step through columns 14, 15 and 16 across rows 4, 3 and 1, 100 gives
     * column 15 row 2, and any other value keeps 15 and 4.
     */
    public Cube(GL10 gl, int rows, int cols, int sides, int sizex, int sizey, int sizez, int textureIndex) {

        cornerVertices = new float[24];
        transformedCorners = new float[24];
        vertices = new int[72];

        this.tileWidth = Cube.scale / 8;
        this.tileHeight = Cube.scale / 16;
        this.tileDepth = Cube.scale / 4;
        sheetCols = 15;
        sheetRows = 4;
        faceCols = 15;
        faceRows = 2;
        face4Col = faceCols;
        face4Row = faceRows;

        face2Col = faceCols;
        face2Row = faceRows;
        face3Col = 16;
        face3Row = faceRows;

        // Example: sides 4 gives sheetCols 15 and sheetRows 3, so initBuffers maps the second face
        // to u from 14/16 to 15/16 and v from 2/4 to 3/4.
        switch (sides) {
            case 0:
                sheetCols = 14;
                sheetRows = 4;
                break;
            case 1:
                sheetCols = 15;
                sheetRows = 4;
                break;
            case 2:
                sheetCols = 16;
                sheetRows = 4;
                break;
            case 3:
                sheetCols = 14;
                sheetRows = 3;
                break;
            case 4:
                sheetCols = 15;
                sheetRows = 3;
                break;
            case 5:
                sheetCols = 16;
                sheetRows = 3;
                break;
            case 6:
                sheetCols = 14;
                sheetRows = 1;
                break;
            case 7:
                sheetCols = 15;
                sheetRows = 1;
                break;
            case 8:
                sheetCols = 16;
                sheetRows = 1;
                break;
            case 100:
                sheetCols = 15;
                sheetRows = 2;
                break;
            default:
                break;
        }
        // Assigned before initBuffers for the same reason as in the other constructor.
        this.gl = gl;

        this.sizeX = sizex;
        this.sizeY = sizey;
        this.sizeZ = sizez;
        event = new GameEvent(this);
        initBuffers(gl, rows, cols, textureIndex);
    }

    // utility method for creating direct buffers in native byte order
    private static IntBuffer allocIntBuffer(int size) {
        // Four bytes per int in native order, as GL expects for client-side arrays; the returned
        // view starts at position 0 with a capacity of size ints.
        ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asIntBuffer();
    }

    // create texture coordinate and index buffers, drawn as triangles
    private void initBuffers(GL10 gl, int row, int col, int which) {

        // Two triangles per face over that face's four consecutive vertices, (0, 1, 2) and (0, 2,
        // 3) shifted by 4 for each face; byte indices suffice because there are only 24 vertices.
        byte indices[] = { 0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7, 8, 9, 10, 8, 10, 11,
                12, 13, 14, 12, 14, 15, 16, 17, 18, 16, 18, 19, 20, 21, 22, 20, 22, 23 };
        // Both segments are created here, so launch and advanceSegment can index either entry
        // without a null check.
        segments[0] = new Segment();
        segments[1] = new Segment();
        currentSegment = segments[0];
        // Fills the vertex data first; in VBO mode this also creates and uploads the vertex buffer
        // object.
        buildVertices(sizeX, sizeY, sizeZ);

        indexCount = indices.length;
        // Java zero-fills the array, so any face a layout leaves unset, and every face for an
        // unknown layout, maps to texture point (0, 0).
        texCoords = new int[48];

        // texture layout is chosen by 'which', one quad of coordinates per face
        if (which == 0) {
            // Example for layout 0 with col 5 and row 1: the first face spans u from 3/16 to 4/16
            // and v from 1/4 to 2/4.
            texCoords[0] = (col - 2) * tileHeight;
            texCoords[1] = tileDepth * row;

            texCoords[2] = (col - 1) * tileHeight;
            texCoords[3] = tileDepth * row;

            texCoords[4] = (col - 1) * tileHeight;
            texCoords[5] = (row + 1) * tileDepth;

            texCoords[6] = (col - 2) * tileHeight;
            texCoords[7] = (row + 1) * tileDepth;

            // The second face uses the tile that ends at column sheetCols and row sheetRows.
            texCoords[8] = (sheetCols) * tileHeight;
            texCoords[9] = (sheetRows - 1) * tileDepth;

            texCoords[10] = (sheetCols) * tileHeight;
            texCoords[11] = sheetRows * tileDepth;

            texCoords[12] = (sheetCols - 1) * tileHeight;
            texCoords[13] = sheetRows * tileDepth;

            texCoords[14] = (sheetCols - 1) * tileHeight;
            texCoords[15] = (sheetRows - 1) * tileDepth;

            // Third face: the tile from column 14 to 15 and row 1 to 2, in units of 1/16 and 1/4,
            // with the values both constructors set.
            texCoords[16] = (face2Col - 1) * tileHeight;
            texCoords[17] = face2Row * tileDepth;

            texCoords[18] = (face2Col - 1) * tileHeight;
            texCoords[19] = (face2Row - 1) * tileDepth;

            texCoords[20] = (face2Col) * tileHeight;
            texCoords[21] = (face2Row - 1) * tileDepth;

            texCoords[22] = (face2Col) * tileHeight;
            texCoords[23] = face2Row * tileDepth;

            // Fourth face: u runs from 15/16 to 1.
            texCoords[24] = (face3Col) * tileHeight;
            texCoords[25] = face3Row * tileDepth;

            texCoords[26] = (face3Col - 1) * tileHeight;
            texCoords[27] = face3Row * tileDepth;

            texCoords[28] = (face3Col - 1) * tileHeight;
            texCoords[29] = (face3Row - 1) * tileDepth;

            texCoords[30] = (face3Col) * tileHeight;
            texCoords[31] = (face3Row - 1) * tileDepth;

            // Fifth face: the same tile as the third face, with its corners in a different order.
            texCoords[32] = (face4Col) * tileHeight;
            texCoords[33] = (face4Row - 1) * tileDepth;

            texCoords[34] = (face4Col) * tileHeight;
            texCoords[35] = face4Row * tileDepth;

            texCoords[36] = (face4Col - 1) * tileHeight;
            texCoords[37] = (face4Row) * tileDepth;

            texCoords[38] = (face4Col - 1) * tileHeight;
            texCoords[39] = (face4Row - 1) * tileDepth;

            // Sixth face: the same tile again, taken from faceCols and faceRows.
            texCoords[40] = (faceCols - 1) * tileHeight;
            texCoords[41] = (faceRows - 1) * tileDepth;

            texCoords[42] = faceCols * tileHeight;
            texCoords[43] = (faceRows - 1) * tileDepth;

            texCoords[44] = faceCols * tileHeight;
            texCoords[45] = faceRows * tileDepth;

            texCoords[46] = (faceCols - 1) * tileHeight;
            texCoords[47] = faceRows * tileDepth;

        }
        else if (which == 1) {
            // Layout 1 uses full-height strips one eighth wide: the first two faces show strip
            // col, and the other four show strip 6, from 6/8 to 7/8; col 7 reaches the right edge.
            texCoords[0] = (tileWidth) * col;
            texCoords[1] = 0;

            texCoords[2] = (col + 1) * tileWidth;
            texCoords[3] = 0;

            texCoords[4] = (col + 1) * tileWidth;
            texCoords[5] = Cube.scale;

            texCoords[6] = (tileWidth) * col;
            texCoords[7] = Cube.scale;

            texCoords[8] = (tileWidth) * col;
            texCoords[9] = Cube.scale;

            texCoords[10] = (tileWidth) * col;
            texCoords[11] = 0;

            texCoords[12] = (col + 1) * tileWidth;
            texCoords[13] = 0;

            texCoords[14] = (col + 1) * tileWidth;
            texCoords[15] = Cube.scale;

            texCoords[16] = tileWidth * 6;
            texCoords[17] = Cube.scale;

            texCoords[18] = tileWidth * 6;
            texCoords[19] = 0;

            texCoords[20] = (tileWidth) * 7;
            texCoords[21] = 0;

            texCoords[22] = (tileWidth) * 7;
            texCoords[23] = Cube.scale;

            texCoords[24] = (tileWidth) * 6;
            texCoords[25] = 0;

            texCoords[26] = (tileWidth) * 7;
            texCoords[27] = 0;

            texCoords[28] = (tileWidth) * 7;
            texCoords[29] = Cube.scale;

            texCoords[30] = (tileWidth) * 6;
            texCoords[31] = Cube.scale;

            texCoords[32] = (tileWidth) * 7;
            texCoords[33] = 0;

            texCoords[34] = (tileWidth) * 7;
            texCoords[35] = Cube.scale;

            texCoords[36] = (tileWidth) * 6;
            texCoords[37] = Cube.scale;

            texCoords[38] = (tileWidth) * 6;
            texCoords[39] = 0;

            texCoords[40] = (tileWidth * 6);
            texCoords[41] = 0;

            texCoords[42] = (tileWidth * 7);
            texCoords[43] = 0;

            texCoords[44] = (tileWidth) * 7;
            texCoords[45] = Cube.scale;

            texCoords[46] = (tileWidth * 6);
            texCoords[47] = Cube.scale;
        }
        // whole texture on every face
        else if (which == 2) {
            // This overwrites the field, so tileWidth stays a full texture width for this cube
            // from here on; every face gets the whole image.
            tileWidth = Cube.scale;

            texCoords[0] = (tileWidth * 0);
            texCoords[1] = 0;

            texCoords[2] = (tileWidth) * 1;
            texCoords[3] = 0;

            texCoords[4] = (tileWidth) * 1;
            texCoords[5] = Cube.scale;

            texCoords[6] = (tileWidth * 0);
            texCoords[7] = Cube.scale;

            texCoords[8] = (tileWidth * 0);
            texCoords[9] = Cube.scale;

            texCoords[10] = (tileWidth * 0);
            texCoords[11] = 0;

            texCoords[12] = (tileWidth) * 1;
            texCoords[13] = 0;

            texCoords[14] = (tileWidth) * 1;
            texCoords[15] = Cube.scale;

            texCoords[16] = (tileWidth * 0);
            texCoords[17] = Cube.scale;

            texCoords[18] = (tileWidth * 0);
            texCoords[19] = 0;

            texCoords[20] = (tileWidth) * 1;
            texCoords[21] = 0;

            texCoords[22] = (tileWidth) * 1;
            texCoords[23] = Cube.scale;

            texCoords[24] = (tileWidth * 0);
            texCoords[25] = 0;

            texCoords[26] = (tileWidth) * 1;
            texCoords[27] = 0;

            texCoords[28] = (tileWidth) * 1;
            texCoords[29] = Cube.scale;

            texCoords[30] = (tileWidth * 0);
            texCoords[31] = Cube.scale;

            texCoords[32] = (tileWidth) * 1;
            texCoords[33] = 0;

            texCoords[34] = (tileWidth) * 1;
            texCoords[35] = Cube.scale;

            texCoords[36] = (tileWidth * 0);
            texCoords[37] = Cube.scale;

            texCoords[38] = (tileWidth * 0);
            texCoords[39] = 0;

            texCoords[40] = (tileWidth * 0);
            texCoords[41] = 0;

            texCoords[42] = (tileWidth) * 1;
            texCoords[43] = 0;

            texCoords[44] = (tileWidth) * 1;
            texCoords[45] = Cube.scale;

            texCoords[46] = (tileWidth * 0);
            texCoords[47] = Cube.scale;
        } else if (which == 3) {
            // whole texture on the first face only
            tileWidth = Cube.scale;

            // Only the first face's eight values are set; the other faces keep the zeroed
            // coordinates.
            texCoords[0] = (tileWidth * 0);
            texCoords[1] = 0;

            texCoords[2] = (tileWidth) * 1;
            texCoords[3] = 0;

            texCoords[4] = (tileWidth) * 1;
            texCoords[5] = Cube.scale;

            texCoords[6] = (tileWidth * 0);
            texCoords[7] = Cube.scale;
        }
        else if(which == 4) {
            // texture split into four tiles across its width
            texCoords[0] = (tileDepth) * 0;
            // Layout 4 uses quarter-width strips stepped by tileDepth: faces one to six show
            // strips 0, 2, 0, 3, 3 and 1.
            texCoords[1] = 0;

            texCoords[2] = (tileDepth) * 1;
            texCoords[3] = 0;

            texCoords[4] = (tileDepth) * 1;
            texCoords[5] = Cube.scale;

            texCoords[6] = (tileDepth) * 0;
            texCoords[7] = Cube.scale;

            texCoords[8] = (tileDepth ) * 2;
            texCoords[9] = Cube.scale;

            texCoords[10] = (tileDepth ) * 2;
            texCoords[11] = 0;

            texCoords[12] = (tileDepth ) * 3;
            texCoords[13] = 0;

            texCoords[14] = (tileDepth ) * 3;
            texCoords[15] = Cube.scale;

            texCoords[16] = (tileDepth ) * 0;
            texCoords[17] = Cube.scale;

            texCoords[18] = (tileDepth* 0);
            texCoords[19] = 0;

            texCoords[20] = (tileDepth ) * 1;
            texCoords[21] = (0);

            texCoords[22] = (tileDepth ) * 1;
            texCoords[23] = Cube.scale;

            texCoords[24] = (tileDepth ) * 3;
            texCoords[25] = (0);

            texCoords[26] = (tileDepth ) * 4;
            texCoords[27] = 0;

            texCoords[28] = (tileDepth ) * 4;
            texCoords[29] = Cube.scale;

            texCoords[30] = (tileDepth ) * 3;
            texCoords[31] = Cube.scale;

            texCoords[32] = (tileDepth ) * 4;
            texCoords[33] = 0;

            texCoords[34] = (tileDepth ) * 4;
            texCoords[35] = Cube.scale;

            texCoords[36] = (tileDepth ) * 3;
            texCoords[37] = Cube.scale;

            texCoords[38] = (tileDepth ) * 3;
            texCoords[39] = (0);

            texCoords[40] = (tileDepth ) * 1;
            texCoords[41] = 0;

            texCoords[42] = (tileDepth ) * 2;
            texCoords[43] = 0;

            texCoords[44] = (tileDepth ) * 2;
            texCoords[45] = Cube.scale;

            texCoords[46] = (tileDepth ) * 1;
            texCoords[47] = Cube.scale;
        }
        // Without VBOs the coordinates are copied into a direct buffer; with VBOs the array is
        // only wrapped, because glBufferData copies the data into GL memory.
        if (useVbo == false) {
            // allocate the direct buffer
            texCoordBuffer = allocIntBuffer(texCoords.length);
        } else {
            GL11 gl11 = (GL11) gl;

            // tmpIds receives the new id, which is copied out before the next glGenBuffers call
            // reuses the array.
            gl11.glGenBuffers(1, tmpIds, 0);
            texCoordBufferId = tmpIds[0];
            texCoordBuffer = IntBuffer.wrap(texCoords);
        }

        if (useVbo == false) {
            // allocate the direct buffer
            indexBuffer = ByteBuffer.allocateDirect(indices.length);
        } else {
            GL11 gl11 = (GL11) gl;

            gl11.glGenBuffers(1, tmpIds, 0);
            indexBufferId = tmpIds[0];
            indexBuffer = ByteBuffer.wrap(indices);
        }
        // Rewinding matters: the GL pointer and draw calls read from the buffer's current
        // position, which put left at the end.
        if (useVbo == false) {
            texCoordBuffer.put(texCoords);
            texCoordBuffer.position(0);
            indexBuffer.put(indices);
            indexBuffer.position(0);
        } else {
            // Uses this.gl, the same object as the parameter because the constructors assign the
            // field first. Sizes are in bytes: 4 per int gives 192 bytes for the 48 coordinates,
            // and the index buffer holds one byte per index, 36 bytes. Both targets are unbound
            // afterwards, so later client-side pointer calls are not read as offsets into these
            // buffers.
            GL11 gl11 = (GL11) this.gl;
            // switch to the texture coordinate VBO
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
            // put in data
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER,
                    4 * texCoordBuffer.capacity(), texCoordBuffer, usage);
            // switch to zero
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            // switch to the index VBO
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            // put in data
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,
                    indexBuffer.capacity(), indexBuffer, usage);
            // switch to zero
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Return the distance between current drawn location and the start of the current segment.
     *
     * @return Distance in world coordinates.
     */
    private float distanceFromStart() {

        // Straight-line distance from the segment start; advanceSegment compares it with length to
        // detect arrival.
        float x = this.posX - this.currentSegment.start.x;
        float y = this.posY - this.currentSegment.start.y;
        float z = this.posZ - this.currentSegment.start.z;
        return FloatMath.sqrt(x * x + y * y + z * z);
    }

    /**
     * Called from advanceSegment when a cube settles; this object's lock is held across dispatch,
     * so add and remove calls wait until every listener has run.
     */
    private synchronized void fireListeners() {
        dispatchListeners();
    }

    private synchronized void dispatchListeners() {
        // Listeners run in the order they were added, on the caller's thread.
        for (int i = 0; i < listeners.size(); i++) {
            ShakeListener l = (ShakeListener) listeners.get(i);
            l.onShake();
        }
    }

    /**
     * Deletes each buffer object whose id was created, then clears the static vibrator, which
     * removes vibration for every cube; the ids keep their values after deletion.
     */
    public final void release() {
        if (useVbo) {
            GL11 gl11 = (GL11) gl;
            if (vertexBufferId != -1) {
                int[] buffer = new int[] { vertexBufferId };
                gl11.glDeleteBuffers(1, buffer, 0);
            }
            if (texCoordBufferId != -1) {
                int[] buffer = new int[] { texCoordBufferId };
                gl11.glDeleteBuffers(1, buffer, 0);
            }
            if (indexBufferId != -1) {
                int[] buffer = new int[] { indexBufferId };
                gl11.glDeleteBuffers(1, buffer, 0);
            }
        }
        if (vibrator != null) {
            vibrator = null;
        }
    }

    /**
     * Works on currentSegment, so it must be called after launch to set up the segment just
     * pushed. yawEnd is the yaw a yawMode 2 segment snaps to at its end: with yaw 10 and speedRot
     * 90, yawEnd is 100. rollTarget is refreshed from the segment's current rollSpeed.
     */
    public final void setYawSpeed(float speedRot) {

        // rotate so segment end status is reached by the end of segment
        currentSegment.yawSpeed = speedRot;
        currentSegment.yawTarget = wobble + currentSegment.yawSpeed;
        currentSegment.yawEnd = yaw + currentSegment.yawSpeed;
        currentSegment.rollTarget = roll + currentSegment.rollSpeed;
    }

    /**
     * Start a movement segment from the current position to the given end point.
     *
     * @param x End x.
     * @param y End y.
     * @param z End z.
     * @param speed Movement speed.
     */
    public final void launch(float x, float y, float z, final float speed) {
        // Pre-increment pushes: from idle (-1) the first launch uses segments[0] and a second uses
        // segments[1]; a third launch before reset or completion would index past the two-entry
        // array.
        currentSegment = segments[++segIndex];

        this.currentSegment.speed = speed;
        // The start is the current position, so a second launch starts where the cube is now;
        // advanceSegment later re-bases segments[0] at the point where segments[1] ended.
        currentSegment.start.x = this.posX;
        currentSegment.start.y = this.posY;
        currentSegment.start.z = this.posZ;
        currentSegment.end.x = x;
        currentSegment.end.y = y;
        currentSegment.end.z = z;
        // length and direction are fixed here; update steps along direction until the distance
        // from start reaches length. A zero-length segment therefore ends on its first update.
        currentSegment.length = Vector3
                .distance(currentSegment.start, currentSegment.end);
        Vector3.normalizedDirection(currentSegment.start, currentSegment.end,
                currentSegment.direction);
        currentSegment.active = true;
    }

    /**
     * Moves along one axis and keeps the other two coordinates; axis 0, 1 and 2 mean x, y and z,
     * and any other value launches nothing and leaves segIndex unchanged.
     */
    public final void aimAxis(float val, int axis, float speed) {
        switch (axis) {
            case 0:
                launch(val, this.posY, this.posZ, speed);
                break;
            case 1:
                launch(this.posX, val, this.posZ, speed);
                break;
            case 2:
                launch(this.posX, this.posY, val, speed);
                break;
            default:
                break;
        }
    }

    /**
     * Construct the corner points and face vertices of a box with the given half sizes.
     */
    public final void buildVertices(int w, int h, int l) {

        // create x,y,z coordinates, offset so that center of cube is at origin
        cornerVertices[0] = (-w / (float) Cube.scale);
        // Float corners for the bounds: with w = 0x8000 the x values are plus and minus 0.5.
        cornerVertices[1] = (h / (float) Cube.scale);
        cornerVertices[2] = (l / (float) Cube.scale);

        cornerVertices[3] = (w / (float) Cube.scale);
        cornerVertices[4] = (h / (float) Cube.scale);
        cornerVertices[5] = (l / (float) Cube.scale);

        cornerVertices[6] = (-w / (float) Cube.scale);
        cornerVertices[7] = (-h / (float) Cube.scale);
        cornerVertices[8] = (l / (float) Cube.scale);

        cornerVertices[9] = (w / (float) Cube.scale);
        cornerVertices[10] = (-h / (float) Cube.scale);
        cornerVertices[11] = (l / (float) Cube.scale);

        cornerVertices[12] = (-w / (float) Cube.scale);
        cornerVertices[13] = (h / (float) Cube.scale);
        cornerVertices[14] = (-l / (float) Cube.scale);

        cornerVertices[15] = (w / (float) Cube.scale);
        cornerVertices[16] = (h / (float) Cube.scale);
        cornerVertices[17] = (-l / (float) Cube.scale);

        cornerVertices[18] = (-w / (float) Cube.scale);
        cornerVertices[19] = (-h / (float) Cube.scale);
        cornerVertices[20] = (-l / (float) Cube.scale);

        cornerVertices[21] = (w / (float) Cube.scale);
        cornerVertices[22] = (-h / (float) Cube.scale);
        cornerVertices[23] = (-l / (float) Cube.scale);

        // four vertices per face, six faces
        vertices[0] = -w;
        // Each face lists its four corners so that entries 0, 1, 2 and 0, 2, 3 of that group form
        // its two triangles.
        vertices[1] = -h;
        vertices[2] = l;

        vertices[3] = w;
        vertices[4] = -h;
        vertices[5] = l;

        vertices[6] = w;
        vertices[7] = h;
        vertices[8] = l;

        vertices[9] = -w;
        vertices[10] = h;
        vertices[11] = l;

        vertices[12] = -w;
        vertices[13] = -h;
        vertices[14] = -l;

        vertices[15] = -w;
        vertices[16] = h;
        vertices[17] = -l;

        vertices[18] = w;
        vertices[19] = h;
        vertices[20] = -l;

        vertices[21] = w;
        vertices[22] = -h;
        vertices[23] = -l;

        vertices[24] = -w;
        vertices[25] = h;
        vertices[26] = -l;

        vertices[27] = -w;
        vertices[28] = h;
        vertices[29] = l;

        vertices[30] = w;
        vertices[31] = h;
        vertices[32] = l;

        vertices[33] = w;
        vertices[34] = h;
        vertices[35] = -l;

        vertices[36] = -w;
        vertices[37] = -h;
        vertices[38] = -l;

        vertices[39] = w;
        vertices[40] = -h;
        vertices[41] = -l;

        vertices[42] = w;
        vertices[43] = -h;
        vertices[44] = l;

        vertices[45] = -w;
        vertices[46] = -h;
        vertices[47] = l;

        vertices[48] = w;
        vertices[49] = -h;
        vertices[50] = -l;

        vertices[51] = w;
        vertices[52] = h;
        vertices[53] = -l;

        vertices[54] = w;
        vertices[55] = h;
        vertices[56] = l;

        vertices[57] = w;
        vertices[58] = -h;
        vertices[59] = l;

        vertices[60] = -w;
        vertices[61] = -h;
        vertices[62] = -l;

        vertices[63] = -w;
        vertices[64] = -h;
        vertices[65] = l;

        vertices[66] = -w;
        vertices[67] = h;
        vertices[68] = l;

        vertices[69] = -w;
        vertices[70] = h;
        vertices[71] = -l;

        // The buffer is allocated once and reused; each call leaves it rewound, so a rebuild
        // writes the new 72 values over the old ones from position 0.
        if (useVbo == false) {
            if (vertexBuffer == null) {
                vertexBuffer = allocIntBuffer(vertices.length * 3);
            }
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        } else {
            if (vertexBuffer == null) {
                vertexBuffer = allocIntBuffer(vertices.length * 3);
            }
            // The buffer object is created only on the first call; later calls upload into the
            // same id.
            if (vertexBufferId == -1) {
                ((GL11) gl).glGenBuffers(1, tmpIds, 0);
                vertexBufferId = tmpIds[0];
            }
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
            // The upload size is 4 bytes times the buffer capacity of vertices.length * 3 ints,
            // 864 bytes. The vertex VBO stays bound to GL_ARRAY_BUFFER afterwards.
            GL11 gl11 = (GL11) gl;
            // switch to the vertex VBO
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
            // put in data
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER,
                    4 * vertexBuffer.capacity(), vertexBuffer, usage);
        }
    }

    /**
     * Points GL at this cube's three arrays and draws 36 indices as 12 triangles in GL_FIXED. GL
     * reads the arrays only when the vertex and texture-coordinate client states are enabled, and
     * this method does not enable them.
     */
    public final void draw(GL10 gl) {
        // tell GL where our vertexBuffer is
        if (useVbo) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
            ((GL11) gl).glVertexPointer(3, GL10.GL_FIXED, 0, 0);
        } else {
            // Client-side path: GL reads from the buffers' current positions, which the setup code
            // left at 0.
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        }
        // tell GL our texture coordinate buffer
        if (useVbo) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
            ((GL11) gl).glTexCoordPointer(2, GL10.GL_FIXED, 0, 0);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
        }

        // With a buffer bound to GL_ELEMENT_ARRAY_BUFFER, the last argument is a byte offset into
        // it rather than a pointer.
        if (useVbo) {
            ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            ((GL11) gl).glDrawElements(GL10.GL_TRIANGLES, indexCount,
                    GL10.GL_UNSIGNED_BYTE, 0);
        } else {
            gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
                    GL10.GL_UNSIGNED_BYTE, indexBuffer);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice each time the cube settles.
     */
    public final synchronized void addListener(ShakeListener l) {
        listeners.add(l);
    }

    /**
     * Apply the last model matrix to the corner points and compute the bounds.
     */
    public final void computeBounds(float[] lastMatrix) {

        // Allocates two small arrays per call. Each corner gets w = 1 so that multiplyMV applies
        // the translation. lastMatrix is a column-major 4x4 as used by android.opengl.Matrix,
        // where element 14 is the z translation.
        float[] in = new float[4];
        float[] out = new float[4];
        for (int i = 0; i < 24; i += 3) {
            in[0] = cornerVertices[i];
            in[1] = cornerVertices[i + 1];
            in[2] = cornerVertices[i + 2];
            in[3] = 1;
            Matrix.multiplyMV(out, 0, lastMatrix, 0, in, 0);
            transformedCorners[i] = out[0];
            transformedCorners[i + 1] = out[1];
            // remove the model's z translation
            transformedCorners[i + 2] = out[2] - (lastMatrix[14]);
        }

        // Bounds start from the first corner and widen over the remaining seven.
        minX = transformedCorners[0];
        minY = transformedCorners[1];
        minZ = transformedCorners[2];
        maxX = transformedCorners[0];
        maxY = transformedCorners[1];
        maxZ = transformedCorners[2];
        // The body advances index twice itself, so each pass reads one x, y, z triple: 3, 4, 5,
        // then 6, 7, 8, up to 21, 22, 23.
        for (int index = 3; index < 24; index++) {
            if (transformedCorners[index] < minX) {
                minX = transformedCorners[index];
            }
            if (transformedCorners[index] > maxX) {
                maxX = transformedCorners[index];
            }
            index++;
            if (transformedCorners[index] < minY) {
                minY = transformedCorners[index];
            }
            if (transformedCorners[index] > maxY) {
                maxY = transformedCorners[index];
            }
            index++;
            if (transformedCorners[index] < minZ) {
                minZ = transformedCorners[index];
            }
            if (transformedCorners[index] > maxZ) {
                maxZ = transformedCorners[index];
            }
        }
        this.settled = false;
    }

    /**
     * Slab test of the line origin + t * direction against the box from computeBounds, so
     * computeBounds must have run with the current matrix. It returns true when the x, y and z
     * parameter intervals overlap. Dividing by a zero direction component yields an infinity in
     * float math, which the comparisons still order.
     */
    protected final boolean intersectsRay(final Vector3 origin,
                                          final Vector3 direction) {

        // reciprocal of the ray direction along x
        float dirfrac_x = 1 / direction.x;

        // slab test of the ray against the bounds from computeBounds()
        float t1;
        float t2;
        float t3;
        float t4;
        float t5;
        float t6;

        // x slab
        if (dirfrac_x >= 0) {
            // For a non-negative direction the near x plane is minX. Example: dirfrac_x 2,
            // origin.x 0 and bounds 1 to 3 give t from 2 to 6.
            t1 = (minX - origin.x) * dirfrac_x;
            t2 = (maxX - origin.x) * dirfrac_x;
        } else {
            // Reached for negative direction.x, and for negative zero: -0.0 passes the >= 0 test
            // while its reciprocal is negative infinity, so this inner first branch handles it.
            if (direction.x >= 0) {
                t1 = (minX - origin.x) / direction.x;
                t2 = (maxX - origin.x) / direction.x;
            } else {
                t1 = (maxX - origin.x) / direction.x;
                t2 = (minX - origin.x) / direction.x;
            }
        }

        // y slab
        if (direction.y >= 0) {
            t3 = (minY - origin.y) / direction.y;
            t4 = (maxY - origin.y) / direction.y;
        } else {
            t3 = (maxY - origin.y) / direction.y;
            t4 = (minY - origin.y) / direction.y;
        }

        // The x and y intervals are disjoint, so the line misses the box.
        if ((t1 > t4) || (t3 > t2)) {
            return false;
        }

        // Narrow the running interval to the overlap of x and y before testing z.
        if (t3 > t1) {
            t1 = t3;
        }
        if (t4 < t2) {
            t2 = t4;
        }

        // z slab
        if (direction.z >= 0) {
            t5 = (minZ - origin.z) / direction.z;
            t6 = (maxZ - origin.z) / direction.z;
        } else {
            t5 = (maxZ - origin.z) / direction.z;
            t6 = (minZ - origin.z) / direction.z;
        }

        // The z interval is disjoint from the combined x and y interval.
        if ((t1 > t6) || (t5 > t2)) {
            return false;
        }

        return true;
    }

    /**
     * Jumps to the current segment's end and its yawEnd, drops any pending segment by setting
     * segIndex to -1, and marks the cube settled. Roll, wobble, rollMode and the other segment are
     * left unchanged.
     */
    public final void reset() {
        stopped = false;
        this.posX = currentSegment.end.x;
        this.posY = currentSegment.end.y;
        this.posZ = currentSegment.end.z;
        yaw = currentSegment.yawEnd;
        currentSegment.active = false;
        currentSegment.yawMode = 0;
        lastDist = 0;
        settled = true;
        this.segIndex = -1;
    }

    /**
     * Call after launch, like setYawSpeed. rollTarget is the roll a rollMode 2 segment snaps to at
     * its end, while rollMode 3 uses rollSpeed itself as its stop angle.
     */
    public final void setRollSpeed(float speedRot) {
        currentSegment.rollSpeed = speedRot;
        currentSegment.rollTarget = roll + currentSegment.rollSpeed;
    }

    public final synchronized void removeListener(ShakeListener l) {
        listeners.remove(l);
    }

    /**
     * Jump to the end of the current segment while keeping the yaw value.
     */
    public final void resetKeepYaw() {
        // reset overwrites yaw with yawEnd, so the current value is saved and put back; settled is
        // cleared again afterwards.
        float tmpYaw = yaw;
        reset();
        settled = false;
        yaw = tmpYaw;
    }

    /**
     * Update rotation angle and position of object.
     * @param deltaTime
     *            Time passed since last update.
     * @return true when no segment is running or the movement has finished.
     */
    public final boolean update(final float deltaTime) {
        // Idle cubes skip all animation and report true.
        if (segIndex >= 0) {
            if (currentSegment.yawMode > 0) {
                if (currentSegment.yawMode == 1) { // spinning
                    // Uses the cube's speed field, not the segment's; a single subtraction wraps
                    // correctly as long as one step adds less than 360.
                    yaw += speed * deltaTime;
                    if (yaw >= 360) {
                        yaw -= 360;
                    }
                } else if (currentSegment.yawMode == 5) {
                    // Example: duration 90, travel 85, velocity 10 and bounceDir 1 make travel 95,
                    // so yaw gains 10 - 5 = 5 and the total turn is exactly 90. Finishing also
                    // zeroes speed and sets segIndex to -1, so later updates return true at once.
                    float velocity = speed * deltaTime;
                    travel += velocity;
                    if (travel >= duration) {
                        yaw = velocity * bounceDir + yaw - bounceDir * (travel - duration);
                        currentSegment.yawMode = 0;
                        speed = 0;
                        segIndex = -1;
                        travel = 0;
                    }
                    else {
                        yaw += velocity * bounceDir;
                    }
                    // Only yaw at or above 360 is wrapped; turns with a negative bounceDir can
                    // leave yaw below 0.
                    if (yaw >= 360) {
                        yaw -= 360;
                    }
                }
                else {
                    // Applies to every yawMode above 0 other than 1 and 5. Yaw advances by the
                    // fraction of length covered since the last update, so it gains yawSpeed over
                    // the whole segment: with length 4, a move of 1 and yawSpeed 90, yaw gains
                    // 22.5.
                    float distanceFromStart = distanceFromStart();
                    float dist = distanceFromStart - lastDist;
                    float curve = (dist / currentSegment.length);
                    lastDist = distanceFromStart;
                    yaw += curve * currentSegment.yawSpeed;
                }
            }
            if (currentSegment.rollMode > 0) {
                if (currentSegment.rollMode == 1) { // spinning
                    // Roll spins at rollAmount per unit of deltaTime.
                    roll += currentSegment.rollAmount * deltaTime;
                    if (roll >= 360) {
                        roll -= 360;
                    }
                }
                // bounce to a point
                else if (currentSegment.rollMode == 3) {
                    // rollSpeed is a target angle here; once it is reached, roll is clamped to it
                    // and segIndex -1 stops later updates. Only an upward approach is detected, so
                    // rollAmount must be positive for this to end.
                    roll += currentSegment.rollAmount * deltaTime;
                    // stop at angle
                    if (roll >= currentSegment.rollSpeed) {
                        roll = currentSegment.rollSpeed;
                        currentSegment.rollMode = 0;
                        currentSegment.rollAmount = 0;
                        segIndex = -1;
                    }
                }
                // move to angle
                else {
                    // Same distance-driven rule as for yaw, with rollSpeed as the total roll over
                    // the segment; lastDist is shared with the yaw branch above.
                    float distanceFromStart = distanceFromStart();
                    float dist = distanceFromStart - lastDist;
                    float curve = (dist / currentSegment.length);
                    lastDist = distanceFromStart;
                    roll += curve * currentSegment.rollSpeed;
                }
            }
            // yawMode 4 swings wobble between -15 and 15, clamping at each end and reversing
            // direction; in other modes a positive wobbleSpeed spins it continuously.
            if (currentSegment.yawMode == 4) {
                final float mov = currentSegment.wobbleSpeed * deltaTime;
                wobble += wobbleDir * mov;
                if (wobble >= 15) {
                    wobbleDir = -1;
                    wobble = 15;
                } else if (wobble <= -15) {
                    wobbleDir = 1;
                    wobble = -15;
                }
            } else {
                if (currentSegment.wobbleSpeed > 0) {
                    wobble += currentSegment.wobbleSpeed * deltaTime;
                    if (wobble >= 360) {
                        wobble -= 360;
                    }
                }
            }
            if (currentSegment.active) {
                // movement = speed * direction * time
                float step = currentSegment.speed * deltaTime;
                float dx = currentSegment.direction.x * step;
                float dy = currentSegment.direction.y * step;
                float dz = currentSegment.direction.z * step;
                this.posX += dx;
                this.posY += dy;
                this.posZ += dz;
                return advanceSegment();
            }
        }
        return true;
    }

    /**
     * Returns true only when the segment at index 0 ends with no bounces left. Every other path
     * returns false, including a segment ending and an earlier one taking over.
     */
    public boolean advanceSegment() {
        boolean finished = false;
        // done moving
        // reset target, bouncing back
        if (distanceFromStart() >= currentSegment.length) {
            // Snapping to the exact end discards the overshoot of the last step; yawMode 2 and
            // rollMode 2 also snap their angles to yawEnd and rollTarget.
            this.posX = currentSegment.end.x;
            this.posY = currentSegment.end.y;
            this.posZ = currentSegment.end.z;

            if (currentSegment.yawMode == 2) {
                yaw = currentSegment.yawEnd;
            }
            if (currentSegment.rollMode == 2) {
                roll = currentSegment.rollTarget;
            }
            // The finished segment's turns and wobble stop here; a segment reused later needs them
            // set again.
            currentSegment.active = false;
            currentSegment.yawMode = 0;
            currentSegment.rollMode = 0;
            currentSegment.rollAmount = 0;
            currentSegment.wobbleSpeed = 0;
            lastDist = 0;

            // Pops to the earlier segment and re-bases its start at the current position, keeping
            // its launched end, speed and angle settings. Example: launch A, then B; B runs first,
            // then A runs from B's end to A's end.
            if (segIndex != 0) {
                // segment finished
                segIndex--;
                currentSegment = segments[segIndex];
                currentSegment.active = true;
                currentSegment.start.x = this.posX;
                currentSegment.start.y = this.posY;
                currentSegment.start.z = this.posZ;
                currentSegment.length = Vector3.distance(currentSegment.start,
                        currentSegment.end);
                Vector3.normalizedDirection(currentSegment.start,
                        currentSegment.end, currentSegment.direction);
            }
            // get next segment of multiple bounces before settling
            else {
                // Index 0 has ended. With bounces -1 or positive, segments[1] restarts with its
                // earlier start, end and direction, and a positive count is decremented.
                if(bounces == -1 || bounces > 0) {
                    if(bounces > 0)
                        bounces--;
                    segIndex = 1;
                    currentSegment = segments[1];
                    currentSegment.active = true;
                }
                else if(bounces == 0)
                {
                    // Final stop: the sound plays only when not muted and soundId is non-negative,
                    // followed by optional hiding and vibration, and then the listeners run on
                    // this thread.
                    finished = true;
                    settled = true;
                    this.segIndex = -1;
                    if(!MainActivity.muted && soundId >= 0)
                        SoundManager.playSound(soundId);
                    if (hideOnStop)
                        visible = false;
                    if (vibrateOnStop) {
                        if(mode != 4 && vibrator != null) {
                            vibrator.vibrate(30);
                        }
                    }
                    fireListeners();
                }
            }
        }
        return finished;
    }

    /*
     * Reset position, rotation and state to default values.
     */
    public void resetState() {
        // Returns the cube to the origin, hidden and idle, with soundId -1 so no stop sound plays.
        // The segments' rollMode and wobbleSpeed and the bounces count are not cleared.
        this.posX = 0;
        this.posY = 0;
        this.posZ = 0;
        yaw = 0;
        wobble = 0;
        roll = 0;
        lastDist = 0;
        visible = false;
        settled = false;
        segments[0].yawMode = 0;
        segments[1].yawMode = 0;

        segments[0].active = false;
        segments[1].active = false;
        this.segIndex = -1;
        this.state = -1;
        this.soundId = -1;
        this.hideOnStop = false;
    }
}
