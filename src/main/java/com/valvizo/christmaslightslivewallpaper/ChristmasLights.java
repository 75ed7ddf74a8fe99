package com.valvizo.christmaslightslivewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valvizo.christmaslightslivewallpaper.util.LightConstants;
import com.valvizo.christmaslightslivewallpaper.util.XmassLight;

import java.util.ArrayList;
import java.util.Random;

/**
 * Live wallpaper service; each call creates a separate LightEngine, so every preview or
 * home-screen instance keeps its own lights and handler.
 */
public class ChristmasLights extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new LightEngine();
	}

	@SuppressWarnings("deprecation")
	private class LightEngine extends Engine {
		private static final String TAG = "MyService";

		private Handler lightHandler; // to run our calls
		private Runnable lightRunnable; // to call our lights class
		private Canvas lightCanvas; // use canvas to redraw
		private SurfaceHolder surfaceHolder;
		private boolean isSurfaceVisible; // is our surface visible?
		private ArrayList<XmassLight> xmassLights;
		private Paint lightPaint;
		private Random lightRandom;

		private int surfaceWidth;
		private int surfaceHeight;

		private XmassLight xmassLight;

		private SharedPreferences preferences;
		private Matrix matrix;
		boolean isPortrait;
		private Bitmap background;
		private boolean isBackgroundLoaded = false;
		Bitmap resizedBitmap;
		boolean isLandscapeBackgroundLoaded = false;

		/*
		 * Listens for configuration changes and records whether the device
		 * is now in portrait or landscape, so the matching background gets
		 * loaded on the next draw.
		 */
		public BroadcastReceiver lightBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						Intent.ACTION_CONFIGURATION_CHANGED)) {
					Log.d(TAG,
							"received->android.intent.action.CONFIGURATION_CHANGED");
					// Handle orientation changes
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						isPortrait = false;
						Log.d(TAG, "Landscape");

					} else {
						isPortrait = true;
						Log.d(TAG, "portrait");

					}
				}
			}
		};

		Context mContext;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			setTouchEventsEnabled(true); // a wallpaper gets touches only once enabled

			// The orientation is read once here because the broadcast receiver only updates it on
			// later configuration changes.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isPortrait = false;
			} else {
				isPortrait = true;
			}

			// preferences
			preferences = PreferenceManager
					.getDefaultSharedPreferences(ChristmasLights.this);

			// runnable to call our lights class
			lightRunnable = new Runnable() {
				@Override
				public void run() {
					makexmassLights();
				}
			};

			// handler that runs the animation loop
			lightHandler = new Handler();

			// get random instance
			lightRandom = new Random();

			// create the lights
			xmassLights = new ArrayList<XmassLight>();

			lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			lightPaint.setColor(Color.WHITE);

			// identity matrix used when drawing the background
			matrix = new Matrix();

			Log.d(TAG, "onCreate");

			/*
			 * Registering our receiver to get notified of configuration
			 * changes
			 */
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			// The receiver is registered on the service context, and onDestroy unregisters it
			// through mContext, which is the same object.
			registerReceiver(lightBroadcastReceiver, filter);

			mContext = ChristmasLights.this;

			/*
			 * getting size of the surface from the canvas, falling back to
			 * 320x480 when no canvas is available
			 */
			try {

				// Locking the canvas can return null before the surface is ready; the 320x480
				// fallback keeps initxmassLight from calling nextInt on zero, which would throw.
				lightCanvas = surfaceHolder.lockCanvas();
				if (lightCanvas != null) {
					surfaceWidth = lightCanvas.getWidth();
					surfaceHeight = lightCanvas.getHeight();
				} else {
					surfaceWidth = 320;
					surfaceHeight = 480;
				}
			} finally {
				if (lightCanvas != null)
					surfaceHolder.unlockCanvasAndPost(lightCanvas);
			}

		}

		/*
		 * to unregister receiver onDestroy
		 */
		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy");

			mContext.unregisterReceiver(lightBroadcastReceiver);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			isSurfaceVisible = visible;
			if (isSurfaceVisible) {
				// Posting while visible starts the loop; makexmassLights then reschedules itself
				// until visibility drops.
				lightHandler.post(lightRunnable); // call to our runnable with
													// animation
			} else {
				lightHandler.removeCallbacks(lightRunnable); // or stop the
																// runnable
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			isSurfaceVisible = false; // surface is not visible
			lightHandler.removeCallbacks(lightRunnable); // stop the animation
															// loop
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			surfaceWidth = width;
			surfaceHeight = height;
			// A resize posts another frame, and makexmassLights removes pending callbacks first,
			// so at most one frame stays queued.
			lightHandler.post(lightRunnable);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {

			int currentX = (int) event.getX();
			int currentY = (int) event.getY();
			Canvas canvas = null;

			/*
			 * moves all lights to the touch point, spread out by their index
			 */

			SurfaceHolder holder = getSurfaceHolder();

			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// Light i moves to the touch point offset by i*i horizontally and i
					// vertically, so light 3 lands 9 px right and 3 px below the touch.
					for (int i = 0; i < xmassLights.size(); i++) {

						xmassLights.get(i).setPosX(currentX + (i * i));
						xmassLights.get(i).setPosY(currentY + i);

					}
					drawxmassLights(canvas); // the posted buffer shows the moved lights
				}
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);

				super.onTouchEvent(event);
			}
		}

		/*
		 * function to make lights, adds or removes one light per frame until
		 * the list matches the configured amount, then draws and reschedules
		 */
		private void makexmassLights() {

			surfaceHolder = getSurfaceHolder();
			lightCanvas = null;
			try {
				lightCanvas = surfaceHolder.lockCanvas();
				if (lightCanvas != null) {

					// An empty list gets one light up front; the resize step below can then add a
					// second one in the same frame.
					if (xmassLights.size() == 0) {

						xmassLight = new XmassLight();
						initxmassLight(xmassLight);
						xmassLights.add(xmassLight);
					}

					int xmassLightsCount = preferences.getInt(
							LightConstants.PREF_LIGHT_AMOUNT,
							LightConstants.DEFAULT_AMOUNT);
					// At most one light is added or removed per frame, so a change from 12 to 20
					// takes eight frames to reach.
					if (xmassLights.size() > xmassLightsCount) {
						xmassLights.remove(xmassLights.size() - 1);
					} else if (xmassLights.size() < xmassLightsCount) {
						xmassLight = new XmassLight();
						initxmassLight(xmassLight);
						xmassLights.add(xmassLight);
					}

					drawxmassLights(lightCanvas); // time to draw lights
				}
			} finally {
				if (lightCanvas != null)
					surfaceHolder.unlockCanvasAndPost(lightCanvas);
			}

			// This removes any duplicate post from onVisibilityChanged or onSurfaceChanged so that
			// two loops never run together.
			lightHandler.removeCallbacks(lightRunnable); // drop pending calls

			// schedule the next frame while visible
			if (isSurfaceVisible) {
				// The "fps" value is passed as a delay in milliseconds, so the default of 30 means
				// about 33 frames per second rather than 30.
				lightHandler
						.postDelayed(
								lightRunnable, // loop recursion
								preferences.getInt(LightConstants.PREF_FPS,
										LightConstants.DEFAULT_FPS));
			}
		}

		private void loadBitmap(Bitmap background2) {
		}

		// draws the background and the lights, then moves the lights
		private void drawxmassLights(Canvas canvas) {

			Paint paint = new Paint();

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Background and rectangles are sized to the display, while light recycling uses the
			// surface height; the two can differ.
			int height = display.getHeight(); // deprecated
			int width = display.getWidth(); // deprecated

			Rect rect = new Rect(0, 0, width, height);

			RectF r = new RectF(0, 0, width, height);

			paint.setFilterBitmap(true);
			paint.setAntiAlias(false);

			if (isPortrait) {
				if (!isBackgroundLoaded) {

					background = null;
					BitmapFactory.Options options = new BitmapFactory.Options();

					// This bounds-only decode returns null and only fills options; the real decode
					// follows with inSampleSize 3, which cuts each side to a third.
					options.inJustDecodeBounds = true;
					background = BitmapFactory.decodeResource(
							getResources(), R.drawable.back1, options);
					options.inJustDecodeBounds = false;

					options.inSampleSize = 3;
					background = BitmapFactory.decodeResource(
							getResources(), R.drawable.back1, options);

					resizedBitmap = Bitmap.createScaledBitmap(background,
							width, height, false);
					// The scaled copy is kept in resizedBitmap, so the decoded source is recycled
					// right away.
					background.recycle();
					isBackgroundLoaded = true;
					// Clearing the other orientation's flag makes a later rotation reload its own
					// background.
					isLandscapeBackgroundLoaded = false;

				}
			}

			if (!isPortrait) {
				if (!isLandscapeBackgroundLoaded) {

					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inJustDecodeBounds = true;
					background = BitmapFactory.decodeResource(
							getResources(), R.drawable.back2, options);
					options.inJustDecodeBounds = false;

					options.inSampleSize = 3;
					background = BitmapFactory.decodeResource(
							getResources(), R.drawable.back2, options);

					resizedBitmap = Bitmap.createScaledBitmap(background,
							width, height, false);
					background.recycle();
					isLandscapeBackgroundLoaded = true;
					isBackgroundLoaded = false;
				}
			}

			// Exactly one flag is set once a bitmap has loaded, so after the first frame
			// resizedBitmap is always drawn.
			if (isBackgroundLoaded || isLandscapeBackgroundLoaded) {

				// Draw the background bitmap
				canvas.drawBitmap(resizedBitmap, matrix, null);

			} else {

				background = null;
			}

			for (XmassLight alight : xmassLights) {

				// A random red and green with no blue gives warm flicker each frame; the alpha set
				// here is then replaced by the light's own transparency.
				lightPaint.setColor(Color.argb(254, lightRandom.nextInt(254),
						lightRandom.nextInt(200), 0));
				lightPaint.setAlpha(alight.getTransparency());

				canvas.drawCircle(alight.getPosX(), alight.getPosY(),
						alight.getSize(), lightPaint);

				// A light below the surface bottom is reset to a random spot in the top third
				// instead of being removed.
				if (alight.getPosY() > surfaceHeight) {
					initxmassLight(alight);
				} else {
					if (lightRandom.nextBoolean()) {
						// getSway is at least 1 from initxmassLight, so nextInt never receives
						// zero.
						alight.setPosX(alight.getPosX()
								+ lightRandom.nextInt(alight.getSway()));
					} else {
						alight.setPosX(alight.getPosX()
								- lightRandom.nextInt(alight.getSway()));
					}

					alight.setPosY(alight.getPosY() + alight.getSpeed());
				}

			}

		}

		private void initxmassLight(XmassLight light) {

			light.setPosX(lightRandom.nextInt(surfaceWidth) + 1);
			// This throws if surfaceHeight is below 3, because nextInt needs a positive bound.
			light.setPosY(lightRandom.nextInt(surfaceHeight / 3));

			// Preference values act as exclusive upper bounds; the +1 makes the range 1..N, so the
			// default speed is 1 to 18 px per frame.
			light.setSpeed(lightRandom.nextInt(preferences.getInt(
					LightConstants.PREF_LIGHT_SPEED,
					LightConstants.DEFAULT_SPEED)) + 1);

			light.setSize(lightRandom.nextInt(preferences.getInt(
					LightConstants.PREF_LIGHT_SIZE,
					LightConstants.DEFAULT_SIZE)) + 1);

			// Alpha ranges from 1 to 254, so a light is never fully transparent or fully opaque.
			light.setTransparency(lightRandom.nextInt(254) + 1);

			light.setSway(lightRandom
					.nextInt(LightConstants.MAX_SWAY) + 1);
		}

	}

}
