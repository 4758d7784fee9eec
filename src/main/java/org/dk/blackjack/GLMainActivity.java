/*
 * Runs the blackjack table screen: a GameSurfaceView is the content view, and a RelativeLayout
 * overlay of HUD text and icons is stacked above it. The overlay views and animations are held in
 * static fields, so other game classes can change them through the static *OnUi helpers, which
 * post each change to the UI thread of MainActivity.context. Menu items either raise request flags
 * in GameLogic or open dialogs that are built on first use and refilled on each later opening. On
 * pause, the screen saves the bank, camera depth, unlocked achievements and spot time, stops
 * timers and music, and then finishes itself. MainActivity.screenState picks the layout and menu:
 * 1 for the card table, 0 for the mode where the Trainer timers run.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import javax.microedition.khronos.opengles.GL;

/**
 * Serves as the click listener for every dialog button and clickable HUD view it creates; onClick
 * tells them apart by comparing object identity.
 */
public class GLMainActivity extends Activity implements View.OnClickListener, com.mobclix.android.sdk.p {
	/**
	 * Static so game code can reach HUD views without an activity reference; each onCreate
	 * replaces them with newly built views.
	 */
	protected static TextView zoomText;
	protected static TextView scoreText;
	protected static TextView statusText;
	protected static TextView moneyText;
	protected static TextView insuranceText;
	/**
	 * Set true by a and b and reset to false in onPause; the code shown never reads it.
	 */
	private static boolean adShown = false;
	/**
	 * Parsed from the "basicTutor" string preference in onCreate; when it equals 1, onPause skips
	 * saving the bank and achievements.
	 */
	protected static int basicTutorLevel;
	private static Animation fadeOutSlowAltAnim;
	private static Animation fadeOutSlowAnim;
	private static Animation fadeOutFastExtraAnim;
	protected static Animation fadeOutAnim;
	protected static Animation fadeOutAltAnim;
	protected static Animation fadeOutFastDealerAnim;
	protected static Animation fadeOutFastPlayerAnim;
	protected static Animation fadeIn2Anim;
	protected static Animation zoomInOutAnim;
	protected static Animation fadeInFastAnim;
	protected static Animation fadeInFastCardAnim;
	protected static Animation fadeInFastDealerAnim;
	protected static Animation fadeInFastIconAnim;
	protected static Animation fadeInFastPlayerAnim;
	protected static Animation fadeInFastTextAnim;
	protected static Animation fadeOutFastAnim;
	protected static Animation fadeOutFastCardAnim;
	protected static Animation fadeOutFastIconAnim;
	protected static Animation fadeOutFastTextAnim;
	protected static ImageView countIcon;
	protected static ImageView countRunIcon;
	protected static ImageView betIcon;
	protected static ImageView lightningIcon;
	protected static ImageView moneyIcon;
	protected static ImageView insuranceIcon;
	protected static ImageView bankIcon;
	protected static ImageView recordIcon;
	protected static TextView messageText;
	protected static TextView countRunText;
	protected static TextView countText;
	protected static TextView popupText;
	protected static TextView tablePopupText;
	protected static TextView bankText;
	protected static TextView betText;
	protected static TextView handText;
	private static TextView hiddenText;
	protected static TextView yesText;
	protected static TextView noText;
	protected static Animation zoomExitAnim;
	/**
	 * The HUD overlay; the static helpers call requestLayout on it after changing a child view.
	 */
	public static RelativeLayout rootLayout;
	/**
	 * Alias of this, used by the anonymous classes and as the listener passed to views.
	 */
	private GLMainActivity activity;
	private GameSurfaceView glView;
	private Dialog basicStrategyDialog;
	private Dialog helpDialog;
	private Dialog statDialog;
	private Dialog tableDialog;
	private Dialog confirmDialog;
	/**
	 * Created only for the free version on the table screen; it stays null in every other case,
	 * and the null check in onCreate stops it from being built twice.
	 */
	private com.mobclix.android.sdk.d bannerAd;
	private TextView adRemoveText;
	private TextView helpText1;
	private Button basicOkButton;
	private Button helpOkButton;
	private Button statOkButton;
	private Button tableOkButton;
	private Button confirmYesButton;
	private Button confirmNoButton;
	/**
	 * Ten rank rows of the best-times dialog, bound once when that dialog is built and filled by
	 * loadBestTimes in descending order of time.
	 */
	private TextView playerNameViews[] = new TextView[10];
	private TextView playerTimeViews[] = new TextView[10];
	/**
	 * Captured in onCreateOptionsMenu so static code can reach the menu later.
	 */
	protected static Menu optionsMenu;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefEditor;
	private DialogInterface.OnDismissListener dismissListener;
	private boolean zoomToggled = false;
	/**
	 * Text form of the bank passed to MainActivity.encryptField in onPause.
	 */
	private String bankString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		// Every HUD view is created before any layout rule is set, because later rules refer to
		// sibling views by their numeric ids.
		messageText = new TextView(this);
		zoomText = new TextView(this);
		bankText = new TextView(this);
		betText = new TextView(this);
		moneyText = new TextView(this);
		insuranceText = new TextView(this);
		countRunText = new TextView(this);
		countText = new TextView(this);
		statusText = new TextView(this);
		scoreText = new TextView(this);
		handText = new TextView(this);
		hiddenText = new TextView(this);
		yesText = new TextView(this);
		noText = new TextView(this);
		tablePopupText = new TextView(this);
		popupText = new TextView(this);
		// The yes/no buttons report the player's answer back through onClick.
		yesText.setOnClickListener(this);
		noText.setOnClickListener(this);

		betIcon = new ImageView(this);
		lightningIcon = new ImageView(this);
		bankIcon = new ImageView(this);
		countRunIcon = new ImageView(this);
		countIcon = new ImageView(this);
		insuranceIcon = new ImageView(this);
		moneyIcon = new ImageView(this);
		recordIcon = new ImageView(this);

