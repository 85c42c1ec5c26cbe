/*
 * Drives the app end to end under Robolectric against a StandInDvr that the app reaches through a
 * relay address held in the "p2p.relay" system property. Each test starts the DVR, starts the app,
 * adds and taps an entry whose port is "0", then checks one of three things: the colours drawn on
 * an AppRun.Screen attached to the shown surface, the commands the DVR logs, or the toast that
 * ends a failed login. The helpers and cleanUp share the fields dvr, player, playback and screen.
 * tapEntry needs dvr set first, because it builds the relay address from the DVR's port.
 */
package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.Activities.PlaybackScreen.calendar;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.dayCell;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.pickTime;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.title;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.titleAt;
import static com.pelnonex.iSmartView.AppRun.endRenderThreads;
import static com.pelnonex.iSmartView.AppRun.hold;
import static com.pelnonex.iSmartView.AppRun.launchNext;
import static com.pelnonex.iSmartView.AppRun.near;
import static com.pelnonex.iSmartView.AppRun.surfaceGone;
import static com.pelnonex.iSmartView.AppRun.swipeLeft;
import static com.pelnonex.iSmartView.AppRun.tap;
import static com.pelnonex.iSmartView.AppRun.text;
import static com.pelnonex.iSmartView.AppRun.waitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.P2pSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;

import standin.dvr.StandInDvr;

