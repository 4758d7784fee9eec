/*
 * Plays a blackjack table whose round is a state machine kept in GameLogic.gameState: BETTING,
 * then the yes/no states ATTACK, INSURANCE and EARLY, then PLAYING, then DEALER, and back to
 * BETTING. The constructor loads the rules, the player and the bank. startRound builds the chip
 * stacks and the first shoe. After that the renderer calls handleTouch, update and drawScene each
 * frame. Touches and menu request flags lead to act, and yes/no answers are read in update. Money,
 * hands, the running count and the per-table records live in static GameLogic and MainActivity
 * fields that this class shares. settleRound and checkAchievements turn a finished round into
 * statistics and unlocks.
 */
package org.dk.blackjack;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The blackjack table renderer (screenState 1). Touches in the bottom fifth of the screen bet a
 * chip of the stack under the finger, any other touch while betting deals; during the player's
 * turn the left half of the screen hits and the right half stands. Double, split and surrender
 * come from the menu through the GameLogic request flags, insurance and the double attack
 * through the yes/no texts (answer).
 */
final class AppUtils extends GameRenderer2 {
    /**
     * inGame is true from construction until release. dragEnabled mirrors camera position 3 and is
     * refreshed every frame in update.
     */
    static boolean inGame, dragEnabled;
    static MediaPlayer musicPlayer;
    /** Chips on the bet spot, in the order they were placed. */
    static Vector<Chip> chipList = new Vector<Chip>();
    /** The chips of each denomination stack, Chip.DENOMINATIONS order. */
    @SuppressWarnings("unchecked")
    static Stack<Chip>[] denomStacks = new Stack[Chip.DENOMINATIONS.length];
    /**
     * selectedDenom is the denomination index of the chip most recently added to the bet.
     */
    static int selectedDenom, sensitivity = 40, lastPlayerIndex;
    /** Per table: hands won (boardWins) and whole profit (boardProfits), for the achievement board. */
    static float[] boardWins = new float[8];
    /**
     * syncTables casts profits to int, so a table profit of 12.5 shows here as 12.
     */
    static int[] boardProfits = new int[8];
    static String appName = "";

    /**
     * settleRound indexes this array by a hand's result code, so its order has to follow
     * GameLogic's result codes.
     */
    private static final int[] RESULTS = { R.string.a29, R.string.a5, R.string.push, R.string.main_blackjack,
            R.string.surrender, R.string.a33, R.string.sevens, R.string.bust };
    /** Runs of hands won, lost and pushed, and the hands won by the basic strategy, this session. */
    private int winRun, lossRun, tieRun, basicWins;
    /**
     * startBank is the bank when the player sat down; achievements 6, 27 and 48 measure the gain
     * since then. For example, starting at 1000 with a bank of 1300 gives 300.
     */
    private final float startBank;
    private final Context context;
    /**
     * decisionStart is set each time advance hands a hand to the player. act adds the time since
     * then to thinkTimeTotal.
     */
    private long decisionStart;
    /**
     * burnCard is the slot of the card burned for the current shoe, or -1 when nothing was burned.
     * deal hides every other card but keeps this one on the table.
     */
    private int burnCard = -1;
    private final boolean showValues;

    AppUtils(Context context) {
        super(context);
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        inGame = true;
        appName = context.getResources().getString(R.string.app_name);
        // The rules must be loaded first, because the deck count and the double attack flag that
        // setDeckCount needs come from them.
        GameLogic.loadRules(prefs);
        showValues = prefs.getBoolean("handValue", true);
        setDeckCount(GameLogic.decks, GameLogic.doubleAttack ? 48 : 52);
        // The stored table is clamped to 0..7 because it indexes the eight per-table arrays; a
        // stored 9 becomes 7.
        GameLogic.tableIndex = Math.max(0, Math.min(7, (int) GameLogic.rule(prefs.getAll(), "casino", 0)));
        GameLogic.cameraPosition = cameraPosition;
        dragEnabled = cameraPosition == 3;
        viewOffset.z = prefs.getFloat("eyeZ", 9f);
        if (cameraPosition == 2) {
            viewOffset.x = prefs.getFloat("eyeX", 0);
            viewOffset.y = prefs.getFloat("eyeY", 0);
        }

        // The player, the achievements and the table records are loaded before the bank is read
        // from playerStats.casino.
        MainActivity.loadPlayer(MainActivity.currentPlayer, false);
        MainActivity.loadAchievements(MainActivity.currentPlayer);
        MainActivity.unlockAchievements();
        loadPlayerStats(MainActivity.currentPlayer);
        // A new player, or one whose stored bank is empty, sits down with 1000.
        GameLogic.bank = toAmount(MainActivity.playerStats.casino);
        // A stored "0", or an unreadable value that toAmount turns into 0, is below the smallest
        // chip, so the bank starts at 1000.
        if (GameLogic.bank < Chip.DENOMINATIONS[0]) GameLogic.bank = 1000;
        startBank = GameLogic.bank;

        // The GameLogic fields are static and outlive any one renderer, so every round field is
        // reset here to an empty betting phase.
        GameLogic.gameState = GameLogic.BETTING;
        GameLogic.roundActive = false;
        GameLogic.zoomMode = false;
        GameLogic.bet = 0;
        GameLogic.insurance = 0;
        GameLogic.hands.clear();
        GameLogic.dealer.clear();
        clearRequests();
        setFlags(null);
        // This timer hides the result popup in settleRound and is cancelled in release.
        GameLogic.gameTimer = new Timer();
        // with the random-source setting the first shoe waits for a fetched order (else shuffles locally)
        if (MainActivity.prefInt == 1) requestRandomSequence(totalCards);
    }

