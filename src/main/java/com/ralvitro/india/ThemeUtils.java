/*
 * Reads colours and resource ids from themes, and derives text and dimmed colours from a
 * background colour.
 */
package com.ralvitro.india;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute refers to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true makes the theme follow references, so an attribute that points at another attribute
		// yields the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The colorPrimary of the given theme, falling back to the app theme's where it sets none.
	 */
	public static int getToolbarColor(Context context, int themeResId) {
		return getColor(context, themeResId, R.attr.colorPrimary);
	}

	public static int resolveColor(Context context, int attr) {
		return getColor(context, 0, attr);
	}

	/**
	 * Black or white, whichever reads better on the given colour.
	 */
	public static int getContrastColor(int background) {
		// Luminance runs from 0 for black to 1 for white. Pure red, about 0.21, gets black text;
		// pure blue, about 0.07, gets white.
		return ColorUtils.calculateLuminance(background) > 0.179 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour blended halfway towards the background.
	 */
	public static int getDimmedColor(int background, int color) {
		// A ratio of 0.5 averages each ARGB channel of the two colours.
		return ColorUtils.blendARGB(color, background, 0.5f);
	}

	private static int getColor(Context context, int styleResId, int attr) {
		// A styleResId of 0 reads from the context's own theme. A colour the theme leaves unset
		// comes back as 0, which is fully transparent.
		TypedArray values = context.obtainStyledAttributes(styleResId, new int[]{attr});
		int color = values.getColor(0, 0);
		// recycle hands the array back for reuse, so values must not be read after this line.
		values.recycle();
		return color;
	}
}
