/*
 * Drives the achievement board and the card-spotting game through Robolectric. start opens
 * MainActivity once, clicks a main button and builds GLMainActivity from the intent that click
 * fires. surface and frames stand in for the render thread: they call GameRenderer's callbacks on
 * the test thread and idle the main looper between frames, so UI work the renderer posts gets run.
 * Touches go through the view's event queue, and sync blocks until the GL thread has drained that
 * queue, so every touch helper ends with sync or a drawn frame before anything is asserted.
 * Progress is read from static fields of MainActivity and GameRenderer2, which the tests also set
 * directly.
 */
package org.dk.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The achievement board and the card-spotting game, started from their main buttons and
 * driven as the render thread would, with the no-op GL of stubs/ inside the app's WrappedGL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardSpottingTest {
	/**
	 * Surface size handed to onSurfaceChanged; tap also projects cards into this viewport.
	 */
	private static final int W = 800, H = 480;
	private ActivityController<GLMainActivity> controller;
	private GameRenderer renderer;
	private GameSurfaceView view;
	private WrappedGL gl;
	private ShadowSensorManager sensors;
	private MainActivity main;

	/** Opens the screen from its main button; the main screen stays open between openings. */
	private void start(int button) throws Exception {
		// Only the first call builds MainActivity; later calls click on that same screen.
		// dataError is cleared after setup so an error from its startup read does not carry into
		// the board.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			MainActivity.dataError = false;
		}
		ShadowLooper.idleMainLooper();
		main.findViewById(button).performClick();
		// Idles up to 10 s of looper time so delayed work posted by the click, including the start
		// of the next activity, has run before the started intent is read.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GLMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, MainActivity.screenState);

		controller = Robolectric.buildActivity(GLMainActivity.class, next).create();
		sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		// Sensors are added after create but before start and resume, so they exist when the
		// activity looks for them; shake later reads the accelerometer back from this list.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller.start().postCreate(null).resume().visible();
		// GameRenderer.instance is a static, read after resume so each opening gets its own
		// renderer and not the previous one.
		renderer = GameRenderer.instance;
		view = TestViews.find(controller.get().getWindow().getDecorView(), GameSurfaceView.class);
		// A fresh GL wrapper per opening whose calls draw nothing, so only renderer state can be
		// asserted, never pixels.
		gl = new WrappedGL(gles.NoOpGL.create());
	}

	private void surface() {
		// Created before changed, the order a real surface follows; the idle then runs any UI work
		// the size change posted.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, W, H);
		ShadowLooper.idleMainLooper();
	}

	/** Draws frames until boardState reaches the state, at most 20 s. */
	private void frames(int state) throws Exception {
		// The deadline is wall-clock time because the animations run in real time. The 1 ms sleep
		// lets time advance between frames, and the final assert fails if 20 s pass first.
		long end = System.currentTimeMillis() + 20000;
		while (GameRenderer2.boardState != state && System.currentTimeMillis() < end) {
			renderer.onDrawFrame(gl);
			ShadowLooper.idleMainLooper();
			Thread.sleep(1);
		}
		assertEquals(state, GameRenderer2.boardState);
	}

	/** Hands a touch to the view and waits until the GL thread has run it. */
	private void touch(int action, float x, float y) throws Exception {
		send(action, x, y);
		sync();
	}

	/** Hands a touch to the view, then recycles it as the framework does. */
	private void send(int action, float x, float y) {
		// Down time and event time are both now, with no meta state. The event is recycled as soon
		// as onTouchEvent returns, so a handler that kept the object itself would see it reused.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	/** Waits until the GL thread has run what was queued before. */
	private void sync() throws Exception {
		// queueEvent runs tasks in order on the GL thread, so once this latch opens, every touch
		// queued earlier has run; the 5 s timeout fails the test instead of hanging it.
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Touches the card where it shows on the screen, then draws the frame that handles it. */
	private void tap(MeshBlock card) throws Exception {
		float[] lookAt = new float[16], win = new float[3];
		// Rebuilds the view as a look-at from (0, 0, viewOffset.z) toward the origin with y up,
		// then projects the card's centre through it and the camera projection into the 800x480
		// viewport.
		Matrix.setLookAtM(lookAt, 0, 0, 0, GameRenderer2.viewOffset.z, 0, 0, 0, 0, 1, 0);
		GLU.gluProject(card.posX, card.posY, card.posZ, lookAt, 0, renderer.camera.projectionMatrix, 0,
				new int[] { 0, 0, W, H }, 0, win, 0);
		// GL window y counts from the bottom and touch y from the top, so a card at window y 100
		// is touched at y 380.
		touch(MotionEvent.ACTION_DOWN, win[0], H - win[1]);
		renderer.onDrawFrame(gl);
		ShadowLooper.idleMainLooper();
	}

	private static MeshBlock card(GameRenderer r, int suit, int rank) {
		// Cards run 13 per suit with ranks 2 to 14, so rank 2 of suit 0 is index 0 and rank 14 of
		// suit 3 is 3*13+12 = 51.
		return r.cards[suit * 13 + rank - 2];
	}

	/** A phone at rest for a second, then a jolt 20 ms later. */
	private void shake() throws Exception {
		// Timestamps are nanoseconds from nanoTime: two samples at rest with gravity on z, one
		// second apart, then a large x/y reading with z flipped 20 ms later.
		long t = System.nanoTime();
		Sensor acc = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		float[][] values = { { 0, 0, 9.8f }, { 0, 0, 9.8f }, { 15, 12, -9.8f } };
		long[] times = { t, t + 1000000000L, t + 1020000000L };
		for (int i = 0; i < 3; i++)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(values[i]).setTimestamp(times[i]).build());
		// Waits until any work the listener queued on the GL thread has run, before the next frame
		// is drawn.
		sync();
	}

	/**
	 * A swipe from left to right through the centre spins the cube; it lands on a face. A short one,
	 * a touch and a lift alone, is handed on while the GL thread is busy.
	 */
	private void spin(boolean shortSwipe) throws Exception {
		surface();
		frames(1);
		if (shortSwipe) {
			// This task holds the GL thread until busy opens, so DOWN and UP queue up behind it
			// with no MOVE in between, and then run back to back once it is released.
			final CountDownLatch busy = new CountDownLatch(1);
			view.queueEvent(new Runnable() {
				public void run() {
					try {
						busy.await();
					} catch (InterruptedException e) {
					}
				}
			});
			send(MotionEvent.ACTION_DOWN, W / 2 - 60, H / 2);
			send(MotionEvent.ACTION_UP, W / 2 + 40, H / 2);
			busy.countDown();
			sync();
		} else {
			touch(MotionEvent.ACTION_DOWN, W / 2 - 60, H / 2);
			// Each step runs to completion: DOWN at x 340, MOVE at 370, 400 and 430, then UP at
			// 440.
			for (int x = W / 2 - 30; x <= W / 2 + 30; x += 30)
				touch(MotionEvent.ACTION_MOVE, x, H / 2);
			touch(MotionEvent.ACTION_UP, W / 2 + 40, H / 2);
		}
		// Both forms of swipe must reach boardState 2 once the touches have run, before any frame
		// is drawn; frames(5) then waits for the cube to settle.
		assertEquals(2, GameRenderer2.boardState);
		frames(5);
	}

	private static String toastText() {
		// The game's toasts use a custom view, so their text is read from its R.id.text child.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void achievementBoardOpensTheCardsAchievementAndAShakeSendsItBack() throws Exception {
		start(R.id.cmdSpoting);
		assertFalse(MainActivity.helpMode);
		// The accelerometer and orientation sensors added in start each have a listener.
		assertTrue(sensors.getListeners().size() >= 2);
		// achievement 0 unlocked (card 0), achievement 9 (card 15) 3 of 5 surrenders
		MainActivity.achievementStates[0].unlocked = 1;
		MainActivity.playerStats.surrenders = 3;
		// The states are set before the surface exists, so the first frames already draw the board
		// from them.
		surface();
		frames(9);
		assertTrue(GLMainActivity.scoreText.getText().toString().endsWith(": 1/52"));
		assertEquals(1, renderer.cards[0].currentSegment.yawMode); // the unlock spins once
		assertEquals(180f, renderer.cards[15].yaw, 0.01f);

		MeshBlock card = renderer.cards[15];
		// A tap changes the state to 10 at once; the frames after it carry the card forward to z 5
		// and end in state 9 with the dialog open.
		tap(card);
		assertEquals(10, GameRenderer2.boardState);
		frames(9);
		assertTrue(renderer.achDialog.isShowing());
		assertEquals(5f, card.posZ, 0.001f);
		assertEquals(MainActivity.achievements[9].title, renderer.titleView.getText().toString());
		assertEquals(MainActivity.achievements[9].description, renderer.textView.getText().toString());
		// 3 surrenders out of 5 show as 60%.
		assertEquals("60%", renderer.progressView.getText().toString());
		assertEquals(R.drawable.lock, shadowOf(renderer.lockIconOne.getDrawable()).getCreatedFromResId());

		// The jolt closes the dialog, and the board stays in state 10 until the card has gone back
		// to z 0.
		shake();
		renderer.onDrawFrame(gl);
		ShadowLooper.idleMainLooper();
		assertFalse(renderer.achDialog.isShowing());
		assertEquals(10, GameRenderer2.boardState);
		frames(9);
		assertEquals(0f, card.posZ, 0.001f);
		assertEquals(0f, card.roll, 0.001f); // back in its slot unturned

		controller.pause();
		// Pausing removes every sensor listener.
		assertTrue(sensors.getListeners().isEmpty());

		// opened again, the unlock that was seen does not spin again
		start(R.id.cmdSpoting);
		MainActivity.achievementStates[0].unlocked = 1;
		surface();
		frames(9);
		assertEquals(0, renderer.cards[0].currentSegment.yawMode);
	}

	@Test
	public void spottingSpinsToAFaceThenScoresPicksAndEndsWithABestScore() throws Exception {
		// cmdHelp opens the spotting game; spotTime is zeroed so the final checks see only this
		// game's score.
		start(R.id.cmdHelp);
		assertTrue(MainActivity.helpMode);
		MainActivity.playerStats.spotTime = 0;
		spin(false);
		// mainSprite is private and is read by reflection: the cube must have stopped square on a
		// face, and its quarter-turn index must be the first suit in dealOrder.
		java.lang.reflect.Field f = GameRenderer.class.getDeclaredField("mainSprite");
		f.setAccessible(true);
		float yaw = ((Cube) f.get(renderer)).yaw;
		assertEquals(0f, yaw % 90, 0f);
		assertEquals((int) yaw / 90, renderer.dealOrder[0]);
		frames(6);

		int[] order = renderer.dealOrder.clone();
		java.lang.reflect.Field t = GameRenderer.class.getDeclaredField("targetIndex");
		t.setAccessible(true);
		int target = t.getInt(renderer);
		// wrong picks: 1000, then 2000; the face-down card 10000
		MeshBlock wrong = card(renderer, order[0], 3);
		// If rank 3 of the first suit is the target card, rank 4 is used as the wrong pick.
		if (renderer.cards[target] == wrong) wrong = card(renderer, order[0], 4);
		tap(wrong);
		assertTrue(toastText().endsWith(" 1000"));
		tap(wrong);
		assertTrue(toastText().endsWith(" 2000"));
		// The two wrong picks cost 1000 + 2000 = 3000; tapping the target card, when it is not the
		// rank 2 card, adds 10000 more.
		int penalty = 3000;
		if (renderer.cards[target] != card(renderer, order[0], 2)) {
			tap(renderer.cards[target]);
			assertTrue(toastText().endsWith(" 10000"));
			penalty += 10000;
		}
		// A wrong pick does not get the flip spin a right pick gets.
		assertNotEquals(1, wrong.currentSegment.yawMode);

		MeshBlock first = card(renderer, order[0], 2);
		tap(first);
		assertEquals(1, first.currentSegment.yawMode);
		// Rank 2 of the first suit was already picked, so this picks rank 3 to 14 of that suit and
		// then 2 to 14 of each later suit: 51 more taps.
		for (int s = 0; s < 4; s++)
			for (int rank = (s == 0 ? 3 : 2); rank <= 14; rank++)
				tap(card(renderer, order[s], rank));
		assertEquals(7, GameRenderer2.boardState);
		int score = renderer.score;
		// The score is at most 500000 less the penalties charged, so this bound also checks that
		// they were charged.
		assertTrue(score > 0 && score <= 500000 - penalty);
		renderer.onDrawFrame(gl); // after game over the score stays, penalties included
		assertEquals(score, renderer.score);
		// The final score is stored as spotTime, and a pause leaves it in place.
		assertEquals(score, MainActivity.playerStats.spotTime);
		controller.pause();
		assertEquals(score, MainActivity.playerStats.spotTime);
	}

	@Test
	public void aScoreRunDownToZeroEndsTheGameOnce() throws Exception {
		start(R.id.cmdHelp);
		spin(true);
		frames(6);
		java.lang.reflect.Field f = GameRenderer.class.getDeclaredField("penaltyScore");
		f.setAccessible(true);
		// Sets a penalty equal to the full 500000 so the next frames run the score down to zero.
		f.setInt(renderer, 500000);
		java.lang.reflect.Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// soundPool is a static field, hence get(null); played sounds are cleared so only the
		// plays from the next frames count.
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
		sounds.clearPlayed();
		// Five frames past zero: the game must end in state 7 with score 0 and play the tada sound
		// on one frame only.
		for (int i = 0; i < 5; i++) {
			renderer.onDrawFrame(gl);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(7, GameRenderer2.boardState);
		assertEquals(0, renderer.score);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.tada).size()); // the game-over sound, once
	}
}