		// Animations are loaded once per activity and read through the static fields by game code.
		zoomExitAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
		// Some fields load the same resource into separate instances, such as fadeOutAnim and
		// fadeOutAltAnim, so two views can run the same effect with independent timing.
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout2);
		fadeOutAltAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout2);
		fadeOutSlowAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout3);
		fadeOutSlowAltAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout3);
		fadeOutFastTextAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_fast);
		fadeInFastTextAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadein_fast);
		fadeOutFastAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout_fast);
		fadeInFastAnim = AnimationUtils.loadAnimation(this, R.anim.fadein_fast);
		fadeOutFastCardAnim = AnimationUtils
				.loadAnimation(this, R.anim.fadeout_fast);
		fadeInFastCardAnim = AnimationUtils.loadAnimation(this, R.anim.fadein_fast);
		fadeOutFastIconAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_fast);
		fadeInFastIconAnim = AnimationUtils.loadAnimation(this, R.anim.fadein_fast);
		fadeOutFastPlayerAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_fast);
		fadeInFastDealerAnim = AnimationUtils
				.loadAnimation(this, R.anim.fadein_fast);
		fadeOutFastDealerAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_fast);
		fadeInFastPlayerAnim = AnimationUtils
				.loadAnimation(this, R.anim.fadein_fast);
		fadeOutFastExtraAnim = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_fast);
		zoomInOutAnim = AnimationUtils.loadAnimation(this, R.anim.zoomin_zoomout);
		fadeIn2Anim = AnimationUtils.loadAnimation(this, R.anim.fadein2);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Every GL object that the surface view hands to its renderer is first wrapped in a
		// WrappedGL.
		glView = new GameSurfaceView(this);
		glView.setGLWrapper(new GLSurfaceView.GLWrapper() {
			@Override
			public GL wrap(GL gl) {
				return new WrappedGL(gl);
			}
		});
		// The GL surface becomes the base content; the overlay is added later with addContentView,
		// so it draws on top of the table.
		setContentView(glView);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		// The keep-screen-on flag is applied only when MainActivity enables it.
		if (MainActivity.keepScreenOn)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The preference is stored as a string with a default of "0".
		basicTutorLevel = Integer.parseInt(prefs.getString("basicTutor", "0"));

		// The custom font is used only for language 1; if the asset fails to load, font stays null
		// and every view keeps its default typeface.
		Typeface font = null;
		if (MainActivity.language == 1) {
			try {
				font = Typeface.createFromAsset(getAssets(), "font/BPreplay.otf");
			} catch (Exception e) {
			}
		}

		// Each view gets its own LayoutParams, because RelativeLayout rules are stored per params
		// object.
		GLMainActivity.rootLayout = new RelativeLayout(this);
		LayoutParams layParFull = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		LayoutParams layPar1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar3 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar4 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar5 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar6 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar7 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar8 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar9 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar10 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar11 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar12 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar13 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar14 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar15 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar16 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar17 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar18 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar19 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar20 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar21 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LayoutParams layPar22 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		layPar1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layPar1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		messageText.setLayoutParams(layPar1);
		// Numeric ids are the anchors for the relative rules below, for example bankText is 2,
		// betText 3, the bet icon 50, the bank icon 51 and the insurance icon 66.
		messageText.setId(1);
		// Invisible views still take space, so views anchored to them keep their places.
		messageText.setVisibility(View.INVISIBLE);
		messageText.setTextColor(Color.rgb(0, 255, 0));
		messageText.setText(" ");
		messageText.setGravity(Gravity.CENTER);
		messageText.setTextSize(28);

		layPar2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layPar2.addRule(RelativeLayout.CENTER_VERTICAL);
		zoomText.setLayoutParams(layPar2);
		zoomText.setId(6);
		zoomText.setVisibility(View.INVISIBLE);
		zoomText.setTextColor(Color.rgb(0, 255, 0));
		zoomText.setMaxLines(1);
		zoomText.setText("");
		zoomText.setGravity(Gravity.CENTER);
		zoomText.setTextSize(28);

		// The bottom HUD row is lifted by 52 px when a banner may appear, for example the bank
		// icon's bottom margin becomes 3 + 52 = 55.
		int yBankMargin = 0;
		if (MainActivity.isFullVersion == false)
			yBankMargin = 52;

		// Outside the table screen no banner is built, so the lift is dropped again.
		if (MainActivity.screenState != 1)
			yBankMargin = 0;

		layPar12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar12.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layPar12.setMargins(0, 0, 5, 3 + yBankMargin);
		bankIcon.setId(51);
		bankIcon.setLayoutParams(layPar12);
		bankIcon.setImageResource(R.drawable.tresor);

		// With the icon GONE, bankText moves to the right edge; on the table screen it sits to the
		// left of the icon.
		if (MainActivity.screenState != 1) {
			bankIcon.setVisibility(View.GONE);
			layPar3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 51);
		}
		else
			layPar3.addRule(RelativeLayout.LEFT_OF, 51);
		// bankText sits at the bottom, and the bet, insurance and count rows stack upward from it
		// through ABOVE rules.
		layPar3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layPar3.setMargins(0, 0, 4, yBankMargin);
		bankText.setLayoutParams(layPar3);
		bankText.setId(2);
		if (font != null)
			bankText.setTypeface(font);
		bankText.setTextColor(Color.rgb(210, 236, 187));
		bankText.setText("");
		bankText.setTextSize(32);
		bankText.setPadding(0, -2, 0, 0);
		bankText.setHorizontalScrollBarEnabled(false);
		bankText.setIncludeFontPadding(false);

		layPar17.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layPar17.addRule(RelativeLayout.LEFT_OF, 2);
		layPar17.setMargins(0, 0, 4, 2 + yBankMargin);
		layPar11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar11.addRule(RelativeLayout.ABOVE, 2);
		layPar11.setMargins(0, 0, 5, 2);
		betIcon.setId(50);
		betIcon.setLayoutParams(layPar11);
		betIcon.setImageResource(R.drawable.bet);
		// INVISIBLE rather than GONE keeps the icon's space, so betText, which is anchored LEFT_OF
		// it, stays where it is.
		if (MainActivity.screenState != 1)
			betIcon.setVisibility(View.INVISIBLE);
		layPar4.addRule(RelativeLayout.LEFT_OF, 50);
		layPar4.addRule(RelativeLayout.ABOVE, 2);
		layPar4.setMargins(0, 0, 5, 0);
		betText.setLayoutParams(layPar4);
		betText.setId(3);
		if (font != null)
			betText.setTypeface(font);
		betText.setTextColor(Color.rgb(255, 128, 114));
		betText.setText("");
		betText.setTextSize(32);
		betText.setPadding(0, -2, 0, -3);
		betText.setIncludeFontPadding(false);

		layPar11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar11.addRule(RelativeLayout.ABOVE, 2);
		layPar11.setMargins(0, 0, 5, 2);
		moneyIcon.setId(77);
		moneyIcon.setLayoutParams(layPar11);
		moneyIcon.setImageResource(R.drawable.money);
		moneyIcon.setVisibility(View.INVISIBLE);
		// The lightning icon takes the same right-edge slot above bankText as the money icon, and
		// has no id.
		layPar21.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar21.addRule(RelativeLayout.ABOVE, 2);
		layPar21.setMargins(0, 0, 5, 2);
		lightningIcon.setLayoutParams(layPar21);
		lightningIcon.setImageResource(R.drawable.lightning);
		lightningIcon.setVisibility(View.INVISIBLE);
		// moneyText sits left of the money icon (id 77) and above bankText, the same place as
		// betText, and starts hidden.
		layPar20.addRule(RelativeLayout.LEFT_OF, 77);
		layPar20.addRule(RelativeLayout.ABOVE, 2);
		layPar20.setMargins(0, 0, 5, 0);
		moneyText.setLayoutParams(layPar20);
		moneyText.setVisibility(View.INVISIBLE);
		if (font != null)
			moneyText.setTypeface(font);
		moneyText.setTextColor(Color.rgb(255, 128, 114));
		moneyText.setText("");
		moneyText.setTextSize(32);
		moneyText.setPadding(0, -2, 0, -3);
		moneyText.setIncludeFontPadding(false);
		// The insurance row sits above the bet icon (50), giving a stack of bank, then bet, then
		// insurance.
		layPar18.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar18.addRule(RelativeLayout.ABOVE, 50);
		layPar18.setMargins(0, 0, 5, 0);
		insuranceIcon.setId(66);
		insuranceIcon.setVisibility(View.INVISIBLE);
		insuranceIcon.setLayoutParams(layPar18);
		insuranceIcon.setImageResource(R.drawable.insurance);
		layPar19.addRule(RelativeLayout.ABOVE, 50);
		layPar19.addRule(RelativeLayout.LEFT_OF, 66);
		layPar19.setMargins(0, 0, 5, 0);
		insuranceText.setLayoutParams(layPar19);
		insuranceText.setVisibility(View.INVISIBLE);
		if (font != null)
			insuranceText.setTypeface(font);
		insuranceText.setTextColor(Color.rgb(255, 220, 55));
		insuranceText.setText("");
		insuranceText.setTextSize(32);
		insuranceText.setPadding(0, -2, 0, -3);
		insuranceText.setIncludeFontPadding(false);

		// The count row sits above the insurance icon (66), the top of the right-hand stack.
		layPar16.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layPar16.addRule(RelativeLayout.ABOVE, 66);
		layPar16.setMargins(0, 0, 8, 4);
		countIcon.setId(52);
		// The count views start GONE and take no space until they are shown; onClick toggles only
		// the text.
		countIcon.setVisibility(View.GONE);
		countIcon.setLayoutParams(layPar16);
		countIcon.setImageResource(R.drawable.count);
		countIcon.setOnClickListener(activity);

		layPar5.addRule(RelativeLayout.ABOVE, 66);
		layPar5.addRule(RelativeLayout.LEFT_OF, 52);
		layPar5.setMargins(0, 0, 0, 4);
		countText.setLayoutParams(layPar5);
		countText.setVisibility(View.GONE);
		countText.setId(4);
		if (font != null)
			countText.setTypeface(font);
		countText.setTextColor(Color.rgb(255, 255, 255));
		countText.setText("");
		countText.setTextSize(24);
		countText.setPadding(0, -2, 0, -2);
		countText.setIncludeFontPadding(false);
		countText.setOnClickListener(activity);

		// The run-count icon shares layPar16 with countIcon, so both start in the same slot;
		// layoutCountRunIcon later gives it its own place.
		countRunIcon.setId(53);
		countRunIcon.setVisibility(View.GONE);
		countRunIcon.setLayoutParams(layPar16);
		countRunIcon.setImageResource(R.drawable.count_run);
		countRunIcon.setOnClickListener(activity);

		layPar6.addRule(RelativeLayout.ABOVE, 66);
		layPar6.addRule(RelativeLayout.LEFT_OF, 53);
		layPar6.setMargins(0, 0, 0, 4);
		countRunText.setLayoutParams(layPar6);
		countRunText.setVisibility(View.GONE);
		if (font != null)
			countRunText.setTypeface(font);
		countRunText.setTextColor(Color.rgb(255, 255, 255));
		countRunText.setText("");
		countRunText.setTextSize(24);
		countRunText.setPadding(0, -2, 0, -2);
		countRunText.setIncludeFontPadding(false);
		countRunText.setOnClickListener(activity);

		// The status text is baseline-aligned with betText (id 3) and sits to its left.
		layPar7.addRule(RelativeLayout.ALIGN_BASELINE, 3);
		layPar7.addRule(RelativeLayout.LEFT_OF, 3);
		layPar7.setMargins(0, 0, 5, 1);
		statusText.setLayoutParams(layPar7);
		statusText.setId(5);
		statusText.setTextColor(Color.rgb(182, 129, 118));
		if (font != null)
			statusText.setTypeface(font);
		statusText.setText("");
		statusText.setTextSize(24);
		statusText.setPadding(0, -2, 0, -2);
		statusText.setIncludeFontPadding(false);
		layPar8.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layPar8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layPar8.setMargins(5, 0, 0, 0);
		scoreText.setLayoutParams(layPar8);
		if (font != null)
			scoreText.setTypeface(font);
		scoreText.setTextColor(Color.rgb(0, 255, 0));
		scoreText.setText("");
		// Text size grows with screen width through integer division, for example a width of 480
		// gives 6 + 16 = 22.
		scoreText.setTextSize(6 + (MainActivity.screenWidth / 30));
		scoreText.setPadding(0, -2, 0, -2);
		scoreText.setHorizontalScrollBarEnabled(false);
		scoreText.setIncludeFontPadding(false);
		layPar9.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layPar9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layPar9.setMargins(0, 0, 0, 0);
		handText.setLayoutParams(layPar9);
		handText.setTextColor(Color.rgb(0, 255, 0));
		handText.setText("");
		handText.setTextSize(32);
		handText.setPadding(0, -2, 0, -2);
		handText.setHorizontalScrollBarEnabled(false);
		handText.setIncludeFontPadding(false);
		// hiddenText is an invisible anchor under zoomText (id 6); the yes/no buttons line up on
		// its baseline.
		layPar14.addRule(RelativeLayout.BELOW, 6);
		layPar14.addRule(RelativeLayout.CENTER_HORIZONTAL, 6);
		layPar14.setMargins(0, 12, 0, 0);
		hiddenText.setText("");
		hiddenText.setId(8);
		hiddenText.setLayoutParams(layPar14);
		hiddenText.setVisibility(View.INVISIBLE);

		layPar13.addRule(RelativeLayout.ALIGN_BASELINE, 8);
		// On extra-large screens yesText is placed left of noText (id 9) and noText moves to the
		// right edge; otherwise the two buttons flank the anchor.
		if (MainActivity.isXLarge)
			layPar13.addRule(RelativeLayout.LEFT_OF, 9);
		else
			layPar13.addRule(RelativeLayout.LEFT_OF, 8);
		layPar13.setMargins(0, 0, 12, 0);
		yesText.setLayoutParams(layPar13);
		yesText.setVisibility(View.INVISIBLE);
		yesText.setTextColor(Color.argb(160, 255, 255, 255));
		yesText.setBackgroundResource(R.drawable.button);
		yesText.setText(activity.getResources().getText(R.string.yes));
		yesText.setGravity(Gravity.CENTER);
		yesText.setPadding(0, -4, 0, -4);
		yesText.setTextSize(28);
		layPar15.addRule(RelativeLayout.ALIGN_BASELINE, 8);
		if (MainActivity.isXLarge)
			layPar15.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 8);
		else
			layPar15.addRule(RelativeLayout.RIGHT_OF, 8);
		layPar15.setMargins(12, 0, 0, 0);
		noText.setLayoutParams(layPar15);
		noText.setId(9);
		noText.setVisibility(View.INVISIBLE);
		noText.setTextColor(Color.argb(160, 255, 255, 255));
		noText.setBackgroundResource(R.drawable.button);
		noText.setText(activity.getResources().getText(R.string.no));
		noText.setGravity(Gravity.CENTER);
		noText.setPadding(0, -4, 0, -4);
		noText.setTextSize(28);
		layPar10.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layPar10.addRule(RelativeLayout.CENTER_VERTICAL);
		layPar10.addRule(RelativeLayout.BELOW, 1);
		layPar10.setMargins(0, 4, 0, 0);
		tablePopupText.setLayoutParams(layPar10);
		// Popup size follows the screen, for example an 800x480 screen gives 800 / 2.5 = 320 px by
		// 480 / 8 = 60 px.
		tablePopupText.setWidth((int) (MainActivity.screenWidth / 2.5));
		tablePopupText.setHeight(MainActivity.screenHeight / 8);
		tablePopupText.setVisibility(View.INVISIBLE);
		tablePopupText.setTextColor(Color.rgb(255, 204, 0));
		tablePopupText.setBackgroundResource(R.drawable.tableborder);
		tablePopupText.setText("");
		tablePopupText.setGravity(Gravity.CENTER);
		tablePopupText.setPadding(0, -4, 0, -4);
		tablePopupText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC),
				Typeface.ITALIC);
		// Text size is screenHeight / 12 with integer division, for example 480 gives 40.
		tablePopupText.setTextSize(MainActivity.screenHeight / 12);
		tablePopupText.setShadowLayer(12, 0, 0, Color.rgb(243, 243, 21));

		popupText.setLayoutParams(layPar2);
		popupText.setId(7);
		popupText.setBackgroundResource(R.drawable.tableborder);
		popupText.setWidth((int) (MainActivity.screenWidth / 2.5));
		popupText.setHeight(MainActivity.screenHeight / 8);
		popupText.setPadding(0, -4, 0, -4);
		popupText.setVisibility(View.INVISIBLE);
		popupText.setTextColor(Color.rgb(255, 255, 255));
		popupText.setText("");
		popupText.setGravity(Gravity.CENTER);

		// Screens up to 320 px tall use a smaller divisor, so 320 gives 22 instead of 26.
		if (MainActivity.screenHeight <= 320)
			popupText.setTextSize(MainActivity.screenHeight / 14);
		else
			popupText.setTextSize(MainActivity.screenHeight / 12);

		layPar22.addRule(RelativeLayout.LEFT_OF, 2);
		layPar22.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The negative right margin lets the record icon overlap the left end of bankText; its
		// bottom margin also carries the banner lift.
		layPar22.setMargins(0, 0, -16, 18 + yBankMargin);
		recordIcon.setPadding(6, 6, 6, 6);
		recordIcon.setLayoutParams(layPar22);
		recordIcon.setImageResource(R.drawable.record);
		recordIcon.setVisibility(View.INVISIBLE);

		// Views added later draw over earlier ones, so the icons sit above the texts and popupText
		// sits above tablePopupText.
		rootLayout.addView(messageText);
		rootLayout.addView(zoomText);
		rootLayout.addView(bankText);
		rootLayout.addView(betText);
		rootLayout.addView(insuranceText);
		rootLayout.addView(countRunText);
		rootLayout.addView(countText);
		rootLayout.addView(statusText);
		rootLayout.addView(scoreText);
		rootLayout.addView(handText);
		rootLayout.addView(hiddenText);
		rootLayout.addView(yesText);
		rootLayout.addView(moneyText);
		rootLayout.addView(noText);
		rootLayout.addView(tablePopupText);
		rootLayout.addView(popupText);
		rootLayout.addView(betIcon);
		rootLayout.addView(moneyIcon);
		rootLayout.addView(lightningIcon);
		rootLayout.addView(bankIcon);
		rootLayout.addView(countRunIcon);
		rootLayout.addView(countIcon);
		rootLayout.addView(insuranceIcon);
		rootLayout.addView(recordIcon);

		// The overlay fills the window on top of the GL content view.
		this.addContentView(GLMainActivity.rootLayout, layParFull);

		// The banner is added only for the free version on the table screen, and only once.
		if ((MainActivity.isFullVersion == false) && bannerAd == null
				&& MainActivity.screenState == 1) {
			Typeface customFont = null;
			if (MainActivity.language == 1) {
				try {
					customFont = Typeface.createFromAsset(getAssets(),
							"font/BPreplay.otf");
				} catch (Exception e) {
				}
			}
			bannerAd = new MobclixMMABannerXLAdView(activity);
			bannerAd.a(activity);
			adRemoveText = new TextView(activity);

			LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The banner and the upgrade text share one params object and one bottom-right slot;
			// the banner is added last, so it draws over the text, and a and b switch which one is
			// visible.
			bannerAd.setLayoutParams(lp);
			adRemoveText.setLayoutParams(lp);
			adRemoveText.setId(99);

			adRemoveText.setVisibility(View.VISIBLE);
			adRemoveText.setWidth(300);
			adRemoveText.setHeight(50);
			adRemoveText.setBackgroundResource(R.drawable.adbackground);
			adRemoveText.setText(getResources().getString(R.string.adremove));
			adRemoveText.setGravity(Gravity.CENTER);

			adRemoveText.setTextSize(24);
			adRemoveText.setTextColor(Color.rgb(204, 221, 204));
			if (customFont != null) {
				adRemoveText.setTypeface(customFont);
			}
			// Tapping the upgrade text opens UpgradeActivity (see onClick).
			adRemoveText.setOnClickListener(activity);

			rootLayout.addView(adRemoveText);
			rootLayout.addView(bannerAd);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// If any step in this block throws, the empty catch skips the rest of the block without
		// notice; the music, overlay and GL steps in the second try still run.
		try {
			if (MainActivity.screenState == 1) {
				// The game timer is cancelled first, so it cannot fire while the activity is
				// closing.
				GameLogic.gameTimer.cancel();
				adShown = false;

				prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				prefEditor = prefs.edit();
				// Only the camera depth is saved here; the lock menu item saves all three eye
				// coordinates.
				prefEditor.putFloat("eyeZ", GameRenderer.viewOffset.z);
				prefEditor.commit();

				// Tutor level 1 leaves the stored bank and achievements untouched.
				if (basicTutorLevel != 1) {
					// A whole-number bank is saved as an integer, and a bet placed during BETTING
					// is added back, for example a bank of 150.0 with a bet of 25 saves "175". A
					// fractional bank such as 152.5 is saved as "152.5" without the bet.
					if (Math.round(GameLogic.bank) == GameLogic.bank) {
						int wholeBank = (int) GameLogic.bank;
						if (GameLogic.gameState == GameLogic.BETTING)
							wholeBank += (int) GameLogic.getCurrentBet();
						bankString = String.valueOf(wholeBank);
					} else {
						bankString = String.valueOf(GameLogic.bank);
					}
					// The bank string goes through MainActivity.encryptField with the tag "BR" and
					// the player index before it is stored, together with the current table's wins
					// and profit.
					MainActivity.savePlayer(MainActivity.currentPlayer,
							MainActivity.encryptField(bankString, "BR",
									MainActivity.currentPlayer), GameLogic.tableIndex,
							GameLogic.tableWins[GameLogic.tableIndex],
							String.valueOf(GameLogic.profits[GameLogic.tableIndex]));

					int playerId = MainActivity.currentPlayer;
					MainActivity.openDatabase();

					// The loop checks 52 achievement slots and writes each one that is unlocked
					// but not yet saved; a failure shows a toast and the loop goes on to the next
					// slot.
					for (int i = 0; i < 52; i++) {
						if (MainActivity.achievementStates[i].saved == 0
								&& MainActivity.achievementStates[i].unlocked == 1) {
							try {
								MainActivity.database.saveAchievement(i, playerId);
							} catch (Exception e) {
								Toast.makeText(
										this,
										"Error saving player achievments: "
												+ e.getMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					}
					MainActivity.database.close();
				}
			}

			// In state 0 the Trainer timers are cancelled and nulled, so a later start does not
			// find stale timers.
			if (MainActivity.screenState == 0) {
				if (Trainer.countdownTimer != null) {
					Trainer.countdownTimer.cancel();
					Trainer.countdownTimer = null;
				}
				if (Trainer.displayTimer != null) {
					Trainer.displayTimer.cancel();
					Trainer.displayTimer = null;
				}

				if (MainActivity.helpMode) {
					saveSpotTime(MainActivity.currentPlayer,
							MainActivity.playerStats.spotTime);
				}
			}
		} catch (Exception e) {
		}

		try {
			if (MainActivity.musicPlayer != null) {
				MainActivity.musicPlayer.pause();
			}

			// The overlay is hidden before the GL view pauses.
			rootLayout.setVisibility(View.INVISIBLE);
			if (GameLogic.adTimer != null) {
				GameLogic.adTimer.cancel();
			}
		} catch (Exception e) {
		}

		// The GL view must be paused with the activity so its render thread stops; the finish that
		// follows ends the activity after every pause, so anything not saved above is lost.
		glView.onPause();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with glView.onPause; the render thread resumes before game flags are cleared.
		glView.onResume();
		GameRenderer.paused = false;

		try {
			// Music plays only on the table screen when neither music nor all sound is muted; the
			// volume is speechVolume as a percentage, for example 80 gives 0.8f on both channels.
			if ((MainActivity.musicMuted == false) && (MainActivity.muted == false) &&
					MainActivity.screenState == 1 && MainActivity.musicPlayer != null) {
				MainActivity.musicPlayer.setVolume(
						MainActivity.speechVolume / 100f, MainActivity.speechVolume / 100f);
				MainActivity.musicPlayer.start();
			}

			MainActivity.loadDisplayMetrics();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The free version speaks a welcome on every start.
		if (MainActivity.isFullVersion == false)
			MainActivity.speakWelcome();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back during a dealt round with money on the table asks for confirmation, and
			// returning true consumes the key; in any other case Back falls through to the default
			// handling.
			if ((GameLogic.roundActive) && (GameLogic.getCurrentBet() > 0) && GameLogic.gameState != GameLogic.BETTING) {
				// The confirm dialog is built once and reused; its buttons are handled in onClick.
				if (confirmDialog == null) {
					confirmDialog = new Dialog(activity);
					confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					confirmDialog.setContentView(R.layout.confirmdialog);
					confirmDialog.setCancelable(true);
					confirmYesButton = (Button) confirmDialog
							.findViewById(R.id.btnYes);
					confirmYesButton.setOnClickListener(this);
					confirmNoButton = (Button) confirmDialog
							.findViewById(R.id.btnNo);
					confirmNoButton.setOnClickListener(this);
				}

				confirmDialog.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in a static field for game code, and its resource is chosen by screen
		// state; any other state inflates nothing but still shows an empty menu.
		GLMainActivity.optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		switch (MainActivity.screenState) {
		case 0:
			if (MainActivity.helpMode)
				inflater.inflate(R.menu.menuspot, menu);
			else
				inflater.inflate(R.menu.menuach, menu);
			break;
		case 1:
			inflater.inflate(R.menu.menublack, menu);
			break;
		default:
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before each display, so item state tracks the current hand.
		switch (MainActivity.screenState) {
		case 1:
			MenuItem surrenderItem = menu.findItem(R.id.surrender);
			surrenderItem.setEnabled(GameLogic.surrenderEnabled);
			// Surrender is shown only when the rules allow it at all; its enabled flag is
			// separate, so the item can be visible but greyed out.
			if (GameLogic.surrenderRule > 0 && GameLogic.surrenderAllowed)
				surrenderItem.setVisible(true);
			else
				surrenderItem.setVisible(false);

			MenuItem doubleItem = menu.findItem(R.id.doubledown);
			doubleItem.setEnabled(GameLogic.doubleDownEnabled);
			if (GameLogic.doubleDownAllowed)
				doubleItem.setVisible(true);
			else
				doubleItem.setVisible(false);

			MenuItem splitItem = menu.findItem(R.id.split);
			splitItem.setEnabled(GameLogic.splitEnabled);
			if (GameLogic.splitAllowed)
				splitItem.setVisible(true);
			else
				splitItem.setVisible(false);

			MenuItem lockItem = menu.findItem(R.id.lock);
			// Lock is offered only in camera position 3, and choosing it switches to position 2.
			lockItem.setVisible((GameLogic.cameraPosition == 3) ? true : false);

			break;
		case 0:
			// In state 0, opening the menu cancels the Trainer countdown without nulling it.
			if (Trainer.countdownTimer != null)
				Trainer.countdownTimer.cancel();
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The play actions only raise request flags in GameLogic; nothing is played in this
		// method.
		case R.id.doubledown:
			GameLogic.doubleDownRequested = true;
			return true;
		case R.id.surrender:
			GameLogic.surrenderRequested = true;
			return true;
		case R.id.split:
			GameLogic.splitRequested = true;
			return true;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.zoom:
			// Turning zoom on shows the zoom label, speaks "zoom mode" if speech is on, and shows
			// a hint toast; turning it off only hides the label.
			if (GameLogic.zoomMode) {
				GameLogic.zoomMode = false;
			} else {
				GameLogic.zoomMode = true;
			}

			if (GameLogic.zoomMode)
				setTextOnUi(activity.getResources().getString(R.string.zoommode),
						zoomText);
			else
				setTextVisibilityOnUi(View.INVISIBLE, zoomText);

			if (!MainActivity.muted && MainActivity.speechEnabled && GameLogic.zoomMode) {
				MainActivity.tts.speak("zoom mode",
				TextToSpeech.QUEUE_ADD, null);
			}
			if (GameLogic.zoomMode) {
				Toast toast = Toast.makeText(activity,
						activity.getResources().getString(R.string.zoom1),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}
			zoomToggled = true;
			return true;

		case R.id.bschart:
			showBasicStrategyChart();
			return true;

		case R.id.lock:
			// cameraPosition is stored as a string preference, while the eye offsets are stored as
			// floats read from GameRenderer.viewOffset.
			GameLogic.cameraPosition = 2;
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext()).edit();
			editor.putString("cameraPosition", "2");
			editor.putFloat("eyeX", GameRenderer.viewOffset.x);
			editor.putFloat("eyeY", GameRenderer.viewOffset.y);
			editor.putFloat("eyeZ", GameRenderer.viewOffset.z);
			editor.commit();
			return true;

		case R.id.stat:
			// Statistics are available only in the full version, and the dialog opens only if it
			// is not already showing.
			if (MainActivity.isFullVersion) {
				if (statDialog == null || statDialog.isShowing() == false) {
					if (statDialog == null) {
						statDialog = new Dialog(activity);
						statDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						statDialog.setContentView(R.layout.statdialog);
						statDialog.setCancelable(true);
						statOkButton = (Button) statDialog
								.findViewById(R.id.Button01);
						statOkButton.setOnClickListener(this);
					}

					// Every row is refilled on each opening, so the reused dialog shows current
					// values.
					TextView row = (TextView) statDialog
							.findViewById(R.id.txtHighbank);
					row.setText(MainActivity.playerStats.highBank);

					row = (TextView) statDialog.findViewById(R.id.txtProfit);
					row.setText(String.valueOf(GameLogic.profits[GameLogic.tableIndex]));

					row = (TextView) statDialog.findViewById(R.id.txtWins);
					row.setText(String.valueOf(MainActivity.playerStats.wins));

					row = (TextView) statDialog.findViewById(R.id.txtLoses);
					row.setText(String.valueOf(MainActivity.playerStats.losses));

					row = (TextView) statDialog.findViewById(R.id.txtTies);
					row.setText(String.valueOf(MainActivity.playerStats.ties));

					row = (TextView) statDialog.findViewById(R.id.txtSurrenders);
					row.setText(String.valueOf(MainActivity.playerStats.surrenders));

					row = (TextView) statDialog.findViewById(R.id.txtWinStreak);
					row.setText(String.valueOf(MainActivity.playerStats.winStreak));

					row = (TextView) statDialog.findViewById(R.id.txtLossStreak);
					row.setText(String.valueOf(MainActivity.playerStats.lossStreak));

					row = (TextView) statDialog.findViewById(R.id.txtTieStreak);
					row.setText(String.valueOf(MainActivity.playerStats.tieStreak));

					row = (TextView) statDialog.findViewById(R.id.txtBJ);
					row.setText(String.valueOf(MainActivity.playerStats.blackjacks));

					row = (TextView) statDialog.findViewById(R.id.txtBJD);
					row.setText(String.valueOf(MainActivity.playerStats.dealerBlackjacks));

					row = (TextView) statDialog.findViewById(R.id.txtBust);
					row.setText(String.valueOf(MainActivity.playerStats.busts));

					row = (TextView) statDialog.findViewById(R.id.txtBustD);
					row.setText(String.valueOf(MainActivity.playerStats.dealerBusts));

					row = (TextView) statDialog.findViewById(R.id.txtWinsDD);
					row.setText(String.valueOf(MainActivity.playerStats.doubleDownWins));

					row = (TextView) statDialog.findViewById(R.id.txtLosesDD);
					row.setText(String.valueOf(MainActivity.playerStats.doubleDownLosses));

					row = (TextView) statDialog.findViewById(R.id.txtTiesDD);
					row.setText(String.valueOf(MainActivity.playerStats.doubleDownTies));

					row = (TextView) statDialog.findViewById(R.id.txtWinsST);
					row.setText(String.valueOf(MainActivity.playerStats.splitWins));

					row = (TextView) statDialog.findViewById(R.id.txtLosesST);
					row.setText(String.valueOf(MainActivity.playerStats.splitLosses));

					row = (TextView) statDialog.findViewById(R.id.txtTiesST);
					row.setText(String.valueOf(MainActivity.playerStats.splitTies));

					row = (TextView) statDialog.findViewById(R.id.txtWonIns);
					row.setText(String.valueOf(MainActivity.playerStats.insuranceWins));

					row = (TextView) statDialog.findViewById(R.id.txtLossIns);
					row.setText(String.valueOf(MainActivity.playerStats.insuranceLosses));

					row = (TextView) statDialog.findViewById(R.id.txtBasic);
					// See getBasicStrategyPercent for how the whole-number percentage is derived.
					row.setText(String.valueOf(getBasicStrategyPercent()));

					row = (TextView) statDialog.findViewById(R.id.txtThink);
					row.setText(getThinkTimeAverage());

					row = (TextView) statDialog.findViewById(R.id.txtThinkSum);
					row.setText(getThinkTimeSum());

					// The achievement-time row is shown only in help mode.
					if (MainActivity.helpMode) {
						row = (TextView) statDialog.findViewById(R.id.txtAchTime);
						row.setText(String.valueOf(MainActivity.playerStats.achievementTime));
						TableRow tableRow = (TableRow) statDialog
								.findViewById(R.id.rowAchTime);
						tableRow.setVisibility(View.VISIBLE);

					}

					statDialog.show();
				}
			} else
				Toast.makeText(activity,
						activity.getResources().getString(R.string.only),
						Toast.LENGTH_LONG).show();
			return true;

		case R.id.time:
			if (MainActivity.isFullVersion) {
				// The current player's spot time is written before loadBestTimes reads the table,
				// so the ranking includes it.
				saveSpotTime(MainActivity.currentPlayer, MainActivity.playerStats.spotTime);

				if (tableDialog == null || tableDialog.isShowing() == false) {
					if (tableDialog == null) {
						tableDialog = new Dialog(activity);
						tableDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						tableDialog.setContentView(R.layout.table);
						tableDialog.setCancelable(true);
						tableDialog.setOnDismissListener(dismissListener);

						playerNameViews[0] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer1);
						playerNameViews[1] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer2);
						playerNameViews[2] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer3);
						playerNameViews[3] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer4);
						playerNameViews[4] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer5);
						playerNameViews[5] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer6);
						playerNameViews[6] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer7);
						playerNameViews[7] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer8);
						playerNameViews[8] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer9);
						playerNameViews[9] = (TextView) tableDialog
								.findViewById(R.id.txtPlayer10);

						playerTimeViews[0] = (TextView) tableDialog
								.findViewById(R.id.txtTime1);
						playerTimeViews[1] = (TextView) tableDialog
								.findViewById(R.id.txtTime2);
						playerTimeViews[2] = (TextView) tableDialog
								.findViewById(R.id.txtTime3);
						playerTimeViews[3] = (TextView) tableDialog
								.findViewById(R.id.txtTime4);
						playerTimeViews[4] = (TextView) tableDialog
								.findViewById(R.id.txtTime5);
						playerTimeViews[5] = (TextView) tableDialog
								.findViewById(R.id.txtTime6);
						playerTimeViews[6] = (TextView) tableDialog
								.findViewById(R.id.txtTime7);
						playerTimeViews[7] = (TextView) tableDialog
								.findViewById(R.id.txtTime8);
						playerTimeViews[8] = (TextView) tableDialog
								.findViewById(R.id.txtTime9);
						playerTimeViews[9] = (TextView) tableDialog
								.findViewById(R.id.txtTime10);

						tableOkButton = (Button) tableDialog
								.findViewById(R.id.Button01);
						tableOkButton.setOnClickListener(this);
					}

					loadBestTimes();
					tableDialog.show();
				}
			} else
				Toast.makeText(activity,
						activity.getResources().getString(R.string.only),
						Toast.LENGTH_LONG).show();

			return true;

		case R.id.help:
			// The help dialog is built once; each opening resets its row visibility and texts from
			// the screen state and game state.
			if (helpDialog == null || helpDialog.isShowing() == false) {
				if (helpDialog == null) {
					String text1 = activity
							.getResources().getString(R.string.help1_1);
					helpDialog = new Dialog(activity);
					helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					helpDialog.setContentView(R.layout.helpdialog);
					helpDialog.setCancelable(true);
					helpText1 = (TextView) helpDialog.findViewById(R.id.txtText1);
					helpText1.setText(text1);
					helpOkButton = (Button) helpDialog.findViewById(R.id.Button01);
					helpOkButton.setOnClickListener(this);
				}

				switch (MainActivity.screenState) {
				case 1:
					setStatRowsVisible(true);

					switch (GameLogic.gameState) {
					case GameLogic.BETTING:
						// In advanced mode, betting help starts with an extra text in the first
						// slot, which pushes the other texts down one slot.
						if (GameRenderer.advancedMode) {
							setHelpRowVisible(false, 4);
							setHelpRowVisible(false, 5);
							setHelpRowVisible(false, 6);
							setDialogText(
									getResources().getString(R.string.help0),
									R.id.txtText1);
							setDialogText(
									getResources().getString(R.string.help1_1),
									R.id.txtText2);
							setDialogText(
									getResources().getString(R.string.help1_2),
									R.id.txtText3);
							setDialogText(
									getResources().getString(R.string.help1_3),
									R.id.txtText4);
						} else {
							setHelpRowVisible(false, 4);
							setHelpRowVisible(false, 5);
							setHelpRowVisible(false, 6);
							setDialogText(
									getResources().getString(R.string.help1_1),
									R.id.txtText1);
							setDialogText(
									getResources().getString(R.string.help1_2),
									R.id.txtText2);
							setDialogText(
									getResources().getString(R.string.help1_3),
									R.id.txtText3);
						}
						break;
					// Any phase other than betting uses all six help rows.
					default:
						setHelpRowVisible(true, 4);
						setHelpRowVisible(true, 5);
						setHelpRowVisible(true, 6);
						setDialogText(
								getResources().getString(R.string.help2_1),
								R.id.txtText1);
						setDialogText(
								getResources().getString(R.string.help2_2),
								R.id.txtText2);
						setDialogText(
								getResources().getString(R.string.help2_3),
								R.id.txtText3);
						setDialogText(
								getResources().getString(R.string.help2_4),
								R.id.txtText4);
						setDialogText(
								getResources().getString(R.string.help2_5),
								R.id.txtText5);
						setDialogText(
								getResources().getString(R.string.help2_6),
								R.id.txtText6);
					}

					break;
				case 0:
					setStatRowsVisible(false);

					if (MainActivity.helpMode) {
						setHelpRowVisible(true, 4);
						setHelpRowVisible(true, 5);
						setHelpRowVisible(true, 6);
						setDialogText(getResources().getString(R.string.help4_1),
								R.id.txtText1);
						setDialogText(getResources().getString(R.string.help4_2),
								R.id.txtText2);
						setDialogText(getResources().getString(R.string.help4_3),
								R.id.txtText3);
						setDialogText(getResources().getString(R.string.help4_4),
								R.id.txtText4);
						setDialogText(getResources().getString(R.string.help4_5),
								R.id.txtText5);
						setDialogText(getResources().getString(R.string.help4_6),
								R.id.txtText6);
					} else {
						// Outside help mode, state 0 uses four help texts and hides rows 5 and 6.
						setHelpRowVisible(true, 4);
						setHelpRowVisible(false, 5);
						setHelpRowVisible(false, 6);
						setDialogText(getResources().getString(R.string.help3_1),
								R.id.txtText1);
						setDialogText(getResources().getString(R.string.help3_2),
								R.id.txtText2);
						setDialogText(getResources().getString(R.string.help3_3),
								R.id.txtText3);
						setDialogText(getResources().getString(R.string.help3_4),
								R.id.txtText4);
					}

					break;
				default:
				}

				helpDialog.show();
			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void a(com.mobclix.android.sdk.d mmaBanner) {
		// Cancels the ad timer, shows the banner and hides the upgrade text beneath it; any
		// exception is ignored.
		try {
			if (GameLogic.adTimer != null) {
				GameLogic.adTimer.cancel();
			}

			mmaBanner.setVisibility(View.VISIBLE);
			adRemoveText.setVisibility(View.INVISIBLE);
			adShown = true;
		} catch (Exception e) {
		}
	}

	@Override
	public final void b(com.mobclix.android.sdk.d mmaBanner) {
		// Cancels the ad timer, removes the banner and shows the upgrade text in its place; any
		// exception is ignored.
		try {
			if (GameLogic.adTimer != null) {
				GameLogic.adTimer.cancel();
			}
			mmaBanner.setVisibility(View.GONE);
			adRemoveText.setVisibility(View.VISIBLE);
			adShown = true;
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity; each branch handles a single view, so only the matching
		// branch acts.
		if (v == basicOkButton) {
			basicStrategyDialog.dismiss();
		}

		if (v == helpOkButton) {
			helpDialog.dismiss();
		}

		if (v == statOkButton) {
			statDialog.dismiss();
		}

		if (v == tableOkButton) {
			tableDialog.dismiss();
		}

		if (v == confirmYesButton) {
			// Leaving through the confirm dialog books the current bet as a loss in this table's
			// profit before the activity finishes.
			GameLogic.profits[GameLogic.tableIndex] -= GameLogic.getCurrentBet();
			confirmDialog.dismiss();
			finish();
		}

		if (v == confirmNoButton) {
			confirmDialog.dismiss();
		}

		// Both buttons are hidden, and GameRenderer.answer is set to 1 for yes and 2 for no.
		if (v == yesText) {
			if ((MainActivity.muted == false))
				SoundManager.playSound(19);

			setTextVisibilityOnUi(View.INVISIBLE, yesText);
			setTextVisibilityOnUi(View.INVISIBLE, noText);
			GameRenderer.answer = 1;
		} else if (v == noText) {
			if ((MainActivity.muted == false)) {
				SoundManager.playSound(19);
			}

			setTextVisibilityOnUi(View.INVISIBLE, noText);
			setTextVisibilityOnUi(View.INVISIBLE, yesText);
			GameRenderer.answer = 2;
		}

		if (v == countIcon || v == countText) {
			// The count starts GONE, which is not VISIBLE, so the first tap makes it VISIBLE;
			// later taps switch between VISIBLE and INVISIBLE, so it never returns to GONE.
			int visibility = (countText.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
			countText.setVisibility(visibility);
		}

		if (v == countRunIcon || v == countRunText) {
			int visibility = (countRunText.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
			countRunText.setVisibility(visibility);
		}

		if (v == adRemoveText) {
			startActivity(new Intent(this, UpgradeActivity.class));
		}
	}

	/**
	 * Gives the run-count icon new params, left of countText (id 4) and above the insurance icon,
	 * so it no longer shares the count icon's slot; the change runs on the UI thread.
	 */
	protected static void layoutCountRunIcon() {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layParCount = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layParCount.addRule(RelativeLayout.LEFT_OF, 4);
				layParCount.addRule(RelativeLayout.ABOVE, 66);
				layParCount.setMargins(0, 0, 4, 4);
				countRunIcon.setLayoutParams(layParCount);
			}
		});
	}

	/**
	 * Average decision time in seconds, rounded to one decimal: 45300 ms over 12 decisions gives
	 * 3.775, then 37.75 rounds to 38, giving "3.8". With no decisions, a positive total divides to
	 * Infinity, which rounds to Long.MAX_VALUE and is capped to "999999.0"; a zero total gives
	 * NaN, which rounds to 0 and returns "0.0".
	 */
	private static String getThinkTimeAverage() {
		String text;
		try {
			text = String
					.valueOf((Math.round((MainActivity.playerStats.thinkTimeTotal / 1000.0)
							/ MainActivity.playerStats.decisionCount * 10.0) / 10.0 > 999999 ? 999999
							: (Math
									.round((MainActivity.playerStats.thinkTimeTotal / 1000.0)
											/ MainActivity.playerStats.decisionCount * 10.0) / 10.0)));
		} catch (Exception e) {
			// "0" is returned only when an exception is thrown, for example when playerStats is
			// null.
			text = "0";
		}
		return text;
	}

	/**
	 * Total think time in whole seconds, for example 45300 ms becomes 45.3, which rounds to "45".
	 */
	private static String getThinkTimeSum() {
		String text;
		try {
			text = String.valueOf(Math.round((MainActivity.playerStats.thinkTimeTotal / 1000.0)));
		} catch (Exception e) {
			text = "0";
		}
		return text;
	}

	private void showBasicStrategyChart() {
		// The chart dialog is built once, and its cells are recoloured on each opening.
		if (basicStrategyDialog == null || basicStrategyDialog.isShowing() == false) {
			if (basicStrategyDialog == null) {
				basicStrategyDialog = new Dialog(activity);
				basicStrategyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				basicStrategyDialog.setContentView(R.layout.bsdialog);
				basicStrategyDialog.setCancelable(true);
				basicOkButton = (Button) basicStrategyDialog
						.findViewById(R.id.Button01);
				basicOkButton.setOnClickListener(this);
			}

			TableLayout tbl = (TableLayout) basicStrategyDialog
					.findViewById(R.id.tbl);
			// Counters record which actions appear in the chart, so the legend can hide entries
			// that are never used.
			byte d = 0,  ds = 0,  ds3 = 0,  ds4 = 0,  s3s = 0,  r = 0, rs = 0;
			// The chart has 31 rows and 10 columns; column 0 of each table row is its label, so
			// cell col reads chart[i][col - 1].
			for (int i = 0; i < 31; i++) {
				TableRow tr = (TableRow) tbl.getChildAt(i);
				for (int col = 1; col < 11; col++) {
					TextView chartView = (TextView) tr.getChildAt(col);
					// Each code sets a colour and a short label; a code without a case leaves the
					// cell as it is in the layout.
					switch (GameLogic.basicStrategyChart[i][col - 1]) {
					case 1:
						// hit
						chartView.setBackgroundColor(Color.rgb(0, 90, 0));
						chartView.setText(" H ");
						break;
					case 0:
						// stand
						chartView.setBackgroundColor(Color.rgb(192, 0, 0));
						chartView.setText(" S ");
						break;
					case 2:
						// split
						chartView.setBackgroundColor(Color.rgb(31, 72, 221));
						chartView.setText(" P ");
						break;
					case 11:
						// ds4
						chartView.setBackgroundColor(Color.rgb(0, 192, 192));
						chartView.setText("Ds4");
						ds4++;
						break;
					case 9:
						//s4
						chartView.setBackgroundColor(Color.rgb(249, 129, 141));
						chartView.setText(" S4");
						break;
					case 8:
						//s3s
						chartView.setBackgroundColor(Color.rgb(252, 76, 94));
						chartView.setText(" S3");
						s3s++;
						break;
					case 10:
						// ds3
						chartView.setBackgroundColor(Color.rgb(0, 192, 192));
						chartView.setText("Ds3");
						ds3++;
						break;
					case 7:
						// ds
						chartView.setBackgroundColor(Color.rgb(0, 192, 192));
						chartView.setText(" Ds");
						ds++;
						break;
					case 3:
						// double
						chartView.setBackgroundColor(Color.rgb(0, 192, 255));
						chartView.setText(" D ");
						d++;
						break;
					case 6:
						//rs
						chartView.setBackgroundColor(Color.rgb(75, 16, 27));
						chartView.setTextColor(Color.rgb(227, 245, 71));
						chartView.setText(" Rs");
						rs++;
						break;
					case 5:
						//r
						chartView.setBackgroundColor(Color.rgb(32, 36, 2));
						chartView.setTextColor(Color.rgb(227, 245, 71));
						chartView.setText(" R ");
						r++;
						break;
					}
				}
			}
			// hide legend rows for actions the chart does not use
			if (d == 0)
				((TableRow) tbl.getChildAt(32)).setVisibility(View.GONE);
			if (ds3 == 0)
				((TableRow) tbl.getChildAt(33)).setVisibility(View.GONE);
			if (ds4 == 0)
				((TableRow) tbl.getChildAt(34)).setVisibility(View.GONE);
			if (ds == 0)
				((TableRow) tbl.getChildAt(35)).setVisibility(View.GONE);
			if (r == 0)
				((TableRow) tbl.getChildAt(36)).setVisibility(View.GONE);
			if (rs == 0)
				((TableRow) tbl.getChildAt(37)).setVisibility(View.GONE);
			if (s3s == 0) {
				((TableRow) tbl.getChildAt(38)).setVisibility(View.GONE);
				((TableRow) tbl.getChildAt(39)).setVisibility(View.GONE);
			}
			// The last three legend rows are shown only in advanced mode.
			if (GameRenderer.advancedMode == false) {
				((TableRow) tbl.getChildAt(40)).setVisibility(View.GONE);
				((TableRow) tbl.getChildAt(41)).setVisibility(View.GONE);
				((TableRow) tbl.getChildAt(42)).setVisibility(View.GONE);
			}
			basicStrategyDialog.show();
		}
	}

	/**
	 * Integer percentage of basic-strategy-correct decisions, truncated: 45 correct and 15 wrong
	 * gives 75, and 2 of 3 gives 66. The float total avoids integer division, and with no
	 * decisions the result is 0.
	 */
	protected static int getBasicStrategyPercent() {
		float total = MainActivity.playerStats.basicCorrect + MainActivity.playerStats.basicWrong;
		return (int) (total == 0 ? 0
				: (MainActivity.playerStats.basicCorrect / total) * 100);
	}

	/**
	 * Handles rows 4–6 only. Each has a text row and a label view, shown (VISIBLE) or removed (GONE)
	 * together.
	 */
	private void setHelpRowVisible(boolean visible, int row) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		int rowId = 0, labelId = 0;
		switch (row) {
		case 4:
			rowId = R.id.rowT4;
			labelId = R.id.rowL4;
			break;
		case 5:
			rowId = R.id.rowT5;
			labelId = R.id.rowL5;
			break;
		case 6:
			rowId = R.id.rowT6;
			labelId = R.id.rowL6;
			break;
		}
		// Reads from helpDialog, so it can be called only after the help dialog has been built.
		TableRow tr = (TableRow) helpDialog.findViewById(rowId);
		tr.setVisibility(visibility);
		helpDialog.findViewById(labelId).setVisibility(visibility);
	}

	/**
	 * Sets one help text by view id inside helpDialog, which must already exist.
	 */
	private void setDialogText(String text, int id) {
		TextView tx = (TextView) helpDialog.findViewById(id);
		tx.setText(text);
	}

	/**
	 * The nine rowI rows are shown on the table screen and removed in state 0.
	 */
	private void setStatRowsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		TableRow tr = (TableRow) helpDialog.findViewById(R.id.rowI1);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI2);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI3);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI4);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI5);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI6);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI7);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI8);
		tr.setVisibility(visibility);
		tr = (TableRow) helpDialog.findViewById(R.id.rowI9);
		tr.setVisibility(visibility);
	}

	/**
	 * Each static helper posts its change to MainActivity.context's UI thread, so game code
	 * running on other threads can call it; the context must be an Activity or the cast throws.
	 */
	protected static void setImageVisibilityOnUi(final int visibility, final ImageView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setVisibility(visibility);
				rootLayout.requestLayout();
			}
		});
	}

	protected static void setTextVisibilityOnUi(final int visibility, final TextView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setVisibility(visibility);
				rootLayout.requestLayout();
			}
		});
	}

	/**
	 * Changes the number only and leaves visibility as it is, unlike setNumberTextOnUi.
	 */
	protected static void setNumberTextOnlyOnUi(final int number, final TextView v) {

		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setText(String.valueOf(number));
				rootLayout.requestLayout();
			}
		});
	}

	/**
	 * Sets the number and also makes the view visible.
	 */
	protected static void setNumberTextOnUi(final int number, final TextView v) {

		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setText(String.valueOf(number));
				v.setVisibility(View.VISIBLE);
				rootLayout.requestLayout();
			}
		});
	}

	/**
	 * Sets the text and makes the view visible, without requesting a new layout.
	 */
	protected static void setTextOnUi(final String text, final TextView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setText(text);
				v.setVisibility(View.VISIBLE);
			}
		});
	}

	protected static void startImageAnimationOnUi(final Animation a,
			final ImageView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.startAnimation(a);
			}
		});
	}

	protected static void startTextAnimationOnUi(final Animation a, final TextView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.startAnimation(a);
			}
		});
	}

	/**
	 * Stops any animation running on the view, on the UI thread.
	 */
	protected static void clearTextAnimationOnUi(final TextView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.clearAnimation();
			}
		});
	}

	/**
	 * Swapping the image also makes the view visible.
	 */
	protected static void setImageResourceOnUi(final int res, final ImageView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				v.setImageResource(res);
				v.setVisibility(View.VISIBLE);
				rootLayout.requestLayout();
			}
		});
	}

	/**
	 * Any exception raised while applying text, colour or visibility is ignored.
	 */
	protected static void setColoredTextOnUi(final String text, final int color, final TextView v) {
		((Activity) MainActivity.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					v.setText(text);
					v.setTextColor(color);
					v.setVisibility(View.VISIBLE);
					rootLayout.requestLayout();
				} catch (Exception e) {
				}

			}
		});

	}

	/**
	 * Opens the shared database, stores the time through setSp and closes it; a write failure
	 * shows a toast, and the close still runs.
	 */
	private void saveSpotTime(int currentPlayer, long newTime) {
		MainActivity.openDatabase();
		try {
			MainActivity.database.setSp(currentPlayer, newTime);
		} catch (Exception e) {
			Toast.makeText(this, "Error saving spot time : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		MainActivity.database.close();
	}

	private void loadBestTimes() {
		// There are ten slots, matching the ten rows in the best-times table.
		int[] playerBestTime = new int[10];
		byte[] playerId = new byte[10];
		MainActivity.openDatabase();
		try {
			Cursor cursor = MainActivity.database.getPlayerList();
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				// Column 1 is decoded with the tag "SP" and the player id from column 0; any
				// decoded value above 500000 is shown as 0.
				playerBestTime[i] = MainActivity.decryptInt(
						cursor.getString(1), "SP", cursor.getInt(0));
				playerId[i] = (byte) cursor.getInt(0);
				if (playerBestTime[i] > 500000)
					playerBestTime[i] = 0;
				cursor.moveToNext();
			}
			cursor.close();
			MainActivity.database.close();

			// Selection sort: each pass takes the largest remaining time and marks its row with id
			// -1 as used. Ties go to the later row because of >=, so times [120, 300, 300] for ids
			// 0 to 2 rank as ids 2, 1, 0.
			for (int i = 0; i < count; i++) {
				int max = 0, maxIndex = 0;
				byte maxId = -1;
				for (int row = 0; row < count; row++) {
					if ((playerId[row] >= 0) && (playerBestTime[row] >= max)) {
						max = playerBestTime[row];
						maxIndex = row;
						maxId = playerId[row];
					}
				}
				playerId[maxIndex] = -1;

				// The player name comes from preferences; a missing name falls back to the string
				// "player" plus the 1-based number, for example id 2 becomes player 3.
				String playerName = prefs.getString("player" + maxId, "");
				if ("".equals(playerName)) {
					playerName = getString(R.string.player) + " " + (maxId + 1);
				}

				playerNameViews[i].setText((i + 1) + " " + playerName);
				// The current player's row is drawn in green, and every other row in white.
				if (MainActivity.currentPlayer == maxId) {
					playerNameViews[i].setTextColor(Color.GREEN);
					playerTimeViews[i].setTextColor(Color.GREEN);
				} else {
					playerNameViews[i].setTextColor(Color.WHITE);
					playerTimeViews[i].setTextColor(Color.WHITE);
				}
				playerTimeViews[i].setText(String.valueOf(max));
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error loading best times : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
