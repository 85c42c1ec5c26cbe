/*
 * Plays back recorded video from a DVR whose connection lives in the shared DataManager singleton,
 * using one of three socket paths chosen once in onCreate: use_hikvision, use_p2p, or the manager
 * and stream sockets. On a fresh start onCreate seeds the chosen socket with the current date and
 * time, picks a portrait or landscape layout, wires the listeners, and opens a calendar whose day
 * choice leads to a time picker. The time set there calls changeChannel, which tells the socket
 * which channel or four-channel group to play and arms timers that mark a tile as no-video if it
 * stays silent. Touches on the surface swipe between channels, pick a tile in the four-way view,
 * or pan and pinch-zoom a crop rectangle pushed through DataManager.setZoom. mTimerHandler
 * re-posts itself to refresh the date label from the socket's play position, and finish stops
 * playback and cancels every timer.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class PlayBackActivity extends Activity implements Globals, Protocol {
	// Action
	static final int NONE = 0;
	/**
	 * Touch modes held in mode: DRAG is set by a one-finger down and ZOOM by a second finger down;
	 * both go back to NONE when a finger lifts, and setZoomDrag acts only in DRAG or ZOOM.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	private final String CLASS_NAME = "PlayBackActivity.class";
	private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Found in both layouts; on the use_hikvision path its SurfaceHolder is handed to the socket
	 * so the socket can render into it.
	 */
	private PlayBackSurfaceView surfaceView;

	private DataManager dataManager = DataManager.getInstance();

	private PowerManager.WakeLock wl;
	private BroadcastReceiver receiver;
	private ConnectivityManager cm;

	// View
	private TextView title; // Title
	private ImageButton backButton; // Back Button

	// ptz helper
	private ImageButton ptzMenu_Channel;
	/**
	 * ptzMenu_Multi toggles between single and four-way view; its click listener is replaced each
	 * time setUISingleChannel or setUIMultiChannel runs.
	 */
	private ImageButton ptzMenu_Multi;
	private ImageButton ptzMenu_Save;
	private ImageButton channelControl_Prev; // Channel Control Prev
	private ImageButton channelControl_Next; // Channel Control Next

	// DATE
	private TextView dateselect;
	/**
	 * timechangeButton, playButton and stopButton show the play state through their backgrounds:
	 * play_c with stop_n while playing, play_n with stop_c while stopped.
	 */
	private ImageButton timechangeButton; // TIME CHANGE
	private ImageButton playButton;
	private ImageButton stopButton;
	int display_ch;

	// group
	int deviceWidth;
	/**
	 * deviceWidth and deviceHeight are the full-frame coordinate space of the zoom rectangle, set
	 * by initZoom; zoomX and zoomY are the pinch centre in that space, and zoomMove is how much
	 * the rectangle width should shrink (positive) or grow (negative) on the next setZoomDrag.
	 */
	int deviceHeight;
	int m_display_width;
	int m_display_height;
	int zoomX;
	int zoomY;
	int zoomMove;

	/**
	 * Corners of the crop rectangle (left, right, top, bottom) that setZoomDrag keeps inside
	 * 0..deviceWidth and 0..deviceHeight and sends to DataManager.setZoom.
	 */
	int movex1;
	int movex2;
	int movey1;
	int movey2;

	/**
	 * Last pinch values applied, compared in setZoomDrag so that an unchanged pinch does not move
	 * the rectangle again.
	 */
	int beforezoomX;
	int beforezoomY;
	int beforezoomMove;

	/**
	 * Finger travel of the last accepted drag step (new minus old position); the before values
	 * keep setZoomDrag from applying the same step twice.
	 */
	int moveW;
	int moveH;
	int beforemoveW;
	int beforemoveH;

	int display_ratio;

	/**
	 * Set when a second finger goes down and cleared on the final ACTION_UP, so lifting after a
	 * pinch is not taken as a channel swipe.
	 */
	private boolean double_touch;

	/**
	 * Full-frame size recorded by resetZoom; a rectangle equal to (0, 0, init_width, init_height)
	 * counts as not zoomed.
	 */
	private int init_width;
	private int init_height;
	/**
	 * is_frame turns true when the update handler reports a frame; is_zoom is true whenever the
	 * rectangle differs from the full frame, and it blocks channel swipes in single view.
	 */
	private boolean is_frame;
	private boolean is_zoom;
	/**
	 * True until the first frame arrives; that frame triggers one more resetZoom, so on the
	 * use_hikvision path the zoom space takes the decoded image size from get_image_size.
	 */
	private boolean first_initZoom;
	private boolean first_clear = true;
	private int clear_count = 0;
	private int zoomType = -1;

	/**
	 * Chooses what prev/next navigation moves through: channels, presets of the current camera, or
	 * tours.
	 */
	private int presetType = PTZ_CONTROL_TYPE_CHANNEL;

	// DatSource
	private CH_STAT[] cameraInfos;
	/**
	 * presetIDs and tourIDs are loaded from the CH_STAT of the playing channel in
	 * setUISingleChannel; their selected indexes start at -1, so the first "next" selects index 0.
	 */
	private PRESET_ID[] presetIDs;
	private PRESET_ID[] tourIDs;

	private int selectedPresetID = -1;
	private int selectedTourID = -1;
	/**
	 * playChannelFlag is the channel actually playing (the first channel of the group in four-way
	 * view); naviChannel is the channel shown in the navigator label, which may run ahead of it
	 * until goChangeChannel commits it.
	 */
	private int playChannelFlag = 0;
	private int naviChannel = 0;

	/**
	 * naviChannelName and cameraName show channel titles; naviChannelName and title exist only in
	 * the portrait layout, so every write to them is null-checked.
	 */
	private TextView naviChannelName;
	private TextView cameraName;

	// screen mode
	private int orientation;

	private ProgressDialog connectDialog;
	private ProgressDialog searchDialog;
	/**
	 * timer watches the single channel; ch1Timer to ch4Timer watch the four tiles. changeChannel
	 * and finish cancel all five and set them to null.
	 */
	private Handler connectionHandler;
	private boolean use_hikvision;
	private boolean use_p2p;
	private Timer timer;
	private Timer ch1Timer;
	private Timer ch2Timer;
	private Timer ch3Timer;
	private Timer ch4Timer;
	private Timer playback_timer;

	/**
	 * Set in onCreate and used as the Context for toasts, dialogs and the no-video bitmap decode.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Everything below depends on an active network; with none, a toast is shown and the
		// activity finishes after one second.
		super.onCreate(savedInstanceState);
	
		// Keeps the display on for the whole playback session, alongside the wake lock taken
		// further down.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() != null) {

			is_frame = false;
			// Resets the zoom before any frame exists; first_initZoom makes the first frame reset
			// it once more with the real image size.
			resetZoom();
			first_initZoom = true;

			use_hikvision = DataManager.getInstance().getUseHik();
			use_p2p = DataManager.getInstance().getUseP2p();
			// Seeds the chosen socket with the current local time as the default playback start;
			// Calendar.MONTH is zero-based, hence the +1.
			Calendar cal = new GregorianCalendar();
			if (use_hikvision) {
				// set_mode(false) here pairs with set_mode(true) in onDestroy on the same socket.
				dataManager.getHikSocket().set_mode(false);
				dataManager.getHikSocket().set_year(cal.get(Calendar.YEAR));
				dataManager.getHikSocket()
						.set_month(cal.get(Calendar.MONTH) + 1);
				dataManager.getHikSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getHikSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getHikSocket().set_minute(cal.get(Calendar.MINUTE));
				
				// On this path the four-way view is left on entry: the first entry returned by
				// convCameraFlagToNumber becomes the single play channel.
				if (dataManager.isMultiCamera()){
					dataManager.setMultiCamera(false);
					int ch = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
					dataManager.setPlayChannel(ch);
				}
				
			} else if (use_p2p) {
				dataManager.getP2pSocket().set_mode(false);
				dataManager.getP2pSocket().set_year(cal.get(Calendar.YEAR));
				dataManager.getP2pSocket()
						.set_month(cal.get(Calendar.MONTH) + 1);
				dataManager.getP2pSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getP2pSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getP2pSocket().set_minute(cal.get(Calendar.MINUTE));
			} else {
				dataManager.getManagerSocket().set_year(cal.get(Calendar.YEAR));
				dataManager.getManagerSocket().set_month(
						cal.get(Calendar.MONTH) + 1);
				dataManager.getManagerSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getManagerSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getManagerSocket()
						.set_minute(cal.get(Calendar.MINUTE));
			}
			
			// Drops the stale frame list; the no-video flag is read before clearNoVideoDatas so
			// that a recreated activity can restore it in single view.
			dataManager.setBeforeImage(null);
			dataManager.getDrawImages().clear();
			boolean before_novideo = dataManager.isNoVideo();
			clearNoVideoDatas();
			
			// Puts the last drawn frame back (and, in four-way view, each tile's last frame) so
			// the surface is not blank after a recreate.
			if(dataManager.getBeforeDrawInfo() != null)
				dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());
			for(int i = 0; i < 4; i++){
				if((dataManager.isMultiCamera()) && dataManager.getBeforeMultiDrawInfo()[i] != null)
					dataManager.getDrawImages().add(dataManager.getBeforeMultiDrawInfo()[i]);
			}

			// Remembers the network type at entry; the receiver below finishes the activity if the
			// network goes away or its type name changes, for example from WIFI to MOBILE.
			dataManager.setConnectionType(cm.getActiveNetworkInfo()
					.getTypeName());
			receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					String connectionType;

					// Any action other than the connectivity change is ignored.
					if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
						if (cm.getActiveNetworkInfo() == null) {
							Toast.makeText(getApplicationContext(),
									getText(R.string.Connection_Detail_Changed),
									Toast.LENGTH_LONG).show();

							finish();
						} else {
							connectionType = cm.getActiveNetworkInfo()
									.getTypeName();
							if (!dataManager.getConnectionType().equals(
									connectionType)) {
								Toast.makeText(
										getApplicationContext(),
										getText(R.string.Connection_Detail_Changed),
										Toast.LENGTH_LONG).show();

								finish();
								return;
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_CONNECTIVITY_CHANGE);
			registerReceiver(receiver, filter);

			// getOrientation gives a Surface rotation constant; it is stored in DataManager
			// because the tile hit-testing code reads it from there.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display devDisplay = wm.getDefaultDisplay();

			orientation = devDisplay.getOrientation();
			dataManager.setDeviceHeight(devDisplay.getHeight());
			dataManager.setDeviceWidth(devDisplay.getWidth());
			dataManager.setDevOrientation(orientation);

			// requestWindowFeature must run before setContentView, which each layout branch below
			// calls.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Only on a fresh start (not a recreate) are live streams stopped on the use_hikvision
			// and use_p2p sockets; the manager path stops nothing here.
			if (savedInstanceState == null){
				if (use_hikvision) {
					dataManager.getHikSocket().realtime_stop();
				} else if (use_p2p) {
					dataManager.getP2pSocket().realtime_stop();
				}
			}
			// set layout
			if (dataManager.is_landscape_type()) {
				// When is_landscape_type is set, a 90 or 270 rotation selects the portrait layout;
				// otherwise 0 or 180 does. The orientation is locked only on a fresh start, so a
				// recreate keeps the user's rotation.
				if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) { // potrait
					if (savedInstanceState == null)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setContentView(R.layout.playback_potrait);

					m_display_width = dataManager.getDeviceWidth();
					// The portrait video box is 4:3 across the full width, for example 720 wide
					// gives 540 high.
					m_display_height = (int) (m_display_width * 0.75f);

				} else { // landscape
					if (savedInstanceState == null)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					setContentView(R.layout.playback_landscape);

					m_display_width = dataManager.getDeviceWidth();
					m_display_height = dataManager.getDeviceHeight();
				}
			} else {
				if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) { // landscape
					if (savedInstanceState == null)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					setContentView(R.layout.playback_landscape);

					m_display_width = dataManager.getDeviceWidth();
					m_display_height = dataManager.getDeviceHeight();
				} else { // potrait
					if (savedInstanceState == null)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setContentView(R.layout.playback_potrait);

					m_display_width = dataManager.getDeviceWidth();
					m_display_height = (int) (m_display_width * 0.75f);
				}
			}

			// Assigned before loadResource and setListener, whose click handlers use it for
			// toasts.
			context = this;

			// A full wake lock held until onDestroy releases it.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "iSmartView");
			wl.acquire();

			// Order matters: loadResource looks up the views that updateTitle and setListener then
			// dereference.
			loadResource();
			updateTitle();
			setListener();

			// The handler is published through DataManager for other code to post to. arg1 0
			// reports frame state (arg2 0 means no frame, which hides Save); arg1 1 asks for a
			// zoom reset. Save is only managed on the non-use_hikvision paths.
			dataManager.setUpdatePlayerHandler(new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg){
					switch(msg.arg1){
					case 0:
						if(msg.arg2 == 0){
							if(ptzMenu_Save != null && !use_hikvision){
								ptzMenu_Save.setVisibility(View.INVISIBLE);
							}
						}else{
							// Only the first frame after entry resets the zoom, so a user zoom is
							// not lost on later frames.
							if (first_initZoom) {
								resetZoom();
								first_initZoom = false;
							}
							is_frame = true;
							if(!dataManager.isNoVideo()){
								if(ptzMenu_Save != null && !use_hikvision){
									ptzMenu_Save.setVisibility(View.VISIBLE);
								}
							}else{
								if(ptzMenu_Save != null && !use_hikvision){
									ptzMenu_Save.setVisibility(View.INVISIBLE);
								}
							}
							
						}
						break;
					case 1:
						resetZoom();
						break;
					}
					// Returning false lets the Handler also run its own handleMessage, which does
					// nothing for a plain Handler.
					return false;
				}
			}));

			if (dataManager.is_playback_play()) {
				playButton.setBackgroundResource(R.drawable.play_c);
				stopButton.setBackgroundResource(R.drawable.stop_n);
			} else {
				playButton.setBackgroundResource(R.drawable.play_n);
				stopButton.setBackgroundResource(R.drawable.stop_c);
			}
			
			// Fresh start: load the channel table, release the orientation lock to the sensor,
			// repair an invalid stored time, show the calendar, then show the search progress
			// dialog over it.
			if (savedInstanceState == null) {
				if (use_hikvision) {
					cameraInfos = dataManager.getHikSocket().getDvrPC()
							.getCh_stat();
				} else if (use_p2p) {
					cameraInfos = dataManager.getP2pSocket().getDvrPC()
							.getCh_stat();
				} else {
					cameraInfos = dataManager.getStreamSocket().getDVRPC()
							.getCh_stat();
				}
				
				// After the forced orientation above, sensor mode lets later rotations recreate
				// the activity, which then takes the else branch without prompting again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				
				time_error_check();	
				
				CalendarDialog calendardialog = new CalendarDialog(this);
				calendardialog.show();
				initSearch();
			} else {
				if (use_hikvision) {
					cameraInfos = dataManager.getHikSocket().getDvrPC()
							.getCh_stat();
				} else if (use_p2p) {
					cameraInfos = dataManager.getP2pSocket().getDvrPC()
							.getCh_stat();
				} else {
					cameraInfos = dataManager.getStreamSocket().getDVRPC()
							.getCh_stat();
				}

				// In four-way view the first channel of the stored group flag becomes both the
				// playing and the navigator channel.
				if (dataManager.isMultiCamera()){
					playChannelFlag = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
					naviChannel = playChannelFlag;
				}
				else {
					playChannelFlag = dataManager.getPlayChannel();
					naviChannel = playChannelFlag;
				}
				
				if (dataManager.isMultiCamera()) {
					setUIMultiChannel();
				} else {
					// Puts back the no-video flag cleared earlier so that setUISingleChannel hides
					// Save for a silent channel.
					dataManager.setNoVideo(before_novideo);
					setUISingleChannel();
				}
				
				// The use_hikvision socket re-requests the channel after one second through
				// play_wait.
				if(use_hikvision){
					play_wait();
				}
		}

			// Starts the self-repeating refresh of the date label; onDestroy removes its pending
			// message.
			mTimerHandler.sendEmptyMessage(0);
		}else{
			Toast.makeText(this, R.string.Network_Alert_None,
					Toast.LENGTH_LONG).show();
			// A local Timer that finishes the activity one second after the toast and then cancels
			// itself.
			Timer timer = new Timer();

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
					timer.cancel();
				}

			}, 1000);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The use_hikvision socket disconnects on every pause; onRestart gives it the surface
		// again and replays.
		if (use_hikvision) {
			dataManager.getHikSocket().disconnection();
		}
		// IsChangeScreenMode
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display devDisplay = wm.getDefaultDisplay();
		// A changed rotation means a recreate, not leaving, so the pause flag is only cleared.
		// Otherwise a pending pause flag (set by Back) is consumed, and with no flag DataManager
		// is told to shut the player activity down.
		if (orientation != devDisplay.getOrientation()) {
			dataManager.setIsPause(false);
		} else {
			if (dataManager.getIsPause()) {
				dataManager.setIsPause(false);
			} else {
				dataManager.setShutdownPlayerActivity(true);
			}
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restores the use_hikvision session dropped in onPause: new surface holder, fresh channel
		// table, delayed replay.
		if (use_hikvision) {
			dataManager.getHikSocket().setHolderPb(
					surfaceView.getSurfaceHolder());

			cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
			play_wait();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the playback view thread before the activity goes away.
		if (dataManager.getViewThread(false) != null) {
			dataManager.getViewThread(false).stopPlayBackThread(false);
		}

		// Removing message 0 ends the mTimerHandler loop, which would otherwise keep re-posting
		// itself.
		if(mTimerHandler != null) mTimerHandler.removeMessages(0);
		
		// receiver and wl stay null when onCreate found no network, hence the null checks.
		if (receiver != null) unregisterReceiver(receiver);
		if (wl!=null && wl.isHeld()) wl.release();
		
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
		
		// Reverses the set_mode(false) done in onCreate on the same socket.
		if(use_hikvision)
			dataManager.getHikSocket().set_mode(true);
		
		if(use_p2p)
			dataManager.getP2pSocket().set_mode(true);

		super.onDestroy();
	}

	/**
	 * Sets the zoom coordinate space. On the use_hikvision path it is the decoded image size.
	 * Otherwise a landscape screen uses the screen size; in portrait the width loses a third when
	 * the height is at most 4/3 of it, and the height is 3/4 of the width. For example 720x1280
	 * gives 720x540, while 720x900 gives 480x360, the same box potraitLoadResource lays out.
	 */
	private void initZoom() {
		if (use_hikvision) {
			Point size = dataManager.getHikSocket().get_image_size();
			deviceWidth = size.x;
			deviceHeight = size.y;
		} else {
			if(dataManager.getDeviceHeight() < dataManager.getDeviceWidth()){
				deviceWidth = dataManager.getDeviceWidth();
				deviceHeight = dataManager.getDeviceHeight();
			}else{
				int scale = dataManager.getDeviceWidth() / 3;
				if (dataManager.getDeviceHeight() <= scale * 4) {
					deviceWidth = dataManager.getDeviceWidth() - scale;
				} else {
					deviceWidth = dataManager.getDeviceWidth();
				}
				deviceHeight = (int) (deviceWidth * 0.75f);
			}
		}
		// The rectangle starts as the whole frame, and every stored drag and pinch value returns
		// to zero.
		movex1 = 0;
		movex2 = deviceWidth;
		movey1 = 0;
		movey2 = deviceHeight;

		zoomX = 0;
		zoomY = 0;
		zoomMove = 0;

		beforezoomX = 0;
		beforezoomY = 0;
		beforezoomMove = 0;

		moveW = 0;
		moveH = 0;

		beforemoveW = 0;
		beforemoveH = 0;
	}

	/**
	 * Returns to an unzoomed full frame and records its size as the reference that setZoomDrag
	 * compares against for is_zoom.
	 */
	private void resetZoom() {
		initZoom();
		dataManager.setZoom(0, 0, deviceWidth, deviceHeight);
		init_width = deviceWidth;
		init_height = deviceHeight;
		is_zoom = false;
		double_touch = false;
	}

	/**
	 * Only views present in the current layout are set; the others stay null.
	 */
	private void updateTitle() {
		if (title != null)
			title.setText(dataManager.getConnectedDVRName());
		if (naviChannelName != null)
			naviChannelName.setText(dataManager.get_save_naviChannelName());
		if (cameraName != null)
			cameraName.setText(dataManager.get_save_cameraName());
	}

	/**
	 * Uses the same rotation rule as the layout choice in onCreate, so the views looked up always
	 * match the inflated layout.
	 */
	private void loadResource() {
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) { // potrait
				potraitLoadResource();
			} else {
				landscapeLoadResource();
			}
		} else {
			if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) { // landscape
				landscapeLoadResource();
			} else {
				potraitLoadResource();
			}
		}

	}

	/**
	 * Reopens the date selection and, right behind it, the search progress dialog; used by the
	 * time-change button.
	 */
	private void loadCalendar() {
		CalendarDialog calendardialog = new CalendarDialog(this);
		calendardialog.show();
		initSearch();
	}

	/**
	 * Opens a 12-hour time picker preset to the socket's stored hour and minute; a chosen time
	 * goes to mTimeSetListener.
	 */
	private void getTimePicker() {
		int hour;
		int minute;
		if (use_hikvision) {
			hour = dataManager.getHikSocket().get_hour();
			minute = dataManager.getHikSocket().get_minute();
		} else if (use_p2p) {
			hour = dataManager.getP2pSocket().get_hour();
			minute = dataManager.getP2pSocket().get_minute();
		} else {
			hour = dataManager.getManagerSocket().get_hour();
			minute = dataManager.getManagerSocket().get_minute();
		}
		TimePickerDialog TimePicker = new TimePickerDialog(this,
				mTimeSetListener, hour, minute, false);

		// Cancel zeroes the date label, shows the stopped state, and replays the current channel
		// or group. Passing true as isNoVideo shortens the single-channel timeout to 500 ms, and
		// this three-argument form leaves the zoom as it is.
		TimePicker.setButton(DialogInterface.BUTTON_NEGATIVE,
				PlayBackActivity.this.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							set_date_title(0, 0, 0, 0, 0, 0);
							playButton.setBackgroundResource(R.drawable.play_n);
							stopButton.setBackgroundResource(R.drawable.stop_c);
							if (dataManager.isMultiCamera()){
								playChannelFlag = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
								naviChannel = playChannelFlag;
								changeChannel(naviChannel, true, true);
							}
							else {
								playChannelFlag = dataManager.getPlayChannel();
								naviChannel = playChannelFlag;
								changeChannel(naviChannel, false, true);
							}
						}
					}
				});
		TimePicker.show();
	}

	/**
	 * Checks the socket's stored date and time field by field. If any is out of range (year
	 * 1900..2100, month 1..12, day 1..31, hour 0..23, minute 0..59), all five are replaced with
	 * the current time minus one minute. For example, a stored month of 0 replaces the whole date,
	 * not just the month. Day is not checked against the length of its month.
	 */
	private void time_error_check() {

		int val;
		boolean change_time = false;

		if (use_hikvision) {
			val = dataManager.getHikSocket().get_year();
			if (val < 1900 || val > 2100)
				change_time = true;
			val = dataManager.getHikSocket().get_month();
			if (val < 1 || val > 12)
				change_time = true;
			val = dataManager.getHikSocket().get_day();
			if (val < 1 || val > 31)
				change_time = true;
			val = dataManager.getHikSocket().get_hour();
			if (val < 0 || val > 23)
				change_time = true;
			val = dataManager.getHikSocket().get_minute();
			if (val < 0 || val > 59)
				change_time = true;

			if (change_time) {
				Calendar cal = new GregorianCalendar();
				cal.add(Calendar.MINUTE, -1);
				dataManager.getHikSocket().set_year(cal.get(Calendar.YEAR));
				dataManager.getHikSocket()
						.set_month(cal.get(Calendar.MONTH) + 1);
				dataManager.getHikSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getHikSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getHikSocket().set_minute(
						cal.get(Calendar.MINUTE));
			}
		} else if (use_p2p) {
			val = dataManager.getP2pSocket().get_year();
			if (val < 1900 || val > 2100)
				change_time = true;
			val = dataManager.getP2pSocket().get_month();
			if (val < 1 || val > 12)
				change_time = true;
			val = dataManager.getP2pSocket().get_day();
			if (val < 1 || val > 31)
				change_time = true;
			val = dataManager.getP2pSocket().get_hour();
			if (val < 0 || val > 23)
				change_time = true;
			val = dataManager.getP2pSocket().get_minute();
			if (val < 0 || val > 59)
				change_time = true;

			if (change_time) {
				Calendar cal = new GregorianCalendar();
				cal.add(Calendar.MINUTE, -1);
				dataManager.getP2pSocket().set_year(cal.get(Calendar.YEAR));
				dataManager.getP2pSocket()
						.set_month(cal.get(Calendar.MONTH) + 1);
				dataManager.getP2pSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getP2pSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getP2pSocket().set_minute(
						cal.get(Calendar.MINUTE));
			}

		} else {
			val = dataManager.getManagerSocket().get_year();
			if (val < 1900 || val > 2100)
				change_time = true;
			val = dataManager.getManagerSocket().get_month();
			if (val < 1 || val > 12)
				change_time = true;
			val = dataManager.getManagerSocket().get_day();
			if (val < 1 || val > 31)
				change_time = true;
			val = dataManager.getManagerSocket().get_hour();
			if (val < 0 || val > 23)
				change_time = true;
			val = dataManager.getManagerSocket().get_minute();
			if (val < 0 || val > 59)
				change_time = true;

			if (change_time) {
				Calendar cal = new GregorianCalendar();
				cal.add(Calendar.MINUTE, -1);
				dataManager.getManagerSocket()
						.set_year(cal.get(Calendar.YEAR));
				dataManager.getManagerSocket().set_month(
						cal.get(Calendar.MONTH) + 1);
				dataManager.getManagerSocket().set_day(cal.get(Calendar.DATE));
				dataManager.getManagerSocket().set_hour(
						cal.get(Calendar.HOUR_OF_DAY));
				dataManager.getManagerSocket().set_minute(
						cal.get(Calendar.MINUTE));
			}
		}
	}

	/**
	 * Stores a picked date (monthOfYear is zero-based, hence +1) on the active socket, then opens
	 * a time picker preset to the stored time, with the same Cancel handling as getTimePicker.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			int hour;
			int minute;

			if (use_hikvision) {
				dataManager.getHikSocket().set_year(year);
				dataManager.getHikSocket().set_month(monthOfYear + 1);
				dataManager.getHikSocket().set_day(dayOfMonth);
				hour = dataManager.getHikSocket().get_hour();
				minute = dataManager.getHikSocket().get_minute();
			} else if (use_p2p) {
				dataManager.getP2pSocket().set_year(year);
				dataManager.getP2pSocket().set_month(monthOfYear + 1);
				dataManager.getP2pSocket().set_day(dayOfMonth);
				hour = dataManager.getP2pSocket().get_hour();
				minute = dataManager.getP2pSocket().get_minute();
			} else {
				dataManager.getManagerSocket().set_year(year);
				dataManager.getManagerSocket().set_month(monthOfYear + 1);
				dataManager.getManagerSocket().set_day(dayOfMonth);
				hour = dataManager.getManagerSocket().get_hour();
				minute = dataManager.getManagerSocket().get_minute();
			}

			TimePickerDialog TimePicker = new TimePickerDialog(
					PlayBackActivity.this, mTimeSetListener, hour, minute,
					false);

			TimePicker.setButton(DialogInterface.BUTTON_NEGATIVE,
					PlayBackActivity.this.getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface, int which) {
							if (which == DialogInterface.BUTTON_NEGATIVE) {
								set_date_title(0, 0, 0, 0, 0, 0);
								playButton
										.setBackgroundResource(R.drawable.play_n);
								stopButton
										.setBackgroundResource(R.drawable.stop_c);
								if (dataManager.isMultiCamera()){
									playChannelFlag = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									naviChannel = playChannelFlag;
									changeChannel(naviChannel, true, true);
								}
								else {
									playChannelFlag = dataManager.getPlayChannel();
									naviChannel = playChannelFlag;
									changeChannel(naviChannel, false, true);
								}
							}
						}
					});
			TimePicker.show();
		}

	};

	/**
	 * Stores the picked time on the active socket and flags the change with set_chagetiem. Only
	 * the use_hikvision path also zeroes the seconds. It then replays the current channel, or the
	 * first channel of the group in four-way view, and shows the playing state.
	 */
	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (use_hikvision) {
				dataManager.getHikSocket().set_hour(hourOfDay);
				dataManager.getHikSocket().set_minute(minute);
				dataManager.getHikSocket().set_second(0);
				dataManager.getHikSocket().set_chagetiem(true);
			} else if (use_p2p) {
				dataManager.getP2pSocket().set_hour(hourOfDay);
				dataManager.getP2pSocket().set_minute(minute);
				dataManager.getP2pSocket().set_chagetiem(true);
			} else {
				dataManager.getManagerSocket().set_hour(hourOfDay);
				dataManager.getManagerSocket().set_minute(minute);
				dataManager.getManagerSocket().set_chagetiem(true);
			}

			if (dataManager.isMultiCamera()) {
				playChannelFlag = Utilities.convCameraFlagToNumber(dataManager
						.getPlayChannel())[0];
				naviChannel = playChannelFlag;
				// The two-argument changeChannel also resets the zoom before switching.
				changeChannel(playChannelFlag, true);
			} else {
				changeChannel(dataManager.getPlayChannel(), false);
			}

			dataManager.set_playback_play(true);
			playButton.setBackgroundResource(R.drawable.play_c);
			stopButton.setBackgroundResource(R.drawable.stop_n);
		}

	};

	/**
	 * Calendar popup built on CalendarActivity, with two text views and two buttons wired into it;
	 * a day click goes through myCalendar.myClickEvent.
	 */
	class CalendarDialog extends Dialog {
		TextView tvs[];
		Button btns[];
		myCalendar cal;

		public CalendarDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.calendar);

			LinearLayout lv = (LinearLayout) findViewById(R.id.calendar_lLayout);

			tvs = new TextView[2];
			tvs[0] = (TextView) findViewById(R.id.tv1);
			tvs[1] = (TextView) findViewById(R.id.tv2);

			btns = new Button[2];
			btns[0] = (Button) findViewById(R.id.Button01);
			btns[1] = (Button) findViewById(R.id.Button02);

			cal = new myCalendar(context, lv);
			cal.setSearchText((String) getText(R.string.Calendar_search));
			cal.setControl(btns);
			cal.setViewTarget(tvs);

			// Cells are a ninth of the screen width and the third size passed is two thirds of a
			// cell: a 720 px width gives 80 px cells and 80 / 3 * 2 = 52 in integer arithmetic.
			int cell_size = dataManager.getDeviceWidth() / 9;
			int text_size = 18;
			if (dataManager.getDeviceWidth() < 720)
				text_size = (cell_size * 18) / 53;
			cal.setTextSize(20, 18);
			cal.setCellSize(cell_size, cell_size, cell_size / 3 * 2);

			cal.initCalendar();
		}

		/**
		 * Back closes the calendar and then behaves like Cancel in the time picker: blank label,
		 * stopped state, replay of the current channel or group.
		 */
		@Override
		public void onBackPressed() {
			cancel();
			set_date_title(0, 0, 0, 0, 0, 0);
			playButton.setBackgroundResource(R.drawable.play_n);
			stopButton.setBackgroundResource(R.drawable.stop_c);
			if (dataManager.isMultiCamera()){
				playChannelFlag = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
				naviChannel = playChannelFlag;
				changeChannel(naviChannel, true, true);
			}
			else {
				playChannelFlag = dataManager.getPlayChannel();
				naviChannel = playChannelFlag;
				changeChannel(naviChannel, false, true);
			}
		}

		/**
		 * Receives the day the user picks; MM is zero-based, hence the +1. The dialog is closed
		 * before the time picker opens.
		 */
		public class myCalendar extends CalendarActivity {

			public myCalendar(Context context, LinearLayout layout) {
				super(context, layout);
			}

			@Override
			public void myClickEvent(int yyyy, int MM, int dd) {
				CalendarDialog.this.cal.setSelectedDay(0x999999ff, -1);

				CalendarDialog.this.cancel();

				if (use_hikvision) {
					dataManager.getHikSocket().set_year(yyyy);
					dataManager.getHikSocket().set_month(MM + 1);
					dataManager.getHikSocket().set_day(dd);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_year(yyyy);
					dataManager.getP2pSocket().set_month(MM + 1);
					dataManager.getP2pSocket().set_day(dd);
				} else {
					dataManager.getManagerSocket().set_year(yyyy);
					dataManager.getManagerSocket().set_month(MM + 1);
					dataManager.getManagerSocket().set_day(dd);
				}

				getTimePicker();
			}
		}

	}

	/**
	 * The landscape layout has no title, back button, channel navigator or time-change button, so
	 * those fields stay null and only the play, stop and save controls get listeners.
	 */
	private void landscapeLoadResource() {
		surfaceView = (PlayBackSurfaceView) findViewById(R.id.SurfaceView_PlayBack_Screen);
		if (use_hikvision) {
			dataManager.getHikSocket().setHolderPb(
					surfaceView.getSurfaceHolder());
		}

		cameraName = (TextView) findViewById(R.id.TextView_PlayBack_CameraName);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Menu_Multi);
		ptzMenu_Save = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Menu_Save);
		dateselect = (TextView) findViewById(R.id.DateSelect);

		playButton = (ImageButton) findViewById(R.id.PlayBack_Play);
		stopButton = (ImageButton) findViewById(R.id.PlayBack_Stop);

		if (dataManager.is_playback_play()) {
			playButton.setBackgroundResource(R.drawable.play_c);
			stopButton.setBackgroundResource(R.drawable.stop_n);
		} else {
			playButton.setBackgroundResource(R.drawable.play_n);
			stopButton.setBackgroundResource(R.drawable.stop_c);
		}

		// Four-way view is not offered on the use_hikvision path, so its toggle is hidden.
		if (use_hikvision)
			ptzMenu_Multi.setVisibility(View.INVISIBLE);
	}

	/**
	 * Looks up the portrait views and sizes the player frame to a 4:3 box derived from a 320x240
	 * base.
	 */
	private void potraitLoadResource() {
		surfaceView = (PlayBackSurfaceView) findViewById(R.id.SurfaceView_PlayBack_Screen);
		if (use_hikvision) {
			dataManager.getHikSocket().setHolderPb(
					surfaceView.getSurfaceHolder());
		}

		int scale = dataManager.getDeviceWidth() / 3;

		// Same split as initZoom. With 720x900, scale is 240 and 900 <= 960, so the ratio is 480 /
		// 320 = 1.5, giving a centred 480x360 frame; with 720x1280 the ratio is 2.25, giving a
		// full-width frame 540 high.
		if (dataManager.getDeviceHeight() <= scale * 4) {
			float ratio = ((float) (dataManager.getDeviceWidth() - scale)) / 320;
			float dst_height_f = (240 * ratio);
			int dst_height = (int) dst_height_f;
			int dst_width = dataManager.getDeviceWidth() - scale;

			FrameLayout fl = (FrameLayout) findViewById(R.id.FrameLayout_PlayBack_Player);
			LinearLayout.LayoutParams flparam = (LinearLayout.LayoutParams) fl
					.getLayoutParams();
			flparam.height = dst_height;
			flparam.width = dst_width;
			flparam.gravity = Gravity.CENTER;
			fl.setLayoutParams(flparam);

		} else {
			float ratio = dataManager.getDeviceWidth() / 320.0f;
			float dst_height_f = (240 * ratio);
			int dst_height = (int) dst_height_f;

			LinearLayout.LayoutParams resolution = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, dst_height);
			findViewById(R.id.FrameLayout_PlayBack_Player).setLayoutParams(resolution);
		}

		title = (TextView) findViewById(R.id.TextView_PlayBack_Title);
		naviChannelName = (TextView) findViewById(R.id.PlayBackTextView_PTZ_Navi);
		cameraName = (TextView) findViewById(R.id.TextView_PlayBack_CameraName);

		backButton = (ImageButton) findViewById(R.id.ImageButton_PlayBack_Back);
		ptzMenu_Channel = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Menu_Channel);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Menu_Multi);

		dateselect = (TextView) findViewById(R.id.DateSelect);
		timechangeButton = (ImageButton) findViewById(R.id.ImageButton_PlayBack_time_change);
		playButton = (ImageButton) findViewById(R.id.PlayBack_Play);
		stopButton = (ImageButton) findViewById(R.id.PlayBack_Stop);
		ptzMenu_Save = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Menu_Save);
		channelControl_Prev = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Navi_Prev);
		channelControl_Next = (ImageButton) findViewById(R.id.PlayBackImageButton_PTZ_Navi_Next);

		if (dataManager.is_playback_play()) {
			playButton.setBackgroundResource(R.drawable.play_c);
			stopButton.setBackgroundResource(R.drawable.stop_n);
		} else {
			playButton.setBackgroundResource(R.drawable.play_n);
			stopButton.setBackgroundResource(R.drawable.stop_c);
		}

		if (use_hikvision)
			ptzMenu_Multi.setVisibility(View.INVISIBLE);
	}

	/**
	 * Minimum horizontal travel in pixels between down and up for a swipe: moving left by 50 or
	 * more goes to the next channel, moving right goes to the previous one.
	 */
	static final int SWIPE_MIN_DISTANCE = 50;

	/**
	 * x of the last ACTION_DOWN, shared by the surface and navigator-label listeners to measure
	 * swipes.
	 */
	private float x = 0;

	int mode = NONE;
	int posX1 = 0, posX2 = 0;
	int posY1 = 0, posY2 = 0;

	/**
	 * Finger spacing at the last applied pinch step; a new step applies only after a change of
	 * more than 20 px from it.
	 */
	float oldDist = 1f;
	float newDist = 1f;

	/**
	 * Distance between pointers 0 and 1; only called when a second pointer is down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * ZOOM resizes the rectangle around the pinch point; DRAG shifts it. Both clamp it inside the
	 * frame, push it to DataManager.setZoom and update is_zoom.
	 */
	private void setZoomDrag() { // zoom
		if (mode == ZOOM) {
			// Runs only when the pinch values changed since the last applied step.
			if (zoomX != beforezoomX || zoomY != beforezoomY
					|| zoomMove != beforezoomMove) {
				beforezoomX = zoomX;
				beforezoomY = zoomY;
				beforezoomMove = zoomMove;

				int return_plusx = 0;
				int return_plusy = 0;

				// The new width is the current width minus zoomMove, clamped between a third of
				// the frame and the full frame; the height keeps the frame's aspect. For a 720x540
				// frame at full size, zoomMove 40 centred at (360, 270) gives 680x510, spanning x
				// 20..700 and y 15..525.
				int ZoomWidth = (movex2 - movex1) - zoomMove;
				if (ZoomWidth > deviceWidth)
					ZoomWidth = deviceWidth;
				if (ZoomWidth < deviceWidth / 3)
					ZoomWidth = deviceWidth / 3;
				int ZoomHeight = (deviceHeight * ZoomWidth / deviceWidth);

				movex1 = beforezoomX - (ZoomWidth / 2);
				movey1 = beforezoomY - (ZoomHeight / 2);
				movex2 = beforezoomX + (ZoomWidth / 2);
				movey2 = beforezoomY + (ZoomHeight / 2);

				// An edge that falls outside the frame is moved back in and the opposite edge
				// moves by the same amount, so the size is kept.
				if (movex1 < 0) {
					return_plusx = -movex1;
					movex1 = 0;
					movex2 += return_plusx;
				}
				if (movex2 > deviceWidth) {
					return_plusx = movex2 - deviceWidth;
					movex2 = deviceWidth;
					movex1 -= return_plusx;
				}

				if (movey1 < 0) {
					return_plusy = -movey1;
					movey1 = 0;
					movey2 += return_plusy;
				}
				if (movey2 > deviceHeight) {
					return_plusy = movey2 - deviceHeight;
					movey2 = deviceHeight;
					movey1 -= return_plusy;
				}

				// Integer division in ZoomHeight can leave the bottom a pixel or so short at full
				// width; it is snapped to the full height so that the unzoomed test below
				// succeeds.
				if (movex1 == 0 && movey1 == 0 && movex2 == deviceWidth
						&& movey2 < deviceHeight)
					movey2 = deviceHeight;

				dataManager.setZoom(movex1, movey1, movex2, movey2);
				// Back at the full frame, is_zoom turns false and swipes can change channels
				// again.
				if (movex1 == 0 && movey1 == 0 && init_width == movex2
						&& init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		} else if (mode == DRAG) { // 이동
			// The rectangle moves opposite to the finger so that the image follows it: dragging
			// right by 30 lowers movex1 and movex2 by 30. At an edge the shift stops there and the
			// width is kept.
			if (beforemoveW != moveW || beforemoveH != moveH) {
				beforemoveW = moveW;
				beforemoveH = moveH;

				int return_plusx = 0;
				int return_plusy = 0;

				if (beforemoveW >= 0) {
					if (movex1 >= beforemoveW) {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					} else {
						return_plusx = movex1;
						movex1 = 0;
						movex2 -= return_plusx;
					}
				} else {
					// Dragging left past the right edge pins movex2 to deviceWidth and moves
					// movex1 by the same shift, keeping the width.
					if (movex2 - beforemoveW > deviceWidth) {
						movex1 += (deviceWidth - movex2);
						movex2 = deviceWidth;
					} else {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					}
				}

				if (beforemoveH >= 0) {
					if (movey1 >= beforemoveH) {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					} else {
						return_plusy = movey1;
						movey1 = 0;
						movey2 -= return_plusy;
					}
				} else {
					if (movey2 - beforemoveH > deviceHeight) {
						movey1 += (deviceHeight - movey2);
						movey2 = deviceHeight;
					} else {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					}
				}

				dataManager.setZoom(movex1, movey1, movex2, movey2);
				if (movex1 == 0 && movey1 == 0 && init_width == movex2
						&& init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		}
	}

	/**
	 * Registers the layout's own listeners first, then the surface touch handler, which branches
	 * on the socket path and on single or four-way view.
	 */
	private void setListener() {
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) { // potrait
				setPotraitListener();
			} else {
				setLandscapeListener();
			}
		} else {
			if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) { // landscape
				setLandscapeListener();
			} else {
				setPotraitListener();
			}
		}

		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On the use_hikvision path the surface only takes swipes, and only in channel
				// navigation mode.
				if (use_hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();
						if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
							if (x - SWIPE_MIN_DISTANCE >= afterX) {
								goNextChannelChange();
							} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
								goPrevChannelChange();
							}
						}
					}
				} else {
					// Four-way view: a swipe moves to the next or previous group, while a tap
					// (travel under 50 px) opens the tapped tile as a single channel.
					if (dataManager.isMultiCamera()) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							x = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							float afterX = event.getX();
							if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
								if (x - SWIPE_MIN_DISTANCE >= afterX) {
									goNextChannelChange();
								} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
									goPrevChannelChange();
								} else {
									if (dataManager.isMultiCamera()) {
										float x = event.getX();
										float y = event.getY();

										int orientation = DataManager
												.getInstance()
												.getDevOrientation();
										int widthDevide = 0;
										int heightDevide = 0;

										// Tile borders sit at half the screen width and, across
										// the width, either half the screen height or 3/4 of the
										// half-width for the 4:3 portrait box, under the same
										// rotation rule as the layout.
										if (dataManager.is_landscape_type()) {
											if (orientation == Surface.ROTATION_90
													|| orientation == Surface.ROTATION_270) {
												widthDevide = dataManager
														.getDeviceWidth() / 2;
												heightDevide = (int) (widthDevide * 0.75f);
											} else {
												widthDevide = dataManager
														.getDeviceWidth() / 2;
												heightDevide = dataManager
														.getDeviceHeight() / 2;
											}
										} else {
											if (orientation == Surface.ROTATION_90
													|| orientation == Surface.ROTATION_270) {
												widthDevide = dataManager
														.getDeviceWidth() / 2;
												heightDevide = dataManager
														.getDeviceHeight() / 2;
											} else {
												widthDevide = dataManager
														.getDeviceWidth() / 2;
												heightDevide = (int) (widthDevide * 0.75f);
											}
										}

										// Quadrants map to tile positions 0 to 3, left to right
										// and then top to bottom; each carries its tile's no-video
										// flag into the single view.
										int selectCameraPosition = 0;
										boolean noVideo = false;
										if (x <= widthDevide
												&& y <= heightDevide) {
											selectCameraPosition = 0;
											noVideo = dataManager
													.isNoVideoCh1();
										} else if (x > widthDevide
												&& y <= heightDevide) {
											selectCameraPosition = 1;
											noVideo = dataManager
													.isNoVideoCh2();
										} else if (x <= widthDevide
												&& y > heightDevide) {
											selectCameraPosition = 2;
											noVideo = dataManager
													.isNoVideoCh3();
										} else {
											selectCameraPosition = 3;
											noVideo = dataManager
													.isNoVideoCh4();
										}

										int channel = 0;

										int[] returnValue = Utilities
												.convCameraFlagToNumber(dataManager
														.getPlayChannel());

										channel = returnValue[0];

										// The position is added to the start of the group. With
										// the group starting at 4, tapping bottom-left (position
										// 2) selects channel 6.
										channel = channel - channel % 4
												+ selectCameraPosition;
										// Tiles past the last camera are ignored.
										if (channel < dataManager.getDvrPC().getHwspec().getMaxCameraInput())
											changeChannel(channel, false, noVideo);
									}
								}
							}
						}
					} else {
						// Single view: one finger drags the zoomed image, a quick horizontal
						// stroke changes channel when not zoomed, and two fingers pinch-zoom.
						if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
							// The swipe start is recorded only when not zoomed, because a zoomed
							// stroke is a pan.
							if (!is_zoom)
								x = event.getX();
							posX1 = (int) event.getX();
							posY1 = (int) event.getY();
							mode = DRAG;
						} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
							// A swipe counts only when not zoomed and no second finger took part
							// in this gesture.
							mode = NONE;
							if (!is_zoom) {
								float afterX = event.getX();
								if (!double_touch && presetType == PTZ_CONTROL_TYPE_CHANNEL) {
									if (x - SWIPE_MIN_DISTANCE >= afterX) {
										goNextChannelChange();
									} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
										goPrevChannelChange();
									}
								}
							}
							double_touch = false;
						} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
							mode = NONE;
						} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
							if (mode == DRAG) {
								posX2 = (int) event.getX();
								posY2 = (int) event.getY();

								// Moves under 20 px are ignored; after each accepted step the
								// reference point becomes the new position, so moveW and moveH are
								// step deltas and not the total travel.
								if (Math.abs(posX2 - posX1) > 20
										|| Math.abs(posY2 - posY1) > 20) {
									moveW = posX2 - posX1;
									moveH = posY2 - posY1;

									posX1 = posX2;
									posY1 = posY2;

									setZoomDrag();
								}
							} else if (mode == ZOOM) {
								newDist = spacing(event);
								if (newDist - oldDist > 20) {
									// The pinch change is doubled: spreading the fingers 30 px
									// apart gives zoomMove 60, so setZoomDrag narrows the
									// rectangle by 60, which zooms in; pinching together gives a
									// negative value, which zooms out.
									zoomMove = (int) (newDist - oldDist) * 2;
									oldDist = newDist;
									setZoomDrag();
								} else if (oldDist - newDist > 20) {
									zoomMove = (int) (oldDist - newDist) * -2;
									oldDist = newDist;
									setZoomDrag();
								}
							}
						} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
							// A second finger switches to ZOOM and takes the midpoint of the two
							// pointers as the zoom centre.
							double_touch = true;

							mode = ZOOM;
							oldDist = spacing(event);

							int x1 = (int) event.getX(0);
							int y1 = (int) event.getY(0);
							int x2 = (int) event.getX(1);
							int y2 = (int) event.getY(1);

							if (x1 > x2)
								zoomX = (x1 - x2) / 2 + x2;
							else
								zoomX = (x2 - x1) / 2 + x1;
							if (y1 > y2)
								zoomY = (y1 - y2) / 2 + y2;
							else
								zoomY = (y2 - y1) / 2 + y1;

							// The screen midpoint is mapped into the current rectangle: with the
							// rectangle spanning x 180..540 of a 720 frame, a midpoint at 360
							// becomes 180 + 360 * 360 / 720 = 360.
							int disWidth = movex2 - movex1;
							int disHeight = movey2 - movey1;

							zoomX = movex1 + (zoomX * disWidth / deviceWidth);
							zoomY = movey1
									+ (zoomY * disHeight / deviceHeight);
						}
					}
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});

		// An empty click listener makes the surface clickable, so its own touch handling claims
		// the gesture after onTouch returns false, and the MOVE and UP events keep arriving in the
		// handler above.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	private void setLandscapeListener() {
		// Save: on the use_hikvision path the socket captures a picture into DCIM/iSmartView; the
		// other paths save the last frame held by the playback view thread through saveImage.
		// Files are named "<DVR name>, C<channel+1> <play time>".
		ptzMenu_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_hikvision) {
					String dvrName = dataManager.getConnectedDVRName();
					String cameraName = String.valueOf(playChannelFlag + 1);

					// Only an unmounted state stops the save here; other storage states go on to
					// the directory checks.
					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(context,
								R.string.ImageSave_Error_No_SDCARD,
								Toast.LENGTH_SHORT).show();
					} else {
						String path = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						path += ("/" + Environment.DIRECTORY_DCIM);
						File dcim = new File(path);
						if (!dcim.exists()) {
							if (!dcim.mkdir()) {
								Log.e(CLASS_NAME, "Can't make DCIM dir");
								return;
							}
						}

						path += ("/" + "iSmartView");
						File ismartview = new File(path);
						if (!ismartview.exists()) {
							if (!ismartview.mkdir()) {
								Log.e(CLASS_NAME, "Can't make DCIM/iSmartView");
								return;
							}
						}

						int year = dataManager.getHikSocket().get_playyear();
						int month = dataManager.getHikSocket().get_playmonth();
						int date = dataManager.getHikSocket().get_playday();
						int hour = dataManager.getHikSocket().get_playhour();
						int minute = dataManager.getHikSocket()
								.get_playminute();
						int second = dataManager.getHikSocket()
								.get_playsecond();

						String timeStamp = make_playback_timestamp(year, month,
								date, hour, minute, second);
						path += ("/" + dvrName + ", C" + cameraName + " "
								+ timeStamp);
						// A negative result from capturePic means no image could be captured,
						// which is reported with the no-image message.
						if (dataManager.getHikSocket()
								.capturePic(path, 1) < 0) {
							Toast.makeText(context,
									R.string.Message_Image_No_Play_Image,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,
									R.string.Message_Image_Saved,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// With no frame drawn yet there is nothing to save.
					if (dataManager.getViewThread(false).getBeforeImage() == null) {
						Toast.makeText(context,
								R.string.Message_Image_No_Play_Image,
								Toast.LENGTH_SHORT).show();
					} else {
						Bitmap saveImage = dataManager.getViewThread(false)
								.getBeforeImage().getImage();

						String dvrName = dataManager.getConnectedDVRName();
						String cameraName = String.valueOf(playChannelFlag + 1);
						String timeStamp;
						if (use_p2p) {
							timeStamp = make_playback_timestamp(dataManager
									.getP2pSocket().get_playyear(),
									dataManager.getP2pSocket().get_playmonth(),
									dataManager.getP2pSocket().get_playday(),
									dataManager.getP2pSocket().get_playhour(),
									dataManager.getP2pSocket()
											.get_playminute(), dataManager
											.getP2pSocket().get_playsecond());
						} else {
							timeStamp = make_playback_timestamp(dataManager
									.getManagerSocket().get_playyear(),
									dataManager.getManagerSocket()
											.get_playmonth(), dataManager
											.getManagerSocket().get_playday(),
									dataManager.getManagerSocket()
											.get_playhour(), dataManager
											.getManagerSocket()
											.get_playminute(), dataManager
											.getManagerSocket()
											.get_playsecond());
						}
						Toast.makeText(context, R.string.Message_Image_Saved,
								Toast.LENGTH_SHORT).show();
						saveImage(saveImage, dvrName + ", C" + cameraName + " "
								+ timeStamp);
					}
				}
			}
		});

		// Play and stop only flip set_playstop on the active socket and update the shared play
		// flag and button backgrounds.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.set_playback_play(true);
				playButton.setBackgroundResource(R.drawable.play_c);
				stopButton.setBackgroundResource(R.drawable.stop_n);

				if (use_hikvision) {
					dataManager.getHikSocket().set_playstop(false);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_playstop(false);
				} else {
					dataManager.getManagerSocket().set_playstop(false);
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.set_playback_play(false);
				playButton.setBackgroundResource(R.drawable.play_n);
				stopButton.setBackgroundResource(R.drawable.stop_c);

				if (use_hikvision) {
					dataManager.getHikSocket().set_playstop(true);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_playstop(true);
				} else {
					dataManager.getManagerSocket().set_playstop(true);
				}
			}
		});
	}

	private void setPotraitListener() {
		// Back sets the pause flag so that onPause consumes it instead of flagging the player
		// activity for shutdown.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.setIsPause(true);
				finish();
			}
		});

		// Same save behaviour as in the landscape listener.
		ptzMenu_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_hikvision) {
					String dvrName = dataManager.getConnectedDVRName();
					String cameraName = String.valueOf(playChannelFlag + 1);

					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(context,
								R.string.ImageSave_Error_No_SDCARD,
								Toast.LENGTH_SHORT).show();
					} else {
						String path = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						path += ("/" + Environment.DIRECTORY_DCIM);
						File dcim = new File(path);
						if (!dcim.exists()) {
							if (!dcim.mkdir()) {
								Log.e(CLASS_NAME, "Can't make DCIM dir");
								return;
							}
						}

						path += ("/" + "iSmartView");
						File ismartview = new File(path);
						if (!ismartview.exists()) {
							if (!ismartview.mkdir()) {
								Log.e(CLASS_NAME, "Can't make DCIM/iSmartView");
								return;
							}
						}

						int year = dataManager.getHikSocket().get_playyear();
						int month = dataManager.getHikSocket().get_playmonth();
						int date = dataManager.getHikSocket().get_playday();
						int hour = dataManager.getHikSocket().get_playhour();
						int minute = dataManager.getHikSocket()
								.get_playminute();
						int second = dataManager.getHikSocket()
								.get_playsecond();

						String timeStamp = make_playback_timestamp(year, month,
								date, hour, minute, second);
						path += ("/" + dvrName + ", C" + cameraName + " "
								+ timeStamp);
						if (dataManager.getHikSocket()
								.capturePic(path, 1) < 0) {
							Toast.makeText(context,
									R.string.Message_Image_No_Play_Image,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,
									R.string.Message_Image_Saved,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (dataManager.getViewThread(false).getBeforeImage() == null) {
						Toast.makeText(context,
								R.string.Message_Image_No_Play_Image,
								Toast.LENGTH_SHORT).show();
					} else {
						Bitmap saveImage = dataManager.getViewThread(false)
								.getBeforeImage().getImage();

						String dvrName = dataManager.getConnectedDVRName();
						String cameraName = String.valueOf(playChannelFlag + 1);
						String timeStamp;
						if (use_p2p) {
							timeStamp = make_playback_timestamp(dataManager
									.getP2pSocket().get_playyear(),
									dataManager.getP2pSocket().get_playmonth(),
									dataManager.getP2pSocket().get_playday(),
									dataManager.getP2pSocket().get_playhour(),
									dataManager.getP2pSocket()
											.get_playminute(), dataManager
											.getP2pSocket().get_playsecond());
						} else {
							timeStamp = make_playback_timestamp(dataManager
									.getManagerSocket().get_playyear(),
									dataManager.getManagerSocket()
											.get_playmonth(), dataManager
											.getManagerSocket().get_playday(),
									dataManager.getManagerSocket()
											.get_playhour(), dataManager
											.getManagerSocket()
											.get_playminute(), dataManager
											.getManagerSocket()
											.get_playsecond());
						}
						Toast.makeText(context, R.string.Message_Image_Saved,
								Toast.LENGTH_SHORT).show();
						saveImage(saveImage, dvrName + ", C" + cameraName + " "
								+ timeStamp);
					}
				}
			}
		});

		// The arrow buttons move only the navigator label; nothing plays until the label is
		// tapped.
		channelControl_Prev
				.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						goPrevChannel();
					}
				});
		channelControl_Next
				.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						goNextChannel();
					}
				});

		// On the navigator label a left or right swipe moves the navigator like the arrows, while
		// a tap (travel under 50 px) commits it through goChangeChannel.
		naviChannelName.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					float afterX = event.getX();
					if (x - SWIPE_MIN_DISTANCE >= afterX) {
						goNextChannel();
					} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
						goPrevChannel();
					} else {
						goChangeChannel();
					}
				}
				return false;
			}
		});

		naviChannelName.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// Stops playback, blanks the label, repairs the stored time, and reopens the calendar so a
		// new start time can be chosen.
		timechangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (use_hikvision) {
					dataManager.getHikSocket().set_playstop(true);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_playstop(true);
				} else {
					dataManager.getManagerSocket().set_playstop(true);
				}
				
				set_date_title(0, 0, 0, 0, 0, 0);
				time_error_check();
				playButton.setBackgroundResource(R.drawable.play_n);
				stopButton.setBackgroundResource(R.drawable.stop_c);
				loadCalendar();
			}
		});
		
		// Placeholder; setUISingleChannel or setUIMultiChannel installs the real handler on the
		// non-use_hikvision paths.
		ptzMenu_Multi.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.set_playback_play(true);
				playButton.setBackgroundResource(R.drawable.play_c);
				stopButton.setBackgroundResource(R.drawable.stop_n);

				if (use_hikvision) {
					dataManager.getHikSocket().set_playstop(false);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_playstop(false);
				} else {
					dataManager.getManagerSocket().set_playstop(false);
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.set_playback_play(false);
				playButton.setBackgroundResource(R.drawable.play_n);
				stopButton.setBackgroundResource(R.drawable.stop_c);

				if (use_hikvision) {
					dataManager.getHikSocket().set_playstop(true);
				} else if (use_p2p) {
					dataManager.getP2pSocket().set_playstop(true);
				} else {
					dataManager.getManagerSocket().set_playstop(true);
				}
			}
		});

		// Returns navigation to channel mode and refreshes the label with the navigator channel.
		ptzMenu_Channel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presetType = PTZ_CONTROL_TYPE_CHANNEL;
				ptzMenu_Channel
						.setBackgroundResource(R.drawable.ba_icon1c);

				updateChannel();
			}
		});
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into DCIM/iSmartView, creating either folder if it
	 * is missing; any failure is logged and the method returns.
	 */
	private void saveImage(Bitmap bitmap, String name) {
		// Colons become dots so the name is usable as a file name.
		name = name.replace(":", ".");

		if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD,
					Toast.LENGTH_SHORT).show();
		} else {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path += ("/" + Environment.DIRECTORY_DCIM);
			File dcim = new File(path);
			if (!dcim.exists()) {
				if (!dcim.mkdir()) {
					Log.e(CLASS_NAME, "Can't make DCIM dir");
					return;
				}
			}

			path += ("/" + "iSmartView");
			File ismartview = new File(path);
			if (!ismartview.exists()) {
				if (!ismartview.mkdir()) {
					Log.e(CLASS_NAME, "Can't make DCIM/iSmartView");
					return;
				}
			}

			path += ("/" + name);
			int i = 0;
			File imageFile = new File(path + ".jpg");
			// The counter is appended without removing the last one: if "a.jpg" exists it tries
			// "a0.jpg", then "a01.jpg", then "a012.jpg".
			while (imageFile.exists()) {
				path += String.valueOf(i);
				i++;
				imageFile = new File(path + ".jpg");
			}

			FileOutputStream fout = null;

			try {
				if (!imageFile.createNewFile()) {
					Log.e(CLASS_NAME, "Can't make new file!!");
					return;
				}
				fout = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			} catch (Exception e) {
				Log.e(CLASS_NAME, e.getMessage());
			} finally {
				try {
					if (fout != null)
						fout.close();
				} catch (Exception e) {
					Log.e(CLASS_NAME, e.getMessage());
				}
			}
		}
	}

	/**
	 * Resets the zoom, then switches; callers that must keep the zoom call the three-argument form
	 * directly.
	 */
	private void changeChannel(int ch, boolean isMultiCamera) {
		resetZoom();

		changeChannel(ch, isMultiCamera, false);
	}

	/**
	 * Switches playback to one channel or to the four-channel group starting at ch, and arms
	 * no-video timeouts. isNoVideo only changes the single-channel timeout.
	 */
	private void changeChannel(int ch, boolean isMultiCamera, boolean isNoVideo) {
		// Pending timeouts from the previous selection are cancelled first, so they cannot mark
		// the new channel as silent.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}
		if (ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}
		if (ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}
		if (ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}

		dataManager.setMultiCamera(isMultiCamera);
		
		// On the non-use_hikvision paths the view thread is told the channel changed and the old
		// frames are dropped.
		if(!use_hikvision){
			dataManager.getViewThread(false).setChannelChanged(true);
			dataManager.getDrawImages().clear();
		}

		if (!isMultiCamera) {
			naviChannel = ch;
			// Clears all no-video flags so that only a fresh timeout can mark the new channel
			// silent.
			clearNoVideoDatas();
			playChannelFlag = ch;
			dataManager.setPlayChannel(ch);
			
			if(use_hikvision){
				dataManager.getHikSocket().changeChannel(playChannelFlag, false, 1);
			}else{
				if (use_p2p){
					// The p2p socket is also sent the playback date after the channel change.
					dataManager.getP2pSocket().changeChannel(ch, false, 1);
					dataManager.getP2pSocket().sendPlaybackDate();
				}
				else {
					if (dataManager.getManagerSocket().changeChannel(ch) < 0) {
						Log.e(CLASS_NAME, "Manager Socket ERROR");
					}
				}
			}
			
			// Both branches time out the single channel: 5 s normally, 500 ms when the caller
			// already knows it is silent. The timer is also registered with DataManager as the ch1
			// timeout.
			if(!isNoVideo){
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(ch, timer, 0), 5000);
	
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, ch));
				
				setUISingleChannel();
			} else {
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(ch, timer, 0), 500);
	
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, ch));
				
				setUISingleChannel();
			}
		} else {

			// Builds a bit mask of four consecutive channels: ch 4 sets bits 4 to 7, so 16 + 32 +
			// 64 + 128 = 240.
			int ch_flag;
			ch_flag = 1 << ch;
			ch_flag += 1 << (ch + 1);
			ch_flag += 1 << (ch + 2);
			ch_flag += 1 << (ch + 3);
			
			// The surface's per-tile previous frames are cleared so old tiles do not show in the
			// new group.
			dataManager.setStartCamera(ch);
			surfaceView.clearMultiBeforeCameras();

			dataManager.setPlayChannel(ch_flag);

			int maxChannel = 0;
			
			if (use_hikvision){
				dataManager.getHikSocket().changeChannel(ch_flag, true, 1);
				maxChannel = dataManager.getHikSocket().getDvrPC().getHwspec()
						.getMaxCameraInput();
			}
			else if(use_p2p) {
				dataManager.getP2pSocket().changeChannel(ch_flag, true, 1);
				dataManager.getP2pSocket().sendPlaybackDate();
				maxChannel = dataManager.getP2pSocket().getDvrPC().getHwspec()
						.getMaxCameraInput();
			}
			else {
				dataManager.getManagerSocket().changeChannelFlags(ch_flag);
				maxChannel = dataManager.getStreamSocket().getDVRPC()
						.getHwspec().getMaxCameraInput();
			}
			
			// Tile timers are armed only for channels that exist: with 6 cameras and ch 4, tiles
			// for channels 4 and 5 get timers and the last two do not. A tile already flagged
			// silent times out after 1 s instead of 5 s.
			if (ch + 1 <= maxChannel) {
				ch1Timer = new Timer();
				ch1Timer.schedule(new TimeoutTimerTask(ch, ch1Timer, 1), dataManager.isNoVideoCh1() ? 1000 : 5000);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(ch1Timer,
						ch));
			}

			// The 500 ms sleeps between tiles stagger the four timeouts, and this method blocks
			// the calling thread for up to 1.5 s.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (ch + 2 <= maxChannel) {
				ch2Timer = new Timer();
				ch2Timer.schedule(new TimeoutTimerTask(ch + 1, ch2Timer, 2), dataManager.isNoVideoCh2() ? 1000 : 5000);

				dataManager.setCheckCameraTimeout_ch2(new DataManagerStructure.TimeoutTimer(
						ch2Timer, ch + 1));
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (ch + 3 <= maxChannel) {
				ch3Timer = new Timer();
				ch3Timer.schedule(new TimeoutTimerTask(ch + 2, ch3Timer, 3), dataManager.isNoVideoCh3() ? 1000 : 5000);

				dataManager.setCheckCameraTimeout_ch3(new DataManagerStructure.TimeoutTimer(
						ch3Timer, ch + 2));
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (ch + 4 <= maxChannel) {
				ch4Timer = new Timer();
				ch4Timer.schedule(new TimeoutTimerTask(ch + 3, ch4Timer, 4), dataManager.isNoVideoCh4() ? 1000 : 5000);

				dataManager.setCheckCameraTimeout_ch4(new DataManagerStructure.TimeoutTimer(
						ch4Timer, ch + 3));
			}
			
			// The multi-view UI comes last, once the play flag holds the new group mask.
			setUIMultiChannel();
		}
	}

	/**
	 * Shows the single playing channel: resets the DataManager PTZ state when the channel changed,
	 * loads this camera's presets and tours, sets the titles and Save visibility, and installs the
	 * switch-to-four-way handler.
	 */
	private void setUISingleChannel() {
		// 0~3 재설정 시 PTZ Visibility 및 Zoomtype 초기화
		if(dataManager.get_ptz_visible_channel() != dataManager
				.getPlayChannel()) {
			dataManager.set_ptz_visible_channel(-1);
			dataManager.set_ptz_zoomtype(-1);
		}

		// In single view the play channel is a plain channel number, so it indexes cameraInfos
		// directly; a missing entry ends the activity with a connection-failure toast.
		CH_STAT thisChStat = cameraInfos[dataManager.getPlayChannel()];

		if(thisChStat == null){
			Toast.makeText(this, R.string.Connection_Detail_Fail, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			if (thisChStat != null) {
				presetIDs = thisChStat.getPreset_list();
				tourIDs = thisChStat.getPtour_list();
			}
	
			// Titles read "CAM<n>:<name>" with n one-based; landscape layouts put the DVR name and
			// a slash in front.
			if (naviChannelName != null)
				naviChannelName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
						+ thisChStat.getName());
	
			if (cameraName != null) {
				int orientation = dataManager.getDevOrientation();
	
				if (dataManager.is_landscape_type()) {
					if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) { // potrait
						cameraName.setText("CAM" + (thisChStat.getChid() + 1)
								+ ":" + thisChStat.getName());
					} else {
						cameraName.setText(dataManager.getConnectedDVRName()
								+ "/CAM" + (thisChStat.getChid() + 1) + ":"
								+ thisChStat.getName());
					}
				} else {
					if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) { // landscape
						cameraName.setText(dataManager.getConnectedDVRName()
								+ "/CAM" + (thisChStat.getChid() + 1) + ":"
								+ thisChStat.getName());
					} else {
						cameraName.setText("CAM" + (thisChStat.getChid() + 1)
								+ ":" + thisChStat.getName());
					}
				}
			}
	
			if (!use_hikvision){
				if(ptzMenu_Multi != null)
					ptzMenu_Multi.setBackgroundResource(R.drawable.ba_4ch);
			}
			
			// Save is shown only while the channel has video.
			if(ptzMenu_Save != null && !use_hikvision){
				if(dataManager.isNoVideo()){
					ptzMenu_Save.setVisibility(View.INVISIBLE);
				}else{
					ptzMenu_Save.setVisibility(View.VISIBLE);
				}
			}
	
			if (!use_hikvision && ptzMenu_Multi != null) {
				ptzMenu_Multi.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						// If this channel had no video, the flag moves to its tile slot in the
						// group (channel % 4 picks Ch1 to Ch4), so that tile times out after 1 s.
						if (dataManager.isNoVideo()) {
							clearNoVideoDatas();
							switch (dataManager.getPlayChannel() % 4) {
							case 0:
								dataManager.setNoVideoCh1(true);
								break;
							case 1:
								dataManager.setNoVideoCh2(true);
								break;
							case 2:
								dataManager.setNoVideoCh3(true);
								break;
							case 3:
								dataManager.setNoVideoCh4(true);
								break;
							}
						}
						// Opens the group that contains the channel: channel 6 opens the group
						// starting at 4.
						changeChannel(dataManager.getPlayChannel()
								- (dataManager.getPlayChannel() % 4), true);
						
						// Replaces the surface touch handler with one that repeats setListener's
						// logic, except that here the tile choice is checked against the camera
						// count before the no-video flag is read.
						surfaceView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (use_hikvision) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float afterX = event.getX();
										if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
											if (x - SWIPE_MIN_DISTANCE >= afterX) {
												goNextChannelChange();
											} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
												goPrevChannelChange();
											}
										}
									}
								} else {
									if (dataManager.isMultiCamera()) {
	
										if (event.getAction() == MotionEvent.ACTION_DOWN) {
											x = event.getX();
										} else if (event.getAction() == MotionEvent.ACTION_UP) {
											float afterX = event.getX();
											if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
												if (x - SWIPE_MIN_DISTANCE >= afterX) {
													goNextChannelChange();
												} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
													goPrevChannelChange();
												} else {
													if (dataManager.isMultiCamera()) {
														float x = event.getX();
														float y = event.getY();
	
														int orientation = DataManager
																.getInstance()
																.getDevOrientation();
														int widthDevide = 0;
														int heightDevide = 0;
	
														if (dataManager
																.is_landscape_type()) {
															if (orientation == Surface.ROTATION_90
																	|| orientation == Surface.ROTATION_270) {
																widthDevide = dataManager
																		.getDeviceWidth() / 2;
																heightDevide = (int) (widthDevide * 0.75f);
															} else {
																widthDevide = dataManager
																		.getDeviceWidth() / 2;
																heightDevide = dataManager
																		.getDeviceHeight() / 2;
															}
														} else {
															if (orientation == Surface.ROTATION_90
																	|| orientation == Surface.ROTATION_270) {
																widthDevide = dataManager
																		.getDeviceWidth() / 2;
																heightDevide = dataManager
																		.getDeviceHeight() / 2;
															} else {
																widthDevide = dataManager
																		.getDeviceWidth() / 2;
																heightDevide = (int) (widthDevide * 0.75f);
															}
														}
	
														int selectCameraPosition = 0;
														if (x <= widthDevide
																&& y <= heightDevide) {
															selectCameraPosition = 0;
														} else if (x > widthDevide
																&& y <= heightDevide) {
															selectCameraPosition = 1;
														} else if (x <= widthDevide
																&& y > heightDevide) {
															selectCameraPosition = 2;
														} else {
															selectCameraPosition = 3;
														}
	
														// Same mapping as before: the position added to the
														// start of the group, with tiles past the last
														// camera skipped.
														int channel = Utilities
																.convCameraFlagToNumber(dataManager
																		.getPlayChannel())[0];
														int maxCameraInput = dataManager
																.getDvrPC().getHwspec()
																.getMaxCameraInput();
														channel = channel - channel % 4
																+ selectCameraPosition;
														// Ignore tiles past the last camera
														if (channel < maxCameraInput) {
															boolean noVideo = false;
															switch (selectCameraPosition) {
																case 0:
																	noVideo = dataManager.isNoVideoCh1();
																	break;
																case 1:
																	noVideo = dataManager.isNoVideoCh2();
																	break;
																case 2:
																	noVideo = dataManager.isNoVideoCh3();
																	break;
																case 3:
																	noVideo = dataManager.isNoVideoCh4();
																	break;
															}
															changeChannel(channel, false, noVideo);
														}
													}
												}
											}
										}
									} else {
										if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
											if (!is_zoom)
												x = event.getX();
											posX1 = (int) event.getX();
											posY1 = (int) event.getY();
											mode = DRAG;
										} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
											mode = NONE;
											if (!is_zoom) {
												float afterX = event.getX();
												if (!double_touch && presetType == PTZ_CONTROL_TYPE_CHANNEL) {
													if (x - SWIPE_MIN_DISTANCE >= afterX) {
														goNextChannelChange();
													} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
														goPrevChannelChange();
													}
												}
											}
											double_touch = false;
										} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
											mode = NONE;
										} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
											if (mode == DRAG) {
												posX2 = (int) event.getX();
												posY2 = (int) event.getY();
	
												if (Math.abs(posX2 - posX1) > 20
														|| Math.abs(posY2 - posY1) > 20) {
													moveW = posX2 - posX1;
													moveH = posY2 - posY1;
	
													posX1 = posX2;
													posY1 = posY2;
	
													setZoomDrag();
												}
											} else if (mode == ZOOM) {
												newDist = spacing(event);
												if (newDist - oldDist > 20) {
													zoomMove = (int) (newDist - oldDist) * 2;
													oldDist = newDist;
													setZoomDrag();
												} else if (oldDist - newDist > 20) {
													zoomMove = (int) (oldDist - newDist) * -2;
													oldDist = newDist;
													setZoomDrag();
												}
											}
										} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
											double_touch = true;
	
											mode = ZOOM;
											oldDist = spacing(event);
	
											int x1 = (int) event.getX(0);
											int y1 = (int) event.getY(0);
											int x2 = (int) event.getX(1);
											int y2 = (int) event.getY(1);
	
											if (x1 > x2)
												zoomX = (x1 - x2) / 2 + x2;
											else
												zoomX = (x2 - x1) / 2 + x1;
											if (y1 > y2)
												zoomY = (y1 - y2) / 2 + y2;
											else
												zoomY = (y2 - y1) / 2 + y1;
	
											int disWidth = movex2 - movex1;
											int disHeight = movey2 - movey1;
	
											zoomX = movex1
													+ (zoomX * disWidth / deviceWidth);
											zoomY = movey1
													+ (zoomY * disHeight / deviceHeight);
										}
									}
								}
								return false;
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Shows the four-way group: resets the DataManager PTZ state, builds a "CAMa~b" title from the
	 * group mask and camera count, hides Save, and installs the switch-to-single handler.
	 */
	private void setUIMultiChannel() {
		dataManager.set_ptz_visible_channel(-1);
		dataManager.set_ptz_zoomtype(-1);
		int []returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
		
		int maxChannel = 0;
		if(use_hikvision){
			maxChannel = dataManager.getHikSocket().getDvrPC().getHwspec()
					.getMaxCameraInput();
		}
		else if (use_p2p) {
			maxChannel = dataManager.getP2pSocket().getDvrPC().getHwspec()
					.getMaxCameraInput();
		}
		else {
			maxChannel = dataManager.getStreamSocket().getDVRPC().getHwspec()
					.getMaxCameraInput();
		}
		
		String title = "CAM" + Integer.toString(returnValue[0] + 1);

		// If the group's fourth entry is channel 7, then with 16 cameras the title is "CAM5~8" and
		// with 6 cameras it is "CAM5~6"; when the group's first channel is the last camera the
		// title is just "CAM<n>".
		if (returnValue[0] + 1 < maxChannel) {
			title += "~";

			if (returnValue[3] + 1 < maxChannel) {
				title += Integer.toString(returnValue[3] + 1);
			} else {
				title += Integer.toString(maxChannel);
			}
		}

		if (naviChannelName != null) {
			naviChannelName.setText(title);
		}

		if (cameraName != null) {

			if (dataManager.is_landscape_type()) {
				if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) { // potrait
					cameraName.setText(title);
				} else {
					cameraName.setText(dataManager.getConnectedDVRName() + "/"
							+ title);
				}
			} else {
				if (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) { // landscape
					cameraName.setText(dataManager.getConnectedDVRName() + "/"
							+ title);
				} else {
					cameraName.setText(title);
				}
			}
		}

		if (!use_hikvision){
			if(ptzMenu_Multi != null)
				ptzMenu_Multi.setBackgroundResource(R.drawable.ba_1ch);
		}
		
		// Save works on single frames only, so it is hidden in four-way view.
		if(ptzMenu_Save != null && !use_hikvision){
			ptzMenu_Save.setVisibility(View.INVISIBLE);
		}

		if (!use_hikvision && ptzMenu_Multi != null) {
			// Opens the group's first channel as a single view, carrying over its tile's no-video
			// flag (channel % 4 selects the flag) so a silent tile times out after 500 ms.
			ptzMenu_Multi.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					int channel = 0;
					int[] returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
					channel = returnValue[0];
					boolean noVideo = false;
					switch (channel % 4) {
						case 0:
							noVideo = dataManager.isNoVideoCh1();
							break;
						case 1:
							noVideo = dataManager.isNoVideoCh2();
							break;
						case 2:
							noVideo = dataManager.isNoVideoCh3();
							break;
						case 3:
							noVideo = dataManager.isNoVideoCh4();
							break;
					}
					changeChannel(channel, false, noVideo);
					
					// Installs the same touch handler as setUISingleChannel does for the four-way
					// view it leads back to.
					surfaceView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (use_hikvision) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();
									if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
										if (x - SWIPE_MIN_DISTANCE >= afterX) {
											goNextChannelChange();
										} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
											goPrevChannelChange();
										}
									}
								}
							} else {
								if (dataManager.isMultiCamera()) {

									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float afterX = event.getX();
										if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
											if (x - SWIPE_MIN_DISTANCE >= afterX) {
												goNextChannelChange();
											} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
												goPrevChannelChange();
											} else {
												if (dataManager.isMultiCamera()) {
													float x = event.getX();
													float y = event.getY();

													int orientation = DataManager
															.getInstance()
															.getDevOrientation();
													int widthDevide = 0;
													int heightDevide = 0;

													if (dataManager
															.is_landscape_type()) {
														if (orientation == Surface.ROTATION_90
																|| orientation == Surface.ROTATION_270) {
															widthDevide = dataManager
																	.getDeviceWidth() / 2;
															heightDevide = (int) (widthDevide * 0.75f);
														} else {
															widthDevide = dataManager
																	.getDeviceWidth() / 2;
															heightDevide = dataManager
																	.getDeviceHeight() / 2;
														}
													} else {
														if (orientation == Surface.ROTATION_90
																|| orientation == Surface.ROTATION_270) {
															widthDevide = dataManager
																	.getDeviceWidth() / 2;
															heightDevide = dataManager
																	.getDeviceHeight() / 2;
														} else {
															widthDevide = dataManager
																	.getDeviceWidth() / 2;
															heightDevide = (int) (widthDevide * 0.75f);
														}
													}

													int selectCameraPosition = 0;
													if (x <= widthDevide
															&& y <= heightDevide) {
														selectCameraPosition = 0;
													} else if (x > widthDevide
															&& y <= heightDevide) {
														selectCameraPosition = 1;
													} else if (x <= widthDevide
															&& y > heightDevide) {
														selectCameraPosition = 2;
													} else {
														selectCameraPosition = 3;
													}

													int channel = 0;

													int[] returnValue = Utilities
															.convCameraFlagToNumber(dataManager
																	.getPlayChannel());

													channel = returnValue[0];

													channel = channel - channel % 4
															+ selectCameraPosition;
													boolean noVideo = false;
													switch (selectCameraPosition) {
														case 0:
															noVideo = dataManager.isNoVideoCh1();
															break;
														case 1:
															noVideo = dataManager.isNoVideoCh2();
															break;
														case 2:
															noVideo = dataManager.isNoVideoCh3();
															break;
														case 3:
															noVideo = dataManager.isNoVideoCh4();
															break;
													}
													// Tiles past the last camera are ignored.
													if (channel < dataManager.getDvrPC().getHwspec().getMaxCameraInput())
														changeChannel(channel, false, noVideo);
												}
											}
										}
									}
								} else {
									if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
										if (!is_zoom)
											x = event.getX();
										posX1 = (int) event.getX();
										posY1 = (int) event.getY();
										mode = DRAG;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
										mode = NONE;
										if (!is_zoom) {
											float afterX = event.getX();
											if (!double_touch && presetType == PTZ_CONTROL_TYPE_CHANNEL) {
												if (x - SWIPE_MIN_DISTANCE >= afterX) {
													goNextChannelChange();
												} else if (x + SWIPE_MIN_DISTANCE <= afterX) {
													goPrevChannelChange();
												}
											}
										}
										double_touch = false;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
										mode = NONE;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
										if (mode == DRAG) {
											posX2 = (int) event.getX();
											posY2 = (int) event.getY();

											if (Math.abs(posX2 - posX1) > 20
													|| Math.abs(posY2 - posY1) > 20) {
												moveW = posX2 - posX1;
												moveH = posY2 - posY1;

												posX1 = posX2;
												posY1 = posY2;

												setZoomDrag();
											}
										} else if (mode == ZOOM) {
											newDist = spacing(event);
											if (newDist - oldDist > 20) {
												zoomMove = (int) (newDist - oldDist) * 2;
												oldDist = newDist;
												setZoomDrag();
											} else if (oldDist - newDist > 20) {
												zoomMove = (int) (oldDist - newDist) * -2;
												oldDist = newDist;
												setZoomDrag();
											}
										}
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
										double_touch = true;

										mode = ZOOM;
										oldDist = spacing(event);

										int x1 = (int) event.getX(0);
										int y1 = (int) event.getY(0);
										int x2 = (int) event.getX(1);
										int y2 = (int) event.getY(1);

										if (x1 > x2)
											zoomX = (x1 - x2) / 2 + x2;
										else
											zoomX = (x2 - x1) / 2 + x1;
										if (y1 > y2)
											zoomY = (y1 - y2) / 2 + y2;
										else
											zoomY = (y2 - y1) / 2 + y1;

										int disWidth = movex2 - movex1;
										int disHeight = movey2 - movey1;

										zoomX = movex1
												+ (zoomX * disWidth / deviceWidth);
										zoomY = movey1
												+ (zoomY * disHeight / deviceHeight);
									}
								}
							}
							return false;
						}
					});
				}
			});
		}
	}

	/**
	 * Shows a non-cancelable "searching" progress dialog and hands it and its on state to
	 * DataManager; the dialog offers no way to dismiss it here.
	 */
	private void initSearch(){
		searchDialog = new ProgressDialog(context);
		searchDialog.setMessage(getText(R.string.Calendar_search));
		searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		searchDialog.setCancelable(false);
		searchDialog.show();
		dataManager.setSearchDialogOnOff(true);
		dataManager.setSearchDialog(searchDialog);
	}
	
	/**
	 * Navigation starts from the playing channel instead of the navigator, then is committed at
	 * once; used by swipes on the surface.
	 */
	private void goPrevChannelChange() {
		goPrevChannel(playChannelFlag);
		goChangeChannel();
	}

	/**
	 * -1 keeps the navigator where it is, so the arrows can step several channels before
	 * committing.
	 */
	private void goPrevChannel() {
		goPrevChannel(-1);
	}

	/**
	 * Steps back one preset, tour or channel, wrapping around, then refreshes the label.
	 */
	private void goPrevChannel(int channelFlags) {
		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			// Presets and tours wrap from index 0 to the last entry.
			selectedPresetID--;
			if (selectedPresetID < 0) {
				selectedPresetID = presetIDs.length - 1;
			}
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			selectedTourID--;
			if (selectedTourID < 0) {
				selectedTourID = tourIDs.length - 1;
			}
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:
			if (channelFlags >= 0)
				naviChannel = channelFlags;
			// Single view wraps from channel 0 to the last camera.
			if (!dataManager.isMultiCamera()) {
				if (naviChannel <= 0) {
					if (use_hikvision)
						naviChannel = dataManager.getHikSocket().getDvrPC()
								.getHwspec().getMaxCameraInput() - 1;
					else if (use_p2p) {
						naviChannel = dataManager.getP2pSocket().getDvrPC()
								.getHwspec().getMaxCameraInput() - 1;
					} else {
						naviChannel = dataManager.getStreamSocket().getDVRPC()
								.getHwspec().getMaxCameraInput() - 1;
					}
				} else {
					naviChannel--;
				}
			} else {
				// Four-way view steps back a group and aligns down to a multiple of 4; in Java -4
				// % 4 is 0, so from group 0 the value stays -4 and wraps. The last group starts at
				// max - max % 4 (4 for 6 cameras) or at max - 4 when max divides by 4 (4 for 8
				// cameras).
				naviChannel -= 4;
				naviChannel -= (naviChannel % 4);

				if (naviChannel < 0) {
					int maxChannel = 0;
					if (use_hikvision)
						maxChannel = dataManager.getHikSocket().getDvrPC()
								.getHwspec().getMaxCameraInput();
					else if (use_p2p) {
						maxChannel = dataManager.getP2pSocket().getDvrPC()
								.getHwspec().getMaxCameraInput();
					} else {
						maxChannel = dataManager.getStreamSocket().getDVRPC()
								.getHwspec().getMaxCameraInput();
					}
					if ((maxChannel % 4) != 0) {
						naviChannel = maxChannel - (maxChannel % 4);
					} else {
						naviChannel = maxChannel - 4;
					}
				}
			}
			break;
		}
		updateChannel();
	}

	/**
	 * Like goPrevChannelChange, but forward.
	 */
	private void goNextChannelChange() {
		goNextChannel(playChannelFlag);
		goChangeChannel();
	}

	private void goNextChannel() {
		goNextChannel(-1);
	}

	/**
	 * Steps forward, wrapping: presets and tours go from the last entry to 0, a single channel
	 * goes from the last camera to 0, and a group goes up by 4, aligned down, back to 0 when it
	 * passes the camera count (with 6 cameras: 4 then 0). The three socket paths differ only in
	 * where the camera count is read.
	 */
	private void goNextChannel(int channelFlags) {
		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			selectedPresetID++;
			if (selectedPresetID >= presetIDs.length) {
				selectedPresetID = 0;
			}
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			selectedTourID++;
			if (selectedTourID >= tourIDs.length) {
				selectedTourID = 0;
			}
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:

			if (channelFlags >= 0)
				naviChannel = channelFlags;

			if (use_hikvision){
				if (!dataManager.isMultiCamera()) {
					if (naviChannel >= (dataManager.getHikSocket().getDvrPC()
							.getHwspec().getMaxCameraInput() - 1)) {
						naviChannel = 0;
					} else {
						naviChannel++;
					}
				} else {
					naviChannel += 4;
					naviChannel -= (naviChannel % 4);
					if (naviChannel >= dataManager.getHikSocket().getDvrPC()
							.getHwspec().getMaxCameraInput()) {
						naviChannel = 0;
					}
				}
			}else if (use_p2p) {
				if (!dataManager.isMultiCamera()) {
					if (naviChannel >= (dataManager.getP2pSocket().getDvrPC()
							.getHwspec().getMaxCameraInput() - 1)) {
						naviChannel = 0;
					} else {
						naviChannel++;
					}
				} else {
					naviChannel += 4;
					naviChannel -= (naviChannel % 4);
					if (naviChannel >= dataManager.getP2pSocket().getDvrPC()
							.getHwspec().getMaxCameraInput()) {
						naviChannel = 0;
					}
				}
			} else {
				if (!dataManager.isMultiCamera()) {
					if (naviChannel >= (dataManager.getStreamSocket()
							.getDVRPC().getHwspec().getMaxCameraInput() - 1)) {
						naviChannel = 0;
					} else {
						naviChannel++;
					}
				} else {
					naviChannel += 4;
					naviChannel -= (naviChannel % 4);
					if (naviChannel >= dataManager.getStreamSocket().getDVRPC()
							.getHwspec().getMaxCameraInput()) {
						naviChannel = 0;
					}
				}
			}
			break;
		}
		updateChannel();
	}

	/**
	 * Commits the navigator: starts the selected preset or tour, or plays the navigator channel if
	 * it differs from the playing one.
	 */
	private void goChangeChannel() {
		// In four-way view the tile no-video flags belong to the old group, so they are cleared
		// first.
		if (dataManager.isMultiCamera())
			clearNoVideoDatas();

		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			// On the use_hikvision path preset and tour calls take only the ID; the other sockets
			// also get the play channel.
			if (use_hikvision)
				dataManager.getHikSocket().setPresetStart(
						presetIDs[selectedPresetID].getId());
			else if (use_p2p) {
				dataManager
						.getP2pSocket()
						.setPresetStart(dataManager.getPlayChannel(),
								presetIDs[selectedPresetID].getId());
			} else {
				dataManager
						.getManagerSocket()
						.setPresetStart(dataManager.getPlayChannel(),
								presetIDs[selectedPresetID].getId());
			}
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			if (use_hikvision)
				dataManager.getHikSocket().setTourStart(
						tourIDs[selectedTourID].getId());
			else if (use_p2p) {
				dataManager
						.getP2pSocket()
						.setTourStart(dataManager.getPlayChannel(),
								tourIDs[selectedTourID].getId());
			} else {
				dataManager
						.getManagerSocket()
						.setTourStart(dataManager.getPlayChannel(),
								tourIDs[selectedTourID].getId());
			}
			// The playing camera is marked as having a running tour that can be stopped.
			cameraInfos[playChannelFlag].setTourStopEnabled(true);
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:
			// Groups always start on a multiple of 4: navigator channel 6 commits as 4.
			if (dataManager.isMultiCamera()) {
				if (naviChannel % 4 != 0) {
					naviChannel -= (naviChannel % 4); // 4ch 묶음이 수정해야만
														// 한다
				}
			}
			// Nothing is replayed if the navigator already equals the playing channel.
			if (playChannelFlag != naviChannel) {
				playChannelFlag = naviChannel;
				resetZoom();
				changeChannel(playChannelFlag, dataManager.isMultiCamera());
			}
			break;
		}
	}

	/**
	 * Writes the navigator label for the current mode: preset or tour name, "CAM<n>:<name>" for
	 * one channel, or "CAMa~b" for a group. Nothing is written before cameraInfos is loaded.
	 */
	private void updateChannel() {
		if (cameraInfos != null) {
			switch (presetType) {
			case PTZ_CONTROL_TYPE_PRESET:
				if (presetIDs != null) {
					if (presetIDs[selectedPresetID] != null) {
						if (naviChannelName != null)
							naviChannelName.setText(presetIDs[selectedPresetID]
									.getName());
					}
				}
				break;
			case PTZ_CONTROL_TYPE_TOUR:
				if (tourIDs != null) {
					if (tourIDs[selectedTourID] != null) {
						if (naviChannelName != null)
							naviChannelName.setText(tourIDs[selectedTourID]
									.getName());
					}
				}
				break;
			case PTZ_CONTROL_TYPE_CHANNEL:
				if (!dataManager.isMultiCamera()) {
					CH_STAT thisChStat = cameraInfos[naviChannel];
					if (thisChStat != null) {
						if (naviChannelName != null)
							naviChannelName.setText("CAM"
									+ (thisChStat.getChid() + 1) + ":"
									+ thisChStat.getName());
					}
				} else {
					if (naviChannelName != null) {
						int maxChannel = 0;
						if (use_hikvision)
							maxChannel = dataManager.getHikSocket().getDvrPC()
									.getHwspec().getMaxCameraInput();
						else if (use_p2p) {
							maxChannel = dataManager.getP2pSocket().getDvrPC()
									.getHwspec().getMaxCameraInput();
						} else {
							maxChannel = dataManager.getStreamSocket()
									.getDVRPC().getHwspec()
									.getMaxCameraInput();
						}
						// With the navigator at 4: 16 cameras give "CAM5~8", 6 cameras give
						// "CAM5~6", and 5 cameras give "CAM5".
						String title = "CAM" + Integer.toString(naviChannel + 1);

						if (naviChannel + 1 < maxChannel) {
							title += "~";

							if (naviChannel + 4 < maxChannel) {
								title += Integer.toString(naviChannel + 4);
							} else {
								title += Integer.toString(maxChannel);
							}
						}

						naviChannelName.setText(title);
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears both the single-channel and the four tile no-video flags in DataManager.
	 */
	private void clearNoVideoDatas() {
		dataManager.setNoVideo(false);
		dataManager.setNoVideoCh1(false);
		dataManager.setNoVideoCh2(false);
		dataManager.setNoVideoCh3(false);
		dataManager.setNoVideoCh4(false);
	}

	/**
	 * Every exit goes through here, including Back, the network receiver and a missing channel: it
	 * stops playback on the active socket and cancels all timeout timers.
	 */
	@Override
	public void finish() {
		dataManager.set_playback_play(false);

		// The use_hikvision socket stops and drops its playback connection.
		if (use_hikvision) {
			dataManager.getHikSocket().set_playstop(true);
			dataManager.getHikSocket().disconnectionPb();
		} else if (use_p2p) {
			dataManager.getP2pSocket().set_playstop(true);
			dataManager.getP2pSocket().realtime_start();
			dataManager.getViewThread(false).stopPlayBackThread(false);
			dataManager.getViewThread(true).resumeThread();
		} else {
			dataManager.getManagerSocket().playback_stop();
			dataManager.getViewThread(false).stopPlayBackThread(false);
			dataManager.getViewThread(true).resumeThread();
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}
		if (ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}
		if (ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}
		if (ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}
		super.finish();
	}

	/**
	 * Formats the play position for the date label as "YYYY / MM / DD   HH : mm : ss" with
	 * zero-padded fields; a zero year prints "0000", so the all-zero call used on cancel shows a
	 * blank time.
	 */
	public void set_date_title(int year, int month, int day, int hour, int min,
			int sec) {
		// Outside the use_hikvision path sec arrives in milliseconds: 125000 becomes 125 s, and %
		// 60 gives 5, shown as "05".
		if (!use_hikvision) {
			sec /= 1000;
			sec = sec % 60;
		}

		String cur_year = "";
		if (year == 0) {
			cur_year = "0000";
		} else {
			cur_year = "" + year;
		}

		String cur_month = "";
		if (month > 9) {
			cur_month = " / " + month;
		} else {
			cur_month = " / 0" + month;
		}

		String cur_date = "";
		if (day > 9) {
			cur_date = " / " + day;
		} else {
			cur_date = " / 0" + day;
		}

		String cur_hour = "";
		if (hour > 9) {
			cur_hour = " " + hour;
		} else {
			cur_hour = " 0" + hour;
		}

		String cur_minute = "";
		if (min > 9) {
			cur_minute = " : " + min;
		} else {
			cur_minute = " : 0" + min;
		}

		String cur_second = "";
		if (sec > 9) {
			cur_second = " : " + sec;
		} else {
			cur_second = " : 0" + sec;
		}

		dateselect.setText(cur_year + cur_month + cur_date + "  " + cur_hour
				+ cur_minute + cur_second);
	}

	/**
	 * One-shot timeout for a channel or tile. If it fires, it adds the novideo drawable as that
	 * channel's frame and sets a no-video flag, then cancels its own Timer. It runs on the Timer's
	 * thread.
	 */
	private final class TimeoutTimerTask extends TimerTask {
		/**
		 * cameraChannel is the channel the placeholder frame is drawn for; camera is 0 for the
		 * single channel and 1 to 4 for tiles.
		 */
		private int cameraChannel = 0;
		private int camera = 0;
		private Timer timer;

		public TimeoutTimerTask(int startChannel, Timer timer, int camera) {
			cameraChannel = startChannel;
			this.timer = timer;
			this.camera = camera;
		}

		@Override
		public void run() {
			// The placeholder bitmap is decoded every time the timeout fires and is added with a
			// time value of 0.
			Bitmap image = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.novideo);
			dataManager.getDrawImages().add(new DataManagerStructure.DrawImageInfo(
					image, 0L, cameraChannel));
			if (!dataManager.isMultiCamera()) {
				dataManager.setNoVideo(true);
			} else {
				// Tile numbers 1 to 4 map to Ch1 to Ch4: 1, 2 and 3 directly, and 4 through 4 % 4
				// == 0.
				switch (camera % 4) {
				case 0:
					dataManager.setNoVideoCh4(true);
					break;
				case 1:
					dataManager.setNoVideoCh1(true);
					break;
				case 2:
					dataManager.setNoVideoCh2(true);
					break;
				case 3:
					dataManager.setNoVideoCh3(true);
					break;
				}
			}
			// The task cancels its own Timer, so the Timer's thread can end after this single run.
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Sets the channel used for captures, file names and playback requests without touching the
	 * socket.
	 */
	public void set_playback_playchannel(int set) {
		playChannelFlag = set;
	}

	/**
	 * Builds a file-name time "YYYY-MM-DD HH.mm.ss" with zero-padded fields and no colons; seconds
	 * follow the same millisecond rule as set_date_title.
	 */
	private String make_playback_timestamp(int year, int month, int day,
			int hour, int min, int sec) {
		if (!use_hikvision) {
			int se = sec / 1000;
			sec = se % 60;
		}
		String cur_year = "" + year;

		String cur_month = "";
		if (month > 9) {
			cur_month = "-" + month;
		} else {
			cur_month = "-0" + month;
		}

		String cur_date = "";
		if (day > 9) {
			cur_date = "-" + day;
		} else {
			cur_date = "-0" + day;
		}

		String cur_hour = "";
		if (hour > 9) {
			cur_hour = " " + hour;
		} else {
			cur_hour = " 0" + hour;
		}

		String cur_minute = "";
		if (min > 9) {
			cur_minute = "." + min;
		} else {
			cur_minute = ".0" + min;
		}

		String cur_second = "";
		if (sec > 9) {
			cur_second = "." + sec;
		} else {
			cur_second = ".0" + sec;
		}

		String cur_time = cur_year + cur_month + cur_date + cur_hour
				+ cur_minute + cur_second;

		return cur_time;
	}

	/**
	 * Same pause flag as the back button, so onPause does not flag shutdown.
	 */
	@Override
	public void onBackPressed() {
		dataManager.setIsPause(true);
		finish();
	}

	/**
	 * Requests the single playing channel from the use_hikvision socket one second later on a new
	 * thread, without blocking the caller; always returns true.
	 */
	private boolean play_wait() {
		new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dataManager.getHikSocket().changeChannel(playChannelFlag, false, 1);
			}
		}.start();
		return true;
	}
	
	/**
	 * Runs every 500 ms on the use_hikvision path and every 1000 ms otherwise, until onDestroy
	 * removes message 0. Each pass shows the stopped state with a "no result" toast when the
	 * socket set its message-update flag, then writes the socket's play time to the date label.
	 */
	Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (use_hikvision) {
				if (dataManager.getHikSocket().get_msgupdate()) {
					dataManager.getHikSocket().set_msgupdate(false);
					dataManager.set_playback_play(false);
					playButton.setBackgroundResource(R.drawable.play_n);
					stopButton.setBackgroundResource(R.drawable.stop_c);
					Toast.makeText(context, getText(R.string.No_result),
							Toast.LENGTH_LONG).show();
				}
				// The use_hikvision socket is asked to refresh its play time before the fields are
				// read.
				dataManager.getHikSocket().getTimeStamp();		
				
				int year = dataManager.getHikSocket().get_playyear();
				int month = dataManager.getHikSocket().get_playmonth();
				int date = dataManager.getHikSocket().get_playday();
				int hour = dataManager.getHikSocket().get_playhour();
				int minute = dataManager.getHikSocket().get_playminute();
				int second = dataManager.getHikSocket().get_playsecond();
				set_date_title(year, month, date, hour, minute, second);			
				
				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			} else if (use_p2p) {
				if (dataManager.getP2pSocket().get_msgupdate()) {
					dataManager.getP2pSocket().set_msgupdate(false);
					dataManager.set_playback_play(false);
					playButton.setBackgroundResource(R.drawable.play_n);
					stopButton.setBackgroundResource(R.drawable.stop_c);
					Toast.makeText(context, getText(R.string.No_result),
							Toast.LENGTH_LONG).show();
				}

				int year = dataManager.getP2pSocket().get_playyear();
				int month = dataManager.getP2pSocket().get_playmonth();
				int date = dataManager.getP2pSocket().get_playday();
				int hour = dataManager.getP2pSocket().get_playhour();
				int minute = dataManager.getP2pSocket().get_playminute();
				int second = dataManager.getP2pSocket().get_playsecond();
				set_date_title(year, month, date, hour, minute, second);

				mTimerHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				if (dataManager.getManagerSocket().get_msgupdate()) {
					dataManager.getManagerSocket().set_msgupdate(false);
					dataManager.set_playback_play(false);
					playButton.setBackgroundResource(R.drawable.play_n);
					stopButton.setBackgroundResource(R.drawable.stop_c);
					Toast.makeText(context, getText(R.string.No_result),
							Toast.LENGTH_LONG).show();
				}

				int year = dataManager.getManagerSocket().get_playyear();
				int month = dataManager.getManagerSocket().get_playmonth();
				int date = dataManager.getManagerSocket().get_playday();
				int hour = dataManager.getManagerSocket().get_playhour();
				int minute = dataManager.getManagerSocket().get_playminute();
				int second = dataManager.getManagerSocket().get_playsecond();
				set_date_title(year, month, date, hour, minute, second);

				mTimerHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
}
