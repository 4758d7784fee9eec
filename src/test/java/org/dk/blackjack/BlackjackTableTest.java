/*
 * Drives whole blackjack rounds under Robolectric with a no-op GL wrapped in WrappedGL. start
 * writes the rules to the default preferences, walks from the main menu to the table, feeds a
 * fixed shoe through the renderer's handler and creates the surface; tap, bet, hit and stand then
 * send touches, and frame runs one onDrawFrame plus any pending main-thread work. Game state lives
 * in statics such as GameLogic.bank, so every start checks the opening state again. Cards go to
 * player, dealer up card, player, dealer hole card, as the hand totals in the tests show.
 */
package org.dk.blackjack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The blackjack table, opened from the main button and driven as the render thread
 * would. Each shoe comes in through the renderer's random-source path (the sequence a fetch
 * hands to its handler), so the cards are known; 1 deck, no burn card unless a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackjackTableTest {
	/**
	 * Surface size passed to onSurfaceChanged; the touch helpers place their taps as fractions of
	 * it.
	 */
	private static final int W = 800, H = 480;
	/**
	 * Face ranks for start's rank lists; ranks 2 to 10 use their own values.
	 */
	private static final int J = 11, Q = 12, K = 13, A = 14;
	private ActivityController<GLMainActivity> controller;
	private AppUtils renderer;
	private GameSurfaceView view;
	private WrappedGL gl;

	/** Opens the table with the rules given as key=value (true/false are checkboxes) and the shoe's first ranks. */
	private void start(String[] rules, int... ranks) throws Exception {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// decks and burn are written before the rule list, so a rule can override them, as
		// burn=true does in the back-key test.
		e.putString("decks", "1").putBoolean("burn", false);
		for (String r : rules) {
			String[] kv = r.split("=");
			// Only the literal true or false becomes a boolean; anything else, numbers and ratios
			// such as 6:5 included, is stored as a string.
			if (kv[1].equals("true") || kv[1].equals("false")) e.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else e.putString(kv[0], kv[1]);
		}
		e.commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These statics are set after MainActivity is up but before the click, so the table opens
		// with them, with isFullVersion false giving the lite table.
		MainActivity.dataError = false;
		MainActivity.prefInt = 1;
		MainActivity.isFullVersion = false;
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.cmdBlackJack).performClick();
		// Runs ten seconds of delayed main-looper work so that whatever the click schedules before
		// the table starts has run.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GLMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, MainActivity.screenState);
		controller = Robolectric.buildActivity(GLMainActivity.class, next).setup();
		view = TestViews.find(controller.get().getWindow().getDecorView(), GameSurfaceView.class);
		renderer = (AppUtils) field(GameSurfaceView.class, view, "renderer");
		gl = new WrappedGL(gles.NoOpGL.create());

		StringBuilder s = new StringBuilder();
		// Each rank r takes the first unused card index among r - 2, r + 11, r + 24 and so on, so
		// with one deck the first 10 gets 8 and a second 10 gets 21; A maps to 12, and the cards
		// not named follow in index order.
		int n = GameRenderer2.totalCards;
		boolean[] used = new boolean[n];
		for (int r : ranks)
			for (int i = r - 2; i < n; i += 13)
				if (!used[i]) { used[i] = true; s.append(i).append(';'); break; }
		for (int i = 0; i < n; i++) if (!used[i]) s.append(i).append(';');
		// A message with what 2 and the ';'-joined indices goes through the same handler a
		// random-source fetch uses; idling the looper delivers it before the surface exists.
		Handler h = (Handler) field(GameRenderer2.class, renderer, "randomHandler");
		h.obtainMessage(2, s.toString()).sendToTarget();
		ShadowLooper.idleMainLooper();
		// Surface creation and size are called directly, as the render thread would call them, and
		// then one frame settles the table into BETTING.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, W, H);
		frame();
		assertEquals(GameLogic.BETTING, GameLogic.gameState);
		assertEquals(1000f, GameLogic.bank, 0.01);
		// Replaced after setup so every counter the tests check starts at zero.
		MainActivity.playerStats = new PlayerStats();
	}

	/**
	 * getDeclaredField sees only fields declared on c itself, so callers name the declaring class,
	 * such as GameRenderer2 for randomHandler.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void frame() {
		renderer.onDrawFrame(gl);
		ShadowLooper.idleMainLooper();
	}

	private void tap(float x, float y) throws Exception {
		view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		final CountDownLatch done = new CountDownLatch(1);
		// The touch goes to the view's event queue; waiting for a runnable queued after it makes
		// sure the touch work has run before the frame draws the result.
		view.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		frame();
	}

	/** Bets a chip of each denomination index given, then deals. */
	private void bet(int... stacks) throws Exception {
		// Chips sit in six equal columns at 90% of the height, so index 2 is tapped at x 333, y
		// 432; indices 1, 2 and 3 are 5, 25 and 100, as the bank totals show, and the deal tap
		// goes to the upper middle.
		for (int d : stacks) tap((d + 0.5f) * W / 6, H * 0.9f);
		tap(W / 2, H / 3);
	}

	private void hit() throws Exception {
		// A tap in the left half of the table, at x 200, y 240, hits.
		tap(W / 4, H / 2);
	}

	private void stand() throws Exception {
		// A tap in the right half, at x 600, y 240, stands.
		tap(3 * W / 4, H / 2);
	}

	private void menu(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
		frame();
	}

	private void finish() {
		// Allows up to 30 frames for the dealer to play and the round to settle; a round that has
		// not reached BETTING by then fails the assertion.
		for (int i = 0; i < 30 && GameLogic.gameState != GameLogic.BETTING; i++) frame();
		assertEquals(GameLogic.BETTING, GameLogic.gameState);
		assertFalse(GameLogic.roundActive);
	}

	private static String text(android.widget.TextView v) {
		return v.getText().toString();
	}

	@Test
	public void hitAndStandWinAgainstADealerBustAndFollowTheBankStatsAndCount() throws Exception {
		// Player 10 and 2 make 12 against the dealer's 6; the hit 7 gives 19, and the dealer's
		// hole 10 plus the drawn 8 bust at 24.
		start(new String[0], 10, 6, 2, 10, 7, 8);
		bet(3, 1); // 100 + 5
		assertEquals(1000f - 105, GameLogic.bank, 0.01);
		assertEquals(GameLogic.PLAYING, GameLogic.gameState);
		assertEquals("12", text(GLMainActivity.handText));
		assertEquals("6", text(GLMainActivity.scoreText));
		MainActivity.playerStats.wins = 199; // achievement 1: win 200 hands
		hit();
		assertEquals("19", text(GLMainActivity.handText));
		stand();
		finish();
		assertEquals(1000f + 105, GameLogic.bank, 0.01);
		assertEquals("1105", text(GLMainActivity.bankText));
		assertEquals("0", text(GLMainActivity.betText));
		assertEquals("Win +105", text(GLMainActivity.popupText));
		assertEquals("Win", text(GLMainActivity.statusText));
		PlayerStats ps = MainActivity.playerStats;
		assertEquals(200, ps.wins);
		assertEquals(1, ps.dealerBusts);
		assertEquals(2, ps.decisionCount);
		assertEquals(1, ps.basicCorrect); // standing on 19
		assertEquals(1, ps.basicWrong); // hitting 12 against a 6
		assertEquals(1, ps.winStreak);
		assertEquals("1105", ps.highBank);
		assertEquals(105f, GameLogic.profits[GameLogic.tableIndex], 0);
		assertEquals(1, GameLogic.tableWins[GameLogic.tableIndex]);
		assertEquals(1f, AppUtils.boardWins[GameLogic.tableIndex], 0);
		// 10 6 2 7, the hole 10, 8: -1 +1 +1 0 -1 0
		assertEquals("0", text(GLMainActivity.countRunText));
		assertEquals(1, MainActivity.achievementStates[1].unlocked);
		assertEquals(0, MainActivity.achievementStates[1].saved);
	}

	@Test
	public void doubleFromTheMenuTakesOneCardAndPaysTheDoubledBet() throws Exception {
		// Player 6 and 5 make 11 against the dealer's 5; doubling draws the 10 for 21, and the
		// dealer's 5 with the hole 10 makes 15.
		start(new String[0], 6, 5, 5, 10, 10, 9);
		bet(2); // 25
		Menu m = new RoboMenu(controller.get());
		controller.get().onCreateOptionsMenu(m);
		controller.get().onPrepareOptionsMenu(m);
		assertTrue(m.findItem(R.id.doubledown).isEnabled());
		assertFalse(m.findItem(R.id.split).isEnabled());
		assertFalse(m.findItem(R.id.surrender).isVisible()); // no surrender at this table
		menu(R.id.doubledown);
		assertEquals(1000f - 50, GameLogic.bank, 0.01);
		assertEquals("50", text(GLMainActivity.betText));
		finish(); // 21 against 15 + 9
		assertEquals(1000f + 50, GameLogic.bank, 0.01);
		assertEquals(1, MainActivity.playerStats.doubles);
		assertEquals(1, MainActivity.playerStats.doubleDownWins);
		assertEquals(1, MainActivity.playerStats.basicCorrect);
	}

	@Test
	public void splitPlaysTwoHandsEachAgainstTheDealer() throws Exception {
		// Player 8 and 8 against a 6 with a 10 in the hole; after the split the first hand draws
		// 10 for 18, and the second hand's hit draws 10 for 20.
		start(new String[0], 8, 6, 8, 10, 10, 2, 10, 10);
		bet(2);
		menu(R.id.split);
		assertEquals(1000f - 50, GameLogic.bank, 0.01);
		assertEquals("18 / 8", text(GLMainActivity.handText));
		stand(); // the second hand gets its card: 8 + 2
		assertEquals("18 / 10", text(GLMainActivity.handText));
		hit();
		stand(); // 20; the dealer's 16 draws a 10
		finish();
		assertEquals(1000f + 50, GameLogic.bank, 0.01);
		assertEquals("Win, Win", text(GLMainActivity.statusText));
		assertEquals("Win +50", text(GLMainActivity.popupText));
		assertEquals(1, MainActivity.playerStats.splits);
		assertEquals(2, MainActivity.playerStats.splitWins);
		assertEquals(3, MainActivity.playerStats.basicCorrect); // split 8s, stand on 18 and 20
		assertEquals(1, MainActivity.playerStats.basicWrong); // hitting 10 where it doubles
	}

	@Test
	public void surrenderGivesBackHalfTheBet() throws Exception {
		// Player 10 and 6 make 16 against the dealer's 10; surrender gives back 12.5 of the 25
		// bet.
		start(new String[] { "surenderx=1" }, 10, 10, 6, 7);
		MainActivity.playerStats.surrenders = 4; // achievement 9: surrender 5 hands
		bet(2);
		assertTrue(GameLogic.surrenderEnabled);
		menu(R.id.surrender);
		finish();
		assertEquals(1000f - 12.5f, GameLogic.bank, 0.01);
		assertEquals("987.5", text(GLMainActivity.bankText));
		assertEquals("Surrender -12.5", text(GLMainActivity.popupText));
		assertEquals(5, MainActivity.playerStats.surrenders);
		assertEquals(1, MainActivity.achievementStates[9].unlocked);
		assertEquals(1, MainActivity.playerStats.basicCorrect); // 16 against a 10
	}

	@Test
	public void earlySurrenderIsOfferedBeforeTheDealerPeeks() throws Exception {
		// The dealer shows an ace with a king in the hole, so insurance is asked first, and early
		// surrender is offered only after insurance is refused.
		start(new String[] { "surenderx=2" }, 10, A, 6, K);
		bet(2);
		GLMainActivity.noText.performClick(); // no insurance
		frame();
		assertEquals(GameLogic.EARLY, GameLogic.gameState);
		GLMainActivity.yesText.performClick();
		frame();
		finish(); // the dealer's blackjack takes only the half that was not given up
		assertEquals(1000f - 12.5f, GameLogic.bank, 0.01);
		assertEquals("Surrender -12.5", text(GLMainActivity.popupText));
	}

	@Test
	public void insuranceAgainstAnAceIsPaidTwoToOneWhenTheDealerHasBlackjack() throws Exception {
		start(new String[0], 10, A, 9, K);
		// Two 25 chips make a 50 bet, so insurance costs 25.
		bet(2, 2);
		assertEquals(GameLogic.INSURANCE, GameLogic.gameState);
		assertEquals(View.VISIBLE, GLMainActivity.yesText.getVisibility());
		GLMainActivity.yesText.performClick();
		frame();
		finish();
		assertEquals(1000f, GameLogic.bank, 0.01); // -50 bet, -25 insurance, +75 insurance pay
		assertEquals("Lose", text(GLMainActivity.popupText));
		assertEquals(1, MainActivity.playerStats.insuranceWins);
		assertEquals(1, MainActivity.playerStats.dealerBlackjacks);
		assertEquals(1, MainActivity.playerStats.losses);
	}

	@Test
	public void blackjackPaysByTheBjPayRule() throws Exception {
		// Ace and king against 9 and 7; the default pays 3:2, 25 × 1.5 = 37.5, and 6:5 pays 30.
		// The second start resets the bank and stats, so blackjacks counts 1.
		start(new String[0], A, 9, K, 7);
		bet(2);
		finish();
		assertEquals(1000f + 37.5f, GameLogic.bank, 0.01);
		assertEquals("Blackjack +37.5", text(GLMainActivity.popupText));
		start(new String[] { "bjPay=6:5" }, A, 9, K, 7);
		bet(2);
		finish();
		assertEquals(1000f + 30, GameLogic.bank, 0.01);
		assertEquals(1, MainActivity.playerStats.blackjacks);
	}

	@Test
	public void withoutAHoleCardADealerBlackjackTakesTheDoubledBet() throws Exception {
		// With no hole card the deal is player 6, dealer 10, player 5; the double draws the 9 for
		// 20, and the dealer's ace then makes blackjack.
		start(new String[] { "noHole=true" }, 6, 10, 5, 9, A);
		bet(2);
		menu(R.id.doubledown);
		finish();
		assertEquals(1000f - 50, GameLogic.bank, 0.01);
		assertEquals(1, MainActivity.playerStats.doubleDownLosses);
		assertEquals(1, MainActivity.playerStats.dealerBlackjacks);
	}

	@Test
	public void doubleAttackDealsTheDealerFirstFromASpanishShoeAndPaysBlackjackEven() throws Exception {
		// A Spanish shoe has 48 cards per deck with the tens removed, which the final loop checks;
		// the dealer's 6 comes first, and the player's ace and king make the blackjack.
		start(new String[] { "doubleattack=true" }, 6, A, K, J);
		assertEquals(6 * 48, GameRenderer2.shoeSize);
		bet(2);
		assertEquals(GameLogic.ATTACK, GameLogic.gameState);
		assertEquals(1, GameLogic.dealer.size());
		assertEquals("6", text(GLMainActivity.scoreText)); // asked with the new hands shown
		assertEquals("", text(GLMainActivity.handText)); // the player's hand has no card yet
		GLMainActivity.yesText.performClick();
		frame();
		finish();
		assertEquals(1000f + 50, GameLogic.bank, 0.01); // the doubled 50 won even money
		assertEquals("Blackjack +50", text(GLMainActivity.popupText));
		for (int i = 0; i < GameRenderer2.shoeSize; i++) assertFalse(renderer.cards[renderer.cardSlots[i]].rank == 10);
	}

	@Test
	public void dealerStandsOnSoft17() throws Exception {
		// Player 10 and 9; the dealer's 6 and hole ace make soft 17, so the dealer stands and the
		// 2 is never drawn.
		start(new String[0], 10, 6, 9, A, 2);
		bet(2);
		stand();
		finish();
		assertEquals(1000f + 25, GameLogic.bank, 0.01); // 19 beats a standing soft 17
	}

	@Test
	public void achievementsWithoutAGoalAreEarnedWhenTheirDescriptionHappens() throws Exception {
		// First round: player 2 and 3 against a 4 with a 5 in the hole, the hit 6 makes 11, and
		// the dealer's 9 draws the 10 for 19, losing 25. Second round: ace and jack against 9 and
		// 7 pays 300 × 1.5 = 450.
		start(new String[0], 2, 4, 3, 5, 6, 10, A, 9, J, 7);
		bet(2);
		hit();
		assertEquals(0, MainActivity.achievementStates[19].unlocked);
		stand(); // the hole 5 makes the running count +5
		finish();
		assertEquals(1, MainActivity.achievementStates[19].unlocked);
		assertEquals(0, MainActivity.achievementStates[45].unlocked);
		bet(3, 3, 3); // 300 on the ace and the jack of spades
		finish();
		assertEquals(1000f - 25 + 450, GameLogic.bank, 0.01);
		assertEquals(1, MainActivity.achievementStates[45].unlocked);
		assertEquals(1, MainActivity.achievementStates[6].unlocked); // 300 chips won this session
		assertEquals(0, MainActivity.achievements[27].locked); // the secret one it opens: 1000 chips
		assertEquals(0, MainActivity.achievementStates[27].unlocked);
		assertEquals(0, MainActivity.achievementStates[6].saved);
	}

	@Test
	public void charlieAndTripleSevenWinTheirBonusBeforeTheDealerPlays() throws Exception {
		// Player 2 and 3 against two 10s; the hits 2, 3 and 4 make five cards totalling 14, which
		// pay 2 × 25 before the dealer draws.
		start(new String[] { "charlie=5", "charliePay=2" }, 2, 10, 3, 10, 2, 3, 4);
		bet(2);
		hit();
		hit();
		hit(); // five cards, 14
		finish();
		assertEquals(1000f + 50, GameLogic.bank, 0.01);
		assertEquals("Charlie +50", text(GLMainActivity.popupText));
		assertEquals(1, MainActivity.achievementStates[18].unlocked);
		// Player 7 and 7 against the dealer's 10 and 9; the hit 7 makes three sevens for 21.
		start(new String[] { "triple7=true" }, 7, 10, 7, 9, 7);
		bet(2);
		hit();
		finish();
		assertEquals(1000f + 50, GameLogic.bank, 0.01);
		assertEquals(1, MainActivity.achievementStates[46].unlocked);
	}

	@Test
	public void backDuringARoundForfeitsTheBetAndTheLiteTableShowsTheUpgradeText() throws Exception {
		// burn=true overrides start's default, so the 2 is burned and the player gets 10 and 6.
		start(new String[] { "burn=true" }, 2, 10, 6, 6, 10);
		menu(R.id.zoom);
		assertTrue(GameLogic.zoomMode);
		bet(2);
		assertEquals("16", text(GLMainActivity.handText)); // the 2 was burned
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Confirming the back-key dialog forfeits the 25 bet, records it as a loss and closes the
		// table.
		controller.get().onClick((View) field(GLMainActivity.class, controller.get(), "confirmYesButton"));
		assertEquals(-25f, GameLogic.profits[GameLogic.tableIndex], 0);
		assertTrue(controller.get().isFinishing());
		// View id 99 is the upgrade text that the lite table shows.
		View upgrade = controller.get().findViewById(99);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		assertEquals(UpgradeActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		start(new String[0]); // a new table starts unzoomed
		assertFalse(GameLogic.zoomMode);
	}
}
