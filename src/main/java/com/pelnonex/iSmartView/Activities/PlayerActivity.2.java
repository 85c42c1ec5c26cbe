package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.FloatMath;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.Protocol;

public class PlayerActivity extends Activity implements Globals, Protocol {
	private FrameLayout frameLayout_PlayerPTZGuider;
	private LinearLayout linearLayout_PlayerOptionZoom;
	private LinearLayout linearLayout_PlayerOptionSpeed;
	private SeekBar speedControl_SeekBar;
	private TextView speedControl_SpeedTitle;
	private ImageButton ptzMenu_Channel;
	private ImageButton ptzMenu_Multi;
	private ImageButton ptzMenu_Save;
	private ImageButton ptzMenu_PTZ;
	private ImageButton ptzMenu_Zoom;
	private ImageButton ptzMenu_Preset;
	private ImageButton channelControl_Prev;
	private ImageButton channelControl_Next;
	private ImageButton ptzControl_Up;
	private ImageButton ptzControl_Down;
	private ImageButton ptzControl_Left;
	private ImageButton ptzControl_Right;
	private ImageButton ptzControl_Plus;
	private ImageButton ptzControl_Minus;
	private ImageButton ptzControl_TourStop;
	private TextView zoomControl_ZoomTitle;
	private CH_STAT[] cameraInfos;

	private int playChannelFlag;

	private TextView naviChannelName;
	private int naviChannel;
	private LinearLayout screenguider;
	private LinearLayout screenguider1;
	private LinearLayout screenguider2;
	private LinearLayout screenguider3;
	private PlayerSurfaceView surfaceView;
	private PlayerSurfaceView surfaceView1;
	private PlayerSurfaceView surfaceView2;
	private PlayerSurfaceView surfaceView3;
	private PowerManager.WakeLock wl;
	private int orientation;

	private BroadcastReceiver receiver;

	private boolean use_p2p;
	int m_display_width, m_display_height;
	private boolean first_initZoom;
	private boolean is_frame;
	private boolean hikvision;

