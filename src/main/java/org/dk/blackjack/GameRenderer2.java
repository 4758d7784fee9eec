/*
 * Drives an OpenGL ES 1.0 (GL10) blackjack table on the GLSurfaceView render thread. The
 * constructor reads user preferences and builds the toast views. onSurfaceCreated then decides on
 * VBO use, builds the 416 card meshes, sets fixed GL state, loads textures and calls startRound,
 * while onSurfaceChanged sets the viewport and perspective that updateCamera uses to turn a touch
 * into world coordinates. dealShoe fills the static shuffleOrder, either by Java shuffling or from
 * a random.org sequence fetched by requestRandomSequence and validated by loadSequence, and maps
 * it into cardSlots. totalCards, set by setDeckCount, bounds both shuffling and dealing, so
 * nothing is dealt while it is zero.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer: subclasses supply the steps of a frame, startRound and release, and onDrawFrame
 * calls them in a fixed order. The static fields are shared by every instance.
 */
abstract class GameRenderer2 implements GLSurfaceView.Renderer {

    //stuff used to manage screen objects
    protected static int[]  viewport;
    /**
     * Camera offset that starts from the cameraPosition preference and is moved by the navigation
     * keys; updateCamera subtracts it from unprojected touch points.
     */
    protected static Vector3  viewOffset           = new Vector3();
    protected static Vector3  cameraTarget         = new Vector3();
    protected static int    cardIndex           = 0;
    /**
     * Written by setDeckCount; for example, setDeckCount(8, 52) gives deckCount 8, shoeSize 416,
     * totalCards 416 and lastIndex 415.
     */
    protected static int cameraPosition = 0, boardState, deckCount, shoeSize, totalCards, lastIndex;
    protected static boolean dealerTurn;

    protected abstract void drawScore(final GL10 glContext);
    protected abstract void startRound(final GL10 glContext);
    protected abstract void update(final GL10 glContext);
    protected abstract void drawScene(final GL10 glContext);
    protected abstract void handleTouch(final GL10 glContext);
    protected abstract void release();
    /**
     * Holds a permutation of card indices 0..totalCards-1, and dealShoe reads its first totalCards
     * entries in order; being static, it is shared by every renderer instance.
     */
    private static List<Integer> shuffleOrder=new ArrayList<Integer>();
    public boolean fixedCamera;
    public static int gameState;
    protected long frameTimeMs;
    /**
     * Every card mesh in creation order (deck, then suit, then rank); cardSlots maps a deal
     * position to an index into this array.
     */
    protected MeshBlock[] cards;
    protected int[] cardSlots;
    protected int  splitCount;
    protected TextView statusView;
    protected int touchAction;
    protected ImageView iconView;
    protected TextView messageView;
    protected Toast toast;
    protected int playerCount;
    protected Table table;
    protected Scene scene;
    protected float fps = 0;
    protected boolean touchPending;
    public static boolean shaken, rngEnabled;
    public float worldX, accelX, accelY, touchX, touchY, accelZ;
    /**
     * Scratch output buffer reused by every updateCamera call, so converting a touch allocates
     * nothing.
     */
    private float[] unprojected=new float[4];
    protected GL10 glContext;                                 //OpenGL Context
    public static Vibrator vibrator;
    /**
     * A value of -1 means no key is waiting; onDrawFrame applies at most one key per frame and
     * then resets it.
     */
    protected int pendingKey=-1;
    protected Vector3 pointerOffset=new Vector3();
    protected MatrixState camera;
    protected int score=0;
    public static int shakeSensitivity;
    public static int answer;
    public static boolean advancedMode, paused;

    protected Random rng;

    /*global intermediate variables*/
    private SharedPreferences prefs;
    private boolean useVbo;
    private int textureFilter=0;
    protected int cameraLock=0, cardBack;
    private boolean vibrateOnLand;

    /*game phases*/
    protected int phaseBet=1, phaseNone=0, phaseHit=1, phaseStand=2,
    phaseDouble=3, phaseSplit=4, phaseSurrender=5;
    /**
     * Semicolon-joined numbers delivered by HttpRequest; dealShoe clears it after one successful
     * use so a sequence is never reused.
     */
    private String randomSequence;
    private Handler randomHandler;
    /*resource IDs*/
    private final int atlasResId = R.drawable.atlas_256;
    private final int tokensResId = R.drawable.tokens;
    private final int buttonResId = R.drawable.button;
    private final int betTableResId = R.drawable.bettable;
    private final int suitsResId = R.drawable.suits;
    private long fpsWindowStart, startTime;
    private long frameCount;
    private float avgFrameMs;
    protected float zoomLevel;

