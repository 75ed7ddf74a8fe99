/*
 * Checks on a set-up Robolectric activity that changeToTheme finishes the activity it is given and
 * starts a new activity of the same class.
 */
package com.valvizo.christmaslightslivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightUtilsTest {

	@Test
	public void changeToThemeFinishesAndRestartsTheActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LightUtils.changeToTheme(activity, LightUtils.THEME_HOLO);
		assertTrue(activity.isFinishing());
		// The shadow records the last started intent, and its component names the class being
		// relaunched.
		assertEquals(Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