    /** Reads the player's table records: hands won and profit of each table, and the bank. */
    static void loadPlayerStats(int player) {
        // Every table is zeroed first, so a player without rows, or a database that fails to open,
        // has 0 everywhere.
        for (int t = 0; t < 8; t++) { GameLogic.tableWins[t] = 0; GameLogic.profits[t] = 0; }
        if (MainActivity.openDatabase()) {
            try {
                Cursor c = MainActivity.database.getCasinos(player);
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    // Column 1 holds the table number; rows for a table outside 0..7 are skipped.
                    // Columns 2 and 3 hold the encrypted hands won and profit.
                    int t = c.getInt(1);
                    if (t < 0 || t > 7) continue;
                    GameLogic.tableWins[t] = toIndex(MainActivity.decryptField(c.getString(2), "", player));
                    GameLogic.profits[t] = toAmount(MainActivity.decryptField(c.getString(3), "", player));
                }
                c.close();
            } catch (Exception e) { }
            MainActivity.database.close();
        }
        syncTables();
        MainActivity.playerStats.money = MainActivity.playerStats.casino;
    }

    private static void syncTables() {
        for (int t = 0; t < 8; t++) {
            boardWins[t] = GameLogic.tableWins[t];
            boardProfits[t] = (int) GameLogic.profits[t];
        }
    }

    /** A stored whole number, 0 when unreadable. */
    static int toIndex(String s) {
        // The value is read as a float and truncated, so "12.7" gives 12.
        return (int) toAmount(s);
    }

    /** A stored amount, 0 when unreadable. */
    static float toAmount(String s) {
        // A null or non-numeric string throws inside the try, so it yields 0. For example, " 250.5
        // " gives 250.5.
        try { return Float.parseFloat(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String fmt(float v) {
        // Whole values are printed without a fraction, so 150.0 gives "150" while 12.5 stays
        // "12.5".
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }

    private static String ratio(float v, String to) {
        // Tries denominators 1 to 10 and stops at the first one that makes v nearly whole. 1.5
        // fails at d=1 and gives "3:2" at d=2, 1.2 gives "6:5" at d=5, and 2 gives "2:1". A value
        // that fits no denominator falls back to fmt.
        for (int d = 1; d <= 10; d++)
            if (Math.abs(v * d - Math.round(v * d)) < 0.01f) return Math.round(v * d) + to + d;
        return fmt(v);
    }

    /** The table rules in words; spoken uses "3 to 2" for "3:2", brief leaves the optional rules out. */
    static String getRulesText(Context c, boolean brief, boolean spoken) {
        // The rules are reloaded from the preferences so the text matches the current settings;
        // this also overwrites GameLogic's rule fields.
        GameLogic.loadRules(PreferenceManager.getDefaultSharedPreferences(c));
        String to = spoken ? " to " : ":";
        StringBuilder s = new StringBuilder();
        s.append(GameLogic.decks).append(GameLogic.decks == 1 ? " deck. " : " decks. ");
        if (GameLogic.doubleAttack) s.append("Double attack, Spanish decks. ");
        s.append("Blackjack pays ").append(ratio(GameLogic.bjPay, to)).append(". Dealer ")
                .append(GameLogic.hitSoft17 ? "hits" : "stands on").append(" soft 17. ");
        if (brief) return s.toString();
        // The no-hole rule takes precedence over peek.
        s.append(GameLogic.noHole ? "No hole card. " : GameLogic.peek ? "Dealer peeks. " : "No peek. ");
        // surrenderRule 1 is late and any higher value early; peekAndPlay offers early surrender
        // when it is 2.
        if (GameLogic.surrenderRule > 0) s.append(GameLogic.surrenderRule == 1 ? "Late" : "Early").append(" surrender. ");
        if (!GameLogic.doubleDownAllowed) s.append("No doubling. ");
        else s.append("Double ").append(new String[] { "on any two cards", "on 9 to 11", "on 10 and 11" }[Math.max(0, GameLogic.doubleRule)])
                .append(GameLogic.doubleAfterSplit ? ", also after split. " : ", not after split. ");
        if (GameLogic.aceSplit) s.append("Split aces play on. ");
        if (GameLogic.triple7) s.append("Triple 7 pays 2").append(to).append("1. ");
        if (GameLogic.charlie > 0) s.append(GameLogic.charlie).append(" card charlie pays ").append(ratio(GameLogic.charliePay, to)).append(". ");
        if (GameLogic.burn) s.append("First card burned. ");
        return s.toString();
    }

    // ------------------------------------------------------------------ texts and sounds
    private static void sound(int id) {
        if (!MainActivity.muted) SoundManager.playSound(id);
    }

    private void showMoney() {
        GLMainActivity.setTextOnUi(fmt(GameLogic.bank), GLMainActivity.bankText);
        GLMainActivity.setTextOnUi(fmt(GameLogic.getCurrentBet()), GLMainActivity.betText);
    }

    private void message(String s) {
        // Visibility 4 is Android's View.INVISIBLE and 0 is View.VISIBLE, so a null text hides the
        // message.
        if (s == null) GLMainActivity.setTextVisibilityOnUi(4, GLMainActivity.messageText);
        else GLMainActivity.setTextOnUi(s, GLMainActivity.messageText);
    }

    private void ask(int state, String question) {
        GameLogic.gameState = state;
        // update polls answer: 0 means no reply yet, 1 means yes, and any other value means no.
        answer = 0;
        message(question);
        GLMainActivity.setTextVisibilityOnUi(0, GLMainActivity.yesText);
        GLMainActivity.setTextVisibilityOnUi(0, GLMainActivity.noText);
    }

    private void showHands() {
        if (!showValues) return;
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < GameLogic.hands.size(); k++)
            s.append(k > 0 ? " / " : "").append(GameLogic.hands.get(k).cards.isEmpty() ? "" : String.valueOf(GameLogic.total(GameLogic.hands.get(k).cards)));
        GLMainActivity.setTextOnUi(s.toString(), GLMainActivity.handText);
        ArrayList<Integer> shown = new ArrayList<Integer>();
        // Only face-up dealer cards are summed, so the total never gives away the hole card.
        for (int c : GameLogic.dealer) if (!cards[c].faceDown) shown.add(c);
        GLMainActivity.setTextOnUi(shown.isEmpty() ? "" : String.valueOf(GameLogic.total(shown)), GLMainActivity.scoreText);
    }

    private void showCount() {
        int left = Math.max(1, shoeSize - cardIndex);
        GLMainActivity.setNumberTextOnlyOnUi(GameLogic.runningCount, GLMainActivity.countRunText);
        // The true count scales the running count to one deck of cards left. A running count of 6
        // with 104 cards left gives 6·52/104 = 3, and the result is truncated toward zero. left is
        // at least 1, so an empty shoe does not divide by zero.
        GLMainActivity.setNumberTextOnlyOnUi((int) (GameLogic.runningCount * 52f / left), GLMainActivity.countText);
        // This runs after every dealt or revealed card, so count and streak achievements can
        // unlock in the middle of a round.
        checkAchievements();
    }

    // ------------------------------------------------------------------ shoe and cards
    private void shuffle(int mode) {
        dealShoe(GameLogic.doubleAttack, mode);
        cardIndex = 0;
        // A new shoe restarts the count from 0.
        GameLogic.runningCount = 0;
        sound(7);
        String s = context.getString(R.string.shuffle);
        burnCard = -1;
        if (GameLogic.burn) {
            // The burned card is the first slot of the new shoe and is never passed to
            // GameLogic.count. It goes face down to the spot at (-3.2, 2.4).
            burnCard = cardSlots[cardIndex++];
            MeshBlock c = cards[burnCard];
            place(c, false);
            moveTo(c, -3.2f, 2.4f, 0);
            // Ranks 11 to 14 map through "JQKA" by rank minus 11, so 11 gives J and 14 gives A.
            s += ", " + context.getString(R.string.burncard) + " " + (c.rank <= 10 ? String.valueOf(c.rank) : "JQKA".substring(c.rank - 11, c.rank - 10))
                    + " " + suitNames[c.suit];
        }
        showMessage(s, 0);
        // the next shoe asks for a new sequence; without an answer it shuffles locally
        if (MainActivity.prefInt == 1) requestRandomSequence(totalCards);
    }

    /** Puts the card on the shoe; layout (or moveTo) sends it on. */
    private void place(MeshBlock c, boolean faceUp) {
        // A card still in flight is reset first, so the new position is not overwritten by its old
        // segment.
        if (c.segIndex >= 0) c.reset();
        c.posX = 3.2f; c.posY = 2.4f; c.posZ = 0.5f;
        c.visible = true;
        c.dealt = true;
        c.faceDown = !faceUp;
        // A yaw of 180 turns the back of the card up; reveal later sets it to 0.
        c.yaw = faceUp ? 0 : 180;
    }

    private static void moveTo(Cube c, float x, float y, float z) {
        // resetKeepYaw stops a running move without undoing the card's flip.
        if (c.segIndex >= 0) c.resetKeepYaw();
        c.launch(x, y, z, 0.01f);
    }

    /** moveTo, unless the cube already is at (or on its way to) that place. */
    private static void layoutTo(Cube c, float x, float y, float z) {
        Segment s = c.currentSegment;
        // layout re-places every card after each deal. Compared against the end of the current
        // segment while moving, or the current position otherwise, cards already heading to their
        // place are not relaunched and their animation is not restarted.
        if (c.segIndex >= 0 ? (s.end.x != x || s.end.y != y || s.end.z != z) : (c.posX != x || c.posY != y || c.posZ != z))
            moveTo(c, x, y, z);
    }

    private int draw() {
        // If the shoe runs out in the middle of a round, it is reshuffled before drawing.
        if (cardIndex >= shoeSize) shuffle(MainActivity.prefInt == 1 ? 1 : 2);
        return cardSlots[cardIndex++];
    }

    private void dealTo(ArrayList<Integer> hand, boolean faceUp) {
        int c = draw();
        hand.add(c);
        place(cards[c], faceUp);
        // Face-down cards are counted only when reveal turns them over.
        if (faceUp) GameLogic.count(c);
        layout();
        sound(6);
        showCount();
    }

    private void layout() {
        int n = GameLogic.hands.size();
        for (int k = 0; k < n; k++) {
            ArrayList<Integer> h = GameLogic.hands.get(k).cards;
            for (int i = 0; i < h.size(); i++)
                layoutTo(cards[h.get(i)], (k - (n - 1) / 2f) * 2.4f + i * 0.4f, -0.9f - i * 0.1f, 0.02f * i);
        }
        for (int i = 0; i < GameLogic.dealer.size(); i++)
            layoutTo(cards[GameLogic.dealer.get(i)], -0.3f + i * 0.6f, 1.8f, 0.02f * i);
    }

    // ------------------------------------------------------------------ chips
    private static float[] stackPos(int d, int height) {
        // Denomination d stacks at x = -2.5 + d, so d=0 is at -2.5 and d=3 at 0.5. Each chip adds
        // 0.06 in height.
        return new float[] { -2.5f + d, -2.6f, height * 0.06f };
    }

    private void addChip(int d) {
        float v = Chip.DENOMINATIONS[d];
        // A chip the bank cannot cover is refused with sound 12 and changes nothing.
        if (GameLogic.bank < v) { sound(12); return; }
        GameLogic.bank -= v;
        GameLogic.bet += v;
        selectedDenom = d;
        // A chip comes from its denomination stack; when that stack is empty, a new chip is made
        // at the stack's place.
        Chip c = denomStacks[d].isEmpty() ? newChip(d) : denomStacks[d].pop();
        // Bet chips pile 0.06 higher each, in the order they were placed.
        moveTo(c, 0, -1.9f, chipList.size() * 0.06f);
        chipList.add(c);
        sound(8);
        message(null);
        showMoney();
    }

    private Chip newChip(int d) {
        Chip c = new Chip(glContext, d);
        c.visible = true;
        float[] p = stackPos(d, denomStacks[d].size());
        c.posX = p[0]; c.posY = p[1]; c.posZ = p[2];
        return c;
    }

    private void returnChips() {
        for (Chip c : chipList) {
            // The height is read before the push, so each returned chip lands on top of the one
            // before it.
            float[] p = stackPos(c.denomIndex, denomStacks[c.denomIndex].size());
            moveTo(c, p[0], p[1], p[2]);
            denomStacks[c.denomIndex].push(c);
        }
        chipList.clear();
    }

    // ------------------------------------------------------------------ the round
    private void deal() {
        // Dealing needs a bet; with none the player is asked to place one.
        if (GameLogic.bet <= 0) { message(context.getString(R.string.placebet)); return; }
        // The shoe is reshuffled before the round when fewer than max(15, a quarter of the shoe)
        // cards remain. A 312-card shoe reshuffles below 78 cards left, a 52-card shoe below 15.
        if (shoeSize - cardIndex < Math.max(15, shoeSize / 4)) shuffle(MainActivity.prefInt == 1 ? 1 : 2);
        // Last round's cards disappear, but the burn card stays visible.
        for (int i = 0; i < totalCards; i++) cards[i].visible = i == burnCard;
        GameLogic.hands.clear();
        GameLogic.dealer.clear();
        GameLogic.Hand h = new GameLogic.Hand();
        h.bet = GameLogic.bet;
        GameLogic.hands.add(h);
        // The staked amount now lives in the hand, and GameLogic.bet is emptied for the next
        // round.
        GameLogic.bet = 0;
        GameLogic.insurance = 0;
        GameLogic.activeHand = 0;
        GameLogic.roundActive = true;
        splitCount = 0;
        GLMainActivity.setTextVisibilityOnUi(4, GLMainActivity.popupText);
        GLMainActivity.setTextVisibilityOnUi(4, GLMainActivity.statusText);
        GLMainActivity.setTextVisibilityOnUi(4, GLMainActivity.insuranceText);
        GLMainActivity.setImageVisibilityOnUi(4, GLMainActivity.insuranceIcon);
        GLMainActivity.setImageVisibilityOnUi(4, GLMainActivity.recordIcon);
        message(null);
        if (GameLogic.doubleAttack) {
            // With double attack the dealer's up card comes first. The player may raise the bet
            // only if the bank can match it; otherwise dealing just continues.
            dealTo(GameLogic.dealer, true);
            if (GameLogic.bank >= h.bet) {
                showHands();
                ask(GameLogic.ATTACK, context.getString(R.string.attack));
                return;
            }
        } else {
            dealTo(h.cards, true);
            dealTo(GameLogic.dealer, true);
        }
        dealRest();
    }

    private void dealRest() {
        GameLogic.Hand h = GameLogic.hands.get(0);
        // Under double attack the hand is still empty here, so it gets both of its cards now;
        // otherwise this is its second card.
        if (GameLogic.doubleAttack) dealTo(h.cards, true);
        dealTo(h.cards, true);
        // Without the no-hole rule the dealer gets a face-down hole card, which is not counted
        // yet.
        if (!GameLogic.noHole) dealTo(GameLogic.dealer, false);
        showHands();
        showMoney();
        // Insurance is offered on an ace up card only when the bank covers half the bet; its
        // answer is handled in update.
        if (GameLogic.isAce(GameLogic.dealer.get(0)) && GameLogic.bank >= h.bet / 2) ask(GameLogic.INSURANCE, context.getString(R.string.insurance));
        else peekAndPlay();
    }

    private void peekAndPlay() {
        message(null);
        int up = GameLogic.dealer.get(0);
        // The dealer peeks only with a hole card, the peek rule on, and an ace or ten-value up
        // card.
        boolean peeks = !GameLogic.noHole && GameLogic.peek && (GameLogic.isAce(up) || GameLogic.value(up) == 10);
        GameLogic.Hand h = GameLogic.hands.get(0);
        // early surrender is offered before the dealer looks at the hole card, to a hand still to play
        if (peeks && GameLogic.surrenderRule == 2 && GameLogic.gameState != GameLogic.EARLY && GameLogic.canSurrender(h) && !GameLogic.blackjack(h)) {
            ask(GameLogic.EARLY, context.getString(R.string.early));
            return;
        }
        // A dealer blackjack found by the peek ends the round at once, without any player
        // decisions.
        if (peeks && GameLogic.dealerBlackjack()) {
            reveal();
            settleRound();
            return;
        }
        advance();
    }

    /** Moves on to the first hand still to play, dealing a split hand its second card; then the dealer. */
    private void advance() {
        // Hands are walked in order. A hand that needs no decision is marked done and skipped. The
        // loop returns at the first hand that needs a decision.
        while (GameLogic.activeHand < GameLogic.hands.size()) {
            GameLogic.Hand h = GameLogic.hands.get(GameLogic.activeHand);
            // A hand left by a split holds one card until its turn comes; it gets its second card
            // here.
            if (h.cards.size() == 1) {
                dealTo(h.cards, true);
                // Split aces take only one card each unless aceSplit allows playing on.
                if (GameLogic.isAce(h.cards.get(0)) && !GameLogic.aceSplit) h.done = true;
            }
            // A total of 21, a charlie or a blackjack ends the hand without asking the player.
            if (!h.done && GameLogic.total(h.cards) < 21 && !GameLogic.charlie(h) && !GameLogic.blackjack(h)) {
                GameLogic.gameState = GameLogic.PLAYING;
                setFlags(h);
                decisionStart = System.currentTimeMillis();
                showHands();
                message(GameLogic.hands.size() > 1 ? context.getString(R.string.hand) + " " + (GameLogic.activeHand + 1) : null);
                return;
            }
            h.done = true;
            GameLogic.activeHand++;
        }
        showHands();
        setFlags(null);
        // Once no hand is left, update calls dealerStep every frame.
        GameLogic.gameState = GameLogic.DEALER;
    }

    private static void setFlags(GameLogic.Hand h) {
        // A null hand turns off double, split and surrender in the menu.
        GameLogic.doubleDownEnabled = h != null && GameLogic.canDouble(h);
        GameLogic.splitEnabled = h != null && GameLogic.canSplit(h);
        GameLogic.surrenderEnabled = h != null && GameLogic.canSurrender(h);
    }

    private static void clearRequests() {
        GameLogic.doubleDownRequested = GameLogic.splitRequested = GameLogic.surrenderRequested = false;
    }

    /** A player decision: think time and basic strategy are counted, then the play is made. */
    private void act(int phase) {
        GameLogic.Hand h = GameLogic.hands.get(GameLogic.activeHand);
        boolean d = GameLogic.canDouble(h), s = GameLogic.canSplit(h), r = GameLogic.canSurrender(h);
        // A menu request that the current hand cannot take is refused with sound 12. Nothing is
        // counted and the hand does not change.
        if ((phase == phaseDouble && !d) || (phase == phaseSplit && !s) || (phase == phaseSurrender && !r)) {
            sound(12);
            return;
        }
        PlayerStats ps = MainActivity.playerStats;
        ps.thinkTimeTotal += System.currentTimeMillis() - decisionStart;
        ps.decisionCount++;
        // The chosen phase is compared with GameLogic.correctPlay. A wrong choice marks the hand,
        // so a win with it does not count toward basicWins.
        if (phase == GameLogic.correctPlay(h, GameLogic.dealer.get(0), d, s, r)) ps.basicCorrect++;
        else {
            ps.basicWrong++;
            h.offStrategy = true;
        }
        if (phase == phaseHit) {
            // A hit leaves the hand open, and advance ends it when the total reaches 21 or more.
            dealTo(h.cards, true);
            if (GameLogic.total(h.cards) > 21) sound(13);
        } else if (phase == phaseStand) {
            h.done = true;
        } else if (phase == phaseDouble) {
            // Doubling takes the original bet again from the bank: a bet of 10 costs another 10
            // and becomes 20. The hand gets one card and is done.
            GameLogic.bank -= h.bet;
            h.bet *= 2;
            h.doubled = h.done = true;
            ps.doubles++;
            sound(16);
            dealTo(h.cards, true);
        } else if (phase == phaseSplit) {
            GameLogic.Hand n = new GameLogic.Hand();
            n.bet = h.bet;
            GameLogic.bank -= n.bet;
            n.split = h.split = true;
            n.offStrategy = h.offStrategy;
            // The second card moves to a new hand inserted right after this one with an equal bet.
            // The current hand is dealt its new card now; the new hand gets its card when advance
            // reaches it.
            n.cards.add(h.cards.remove(1));
            GameLogic.hands.add(GameLogic.activeHand + 1, n);
            ps.splits++;
            splitCount++;
            sound(15);
            dealTo(h.cards, true);
            if (GameLogic.isAce(h.cards.get(0)) && !GameLogic.aceSplit) h.done = true;
        } else if (phase == phaseSurrender) {
            // Surrender only marks the hand; GameLogic.settle works out the refund.
            h.surrendered = h.done = true;
            sound(14);
        }
        showMoney();
        advance();
    }

    private void reveal() {
        for (int c : GameLogic.dealer)
            if (cards[c].faceDown) {
                cards[c].faceDown = false;
                cards[c].yaw = 0;
                // The hole card is counted when it turns over, because it was skipped when dealt.
                GameLogic.count(c);
                showCount();
            }
        showHands();
    }

    /** One dealer step a frame: the hole card, then a card at a time while the rules draw. */
    private void dealerStep() {
        // The first dealer frame only turns over the hole card; drawing starts on the next frame.
        for (int c : GameLogic.dealer)
            if (cards[c].faceDown) { reveal(); return; }
        boolean live = false;
        for (GameLogic.Hand h : GameLogic.hands) live |= GameLogic.live(h);
        // The dealer always completes two cards, which matters under no-hole. It draws more only
        // while some hand is still live and the rules say to draw, so when every hand has busted
        // or surrendered the dealer stops at two.
        if (GameLogic.dealer.size() < 2 || (live && GameLogic.dealerDraws())) {
            dealTo(GameLogic.dealer, true);
            showHands();
            return;
        }
        settleRound();
    }

    private void settleRound() {
        PlayerStats ps = MainActivity.playerStats;
        int t = GameLogic.tableIndex, won = 0;
        // The stake is read before settling, so net is the payout minus what was on the table.
        float staked = GameLogic.getCurrentBet(), payout = 0;
        boolean dealerBj = GameLogic.dealerBlackjack();
        if (GameLogic.insurance > 0) {
            // Insurance pays three times its stake when the dealer has blackjack: 5 insured
            // returns 15.
            if (dealerBj) { payout += GameLogic.insurance * 3; ps.insuranceWins++; }
            else ps.insuranceLosses++;
        }
        if (dealerBj) { ps.dealerBlackjacks++; sound(20); }
        if (GameLogic.total(GameLogic.dealer) > 21) ps.dealerBusts++;
        StringBuilder status = new StringBuilder();
        for (GameLogic.Hand h : GameLogic.hands) {
            payout += GameLogic.settle(h);
            int r = h.result;
            status.append(status.length() > 0 ? ", " : "").append(context.getString(RESULTS[r]));
            if (GameLogic.blackjack(h)) ps.blackjacks++;
            if (r == GameLogic.BUST) ps.busts++;
            if (r == GameLogic.SURRENDERED) ps.surrenders++;
            if (r == GameLogic.PUSH) {
                // Each hand extends its own run and ends the other two, so runs follow hands
                // rather than rounds.
                ps.ties++; tieRun++; winRun = lossRun = 0;
                if (h.doubled) ps.doubleDownTies++;
                if (h.split) ps.splitTies++;
            } else if (r == GameLogic.WIN || r == GameLogic.BLACKJACK || r == GameLogic.CHARLIE || r == GameLogic.SEVENS) {
                ps.wins++; won++; winRun++; lossRun = tieRun = 0;
                if (!h.offStrategy) basicWins++;
                if (h.doubled) ps.doubleDownWins++;
                if (h.split) ps.splitWins++;
            } else {
                // A surrender does not count in losses, but it still extends the losing run and
                // breaks the others.
                if (r != GameLogic.SURRENDERED) ps.losses++;
                lossRun++; winRun = tieRun = 0;
                if (h.doubled) ps.doubleDownLosses++;
                if (h.split) ps.splitLosses++;
            }
            ps.winStreak = Math.max(ps.winStreak, winRun);
            ps.lossStreak = Math.max(ps.lossStreak, lossRun);
            ps.tieStreak = Math.max(ps.tieStreak, tieRun);
            if (r == GameLogic.BLACKJACK) sound(10);
            else if (r == GameLogic.SEVENS) sound(17);
            else if (r == GameLogic.CHARLIE) sound(18);
        }
        float net = payout - staked;
        GameLogic.bank += payout;
        GameLogic.profits[t] += net;
        GameLogic.tableWins[t] += won;
        syncTables();
        ps.money = fmt(GameLogic.bank);
        // A new highest bank is saved and marked with the record icon.
        if (GameLogic.bank > toAmount(ps.highBank)) {
            ps.highBank = fmt(GameLogic.bank);
            GLMainActivity.setImageVisibilityOnUi(0, GLMainActivity.recordIcon);
        }
        GameLogic.roundActive = false;
        GameLogic.gameState = GameLogic.BETTING;
        setFlags(null);
        clearRequests();
        // All bet chips fly back to their stacks for the next bet.
        returnChips();

        // A single hand shows its own result. Several hands show the sign of the whole net: a
        // split that wins 10 and loses 10 shows a push.
        int shown = GameLogic.hands.size() == 1 ? GameLogic.hands.get(0).result : net > 0 ? GameLogic.WIN : net < 0 ? GameLogic.LOSS : GameLogic.PUSH;
        String popup = context.getString(RESULTS[shown]) + (net > 0 ? " +" + fmt(net) : net < 0 ? " " + fmt(net) : "");
        GLMainActivity.setTextOnUi(popup, GLMainActivity.popupText);
        GLMainActivity.setTextOnUi(status.toString(), GLMainActivity.statusText);
        message(context.getString(R.string.placebet));
        showMoney();
        showHands();
        GameLogic.gameTimer.schedule(new TimerTask() {
            @Override public void run() {
                // The popup is hidden after 4 s unless a new round has already started.
                if (!GameLogic.roundActive) GLMainActivity.setTextVisibilityOnUi(4, GLMainActivity.popupText);
            }
        }, 4000);
        checkAchievements();
    }

    /**
     * Unlocks the achievements whose progress (as the achievement board shows it) reached the goal,
     * and those without a goal when what their description names happens.
     */
    private void checkAchievements() {
        PlayerStats ps = MainActivity.playerStats;
        // There are 52 achievement slots. Missing or locked ones, and ones already unlocked, are
        // skipped.
        for (int i = 0; i < 52; i++) {
            AchievementItem a = MainActivity.achievements[i];
            Counters s = MainActivity.achievementStates[i];
            if (a == null || s == null || a.locked == 1 || s.unlocked == 1) continue;
            float p, goal = a.goal;
            switch (i) {
                case 1: case 11: case 21: case 31: case 41: p = ps.wins; break;
                case 4: case 25: case 38: p = ps.blackjacks; break;
                case 5: case 26: case 39: p = ps.doubles; break;
                case 9: case 29: case 40: p = ps.surrenders; break;
                case 20: p = ps.ties; break;
                case 16: case 35: case 49: p = GLMainActivity.getBasicStrategyPercent(); break;
                case 2: case 12: case 22: case 32: case 51: p = toAmount(ps.money); break;
                case 10: case 28: case 42: case 7: case 30: case 50:
                    p = Float.MAX_VALUE;
                    // Every table must reach the goal: wins for 10, 28 and 42, profit for 7, 30
                    // and 50, taking the smallest over the eight tables.
                    for (int t = 0; t < 8; t++) p = Math.min(p, (i == 10 || i == 28 || i == 42) ? boardWins[t] : boardProfits[t]);
                    break;
                // the rest have no goal: the numbers are those of their descriptions
                case 0: case 17: case 34: p = winRun; goal = i == 0 ? 3 : i == 17 ? 6 : 9; break;
                case 14: case 44: p = lossRun; goal = i == 14 ? 12 : 20; break;
                case 19: case 24: case 37: p = GameLogic.runningCount; goal = i == 19 ? 5 : i == 24 ? 6 : 7; break;
                case 6: case 27: case 48: p = GameLogic.bank - startBank; goal = i == 6 ? 300 : i == 27 ? 1000 : 2000; break;
                case 3: case 13: case 23: case 33: case 43:
                    p = basicWins;
                    goal = i == 3 ? 5 : i == 13 ? 10 : i == 23 ? 20 : i == 33 ? 40 : 100;
                    break;
                case 8: case 36: p = ps.wins + ps.losses + ps.ties + ps.surrenders; goal = i == 8 ? 2000 : 20000; break;
                // This counts only while the average think time stays under 2 s a decision; 500
                // decisions are then needed.
                case 47: p = ps.thinkTimeTotal < 2000L * ps.decisionCount ? ps.decisionCount : 0; goal = 500; break;
                case 15: case 18: case 45: case 46:
                    // something a hand of this round did
                    p = 0;
                    goal = 1;
                    for (GameLogic.Hand h : GameLogic.hands)
                        if (i == 15 ? h.split && h.doubled : i == 18 ? h.result == GameLogic.CHARLIE
                                : i == 45 ? spadeBlackjack(h) : GameLogic.threeSevens(h)) p = 1;
                    break;
                default: continue;
            }
            // Progress is compared at each check, so an achievement unlocks the first time it
            // reaches its goal. s.saved is cleared and the time is stored in seconds.
            if (p >= goal) {
                s.unlocked = 1;
                s.saved = 0;
                s.unlockTime = (int) (System.currentTimeMillis() / 1000);
                MainActivity.unlockAchievements();
                showMessage(context.getResources().getString(R.string.achunlocked) + ": " + a.title, 1);
                sound(21);
            }
        }
    }

    /** A blackjack of the ace and the jack of spades (suit 0; ranks 14 and 11). */
    private static boolean spadeBlackjack(GameLogic.Hand h) {
        if (!GameLogic.blackjack(h)) return false;
        MeshBlock a = GameLogic.cards[h.cards.get(0)], b = GameLogic.cards[h.cards.get(1)];
        // Both cards must be spades, and the ranks 14 and 11 sum to 25.
        return a.suit == 0 && b.suit == 0 && a.rank + b.rank == 25;
    }

    // ------------------------------------------------------------------ renderer steps
    @Override
    protected void startRound(GL10 gl) {
        // GameLogic reads card ranks and suits through this shared array.
        GameLogic.cards = cards;
        for (int d = 0; d < denomStacks.length; d++) {
            // Chips from an earlier start are released before each denomination gets a new stack
            // of five.
            if (denomStacks[d] != null) for (Chip c : denomStacks[d]) c.release();
            denomStacks[d] = new Stack<Chip>();
            for (int k = 0; k < 5; k++) denomStacks[d].push(newChip(d));
        }
        chipList.clear();
        // The first shoe uses mode 0 unless the random-source setting is on, while reshuffles
        // during play use mode 2.
        shuffle(MainActivity.prefInt == 1 ? 1 : 0);
        GLMainActivity.setNumberTextOnUi(0, GLMainActivity.countRunText);
        GLMainActivity.setNumberTextOnUi(0, GLMainActivity.countText);
        GLMainActivity.setImageVisibilityOnUi(0, GLMainActivity.countIcon);
        GLMainActivity.setImageVisibilityOnUi(0, GLMainActivity.countRunIcon);
        GLMainActivity.layoutCountRunIcon();
        GLMainActivity.setTextOnUi(appName, GLMainActivity.tablePopupText);
        message(context.getString(R.string.placebet));
        showMoney();
    }

    @Override
    protected void handleTouch(GL10 gl) {
        if (!touchPending) return;
        touchPending = false;
        if (worldX != 2000) {
            // a drag: the free camera follows the finger up and down
            if (dragEnabled && touchAction == MotionEvent.ACTION_MOVE && viewport[3] > 0)
                viewOffset.y = -4f * (touchY / viewport[3] - 0.5f);
            touchAction = 0;
            return;
        }
        worldX = 0;
        if (viewport[2] <= 0 || viewport[3] <= 0) return;
        // The touch is taken as a fraction of the viewport. Android's y grows downward, so y > 0.8
        // is the bottom fifth.
        float x = touchX / viewport[2], y = touchY / viewport[3];
        if (GameLogic.gameState == GameLogic.BETTING) {
            // The chip is picked by column: with 5 denominations, x = 0.5 picks index 2. The min
            // keeps x = 1.0 in range.
            if (y > 0.8f) addChip(Math.min(Chip.DENOMINATIONS.length - 1, (int) (x * Chip.DENOMINATIONS.length)));
            else deal();
        } else if (GameLogic.gameState == GameLogic.PLAYING) {
            // The left half of the screen hits and the right half stands.
            act(x < 0.5f ? phaseHit : phaseStand);
        }
    }

    @Override
    protected void update(GL10 gl) {
        dragEnabled = GameLogic.cameraPosition == 3;
        switch (GameLogic.gameState) {
            case GameLogic.PLAYING:
                // At most one menu request is acted on per frame, in the order double, split,
                // surrender.
                if (GameLogic.doubleDownRequested) { GameLogic.doubleDownRequested = false; act(phaseDouble); }
                else if (GameLogic.splitRequested) { GameLogic.splitRequested = false; act(phaseSplit); }
                else if (GameLogic.surrenderRequested) { GameLogic.surrenderRequested = false; act(phaseSurrender); }
                break;
            case GameLogic.INSURANCE:
                if (answer == 0) break;
                if (answer == 1) {
                    // Insurance costs half the first hand's bet: a bet of 20 insures 10.
                    GameLogic.insurance = GameLogic.hands.get(0).bet / 2;
                    GameLogic.bank -= GameLogic.insurance;
                    GLMainActivity.setTextOnUi(fmt(GameLogic.insurance), GLMainActivity.insuranceText);
                    GLMainActivity.setImageVisibilityOnUi(0, GLMainActivity.insuranceIcon);
                    showMoney();
                }
                answer = 0;
                // After the insurance reply, play continues through the peek, which may still
                // offer early surrender.
                peekAndPlay();
                break;
            case GameLogic.EARLY:
                if (answer == 0) break;
                if (answer == 1) {
                    GameLogic.Hand h = GameLogic.hands.get(0);
                    h.surrendered = h.done = true;
                    sound(14);
                }
                answer = 0;
                peekAndPlay();
                break;
            case GameLogic.ATTACK:
                if (answer == 0) break;
                if (answer == 1) {
                    GameLogic.Hand h = GameLogic.hands.get(0);
                    // Accepting the double attack doubles the bet before the player's cards are
                    // dealt.
                    GameLogic.bank -= h.bet;
                    h.bet *= 2;
                }
                answer = 0;
                message(null);
                dealRest();
                break;
            case GameLogic.DEALER:
                dealerStep();
                break;
        }
        // Requests made outside the player's turn are dropped, so they cannot act on a later hand.
        if (GameLogic.gameState != GameLogic.PLAYING) clearRequests();
        // Only visible cards are animated, and by the frame time.
        for (int i = 0; i < totalCards; i++) if (cards[i] != null && cards[i].visible) cards[i].update(frameTimeMs);
        for (Chip c : chipList) c.update(frameTimeMs);
        for (Stack<Chip> s : denomStacks) if (s != null) for (Chip c : s) c.update(frameTimeMs);
    }

    @Override
    protected void drawScene(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Zoom brings the eye to 60 % of its distance.
        float z = GameLogic.zoomMode ? viewOffset.z * 0.6f : viewOffset.z;
        // The eye sits 3 units below its offset, looking at the camera target on the table plane
        // with y as up.
        GLU.gluLookAt(gl, viewOffset.x, viewOffset.y - 3f, z, cameraTarget.x, cameraTarget.y, 0, 0, 1, 0);
        // Each texture is bound once for its whole group: the atlas for the cards, then the chip
        // texture.
        atlasTexture.bind();
        for (int i = 0; i < totalCards; i++) if (cards[i] != null) drawSprite(gl, cards[i]);
        tokenTexture.bind();
        for (Chip c : chipList) drawSprite(gl, c);
        for (Stack<Chip> s : denomStacks) if (s != null) for (Chip c : s) drawSprite(gl, c);
    }

    @Override
    protected void drawScore(GL10 gl) {
    }

    @Override
    protected void release() {
        inGame = false;
        // Cancelling the timer stops a pending popup task from running after the table is gone.
        if (GameLogic.gameTimer != null) GameLogic.gameTimer.cancel();
        releaseTextures();
        for (Stack<Chip> s : denomStacks) if (s != null) for (Chip c : s) c.release();
        for (Chip c : chipList) c.release();
        // Released cards are set to null so nothing draws or releases them again.
        for (int i = 0; i < cards.length; i++) if (cards[i] != null) { cards[i].release(); cards[i] = null; }
    }
}
