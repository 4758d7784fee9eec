/*
 * Stand-in for the Mobclix ad SDK's banner listener (com.mobclix.android.sdk.p, obfuscated name).
 */
package com.mobclix.android.sdk;

public interface p {
	/** An ad loaded into the banner. */
	void a(d banner);

	/** No ad loaded. */
	void b(d banner);
}
