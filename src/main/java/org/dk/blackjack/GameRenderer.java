/*
 * Drives a 52-card 3D board in two modes, chosen by MainActivity.helpMode. In achievement mode
 * each card stands for one achievement: tapping a card lifts it, a shake opens a dialog with its
 * progress, and dismissing the dialog sends it back. In help mode a spinning cube settles on a
 * face that sets the suit order, and the player must tap cards in rank order against a countdown
 * score with penalties. Each frame update advances the boardState machine, drawScene renders the
 * cube and cards, drawScore draws the timer, and handleTouch reacts to taps. startRound resets
 * this shared state. The shake listener stateAction is attached to the cards or the cube and
 * changes boardState too.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the board; the inherited boardState drives both modes, and the shake listener,
 * dialog dismiss listener and touch handling all read and change it.
 */
public final class GameRenderer extends GameRenderer2 {
	// ===============================================================
	// Fields
	// ===============================================================

	protected static GameRenderer instance;
	/**
	 * Used to read string resources and, cast to Activity, to post view work through
	 * runOnUiThread.
	 */
	private Context context;

	/**
	 * Set in startRound to the touch or achievement string and shown in the zoom, hand or popup
	 * text views.
	 */
	private String statusText;

	/**
	 * Id returned by table.add for the score label, used by drawScore to draw the label and to
	 * measure where the number starts.
	 */
	private int scoreTextId;

	/**
	 * Help-mode progress: suitStep indexes dealOrder for the suit being collected, and
	 * expectedRank is the rank tapped next, from 2 to 14.
	 */
	private int suitStep = 0;
	private int expectedRank = 2;
	/**
	 * Random card that startRound turns to yaw 180 in help mode; tapping it out of order costs a
	 * flat 10000.
	 */
	private int targetIndex;
	/**
	 * Count of wrong taps on non-target cards, so each one costs more: 1000, then 2000, then 3000.
	 */
	private int mistakeCount;

	private RelativeLayout mainLayout;

	private Cube mainSprite;
	private NumberRenderer timerDisplay;
	private NumberRenderer fpsDisplay;
	/**
	 * Millisecond clock truncated to int, used as the start of the one-second wait in state 8 and
	 * as the timer base in state 6.
	 */
	private int lastTime;

	private Random random;
	/**
	 * Sum of help-mode penalties, subtracted from the score in drawScore.
	 */
	private int penaltyScore;

	/**
	 * Preference flags read once in the constructor: speak the unlock count, speak achievement
	 * text, and show the fps counter.
	 */
	private boolean speakUnlocks;
	private boolean showAchText;
	private boolean showFps;
	private SharedPreferences prefs;

	private DialogInterface.OnDismissListener dismissListener;
	private ShakeListener stateAction;
	private Paint textPaint;

	private String scorePrefix;

	Dialog achDialog;
	TextView titleView;
	TextView textView;
	ImageView lockIconOne;
	ImageView lockIconTwo;
	TextView progressView;

	/**
	 * Card picked in achievement mode, read later by the shake listener and the dismiss listener.
	 */
	private int selectedIndex;
	/**
	 * Set when the shown achievement is secret, so a later shake on a card that is not raised
	 * restarts its wobble.
	 */
	private boolean secretPending;
	/**
	 * Card position saved before the card is lifted, so DismissListener can launch it back there.
	 */
	private float savedX;
	private float savedY;
	private float savedZ;

	protected static Toast arrowToast;
	protected static Toast errorToast;
	/**
	 * Text view inside the error toast layout; like errorToast it is created only in help mode.
	 */
	private TextView toastText;

	/**
	 * Output of gluProject; index 0 is the window x coordinate checked by fitCameraDistance.
	 */
	private float[] screenCoords = new float[4];
	/**
	 * Board origin used both for the grid layout in startRound and for the probe point in
	 * fitCameraDistance, so the two stay aligned.
	 */
	private float boardOriginX = -3.55f;
	private float boardOriginY = 4.0f;
	/**
	 * Iteration cap for fitCameraDistance; 10001 is also written to force the loop to end.
	 */
	private int projectAttempts = 0;
	/**
	 * Set after the first camera fit so states 0 and 1 do it only once.
	 */
	private boolean projectionDone = false;
	/**
	 * Attached to the dialog's root layout in the constructor.
	 */
	private View.OnTouchListener touchListener = new TouchDismissListener(this);

	// ===============================================================
	// Constructors
	// ===============================================================

