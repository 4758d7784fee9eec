/*
 * Stand-in for the Papaya social SDK's achievement (com.papaya.achievement.PPYAchievement): one of
 * the game's achievements on the local account (see com.papaya.social.PPYSession).
 */
package com.papaya.achievement;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class PPYAchievement {
	private final int id;
	private final SharedPreferences store;

	public PPYAchievement(int id, SharedPreferences store) {
		this.id = id;
		this.store = store;
	}

	public boolean isUnlocked() {
		return store.getBoolean("achievement." + id, false);
	}

	public void unlock(final PPYAchievementDelegate delegate) {
		store.edit().putBoolean("achievement." + id, true).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				delegate.onUnlockSuccess(Boolean.TRUE);
			}
		});
	}
}
