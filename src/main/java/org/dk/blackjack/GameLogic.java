/*
 * Keeps the table rules and the round as static state shared by the activity, the renderer and
 * AppUtils. loadRules must run before play: it reads the preferences through rule, applies the
 * double-attack overrides and builds basicStrategyChart. Card values come from the cards array,
 * where values[0] is the hard value and a second entry marks an ace and gives its soft value.
 * total and soft build on that, the blackjack, charlie and sevens tests and the can- checks use
 * them, correctPlay picks the chart play, and settle pays each hand once dealerDraws stops the
 * dealer.
 */
package org.dk.blackjack;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

/**
 * The round's state as GLMainActivity reads and sets it, the rules of the table, the hands on it
 * and what they pay. AppUtils plays the round on top of this.
 */
final class GameLogic {
    // game states: 21 is the betting phase, as GLMainActivity's save and help code read it
    static final int BETTING = 21, INSURANCE = 22, PLAYING = 23, DEALER = 24, ATTACK = 25, EARLY = 26;
    // hand results
    static final int LOSS = 0, WIN = 1, PUSH = 2, BLACKJACK = 3, SURRENDERED = 4, CHARLIE = 5, SEVENS = 6, BUST = 7;

    static float bank;
    static int tableIndex;
    /** Hands won at each of the 8 tables (the table's score in the casino record). */
    static int[] tableWins = new int[8];
    static float[] profits = new float[8];
    static int gameState = BETTING;
    static boolean roundActive;
    static boolean doubleDownAllowed, doubleDownEnabled, doubleDownRequested;
    static boolean splitAllowed, splitEnabled, splitRequested;
    static boolean surrenderAllowed, surrenderEnabled, surrenderRequested;
    /** 0 no surrender, 1 late, 2 early (a surrendered hand keeps half even against a dealer blackjack). */
    static int surrenderRule;
    static int cameraPosition;
    static boolean zoomMode;
    static Timer gameTimer, adTimer;
    /**
     * Rows 0-12 hard 5..17+, rows 13-20 soft 13..20 (A2..A9), rows 21-30 pairs 2-2..10-10 and
     * A-A; columns dealer 2..10 and ace. Codes as GLMainActivity draws them: 0 S, 1 H, 2 P, 3 D,
     * 5 R, 7 Ds.
     */
    static int[][] basicStrategyChart = new int[31][10];
    private static final String[] CHART = {
        "1111111111", "1111111111", "1111111111", "1111111111", "1333311111", "3333333311",
        "3333333331", "1100011111", "0000011111", "0000011111", "0000011151", "0000011555",
        "0000000000",
        "1113311111", "1113311111", "1133311111", "1133311111", "1333311111", "0777700111",
        "0000000000", "0000000000",
        "2222221111", "2222221111", "1112211111", "3333333311", "2222211111", "2222221111",
        "2222222222", "2222202200", "0000000000", "2222222222" };
    private static final String[] NO_DAS = { "1122221111", "1122221111", "1111111111", "3333333311", "1222211111" };

    // rules
    static int decks, doubleRule, charlie;
    static float bjPay, charliePay;
    static boolean noHole, peek, doubleAfterSplit, aceSplit, triple7, burn, doubleAttack, hitSoft17;

    // the round
    static MeshBlock[] cards;
    static final ArrayList<Hand> hands = new ArrayList<Hand>();
    static final ArrayList<Integer> dealer = new ArrayList<Integer>();
    static float bet, insurance;
    static int activeHand, runningCount;

    static final class Hand {
        final ArrayList<Integer> cards = new ArrayList<Integer>();
        float bet;
        boolean doubled, split, done, surrendered;
        /** A decision on this hand was not the basic-strategy play. */
        boolean offStrategy;
        int result = -1;
    }

    /** Chips on the table: the bet in the betting phase, everything staked during a round. */
    static float getCurrentBet() {
        // Before a round only the bet counts; during one, insurance plus every hand's bet, so
        // doubles and splits are included.
        if (!roundActive) return bet;
        float sum = insurance;
        for (Hand h : hands) sum += h.bet;
        return sum;
    }

    /** A rule preference, whether stored as a list string, a ratio "3:2", an int or a checkbox. */
    static float rule(Map<String, ?> all, String key, float def) {
        // Checked as Boolean (1 or 0), then Number, then text; "6" gives 6 and "3:2" gives 3 / 2 =
        // 1.5. A missing key or any parse failure returns def.
        Object o = all.get(key);
        try {
            if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
            if (o instanceof Number) return ((Number) o).floatValue();
            if (o != null) {
                String s = o.toString().trim();
                int c = s.indexOf(':');
                return c < 0 ? Float.parseFloat(s) : Float.parseFloat(s.substring(0, c)) / Float.parseFloat(s.substring(c + 1));
            }
        } catch (Exception e) { }
        return def;
    }

