/*
 * Stand-in for the Papaya social SDK's newsfeed post dialog (com.papaya.social.PPYPostNewsfeedDialog):
 * shows the text to post; with no network, posting only closes it.
 */
package com.papaya.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PPYPostNewsfeedDialog extends AlertDialog {
	public PPYPostNewsfeedDialog(Context context, String text) {
		super(context);
		setMessage(text);
		setButton(DialogInterface.BUTTON_POSITIVE, "Post", (DialogInterface.OnClickListener) null);
	}
}
