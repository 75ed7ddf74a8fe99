package com.valvizo.christmaslightslivewallpaper;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the selected theme and closes the activity and starts it again so it is recreated.
 */
public class LightUtils {

	public static final int THEME_DEFAULT = 0;
	public static final int THEME_HOLO = 1;
	public static final int THEME_MATERIAL_HOLO = 2;

	private static int selectedTheme;

	public static void changeToTheme(Activity activity, int theme) {
		selectedTheme = theme;

		// Finishing the activity and starting it again restarts it with the new theme value.
		activity.finish();
		activity.startActivity(new Intent(activity, activity.getClass()));

	}

}