    static void loadRules(SharedPreferences prefs) {
        Map<String, ?> all = prefs.getAll();
        // Clamped to 1..8, so "10" gives 8 and "0" gives 1.
        decks = Math.max(1, Math.min(8, (int) rule(all, "decks", 6)));
        bjPay = rule(all, "bjPay", 1.5f);
        noHole = rule(all, "noHole", 0) != 0;
        peek = rule(all, "peek", 1) != 0;
        surrenderRule = (int) rule(all, "surenderx", 0);
        doubleRule = (int) rule(all, "dDown", 0);
        doubleAfterSplit = rule(all, "dDownSplit", 1) != 0;
        aceSplit = rule(all, "aceSplit", 0) != 0;
        triple7 = rule(all, "triple7", 0) != 0;
        charlie = (int) rule(all, "charlie", 0);
        charliePay = rule(all, "charliePay", 1);
        burn = rule(all, "burn", 1) != 0;
        doubleAttack = rule(all, "doubleattack", 0) != 0;
        // hitSoft17 has no preference of its own; it is on only in double-attack mode.
        hitSoft17 = doubleAttack;
        if (doubleAttack) {
            // Spanish shoe of 6 or 8 decks: blackjack pays even money, the dealer peeks and hits
            // soft 17, late surrender also after a double attack.
            decks = decks > 6 ? 8 : 6;
            bjPay = 1; noHole = false; peek = true; surrenderRule = 1;
            doubleRule = 0; doubleAfterSplit = true; aceSplit = false; triple7 = false; charlie = 0;
        }
        GameRenderer2.dealerTurn = doubleAttack;
        surrenderAllowed = surrenderRule > 0;
        // A doubleRule of 3 or more turns doubling off; canDouble also refuses any value outside
        // 0..2.
        doubleDownAllowed = doubleRule < 3;
        splitAllowed = true;
        for (int i = 0; i < 31; i++) {
            // Without double after split, pair rows 21..25 (2-2 to 6-6) take their NO_DAS row
            // instead of the CHART row.
            String row = (!doubleAfterSplit && i >= 21 && i <= 25) ? NO_DAS[i - 21] : CHART[i];
            for (int col = 0; col < 10; col++) {
                int code = row.charAt(col) - '0';
                // With surrender off, code 5 becomes 1, so the chart shows a hit.
                basicStrategyChart[i][col] = (code == 5 && surrenderRule == 0) ? 1 : code;
            }
        }
    }

    static int value(int card) {
        return cards[card].values[0];
    }

    static boolean isAce(int card) {
        return cards[card].values.length > 1;
    }

    static int total(ArrayList<Integer> hand) {
        int t = 0, soft = 0;
        for (int c : hand) {
            t += value(c);
            // soft keeps the extra value of the last ace only, so at most one ace counts high. If
            // an ace has values {1, 11}, A-A-9 sums to 11, and 11 + 10 = 21 is kept; A-K-Q sums to
            // 21, and 31 is over 21, so 21 is returned.
            if (isAce(c)) soft = cards[c].values[1] - cards[c].values[0];
        }
        return t + soft <= 21 ? t + soft : t;
    }

    static boolean soft(ArrayList<Integer> hand) {
        int t = 0;
        for (int c : hand) t += value(c);
        // Soft means the best total differs from the all-hard sum, so an ace is counted high.
        return total(hand) != t;
    }

    static boolean blackjack(Hand h) {
        // A split hand never counts as blackjack, so a split ace plus a ten is paid as an ordinary
        // 21.
        return !h.split && h.cards.size() == 2 && total(h.cards) == 21;
    }

    static boolean dealerBlackjack() {
        return dealer.size() == 2 && total(dealer) == 21;
    }

    static boolean sevens(Hand h) {
        return triple7 && threeSevens(h);
    }

    static boolean threeSevens(Hand h) {
        if (h.cards.size() != 3) return false;
        for (int c : h.cards) if (cards[c].rank != 7) return false;
        return true;
    }

    static boolean charlie(Hand h) {
        // With charlie 5, for example, any hand of five or more cards that is not over 21
        // qualifies.
        return charlie > 0 && h.cards.size() >= charlie && total(h.cards) <= 21;
    }

    /** A hand the dealer must still play against. */
    static boolean live(Hand h) {
        // Surrendered, busted and automatically paid hands drop out, so the dealer only has to
        // play when at least one hand stays live.
        return !h.surrendered && total(h.cards) <= 21 && !blackjack(h) && !charlie(h) && !sevens(h);
    }

    static boolean canDouble(Hand h) {
        // Needs exactly two cards and a bank that covers another bet of the same size.
        if (h.cards.size() != 2 || (h.split && !doubleAfterSplit) || bank < h.bet) return false;
        if (h.split && isAce(h.cards.get(0)) && !aceSplit) return false;
        int t = total(h.cards);
        switch (doubleRule) {
            case 0: return true;
            case 1: return !soft(h.cards) && t >= 9 && t <= 11;
            case 2: return !soft(h.cards) && t >= 10 && t <= 11;
        }
        return false;
    }