	@Override
	protected void onRestart() {
		super.onRestart();
		// When is_landscape_type is true, rotations 90 and 270 pick the portrait layout; otherwise
		// rotations 0 and 180 do. loadResource must make the same choice so it looks up views in
		// the layout just inflated.
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90
					|| orientation == Surface.ROTATION_270) {
				setContentView(R.layout.player_potrait);
				m_display_width = dataManager.getDeviceWidth();
				// The portrait video area is 4:3, so a 720 px wide device gets a 540 px tall
				// player.
				m_display_height = (int) (m_display_width * 0.75f);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.player_landscape);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = dataManager.getDeviceHeight();
			}
		} else {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				setContentView(R.layout.player_potrait);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = (int) (m_display_width * 0.75f);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.player_landscape);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = dataManager.getDeviceHeight();
			}
		}

		surfaceView = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen);
		surfaceView1 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen1);
		surfaceView2 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen2);
		surfaceView3 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen3);
		screenguider = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider);
		screenguider1 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider1);
		screenguider2 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider2);
		screenguider3 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider3);

		FrameLayout.LayoutParams viewLayout1 = (FrameLayout.LayoutParams) screenguider1
				.getLayoutParams();
		FrameLayout.LayoutParams viewLayout2 = (FrameLayout.LayoutParams) screenguider2
				.getLayoutParams();
		FrameLayout.LayoutParams viewLayout3 = (FrameLayout.LayoutParams) screenguider3
				.getLayoutParams();

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout1.width = m_display_width / 2;
		viewLayout1.height = m_display_height / 2;

		// Pane 1 moves right by half the width, so it is top-right.
		viewLayout1.leftMargin = m_display_width / 2;
		screenguider1.setLayoutParams(viewLayout1);

		LinearLayout.LayoutParams surface1 = (LinearLayout.LayoutParams) surfaceView1
				.getLayoutParams();
		surface1.width = m_display_width / 2;
		surface1.height = m_display_height / 2;
		surfaceView1.setLayoutParams(surface1);

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout2.width = m_display_width / 2;
		viewLayout2.height = m_display_height / 2;

		// Pane 2 moves down by half the height, so it is bottom-left.
		viewLayout2.topMargin = m_display_height / 2;
		screenguider2.setLayoutParams(viewLayout2);

		LinearLayout.LayoutParams surface2 = (LinearLayout.LayoutParams) surfaceView2
				.getLayoutParams();
		surface2.width = m_display_width / 2;
		surface2.height = m_display_height / 2;
		surfaceView2.setLayoutParams(surface2);

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout3.width = m_display_width / 2;
		viewLayout3.height = m_display_height / 2;

		// Pane 3 moves both ways, so it is bottom-right.
		viewLayout3.leftMargin = m_display_width / 2;
		viewLayout3.topMargin = m_display_height / 2;
		screenguider3.setLayoutParams(viewLayout3);

		LinearLayout.LayoutParams surface3 = (LinearLayout.LayoutParams) surfaceView3
				.getLayoutParams();
		surface3.width = m_display_width / 2;
		surface3.height = m_display_height / 2;
		surfaceView3.setLayoutParams(surface3);

		// Only the hikvision path draws into panes 1 to 3; otherwise they stay hidden and only the
		// main surface shows.
		if (!hikvision) {
			surfaceView1.setVisibility(View.INVISIBLE);
			screenguider1.setVisibility(View.INVISIBLE);

			surfaceView2.setVisibility(View.INVISIBLE);
			screenguider2.setVisibility(View.INVISIBLE);

			surfaceView3.setVisibility(View.INVISIBLE);
			screenguider3.setVisibility(View.INVISIBLE);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "iSmartView");

		wl.acquire();

		// The hikvision socket is disconnected before the new surface holders are handed to it and
		// play_wait starts again.
		if (hikvision) {
			dataManager.getHikSocket().disconnection();
		}

		loadResource();
		updateTitle();
		// 값을 받을 수 있는 이벤트 등록
		setListener();

		if (hikvision) {

			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
			
			cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
			play_wait();

		} else if (use_p2p) {
			cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
		} else {
			cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
		}

		// In multi-camera mode getPlayChannel holds a flag set, and the first channel number
		// decoded from it is used for navigation and playback.
		if (dataManager.isMultiCamera()) {
			naviChannel = playChannelFlag = Utilities
					.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
		} else
			naviChannel = playChannelFlag = dataManager.getPlayChannel();

		changeChannel(playChannelFlag, dataManager.isMultiCamera());

		if (dataManager.isMultiCamera()) {

			setUIMultiChannel();
		} else {

			setUISingleChannel();
		}

		// Only arg1 == 0 is handled. arg2 == 0 hides Save, and any other arg2 counts as a received
		// frame.
		dataManager.setUpdatePlayerHandler(new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0:
					if (msg.arg2 == 0) {
						if (ptzMenu_Save != null && !hikvision) {
							ptzMenu_Save.setVisibility(View.INVISIBLE);
						}
						break;
					} else {
						// Zoom is reset only once, on the first frame after first_initZoom is set.
						if (first_initZoom) {
							resetZoom();
							first_initZoom = false;
						}

						is_frame = true;
						// Save is offered only when a frame arrived and isNoVideo is false. The
						// button is left alone on the hikvision path and in layouts without it.
						if (!dataManager.isNoVideo()) {
							if (ptzMenu_Save != null && !hikvision) {
								ptzMenu_Save.setVisibility(View.VISIBLE);
							}
							break;
						} else {

							if (ptzMenu_Save != null && !hikvision) {
								ptzMenu_Save.setVisibility(View.INVISIBLE);
							}

							break;
						}
					}
				default:
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}

		}));

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (hikvision) {
			dataManager.getHikSocket().disconnection();
		}

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		// A pause caused by rotation keeps the activity. A pause with the pause flag set also
		// keeps it and clears the flag. Any other pause finishes the player.
		if (orientation != display.getOrientation()) {
			dataManager.setIsPause(false);
		} else {
			if (dataManager.getIsPause()) {
				dataManager.setIsPause(false);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The view thread is stopped before the wake lock is released and the cached images are
		// cleared.
		if (dataManager.getViewThread(true)!= null)
		{
			dataManager.getViewThread(true).stopThread(false);
		}


		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		// The lock is released only if it is still held.
		if (wl != null && wl.isHeld()) {// 화면 sleep 모드로 가지 않도록 휴면잠금 설정 해제
			wl.release();
		}
		dataManager.setBeforeImage(null);

		dataManager.getDrawImages().clear();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private TextView title;
	private ImageButton playbackButton;
	private ImageButton backButton;
	private TextView cameraName;
	private DataManager dataManager;


	private void updateTitle() {
		// title exists only after potraitLoadResource, so the landscape layout leaves it null.
		if (title != null) {
			title.setText(dataManager.getConnectedDVRName());
		}
	}

	private void loadResource() {
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90
					|| orientation == Surface.ROTATION_270) {
				potraitLoadResource();
			} else
				landscapeLoadResource();
		} else {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				potraitLoadResource();
			} else
				landscapeLoadResource();
		}
	}

	private void setDisplay(boolean hikvision) {
		if (hikvision) {
			// A single hikvision camera fills the whole player. In multi-camera mode the main pane
			// shrinks to the top-left quarter.
			FrameLayout.LayoutParams viewLayout = (FrameLayout.LayoutParams) screenguider
					.getLayoutParams();
			if (dataManager.isMultiCamera()) {
				viewLayout.width = m_display_width / 2;
				viewLayout.height = m_display_height / 2;
				screenguider.setLayoutParams(viewLayout);

			} else {
				viewLayout.width = m_display_width;
				viewLayout.height = m_display_height;
				screenguider.setLayoutParams(viewLayout);
			}
		}
	}

	private void landscapeLoadResource() {
		if (hikvision) {
			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
		}
		// The landscape layout binds only these three views, so every other control field stays
		// null there.
		cameraName = (TextView) findViewById(R.id.TextView_Player_CameraName);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Multi);
		ptzMenu_Save = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Save);
	}

	private void potraitLoadResource() {
		
		if (hikvision) {
			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
		}
		// w is a third of the screen width. If the height is no more than 4*w, the screen is too
		// short for a full-width player.
		int w = dataManager.getDeviceWidth() / 3;
		if(dataManager.getDeviceHeight() <= (w*4))
		{
			// The frame is narrowed by w and kept at 4:3 with 320x240 as the base: width 720 gives
			// w = 240, a 480 px wide frame, ratio 1.5 and height 360, centred.
			float ratio = (dataManager.getDeviceWidth() - w) / 320.0f;
			float dst_height_f = 240.0f * ratio;
			int dst_height = (int) dst_height_f;
			int dst_width = dataManager.getDeviceWidth() - w;
			FrameLayout fl = (FrameLayout) findViewById(R.id.FrameLayout_Player_Player);
			LinearLayout.LayoutParams flparam = (LinearLayout.LayoutParams)fl.getLayoutParams();
			
			flparam.height = dst_height;
			flparam.width = dst_width;
			flparam.gravity = Gravity.CENTER;
			fl.setLayoutParams(flparam);
		}
		else		
		{
			// On taller screens the frame fills the width at 4:3: 720 px wide gives 540 px tall.
			float ratio = dataManager.getDeviceWidth() / 320.0f;
			float dst_height_f = 240.0f * ratio;
			int dst_height = (int) dst_height_f;
	        
	        LinearLayout.LayoutParams resolution = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.FILL_PARENT, 
	        		dst_height);
	        findViewById(R.id.FrameLayout_Player_Player).setLayoutParams(resolution);			
		}

		title = (TextView) findViewById(R.id.TextView_Player_Title);
		naviChannelName = (TextView) findViewById(R.id.TextView_PTZ_Navi);
		cameraName = (TextView) findViewById(R.id.TextView_Player_CameraName);
		ptzControl_TourStop = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_TourStop);
		backButton = (ImageButton) findViewById(R.id.ImageButton_Player_Back);
		playbackButton = (ImageButton) findViewById(R.id.ImageButton_PlayBack);
		ptzMenu_Channel = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Channel);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Multi);
		ptzMenu_Save = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Save);
		ptzMenu_PTZ = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_PTZ);
		ptzMenu_Zoom = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Zoom);
		ptzMenu_Preset = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Preset);
		ptzControl_Left = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Left);
		ptzControl_Up = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Up);
		ptzControl_Right = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Right);
		ptzControl_Down = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Down);
		ptzControl_Plus = (ImageButton) findViewById(R.id.ImageButton_Player_Option_Zoom_Plus);
		ptzControl_Minus = (ImageButton) findViewById(R.id.ImageButton_Player_Option_Zoom_Minus);
		channelControl_Prev = (ImageButton) findViewById(R.id.ImageButton_PTZ_Navi_Prev);
		channelControl_Next = (ImageButton) findViewById(R.id.ImageButton_PTZ_Navi_Next);
		frameLayout_PlayerPTZGuider = (FrameLayout) findViewById(R.id.FrameLayout_Player_PTZ_Guider);
		linearLayout_PlayerOptionZoom = (LinearLayout) findViewById(R.id.LinearLayout_Player_Option_Zoom);
		linearLayout_PlayerOptionSpeed = (LinearLayout) findViewById(R.id.LinearLayout_Player_Option_Speed);
		zoomControl_ZoomTitle = (TextView) findViewById(R.id.TextView_Player_Option_Zoom);
		speedControl_SeekBar = (SeekBar) findViewById(R.id.SeekBar_Player_Option_Speed);
		speedControl_SpeedTitle = (TextView) findViewById(R.id.TextView_Player_Option_Speed);
	}

	/**
	 * Distance in pixels between the first two pointers, for pinch gestures; the event must carry
	 * at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);

	}
}
