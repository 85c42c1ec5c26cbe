package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.AppRun.endRenderThreads;
import static com.pelnonex.iSmartView.AppRun.hold;
import static com.pelnonex.iSmartView.AppRun.near;
import static com.pelnonex.iSmartView.AppRun.swipeLeft;
import static com.pelnonex.iSmartView.AppRun.tap;
import static com.pelnonex.iSmartView.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.StreamSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.dvr.StandInDvr;

/** J8, J9, J10 and the settings save after live view (J14), over the DVR's own protocol, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	private static final int RED = 0xc02020, GREEN = 0x20a020, BLUE = 0x2040c0, YELLOW = 0xd0c020;

	private StandInDvr dvr;
	private MainFrameActivity main;
	private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();
	private AppRun.Screen screen;

	@After
	public void cleanUp() {
		for (ActivityController<PlayerActivity> player : players) {
			// Android ends the render threads as the window goes; the host has no surfaces to end.
			endRenderThreads(player.get());
			AppRun.closeActivity(player);
		}
		if (dvr != null)
			dvr.stop();
	}

	@Test
	public void liveViewPlaysAChannelChangesItShowsFourAndZooms() throws Exception {
		PlayerActivity player = openLive();
		TextView navi = player.findViewById(R.id.TextView_PTZ_Navi);
		assertEquals("Home", text(player, R.id.TextView_Player_Title));
		assertEquals("CAM1:Front door", navi.getText().toString());
		assertEquals("CAM1:Front door", text(player, R.id.TextView_Player_CameraName));

		// Next only browses; a tap on the channel label applies it.
		player.findViewById(R.id.ImageButton_PTZ_Navi_Next).performClick();
		assertEquals("CAM2:Garden", navi.getText().toString());
		tap(navi, 10, 10);
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), GREEN), 30000));

		// A leftward swipe on the picture goes to the next channel.
		View picture = player.findViewById(R.id.SurfaceView_Player_Screen);
		swipeLeft(picture, 300, 150);
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), BLUE), 30000));
		assertEquals("CAM3:Garage", navi.getText().toString());

		// 2x2: tiles of 240x180, channels 0 to 3; a tap on a tile shows that channel alone.
		player.findViewById(R.id.ImageButton_PTZ_Menu_Multi).performClick();
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(120, 90), RED) && near(screen.pixel(360, 90), GREEN)
				&& near(screen.pixel(120, 270), BLUE) && near(screen.pixel(360, 270), YELLOW), 30000));
		assertEquals("CAM1~4", navi.getText().toString());
		tap(picture, 360, 270);
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(120, 90), YELLOW) && near(screen.pixel(360, 270), YELLOW), 30000));
		assertEquals("CAM4:Hall", navi.getText().toString());

		// Two fingers spread apart: the picture is drawn from a smaller window around their middle.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 200;
		at[0].y = 180;
		at[1].x = 280;
		at[1].y = 180;
		long t = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		at[0].x = 100;
		at[1].x = 380;
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(new Rect(160, 120, 320, 240), DataManager.getInstance().getZoom());
		assertEquals(3, DataManager.getInstance().getPlayChannel());

		// Back closes the player, and with it the live stream's thread.
		Thread stream = ReflectionHelpers.getField(DataManager.getInstance().getStreamSocket(), "thread");
		player.findViewById(R.id.ImageButton_Player_Back).performClick();
		assertTrue(player.isFinishing());
		stream.join(10000);
		assertFalse(stream.isAlive());

		// The same stream socket, connected anew, streams again and reports it.
		StreamSocket socket = DataManager.getInstance().getStreamSocket();
		assertEquals(0, socket.connect());
		// A first call takes in the last session's time stamp, so only new frames count after it.
		socket.isConnected();
		socket.start();
		assertTrue(AppRun.waitFor(socket::isConnected, 30000));
		socket.stop();
	}

	@Test
	public void aWrongPasswordOrAnAddressWhereNothingListensEndsInTheFailureToast() throws Exception {
		int nothing;
		try (ServerSocket free = new ServerSocket(0)) {
			nothing = free.getLocalPort();
		}
		startApp();
		AppRun.addDvr("Home", "127.0.0.1", String.valueOf(dvr.port()), "admin", "4321", 0);
		AppRun.addDvr("Gone", "127.0.0.1", String.valueOf(nothing), "admin", "1234", 0);
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			PlayerActivity player = tapEntry(i);
			assertTrue(AppRun.waitFor(player::isFinishing, 30000));
			assertEquals(player.getString(R.string.Connection_Detail_Fail), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(-1, DataManager.getInstance().getManagerSocket().connect());
	}

	@Test
	public void ptzCommandsReachTheDvrWithTheSeekBarsSpeed() throws Exception {
		PlayerActivity player = openLive();
		player.findViewById(R.id.ImageButton_PTZ_Menu_PTZ).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.FrameLayout_Player_PTZ_Guider).getVisibility());

		// The zoom button cycles ZOOM, IRIS, FOCUS and the speed bar; + acts while held.
		View zoom = player.findViewById(R.id.ImageButton_PTZ_Menu_Zoom);
		View plus = player.findViewById(R.id.ImageButton_Player_Option_Zoom_Plus);
		for (String mode : new String[] {"ZOOM", "IRIS", "FOCUS"}) {
			assertEquals(mode, text(player, R.id.TextView_Player_Option_Zoom));
			hold(plus, dvr);
			zoom.performClick();
		}
		assertEquals(View.VISIBLE, player.findViewById(R.id.LinearLayout_Player_Option_Speed).getVisibility());
		((SeekBar) player.findViewById(R.id.SeekBar_Player_Option_Speed)).setProgress(5);
		assertEquals("Speed : 6", text(player, R.id.TextView_Player_Option_Speed));
		assertEquals(5, DataManager.getInstance().getDvrLists().get(0).getPtzSpeed());
		hold(player.findViewById(R.id.ImageButton_Player_PTZ_Left), dvr);

		// Presets, then tours, are browsed on the channel label and started by a tap on it.
		TextView navi = player.findViewById(R.id.TextView_PTZ_Navi);
		player.findViewById(R.id.ImageButton_PTZ_Menu_Preset).performClick();
		assertEquals("Gate", navi.getText().toString());
		player.findViewById(R.id.ImageButton_PTZ_Navi_Next).performClick();
		assertEquals("Yard", navi.getText().toString());
		tapAndWait(navi);
		player.findViewById(R.id.ImageButton_PTZ_Menu_Preset).performClick();
		assertEquals("Round", navi.getText().toString());
		tapAndWait(navi);
		View tourStop = player.findViewById(R.id.ImageButton_Player_PTZ_TourStop);
		assertEquals(View.VISIBLE, tourStop.getVisibility());
		int sent = dvr.commands().size();
		tourStop.performClick();
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == sent + 1, 30000));
		assertEquals(View.INVISIBLE, tourStop.getVisibility());

		// "18" code channel speed (PTZ, 0x30 = stop); "17" 30001+preset / 32001+tour / 34000 stop, channel.
		assertEquals(Arrays.asList(
				"18000000260000000000000002", "18000000300000000000000002",
				"18000000420000000000000002", "18000000300000000000000002",
				"18000000270000000000000002", "18000000300000000000000002",
				"18000000240000000000000005", "18000000300000000000000005",
				"170000753300000000", "1700007d0200000000", "17000084d000000000"), dvr.commands());
	}

	@Test
	public void saveWritesTheFrameOnScreenAsAJpegThatTheImageListShows() throws Exception {
		PlayerActivity player = openLive();
		View save = player.findViewById(R.id.ImageButton_PTZ_Menu_Save);
		assertTrue(AppRun.waitFor(() -> save.getVisibility() == View.VISIBLE, 30000));
		save.performClick();
		assertEquals(player.getString(R.string.Message_Image_Saved), ShadowToast.getTextOfLatestToast());

		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/iSmartView");
		String[] saved = dir.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("Home, C1 \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
		Bitmap jpeg;
		try (FileInputStream in = new FileInputStream(new File(dir, saved[0]))) {
			jpeg = BitmapFactory.decodeStream(in);
		}
		assertTrue(near(jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2), RED));

		player.findViewById(R.id.ImageButton_Player_Back).performClick();
		ListAdapter images = ((ListView) AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST).findViewById(R.id.ListView_ImageList)).getAdapter();
		assertEquals(1, images.getCount());
		assertEquals(saved[0], images.getItem(0).toString());
	}

	@Test
	public void theDvrListWithItsNewPtzSpeedSurvivesARestartAfterLiveView() throws Exception {
		PlayerActivity player = openLive();
		player.findViewById(R.id.ImageButton_PTZ_Menu_PTZ).performClick();
		((SeekBar) player.findViewById(R.id.SeekBar_Player_Option_Speed)).setProgress(5);
		player.findViewById(R.id.ImageButton_Player_Back).performClick();

		// The next live view saves the settings as it starts.
		PlayerActivity next = tapEntry(0);
		assertTrue(AppRun.waitFor(() -> "CAM1:Front door".equals(text(next, R.id.TextView_PTZ_Navi)), 30000));
		next.findViewById(R.id.ImageButton_Player_Back).performClick();

		// The app starts anew and loads setting.dat.
		MainFrameActivity restarted = AppRun.startApp();
		List<ArrayAdapters.DVRListInfo> dvrs = DataManager.getInstance().getDvrLists();
		assertEquals(1, dvrs.size());
		assertEquals("Home", dvrs.get(0).getDvrName());
		assertEquals(String.valueOf(dvr.port()), dvrs.get(0).getDvrPort());
		assertEquals(5, dvrs.get(0).getPtzSpeed());
		assertEquals(1, ((ListView) AppRun.tab(restarted, MainFrameActivity.PAGE_DVR_LIST).findViewById(R.id.ListView_DVRList)).getCount());
	}

	// ---------------------------------------------------------------------------------------------

	/** The stand-in DVR and the app, from its launcher to the tab screen. */
	private void startApp() throws Exception {
		dvr = AppRun.startDvr(AppRun.dvrSettings());
		main = AppRun.startApp();
	}

	/** The entry "Home" tapped in the DVR list tab, then the live view's surface; channel 0's picture shows. */
	private PlayerActivity openLive() throws Exception {
		startApp();
		AppRun.addDvr("Home", "127.0.0.1", String.valueOf(dvr.port()), "admin", "1234", 0);
		PlayerActivity player = tapEntry(0);
		screen = new AppRun.Screen(480, 800).attach(player.findViewById(R.id.SurfaceView_Player_Screen));
		assertTrue(AppRun.waitFor(() -> near(screen.pixel(240, 180), RED), 30000));
		return player;
	}

	/** Taps the entry at the position in the DVR list tab and runs the player, keeping its controller for the clean-up. */
	private PlayerActivity tapEntry(int position) {
		ActivityController<PlayerActivity> player = AppRun.tapDvrEntry(main, position);
		players.add(player);
		return player.get();
	}

	/** A tap that sends one command. */
	private void tapAndWait(View view) throws Exception {
		int sent = dvr.commands().size();
		tap(view, 10, 10);
		assertTrue(AppRun.waitFor(() -> dvr.commands().size() == sent + 1, 30000));
	}
}
