package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.Activities.PlaybackScreen.calendar;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.dayCell;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.marked;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.pickTime;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.title;
import static com.pelnonex.iSmartView.Activities.PlaybackScreen.titleAt;
import static com.pelnonex.iSmartView.AppRun.hold;
import static com.pelnonex.iSmartView.AppRun.launchNext;
import static com.pelnonex.iSmartView.AppRun.tap;
import static com.pelnonex.iSmartView.AppRun.waitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;
import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.HikSocket;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import standin.dvr.StandInDvr;

/**
 * J13: a model-2 entry through the vendor SDK stand-in (on the stand-in DVR's relay port), from the
 * app's start. The SDK's player renders nothing, so these look at what reaches the stand-ins: the
 * SDK's open streams, the ports HikSocket opens on their headers, and the DVR's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Model2Test {

	private static final String[] PORTS = {"m_iPort", "m_iPort1", "m_iPort2", "m_iPort3"};

	private final LocalDate today = LocalDate.now();
	private StandInDvr dvr;
	private MainFrameActivity main;
	private ActivityController<PlayerActivity> player;
	private ActivityController<PlayBackActivity> playback;

	/** Leaves as Android would: playback back to live view, live view closed (it logs out of the SDK); the DVR stopped. */
	@After
	public void cleanUp() {
		if (playback != null && !playback.get().isDestroyed())
			backToLive();
		AppRun.closeActivity(player);
		if (dvr != null)
			dvr.stop();
	}

	@Test
	public void liveViewStreamsTheChosenChannelAndFourInTheSplitView() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettingsWithoutRecordings(), "1234");
		TextView navi = live.findViewById(R.id.TextView_PTZ_Navi);
		assertEquals("CAM1:Front door", navi.getText().toString());

		// Next only browses; a tap on the channel label applies it.
		live.findViewById(R.id.ImageButton_PTZ_Navi_Next).performClick();
		tap(navi, 10, 10);
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(1)) && opened(0), 30000));
		assertEquals("CAM2:Garden", navi.getText().toString());

		// 2x2: one stream and one port per quarter, channels 0 to 3; a tap on a quarter shows it alone.
		live.findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(0, 1, 2, 3)) && opened(0) && opened(1) && opened(2) && opened(3), 30000));
		assertEquals("CAM1~4", navi.getText().toString());
		tap(live.findViewById(R.id.SurfaceView_Player_Screen3), 10, 10);
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(3)) && opened(0), 30000));
		assertEquals("CAM4:Hall", navi.getText().toString());

		// Back closes the player and, with it, the SDK's streams.
		live.findViewById(R.id.ImageButton_Player_Back).performClick();
		assertTrue(live.isFinishing());
		assertEquals(Set.of(), liveChannels());
	}

	@Test
	public void theSplitViewSwitchedToPlaybackStopsEveryLiveStream() throws Exception {
		openLive(AppRun.dvrSettingsWithoutRecordings(), "1234");
		player.get().findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(0, 1, 2, 3)), 30000));
		DataManager.getInstance().getHikSocket().changeChannel(0, false, 1);
		assertEquals(Set.of(), liveChannels());
	}

	@Test
	public void aSessionStoppedAndStartedAgainLogsInAgain() throws Exception {
		openLive(AppRun.dvrSettingsWithoutRecordings(), "1234");
		HikSocket hik = DataManager.getInstance().getHikSocket();
		Thread session = ReflectionHelpers.getField(hik, "hikthread");
		hik.play_stop();
		session.join(10000);
		hik.play_start();
		assertTrue(AppRun.waitFor(() -> hik.getLoginStat() != HikSocket.LOGIN_STAT_INITIAL, 30000));
		assertEquals(HikSocket.LOGIN_STAT_LOGIN, hik.getLoginStat());
	}

	@Test
	public void aDirectionPressAndAPresetReachTheDvr() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettingsWithoutRecordings(), "1234");
		live.findViewById(R.id.ImageButton_PTZ_Menu_PTZ).performClick();
		hold(live.findViewById(R.id.ImageButton_Player_PTZ_Left), dvr);

		// Presets are browsed on the channel label and started by a tap on it.
		TextView navi = live.findViewById(R.id.TextView_PTZ_Navi);
		live.findViewById(R.id.ImageButton_PTZ_Menu_Preset).performClick();
		live.findViewById(R.id.ImageButton_PTZ_Navi_Next).performClick();
		assertEquals("Preset 2", navi.getText().toString());
		tap(navi, 10, 10);
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == 3, 30000));

		// SDK pan left is 23, its speed the entry's PTZ speed (2) + 1; channels count from 1.
		assertEquals(Arrays.asList("hik ch=1 cmd=23 stop=0 speed=3", "hik ch=1 cmd=23 stop=1 speed=3", "hik ch=1 preset=2"),
				dvr.commands());
	}

	@Test
	public void saveWritesABmpOfThePictureThatTheImageListShows() throws Exception {
		PlayerActivity live = openLive(AppRun.dvrSettingsWithoutRecordings(), "1234");
		live.findViewById(R.id.ImageButton_PTZ_Menu_Save).performClick();
		assertEquals(live.getString(R.string.Message_Image_Saved), ShadowToast.getTextOfLatestToast());

		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/iSmartView");
		String[] saved = dir.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("Hik, C1 \\d{4}-\\d\\d-\\d\\d \\d\\d.\\d\\d.\\d\\d\\.bmp"));
		Bitmap bmp;
		try (FileInputStream in = new FileInputStream(new File(dir, saved[0]))) {
			bmp = BitmapFactory.decodeStream(in);
		}
		assertEquals(320, bmp.getWidth());
		assertEquals(240, bmp.getHeight());

		live.findViewById(R.id.ImageButton_Player_Back).performClick();
		ListAdapter images = ((ListView) AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST).findViewById(R.id.ListView_ImageList)).getAdapter();
		assertEquals(1, images.getCount());
		assertEquals(saved[0], images.getItem(0).toString());
	}

	@Test
	public void theCalendarMarksTheRecordedDaysAndPlaybackStartsAtThePickedTimeThenLiveResumes() throws Exception {
		LocalDate other = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
		Properties settings = AppRun.dvrSettingsWithoutRecordings();
		settings.setProperty("rec." + today + ".0", "10:00-12:00");
		settings.setProperty("rec." + other + ".1", "08:00-09:00");
		settings.setProperty("rec." + today.plusMonths(1) + ".2", "09:00-10:00");
		PlayerActivity live = openLive(settings, "1234");
		live.findViewById(R.id.ImageButton_PlayBack).performClick();
		player.pause();
		playback = launchNext(PlayBackActivity.class);
		player.stop();
		PlayBackActivity pb = playback.get();
		assertEquals(Set.of(), liveChannels());

		Dialog calendar = calendar();
		Set<Integer> recorded = new TreeSet<>(Arrays.asList(today.getDayOfMonth(), other.getDayOfMonth()));
		assertTrue(AppRun.waitFor(() -> marked(calendar).equals(recorded), 30000));
		assertFalse(DataManager.getInstance().getSearchDialog().isShowing());

		dayCell(calendar, today.getDayOfMonth()).performClick();
		ShadowLooper.idleMainLooper();
		pickTime(10, 30);
		String start = String.format("%d %d %d 10 30", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		assertTrue(waitClock(() -> ("0 " + start).equals(playbackStream()) && opened(0), 30000));
		assertTrue(waitClock(() -> title(pb).startsWith(titleAt(today, 10, 30)), 30000));

		// Back: playback ends and channel 0 streams live again.
		pb.findViewById(R.id.ImageButton_PlayBack_Back).performClick();
		assertTrue(pb.isFinishing());
		backToLive();
		assertEquals(null, playbackStream());
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(0)) && opened(0), 30000));
		assertFalse(live.isFinishing());
	}

	@Test
	public void aWrongPasswordEndsInTheFailureToast() throws Exception {
		PlayerActivity live = start(AppRun.dvrSettingsWithoutRecordings(), "4321");
		assertTrue(AppRun.waitFor(live::isFinishing, 30000));
		assertEquals(live.getString(R.string.Connection_Detail_Fail), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------------------------------------

	/** From the app's start: a model-2 entry on the DVR's relay port tapped in the DVR list tab. */
	private PlayerActivity start(Properties settings, String password) throws Exception {
		dvr = AppRun.startDvr(settings);
		main = AppRun.startApp();
		AppRun.addDvr("Hik", "127.0.0.1", String.valueOf(dvr.port() + 2), "admin", password, 2);
		player = AppRun.tapDvrEntry(main, 0);
		return player.get();
	}

	/** Logged in, and channel 0's stream open on the live port. */
	private PlayerActivity openLive(Properties settings, String password) throws Exception {
		PlayerActivity live = start(settings, password);
		assertTrue(AppRun.waitFor(() -> liveChannels().equals(Set.of(0)) && opened(0), 30000));
		return live;
	}

	/** Playback closes, and the live view comes back, as Android runs them. */
	private void backToLive() {
		if (!playback.get().isFinishing())
			playback.get().onBackPressed();
		playback.pause();
		player.restart().resume();
		playback.stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** The channels (from 0) the SDK stand-in streams live. */
	private static Set<Integer> liveChannels() {
		Set<Integer> channels = new TreeSet<>();
		for (Object s : sdkStreams().values())
			if (ReflectionHelpers.getField(s, "live") != null)
				channels.add(ReflectionHelpers.<Integer>getField(s, "channel") - 1);
		return channels;
	}

	/** "channel(from 0) y m d h m" of the SDK stand-in's playback stream, or null. */
	private static String playbackStream() {
		for (Object s : sdkStreams().values())
			if (ReflectionHelpers.getField(s, "playback") != null)
				return (ReflectionHelpers.<Integer>getField(s, "channel") - 1) + " " + ReflectionHelpers.getField(s, "begin");
		return null;
	}

	private static Map<Integer, Object> sdkStreams() {
		return ReflectionHelpers.getField(HCNetSDK.getInstance(), "streams");
	}

	/** HikSocket's port for the slot opened on its stream's header, at the DVR's picture size. */
	private static boolean opened(int slot) {
		int port = ReflectionHelpers.<Integer>getField(DataManager.getInstance().getHikSocket(), PORTS[slot]);
		Player.MPInteger w = new Player.MPInteger(), h = new Player.MPInteger();
		return port >= 0 && Player.getInstance().getPictureSize(port, w, h) && w.value == 320 && h.value == 240;
	}
}
