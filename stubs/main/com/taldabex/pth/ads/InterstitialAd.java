/*
 * Stand-in for an ad network's interstitial ad, which shows no ad here.
 */
package com.taldabex.pth.ads;

import android.content.Context;

public class InterstitialAd {

	/** Takes the ad request of the given screen and shows nothing. */
	public static void load(Context context) {
	}
}
