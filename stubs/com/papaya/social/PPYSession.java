/*
 * Stand-in for the Papaya social SDK's sign-in session (com.papaya.social.PPYSession). No Papaya
 * server is reached: logging in opens a plain local account kept in the app's SharedPreferences
 * (nickname, papayas, leaderboard scores, unlocked achievements). A session lasts as long as the
 * application that logged in.
 */
package com.papaya.social;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class PPYSession {
	/** Nickname of a new local account. */
	static final String NEW_NICKNAME = "Guest";

	private static final PPYSession instance = new PPYSession();
	private Application application;

	private PPYSession() {
	}

	public static PPYSession getInstance() {
		return instance;
	}

	void login(Context context) {
		application = (Application) context.getApplicationContext();
		if (!store().contains("nickname")) {
			store().edit().putString("nickname", NEW_NICKNAME).putInt("papayas", 0).commit();
		}
	}

	public boolean isConnected() {
		return application != null && application == ActivityThread.currentApplication();
	}

	public String getNickname() {
		return isConnected() ? store().getString("nickname", null) : null;
	}

	/** The account's score on a leaderboard, 0 when none. */
	public int getScore(String leaderboardId) {
		return isConnected() ? store().getInt("score." + leaderboardId, 0) : 0;
	}

	SharedPreferences store() {
		return application.getSharedPreferences("papaya", Context.MODE_PRIVATE);
	}
}
