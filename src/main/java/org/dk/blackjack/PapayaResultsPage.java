/*
 * Shows the result of an upgrade attempt and, on success, can back up the game database to
 * external storage before closing the activity that hosts the page. The constructor copies the
 * outcome from the PapayaUpgradeActivity singleton, and setupLayout builds a column of title,
 * message, detail, an optional backup check box and an OK button. Pressing OK either closes the
 * host straight away or starts BackupTask. BackupTask replaces the branch values in the database
 * with generic ones, copies the database file, puts the saved values back, and then closes the
 * host. The mode field picks which activity singleton is the host.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.dk.ubj.paypal.QAPage;

public class PapayaResultsPage extends QAPage implements View.OnClickListener {

    private Button okButton; 
    private CheckBox backupCheckBox;
    private TextView titleView;
    private TextView messageView;
    private TextView detailView;
    /**
     * Holds the branch values read from the database while the backup copy carries generic ones;
     * index i is branch i, 0 to 9.
     */
    private String[] savedResults = new String[10];
    	
    private boolean passed;
    private String titleText;
    private String detailText;
    private String messageText;
    /**
     * Read by closeHostActivity and getHostActivity to choose which activity singleton to use.
     */
    private int mode = 0;  // 0 = hosted by PapayaUpgradeActivity, otherwise by UpgradeActivity
    
    public PapayaResultsPage(Context context) {
        super(context);
        
        // Needs the PapayaUpgradeActivity singleton to exist and hold its results, and these
        // fields must be set before setupLayout reads them.
        passed = PapayaUpgradeActivity.getInstance().succeeded;
        titleText = PapayaUpgradeActivity.getInstance().resultTitle;
        detailText = PapayaUpgradeActivity.getInstance().resultDetail;
        messageText = PapayaUpgradeActivity.getInstance().resultMessage;   
        setupLayout(context);
    }
    
    public PapayaResultsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        // This constructor loads no results, so passed stays false and the texts stay null: the
        // title is red and no backup check box is built.
        setupLayout(context);
    }

    private void closeHostActivity() {
    	if (mode == 0) {
    		PapayaUpgradeActivity.getInstance().finish();
    	} else {
    		UpgradeActivity.getInstance().finish();
    	}
    }
    
    private void setupLayout(Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        body.setPadding(5, 10, 5, 10);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        
        titleView = new TextView(context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding(0, 5, 0, 5);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(30);
        // Green title for a success, red for a failure.
        if (passed) {
        	titleView.setTextColor(Color.argb(255, 10, 234, 10));
        } else {
        	titleView.setTextColor(Color.argb(255, 234, 10, 10));
        }
        titleView.setText(titleText);
        body.addView(titleView);

        messageView = new TextView(context);
        messageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, 5, 0, 5);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextSize(20);
        messageView.setText(messageText);
        body.addView(messageView);
        
        detailView = new TextView(context);
        detailView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detailView.setPadding(0, 5, 0, 15);
        detailView.setGravity(Gravity.CENTER_HORIZONTAL);
        detailView.setTextSize(14);
        detailView.setText(detailText);
        body.addView(detailView);
        
        
        // The check box exists only on success; onClick relies on this by testing passed before
        // reading it.
        if (passed) {
        	backupCheckBox = new CheckBox(context);
        	backupCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.WRAP_CONTENT, 
        			LinearLayout.LayoutParams.WRAP_CONTENT));
        	backupCheckBox.setChecked(true);
        	backupCheckBox.setText(getResources().getString(R.string.bkpr));
        	body.addView(backupCheckBox);
        }
       
        okButton = new Button(context);
        okButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        okButton.setText("OK");
        okButton.setMinWidth(150);
        okButton.setOnClickListener(this);
        body.addView(okButton);
        
        addView(body);
    }
    
	/**
	 * Posts to the host's UI thread because backupDatabase calls this from the task's background
	 * thread.
	 */
	private void showToast(final String message) {
        getHostActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getHostActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
	}
    
    private Activity getHostActivity() {
    	if (mode == 0) {
    		return PapayaUpgradeActivity.getInstance();
    	} else {
    		return UpgradeActivity.getInstance();
    	}       
    }
    
    @Override
    public void onClick(View src) {
    	// The && test skips the check box entirely when passed is false. When the box is ticked
    	// and storage is mounted, BackupTask.onPostExecute closes the host, so this method returns
    	// early. An unmounted card gets a toast and falls through to the close below.
    	if (passed && backupCheckBox.isChecked()) {
    		String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
            	MainActivity.restorePlayers();
        		new BackupTask().execute();
        		// the task closes the host activity when it is done
        		return;
            } else {
            	showToast(getResources().getString(R.string.sd));
            }
    	}
    	
    	closeHostActivity();
    }
    
    
    /**
     * Runs backupDatabase off the UI thread, with a progress dialog shown before it and a result
     * toast after it. The host is closed whatever the result.
     */
    public final class BackupTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Built when onClick constructs the task, which happens on the UI thread.
         */
        private final ProgressDialog dialog = new ProgressDialog(getHostActivity());
    	private PapayaResultsPage page = PapayaResultsPage.this;
    	
    	@Override
    	protected final void onPreExecute() {
    		this.dialog.setMessage(page.getResources().getString(R.string.bkp));
    		this.dialog.show();            
    	}
    	
    	@Override
    	public final Object doInBackground(final Object... args) {
    		return backupDatabase();
    	}
    	   	
    	@Override
    	protected final void onPostExecute(final Object result) {
    	    // doInBackground always returns the Boolean from backupDatabase, so this cast holds.
    	    boolean success = ((Boolean) result).booleanValue();
    		if (this.dialog.isShowing()) {
    			this.dialog.dismiss();
    		}
    		
    		if (success) {
    			Toast.makeText(page.getHostActivity(), page.getResources().getString(R.string.bkps), Toast.LENGTH_LONG).show();
    		} else {
    			Toast.makeText(page.getHostActivity(), page.getResources().getString(R.string.bkpf), Toast.LENGTH_LONG).show();
    		}
    		
    		page.closeHostActivity();
    	}
    	
    	private Boolean backupDatabase() {
        	// databasePath is joined to the name without a separator, so it must already end with
        	// one.
        	File dbFile = new File(DataStorageActivity.databasePath + "UBJ3D.db");

        	// Returns before the database or the backup folder is touched.
        	if (!dbFile.exists()) {
        		// No database!
        		showToast(page.getResources().getString(R.string.nodb));
        		return false;
        	}

        	// The backup file is saved in the backup folder with a filename identical to that of the database
        	File dbDir = new File(Environment.getExternalStorageDirectory(), DataStorageActivity.backupFolderName);

        	if (!dbDir.exists()) {
        		dbDir.mkdirs();
        	}

        	File genBackup = new File(dbDir, dbFile.getName());

        	// Save the stored values, then overwrite them with generic ones for the backup
        	
        	MainActivity.openDatabase();
        	Cursor cursor = MainActivity.database.getBranches(); 
        	// Copies the first column of each row into savedResults by position. The array has
        	// room for ten rows, so the branches table must hold no more than that.
        	cursor.moveToFirst();
        	int numResults = cursor.getCount();
    
        	for (int i = 0; i < numResults; i++) {
        		savedResults[i] = cursor.getString(0);
        		cursor.moveToNext();
        	}

        	cursor.close();
        	MainActivity.database.close();

        	MainActivity.openDatabase();
        	// Gives every branch the same generic value, encryptInt(1000, "BR", i), so the copied
        	// file holds these values instead of the player's.
        	for (int i = 0; i < 10; i++) {
        		MainActivity.database.setBranch(i, MainActivity.encryptInt(1000, "BR", i));
        	}
        	MainActivity.database.close();
        	boolean backupSucceeded;

        	try {
        		// createNewFile does nothing if the file already exists, and FileOutputStream
        		// truncates it anyway, so an older backup is replaced.
        		genBackup.createNewFile();
        		FileChannel src = new FileInputStream(dbFile).getChannel();
        		FileChannel dst = null;
        		try {
        			dst = new FileOutputStream(genBackup).getChannel();
        			src.transferTo(0, src.size(), dst);
        		} finally {
        			if (src != null) {
        				src.close();
        			}

        			if (dst != null) {
        				dst.close();
        			}
        		}
        		backupSucceeded = true;
        	} catch (Exception ex) {
        		showToast(ex.getMessage());
        		backupSucceeded = false;
        	}

        	// Restore the original values
        	MainActivity.openDatabase();
        	// Writes back all ten slots from savedResults, whether or not the copy succeeded. The
        	// live database then holds its values from before the backup.
        	for (int i = 0; i < 10; i++) {
        		MainActivity.database.setBranch(i, savedResults[i]);
        	}
        	MainActivity.database.close();

        	return backupSucceeded;
        }
    }
}
