package com.pelnonex.iSmartView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnonex.iSmartView.Activities.ArrayAdapters;
import com.pelnonex.iSmartView.Activities.MainFrameActivity;
import com.pelnonex.iSmartView.Activities.ViewThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.dvr.StandInDvr;

/** Test helpers: runs the app from its start as AppStart does, and stands in for Android's surface. */
public final class AppRun {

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