    static boolean canSplit(Hand h) {
        // At most four hands; only value is compared, so a ten and a king, both 10, may be split.
        if (h.cards.size() != 2 || hands.size() >= 4 || bank < h.bet) return false;
        int a = h.cards.get(0), b = h.cards.get(1);
        // A hand that came from a split and starts with an ace splits again only when aceSplit
        // allows it.
        if (isAce(a) && h.split && !aceSplit) return false;
        return value(a) == value(b);
    }

    static boolean canSurrender(Hand h) {
        // Only the two starting cards of an unsplit hand; after a double, only in double-attack
        // mode.
        return surrenderRule > 0 && hands.size() == 1 && h.cards.size() == 2 && (!h.doubled || doubleAttack);
    }

    /** The basic-strategy play for the hand against the dealer's up card, as a phase code. */
    static int correctPlay(Hand h, int up, boolean canDouble, boolean canSplit, boolean canSurrender) {
        // Dealer column: an ace is 9, any other card is its value minus 2, so a 2 is column 0 and
        // a 10 is column 8.
        int col = isAce(up) ? 9 : value(up) - 2;
        int t = total(h.cards), row;
        // Pair rows are value + 19, so 2-2 is row 21 and 10-10 is row 29. An unsplittable soft
        // hand of 12 or less, such as A-A, always hits. Soft 13..20 use the total as the row, and
        // hard totals map to t - 5 clamped to 0..12, so 16 is row 11 and 17 or more is row 12.
        if (canSplit) row = isAce(h.cards.get(0)) ? 30 : value(h.cards.get(0)) + 19;
        else if (soft(h.cards) && t <= 12) return 1;
        else if (soft(h.cards) && t <= 20) row = t;
        else row = Math.max(0, Math.min(12, t - 5));
        // Chart codes become the phase codes 1 hit, 2 stand, 3 double, 4 split and 5 surrender. A
        // double falls back to hit for code 3 and to stand for code 7, and a surrender falls back
        // to hit for code 5 and to stand for code 6. For example, hard 11 against a 6 is row 6,
        // column 4, code 3, so the play is a double when allowed and a hit otherwise.
        switch (basicStrategyChart[row][col]) {
            case 0: return 2;
            case 2: return 4;
            case 3: return canDouble ? 3 : 1;
            case 7: return canDouble ? 3 : 2;
            case 5: return canSurrender ? 5 : 1;
            case 6: return canSurrender ? 5 : 2;
        }
        return 1;
    }

    /** Hi-Lo: 2..6 count +1, 10s and aces -1. */
    static void count(int card) {
        // A 5 adds 1, a king or an ace subtracts 1, and 7, 8 and 9 leave the count unchanged.
        int v = value(card);
        if (isAce(card) || v == 10) runningCount--;
        else if (v <= 6) runningCount++;
    }

    /**
     * Sets the hand's result and returns what it gives back to the bank, stake included. A dealer
     * blackjack without a peek takes doubles and splits in full.
     */
    static float settle(Hand h) {
        int d = total(dealer), t = total(h.cards);
        boolean dbj = dealerBlackjack();
        if (h.surrendered) {
            h.result = SURRENDERED;
            // Surrender returns half the bet, except under late surrender (rule 1), where a dealer
            // blackjack takes all of it.
            return (dbj && surrenderRule == 1) ? 0 : h.bet / 2;
        }
        // The checks run in this order: a bust loses before the dealer's hand is looked at, and a
        // player blackjack pushes against a dealer blackjack; with a bet of 10 and bjPay 1.5, a
        // blackjack returns 10 + 15 = 25.
        if (t > 21) { h.result = BUST; return 0; }
        if (blackjack(h)) {
            h.result = dbj ? PUSH : BLACKJACK;
            return dbj ? h.bet : h.bet + h.bet * bjPay;
        }
        if (dbj) { h.result = LOSS; return 0; }
        // These payouts apply only when the dealer has no blackjack; three sevens return 3 times
        // the bet, stake included.
        if (sevens(h)) { h.result = SEVENS; return h.bet * 3; }
        if (charlie(h)) { h.result = CHARLIE; return h.bet + h.bet * charliePay; }
        // A dealer bust wins for any hand that got this far, because busted hands have already
        // returned.
        if (d > 21 || t > d) { h.result = WIN; return h.bet * 2; }
        if (t == d) { h.result = PUSH; return h.bet; }
        h.result = LOSS;
        return 0;
    }

    /** The dealer draws below 17, and on a soft 17 when the table hits it. */
    static boolean dealerDraws() {
        int d = total(dealer);
        // Fewer than two cards always draws; a hard 17 stands, and a soft 17 draws only when
        // hitSoft17 is set.
        return dealer.size() < 2 || d < 17 || (d == 17 && hitSoft17 && soft(dealer));
    }
}
