package com.pelnonex.iSmartView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part that Android does for this app here in Robolectric. Permissions
 * are granted as at install, external storage is mounted and a network is up; then the manifest's
 * launcher activity runs, the activity it starts runs in turn, and a screenshot of its window is
 * written to target/screenshot.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = prepareHost();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(launch);
		// Follows each activity that the running one starts, as Android would.
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			activity = launch(next);
		File png = new File("target/screenshot.png");
		saveScreenshot(activity, png);
		System.out.println("Started " + activity.getClass().getSimpleName() + "; screenshot: " + png.getAbsolutePath());
	}

	/** Grants the manifest's permissions, mounts external storage and brings a Wi-Fi network up. */
	public static Application prepareHost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		return app;
	}

	/** Creates, starts and resumes the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Draws the activity's whole window into a PNG file. */
	public static void saveScreenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
