package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.Activities.PlaybackScreen.calendar;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.dayCell;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.marked;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.pickTime;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.title;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.titleAt;
import static com.pelnonex.iSmartView.AppRun.launchNext;
import static com.pelnonex.iSmartView.AppRun.near;
import static com.pelnonex.iSmartView.AppRun.surfaceGone;
import static com.pelnonex.iSmartView.AppRun.tap;
import static com.pelnonex.iSmartView.AppRun.waitClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import standin.dvr.StandInDvr;

/** J11: playback with the calendar over the DVR's own protocol, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private static final int RED = 0xc02020, GREEN = 0x20a020, BLUE = 0x2040c0, YELLOW = 0xd0c020, GREY = 0x808080;

	private final LocalDate today = LocalDate.now();
	private StandInDvr dvr;
	private ActivityController<PlayerActivity> player;
	private ActivityController<PlayBackActivity> playback;
	private SurfaceView liveView, playbackView;
	private AppRun.Screen liveScreen, screen;

	/** Leaves as Android would: playback back to live view, then live view closed; the DVR stopped. */
	@After
	public void cleanUp() {
		try {
			if (playback != null && !playback.get().isDestroyed())
				backToLive();
			AppRun.closeActivity(player, liveView, liveScreen);
		} finally {
			if (dvr != null)
				dvr.stop();
		}
	}

	@Test
	public void calendarMarksTheRecordedDaysAndMovesMonthByMonth() throws Exception {
		LocalDate other = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
		LocalDate next = today.plusMonths(1).withDayOfMonth(5);
		Properties settings = recordedToday(0);
		settings.setProperty("rec." + other + ".1", "08:00-09:00");
		settings.setProperty("rec." + next + ".2", "09:00-10:00");
		openPlayback(settings);

		Dialog calendar = calendar();
		assertTrue(AppRun.waitFor(() -> marked(calendar).equals(days(today, other)), 30000));
		assertFalse(DataManager.getInstance().getSearchDialog().isShowing());
		assertShows(calendar, today);

		calendar.findViewById(R.id.Button02).performClick();
		assertShows(calendar, next);
		assertTrue(AppRun.waitFor(() -> marked(calendar).equals(days(next)), 30000));
		calendar.findViewById(R.id.Button01).performClick();
		assertShows(calendar, today);
		assertTrue(AppRun.waitFor(() -> marked(calendar).equals(days(today, other)), 30000));

		// On to January, then back to December, across the year's end both ways.
		LocalDate month = today;
		do {
			calendar.findViewById(R.id.Button02).performClick();
			month = month.plusMonths(1);
			assertShows(calendar, month);
		} while (month.getMonthValue() != 1);
		calendar.findViewById(R.id.Button01).performClick();
		assertShows(calendar, month.minusMonths(1));
		assertTrue(AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 30000));
	}

	@Test
	public void pickingARecordedDayAndTimeShowsTheRecordingFromThere() throws Exception {
		PlayBackActivity pb = openPlayback(recordedToday(0));

		play(10, 30);
		assertShowsChannel0From(pb, 10, 30);
	}

	@Test
	public void pauseStopsTheRecordingAndPlayResumesIt() throws Exception {
		PlayBackActivity pb = openPlayback(recordedToday(0));
		play(10, 30);
		assertTrue(waitClock(() -> title(pb).startsWith(titleAt(today, 10, 30)), 30000));
		String started = title(pb);
		assertTrue(waitClock(() -> !title(pb).equals(started), 30000));

		pb.findViewById(R.id.PlayBack_Stop).performClick();
		waitClock(() -> false, 1000);
		String paused = title(pb);
		Bitmap still = screen.picture();
		waitClock(() -> false, 2500);
		assertEquals(paused, title(pb));
		assertTrue(screen.picture().sameAs(still));

		pb.findViewById(R.id.PlayBack_Play).performClick();
		assertTrue(waitClock(() -> !title(pb).equals(paused), 30000));
	}

	@Test
	public void channelChangeMultiViewAndSnapshot() throws Exception {
		PlayBackActivity pb = openPlayback(recordedToday(0, 1, 2, 3));
		play(10, 30);
		assertShowsChannel0From(pb, 10, 30);

		pb.findViewById(R.id.PlayBackImageButton_PTZ_Navi_Next).performClick();
		TextView navi = pb.findViewById(R.id.PlayBackTextView_PTZ_Navi);
		assertEquals("CAM2:Garden", navi.getText().toString());
		tap(navi, 10, 10);
		assertTrue(waitClock(() -> near(screen.pixel(240, 180), GREEN) && pb.findViewById(R.id.PlayBackImageButton_PTZ_Menu_Save).getVisibility() == View.VISIBLE, 30000));

		pb.findViewById(R.id.PlayBackImageButton_PTZ_Menu_Save).performClick();
		assertEquals(pb.getString(R.string.Message_Image_Saved), ShadowToast.getTextOfLatestToast());
		String[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/iSmartView").list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].startsWith("Home, C2 " + today + " 10.3") && saved[0].endsWith(".jpg"));

		// 2x2: tiles of 240x180 with a 1 px gap, channels 0 to 3.
		pb.findViewById(R.id.PlayBackImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(waitClock(() -> near(screen.pixel(120, 90), RED) && near(screen.pixel(360, 90), GREEN)
				&& near(screen.pixel(120, 270), BLUE) && near(screen.pixel(360, 270), YELLOW), 30000));
		assertEquals("CAM1~4", navi.getText().toString());

		pb.findViewById(R.id.PlayBackImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(waitClock(() -> near(screen.pixel(240, 180), RED) && near(screen.pixel(240, 300), RED)
				&& !near(screen.pixel(360, 90), GREEN), 30000));
	}

	@Test
	public void aTileBeyondTheLastCameraLeavesTheFourWayView() throws Exception {
		Properties settings = recordedToday(4, 5);
		settings.setProperty("channels", "6");
		PlayerActivity live = openLive(settings);
		// Live 2x2 of the second group of a six-camera DVR; playback opens on it.
		live.findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		AppRun.swipeLeft(liveView, 300, 150);
		assertEquals("CAM5~6", AppRun.text(live, R.id.TextView_PTZ_Navi));
		// As a user would, playback is opened once CAM5 and CAM6 (grey) show in the top tiles.
		assertTrue(AppRun.waitFor(() -> near(liveScreen.pixel(120, 90), GREY) && near(liveScreen.pixel(360, 90), GREY), 30000));
		PlayBackActivity pb = toPlayback();
		play(10, 30);
		tap(playbackView, 360, 270);
		assertTrue(DataManager.getInstance().isMultiCamera());
		assertEquals("CAM5~6", AppRun.text(pb, R.id.PlayBackTextView_PTZ_Navi));
	}

	@Test
	public void aPlayChannelFlagListsItsCamerasThenZeros() {
		assertArrayEquals(new int[] {1, 0, 0, 0}, Utilities.convCameraFlagToNumber(0b10));
		int[] cameras = new int[16];
		cameras[0] = 4;
		cameras[1] = 5;
		assertArrayEquals(cameras, Utilities.convCameraFlagToNumber16(0b110000));
	}

	@Test
	public void backReturnsToLiveFrames() throws Exception {
		PlayBackActivity pb = openPlayback(recordedToday(0));
		play(10, 30);
		assertShowsChannel0From(pb, 10, 30);
		PowerManager.WakeLock before = ReflectionHelpers.getField(player.get(), "wl");

		pb.findViewById(R.id.ImageButton_PlayBack_Back).performClick();
		assertTrue(pb.isFinishing());
		backToLive();
		assertFalse(player.get().isFinishing());
		// The live view holds one wake lock: the one it took again, not the one from before playback.
		assertFalse(before.isHeld());
		assertTrue(ReflectionHelpers.<PowerManager.WakeLock>getField(player.get(), "wl").isHeld());

		// Live frames carry the stream's time stamp; playback frames are queued with 0.
		DataManager dataManager = DataManager.getInstance();
		assertTrue(AppRun.waitFor(() -> near(liveScreen.pixel(240, 180), RED) && dataManager.getBeforeImage() != null
				&& dataManager.getBeforeImage().getTimeStamp() != 0, 30000));
		Bitmap first = liveScreen.picture();
		assertTrue(AppRun.waitFor(() -> !liveScreen.picture().sameAs(first), 30000));
	}

	@Test
	public void backBeforeADayIsPickedEndsThePlaybackThread() throws Exception {
		openPlayback(recordedToday(0));
		Thread thread = ReflectionHelpers.getField(DataManager.getInstance().getManagerSocket(), "pbthread");
		backToLive();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void withoutTheSearchRightThePlaybackButtonIsRefused() throws Exception {
		Properties settings = AppRun.dvrSettingsWithoutRecordings();
		settings.setProperty("search", "false");
		PlayerActivity live = openLive(settings);

		live.findViewById(R.id.ImageButton_PlayBack).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(live.getString(R.string.No_right), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * The search before playback (month list, then the day's minute table for the playing channel)
	 * ends in No_result when the day has no recordings or the channel has none from that time on,
	 * even when another channel has.
	 */
	@Test
	public void nothingRecordedFromThereGivesNoResult() throws Exception {
		LocalDate other = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
		Properties settings = recordedToday(0);
		settings.setProperty("rec." + today + ".1", "14:00-15:00");
		PlayBackActivity pb = openPlayback(settings);
		String noResult = pb.getString(R.string.No_result);

		play(other, 10, 30);
		assertTrue(waitClock(() -> noResult.equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertFalse(DataManager.getInstance().is_playback_play());

		ShadowToast.reset();
		pb.findViewById(R.id.ImageButton_PlayBack_time_change).performClick();
		play(today, 13, 0);
		assertTrue(waitClock(() -> noResult.equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertFalse(DataManager.getInstance().is_playback_play());

		pb.findViewById(R.id.ImageButton_PlayBack_time_change).performClick();
		play(today, 11, 0);
		assertShowsChannel0From(pb, 11, 0);
	}

	// ---------------------------------------------------------------------------------------------

	/** The stand-in DVR's settings with only a recording today from 10:00 to 12:00 on each of the channels. */
	private Properties recordedToday(int... channels) throws Exception {
		Properties settings = AppRun.dvrSettingsWithoutRecordings();
		for (int ch : channels)
			settings.setProperty("rec." + today + "." + ch, "10:00-12:00");
		return settings;
	}

	/** Channel 0's recording (red) comes on screen, and the title shows today at hh:mm. */
	private void assertShowsChannel0From(PlayBackActivity pb, int hour, int minute) throws Exception {
		assertTrue(waitClock(() -> near(screen.pixel(240, 180), RED) && title(pb).startsWith(titleAt(today, hour, minute)), 30000));
	}

	/** From the app's start: the DVR entry tapped in the list tab, then live frames of channel 0. */
	private PlayerActivity openLive(Properties settings) throws Exception {
		dvr = AppRun.startDvr(settings);
		MainFrameActivity main = AppRun.startApp();
		AppRun.addDvr("Home", "127.0.0.1", String.valueOf(dvr.port()), settings.getProperty("user"), settings.getProperty("password"), 0);
		player = AppRun.tapDvrEntry(main, 0);
		liveView = player.get().findViewById(R.id.SurfaceView_Player_Screen);
		liveScreen = new AppRun.Screen(480, 800).attach(liveView);
		assertTrue(AppRun.waitFor(() -> near(liveScreen.pixel(240, 180), RED), 30000));
		return player.get();
	}

	/**
	 * Live view, its playback button, then the playback screen, as Android runs them: the live view
	 * pauses, the playback screen comes up with its surface, the live view stops and its surface goes.
	 */
	private PlayBackActivity openPlayback(Properties settings) throws Exception {
		openLive(settings);
		return toPlayback();
	}

	/** The same from the live view on screen. */
	private PlayBackActivity toPlayback() {
		player.get().findViewById(R.id.ImageButton_PlayBack).performClick();
		player.pause();
		playback = launchNext(PlayBackActivity.class);
		playbackView = playback.get().findViewById(R.id.SurfaceView_PlayBack_Screen);
		screen = new AppRun.Screen(480, 800).attach(playbackView);
		player.stop();
		surfaceGone(liveView, liveScreen);
		return playback.get();
	}

	/**
	 * The playback screen closes (its back button, or Back here) and the live view comes back as
	 * Android runs it: the live view restarts with a new layout whose surface is made anew, then the
	 * playback screen stops, its surface goes, and it is destroyed.
	 */
	private void backToLive() {
		if (!playback.get().isFinishing())
			playback.get().onBackPressed();
		playback.pause();
		player.restart().resume();
		liveView = player.get().findViewById(R.id.SurfaceView_Player_Screen);
		liveScreen = new AppRun.Screen(480, 800).attach(liveView);
		playback.stop();
		surfaceGone(playbackView, screen);
		playback.destroy();
		ShadowLooper.idleMainLooper();
	}

	/** Today on the calendar, then hh:mm in the time picker. */
	private void play(int hour, int minute) throws Exception {
		play(today, hour, minute);
	}

	/** A day of this month on the calendar, once its marks are in, then hh:mm in the time picker. */
	private void play(LocalDate day, int hour, int minute) throws Exception {
		ShadowLooper.idleMainLooper();
		Dialog calendar = calendar();
		assertTrue(AppRun.waitFor(() -> marked(calendar).contains(today.getDayOfMonth()), 30000));
		dayCell(calendar, day.getDayOfMonth()).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(calendar.isShowing());
		pickTime(hour, minute);
	}

	private static void assertShows(Dialog calendar, LocalDate month) {
		assertEquals(String.valueOf(month.getYear()), ((TextView) calendar.findViewById(R.id.tv1)).getText().toString());
		assertEquals(month.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
				((TextView) calendar.findViewById(R.id.tv2)).getText().toString());
	}

	private static Set<Integer> days(LocalDate... dates) {
		Set<Integer> days = new TreeSet<>();
		for (LocalDate d : dates)
			days.add(d.getDayOfMonth());
		return days;
	}
}
