/*
 * Holds the data of one achievement for display. The constructor sets every field except locked,
 * which therefore starts at 0 for each new item. Whatever changes it later does so through the
 * public field.
 */
package org.dk.blackjack;

/**
 * On screen representation of an achievement: the card it sits on and its texts.
 */
public class AchievementItem {
	public int cardIndex;
	public String key;
	public String title;
	public String description;
	public int points;
	public int row;
	public int level;
	public int secret;	// 1 when hidden until unlocked
	public int goal;	// amount to reach, 0 when none is shown
	public int locked;	// 1 while it depends on another achievement

	public AchievementItem(int cardIndex, String key, String title, String description, int points,
			int row, int level, int secret, int goal) {
		this.cardIndex = cardIndex;
		this.key = key;
		this.title = title;
		this.description = description;
		this.points = points;
		this.row = row;
		this.level = level;
		this.secret = secret;
		this.goal = goal;
	}
}