    /* Game Textures */
    protected GlTexture
    atlasTexture, tokenTexture, bustTexture, betTexture, bet2Texture, suitTexture,
    valueTextures[]=new GlTexture[20];
    /**
     * Suit order produced by randomSuitOrder, with the chosen suit always first.
     */
    protected int[] dealOrder = new int[4];
    protected boolean shakeEnabled;
    private final Context context;
    protected Paint greenPaint;
    private Paint redPaint, whitePaint;
    protected String[] suitNames;
    Toast rngToast;

    // Class Constructor --------------------------------------------------------------------------------------------------------------
    GameRenderer2(Context context) {
        this.context = context;
        gameState = 0;
        // 416 = 8 decks * 4 suits * 13 ranks, the count createCards fills.
        cards=new MeshBlock[416];
        cardSlots=new int[416];
        viewport=new int[4];
        rng=new Random(System.currentTimeMillis());

        /* read user preferences */
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        useVbo = prefs.getBoolean("VBO", false);
        textureFilter = Integer.parseInt(prefs.getString("filter", "1"));
        cameraPosition = Integer.parseInt(prefs.getString("cameraPosition", "0"));
        cameraLock = Integer.parseInt(prefs.getString("cameraLock", "2"));
        cardBack = Integer.parseInt(prefs.getString("cardBackface", "9"));
        // The value 9 stands for a random back and is replaced by one of 0..8.
        if (cardBack==9) cardBack=rng.nextInt(9);
        shakeEnabled = prefs.getBoolean("useShake", true);
        shakeSensitivity=prefs.getInt("shakeSense", 40);
        vibrateOnLand = prefs.getBoolean("vibLand", false);

        View v = LayoutInflater.from(context).inflate(R.layout.toast, null);
        iconView=v.findViewById(R.id.of_icon); messageView=v.findViewById(R.id.text);
        toast=new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(v);

        suitNames=new String[4]; int i=-1;
        suitNames[++i]=context.getResources().getString(R.string.spades);
        suitNames[++i]=context.getResources().getString(R.string.diamond);
        suitNames[++i]=context.getResources().getString(R.string.club);
        suitNames[++i]=context.getResources().getString(R.string.heart);

        // In screen state 1, camera position 1 lowers the view by 1.7; any other camera position
        // leaves the static offset as it was.
        if (MainActivity.screenState==1)
            switch (cameraPosition) {
                case 0: viewOffset.x=0; viewOffset.y=0; break;
                case 1: viewOffset.x=0; viewOffset.y=-1.7f; break;
            }
        else {viewOffset.x=0; viewOffset.y=0; }

        /* Init the Matrix-State */
        camera = new MatrixState();

        /* Create Paint attributes */
        greenPaint = new Paint();
        greenPaint.setTextSize(32);
        greenPaint.setAntiAlias(true);
        greenPaint.setARGB(255, 0, 255, 0);

        redPaint = new Paint();
        redPaint.setTextSize(32);
        redPaint.setAntiAlias(true);
        redPaint.setARGB(255, 255, 0, 0);

        whitePaint = new Paint();
        whitePaint.setTextSize(24);
        whitePaint.setAntiAlias(true);
        whitePaint.setARGB(255, 255, 255, 255);

        // rngToast exists only when this preference is 1, which is why dealShoe checks it for null
        // before showing it.
        if (MainActivity.prefInt==1) {
            v = LayoutInflater.from(context).inflate(R.layout.rng, null);
            rngToast=new Toast(context);
            rngToast.setGravity(Gravity.TOP, 0, 0);
            rngToast.setDuration(Toast.LENGTH_SHORT);
            rngToast.setView(v);
        }
    }