	GameRenderer(Context c) {
		super(c);
		instance = this;
		context = c;
		prefs = PreferenceManager.getDefaultSharedPreferences(c);

		AppUtils.inGame = false;

		// Both speech preferences default to true and the fps counter defaults to false.
		speakUnlocks = prefs.getBoolean("spAchUnlocked", true);

		showAchText = prefs.getBoolean("spAchText", true);

		showFps = prefs.getBoolean("fps", false);

		// load last user and achievements
		MainActivity.loadPlayer(MainActivity.currentPlayer, false);
		MainActivity.loadAchievements(MainActivity.currentPlayer);
		MainActivity.unlockAchievements();

		// Achievement mode attaches a listener to the cards and help mode attaches one to the
		// cube; release later removes whichever was added.
		dismissListener = new DismissListener();
		if (!MainActivity.helpMode) {
			AppUtils.loadPlayerStats(MainActivity.currentPlayer);
			// Reacts only in state 10, after handleTouch has picked a card, and always returns the
			// board to state 9.
			stateAction = new ShakeListener() {
				@Override
				public final void onShake() {
					shaken = false;
					if (boardState == 10) {
						// A positive z means the card has been lifted, as handleTouch launches it
						// toward z 5; only then is the dialog shown.
						if (cards[selectedIndex].posZ > 0) {
							cards[selectedIndex].roll = 0;
							// find the achievement shown on the selected card
							int achIndex = 0;
							// Linear search for the achievement tied to the selected card; if none
							// matches, index 0 is used.
							for (int m = 0; m < 52; m++) {
								if (MainActivity.achievements[m].cardIndex == selectedIndex) {
									achIndex = m;
									break;
								}
							}
							String progressText = "";
							// Progress is computed only for achievements that have a nonzero goal
							// and are neither secret nor unlocked; otherwise the text stays empty.
							if (MainActivity.achievements[achIndex].goal != 0 && MainActivity.achievements[achIndex].secret != 1
									&& MainActivity.achievementStates[achIndex].unlocked != 1)
								switch (achIndex) {
								case 1:
								case 11:
								case 21:
								case 31:
								case 41:
									// Integer percentage without clamping, for example 30 wins
									// against a goal of 100 gives "30%", and 150 wins gives
									// "150%".
									progressText = (100 * MainActivity.playerStats.wins / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 4:
								case 25:
								case 38:
									progressText = (100 * MainActivity.playerStats.blackjacks / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 5:
								case 26:
								case 39:
									progressText = (100 * MainActivity.playerStats.doubles / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 9:
								case 29:
								case 40:
									progressText = (100 * MainActivity.playerStats.surrenders / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 20:
									progressText = (100 * MainActivity.playerStats.ties / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 16:
								case 35:
								case 45:
									progressText = (100 * GLMainActivity.getBasicStrategyPercent() / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 2:
								case 12:
								case 22:
								case 32:
								case 51:
									// Money is converted with AppUtils.toAmount before dividing,
									// and the result is cast to long.
									progressText = (long) (100 * AppUtils.toAmount(MainActivity.playerStats.money) / MainActivity.achievements[achIndex].goal) + "%";
									break;
								case 10:
								case 28:
								case 42:
									// Averages the per-slot percentage over 8 slots, each capped
									// at 100; for a goal of 10, with 20 and 5 in two slots and 0
									// elsewhere, the sum is 100 + 50 = 150 and the text is "18%".
									float sumPercent = 0;
									for (int slot = 0; slot < 8; slot++) {
										float percent = 100 * AppUtils.boardWins[slot] / MainActivity.achievements[achIndex].goal;
										if (percent > 100)
											percent = 100;
										sumPercent += percent;
									}
									progressText = ((long) sumPercent / 8) + "%";
									break;
								case 7:
								case 30:
								case 50:
									// Only slots with positive profit contribute, but the sum is
									// still divided by 8.
									float countPercent = 0;
									for (int slot = 0; slot < 8; slot++) {
										if (AppUtils.boardProfits[slot] > 0) {
											float percent = 100 * AppUtils.boardProfits[slot] / MainActivity.achievements[achIndex].goal;
											if (percent > 100)
												percent = 100;
											countPercent += percent;
										}
									}
									progressText = ((long) countPercent / 8) + "%";
									break;
								default:
									progressText = "0%";
									break;
								}
							// Copied into a final local so the UI-thread Runnable can read it.
							final int unlocked = MainActivity.achievementStates[achIndex].unlocked;
							String title;
							String description;
							// Secret achievements keep the card face down and wobble-free and show
							// the generic secret strings instead of the real title and
							// description.
							if (MainActivity.achievements[achIndex].secret == 1) {
								cards[selectedIndex].yaw = 180;
								cards[selectedIndex].wobble = 0;
								secretPending = true;
								title = context.getResources().getString(R.string.secret);
								description = context.getResources().getString(R.string.secret2);
								String scoreLine = scorePrefix + MainActivity.achievements[achIndex].points;
							} else {
								secretPending = false;
								// A non-secret card faces up (yaw 0) once unlocked and stays at
								// 180 while locked.
								if (MainActivity.achievementStates[achIndex].unlocked == 1) {
									cards[selectedIndex].yaw = 0;
								} else {
									cards[selectedIndex].yaw = 180;
								}
								title = MainActivity.achievements[achIndex].title;
								description = MainActivity.achievements[achIndex].description;
								String scoreLine = scorePrefix + MainActivity.achievements[achIndex].points;
							}
							// The description is spoken only with speech on, sound not muted, the
							// text preference set and language 1, and it flushes any queued
							// speech.
							if ((MainActivity.speechEnabled) && (!MainActivity.muted) && showAchText && MainActivity.language == 1) {
								MainActivity.tts.speak(description, TextToSpeech.QUEUE_FLUSH, null);
							}
							final String dialogText = description;
							final String dialogTitle = title;
							final String dialogProgress = progressText;
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									if (unlocked == 1) {
										lockIconOne.setImageResource(R.drawable.unlocked2);
										lockIconTwo.setImageResource(R.drawable.unlocked2);
									} else {
										lockIconOne.setImageResource(R.drawable.lock);
										lockIconTwo.setImageResource(R.drawable.lock);
									}
									textView.setText(dialogText);
									titleView.setText(dialogTitle);
									progressView.setText(dialogProgress);
									achDialog.show();
								}
							});
							if (!MainActivity.muted)
								SoundManager.playSound(4);
						} else if (secretPending) {
							// Restarts the wobble animation the same way applyAchievementStates
							// does for secret, locked cards.
							cards[selectedIndex].currentSegment.yawMode = 4;
							cards[selectedIndex].currentSegment.wobbleSpeed = 0.03f;
							cards[selectedIndex].segIndex = 0;
						}
						boardState = 9;
					}
				}
			};
		} else {
			stateAction = new ShakeListener() {
				@Override
				public final void onShake() {
					// Only the first shake in state 0 starts help mode. Later ones fall through
					// because boardState is already 1.
					if (boardState == 0) {
						if (!MainActivity.muted)
							SoundManager.playSoundPanned(2, 0, 1.0f, 2.0f);
						mainSprite.reset();
						boardState = 1;
						if (!MainActivity.helpMode)
							GLMainActivity.setTextOnUi(statusText, GLMainActivity.zoomText);
						else
							GLMainActivity.setTextOnUi(statusText, GLMainActivity.handText);

						if (arrowToast == null)
							createArrowToast();
						arrowToast.show();
					}
				}
			};
			// In help mode both toasts are built here; the arrow toast is also rebuilt lazily by
			// the shake listener if the static field is null.
			createArrowToast();

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.toasterr, null);
			toastText = (TextView) layout.findViewById(R.id.text);

			errorToast = new Toast(context);
			errorToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			errorToast.setDuration(Toast.LENGTH_SHORT);
			errorToast.setView(layout);

		}
		// One deck of 52 cards.
		super.setDeckCount(1, 52);

		// Seeded from the clock; it sets cube speed and yaw, card rise speeds and the target card.
		random = new Random(System.currentTimeMillis());
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Opaque red, bold, anti-aliased text paint of size 24.
		textPaint = new Paint();
		textPaint.setTextSize(24);
		textPaint.setFakeBoldText(true);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xff, 0xff, 0, 0);

		scorePrefix = context.getResources().getString(R.string.score) + ": ";

		// Cancelable dialog that also closes on outside touch; each way of closing goes through
		// dismissListener, which puts the lifted card back.
		achDialog = new Dialog(context);
		achDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		achDialog.setContentView(R.layout.achdialog);
		achDialog.setCancelable(true);
		achDialog.setOnDismissListener(dismissListener);
		titleView = (TextView) achDialog.findViewById(R.id.txtTitle);
		textView = (TextView) achDialog.findViewById(R.id.txtText);
		textView.setText("");
		lockIconOne = (ImageView) achDialog.findViewById(R.id.imgUnLock);
		lockIconTwo = (ImageView) achDialog.findViewById(R.id.imgUnLock2);
		progressView = (TextView) achDialog.findViewById(R.id.txtProgress);
		mainLayout = (RelativeLayout) achDialog.findViewById(R.id.lytMain);
		mainLayout.setOnTouchListener(touchListener);
		achDialog.setCanceledOnTouchOutside(true);
		// Starting camera distance that fitCameraDistance walks inward from.
		viewOffset.z = 50;
	}

	/**
	 * Only called from help-mode taps, because toastText and errorToast exist only when the
	 * constructor ran in help mode.
	 */
	private void showErrorToast(final String txt) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				toastText.setText(txt);
				errorToast.show();
			}
		});
	}

	/**
	 * The arrow toast is centered and short; it is shown when the cube starts spinning and
	 * cancelled in state 2.
	 */
	private void createArrowToast() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.toastarrow, null);
		arrowToast = new Toast(context);
		arrowToast.setGravity(Gravity.CENTER, 0, 0);
		arrowToast.setDuration(Toast.LENGTH_SHORT);
		arrowToast.setView(layout);
	}

	/**
	 * Runs once when the deal ends in achievement mode. An unlocked achievement that is not yet
	 * revealed is marked revealed and its card starts a flip (yawMode 1). A secret achievement
	 * that is still locked starts a wobble on its card.
	 */
	private void applyAchievementStates() {
		for (int i = 0; i < 52; i++) {
			if (MainActivity.achievementStates[i].unlocked == 1 && MainActivity.achievementStates[i].revealed == 0) {
				MainActivity.achievementStates[i].revealed = 1;
				cards[MainActivity.achievements[i].cardIndex].currentSegment.yawMode = 1;
				cards[MainActivity.achievements[i].cardIndex].segIndex = 0;
			}
			if (MainActivity.achievements[i].secret == 1 && MainActivity.achievementStates[i].unlocked == 0) {
				cards[MainActivity.achievements[i].cardIndex].currentSegment.yawMode = 4;
				cards[MainActivity.achievements[i].cardIndex].currentSegment.wobbleSpeed = 0.03f;
				cards[MainActivity.achievements[i].cardIndex].segIndex = 0;
			}
		}
	}

	/**
	 * Maps slot i to card i and sets mode 1, so in achievement mode the grid in startRound lays
	 * cards out in index order.
	 */
	private final void initCards(final int count) {
		int index;
		for (index = 0; index < count; index++) {
			cards[index].index = index;
			cardSlots[index] = index;
			cards[index].mode = 1;
		}
	}

	/**
	 * Advances the cube in help mode and then every card by the frame time.
	 */
	private void updateCards() {
		if (MainActivity.helpMode)
			mainSprite.update(frameTimeMs);
		for (int i = 0; i < totalCards; i++) {
			cards[i].update(frameTimeMs);
		}
	}

	/**
	 * Returns the lifted card after the dialog closes: it is made visible, no longer held,
	 * launched back to its saved position, and the board returns to state 10.
	 */
	private final class DismissListener implements DialogInterface.OnDismissListener {
		private GameRenderer r = GameRenderer.this;

		@Override
		public final void onDismiss(DialogInterface dialog) {
			if (dialog == r.achDialog) {
				cards[selectedIndex].visible = true;
				cards[selectedIndex].held = false;
				r.boardState = 10;
				cards[selectedIndex].launch(r.savedX, r.savedY, r.savedZ, 0.015f);
			}
		}
	}

	/**
	 * Moves the board to state 7 and shows the game-over text. If the final score beats the stored
	 * spotTime, it is saved with a message and sound. The cube then starts a flip at speed 0.2.
	 */
	private void gameOver() {
		boardState = 7;
		GLMainActivity.setTextOnUi(context.getResources().getString(R.string.gameover), GLMainActivity.popupText);
		if (score > MainActivity.playerStats.spotTime) {
			showMessage(context.getResources().getString(R.string.bestspot), 1);
			if (!MainActivity.muted)
				SoundManager.playSound(22);
			MainActivity.playerStats.spotTime = score;
		}

		if (!MainActivity.muted)
			SoundManager.playSound(3);

		mainSprite.currentSegment.yawMode = 1;
		mainSprite.speed = 0.2f;
		mainSprite.segIndex = 0;
	}

	/**
	 * Moves the camera along z in steps of 1 until the projected window x of a probe point goes
	 * below 0. The probe point is (-0.5, -0.7) relative to the card at row 1, column 1 of the
	 * grid. The camera then backs out in steps of 0.001 until x is positive again, so the board's
	 * left edge ends just on screen. The loop stops after 10000 tries, or at once through the
	 * 10001 write.
	 */
	private void fitCameraDistance(GL10 gl) {
		// Primes the x value at 1 so the coarse inward phase runs at least once.
		screenCoords[0] = 1;
		float dv = 1;
		// move the camera in until the board's left edge leaves the screen, then back out in fine steps
		while ((dv == 1 && screenCoords[0] > 0 || dv == -0.001f && screenCoords[0] < 0) && projectAttempts <= 10000) {
			viewOffset.z -= dv;

			gl.glPushMatrix();
			gl.glLoadIdentity();
			{
				GLU.gluLookAt(gl, 0, 0, viewOffset.z, 0, 0, 0, 0, 1, 0);
				gl.glTranslatef(boardOriginX * 2 + 1.02f, boardOriginY - 3 * 0.5f, 0);
				camera.applyProjection(gl);
				GLU.gluProject(-0.5f, -0.7f, 0.0076293945f, camera.modelViewMatrix, 0, camera.projectionMatrix, 0, viewport, 0, screenCoords, 0);
			}
			gl.glPopMatrix();
			if (dv == 1 && screenCoords[0] < 0)
				dv = -0.001f;
			if (dv == -0.001f && screenCoords[0] > 0) {
				projectAttempts = 10001;
			}

			projectAttempts++;
		}
		// In achievement mode the fit leads to state 8, whose one-second wait starts from
		// lastTime.
		projectionDone = true;
		if (!MainActivity.helpMode) {
			boardState = 8;
			GLMainActivity.setTextOnUi(statusText, GLMainActivity.popupText);
			lastTime = (int) System.currentTimeMillis();
		}
	}

	/**
	 * In achievement mode it speaks the unlock count (queued after other speech) and plays a
	 * sound. In both modes it makes cards visible and activates their segments, and state 5 then
	 * waits for those segments to go inactive.
	 */
	private void announceUnlocks() {
		if (!MainActivity.helpMode) {
			if ((MainActivity.speechEnabled) && (!MainActivity.muted) && speakUnlocks && MainActivity.language == 1)
				MainActivity.tts.speak("Achievements unlocked " + MainActivity.countUnlocked() + " out of 52", TextToSpeech.QUEUE_ADD, null);
			if ((!MainActivity.muted) && (!MainActivity.helpMode))
				SoundManager.playSound(25);
		}
		for (int i = 0; i < shoeSize; i++) {
			cards[i].visible = true;
			cards[i].currentSegment.active = true;
		}
	}

	// ===============================================================
	// Methods
	// ===============================================================

	@Override
	protected final void release() {
		// Listener removal errors are swallowed so the texture, table, timer, cube and card
		// cleanup below still runs.
		try {
			if (!MainActivity.helpMode) {
				for (int i = 0; i < shoeSize; i++) {
					cards[i].removeListener(stateAction);
				}
			} else {
				mainSprite.removeListener(stateAction);
			}
		} catch (Exception e) {
		}
		super.releaseTextures();
		try {
			// Each released object is set to null, so startRound creates a new one on the next
			// round.
			if (table != null) {
				table.shutdown(glContext);
				table = null;
			}
			if (timerDisplay != null) {
				timerDisplay.release(glContext);
				timerDisplay = null;
			}
			if (mainSprite != null) {
				mainSprite.release();
				mainSprite = null;
			}
			for (int i = 0; i < shoeSize; i++) {
				if (cards[i] != null) {
					cards[i].release();
					cards[i] = null;
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected final void update(GL10 gl) {
		// While the dialog is open, a shake closes it only when shakeEnabled is set.
		if (shaken && achDialog.isShowing()) {
			if (shakeEnabled) {
				shaken = false;
				achDialog.dismiss();
			}
		}
		switch (boardState) {
		// States 0 and 1 wait for the one-time camera fit; state 0 also keeps the help cube
		// animating.
		case 0: {
			if (!projectionDone)
				fitCameraDistance(gl);
			mainSprite.update(frameTimeMs);
			break;
		}
		case 1: {
			if (!projectionDone)
				fitCameraDistance(gl);
			break;
		}
		case 2: {
			GLMainActivity.setTextVisibilityOnUi(View.INVISIBLE, GLMainActivity.handText);
			// Cube spin speed grows with the square root of zoomLevel. For example, 36 gives 0.75,
			// 144 gives 1.5, which is capped at 1.2, and 4 gives 0.25, which is below 0.3 and is
			// replaced by a random value from 0.2 to 0.3.
			mainSprite.speed = (float) Math.sqrt(zoomLevel) / 8;
			if (mainSprite.speed > 1.2) {
				mainSprite.speed = 1.2f;
			}
			if (mainSprite.speed < 0.3) {
				mainSprite.speed = 0.2f + random.nextFloat() / 10;
			}

			mainSprite.currentSegment.yawMode = 1;
			mainSprite.segIndex = 0;
			arrowToast.cancel();
			boardState = 3;
			break;
		}
		case 3: {
			if (mainSprite != null) {
				// The spin slows by 0.003 per frame until it reaches 0.05 or less. After that the
				// cube stops when its yaw is within one degree below 90, 180, 270 or 360. The yaw
				// snaps to that angle, and the face number (0 to 3) picks the suit order.
				if (mainSprite.speed > .05) {
					mainSprite.speed -= .003f;
				} else {
					int direction = -1;
					if (360 - mainSprite.yaw < 1 && 360 - mainSprite.yaw > 0) {
						mainSprite.yaw = 0;
						direction = 0;
					} else if (270 - mainSprite.yaw < 1 && 270 - mainSprite.yaw > 0) {
						mainSprite.yaw = 270;
						direction = 3;
					} else if (180 - mainSprite.yaw < 1 && 180 - mainSprite.yaw > 0) {
						mainSprite.yaw = 180;
						direction = 2;
					} else if (90 - mainSprite.yaw < 1 && 90 - mainSprite.yaw > 0) {
						mainSprite.yaw = 90;
						direction = 1;
					}
					if (direction >= 0) {
						mainSprite.speed = 0;
						mainSprite.segIndex = -1;
						mainSprite.launch(0, -3.25f, -0.7f, .005f);
						randomSuitOrder(direction);
						boardState = 5;
						announceUnlocks();
					}
				}
			}

			mainSprite.update(frameTimeMs);
			break;
		}
		case 5: {
			// State 5 ends when no card segment is still active, that is, when the deal animation
			// has finished.
			updateCards();
			int animating = 0;
			for (int i = 0; i < shoeSize; i++) {
				if (cards[i].currentSegment.active)
					animating++;
			}
			if (animating == 0) {
				// Achievement mode goes to browsing (state 9) and shows the unlocked count out of
				// 52. Database errors when recording the ad flag are ignored.
				if (!MainActivity.helpMode) {
					boardState = 9;
					GLMainActivity.setTextOnUi(
							context.getResources().getString(R.string.achievment) + " " + context.getResources().getString(R.string.unlocked) + ": " + MainActivity.countUnlocked() + "/52",
							GLMainActivity.scoreText);
					applyAchievementStates();
					try {
						MainActivity.database.open();
						MainActivity.database.markAdShown(MainActivity.currentPlayer);
						MainActivity.database.close();
					} catch (Exception e) {
					}
				} else {
					// Help mode goes to state 6, where the timer runs from lastTime below.
					boardState = 6;
				}
				markAllFaceDown();
				lastTime = (int) System.currentTimeMillis();
			}
			break;
		}
		case 6:
		case 7:
		case 9:
		case 10:
			updateCards();
			break;
		case 8: {
			// State 8 holds the popup text for just over a second and then starts the deal.
			int now = (int) System.currentTimeMillis();
			if (now - lastTime > 1000) {
				boardState = 5;
				GLMainActivity.startTextAnimationOnUi(GLMainActivity.zoomExitAnim, GLMainActivity.popupText);
				announceUnlocks();
			}
		}
		}
	}

	@Override
	protected final void drawScene(GL10 gl) {
		// Camera looks from viewOffset at the origin with y up; the cube uses suitTexture and all
		// cards share atlasTexture.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, viewOffset.x, viewOffset.y, viewOffset.z, 0, 0, 0, 0, 1, 0);
		if (MainActivity.helpMode) {
			suitTexture.bind();
			drawSprite(gl, mainSprite);
		}
		atlasTexture.bind();
		for (int i = 0; i < totalCards; i++) {
			drawSprite(gl, cards[i]);
		}
	}

	@Override
	protected final void startRound(GL10 gl) {
		// Help mode starts at state 0 and waits for a shake on the cube; achievement mode goes to
		// state 1 for the camera fit.
		if (MainActivity.helpMode)
			boardState = 0;
		else {
			boardState = 1;
			GLMainActivity.setTextOnUi(statusText, GLMainActivity.zoomText);
		}
		lastTime = 0;
		suitStep = 0;
		expectedRank = 2;
		mistakeCount = 0;
		penaltyScore = 0;
		zoomLevel = -1;

		// Text table is reused: an existing one is shut down and initialized again, otherwise a
		// new 1024 by 64 table is made.
		if (table != null)
			table.shutdown(gl);
		else
			table = new Table(1024, 64);
		table.initialize(gl);
		table.beginAdding();

		if (MainActivity.helpMode) {
			statusText = context.getResources().getString(R.string.touch);
			GLMainActivity.setTextVisibilityOnUi(View.INVISIBLE, GLMainActivity.popupText);
			GLMainActivity.setTextVisibilityOnUi(View.INVISIBLE, GLMainActivity.scoreText);
			// Score label is added only in help mode, the only mode that draws it.
			scoreTextId = table.add(gl, context.getResources().getString(R.string.score) + ":", greenPaint);
		} else {
			statusText = context.getResources().getString(R.string.achievment);
		}

		table.endAdding(gl);

		int index;
		if (MainActivity.helpMode) {
			if (timerDisplay != null)
				timerDisplay.release(gl);
			else
				timerDisplay = new NumberRenderer();
			timerDisplay.load(gl, greenPaint);

			if (fpsDisplay != null)
				fpsDisplay.release(gl);
			else
				fpsDisplay = new NumberRenderer();
			fpsDisplay.load(gl, greenPaint);

			// Help mode deals a shuffled shoe and places the cube at z -20 with a random yaw that
			// is a multiple of 90. The cube then moves forward and starts spinning at speed 0.5.
			dealShoe(false, 0);
			if (mainSprite == null)
				mainSprite = new Cube(gl, 0, 0, cardBack, MeshBlock.cardSizeX, MeshBlock.cardSizeX, MeshBlock.cardSizeX, 4);
			mainSprite.resetState();
			mainSprite.settled = true;
			mainSprite.visible = true;
			mainSprite.posX = 0;
			mainSprite.posY = 0;
			mainSprite.posZ = -20;
			mainSprite.yaw = random.nextInt(4) * 90;
			mainSprite.addListener(stateAction);
			mainSprite.aimAxis(5.0f, 2, .007f);
			mainSprite.currentSegment.yawMode = 1;
			mainSprite.segIndex = 0;
			mainSprite.speed = 0.5f;

		} else {
			initCards(shoeSize);
		}

		// lay the cards out in a 4 x 13 grid above the table
		index = 0;
		// Row 1, column 1 lands at (-6.08, 2.5) and row 4, column 13 at (6.16, -2.0). Each card
		// starts at z -90 and rises to z 0 at a random speed from 0.05 to 0.15.
		for (int row = 1; row < 5; row++) {
			for (int col = 1; col < 14; col++) {
				float velocity = 0.05f + random.nextFloat() / 10;
				cards[cardSlots[index]].resetState();
				cards[cardSlots[index]].posX = boardOriginX * 2 + col * 1.02f;
				cards[cardSlots[index]].posY = boardOriginY - row * 1.5f;
				cards[cardSlots[index]].posZ = -90;
				cards[cardSlots[index]].aimAxis(0.0f, 2, velocity);
				index++;
			}
		}

		for (int i = 0; i < shoeSize; i++) {
			cards[i].dealt = false;
			if (!MainActivity.helpMode)
				cards[i].addListener(stateAction);
		}

		if (!MainActivity.helpMode) {
			// Achievement m sets the face of card n*13+k, going down the four rows of one column
			// before moving to the next column: achievement 0 maps to card 0, 1 to card 13, 2 to
			// card 26, 3 to card 39 and 4 to card 1.
			int m = 0;
			for (int k = 0; k < shoeSize / 4; k++) {
				for (int n = 0; n < 4; n++) {
					int r = n * 13 + k;
					if (MainActivity.achievementStates[m].unlocked == 1) {
						cards[r].yaw = 0;
					} else {
						cards[r].yaw = 180;
					}
					m++;
				}
			}
		} else {
			targetIndex = random.nextInt(shoeSize);
			cards[targetIndex].yaw = 180;

		}
	}

	@Override
	protected final void drawScore(GL10 gl) {
		// Nothing is drawn during the camera fit, the state 8 wait or achievement browsing.
		if (boardState != 1 && boardState != 8 && boardState != 9 && boardState != 10) {
			if (boardState == 6) {
				// Elapsed time is updated only while play runs (state 6), so in state 7 the score
				// stays frozen at its last value.
				splitCount = (int) System.currentTimeMillis() - lastTime;
			}
			if (boardState >= 6) {
				table.beginDrawing(gl, viewport[2], viewport[3]);
				if (showFps)
					fpsDisplay.setValue((int) fps);
			}
			if (boardState >= 6) {
				// Score counts down from 500000 by elapsed milliseconds and by penalties, clamped
				// at 0. For example, 120000 ms elapsed and 13000 penalty gives 367000. Reaching 0
				// in state 6 triggers gameOver below, once.
				score = 500000 - splitCount - penaltyScore;
				if (score < 0)
					score = 0;

				timerDisplay.setValue(score);
				table.draw(gl, 10, 0, scoreTextId);
				table.endDrawing(gl);
			}
			if (boardState >= 6) {
				// Timer digits start 20 pixels right of the label; the fps counter is
				// right-aligned 20 pixels from the edge and hidden after game over.
				timerDisplay.draw(gl, table.getWidth(scoreTextId) + 20, viewport[2], viewport[3]);
				if (showFps && boardState != 7)
					fpsDisplay.draw(gl, viewport[2] - 20 - fpsDisplay.getWidth(), viewport[2], viewport[3]);
				if (score == 0 && boardState == 6) {
					gameOver();
				}

			}
		}

	}

	@Override
	protected final void handleTouch(GL10 gl) {
		// touchPending is a one-shot flag: each pending touch is handled once and then
		// cleared.
		if (touchPending) {
			touchPending = false;
			switch (boardState) {
			case 4:
				// State 4 accepts a tap only after the cube has stopped; the cube is then hidden
				// and the deal starts.
				if (mainSprite.speed == 0) {
					mainSprite.visible = false;
					boardState = 5;
					announceUnlocks();
				}
				break;
			case 6:
			case 9: {
				// While the dialog is open, a tap only closes it and picks no card.
				if (achDialog != null && achDialog.isShowing()) {
					achDialog.dismiss();
					break;
				}
				updateCamera(gl);
				int k = -1;
				// First card in index order that the touch ray from the camera hits; k stays -1 on
				// a miss.
				for (int i = 0; i < shoeSize; i++) {
					if (cards[i].intersectsRay(viewOffset, pointerOffset)) {
						k = i;
						break;
					}
				}
				if (k >= 0 && MainActivity.helpMode) {
					// Help mode expects the cards of suit dealOrder[suitStep] in rank order 2
					// through 14. After 14 the next suit starts, and finishing the fourth suit
					// ends the game.
					if (cards[k].suit == dealOrder[suitStep] && cards[k].rank == expectedRank) {
						cards[k].currentSegment.yawMode = 1;
						cards[k].segIndex = 0;
						expectedRank++;

						if (expectedRank == 15) {
							expectedRank = 2;
							suitStep++;
							if (suitStep > 3) {
								gameOver();
							} else {
								if (!MainActivity.muted)
									SoundManager.playSound(4);

								// Turn for the cube from the previous suit's face to the next one:
								// a neighbouring face is 90 or -90 degrees away and the opposite
								// face is 180. For example, 0 to 1 gives 90 and 1 to 0 gives -90.
								int lastStepPos = dealOrder[suitStep - 1];
								int currentStepPos = dealOrder[suitStep];
								int direction = 0;

								switch (lastStepPos) {
								case 0:
									switch (currentStepPos) {
									case 1:
										direction = 90;
										break;
									case 3:
										direction = -90;
										break;
									case 2:
										direction = 180;
										break;
									}
									break;
								case 1:
									switch (currentStepPos) {
									case 0:
										direction = -90;
										break;
									case 3:
										direction = 180;
										break;
									case 2:
										direction = 90;
										break;
									}
									break;
								case 2:
									switch (currentStepPos) {
									case 1:
										direction = -90;
										break;
									case 0:
										direction = 180;
										break;
									case 3:
										direction = 90;
										break;
									}
									break;
								case 3:
									switch (currentStepPos) {
									case 2:
										direction = -90;
										break;
									case 1:
										direction = 180;
										break;
									case 0:
										direction = 90;
										break;
									}
									break;
								}

								// The sign goes into bounceDir and the size of the turn into
								// duration.
								if (direction < 0) {
									mainSprite.bounceDir = -1;
									direction *= -1;
								} else
									mainSprite.bounceDir = 1;
								mainSprite.speed = 0.1f;
								mainSprite.currentSegment.yawMode = 5;
								mainSprite.duration = direction;
								mainSprite.segIndex = 0;
							}
						}
						if (!MainActivity.muted)
							SoundManager.playSound(1);
					} else {
						// wrong card: play an error sound
						if (k == targetIndex && cards[k].currentSegment.yawMode != 1) {
							if (!MainActivity.muted)
								SoundManager.playSoundPanned(12, 0, 1.0f, 0.5f);
						} else {
							if (cards[k].currentSegment.yawMode != 1) {
								if (!MainActivity.muted)
									SoundManager.playSound(2);
							} else {
								if (!MainActivity.muted)
									SoundManager.playSoundPanned(2, 0, 1.0f, 0.5f);
							}
						}
						// Only cards not yet flipped cost points. The target costs 10000, and
						// other cards cost 1000 times the mistake count, so three such mistakes
						// add 1000 + 2000 + 3000 = 6000.
						if (cards[k].currentSegment.yawMode != 1) {
							if (k == targetIndex) {
								penaltyScore += 10000;
								showErrorToast(context.getResources().getString(R.string.penalty) + " " + 10000);
							} else {
								mistakeCount++;
								penaltyScore += mistakeCount * 1000;
								showErrorToast(context.getResources().getString(R.string.penalty) + " " + (mistakeCount * 1000));
							}
						}
					}
				}
				// Achievement mode saves the card's position, turns it face up if it sits at z 0,
				// and lifts it toward (0, 0, 5) with a roll. The board moves to state 10, where a
				// shake opens its dialog.
				if (k >= 0 && !MainActivity.helpMode) {
					boardState = 10;
					selectedIndex = k;
					savedX = cards[k].posX;
					savedY = cards[k].posY;
					savedZ = cards[k].posZ;
					if (cards[k].segIndex >= 0)
						cards[k].reset();
					if (cards[k].posZ == 0.0f)
						cards[k].yaw = 0;
					if (!MainActivity.muted)
						SoundManager.playSoundVolume(6, 1);
					cards[k].held = true;

					cards[k].launch(0.0f, 0.0f, 5.0f, 0.02f);
					cards[k].currentSegment.rollAmount = 0.8f;
					cards[k].currentSegment.rollMode = 1;
					break;
				}
				break;
			}
			// Game over restarts the round through startRound, then falls into default.
			case 7:
				startRound(gl);
			default:
				break;
			}
		}
	}

}
