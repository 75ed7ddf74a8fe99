/*
 * Runs the wallpaper service under Robolectric. start() brings one engine to a visible 480x800
 * surface, and frame() runs one main-looper task and collects the circles drawn on the shadow
 * canvas. The tests check the manifest registration, light count changes toward the amount
 * preference, per-frame movement and delay, orientation backgrounds, touch, restarting after a
 * height change, and receiver cleanup. start() sets the shared engine and canvas fields, so each
 * test calls it before frame().
 */
package com.valvizo.christmaslightslivewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valvizo.christmaslightslivewallpaper.util.LightConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the wallpaper as Android does: the engine is created, its surface comes up, is sized and
 * shown, and the main looper runs its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ChristmasLightsTest {

	/**
	 * Tests write preferences through this same application context so that the engine sees their
	 * values.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private WallpaperService.Engine engine;
	private Canvas canvas;

	/**
	 * Each call returns a fresh editor, and nothing is stored until commit(), so tests commit
	 * before the frame that must see the change.
	 */
	private SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	// creates an engine, brings its 480x800 surface up, shows it and runs the first frame
	private void start(WallpaperService service) {
		engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true); // the surface is up
		// frame() reads the shadow of this canvas object, so the engine's later draws must land on
		// it for the circle counts to mean anything.
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// idle() runs only tasks already due. The later frames are posted with a delay, so they
		// stay queued for frame().
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() {
		start(Robolectric.setupService(ChristmasLights.class));
	}

	// runs the next frame, if one is scheduled, and returns the lights it drew
	private List<CirclePaintHistoryEvent> frame() {
		// Clearing the history first leaves only the circles of this single task in the list.
		shadowOf(canvas).resetCanvasHistory();
		// runOneTask moves the paused looper's clock forward to the next task, so uptime advances
		// by the frame delay.
		shadowOf(Looper.getMainLooper()).runOneTask();
		List<CirclePaintHistoryEvent> circles = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
			circles.add(shadowOf(canvas).getDrawnCircle(i));
		}
		return circles;
	}

	@Test
	public void startsFromItsRegistration() throws Exception {
		// Resolving by the wallpaper intent checks the manifest entry rather than the class
		// itself.
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		String name = found.get(0).serviceInfo.name;
		assertEquals(ChristmasLights.class.getName(), name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		assertEquals(name, new WallpaperInfo(context, found.get(0)).getServiceName());

		// The class is loaded by the name the manifest gives, so a name that matches no wallpaper
		// service fails here.
		WallpaperService service = Robolectric.setupService(
				Class.forName(name).asSubclass(WallpaperService.class));
		assertNotSame(service.onCreateEngine(), service.onCreateEngine());
		start(service);
		// Counting starts at 2 because start() already drew frame 1. Every later frame must draw
		// at least one light.
		for (int i = 2; i <= 4; i++) {
			StringBuilder drawn = new StringBuilder("frame " + i + ": ");
			for (CirclePaintHistoryEvent light : frame()) {
				drawn.append(String.format("light (%.0f, %.0f) r%.0f; ", light.centerX,
						light.centerY, light.radius));
			}
			assertTrue(drawn.toString().contains("light"));
			System.out.println(drawn + "over " + shadowOf(canvas).getDescription());
		}
	}

	@Test
	public void growsAndShrinksToTheAmountAndStopsWhileHidden() {
		start();
		// After start(), each frame adds one light: the first frame() draws 3, the next draws 4,
		// and so on up to DEFAULT_AMOUNT, where the count stops growing.
		for (int lights = 3; lights <= LightConstants.DEFAULT_AMOUNT; lights++) {
			assertEquals(lights, frame().size());
		}
		assertEquals(LightConstants.DEFAULT_AMOUNT, frame().size());
		// The shadow canvas names drawn bitmaps by resource, so this shows the background came
		// from a resource.
		assertTrue(shadowOf(canvas).getDescription().startsWith("Bitmap for resource"));

		preferences().putInt(LightConstants.PREF_LIGHT_AMOUNT, 3).commit();
		// Lowering the amount to 3 removes one light per frame, not all of them at once.
		for (int lights = LightConstants.DEFAULT_AMOUNT - 1; lights >= 3; lights--) {
			assertEquals(lights, frame().size());
		}
		assertEquals(3, frame().size());

		engine.onVisibilityChanged(false);
		// While hidden, a frame draws no lights. Once shown again, drawing resumes at the lowered
		// amount of 3.
		assertEquals(0, frame().size());
		engine.onVisibilityChanged(true);
		assertEquals(3, frame().size());
		assertEquals(3, frame().size());
	}

	@Test
	public void lightsFallBySpeedSwayWithinBoundAndWaitTheDelay() {
		// These values give easy numbers to check: each light moves exactly 1 px down per frame
		// with radius 1. The value stored under PREF_FPS is checked as the gap between frames in
		// milliseconds, here 100.
		preferences().putInt(LightConstants.PREF_LIGHT_SPEED, 1)
				.putInt(LightConstants.PREF_LIGHT_SIZE, 1)
				.putInt(LightConstants.PREF_FPS, 100).commit();
		start();
		List<CirclePaintHistoryEvent> before = frame();
		long time = SystemClock.uptimeMillis();
		List<CirclePaintHistoryEvent> after = frame();
		assertEquals(100, SystemClock.uptimeMillis() - time);
		// Lights are matched by index, which relies on the draw order staying the same between
		// frames.
		for (int i = 0; i < before.size(); i++) {
			assertEquals(1, after.get(i).radius, 0);
			assertEquals(before.get(i).centerY + 1, after.get(i).centerY, 0);
			assertTrue(Math.abs(after.get(i).centerX - before.get(i).centerX)
					< LightConstants.MAX_SWAY);
		}
	}

	@Test
	public void drawsTheBackgroundOfTheOrientation() {
		start();
		// The two arrays pair by index: landscape expects back2 and portrait expects back1. Right
		// after start(), the portrait background is checked.
		String[] qualifiers = { "+land", "+port" };
		String[] backgrounds = { "drawable/back2", "drawable/back1" };
		assertTrue(shadowOf(canvas).getDescription().contains(backgrounds[1]));
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			// The broadcast reaches the engine's configuration receiver, and idle() delivers it
			// before the next frame draws.
			context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
			shadowOf(Looper.getMainLooper()).idle();
			frame();
			assertTrue(shadowOf(canvas).getDescription().contains(backgrounds[i]));
		}
	}

	@Test
	public void touchMovesEachLightBesideTheTouch() {
		start();
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		// FLAG_NOT_TOUCHABLE must be clear in the engine's window flags, or touch events would not
		// reach it.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		frame();
		frame();
		// The touch draws at once without running the looper, so the history is cleared to capture
		// just that draw.
		shadowOf(canvas).resetCanvasHistory();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Light 0 lands exactly on the touch at (100, 200). Light 3 lands at (109, 203), 9 px
		// right and 3 px down, so the placement depends on each light's index.
		assertEquals(100, shadowOf(canvas).getDrawnCircle(0).centerX, 0);
		assertEquals(200, shadowOf(canvas).getDrawnCircle(0).centerY, 0);
		assertEquals(109, shadowOf(canvas).getDrawnCircle(3).centerX, 0);
		assertEquals(203, shadowOf(canvas).getDrawnCircle(3).centerY, 0);
	}

	@Test
	public void lightBelowTheNewHeightRestartsInItsTopThird() {
		start();
		// Shrinking the height to 30 px leaves most lights placed on the 800 px surface below the
		// new bottom edge.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 30);
		List<CirclePaintHistoryEvent> before = frame();
		int restarted = 0;
		// each light falls at least 1 px a frame, so within 40 frames one passes 30 px
		for (int frames = 0; frames < 40; frames++) {
			List<CirclePaintHistoryEvent> after = frame();
			for (int i = 0; i < before.size(); i++) {
				if (before.get(i).centerY > 30) {
					// A light drawn below 30 must next appear above 10, within the top third of
					// the 30 px height.
					assertTrue(after.get(i).centerY < 10);
					restarted++;
				}
			}
			before = after;
		}
		// Requires at least one restart to have been seen, so the loop cannot pass without
		// checking anything.
		assertTrue(restarted > 0);
	}

	@Test
	public void destroyUnregistersTheConfigurationReceiver() {
		start();
		Intent changed = new Intent(Intent.ACTION_CONFIGURATION_CHANGED);
		// start() registers exactly one configuration receiver, and onDestroy must remove it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(changed).size());
		engine.onDestroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(changed).isEmpty());
	}
}