    //fill up shuffle order
    private static void fillShuffled(int n) {
        // Builds the identity list 0..n-1 and shuffles it in place; for n = 52 this gives a random
        // arrangement of 0..51.
        shuffleOrder.clear();
        for (int i = 0; i < n; i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Accepts the fetched sequence only if it is an exact permutation of 0..n-1: the entry count
     * must equal n, and every value must be in range and unseen. With n = 3, "2;0;1" is accepted,
     * while "2;2;1" is rejected at the second 2. A parse error or a null sequence returns false
     * through the catch. String.split drops trailing empty strings, so the final ";" that
     * HttpRequest appends adds no empty entry.
     */
    private boolean loadSequence(int n) {
        try {
            String[] entries=randomSequence.split("[;]");
            if (n==entries.length) {
                boolean[] seen=new boolean[n];
                List<Integer> order=new ArrayList<Integer>(n);
                for (int i = 0; i < entries.length; i++) {
                    int value=Integer.parseInt(entries[i].trim());
                    if (value<0 || value>=n || seen[value]) return false;
                    seen[value]=true;
                    order.add(value);
                }
                // shuffleOrder is replaced only after every entry has passed validation, so a
                // rejected sequence leaves the previous order intact.
                shuffleOrder.clear();
                shuffleOrder.addAll(order);
                return true;
            } else return false;
        } catch (Exception e) { return false; }
    }

    // load game textures -----------------------------------------------------------------------
    private void loadTextures(GL10 gl) {
        int min, mag;

        // Load cards atlas, all suits and ranks -------------------------------------------------
        Matrix flip=new Matrix(); flip.postScale(1f, -1f);
        // The filter preference selects minifying and magnifying filters; any value other than 0,
        // 1 or 2 falls back to nearest.
        switch (textureFilter) {
            case 0: /* nearest, no mipmap */
                min = GL10.GL_NEAREST;
                mag = GL10.GL_NEAREST;
                break;

            case 1: /* linear, no mimap */
                min = GL10.GL_LINEAR;
                mag = GL10.GL_LINEAR;
                break;

            case 2: /* linear, mipmap */
                min = GL10.GL_LINEAR_MIPMAP_LINEAR;
                mag = GL10.GL_LINEAR;
                break;
            default:
                min = GL10.GL_NEAREST;
                mag = GL10.GL_NEAREST;
                break;
        }
        Bitmap bmp=BitmapFactory.decodeResource(context.getResources(), atlasResId);
        Bitmap flipped=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), flip, true);
        bmp.recycle();
        atlasTexture = new GlTexture(gl, flipped, min, mag);
        flipped.recycle();

        // load token image -------------------------------------------------------------------
        bmp=BitmapFactory.decodeResource(context.getResources(), tokensResId);
        flipped=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), flip, true);
        bmp.recycle();
        tokenTexture = new GlTexture(gl, flipped, min, mag);
        flipped.recycle();

        // load suit image ---------------------------------------------------------------------
        bmp=BitmapFactory.decodeResource(context.getResources(), suitsResId);
        flipped=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), flip, true);
        bmp.recycle();
        suitTexture = new GlTexture(gl, flipped, min, mag);
        flipped.recycle();

        // load the button background -------------------------------------------------------------
        Bitmap btnBmp = BitmapFactory.decodeResource(context.getResources(), buttonResId);
        bustTexture=new GlTexture(gl, context.getResources().getString(R.string.bust));

        // dynamic value textures ----------------------------------------------------------------
        for (int c=0; c<20; c++) {
            Bitmap btn = btnBmp.copy(Bitmap.Config.ARGB_4444, true);
            valueTextures[c] = new GlTexture(gl, btn, String.valueOf(c+2),64, 88);
            btn.recycle();
        }
        btnBmp.recycle();

        // load the bet table and bet labels -----------------------------------------------------
        Bitmap baseBmp=BitmapFactory.decodeResource(context.getResources(), betTableResId);

        // Both bet labels start from separate copies of the same bet-table image, which is
        // recycled only after both have been built.
        Bitmap betBmp = baseBmp.copy(Bitmap.Config.ARGB_4444, true);
        betTexture = new GlTexture(gl, betBmp, context.getResources().getString(R.string.bet), 32, 76);
        betBmp.recycle();

        betBmp = baseBmp.copy(Bitmap.Config.ARGB_4444, true);
        bet2Texture = new GlTexture(gl, betBmp, context.getResources().getString(R.string.bet2),24, 76);
        betBmp.recycle();
        baseBmp.recycle();

    }

    /* create card shoe | 8*4*13=416 cards ---------------------------------------------------*/
    private void createCards(GL10 gl) {
        // Rank 14 is the ace. Ranks 2..9 count at face value, 10..13 count 10, and the ace carries
        // two values, 1 and 11. A card's index is deck*52 + suit*13 + (rank-2), so index 0 is deck
        // 0, suit 0, rank 2.
        int count = 0, cardHigh=14;
        for (int deck = 0; deck < 8; deck++)
            for (int suit = 0; suit < 4; suit++)
                for (int rank = 2; rank < (cardHigh+1); rank++)  {
                    int valueCount = (rank== cardHigh) ? 2 : 1;
                    cards[count] = new MeshBlock(gl, suit, rank, valueCount, cardBack);

                    // set card-values, 10,j,q,k are 10, ace special ---------------------------/
                    if (rank > 9) {
                        cards[count].values[0] = 10;
                        if (rank==cardHigh) {
                            cards[count].values[0] = 1;
                            cards[count].values[1] = 11;
                        }
                    }
                    else cards[count].values[0] = rank;

                    // The static vibrator is copied into MeshBlock here, so it must be assigned
                    // before the surface is created.
                    MeshBlock.vibrator=vibrator;
                    cards[count].vibrateOnStop=vibrateOnLand;
                    count ++;
                }
    }

    // request a shuffled sequence from random.org
    public void requestRandomSequence(int n) {
        try {
            if (randomHandler == null) {
                randomHandler = new Handler() {
                    @Override
                    public final void handleMessage(Message message) {
                        switch (message.what) {
                            case 2:
                                randomSequence = (String) message.obj;
                                loadSequence(totalCards);
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
            // Asks random.org for the integers 0..n-1 in random order, one per line in plain text.
            new HttpRequest(randomHandler).start("https://www.random.org/sequences/?min=0&max=" + (n - 1) + "&col=1&format=plain&rnd=new");
        } catch (Exception e) {}
    }

    /**
     * Views may only be touched on the UI thread, so the update is posted there. Line breaks are
     * stripped from the text, and icon values other than 1 and 2 leave the current image in place.
     */
    protected final void showMessage(final String s, final int icon) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (icon==1)
                    iconView.setImageResource(R.drawable.unlocked);
                else if (icon==2) iconView.setImageResource(R.drawable.unlocked);
                messageView.setText(s.replaceAll("(\\r|\\n)",""));
                toast.show();
            }
        });
    }

    /**
     * n is the number of decks and m the cards per deck; totalCards always assumes 52. For
     * example, (6, 52) gives shoeSize 312, totalCards 312 and lastIndex 311.
     */
    public void setDeckCount(int n, int m) {
        deckCount=n;
        shoeSize=n*m;
        totalCards=n*52;
        lastIndex=shoeSize-1;
    }

    /**
     * Invisible cubes are skipped. The transform applies the translation, then yaw about Y, wobble
     * about X and roll about Z. For settled cubes, bounds are recomputed from the model-view
     * matrix read while this cube's transform is still pushed.
     */
    protected final void drawSprite(GL10 glContext, Cube cube) {
        if (cube.visible) {
            glContext.glPushMatrix();
            glContext.glTranslatef(cube.posX, cube.posY, cube.posZ);
            glContext.glRotatef (cube.yaw, 0, 1f, 0);
            glContext.glRotatef (cube.wobble, 1f, 0, 0);
            glContext.glRotatef (cube.roll, 0, 0, 1f);
            cube.draw(glContext);
            if (cube.settled){
                camera.applyModelView(glContext);
                cube.computeBounds(camera.modelViewMatrix);
            }
            glContext.glPopMatrix();
        }
    }

    /**
     * shuffleMode 2 reshuffles the existing order, so shuffleOrder must already hold totalCards
     * entries. Mode 0 builds a fresh order. Any other mode uses the fetched sequence, falling back
     * to a fresh shuffle when none has arrived or it fails validation.
     */
    protected final void dealShoe(boolean noTenCards, int shuffleMode) {
        // fill shuffleOrder with shuffled ------------------------------------------------------
        if (shuffleMode==2)
            Collections.shuffle(shuffleOrder); // shuffle again only w/ java algo
        else if (shuffleMode==0) fillShuffled(totalCards); // fresh shuffle
        else { // random.org
            int n=totalCards;
            if (randomSequence==null) fillShuffled(n);
            else if (!loadSequence(n)) fillShuffled(n);
            else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override public final void run() {
                        if (rngToast!=null) rngToast.show();
                    }
                });
                randomSequence=null;
            }
        }
        // leave out ten-cards when requested ---------------------------------------------------
        int cardCount=0;
        for (int i =0; i<totalCards; i++) {
            int element=shuffleOrder.get(i);
            if (noTenCards && cards[element].rank==10) {
                cards[element].state = 5;
                cards[element].inPlay=false;
            } else {
                cards[element].state = 1;
                cards[element].index = cardCount;
                cardSlots[cardCount]=element;
                cardCount++;
            }
        }
    }

    protected final void markAllFaceDown() {
        for (int i=0; i<totalCards; i++) cards[i].faceDown=true;
    }

    /**
     * Each texture is nulled after release, so a second call skips anything already freed.
     */
    protected final void releaseTextures() {
        if (this.suitTexture!=null) { this.suitTexture.release(); this.suitTexture=null; }
        if (this.atlasTexture!=null) { this.atlasTexture.release(); this.atlasTexture=null; }
        if (this.tokenTexture!=null) { this.tokenTexture.release(); this.tokenTexture=null; }
        if (this.betTexture!=null) { this.betTexture.release(); this.betTexture=null; }
        if (this.bet2Texture!=null) { this.bet2Texture.release(); this.bet2Texture=null; }
        if (this.bustTexture!=null) { this.bustTexture.release(); this.bustTexture=null; }
        for (int i=0; i<20; i++) if (this.valueTextures[i]!=null) {this.valueTextures[i].release(); this.valueTextures[i]=null;}
    }

    /**
     * index must be 0..3. A random pick that is already taken is probed forward with wrap-around;
     * for example, with index 2 and a pick of 2, the probe moves to 3.
     */
    protected final void randomSuitOrder(int index) {
        boolean[] numAssigned = new boolean[4];
        numAssigned[index] = true;
        dealOrder[0] = index;
        for (int x = 1; x < 4; x++) {
            int random = rng.nextInt(4);
            while (numAssigned[random]) {
                random++;
                if (random > 3) random = 0;
            }
            dealOrder[x] = random;
            numAssigned[random] = true;
        }
    }

    protected final void updateCamera(GL10 glContext) {
        // Android touch Y grows downward while GL window Y grows upward, hence the flip. touchY is
        // overwritten, so each touch must be converted only once.
        touchY=viewport[3]-touchY;
        /* Transform screencoordinates into world coordinates */
        camera.applyModelView(glContext);
        TouchUnprojector.unproject(touchX, touchY, camera.modelViewMatrix, camera.projectionMatrix, viewport, unprojected);
        pointerOffset.x=(unprojected[0]-viewOffset.x);
        pointerOffset.y=(unprojected[1]-viewOffset.y);
        pointerOffset.z=(unprojected[2]-viewOffset.z);
    }

    @Override // Update Frame ------------------
    public void onDrawFrame(GL10 glContext) {
        // State 0 draws frames. State 1 calls release exactly once and moves to 2, after which
        // nothing is drawn.
        if (gameState==0) {
            // Touch handling runs before key navigation and game logic, so this frame's update
            // sees the touch already handled.
            handleTouch(glContext);
            switch (pendingKey) {
                // Each key press moves the view by 0.1 once, because pendingKey is cleared right
                // after.
                case KeyEvent.KEYCODE_Q:viewOffset.z+=0.1;break;  //navigateZ
                case KeyEvent.KEYCODE_A:viewOffset.z-=0.1;break;  //navigateZ
                case KeyEvent.KEYCODE_DPAD_UP:viewOffset.y+=0.1;break;  //navigate
                case KeyEvent.KEYCODE_DPAD_DOWN:viewOffset.y-=0.1;break;  //navigate
                case KeyEvent.KEYCODE_DPAD_LEFT:viewOffset.x-=0.1;break;  //navigate
                case KeyEvent.KEYCODE_DPAD_RIGHT:viewOffset.x+=0.1;break; //navigate
            }
            pendingKey=-1;
            /* Game-Logic and Elements ---------------------------------------------------------*/
            update(glContext);
            drawScene(glContext);
            drawScore(glContext);
            // The FPS window closes after more than 5 s. For example, 300 frames over 5010 ms give
            // fps of about 59.9, and avgFrameMs is 16 because the long division truncates.
            long timeNow=System.currentTimeMillis();
            frameTimeMs=(timeNow-startTime);
            startTime=timeNow;
            frameCount++;
            long deltaFps=timeNow-fpsWindowStart;
            if (deltaFps > 5000) {
                fps=frameCount*1000f/deltaFps;
                avgFrameMs=deltaFps/frameCount;
                fpsWindowStart=System.currentTimeMillis();
                frameCount=0;
            }
        } else if (gameState==1) {
            // The state is advanced before release runs, so later frames fall through both
            // branches and release is never called twice.
            gameState++;
            release();
        }
    }

    @Override /* Called if the size changed */
    public void onSurfaceChanged(GL10 glContext, int width, int height) {
        this.glContext=glContext;
        glContext.glViewport(0, 0, width, height);
        // The viewport is stored statically so updateCamera can unproject touches with the same
        // dimensions.
        viewport[0]=0; viewport[1]=0; viewport[2]=width; viewport[3]=height;
        /* Select the projection matrix */
        glContext.glMatrixMode(GL10.GL_PROJECTION);
        glContext.glLoadIdentity();

        /* Calculate the projection and set it */
        GLU.gluPerspective(glContext, 45.0f, (float) width / (float) height, 1.0f, 100.0f);
        camera.applyProjection(glContext);
    }

    @Override /* Called if the Surface was created */
    public void onSurfaceCreated(GL10 glContext, EGLConfig config) {
        this.glContext=glContext;

        // show main buttons on the UI thread
        ((Activity)context).runOnUiThread(new Runnable() {@Override public final void run() {
            MainActivity.showMainButtons();
        } });

        // Timers restart here so the first frame's delta and the first FPS window are measured
        // from surface creation.
        startTime=System.currentTimeMillis();
        fpsWindowStart=startTime;
        frameCount=0;

        /* Check for vertex buffer object support ------------------------------------------------*/
        if (useVbo) {
            // Padding with spaces lets the extension check match the name as a whole token, even
            // when it is last in the list. VBOs are disabled on the PixelFlinger software
            // renderer, and on a version string containing " 1.0" they also need the
            // vertex_buffer_object extension.
            String extensions = " "+glContext.glGetString(GL10.GL_EXTENSIONS)+" ";
            String version = glContext.glGetString(GL10.GL_VERSION);
            String renderer = glContext.glGetString(GL10.GL_RENDERER);
            boolean softwareRenderer = renderer.contains("PixelFlinger");
            boolean gles11 = version.contains(" 1.0");
            MeshBlock.useVbo=!softwareRenderer && (!gles11 || extensions.contains("vertex_buffer_object "));
        } else MeshBlock.useVbo=false;

        /* create card shoe ----------------------------------------------------------------------*/
        createCards(glContext);
        /* create triangles scheme */
        glContext.glFrontFace(GL10.GL_CCW);
        /* Optimize for Backfaces */
        glContext.glEnable(GL10.GL_CULL_FACE);
        glContext.glCullFace(GL10.GL_BACK);
        /* Enable depth test */
        glContext.glEnable(GL10.GL_DEPTH_TEST);
        /* Set the depth-function to closer */
        glContext.glDepthFunc(GL10.GL_LEQUAL);
        /* Enable vertex arrays */
        glContext.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        /* Lighted Triangles, transparent, alpha description */
        glContext.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        glContext.glDisable(GL10.GL_DITHER);

        /* perspective correction */
        glContext.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        /* define to use our poly buffer */
        glContext.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        /* Activate Texture Mapping */
        glContext.glEnable(GL10.GL_TEXTURE_2D);
        /* Texture color replaces the fragment color */
        glContext.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        /* distant nodes are darken */
        glContext.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
        glContext.glFogf(GL10.GL_FOG_DENSITY, 0.35f);
        glContext.glHint(GL10.GL_FOG_HINT, GL10.GL_DONT_CARE);
        glContext.glFogf(GL10.GL_FOG_START, 1.0f);
        glContext.glFogf(GL10.GL_FOG_END, 5.0f);

        // Textures and cards exist before startRound, so a subclass may rely on both when a round
        // begins.
        loadTextures(glContext);
        startRound(glContext);
    }
}
