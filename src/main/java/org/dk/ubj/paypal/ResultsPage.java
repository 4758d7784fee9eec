/*
 * Builds the screen shown after checkout from the title, message, detail and success flag that the
 * payment callbacks left on PayPalActivity, so it must be created after one of them has run.
 * Pressing OK closes the activity. After a successful purchase with backup ticked and external
 * storage mounted, it instead starts a background task that copies the game database to a backup
 * folder and closes the activity itself when done. Before the copy the task rewrites ten branch
 * values in the database, and it writes the saved ones back afterwards.
 */
package org.dk.ubj.paypal;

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

import org.dk.blackjack.DataStorageActivity;
import org.dk.blackjack.MainActivity;
import org.dk.blackjack.R;

public class ResultsPage
        extends QAPage
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView messageView;
    private TextView detailView;
    private Button okButton;
    private CheckBox backupCheckBox;
    /**
     * Holds the branch values read before the backup so they can be written back afterwards; it
     * has ten slots, matching the ten branches that are rewritten, so getBranches must return at
     * most ten rows.
     */
    private String[] savedValues = new String[10];

    public ResultsPage(Context context)
    {
        super(context);
        setupLayout(context);
    }

    public ResultsPage(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setupLayout(context);
    }

    /**
     * Reads the PayPalActivity state once, when the page is built; later changes to it do not
     * update the texts or colours shown here.
     */
    private void setupLayout(Context context)
    {
        LinearLayout linearlayout;
        PayPalActivity payPalActivity = PayPalActivity.getInstance();

        linearlayout = new LinearLayout(context);
        linearlayout.setLayoutParams(new LinearLayout.LayoutParams
                                     (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        linearlayout.setPadding(5, 10, 5, 10);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setGravity(Gravity.CENTER);

        titleView = new TextView(context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams
                                  (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding(0, 5, 0, 5);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(30F);
        if (payPalActivity.succeeded) {
            titleView.setTextColor(Color.argb(255, 10, 234, 10));  // green
        } else {
            titleView.setTextColor(Color.argb(255, 234, 10, 10));  // red
        }
        titleView.setText(payPalActivity.title);
        linearlayout.addView(titleView);
        
        messageView = new TextView(context);
        messageView.setLayoutParams(new LinearLayout.LayoutParams
                                  (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, 5, 0, 5);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextSize(20F);
        messageView.setText(payPalActivity.message);
        linearlayout.addView(messageView);
        
        detailView = new TextView(context);
        detailView.setLayoutParams(new LinearLayout.LayoutParams
                                   (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        detailView.setPadding(0, 5, 0, 15);
        detailView.setGravity(Gravity.CENTER_HORIZONTAL);
        detailView.setTextSize(14F);
        detailView.setText(payPalActivity.detail);
        linearlayout.addView(detailView);

        // The backup checkbox exists only on success; onClick tests succeeded first, so the
        // checkbox is read only while that flag is true.
        if (payPalActivity.succeeded) {
            backupCheckBox = new CheckBox(context);
            backupCheckBox.setLayoutParams(new LinearLayout.LayoutParams
                                           (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            backupCheckBox.setChecked(true);
            backupCheckBox.setText(payPalActivity.getResources().getString(R.string.bkpr));
            linearlayout.addView(backupCheckBox);
        }
        
        okButton = new Button(context);
        okButton.setLayoutParams(new LinearLayout.LayoutParams
                                 (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        okButton.setText("OK");
        okButton.setMinWidth(150);
        okButton.setOnClickListener(this);
        linearlayout.addView(okButton);

        addView(linearlayout);
    }

    /**
     * Posts the toast to the UI thread because it is also called from the backup task's worker
     * thread.
     */
    private void showToast(final String message)
    {
        final PayPalActivity activity = PayPalActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onClick(View view)
    {
        PayPalActivity activity = PayPalActivity.getInstance();
        // With no backup wanted, or with storage not mounted (after a toast), control falls
        // through to finish.
        if (activity.succeeded && backupCheckBox.isChecked()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                MainActivity.restorePlayers();

                BackupTask backupTask = new BackupTask();
                backupTask.execute(new String[0]);  // the task closes the activity once the backup is done
                return;
            }
            else {
                showToast(activity.getResources().getString(R.string.sd));
            }
        }

        activity.finish();
    }

    public final class BackupTask extends AsyncTask {

        private PayPalActivity activity;
        private final ProgressDialog progressDialog;
        private ResultsPage owner;

        /**
         * AsyncTask must be created and executed on the UI thread, as onClick does; the progress
         * dialog is built here on that thread too.
         */
        public BackupTask() {
            owner = ResultsPage.this;
            activity = PayPalActivity.getInstance();
            progressDialog = new ProgressDialog(activity);
        }

        /**
         * Runs on the worker thread and returns false when the database file is missing or the
         * copy throws, true otherwise.
         */
        private Boolean backupDatabase()
        {
            Boolean result;
            File databaseFile = new File((new StringBuilder()).append(DataStorageActivity.databasePath).append("UBJ3D.db").toString());
            if (!databaseFile.exists())
            {
                owner.showToast(activity.getResources().getString(R.string.nodb));
                result = Boolean.valueOf(false);
            } else
            {
                File backupDirectory = new File(Environment.getExternalStorageDirectory(), DataStorageActivity.backupFolderName);
                if (!backupDirectory.exists())
                    backupDirectory.mkdirs();
                File databaseBackup = new File(backupDirectory, databaseFile.getName());
                MainActivity.openDatabase();
                Cursor cursor = MainActivity.database.getBranches();
                // Reads the first column of each row into savedValues by index, before any branch
                // is overwritten.
                cursor.moveToFirst();
                for (int i = 0, n = cursor.getCount(); i < n; i++) {
                    owner.savedValues[i] = cursor.getString(0);
                    cursor.moveToNext();
                }
                cursor.close();
                // The database is closed and reopened between the read and the writes, and closed
                // again before the file is copied.
                MainActivity.database.close();
                MainActivity.openDatabase();
                // Each of the ten branches is set to what encryptInt gives for 1000 and its index,
                // so the copy is taken while these values are in place.
                for (int t = 0; t < 10; t++) {
                    MainActivity.database.setBranch(t, MainActivity.encryptInt(1000, "BR", t));
                }
                MainActivity.database.close();

                boolean backupSucceeded = true;
                try {
                    databaseBackup.createNewFile();
                    // The source channel is opened before the inner try, so if opening the output
                    // fails the finally block still closes it; any exception becomes a toast and a
                    // false result.
                    FileChannel srcChannel = (new FileInputStream(databaseFile)).getChannel();
                    FileChannel dstChannel = null;
                    try {
                        dstChannel = (new FileOutputStream(databaseBackup)).getChannel();
                        // A single transferTo call from offset zero is relied on to copy the whole
                        // file.
                        srcChannel.transferTo(0L, srcChannel.size(), dstChannel);
                    } finally {
                        if (srcChannel != null)
                            srcChannel.close();
                        if (dstChannel != null)
                            dstChannel.close();
                    }
                } catch (Exception exception) {
                    owner.showToast(exception.getMessage());
                    backupSucceeded = false;
                }

                // restore the saved values
                MainActivity.openDatabase();
                // This runs whether or not the copy succeeded; if fewer than ten rows were read,
                // the remaining slots are still null and are written that way.
                for (int t = 0; t < 10; t++) {
                    MainActivity.database.setBranch(t, owner.savedValues[t]);
                }
                MainActivity.database.close();

                result = Boolean.valueOf(backupSucceeded);
            }

            return result;
        }

        /**
         * Ignores its parameters; the Boolean from backupDatabase is passed on to onPostExecute.
         */
        public final Object doInBackground(Object params[])
        {
            return backupDatabase();
        }

        /**
         * Back on the UI thread, dismisses the dialog shown in onPreExecute, reports the outcome
         * and finishes the activity, which is why onClick returns without finishing.
         */
        protected final void onPostExecute(Object obj)
        {
            Boolean succeeded = (Boolean)obj;
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            (succeeded.booleanValue() ? Toast.makeText(activity, activity.getResources().getString(R.string.bkps), Toast.LENGTH_LONG) : Toast.makeText(activity, activity.getResources().getString(R.string.bkpf), Toast.LENGTH_LONG)).show();
            activity.finish();
        }

        protected final void onPreExecute()
        {
            progressDialog.setMessage(activity.getResources().getString(R.string.bkp));
            progressDialog.show();
        }
    }
}
