/*
 * Stand-in for the Mobclix ad SDK's 300 x 50 banner (com.mobclix.android.sdk.MobclixMMABannerXLAdView).
 */
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends d {
	public MobclixMMABannerXLAdView(Context context) {
		super(context);
	}
}
