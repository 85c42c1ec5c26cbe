package com.pelnonex.iSmartView.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.P2pSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.dvr.StandInDvr;

/** J12: a DVR entry with port "0" reached through the P2P library's stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class P2pTest {

	private static final int RED = 0xc02020, GREEN = 0x20a020, BLUE = 0x2040c0, YELLOW = 0xd0c020;
	private static final int[] SURFACES = {R.id.SurfaceView_Player_Screen, R.id.SurfaceView_Player_Screen1,
			R.id.SurfaceView_Player_Screen2, R.id.SurfaceView_Player_Screen3};

	private final LocalDate today = LocalDate.now();
	private StandInDvr dvr;
	private ActivityController<PlayerActivity> player;
	private ActivityController<PlayBackActivity> playback;
	private AppRun.Screen screen;

	/** Playback and live view closed as Android would, their render threads ended, the P2P session and the DVR stopped. */
	@After
	public void cleanUp() {
		if (playback != null && !playback.get().isDestroyed()) {
			playback.get().finish();
			playback.pause().stop();
			surfaceGone(playback.get().findViewById(R.id.SurfaceView_PlayBack_Screen), screen);
			playback.destroy();
		}
		if (player != null && !player.get().isDestroyed()) {
			player.get().finish();
			player.pause().stop().destroy();
		}
		if (player != null)
			endRenderThreads(player.get());
		P2pSocket p2p = DataManager.getInstance().getP2pSocket();
		if (p2p != null)
			p2p.play_stop();
		if (dvr != null)
			dvr.stop();
		System.clearProperty("p2p.relay");
	}

	@Test
	public void liveFramesShowTheChannelTheFourViewAndASnapshot() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");
		assertEquals("CAM1:Front door", text(live, R.id.TextView_PTZ_Navi));

		View save = live.findViewById(R.id.ImageButton_PTZ_Menu_Save);
		assertTrue(AppRun.waitFor(() -> save.getVisibility() == View.VISIBLE, 10000));
		save.performClick();
		assertEquals(live.getString(R.string.Message_Image_Saved), ShadowToast.getTextOfLatestToast());
		String[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/iSmartView").list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("Home, C1 \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));

		live.findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(120, 90), RED) && near(screen.pixel(360, 90), GREEN)
				&& near(screen.pixel(120, 270), BLUE) && near(screen.pixel(360, 270), YELLOW), 15000));
	}

	@Test
	public void aDirectionAndAPresetReachTheDvr() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");
		live.findViewById(R.id.ImageButton_PTZ_Menu_PTZ).performClick();
		View left = live.findViewById(R.id.ImageButton_Player_PTZ_Left);
		long t = SystemClock.uptimeMillis();
		left.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == 1, 10000));
		left.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == 2, 10000));

		live.findViewById(R.id.ImageButton_PTZ_Menu_Preset).performClick();
		assertEquals("Gate", text(live, R.id.TextView_PTZ_Navi));
		tap(live.findViewById(R.id.TextView_PTZ_Navi), 10, 10);
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == 3, 10000));
		// "18" code channel speed (0x24 left, 0x30 stop); "17" 30001+preset channel.
		assertEquals(Arrays.asList("18000000240000000000000002", "18000000300000000000000002",
				"170000753200000000"), dvr.commands());
	}

	@Test
	public void aRecordedDayIsMarkedOnTheCalendarAndItsFramesPlay() throws Exception {
		Properties settings = AppRun.dvrSettings();
		settings.stringPropertyNames().stream().filter(k -> k.startsWith("rec.")).forEach(settings::remove);
		settings.setProperty("rec." + today + ".0", "10:00-12:00");
		PlayerActivity live = openLive(settings, "1234");

		// Playback opens; the live view goes to the background and its surface goes.
		live.findViewById(R.id.ImageButton_PlayBack).performClick();
		player.pause();
		playback = launch(PlayBackActivity.class);
		PlayBackActivity pb = playback.get();
		AppRun.Screen liveScreen = screen;
		screen = new AppRun.Screen(480, 800).attach(pb.findViewById(R.id.SurfaceView_PlayBack_Screen));
		player.stop();
		surfaceGone(live.findViewById(R.id.SurfaceView_Player_Screen), liveScreen);

		// The calendar redraws its cells when the month's recorded days come in: white on the mark colour.
		Dialog calendar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PlayBackActivity.CalendarDialog && d.isShowing()).findFirst().get();
		int day = today.getDayOfMonth(), other = day == 1 ? 2 : 1;
		assertTrue(AppRun.waitFor(() -> dayCell(calendar, day).getCurrentTextColor() == Color.WHITE, 10000));
		assertTrue(dayCell(calendar, other).getCurrentTextColor() != Color.WHITE);
		dayCell(calendar, day).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(10, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String at = String.format("%04d / %02d / %02d   10 : 30 : ", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		assertTrue(waitClock(() -> near(screen.pixel(240, 180), RED)
				&& ((TextView) pb.findViewById(R.id.DateSelect)).getText().toString().startsWith(at), 15000));
	}

	@Test
	public void aWrongPasswordEndsInTheFailureToast() throws Exception {
		dvr = AppRun.startDvr(AppRun.dvrSettings());
		PlayerActivity live = tapEntry("4321");
		assertTrue(AppRun.waitFor(live::isFinishing, 30000));
		assertEquals(live.getString(R.string.Connection_Detail_Fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterARotationChannelChangesStillGoThroughP2p() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");

		// The device turns: the surface goes, the player is made anew in the landscape layout.
		surfaceGone(live.findViewById(R.id.SurfaceView_Player_Screen), screen);
		endRenderThreads(live);
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(((WindowManager) live.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		player.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		PlayerActivity turned = player.get();
		assertNotSame(live, turned);
		screen = new AppRun.Screen(800, 480).attach(turned.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(400, 240), RED), 15000));

		// A leftward swipe on the picture goes to the next channel.
		View picture = turned.findViewById(R.id.SurfaceView_Player_Screen);
		long t = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 240, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 240, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 240, 0));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(400, 240), GREEN), 15000));

		// Back (the landscape layout has no back button; the system's calls finish) ends the P2P session.
		turned.finish();
		assertFalse(DataManager.getInstance().getP2pSocket().get_alive());
	}

	// ---------------------------------------------------------------------------------------------

	/** The stand-in DVR, the app from its start, the P2P entry tapped in the DVR list tab, then channel 0's live frames. */
	private PlayerActivity openLive(Properties settings, String password) throws Exception {
		dvr = AppRun.startDvr(settings);
		PlayerActivity live = tapEntry(password);
		// Android makes the surface a frame after the layout, when the login has begun.
		assertTrue(AppRun.waitFor(DataManager.getInstance()::getUseP2p, 10000));
		screen = new AppRun.Screen(480, 800).attach(live.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), RED), 15000));
		return live;
	}

	private PlayerActivity tapEntry(String password) throws Exception {
		System.setProperty("p2p.relay", "127.0.0.1:" + (dvr.port() + 2));
		MainFrameActivity main = AppRun.startApp();
		AppRun.addDvr("Home", "device-id", "0", "admin", password, 0);
		((ListView) AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST).findViewById(R.id.ListView_DVRList)).performItemClick(null, 0, 0);
		player = launch(PlayerActivity.class);
		return player.get();
	}

	private static <T extends Activity> ActivityController<T> launch(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Ends each surface's render thread, as Android does when the window goes. */
	private static void endRenderThreads(PlayerActivity live) {
		for (int id : SURFACES) {
			ViewThread thread = ReflectionHelpers.getField(live.findViewById(id), "viewThread");
			thread.stopThread(false);
			thread.resumeThread();
		}
	}

	private static void surfaceGone(SurfaceView view, SurfaceHolder holder) {
		((SurfaceHolder.Callback) view).surfaceDestroyed(holder);
	}

	private static TextView dayCell(Dialog calendar, int day) {
		LinearLayout grid = calendar.findViewById(R.id.calendar_lLayout);
		for (int r = 1; r < grid.getChildCount(); r++) {
			LinearLayout row = (LinearLayout) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView cell = (TextView) row.getChildAt(c);
				if (cell.getText().toString().equals(String.valueOf(day)))
					return cell;
			}
		}
		return null;
	}

	/** Waits while the app's clock runs along with the real one, so its timers fire. */
	private static boolean waitClock(BooleanSupplier condition, long millis) throws InterruptedException {
		long[] last = {System.currentTimeMillis()};
		return AppRun.waitFor(() -> {
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last[0], TimeUnit.MILLISECONDS);
			last[0] = now;
			return condition.getAsBoolean();
		}, millis);
	}

	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean near(int pixel, int rgb) {
		return Math.abs(Color.red(pixel) - (rgb >> 16 & 255)) < 40 && Math.abs(Color.green(pixel) - (rgb >> 8 & 255)) < 40
				&& Math.abs(Color.blue(pixel) - (rgb & 255)) < 40;
	}
}
