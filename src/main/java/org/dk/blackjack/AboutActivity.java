/*
 * Shows the about screen and routes its taps through one click handler. Back closes the screen,
 * and rating opens a store page through an ACTION_VIEW intent. The image tap is wired only when
 * MainActivity.isFullVersion is false: it mails the device identifier under the subject "Unlock
 * code" and then records the "cs" flag in the default shared preferences. getDeviceIdentifier
 * signals failure with an empty string, never null, so the caller only has to check the length.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Button backButton;
	private Button ratingButton;

	/* *************************************************************************
	 * Function: getDeviceIdentifier
	 * Returns the core unique ID of the Android phone.
	 * ***********************************************************************/
	private String getDeviceIdentifier() {
		// Tries the telephony device ID first and falls back to the secure Android ID when that is
		// null or empty.
		String deviceId;
		try {
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tManager.getDeviceId();
			if (deviceId == null || deviceId.length() == 0) {
				// The fallback reads through MainActivity.context's content resolver, not this
				// activity's own.
				deviceId = Settings.Secure.getString(MainActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			// Missing permission or service: return an empty ID
			return "";
		}
		// Guards against a null fallback result, so the caller's length check can never throw.
		if (deviceId == null) deviceId = "";
		return deviceId;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgVidi:
				if (!MainActivity.muted)
					SoundManager.playSound(19);
				
				String devId = getDeviceIdentifier();
				// An empty ID means both lookups failed or threw, so no mail is sent and the "cs"
				// flag is left untouched.
				if (devId.length() == 0) {
					Toast.makeText(this, "Error geting phone ID.", Toast.LENGTH_LONG).show();
					break;
				}
				
				try {
					startActivity(
						Intent.createChooser(
							MainActivity.createEmailIntent("Unlock code", devId),
							"Send Mail to UBJ3D"
						)
					);
					
					// Store the "cs" flag once the mail chooser has been started
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// The flag is written only after startActivity returned without throwing. If
					// the chooser cannot start, the catch below skips this write.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("cs", true);
					// commit() writes synchronously, so the flag is stored before this handler
					// returns.
					editor.commit();

				}catch(Exception e) {
					Toast.makeText(this, "sendMail error.", Toast.LENGTH_LONG).show();
				}

				break;
				
			case R.id.cmdBack:
				if (!MainActivity.muted)
					SoundManager.playSound(19);
				finish();
				break;
				
			case R.id.cmdRating:
				if (!MainActivity.muted)
					SoundManager.playSound(19);

				Intent myIntent = new Intent(Intent.ACTION_VIEW);
    			myIntent.setData(Uri.parse("market://details?id=org.dk.ubj"));
    			startActivity(myIntent);
			}
	}

	private ImageView vidiImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		backButton = (Button) findViewById(R.id.cmdBack);
		backButton.setOnClickListener(this);

		ratingButton = (Button) findViewById(R.id.cmdRating);
		ratingButton.setOnClickListener(this);
		
		// In the full version the image never gets a listener, so tapping it does nothing.
		if (!MainActivity.isFullVersion) {
			vidiImage = (ImageView) findViewById(R.id.imgVidi);
			vidiImage.setOnClickListener(this);
		}
	}
}
