/*
 * Static ad calls with empty bodies and a private constructor, so screens call them with no
 * effect.
 */
package com.ralvitro.india;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is outside this app: it shows no ad and the ad layout stays
 * empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void onActivityRestart() {
	}
}
