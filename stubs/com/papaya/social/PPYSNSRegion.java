/*
 * Stand-in for the Papaya social SDK's social network region (com.papaya.social.PPYSNSRegion).
 */
package com.papaya.social;

public enum PPYSNSRegion {
	GLOBAL
}
