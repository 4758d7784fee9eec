/*
 * Stand-in for the Papaya social SDK's achievement listener
 * (com.papaya.achievement.PPYAchievementDelegate).
 */
package com.papaya.achievement;

import android.graphics.Bitmap;

import java.util.List;

public interface PPYAchievementDelegate {
	void onDownloadIconSuccess(Bitmap icon);

	void onListFailed();

	void onListSuccess(List achievements);

	void onLoadSuccess(PPYAchievement achievement);

	void onUnlockSuccess(Boolean success);
}
