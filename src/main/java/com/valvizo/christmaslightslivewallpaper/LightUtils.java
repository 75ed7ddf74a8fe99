package com.valvizo.christmaslightslivewallpaper;

import android.app.Activity;

/**
 * Holds the selected theme and closes the activity so it can be recreated.
 */
public class LightUtils {

	public static final int THEME_DEFAULT = 0;
	public static final int THEME_HOLO = 1;
	public static final int THEME_MATERIAL_HOLO = 2;

	private static int amountTheme;

	public static void changeToTheme(Activity activity, int theme) {
		amountTheme = theme;

		// Finishing the activity lets it restart with the new theme value.
		activity.finish();

	}

}
