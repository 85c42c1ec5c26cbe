package com.pelnonex.iSmartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.iSmartView.Activities.ArrayAdapters;
import com.pelnonex.iSmartView.Activities.MainFrameActivity;
import com.pelnonex.iSmartView.Activities.PlayerActivity;
import com.pelnonex.iSmartView.Activities.ViewThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.dvr.StandInDvr;

/** Test helpers: runs the app from its start as AppStart does, and stands in for Android's surface. */
public final class AppRun {

	private static final int[] SURFACES = {R.id.SurfaceView_Player_Screen, R.id.SurfaceView_Player_Screen1,
			R.id.SurfaceView_Player_Screen2, R.id.SurfaceView_Player_Screen3};

	private AppRun() {
	}

	/** Starts the app from a new process state: launcher, then the tab screen it opens. */
	public static MainFrameActivity startApp() throws Exception {
		ReflectionHelpers.setStaticField(DataManager.class, "uniqueInstance", null);
		Application app = AppStart.prepareHost();
		AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return (MainFrameActivity) next();
	}

	/** Shows tab i of the tab screen and returns the activity in it. */
	public static Activity tab(MainFrameActivity main, int i) {
		main.getTabHost().setCurrentTab(i);
		ShadowLooper.idleMainLooper();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Launches the activity that the app started last, as Android would; null if none. */
	public static Activity next() throws Exception {
		android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : AppStart.launch(intent);
	}

	/** Runs the activity the app started last, which must be of the type, as Android would; its controller. */
	public static <T extends Activity> ActivityController<T> launchNext(Class<T> type) {
		android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Taps the entry at the position in the DVR list tab and runs the player it starts. */
	public static ActivityController<PlayerActivity> tapDvrEntry(MainFrameActivity main, int position) {
		((ListView) tab(main, MainFrameActivity.PAGE_DVR_LIST).findViewById(R.id.ListView_DVRList)).performItemClick(null, position, position);
		return launchNext(PlayerActivity.class);
	}

	/**
	 * Leaves the activity for good as Android does: it finishes, pauses and stops, its surface (if
	 * a view is given) goes, and it is destroyed. Nothing if it was never run or is destroyed already.
	 */
	public static void closeActivity(ActivityController<? extends Activity> controller, SurfaceView view, SurfaceHolder holder) {
		if (controller == null || controller.get().isDestroyed())
			return;
		controller.get().finish();
		controller.pause().stop();
		if (view != null)
			surfaceGone(view, holder);
		controller.destroy();
	}

	/** The same for an activity without a surface on the screen. */
	public static void closeActivity(ActivityController<? extends Activity> controller) {
		closeActivity(controller, null, null);
	}

	/** Tells the view its surface is destroyed, as Android does when the window goes. */
	public static void surfaceGone(SurfaceView view, SurfaceHolder holder) {
		((SurfaceHolder.Callback) view).surfaceDestroyed(holder);
	}

	/**
	 * Ends each of the player's surfaces' render threads, as Android does when the window goes
	 * (onDestroy stops only the one registered last, the fourth surface's).
	 */
	public static void endRenderThreads(PlayerActivity player) {
		for (int id : SURFACES) {
			ViewThread thread = ReflectionHelpers.getField(player.findViewById(id), "viewThread");
			thread.stopThread(false);
		}
	}

	/** A saved DVR entry, as the add tab makes it. */
	public static ArrayAdapters.DVRListInfo addDvr(String name, String ip, String port, String user, String password, int model) {
		ArrayAdapters.DVRListInfo info = new ArrayAdapters.DVRListInfo(name, ip, port, user, password, "3", model);
		DataManager.getInstance().getDvrLists().add(info);
		return info;
	}

	/** The example settings of the stand-in DVR (stubs/dvr.properties). */
	public static Properties dvrSettings() throws Exception {
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/dvr.properties"), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		return settings;
	}

	/** The stand-in DVR's settings without its example recordings. */
	public static Properties dvrSettingsWithoutRecordings() throws Exception {
		Properties settings = dvrSettings();
		settings.stringPropertyNames().stream().filter(k -> k.startsWith("rec.")).forEach(settings::remove);
		return settings;
	}

	/** Starts the stand-in DVR on free loopback ports. */
	public static StandInDvr startDvr(Properties settings) throws Exception {
		return StandInDvr.start(settings, 0);
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return true;
	}

	/** Waits while the app's clock runs along with the real one (Robolectric's stands still), so its timers fire. */
	public static boolean waitClock(BooleanSupplier condition, long millis) throws InterruptedException {
		long[] last = {System.currentTimeMillis()};
		return waitFor(() -> {
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last[0], TimeUnit.MILLISECONDS);
			last[0] = now;
			return condition.getAsBoolean();
		}, millis);
	}

	/** A finger down and up on the view at x, y, as a tap delivers it. */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A finger down and up; the PTZ buttons send on down and stop on up, so each waits for its command at the DVR. */
	public static void hold(View button, StandInDvr dvr) throws Exception {
		int sent = dvr.commands().size();
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(waitFor(() -> dvr.commands().size() == sent + 1, 30000));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(waitFor(() -> dvr.commands().size() == sent + 2, 30000));
	}

	/** A finger swiped leftward from x, y, 100 px in each of two moves. */
	public static void swipeLeft(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 200, y, 0));
	}

	/** Taps the row at the position of the list, as the list's item click delivers it. */
	public static void tapRow(ListView listView, int position) {
		ShadowLooper.idleMainLooper();
		listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	/** The text of the activity's TextView. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The pixel has the colour 0xrrggbb within what JPEG, H.264 and scaling change. */
	public static boolean near(int pixel, int rgb) {
		return Math.abs(Color.red(pixel) - (rgb >> 16 & 255)) < 40 && Math.abs(Color.green(pixel) - (rgb >> 8 & 255)) < 40
				&& Math.abs(Color.blue(pixel) - (rgb & 255)) < 40;
	}

	/**
	 * Stands in for Android's surface, which Robolectric doesn't give: each canvas the view thread
	 * locks draws into a bitmap, and the posted picture is what the screen shows.
	 */
	public static class Screen implements SurfaceHolder {
		private final Bitmap drawing, shown;

		public Screen(int width, int height) {
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		/** Hands the view's render thread this surface and tells the view it was created. */
		public Screen attach(SurfaceView view) {
			ReflectionHelpers.<ViewThread>getField(view, "viewThread").setHolder(this);
			((SurfaceHolder.Callback) view).surfaceCreated(this);
			return this;
		}

		/** The colour of a pixel of the picture on screen. */
		public synchronized int pixel(int x, int y) {
			return shown.getPixel(x, y);
		}

		public synchronized Bitmap picture() {
			return shown.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				new Canvas(shown).drawBitmap(drawing, 0, 0, null);
			}
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
		}
	}
}
