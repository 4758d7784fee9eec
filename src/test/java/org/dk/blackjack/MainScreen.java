/*
 * Runs MainActivity through its full Robolectric setup and prints a readable dump of the main
 * screen: every visible button, text and image under lytMain in tree order, then the title,
 * message and positive button of any alert dialog showing on top. System.err is silenced only
 * while the activity is built and the looper idles, so stack traces from that phase stay out of
 * the dump.
 */
package org.dk.blackjack;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches MainActivity as a first start and prints what the main
 * screen shows. Run with: mvn -q test -Dtest=MainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

	@Test
	public void start() {
		// the blank storage key makes every write print a stack trace: keep the screen readable
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during setup, so views filled in later and any dialog shown at
		// start exist before the dump reads them.
		ShadowLooper.idleMainLooper();
		System.setErr(err);
		System.out.println("=== " + activity.getTitle() + " : main screen ===");
		print(activity.getWindow().getDecorView().findViewById(R.id.lytMain));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
			System.out.println("--- dialog on top: " + shadow.getTitle() + " ---");
			System.out.println(shadow.getMessage());
			Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (ok != null) System.out.println("[" + ok.getText() + "]");
		}
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped with its whole subtree, because the recursion
		// below is never reached for it.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		// Button is tested before TextView because Button is a TextView subclass; in the other
		// order every button would print as plain text.
		if (view instanceof Button) {
			System.out.println("button  " + id + ": [" + ((Button) view).getText() + "]"
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView) {
			System.out.println("text    " + id + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView) {
			System.out.println("image   " + id);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
