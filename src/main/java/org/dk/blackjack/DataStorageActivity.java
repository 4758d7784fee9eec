/*
 * Backs up and restores the UBJ3D.db results database between the app's database folder and a
 * ubj3data folder on external storage. Both buttons share onClick, which first requires mounted
 * external storage. Backup is full-version only and runs BackupTask off the UI thread. Restore
 * runs restoreDatabase directly on the UI thread. Before the file is copied out, the ten branch
 * slot names in the database are replaced with encrypted values, and afterwards they are written
 * back from the slotNames array. Restore keeps a UBJ3D.db2 snapshot of the live database so that a
 * failed copy can be rolled back, then hands the restored data to MainActivity to migrate and
 * reload.
 */
package org.dk.blackjack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DataStorageActivity extends Activity implements View.OnClickListener {
	private Button backupButton;
	private Button restoreButton;
	private Context context;
	/**
	 * Holds the branch names read by loadSlots, so that saveSlots(false) can put them back after
	 * the encrypted copy. Its size of ten matches the loop in saveSlots.
	 */
	private String[] slotNames = new String[10];	

	/**
	 * Both backup and restore build the UBJ3D.db path by appending the file name to this folder
	 * path.
	 */
	public static String databasePath = "/data/data/org.dk.ubj/databases/";
	public static String backupFolderName = "ubj3data";

	/**************************************************************************
	* Function: showToast
	* Shows a toast on the UI thread.
	***************************************************************************/
	private void showToast(final String msg) {
		// Posting to the UI thread lets BackupTask's background copy report errors through this
		// method.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**************************************************************************
	* Function: restoreDatabase
	* Restores a backup of the results database, from the SD card. The restored
	* database will overwrite the present results database.
	***************************************************************************/
	private boolean restoreDatabase() {
		boolean ok = false;
		final ProgressDialog myProgressDialog = new ProgressDialog(context);
		File currentDB = new File(databasePath + "UBJ3D.db");

		/* Copy current results db to a temp db in case we fail */
		String dbNameTemp = "UBJ3D.db" + "2";
		// The snapshot sits next to the live file as UBJ3D.db2 and is only read back in the
		// rollback branch below.
		File tempDB = new File(databasePath + dbNameTemp);

		File backupDB = new File(Environment.getExternalStorageDirectory() + "/" + backupFolderName + "/", "UBJ3D.db");
		// With no backup file nothing is copied or overwritten. The buttons that onClick may have
		// disabled are re-enabled, and false is returned before any dialog appears.
		if (!backupDB.exists()) {
			showToast(this.context.getResources().getString(R.string.nodb));
			enableButtons();
			return ok;
		} 

		myProgressDialog.setMessage(this.context.getResources().getString(R.string.rst));
		myProgressDialog.show();
		
		/* Create the temp backup as the current db in case we have to restore it */
		try {
			// A failure here is only toasted; the restore continues regardless.
			tempDB.createNewFile();
			copyFile(currentDB, tempDB);
		} catch (Exception e1) {
			showToast(e1.getMessage());
		}

		try {
			currentDB.createNewFile();
			// copyFile reports failure by returning false rather than throwing, so a failed copy
			// normally takes the rollback branch below and not this catch.
			ok = copyFile(backupDB, currentDB);
		} catch (Exception e) {
			showToast(e.getMessage());
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
			enableButtons();
			return false;
		}
		
		if (myProgressDialog.isShowing())
			myProgressDialog.dismiss();
		
		// On success the data is migrated first and then saved to preferences. The license check
		// runs only if that save succeeds; otherwise MainActivity.dataError is set. The activity
		// closes either way.
		if (ok) {
			showToast(this.context.getResources().getString(R.string.rsts));
			
			MainActivity.migrateData(); 
			
			if (MainActivity.savePlayersToPrefs()) { 
				MainActivity.checkLicense();
			} else {
				MainActivity.dataError = true;
			}
			this.finish();
		} else {
			// Rolls back by copying the snapshot over the live database. The result of this copy
			// is not checked.
			copyFile(tempDB, currentDB);
			showToast(this.context.getResources().getString(R.string.rstf));
			enableButtons();
		}

		return ok;
	}

	/**************************************************************************
	* Function: copyFile
	* Copies the source file to the target file.
	***************************************************************************/
	private static boolean copyFile(File src, File dest) {
		// Returns true only when opening both streams and transferTo all ran without an exception.
		// Both channels are closed in finally whatever happens, and close errors are printed
		// rather than changing the result.
		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(src).getChannel();
			destination = new FileOutputStream(dest).getChannel();
			source.transferTo(0, source.size(), destination);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (destination != null) {
					destination.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**************************************************************************
	* Function: enableButtons
	***************************************************************************/
	private void enableButtons() {
		// Undoes onClick's disabling: both buttons become clickable again and get back the opaque
		// yellow text colour (RGB 227, 233, 68) in place of light grey.
		backupButton.setEnabled(true);
		restoreButton.setEnabled(true);
		backupButton.setTextColor(Color.argb(255, 227, 233, 68));
		restoreButton.setTextColor(Color.argb(255, 227, 233, 68));		
	}

	/**************************************************************************
	* Function: onClick
	***************************************************************************/
	@Override
	public void onClick(View v) {
		if (!MainActivity.muted)
			SoundManager.playSound(19);

		String state = Environment.getExternalStorageState();

		// Both actions need mounted external storage. Otherwise only the R.string.sd toast is
		// shown and the buttons keep their state.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (MainActivity.isFullVersion) {
				// Buttons are greyed out only in the full version. They come back through
				// enableButtons or BackupTask.onPostExecute, or stay off when the activity
				// finishes after success.
				backupButton.setEnabled(false);
				backupButton.setTextColor(Color.LTGRAY);
				restoreButton.setEnabled(false);
				restoreButton.setTextColor(Color.LTGRAY);
			}

			// Any click other than backup is treated as restore, so restore runs in the limited
			// version as well.
			if (v == backupButton) {
				if (MainActivity.isFullVersion) {
					// Backup settings updated players info from memory to the db
					MainActivity.restorePlayers(); 
					// The task is created on the UI thread, so its progress dialog is built here
					// with the activity context.
					new BackupTask().execute();
				} else {
					// Show a message that this is a limited version
					showToast(getResources().getString(R.string.only));
				}
			} else {
				restoreDatabase();
			}

		} else {
			// Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
			showToast(context.getResources().getString(R.string.sd));
		}
	}

	/**************************************************************************
	* Function: onCreate
	***************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must be set before any click, because showToast, restoreDatabase and BackupTask's dialog
		// field all dereference it.
		context = this;
		setContentView(R.layout.db);

		backupButton = (Button) findViewById(R.id.dbbackup);
		backupButton.setOnClickListener(this);

		restoreButton = (Button) findViewById(R.id.dbrestore);
		restoreButton.setOnClickListener(this);
	}

	/**************************************************************************
	* Class: BackupTask
	* An asychronous task for making a backup of the results db on an SD card.
	***************************************************************************/
	public final class BackupTask extends AsyncTask<Object, Integer, Boolean> {

		private final ProgressDialog myProgressDialog = new ProgressDialog(context);

		/**
		 * Runs on the background thread. Order matters: names are loaded before they are
		 * overwritten, the file is copied while it holds encrypted values, and the originals are
		 * written back whether or not the copy succeeded.
		 */
		private Boolean copyDatabase() {
			Boolean ok = false;
			File currentDB = new File(databasePath + "UBJ3D.db");

			if (!currentDB.exists()) {
				showToast(context.getResources().getString(R.string.nodb));
				return false;
			}

			/* Set the backup folder in the SD card */
			File myDir = new File(Environment.getExternalStorageDirectory(), backupFolderName);
			if (!myDir.exists()) {
				myDir.mkdirs();
			}		
		
			// The backup keeps the name UBJ3D.db, which is exactly the file restoreDatabase looks
			// for.
			File actualFilePath = new File(myDir, currentDB.getName());
		
			// Load the current slot names from the db into memory
			loadSlots();
			
			// Save in db the branches as encrypted
			saveSlots(true); 
			
			/* Save the encrypted backup db to the SD card */
			try {
				actualFilePath.createNewFile();
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = null;
				// The nested try closes both channels even when transferTo throws. The outer catch
				// then turns the exception into false plus a toast.
				try {
					dst = new FileOutputStream(actualFilePath).getChannel();
					src.transferTo(0, src.size(), dst);
				} finally {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				}
				ok = true;
			} catch (Exception e) {
				ok = false;
				showToast(e.getMessage());
			}

			/* Write the original slot names back into the db */
			saveSlots(false);			
			
			return ok;
		}

		/* Writes either encrypted values or the slot names held in memory
		   into the branches of the db.
		*/ 
		private void saveSlots(boolean encrypt) {
			MainActivity.openDatabase();				
			// In encrypt mode branch i receives MainActivity.encryptInt(1000, "BR", i) for its own
			// index. Otherwise it gets slotNames[i] back. The database is opened and closed around
			// each pass.
			for (int i = 0; i < 10; i++) {
				if (encrypt)
					MainActivity.database.setBranch(i, MainActivity.encryptInt(1000, "BR", i));
				else
					MainActivity.database.setBranch(i, slotNames[i]);
			}
			MainActivity.database.close();
		}

		private void loadSlots() {
			MainActivity.openDatabase();
			Cursor c = MainActivity.database.getBranches();
			c.moveToFirst();

			// Reads one name per row in cursor order. This relies on the branch table having at
			// most ten rows. With fewer rows, the remaining entries keep what they held before,
			// which is null on first use.
			int cnt =  c.getCount();

			for (int i = 0; i < cnt; i++) {
				slotNames[i] = c.getString(0);
				c.moveToNext();
			}

			c.close();
			MainActivity.database.close();
		}
		
		@Override
		protected Boolean doInBackground(Object... arg0) {
			// The Boolean returned here is handed to onPostExecute on the UI thread.
			return copyDatabase();
		}
		
		@Override
		protected void onPostExecute(Boolean ok) {
			if (myProgressDialog.isShowing())
				myProgressDialog.dismiss();

			// After a failure the same state that enableButtons sets is rebuilt inline, and the
			// activity stays open.
			if (ok) {
				Toast.makeText(context, context.getResources().getString(R.string.bkps), Toast.LENGTH_LONG).show();
				// Backup successful, can leave
				finish();
			}
			else {
				Toast.makeText(context, context.getResources().getString(R.string.bkpf), Toast.LENGTH_LONG).show();
				// Backup failed. Can try again though, that's why we don't quit
				backupButton.setEnabled(true);
				restoreButton.setEnabled(true);
				backupButton.setTextColor(Color.argb(255, 227, 233, 68));
				restoreButton.setTextColor(Color.argb(255, 227, 233, 68));
			}
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts; onPostExecute dismisses it.
			myProgressDialog.setMessage(context.getResources().getString(R.string.bkp));
			myProgressDialog.show();
		}
	}
}
