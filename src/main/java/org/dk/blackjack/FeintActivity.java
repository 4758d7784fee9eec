/*
 * Hosts the Papaya social screen. It logs the player in through PPYSocial, shows the session
 * nickname with a looping logo animation, embeds a PPYEntranceView and queries the player's
 * papayas value. The activity registers as a PPYSocial delegate in onCreate and unregisters in
 * onDestroy, and onSessionUpdated and onScoreUpdated refresh the screen when login or a score
 * update completes. Each resume either refreshes the connected view or starts a login, and login
 * first checks for an active network. While no session is connected, the dashboard, recommend and
 * login buttons all fall back to login. The static progress dialog from login is dismissed on
 * back, pause, resume and in both callbacks.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.papaya.social.PPYEntranceView;
import com.papaya.social.PPYPostNewsfeedDialog;
import com.papaya.social.PPYSNSRegion;
import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;
import com.papaya.social.PPYSocialQuery;

import org.json.JSONObject;

public class FeintActivity extends 	Activity 
							implements View.OnClickListener, PPYSocial.Delegate {
	/**
	 * The views are held in static fields, so after a new instance runs onCreate they point at
	 * that instance's layout.
	 */
	private static Button dashboardButton;
	private static Button loginButton;
	private static Button submitButton;
	private static Button helpButton;
	private static ImageView ofImage;
	private static TextView userText;
	private static TextView ofUserText;
	private static TextView loadingText;
	private static TextView loadingText2;
	private TextView papayasText;
	private ImageView papayasImage;
	private static String[] leaderboardKeys = {"lb1", "lb2", "lb3"};

	/**
	 * Filled from string resources in onCreate only while an entry is null. Because the array is
	 * static, the names persist across instances.
	 */
	private static String[] leaderboardNames = new String[3];

	private Context context;
	private PPYEntranceView entranceView;
	private RelativeLayout layout;
	Animation rotateAnimation1, rotateAnimation2, rotateAnimation3; 
	private int retryCount=0;
	/**
	 * Null until the first login attempt with a network. Later code only dismisses whatever dialog
	 * it last held.
	 */
	protected static ProgressDialog myProgressDialog;

	/*************************************************************************
	 *  Function: getNickname
	 *  Makes sure to return the Papaya nickname only if we are connected.
	 * **********************************************************************/
	protected static String getNickname () {
		// Gives "" when disconnected and "???" when connected without a nickname, so callers can
		// treat "" as the not-connected marker.
		PPYSession session = PPYSession.getInstance();
		if (session.isConnected()) {
			if (session.getNickname() == null) {
				return "???";
			} else {
				return session.getNickname();
			}
		} else { 
			return "";
		}
	}

	protected static boolean isConnected() {
	    return PPYSession.getInstance().isConnected();
	}

	/***************************************************************************
	 *  Function: queryScore (For papayas)
	 **************************************************************************/
	private void queryScore() {
		// Queries the "papayas" value. Both callbacks dismiss dialog 0, and a response shows the
		// integer under "data", or 0 when that key is absent, which is optInt's default.
		PPYSocialQuery q = new PPYSocialQuery("papayas",
				new PPYSocialQuery.QueryDelegate
				() {
			public void onQueryFailed(PPYSocialQuery q, String errMsg) {
				dismissDialog(0);
				Toast.makeText(
						context, 
						getResources().getString(R.string.queryerr), Toast.LENGTH_LONG
						).show();
			}
			public void onQueryResponse(PPYSocialQuery q, JSONObject response) {
				dismissDialog(0);
				papayasText.setText(""+response.optInt("data"));
			}
		});
		PPYSocial.query(q);
		// The loading dialog is requested after the query is sent; onCreateDialog builds it on
		// first use.
		showDialog(0);
	}

	/***************************************************************************
	 *  Function: updateNickname
	 **************************************************************************/
	private void updateNickname() {
		String nickname = getNickname();
		// Reference comparison with the literal. It matches the same interned "" that getNickname
		// returns when disconnected.
		if (nickname != "") {
			ofUserText.setText(nickname);
			ofUserText.setVisibility(View.VISIBLE);
			// Starting rotateAnimation1 begins the chain driven by AnimationLoopListener;
			// clearAnimation in the else branch stops it.
			ofImage.startAnimation(rotateAnimation1);
		} else 	{
			ofUserText.setText("");
			ofUserText.setVisibility(View.INVISIBLE);
			ofImage.clearAnimation();
		}
	}

	/***************************************************************************
	 *  Function: login
	 **************************************************************************/
	private void login() {
		boolean isNetworkAvailable;
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Both a missing active network and one that is not connected count as unavailable.
		if (netInfo != null && netInfo.isConnected()) {
			isNetworkAvailable = true;
		} else {
			isNetworkAvailable = false;
		}

		if (isNetworkAvailable == false) {
			/* Here it won't work cos there is no network */
			final String text = context.getResources().getString(R.string.unableLogin) +
					" " +
					context.getResources().getString(R.string.noNetwork);

			LayoutInflater inflater = getLayoutInflater();
			// The custom toast layout shows the joined "unable to login" and "no network" message
			// at the bottom of the screen.
			View toastLayout = inflater.inflate(R.layout.toast,
					(ViewGroup) findViewById(R.id.toast_layout_root2));
			TextView tvtext = (TextView) toastLayout.findViewById(R.id.text);
			tvtext.setText(text);
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(toastLayout);
			toast.show();
		} else {
			// The dialog is cancelable. It is closed by onSessionUpdated once PPYSocial reports
			// the session, or by back, pause or resume.
			myProgressDialog = ProgressDialog.show
					(context, "", context.getResources().getString(R.string.initialization), false);
			myProgressDialog.setCancelable(true);

			// Initialises PPYSocial with this activity and a fixed config: global region,
			// automatic language, leaderboard hidden and a registration time of 0.
			PPYSocial.initWithConfig(this, new PPYSocial.Config(){
				@Override
				public String getAndroidMapsAPIKey() { return ""; }
				@Override
				public String getApiKey() { return "YOUR_PAPAYA_API_KEY"; }
				// (1 << 31) - 1 is 2147483647, which has every bit set except the sign bit.
				@Override
				public int getBillingChannels() { return (1 << 31) - 1; }
				@Override
				public String getChinaApiKey() { return "YOUR_PAPAYA_CHINA_API_KEY"; }
				@Override
				public String getPreferredLanguage() { return "auto"; }
				@Override
				public PPYSNSRegion getSNSRegion() { return PPYSNSRegion.GLOBAL; }
				@Override
				public boolean isLeaderboardVisible() { return false; }
				@Override
				public int timeToShowRegistration() { return 0; }
			});
		}
	}

	/***************************************************************************
	 *  Function: showEntranceView
	 **************************************************************************/
	private void showEntranceView() {
		// The container is looked up only once. Any earlier entrance view is removed first, so
		// repeated resumes and session updates leave exactly one.
		if (layout == null)
			layout = (RelativeLayout)findViewById(R.id.lytFeint);
		try {
			if (entranceView != null) 
				layout.removeView(entranceView);

			entranceView = new PPYEntranceView(context);
			layout.addView(entranceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} catch(Exception e) {
			// Failures creating the entrance view are ignored
		}
	}

	/***************************************************************************
	 *  Function: onClick
	 **************************************************************************/
	@Override
	public void onClick(View v) {
		if (!MainActivity.muted)
			SoundManager.playSound(19);

		switch(v.getId()) {
		// Tapping the logo image closes this screen.
		case R.id.imgOF:
			finish();
			break;
		case R.id.cmdHelp:
			MainActivity.helpPage = 3; // Setup the help page we want to show
			Intent helpIntent = new Intent(this, WebViewActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.cmdLogin:
			// The login button doubles as the submit entry: once connected, it opens
			// PapayaSubmitActivity instead.
			if(!PPYSession.getInstance().isConnected())
				login();
			else {
				Intent subscoreIntent = new Intent(this, PapayaSubmitActivity.class);
				startActivity(subscoreIntent);
			}
			break;
		case R.id.cmdSubmit: // RECOMMEND UBJ3D
			if (!PPYSession.getInstance().isConnected()) {
				login();
			} else { 
				// The recommend post joins the recommend2 and about_title strings, followed by "
				// !".
				PPYPostNewsfeedDialog aDialog = 
					new PPYPostNewsfeedDialog(this,
							getResources().getString(R.string.recommend2)+" "+
							getResources().getString(R.string.about_title)+" !");
				aDialog.show();
			}
			break;
		case R.id.cmdDashboard:
			if (!PPYSession.getInstance().isConnected()) {
				login();
			} else {
				PPYSocial.showSocial(this, 0);
			}
			break;
		}
	}

	/***************************************************************************
	 *  Function: onCreate
	 **************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.myfeint);

		// Window enter and exit transitions use the platform toast animation style.
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		// Keeps the screen on here only when the game's keepScreenOn setting is enabled.
		if (MainActivity.keepScreenOn)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

		dashboardButton = (Button) findViewById(R.id.cmdDashboard);
		dashboardButton.setOnClickListener(this); 

		loginButton = (Button) findViewById(R.id.cmdLogin);
		loginButton.setOnClickListener(this); 		    

		submitButton = (Button) findViewById(R.id.cmdSubmit);
		submitButton.setOnClickListener(this); /* recommend UBJ3D */

		helpButton = (Button) findViewById(R.id.cmdHelp);
		helpButton.setOnClickListener(this);

		ofUserText = (TextView) findViewById(R.id.txtOFuser);

		/* If the Papaya nick is not different, the name does not appear over */
		userText = (TextView) findViewById(R.id.txtUser);
		papayasText = (TextView) findViewById(R.id.txtPapayas);
		// onResume and onSessionUpdated hide this name when it matches the Papaya nickname.
		userText.setText(MainActivity.playerName);

		loadingText = (TextView) findViewById(R.id.txtLoading);
		loadingText2 = (TextView) findViewById(R.id.txtLoading2);

		ofImage = (ImageView) findViewById(R.id.imgOF);
		ofImage.setOnClickListener(this);
		// One listener serves all three animations and tells them apart by object identity.
		AnimationLoopListener loopListener = new AnimationLoopListener();
		rotateAnimation1 = AnimationUtils.loadAnimation(this, R.anim.of_rotate1);
		rotateAnimation2 = AnimationUtils.loadAnimation(this, R.anim.of_rotate2);
		rotateAnimation3 = AnimationUtils.loadAnimation(this, R.anim.of_rotate3);
		rotateAnimation1.setAnimationListener(loopListener);
		rotateAnimation2.setAnimationListener(loopListener);
		rotateAnimation3.setAnimationListener(loopListener);


		// Load the leaderboard names
		if (leaderboardNames[0] == null) 
			leaderboardNames[0] = context.getResources().getString(R.string.lb1name);
		if (leaderboardNames[1] == null) 
			leaderboardNames[1] = context.getResources().getString(R.string.lb2name);
		if (leaderboardNames[2] == null) 
			leaderboardNames[2] = context.getResources().getString(R.string.lb3name);


		/* Place the papayas image above the papayas text */
		if (MainActivity.density != 1.5 && !MainActivity.isXLarge) {
			papayasImage = (ImageView) findViewById(R.id.imgPapayas3);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ABOVE, (R.id.txtPapayas));
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.setMargins(0, 0, 0, 0 );
			papayasImage.setLayoutParams(layoutParams);
		}

		// Paired with removeDelegate in onDestroy, so callbacks stop once the activity is
		// destroyed.
		PPYSocial.addDelegate(this);
	}

	/***************************************************************************
	 *  Class: AnimationLoopListener
	 **************************************************************************/
	private final class AnimationLoopListener implements Animation.AnimationListener {
		private FeintActivity f = FeintActivity.this;

		@Override
		public void onAnimationStart(Animation animation) { }
		@Override
		public void onAnimationEnd(Animation animation) {
			// The chain runs 1 once, then 2 and 3 alternate: 1, 2, 3, 2, 3 and so on.
			if (animation == f.rotateAnimation1) {
				ofImage.clearAnimation();
				ofImage.startAnimation(f.rotateAnimation2);
			} else if (animation == f.rotateAnimation2) {
				ofImage.startAnimation(f.rotateAnimation3);
			} else if (animation == f.rotateAnimation3) {
				ofImage.startAnimation(f.rotateAnimation2);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
	}

	/***************************************************************************
	 *  Function: onCreateDialog
	 **************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		// Dialog 0 is the cancelable loading message shown while queryScore waits for a reply.
		case 0:
			return 
			new AlertDialog.Builder(this)
			.setMessage(R.string.alert_loading)
			.setCancelable(true)
			.create();
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/******************************************************************************
	 *  Function: onDestroy
	 ******************************************************************************/
	@Override
	public void onDestroy() { 
		super.onDestroy();
		PPYSocial.removeDelegate(this);
	}

	/******************************************************************************
	 *  Function: onKeyDown
	 *  Dismisses the progress dialog when back is pressed
	 ******************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses any login dialog and still passes the key to super, so the normal back
		// handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (myProgressDialog != null) {
				myProgressDialog.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/***************************************************************************
	 *  Function: onPause
	 **************************************************************************/
	@Override
	public void onPause() {
		super.onPause();
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}

	/***************************************************************************
	 *  Function: onResume
	 **************************************************************************/	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any dialog left from an earlier login before deciding whether to log in again.
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}

		updateNickname();

		
		// Connected: rebuild the entrance view and fetch papayas. Otherwise start login, which
		// without a network only shows a toast.
		if (PPYSession.getInstance().isConnected()) {
			showEntranceView();
			queryScore();
		} else {
			login();
		}

		
		// When disconnected getNickname gives "", so the name stays visible unless playerName is
		// itself empty.
		if (MainActivity.playerName.equals(FeintActivity.getNickname())) {
			userText.setVisibility(View.INVISIBLE);
		} else {
			userText.setVisibility(View.VISIBLE);
		}
	}
	
	/***************************************************************************
	 *  Function: onScoreUpdated
	 **************************************************************************/
	@Override
	public void onScoreUpdated() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		// selectedImage belongs to PapayaSubmitActivity and is shown only if that screen has set
		// it.
		if (PapayaSubmitActivity.selectedImage != null) {
				PapayaSubmitActivity.selectedImage.setVisibility(View.VISIBLE);
		}	
	}
	
	/***************************************************************************
	 *  Function: onSessionUpdated
	 **************************************************************************/
	@Override
	public void onSessionUpdated() {
	    // Runs after login completes: refreshes the nickname, closes the initialisation dialog,
	    // rebuilds the entrance view and queries the score.
	    updateNickname();		
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
		showEntranceView();
		queryScore();
		// Compares the two displayed texts, rather than calling getNickname as onResume does.
		if (userText.getText().equals(ofUserText.getText())) {
			userText.setVisibility(View.INVISIBLE);
		} else {
			userText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAccountChanged(int arg0, int arg1) {
	}
}
