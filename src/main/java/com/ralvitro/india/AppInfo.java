/*
 * Static helpers that read values from the application's own manifest entry; the private
 * constructor keeps the class from being instantiated.
 */
package com.ralvitro.india;

import android.content.Context;

public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The resource id of the application's theme.
	 */
	public static int getColorThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The app's label, the name a share text uses when it has nothing else to name.
	 */
	public static String getShareName(Context context, int colorThemeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
