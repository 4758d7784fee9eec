/*
 * Stand-in for the Papaya social SDK's entrance banner (com.papaya.social.PPYEntranceView): a line
 * that names the logged-in account.
 */
package com.papaya.social;

import android.content.Context;
import android.widget.TextView;

public class PPYEntranceView extends TextView {
	public PPYEntranceView(Context context) {
		super(context);
		setText("Papaya: " + PPYSession.getInstance().getNickname());
	}
}