/** J12: a DVR entry with port "0" reached through the P2P library's stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class P2pTest {

	/**
	 * These are the expected frame colours for channels 0 to 3, as RGB without alpha. They are
	 * compared through near() rather than for equality.
	 */
	private static final int RED = 0xc02020, GREEN = 0x20a020, BLUE = 0x2040c0, YELLOW = 0xd0c020;
	/** The device id in the stand-in DVR's example settings. */
	private static final String DEVICE = "DVR-P2P-0001";

	private final LocalDate today = LocalDate.now();
	private StandInDvr dvr;
	private ActivityController<PlayerActivity> player;
	private ActivityController<PlayBackActivity> playback;
	/**
	 * This is replaced each time a different surface is shown. cleanUp hands the playback one to
	 * closeActivity.
	 */
	private AppRun.Screen screen;

	/** Playback and live view closed as Android would, their render threads ended, the P2P session and the DVR stopped. */
	@After
	public void cleanUp() {
		// Only the calendar test opens playback, so this is null in the others.
		if (playback != null)
			AppRun.closeActivity(playback, playback.get().findViewById(R.id.SurfaceView_PlayBack_Screen), screen);
		AppRun.closeActivity(player);
		if (player != null)
			endRenderThreads(player.get());
		// The P2P session is stopped only when one exists, so a test that never made one still
		// cleans up.
		P2pSocket p2p = DataManager.getInstance().getP2pSocket();
		if (p2p != null)
			p2p.play_stop();
		if (dvr != null)
			dvr.stop();
		// Clearing the property keeps one test's relay address from carrying into the next test in
		// the same JVM.
		System.clearProperty("p2p.relay");
	}

	@Test
	public void liveFramesShowTheChannelTheFourViewAndASnapshot() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");
		assertEquals("CAM1:Front door", text(live, R.id.TextView_PTZ_Navi));

		View save = live.findViewById(R.id.ImageButton_PTZ_Menu_Save);
		// The click waits until the save button shows, so the save happens while the player offers
		// it.
		assertTrue(AppRun.waitFor(() -> save.getVisibility() == View.VISIBLE, 30000));
		save.performClick();
		assertEquals(live.getString(R.string.Message_Image_Saved), ShadowToast.getTextOfLatestToast());
		// The directory should hold just this test's save. The name is the entry name, "C1" and
		// the time, with dots between hours, minutes and seconds.
		String[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/iSmartView").list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("Home, C1 \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));

		live.findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		// The full view checks its centre at (240, 180), so these four points are the centres of
		// the four quarters of that area.
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(120, 90), RED) && near(screen.pixel(360, 90), GREEN)
				&& near(screen.pixel(120, 270), BLUE) && near(screen.pixel(360, 270), YELLOW), 30000));
	}

	@Test
	public void aSessionStoppedAndStartedAgainLogsInAgain() throws Exception {
		openLive(AppRun.dvrSettings(), "1234");
		P2pSocket p2p = DataManager.getInstance().getP2pSocket();
		p2p.play_stop();
		// Start follows stop at once, and the test passes only when the login state comes back to
		// LOGIN.
		p2p.play_start();
		assertTrue(AppRun.waitFor(() -> p2p.getLoginStat() == P2pSocket.LOGIN_STAT_LOGIN, 30000));
	}

	@Test
	public void aDirectionAndAPresetReachTheDvr() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");
		live.findViewById(R.id.ImageButton_PTZ_Menu_PTZ).performClick();
		// The press and its release give the first two of the three commands expected below.
		hold(live.findViewById(R.id.ImageButton_Player_PTZ_Left), dvr);

		live.findViewById(R.id.ImageButton_PTZ_Menu_Preset).performClick();
		// Opening the preset menu shows the first preset's name on the label, and a tap on the
		// label starts it.
		assertEquals("Gate", text(live, R.id.TextView_PTZ_Navi));
		tap(live.findViewById(R.id.TextView_PTZ_Navi), 10, 10);
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == 3, 30000));
		// "18" code channel speed (0x24 left, 0x30 stop); "17" 30001+preset channel.
		assertEquals(Arrays.asList("18000000240000000000000002", "18000000300000000000000002",
				"170000753200000000"), dvr.commands());
	}

	@Test
	public void aRecordedDayIsMarkedOnTheCalendarAndItsFramesPlay() throws Exception {
		Properties settings = AppRun.dvrSettingsWithoutRecordings();
		settings.setProperty("rec." + today + ".0", "10:00-12:00");
		PlayerActivity live = openLive(settings, "1234");

		// Playback opens; the live view goes to the background and its surface goes.
		live.findViewById(R.id.ImageButton_PlayBack).performClick();
		// The calls follow Android's order: live view paused, playback created, then live view
		// stopped.
		player.pause();
		playback = launchNext(PlayBackActivity.class);
		PlayBackActivity pb = playback.get();
		// The live screen is kept so that surfaceGone can take it off the old surface.
		AppRun.Screen liveScreen = screen;
		screen = new AppRun.Screen(480, 800).attach(pb.findViewById(R.id.SurfaceView_PlayBack_Screen));
		player.stop();
		surfaceGone(live.findViewById(R.id.SurfaceView_Player_Screen), liveScreen);

		// The calendar redraws its cells when the month's recorded days come in: white on the mark colour.
		Dialog calendar = calendar();
		// other is a day in the same month that has no recording: 2 when today is the 1st,
		// otherwise 1.
		int day = today.getDayOfMonth(), other = day == 1 ? 2 : 1;
		assertTrue(AppRun.waitFor(() -> dayCell(calendar, day).getCurrentTextColor() == Color.WHITE, 30000));
		assertTrue(dayCell(calendar, other).getCurrentTextColor() != Color.WHITE);
		dayCell(calendar, day).performClick();
		ShadowLooper.idleMainLooper();
		// 10:30 falls inside the 10:00-12:00 recording set above.
		pickTime(10, 30);

		// Both the red frame at the centre and a title starting "yyyy / mm / dd   10 : 30 : " must
		// hold at the same check.
		assertTrue(waitClock(() -> near(screen.pixel(240, 180), RED) && title(pb).startsWith(titleAt(today, 10, 30)), 30000));
	}

	@Test
	public void aWrongPasswordOrDeviceIdEndsInTheFailureToast() throws Exception {
		dvr = AppRun.startDvr(AppRun.dvrSettings());
		// The device id is right but the password is wrong.
		PlayerActivity live = tapEntry(DEVICE, "4321");
		assertTrue(AppRun.waitFor(live::isFinishing, 30000));
		assertEquals(live.getString(R.string.Connection_Detail_Fail), ShadowToast.getTextOfLatestToast());

		// The first player and its render threads are ended and the toasts cleared, so the second
		// check sees only the new toast.
		AppRun.closeActivity(player);
		endRenderThreads(live);
		ShadowToast.reset();
		// A different device id is paired with the right password.
		live = tapEntry("DVR-P2P-0002", "1234");
		assertTrue(AppRun.waitFor(live::isFinishing, 30000));
		assertEquals(live.getString(R.string.Connection_Detail_Fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDvrSetToTheDirectFallbackPlaysOverItsOwnProtocol() throws Exception {
		Properties settings = AppRun.dvrSettings();
		settings.setProperty("p2p.direct", "true");
		dvr = AppRun.startDvr(settings);
		PlayerActivity live = tapEntry(DEVICE, "1234");
		screen = new AppRun.Screen(480, 800).attach(live.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), RED), 30000));
		assertFalse(DataManager.getInstance().getUseP2p());
		// The toast is matched exactly, spacing included, and names the DVR's own port rather than
		// the relay's port + 2.
		assertTrue(ShadowToast.showedToast("TCP connec start ip = 127.0.0.1  port = " + dvr.port()));
		// The entry's stored port, added as "0", now reads the DVR's port.
		assertEquals(String.valueOf(dvr.port()), DataManager.getInstance().getDvrPC().getParam().getPort());
	}

	@Test
	public void afterARotationChannelChangesStillGoThroughP2p() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettings(), "1234");

		// The device turns: the surface goes, the player is made anew in the landscape layout.
		surfaceGone(live.findViewById(R.id.SurfaceView_Player_Screen), screen);
		endRenderThreads(live);
		// The landscape qualifier, the display rotation and configurationChange together make
		// Robolectric recreate the activity, which assertNotSame confirms.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(((WindowManager) live.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		player.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		PlayerActivity turned = player.get();
		assertNotSame(live, turned);
		// The landscape surface is 800 by 480, so its centre is (400, 240).
		screen = new AppRun.Screen(800, 480).attach(turned.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(400, 240), RED), 30000));

		// A leftward swipe on the picture goes to the next channel.
		swipeLeft(turned.findViewById(R.id.SurfaceView_Player_Screen), 500, 240);
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(400, 240), GREEN), 30000));

		// Back (the landscape layout has no back button; the system's calls finish) ends the P2P session.
		turned.finish();
		assertFalse(DataManager.getInstance().getP2pSocket().get_alive());
	}

	// ---------------------------------------------------------------------------------------------

	/** The stand-in DVR, the app from its start, the P2P entry tapped in the DVR list tab, then channel 0's live frames. */
	private PlayerActivity openLive(Properties settings, String password) throws Exception {
		dvr = AppRun.startDvr(settings);
		PlayerActivity live = tapEntry(DEVICE, password);
		// Android makes the surface a frame after the layout, when the login has begun.
		assertTrue(AppRun.waitFor(DataManager.getInstance()::getUseP2p, 30000));
		screen = new AppRun.Screen(480, 800).attach(live.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), RED), 30000));
		return live;
	}

	private PlayerActivity tapEntry(String device, String password) throws Exception {
		// The relay listens two ports above the DVR's port, and the property is set before the app
		// starts.
		System.setProperty("p2p.relay", "127.0.0.1:" + (dvr.port() + 2));
		MainFrameActivity main = AppRun.startApp();
		// After the app's start in the same test, the list also holds the entry saved before.
		int position = DataManager.getInstance().getDvrLists().size();
		AppRun.addDvr("Home", device, "0", "admin", password, 0);
		player = AppRun.tapDvrEntry(main, position);
		return player.get();
	}
}
