/*
 * Exercises the upgrade, social, help, about and feedback flows by starting MainActivity and
 * following each screen it launches. Launches are read from the started-activity queue on main and
 * rebuilt as real activities by launch, while time moves only through settle in 20 ms steps, since
 * the choreographer stays paused. setUp reports a connected Wi-Fi network and resets the version
 * flags, and every controller is kept newest first and torn down in that order. Payment and Papaya
 * outcomes are set through test hooks such as setPaidForTest and setPapayasForTest before the flow
 * runs.
 */
package org.dk.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;
import com.paypal.android.MEP.g;
import com.paypal.android.MEP.k;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dk.ubj.paypal.PayPalActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Upgrade (PayPal, papayas), social (Papaya login, score submission), help, about, feedback. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSocialTest {
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private MainActivity main;
	private ActivityController<MainActivity> mainController;

	@Before
	public void setUp() {
		ShadowChoreographer.setPaused(true); // the social screen's logo spins for ever: frames only in settle()
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network, so the app's connectivity checks see the device
		// online.
		shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity.isFullVersion = false;
		MainActivity.trialExpired = false;
		main = startMain();
		// Drops launches made during start, so started() sees only those the test causes.
		shadowOf(main).clearNextStartedActivities();
	}

	@After
	public void closeAll() {
		for (ActivityController<?> c : controllers) c.pause().stop().destroy();
	}

	private MainActivity startMain() {
		mainController = Robolectric.buildActivity(MainActivity.class).create();
		controllers.add(0, mainController);
		MainActivity.dataError = false; // the blank storage key sets it on every start
		mainController.start().resume().visible();
		settle();
		return mainController.get();
	}

	private <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(0, c);
		settle();
		return c.get();
	}

	/** Lets 200 ms pass on the main thread, a frame at a time: what the stand-ins answer runs between frames. */
	private static void settle() {
		// Ten 20 ms steps instead of one jump, so callbacks that post more delayed work still run
		// within the 200 ms.
		for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** Launches the activity of this type that was started since the last call. */
	private <T extends Activity> T started(Class<T> type) {
		Intent intent;
		// Skips launches of other types and those with no component, such as choosers, until the
		// wanted one; the assert fails if the queue runs dry first.
		do {
			intent = shadowOf(main).getNextStartedActivity();
			assertNotNull(type.getSimpleName() + " not started", intent);
		} while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
		// Drops any later launches, so the next started() call begins from an empty queue.
		shadowOf(main).clearNextStartedActivities();
		return launch(type, intent);
	}

	private <T extends Activity> T fromMenu(int item, Class<T> type) {
		shadowOf(main).clickMenuItem(item);
		return started(type);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	private static String text(int id) {
		return MainActivity.context.getString(id);
	}

	/** Every text the view shows, one a line. */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}


	/** The result page's last view, its OK button. */
	private static View okButton(Activity a) {
		// Relies on the result page layout: content, its first child, then that child's first
		// child, whose last child is the OK button; a layout change moves it.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) content(a)).getChildAt(0)).getChildAt(0);
		return page.getChildAt(page.getChildCount() - 1);
	}

	private static View content(Activity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Main menu "buy", then PayPal, then the pay button, then the checkout's return. */
	private PayPalActivity payWithPayPal() throws InterruptedException {
		UpgradeActivity upgrade = fromMenu(R.id.buy, UpgradeActivity.class);
		click(upgrade, R.id.cmdPayPal);
		// The upgrade screen finishes itself when it hands off to PayPal.
		assertTrue(upgrade.isFinishing());
		PayPalActivity pay = started(PayPalActivity.class);
		View payButton = null;
		// Polls up to 300 times 10 ms, about 3 s of wall time, sleeping so the setup thread can
		// finish and settling so what it posts runs on the main thread.
		for (int i = 0; i < 300 && payButton == null; i++) { // the billing setup runs on its own thread
			Thread.sleep(10);
			settle();
			payButton = TestViews.find(content(pay), k.class);
		}
		assertNotNull("no pay button", payButton);
		payButton.performClick();
		// The checkout is answered with RESULT_OK and null data; as the two payment tests show,
		// the page then shows success or cancellation depending on whether setPaidForTest ran
		// first.
		IntentForResult checkout = shadowOf(pay).getNextStartedActivityForResult();
		shadowOf(pay).receiveResult(checkout.intent, Activity.RESULT_OK, null);
		return pay;
	}

	@Test
	public void unpaidPayPalCheckoutShowsCancelledPage() throws Exception {
		PayPalActivity pay = payWithPayPal();
		String page = texts(content(pay));
		// With no paid hook the cancelled page shows, with no backup option.
		assertTrue(page, page.startsWith(text(R.string.cnc) + "\n" + text(R.string.cnc2)));
		assertFalse(page.contains(text(R.string.bkpr)));
		assertFalse(MainActivity.isFullVersion);
		okButton(pay).performClick();
		assertTrue(pay.isFinishing());
	}

	@Test
	public void testPaidPayPalCheckoutMakesFullVersion() throws Exception {
		// The id set here must come back on the success page's transaction line.
		g.setPaidForTest("TX-42");
		PayPalActivity pay = payWithPayPal();
		assertTrue(MainActivity.isFullVersion);
		assertFalse(MainActivity.trialExpired);
		String page = texts(content(pay));
		assertTrue(page, page.startsWith(text(R.string.scs) + "\n" + text(R.string.scs2) + "\nTransaction ID: TX-42\n"
				+ text(R.string.bkpr)));
		// OK with the backup box checked: the database is copied to the SD card, then the page closes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		okButton(pay).performClick();
		for (int i = 0; i < 300 && !pay.isFinishing(); i++) {
			Thread.sleep(10);
			settle();
		}
		assertTrue(ShadowToast.showedToast(text(R.string.bkps)));
		// The copied database must exist with content in the backup folder.
		assertTrue(new java.io.File(Environment.getExternalStorageDirectory(),
				DataStorageActivity.backupFolderName + "/UBJ3D.db").length() > 0);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void papayaUpgradeNeedsLoginAndPapayas() {
		// Before any login the Papaya upgrade shows the failure page with the not-logged-in text.
		click(fromMenu(R.id.buy, UpgradeActivity.class), R.id.cmdPapayas);
		PapayaUpgradeActivity upgrade = started(PapayaUpgradeActivity.class);
		assertTrue(texts(content(upgrade)).startsWith(text(R.string.flr) + "\n" + text(R.string.notloged)));
		okButton(upgrade).performClick();
		assertTrue(upgrade.isFinishing());

		// Opening the social screen logs in; with the starting papaya balance the upgrade is then
		// cancelled, and only after setting 300 does it succeed and make the full version.
		fromMenu(R.id.ofdash, FeintActivity.class); // logs in
		click(fromMenu(R.id.buy, UpgradeActivity.class), R.id.cmdPapayas);
		upgrade = started(PapayaUpgradeActivity.class);
		assertTrue(texts(content(upgrade)).startsWith(text(R.string.cnc)));
		assertFalse(MainActivity.isFullVersion);

		PPYSocial.setPapayasForTest(300);
		click(fromMenu(R.id.buy, UpgradeActivity.class), R.id.cmdPapayas);
		upgrade = started(PapayaUpgradeActivity.class);
		assertTrue(upgrade.succeeded);
		assertTrue(texts(content(upgrade)).startsWith(text(R.string.scs) + "\n" + text(R.string.scs2)));
		assertTrue(MainActivity.isFullVersion);
	}

	@Test
	public void socialScreenLogsInWithNickname() {
		FeintActivity feint = fromMenu(R.id.ofdash, FeintActivity.class);
		// Login finishes within the settle after launch: right away the session is connected, the
		// nickname is Guest and the balance is 0.
		assertTrue(FeintActivity.isConnected());
		assertEquals("Guest", ((TextView) feint.findViewById(R.id.txtOFuser)).getText().toString());
		assertEquals(View.VISIBLE, feint.findViewById(R.id.txtOFuser).getVisibility());
		assertEquals("0", ((TextView) feint.findViewById(R.id.txtPapayas)).getText().toString());
		assertFalse(FeintActivity.myProgressDialog.isShowing());
		// the main screen shows the nickname beside the player's name
		mainController.pause();
		// Clears dataError between pause and resume, as startMain does between create and start,
		// so the resumed screen shows the nickname.
		MainActivity.dataError = false;
		mainController.resume();
		assertEquals("Guest", ((TextView) main.findViewById(R.id.txtOFuser)).getText().toString());
	}

	@Test
	public void scoreIsSubmittedOnlyUnderTheNickname() {
		// The score is kept as a string and read back from the session as the int 150.
		MainActivity.playerStats.leaderboard1Score = "150";
		FeintActivity feint = fromMenu(R.id.ofdash, FeintActivity.class);
		click(feint, R.id.cmdLogin);
		PapayaSubmitActivity submit = started(PapayaSubmitActivity.class);
		View submit1 = submit.findViewById(R.id.cmdS1);
		assertEquals(View.VISIBLE, submit1.getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.warn).getVisibility());

		click(submit, R.id.cmdS1); // "player 0" is not the nickname
		assertEquals(text(R.string.nomatch), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PPYSession.getInstance().getScore("lb1"));

		// Rename sets the player's name to the nickname, both in playerName and under the current
		// player's stored key, and that hides the warning.
		shadowOf(submit).clickMenuItem(R.id.rename);
		assertEquals("Guest", MainActivity.playerName);
		assertEquals("Guest", PreferenceManager.getDefaultSharedPreferences(submit)
				.getString("player" + MainActivity.currentPlayer, null));
		assertEquals(View.INVISIBLE, submit.findViewById(R.id.warn).getVisibility());

		// Now the names match: the score is stored, the submit button hides and the image marking
		// it sent shows.
		click(submit, R.id.cmdS1);
		assertEquals(150, PPYSession.getInstance().getScore("lb1"));
		assertEquals(View.INVISIBLE, submit1.getVisibility());
		assertEquals(View.VISIBLE, submit.findViewById(R.id.img1s).getVisibility());
		assertFalse(FeintActivity.myProgressDialog.isShowing());
	}

	private static void assertHelpPage(WebViewActivity help, String page) throws Exception {
		// The page is loaded as a file URL under android_asset, and that file must exist in the
		// app's assets with content.
		assertEquals("file:///android_asset/" + page, shadowOf((WebView) content(help)).getLastLoadedUrl());
		assertTrue(help.getAssets().open(page).available() > 0);
	}

	@Test
	public void helpPagesFromMainMenuAndSocialScreen() throws Exception {
		// The main menu opens help0 while the social screen's help button opens help3.
		assertHelpPage(fromMenu(R.id.help, WebViewActivity.class), "help/help0.html");
		click(fromMenu(R.id.ofdash, FeintActivity.class), R.id.cmdHelp);
		assertHelpPage(started(WebViewActivity.class), "help/help3.html");
	}

	@Test
	public void aboutMailNeedsAPhoneIdAndRateOpensStorePage() {
		AboutActivity about = fromMenu(R.id.about, AboutActivity.class);
		click(about, R.id.imgVidi); // the host gives neither a device id nor an ANDROID_ID
		// Without an id the about screen only shows this toast and starts nothing.
		assertEquals("Error geting phone ID.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Once ANDROID_ID is set, the mail chooser carries that id as its text.
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "id42");
		click(about, R.id.imgVidi);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("id42", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		click(about, R.id.cmdRating);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.dk.ubj", store.getDataString());
	}

	@Test
	public void feedbackThenRatingRequests() {
		// Setting quest before a fresh start makes MainActivity open the feedback question;
		// answering yes starts a mail chooser, stores quest2 and finishes the question.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("quest", true).commit();
		main = startMain();
		QuestActivity quest = started(QuestActivity.class);
		click(quest, R.id.cmdYes);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("quest2", false));
		assertTrue(quest.isFinishing());

		// The same path for rate: yes opens the store page and stores rate2.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("rate", true).commit();
		main = startMain();
		RateActivity rate = started(RateActivity.class);
		click(rate, R.id.cmdYes);
		assertEquals("market://details?id=org.dk.ubj", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("rate2", false));
	}
}
