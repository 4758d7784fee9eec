/*
 * Plain data holder for one player. The first group of fields matches the stored row that
 * MainActivity.loadPlayer reads, and the later groups are counters kept during a session, plus the
 * spotting-game and leaderboard values. It has no behaviour; every field is public and set by
 * other classes.
 */
package org.dk.blackjack;

/**
 * The current player's record: the stored fields MainActivity.loadPlayer reads, and the
 * statistics the table and the spotting game count during a session.
 */
public class PlayerStats {
	public int index;
	public String name;
	public String casino;	// bank
	public String email;
	public int points, dd0, dd1, hands, splits, doubles, blackjacks, surrenders, wins, draws, losses, handsTotal;
	public int cmShuffle, cmReshuffle, doShuffle, peeks, selfPeek, peeksLost, peeksWon, maxPoints;
	public int casinoHands, casinoWins, casinoLosses, casinoRounds;
	public double winRatio;
	public long casinoPoints;
	public String casinoSettings;

	// session statistics of the blackjack table
	public String money;
	public String highBank;
	public int ties, winStreak, lossStreak, tieStreak, dealerBlackjacks, busts, dealerBusts;
	public int doubleDownWins, doubleDownLosses, doubleDownTies, splitWins, splitLosses, splitTies;
	public int insuranceWins, insuranceLosses;
	public long thinkTimeTotal;
	public int decisionCount, basicCorrect, basicWrong;

	// spotting game: best score (saved as the spot time) and achievement time
	public int spotTime;
	public long achievementTime;

	// leaderboard scores
	public String leaderboard1Score;
	public long leaderboard2Score, leaderboard3Score;
}
