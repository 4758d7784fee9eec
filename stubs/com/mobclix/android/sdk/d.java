/*
 * Stand-in for the Mobclix ad SDK's banner view (com.mobclix.android.sdk.d, obfuscated name). No ad
 * network is reached: once a listener is set, the banner reports that no ad loaded (p.b), on the
 * main thread as the SDK's answer would arrive.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class d extends View {
	public d(Context context) {
		super(context);
	}

	/** Sets the listener and asks for an ad. */
	public void a(final p listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.b(d.this);
			}
		});
	}
}
