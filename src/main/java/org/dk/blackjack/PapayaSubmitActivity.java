/*
 * Lets the player push local scores to three Papaya leaderboards and sync achievements earned
 * locally. onCreate binds the views and shows loading dialog 0. It then reveals a submit button
 * for each leaderboard where the local score beats the server's, and starts
 * syncAchievements(false), which counts unlocks still pending and dismisses that dialog.
 * Submitting a score or achievements needs MainActivity.playerName to equal the nickname from
 * FeintActivity. It opens a progress dialog kept in FeintActivity.myProgressDialog. The rename
 * menu item copies that nickname into the current player's preference slot, and onResume shows a
 * warning while the two names differ.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.papaya.achievement.PPYAchievement;
import com.papaya.achievement.PPYAchievementDelegate;
import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;

import java.util.List;

public class PapayaSubmitActivity extends Activity implements View.OnClickListener { 
	
	/**
	 * Set to the highlight image of the leaderboard whose submit button was pressed, just before
	 * its score is sent.
	 */
	protected static ImageView selectedImage;
	/**
	 * Index 0 to 2 matches score buttons 1 to 3 and leaderboard labels 1 to 3.
	 */
	private static final String[] leaderboardIds = {"lb1","lb2","lb3"};
	
	private Button scoreButton1;
	private Button scoreButton2;
	private Button scoreButton3;
	private Button achievementButton;
	private TextView leaderboardLabel1;
	private TextView leaderboardLabel2;
	private TextView leaderboardLabel3;
	private TextView achievementLabel;
	private TextView warningText;
	private ImageView leaderboardIcon1;
	private ImageView leaderboardIcon2;
	private ImageView leaderboardIcon3;
	private ImageView achievementIcon;
	private ImageView highlightImage1;
	private ImageView highlightImage2;
	private ImageView highlightImage3;
	private ImageView highlightImage4;
    /**
     * Filled from preferences in onOptionsItemSelected before hasPlayerName reads it.
     */
    private String[] playerNames = new String[10];
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
	private Context context;
	/**
	 * Counts achievements earned locally but still locked on the server, found during a sync with
	 * submit false. It is reset after each successful listing.
	 */
	int pendingUnlocks = 0;
	
	/**
	 * Parse a score string, which may have decimal digits.
	 * Note that this method does not handle locales
	 */
	private static int parseScore(String scoreText) {
        int score = 0;
        
        if (scoreText == null) {
        	score = 0;
        }
        else {
        	// Cuts at the first '.', or failing that at the first ','. For example, "123.45"
        	// becomes "123", "1,5" becomes "1", and "1.234,5" becomes "1".
        	int ix = scoreText.indexOf('.');
        	
        	String trunc = scoreText;
        	
    		if (ix >= 0) {
    			trunc = scoreText.substring(0, ix);
    		}
    		else {
            	ix = scoreText.indexOf(',');
            	
            	if (ix >= 0) {
            		trunc = scoreText.substring(0, ix);
            	}
    		}

        	// Text that still isn't an integer, such as "abc" or "", yields 0.
        	try {
        		score = Integer.parseInt(trunc);
        	}
        	catch (Exception e) {
        		score = 0;
        	}
        }
        
        return score;
	}
	
	private void submitScore(Button button, int score, String leaderboardId) {
        // Sends nothing unless the local player name equals the Papaya nickname. On a mismatch the
        // player gets a toast and the button stays visible.
        if (MainActivity.muted == false) {SoundManager.playSound(19);}
        		
		if (MainActivity.playerName.equals(FeintActivity.getNickname()) == false) {
			Toast.makeText(this, context.getResources().getString(R.string.nomatch), Toast.LENGTH_LONG).show();
		}
		else {
    		// Hiding the button stops the same score from being sent twice.
    		button.setVisibility(View.INVISIBLE);
    		// Kept in FeintActivity.myProgressDialog so other code can cancel it. The
    		// syncAchievements callbacks do this.
    		FeintActivity.myProgressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.newrecord), false);
    		FeintActivity.myProgressDialog.setCancelable(true);
    		PPYSocial.setScore(score, leaderboardId);
		}
	}
	
	/**
	 * Update achievement status in the UI
	 * 
	 * @param submit true to attempt to submit unlocked achievements
	 */
	private void syncAchievements(final boolean submit) {
		final PapayaSubmitActivity activity = this;
		
        PPYSocial.listAchievements(new PPYAchievementDelegate() {

			@Override
			public void onDownloadIconSuccess(Bitmap bitmap) {
			    
			}

			@Override
			public void onListFailed() {
				// Closes whichever dialog the caller opened: the progress dialog for a submit, or
				// loading dialog 0 from onCreate otherwise. Any exception while closing is
				// ignored.
				Toast.makeText(activity.context, "Failed to list achievements", Toast.LENGTH_LONG).show(); 

			    try {
			    	if (submit) {
			    		if (FeintActivity.myProgressDialog != null) {
			    			FeintActivity.myProgressDialog.cancel();
			    		}
			    	}
			    	else {
			    		dismissDialog(0);
			    	}
			    }
			    catch (Exception e) {}
			}

			@Override
			public void onListSuccess(List achievements) {
				
				// A null or empty list returns here, before the label update and the dialog
				// closing below.
				if (achievements == null || achievements.size()==0) {
					return;
				}

		        int unlocked = 0;
		
		        // unlocked counts achievements the server already has unlocked, plus those this
		        // loop unlocks in submit mode.
		        for (int ix=0; ix<achievements.size(); ix++) {
		            PPYAchievement achievement = (PPYAchievement) achievements.get(ix);
		                        
		            if (achievement.isUnlocked()) {
		            	unlocked++;
		            }
		            
		            // achievementStates must follow the server list's order and be at least as
		            // long. unlocked == 1 means earned locally.
		            if (MainActivity.achievementStates[ix].unlocked == 1 && !achievement.isUnlocked()) {
		            	// earned locally but not yet unlocked on the server
		            	if (submit) {
		            		// This same delegate is passed as the unlock callback. The achievement
		            		// is counted at once, without waiting for onUnlockSuccess.
		            		achievement.unlock(this);
		            		unlocked++;
		            	}
		            	else {
		            		pendingUnlocks++;
		            	}
		            }
		        }
		        
		        // For example, 3 unlocked on the server and 2 earned only locally, with submit
		        // false, gives "3/52 (2)" and shows the achievement button. With submit true the
		        // same data gives "5/52".
		        String pendingText = "";
		        if (pendingUnlocks>0) {
		        	achievementButton.setVisibility(View.VISIBLE);
		        	pendingText = " (" + pendingUnlocks + ")";
		        }
		        
		        activity.achievementLabel.setText(context.getResources().getString(R.string.achunlocked) + " " + unlocked + "/52" + pendingText);
		        // Reset so the next sync doesn't add to this count.
		        pendingUnlocks = 0;
		        
			    try {
			    	if (submit) {
			    		if (FeintActivity.myProgressDialog != null) {
			    			FeintActivity.myProgressDialog.cancel();
			    		}
			    		// After a submit, marks the achievement row as synced.
			    		activity.highlightImage4.setVisibility(View.VISIBLE);
			    	}
			    	else {
			    		dismissDialog(0);
			    	}
			    }
			    catch (Exception e) {}
			}

			@Override
			public void onLoadSuccess(PPYAchievement achievement) {			
			}

			@Override
			public void onUnlockSuccess(Boolean success) {			
			}			
        });
	}
	
	/**
	 * Check if our local score is better than the server
	 */
	private static boolean isBetterScore(String leaderboardId, int local, boolean higherIsBetter) {
		// A remote score of zero or less counts as no score: 0 when higher is better,
		// Integer.MAX_VALUE when lower is better. A lower-is-better local 45 therefore beats an
		// empty remote.
		int remote = PPYSession.getInstance().getScore(leaderboardId);
        remote = (remote > 0 ? remote : (higherIsBetter ? 0 : Integer.MAX_VALUE));
		
		// A local score of 0 never counts as better on a lower-is-better board.
		if (local == 0 && higherIsBetter == false) {
			return false;
		}
		// The comparison is strict: a local 120 against a remote 120 on a higher-is-better board
		// gives false.
		return higherIsBetter ? (local > remote) : (local < remote);
	}
	
	
	/**
	 * Needs all ten playerNames entries to be non-null; onOptionsItemSelected fills them just
	 * before calling this.
	 */
	private boolean hasPlayerName(String name) {
		boolean found = false;
		
		for (int i = 0; i < 10; i++) {
			if (playerNames[i].equals(name)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
    @Override
    public void onClick(View src) {
    // Each leaderboard has a submit button, plus a label and an icon that do the same thing as
    // each other. Achievements have cmdS4 for submitting and ach or img4 for viewing.
    switch (src.getId()) {
    	case R.id.cmdS1:
    		selectedImage = highlightImage1;
			submitScore(scoreButton1, parseScore(MainActivity.playerStats.leaderboard1Score), leaderboardIds[0]);
			break;
    	case R.id.lb1:
    	case R.id.img1:
    	    if (MainActivity.muted == false) {SoundManager.playSound(19);}		
    		PPYSocial.showLeaderboard(this, leaderboardIds[0], true);
    		break;
    	case R.id.cmdS2:
    		selectedImage = highlightImage2;
    		// Leaderboard 2 treats lower as better; see the isBetterScore call in onCreate.
    		submitScore(scoreButton2, (int)MainActivity.playerStats.leaderboard2Score, leaderboardIds[1]);
    		break;
    	case R.id.lb2:
    	// Leaderboard 2's label and icon show a toast instead of opening the leaderboard.
    	case R.id.img2:
    	    if (MainActivity.muted == false) {SoundManager.playSound(19);}		
    		Toast.makeText(this, context.getResources().getString(R.string.under), Toast.LENGTH_LONG).show();
    		break;
    	case R.id.cmdS3:
    		selectedImage = highlightImage3;
    		submitScore(scoreButton3, (int)MainActivity.playerStats.leaderboard3Score, leaderboardIds[2]);
    		break;
    	case R.id.lb3:
    	case R.id.img3:
    	    if (MainActivity.muted == false) {SoundManager.playSound(19);}		
    		PPYSocial.showLeaderboard(this, leaderboardIds[2], true);
    		break;
    	case R.id.cmdS4:
    	    if (MainActivity.muted == false) {SoundManager.playSound(19);}
    		// Same name check as submitScore. syncAchievements(true) cancels the progress dialog
    		// from its callbacks.
    		if (MainActivity.playerName.equals(FeintActivity.getNickname()) == false) {
    			Toast.makeText(this, context.getResources().getString(R.string.nomatch), Toast.LENGTH_LONG).show();
    		}
    		else {
        		achievementButton.setVisibility(View.INVISIBLE);
            	FeintActivity.myProgressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.newrecord), false);
            	FeintActivity.myProgressDialog.setCancelable(true);
            	syncAchievements(true);
    		}
    		break;
    	case R.id.ach:
    	case R.id.img4:
    	    if (MainActivity.muted == false) {SoundManager.playSound(19);}		
    		PPYSocial.showSocial(this, 8);
    		break;
   	    }
    }  

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.papayasubmit);
        
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pendingUnlocks = 0;
        
        scoreButton1 = (Button)findViewById(R.id.cmdS1);
        scoreButton1.setOnClickListener(this);
        scoreButton2 = (Button)findViewById(R.id.cmdS2);
        scoreButton2.setOnClickListener(this);
        scoreButton3 = (Button)findViewById(R.id.cmdS3);
        scoreButton3.setOnClickListener(this);
        achievementButton = (Button)findViewById(R.id.cmdS4);
        achievementButton.setOnClickListener(this);
        warningText = (TextView)findViewById(R.id.warn);
        leaderboardLabel1 = (TextView)findViewById(R.id.lb1);
        leaderboardLabel1.setOnClickListener(this);
        leaderboardLabel2 = (TextView)findViewById(R.id.lb2);
        leaderboardLabel2.setOnClickListener(this);
        leaderboardLabel3 = (TextView)findViewById(R.id.lb3);
        leaderboardLabel3.setOnClickListener(this);
        achievementLabel = (TextView)findViewById(R.id.ach);
        achievementLabel.setOnClickListener(this);
        leaderboardIcon1 = (ImageView)findViewById(R.id.img1);
        leaderboardIcon1.setOnClickListener(this);
        leaderboardIcon2 = (ImageView)findViewById(R.id.img2);
        leaderboardIcon2.setOnClickListener(this);
        leaderboardIcon3 = (ImageView)findViewById(R.id.img3);
        leaderboardIcon3.setOnClickListener(this);
        achievementIcon = (ImageView)findViewById(R.id.img4);
        achievementIcon.setOnClickListener(this);
        highlightImage1 = (ImageView)findViewById(R.id.img1s);
        highlightImage2 = (ImageView)findViewById(R.id.img2s);
        highlightImage3 = (ImageView)findViewById(R.id.img3s);
        highlightImage4 = (ImageView)findViewById(R.id.img4s);
        highlightImage1.setVisibility(View.INVISIBLE);
        highlightImage2.setVisibility(View.INVISIBLE);
        highlightImage3.setVisibility(View.INVISIBLE);
        highlightImage4.setVisibility(View.INVISIBLE);
        
        showDialog(0); // only needed for the syncAchievements
        
        // A submit button is made visible here only when the local score wins. Otherwise it keeps
        // the visibility set in the layout.
        if (isBetterScore(leaderboardIds[0], parseScore(MainActivity.playerStats.leaderboard1Score), true)) {
    		scoreButton1.setVisibility(View.VISIBLE);            	
        }
        
        if (isBetterScore(leaderboardIds[1], (int)MainActivity.playerStats.leaderboard2Score, false)) {
    		scoreButton2.setVisibility(View.VISIBLE);            	
        }
        
        if (isBetterScore(leaderboardIds[2], (int)MainActivity.playerStats.leaderboard3Score, true)) {
    		scoreButton3.setVisibility(View.VISIBLE);            	
        }
        
        // Runs after showDialog(0), so dismissDialog(0) in the callback finds a dialog.
        syncAchievements(false);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the cancelable loading alert. Any other id goes to the superclass.
		if (id == 0) {
			return new AlertDialog.Builder(this)
			.setMessage(R.string.alert_loading)
			.setCancelable(true)
			.create();
		}

		return super.onCreateDialog(id);
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menusubmit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.rename:
			{
				// Checked in order: not logged in (empty nickname), name already matches, and
				// nickname already used in one of the ten player slots.
				if (FeintActivity.getNickname().length() == 0)
				{
					Toast.makeText(context, context.getResources().getString(R.string.notloged), Toast.LENGTH_LONG).show();
					break;
				}
				
				if (FeintActivity.getNickname().equals(MainActivity.playerName))
				{
					Toast.makeText(context, context.getResources().getString(R.string.samename), Toast.LENGTH_LONG).show();
					break;
				}
				
			    // Slots are stored under "player0" to "player9", and each defaults to "player "
			    // plus its index.
			    for (int i = 0; i < 10; i++)
			    {
			    	playerNames[i] = prefs.getString("player" + i, "player " + i);
			    }
				
				if (hasPlayerName(FeintActivity.getNickname()) == true)
				{
					Toast.makeText(context, context.getResources().getString(R.string.nameexists), Toast.LENGTH_LONG).show();
					break;
				}
				
			    prefsEditor = prefs.edit();
	    		// Only the slot of MainActivity.currentPlayer is overwritten. commit writes
	    		// synchronously before playerName is updated.
	    		prefsEditor.putString("player" + MainActivity.currentPlayer, FeintActivity.getNickname());
			    prefsEditor.commit();
			    
			    MainActivity.playerName = FeintActivity.getNickname();
			    Toast.makeText(context, context.getResources().getString(R.string.done), Toast.LENGTH_LONG).show();
			    warningText.setVisibility(View.INVISIBLE);
				break;
			}
		}
		// Every path, including the early breaks, reaches the superclass call.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs after onCreate and on every return to this screen, so the warning follows any
		// rename done elsewhere.
		if (FeintActivity.getNickname().equals(MainActivity.playerName) == false)
		{
			warningText.setVisibility(View.VISIBLE);
		}
		else
		{
			warningText.setVisibility(View.INVISIBLE);
		}
	}
}
