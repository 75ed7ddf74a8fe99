/*
 * Preference keys and fallback defaults that the wallpaper engine reads while animating, plus the
 * fixed sway bound.
 */
package com.valvizo.christmaslightslivewallpaper.util;

/**
 * Preference keys and their defaults, and the fixed bound MAX_SWAY.
 */
public class LightConstants {

	public static final String PREF_LIGHT_AMOUNT = "amount";
	public static final String PREF_LIGHT_SPEED = "speed";
	public static final String PREF_LIGHT_SIZE = "size";
	public static final String PREF_FPS = "fps";

	public static final int DEFAULT_AMOUNT = 12;
	public static final int DEFAULT_SPEED = 18;
	public static final int DEFAULT_SIZE = 25;
	/**
	 * Used as the postDelayed delay in milliseconds between frames.
	 */
	public static final int DEFAULT_FPS = 30;
	public static final int MAX_SWAY = 4;

}
