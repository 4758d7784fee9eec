/*
 * Stand-in for the Papaya social SDK's entry point (com.papaya.social.PPYSocial). It works on the
 * local account of PPYSession, with no network: answers and delegate calls arrive on the main
 * thread afterwards, as the SDK's would. The dashboard and leaderboards are plain dialogs. A papaya
 * payment is made only from the account's papayas, which only a test's call (setPapayasForTest)
 * can give; otherwise the payment is closed unpaid.
 */
package com.papaya.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PPYSocial {
	public interface Delegate {
		void onScoreUpdated();

		void onSessionUpdated();

		void onAccountChanged(int oldAccount, int newAccount);
	}

	/** The app's settings for the SDK; the local stand-in needs none of them. */
	public interface Config {
		String getAndroidMapsAPIKey();

		String getApiKey();

		int getBillingChannels();

		String getChinaApiKey();

		String getPreferredLanguage();

		PPYSNSRegion getSNSRegion();

		boolean isLeaderboardVisible();

		int timeToShowRegistration();
	}

	private static final int ACHIEVEMENT_COUNT = 52;
	private static final List<Delegate> delegates = new ArrayList<Delegate>();

	private PPYSocial() {
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	private static PPYSession session() {
		return PPYSession.getInstance();
	}

	/** Logs in to the local account, then tells the delegates. */
	public static void initWithConfig(Context context, Config config) {
		session().login(context);
		post(new Runnable() {
			public void run() {
				for (Delegate delegate : new ArrayList<Delegate>(delegates)) {
					delegate.onSessionUpdated();
				}
			}
		});
	}

	public static void addDelegate(Delegate delegate) {
		delegates.add(delegate);
	}

	public static void removeDelegate(Delegate delegate) {
		delegates.remove(delegate);
	}

	/** Answers the "papayas" query with {"data": the account's papayas}. */
	public static void query(final PPYSocialQuery query) {
		post(new Runnable() {
			public void run() {
				if (!session().isConnected() || !"papayas".equals(query.name)) {
					query.delegate.onQueryFailed(query, "Not available");
					return;
				}
				try {
					JSONObject response = new JSONObject().put("data", session().store().getInt("papayas", 0));
					query.delegate.onQueryResponse(query, response);
				} catch (JSONException e) {
					query.delegate.onQueryFailed(query, e.getMessage());
				}
			}
		});
	}

	/** Stores the score as the account's score on the leaderboard, then tells the delegates. */
	public static void setScore(int score, String leaderboardId) {
		if (session().isConnected()) {
			session().store().edit().putInt("score." + leaderboardId, score).commit();
		}
		post(new Runnable() {
			public void run() {
				for (Delegate delegate : new ArrayList<Delegate>(delegates)) {
					delegate.onScoreUpdated();
				}
			}
		});
	}

	/** The 52 achievements of the game, with the account's unlocked ones. */
	public static void listAchievements(final PPYAchievementDelegate delegate) {
		post(new Runnable() {
			public void run() {
				if (!session().isConnected()) {
					delegate.onListFailed();
					return;
				}
				List<PPYAchievement> list = new ArrayList<PPYAchievement>();
				for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
					list.add(new PPYAchievement(i, session().store()));
				}
				delegate.onListSuccess(list);
			}
		});
	}

	/** The dashboard: nickname, papayas and unlocked achievements. */
	public static void showSocial(Context context, int tab) {
		int unlocked = 0;
		for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
			if (new PPYAchievement(i, session().store()).isUnlocked()) {
				unlocked++;
			}
		}
		showPage(context, session().getNickname(), "Papayas: " + session().store().getInt("papayas", 0)
				+ "\nAchievements: " + unlocked + "/" + ACHIEVEMENT_COUNT);
	}

	/** A leaderboard: the account's score on it. */
	public static void showLeaderboard(Context context, String leaderboardId, boolean global) {
		showPage(context, leaderboardId, session().getNickname() + ": " + session().getScore(leaderboardId));
	}

	private static void showPage(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
	}

	/** Pays from the account's papayas when they cover the price; else the payment closes unpaid. */
	public static void startPayment(Context context, String item, final int papayas, final PPYPaymentDelegate delegate) {
		post(new Runnable() {
			public void run() {
				int balance = session().isConnected() ? session().store().getInt("papayas", 0) : 0;
				if (balance > 0 && balance >= papayas) {
					session().store().edit().putInt("papayas", balance - papayas).commit();
					delegate.onPaymentFinished("PPY-" + System.currentTimeMillis());
				} else {
					delegate.onPaymentClosed();
				}
			}
		});
	}

	/** Test hook: gives the logged-in account papayas. Only tests call it. */
	public static void setPapayasForTest(int papayas) {
		session().store().edit().putInt("papayas", papayas).commit();
	}
}
