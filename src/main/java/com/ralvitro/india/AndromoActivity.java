/*
 * Gives every screen the same start-up. onCreate has the subclass set its layout, then turns on
 * the action bar's up arrow only when isParentReachable holds. onPostCreate, which runs after the
 * subclass's own onCreate, resolves the theme's toolbar colour and a contrasting colour and passes
 * both to onToolbarSwatchReady. Pressing up finishes the screen rather than starting a parent
 * screen. It is handled only while isParentReachable holds; otherwise it falls through to the
 * default handling.
 */
package com.ralvitro.india;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets their layout, the action bar and up navigation, and hands them the
 * toolbar colours of the theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	public static class NavigationHelper {

		/**
		 * True when the screen's parent classes name a class other than the screen itself. The
		 * navigation style ("material") does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// A screen that lists only its own class name, or no names at all, gets false, so its
			// up arrow stays hidden. One entry naming any other class is enough for true.
			for (String className : activity.getParentClassNamesArray()) {
				if (!className.equals(activity.getClass().getName())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Sets the screen's layout; called once from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Class names of the screens this one can go up to; NavigationHelper compares them with this
	 * class's own name.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Called once the toolbar colour and the colour for the controls on it are known.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int controlsColor);

	/**
	 * Ads loaded after the screen shows; the base loads none.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// This is the same check onOptionsItemSelected uses, so the arrow is shown only where
			// pressing it is handled.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The colours are handed on after the screen's own onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar_theme attribute is first resolved to a style id, and the colour is then read
		// from that style.
		int toolbarColor = ThemeUtils.getToolbarColor(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
		onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The screens have filled the menu when they call this; it lets the menu show. The flag (the
	 * screens pass false) is not used.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only while up is shown; otherwise it goes to the superclass.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
