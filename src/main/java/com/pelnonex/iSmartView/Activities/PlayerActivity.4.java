package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.Protocol;

import java.io.File;

public class PlayerActivity extends Activity implements Globals, Protocol {
	private boolean hikvision;
	private Context context;
	private DataManager dataManager;
	private Protocol.CH_STAT[] cameraInfos;
	private ImageButton playbackButton;
	private ImageButton backButton;
	private ImageButton channelControl_Next;
	private ImageButton channelControl_Prev;
	private ImageButton ptzControl_TourStop;
	private ImageButton ptzControl_Left;
	private ImageButton ptzControl_Up;
	private ImageButton ptzControl_Right;
	private ImageButton ptzControl_Down;
	private ImageButton ptzControl_Plus;
	private ImageButton ptzControl_Minus;
	private ImageButton ptzMenu_Channel;
	private ImageButton ptzMenu_Multi;
	private ImageButton ptzMenu_PTZ;
	private ImageButton ptzMenu_Preset;
	private ImageButton ptzMenu_Save;
	private ImageButton ptzMenu_Zoom;	
	private int presetType;
	private int selectedPresetID;
	private int selectedTourID;
	private LinearLayout linearLayout_PlayerOptionSpeed;
	private LinearLayout linearLayout_PlayerOptionZoom;

	private boolean double_touch;
	private boolean is_zoom;
	private int init_width;
	private int init_height;

	private SeekBar speedControl_SeekBar;
	private TextView speedControl_SpeedTitle;
	private TextView zoomControl_ZoomTitle;
	private FrameLayout frameLayout_PlayerPTZGuider;
	private int playChannelFlag;
	private int zoomType;
	int deviceWidth;
	int deviceHeight;
	int movex1 = 0;
	int movey1 = 0;
	int movex2 = 0;
	int movey2 = 0;
	int zoomX = 0;
	int zoomY = 0;
	int zoomMove = 0;
	int beforezoomX = 0;
	int beforezoomY = 0;
	int beforezoomMove = 0;
	int moveW = 0;
	int moveH = 0;
	int beforemoveW = 0;
	int beforemoveH = 0;
	private float x;
	private TextView cameraName;
	private TextView naviChannelName;
	private int PTZ_Action;

	private void setPotraitListener() {
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		playbackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// if the user don't have authentification to access playback
				if (!dataManager.getDvrPC().get_search_mode()) {
					Toast.makeText(getApplicationContext(), R.string.No_right,
							Toast.LENGTH_LONG).show();
				} else {

					// save current camera name
					if (cameraName != null)
						dataManager.set_save_cameraName(cameraName.getText()
								.toString());
					else
						dataManager.set_save_cameraName(" ");

					// save current channel name
					if (naviChannelName != null)
						dataManager.set_save_naviChannelName(naviChannelName
								.getText().toString());
					else
						dataManager.set_save_naviChannelName(" ");

					// clear beforeImage
					dataManager.setBeforeImage(null);

					// The view thread is paused only on the non-hikvision path, before playback
					// starts.
					if (!hikvision)
						dataManager.getViewThread(true).pauseThread();

					startActivity(new Intent(context, PlayBackActivity.class));

					// Activity Life Preserver : pause flag
					dataManager.setIsPause(true);
				}

			}
		});
		ptzControl_TourStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dataManager.getManagerSocket().setTourStop();
				// The tour state is also recorded on the channel, so the stop button is not shown
				// again for it.
				arg0.setVisibility(View.INVISIBLE);
				cameraInfos[playChannelFlag].setTourStopEnabled(false);
			}
		});
		ptzMenu_Save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (hikvision) {
					// use hik-sdk

					String name = dataManager.getConnectedDVRName();
					String num = String.valueOf(playChannelFlag + 1);
					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, 0).show();
					} else {
						String savePath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						savePath += "/DCIM";
						File dirPath = new File(savePath);
						// DCIM and DCIM/iSmartView are created one level at a time with mkdir. If
						// either fails, the method returns with only a log entry and no toast.
						if (!dirPath.exists()) {
							if (!dirPath.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM dir");
								return;
							}
						}
						savePath += "/iSmartView";
						dirPath = new File(savePath);
						if (!dirPath.exists()) {
							if (!dirPath.mkdir()) {
								Log.e("PlayerActivity.class",
										"Can't make DCIM/iSmartView");
								return;
							}
						}
						// The file name is the DVR name plus the channel numbered from 1, e.g.
						// channel index 0 gives "C1".
						savePath += "/" + name + ", C" + num;
						// A negative result from capturePic is reported as having no image to
						// save.
						if (dataManager.getHikSocket().capturePic(savePath, 0) < 0)
							Toast.makeText(context,
									R.string.Message_Image_No_Play_Image, 0).show();
						else
							Toast.makeText(context, R.string.Message_Image_Saved, 0)
									.show();
					}
				} else {
					// save the last received frame

					if (dataManager.getViewThread(true).getBeforeImage() == null
							|| dataManager.getViewThread(true).getBeforeImage()
									.getTimeStamp() == 0) {
						Toast.makeText(context, R.string.Message_Image_No_Play_Image,
								0).show();
						return;
					}
					Bitmap image = dataManager.getViewThread(true)
							.getBeforeImage().getImage();
					String name = dataManager.getConnectedDVRName();
					String num = String.valueOf(playChannelFlag + 1);
					String date = dataManager.getViewThread(true).getBeforeTime();
					Toast.makeText(context, R.string.Message_Image_Saved, 0).show();
					saveImage(image, name + ", C" + num + " " + date);
				}
			}
		});
		channelControl_Prev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrevChannel();
			}
		});
		channelControl_Next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goNextChannel();
			}
		});
		naviChannelName.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					x = arg1.getX();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					float afterX = arg1.getX();

					// A horizontal drag of at least 50 px changes channel: leftward goes to the
					// next one, rightward to the previous one, and anything shorter opens the
					// channel chooser.
					if (x - 50 >= afterX) {
						goNextChannel();
					} else if (x + 50 <= afterX) {
						goPrevChannel();
					} else {
						goChangeChannel();
					}
				}
				// Returning false leaves the event unconsumed, so the view's other handlers still
				// see it.
				return false;
			}
		});
		naviChannelName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		ptzMenu_Multi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		ptzMenu_Zoom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (frameLayout_PlayerPTZGuider.getVisibility() == View.VISIBLE) {
					updateZoomControl();
				}
			}
		});
		ptzMenu_Preset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// preset type: 4 = preset, 5 = tour, 6 = channel
				switch (presetType) {
				case 4:
					if (!hikvision) {
						presetType = 5;
						selectedTourID = 0;
						ptzMenu_Preset
								.setBackgroundResource(R.drawable.ba_icon4c);
					}
					break;
				case 5:
					if (!hikvision) {
						presetType = 4;
						selectedPresetID = 0;
						ptzMenu_Preset
								.setBackgroundResource(R.drawable.ba_icon3c);
					}
					break;
				case 6:
					presetType = 4;
					selectedPresetID = 0;
					ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1);
					ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3c);
					break;
				}
				updateChannel();
			}
		});
		ptzMenu_Channel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				presetType = 6;
				ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
				ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
				updateChannel();
			}
		});
		speedControl_SeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dataManager.getConnectedDVRInfo().setPtzSpeed(progress);
				// The speed is stored from 0 and shown from 1, so progress 0 is shown as "Speed :
				// 1".
				speedControl_SpeedTitle.setText("Speed : " + String.valueOf(progress + 1));
			}
		});
		ptzMenu_PTZ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (frameLayout_PlayerPTZGuider.getVisibility() == View.INVISIBLE) {
					dataManager.set_ptz_visible_channel(dataManager.getPlayChannel());
					ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2c);
					int ptzSpeed = dataManager.getConnectedDVRInfo().getPtzSpeed();
					speedControl_SeekBar.setProgress(ptzSpeed);
					speedControl_SpeedTitle.setText("Speed : " + String.valueOf(ptzSpeed + 1));
					frameLayout_PlayerPTZGuider.setVisibility(View.VISIBLE);
					enableZoomControl();
					// -1 means no zoom mode has been chosen yet, so the first opening defaults to
					// mode 0 and labels it ZOOM.
					if (zoomType == -1) {
						zoomType = 0;
						dataManager.set_ptz_zoomtype(zoomType);
						zoomControl_ZoomTitle.setText("ZOOM");
						linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					} else if (zoomType == 3) {
						linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.VISIBLE);
					} else {
						linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					}
				} else {
					// Closing clears the PTZ channel and zoom mode in dataManager with -1, but the
					// local zoomType is kept for the next opening.
					dataManager.set_ptz_visible_channel(-1);
					dataManager.set_ptz_zoomtype(-1);
					ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2);
					frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
					linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
					linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					disableZoomControl();
				}
			}
		});

		ptzControl_Left.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Pressing sends the direction code and releasing sends 10, so the camera moves
				// only while the button is held. PTZ_Action is set before each new SendCommand
				// thread starts.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = 0;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = 10;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Up.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = 1;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = 10;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Right.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = 2;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = 10;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Down.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = 3;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = 10;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Plus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					// The zoom mode picks the code pair: 0 gives 4/5, 1 gives 6/7 and 2 gives 8/9
					// for plus/minus. Modes 3 and -1 send nothing.
					switch (zoomType) {
					case 0:
						PTZ_Action = 4;
						new SendCommand().start();
						break;
					case 1:
						PTZ_Action = 6;
						new SendCommand().start();
						break;
					case 2:
						PTZ_Action = 8;
						new SendCommand().start();
						break;
					}
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					// The release code 10 is sent only in the modes where a press sent a command.
					if (zoomType != 3 && zoomType >= 0) {
						PTZ_Action = 10;
						new SendCommand().start();
					}
				}
				return false;
			}
		});
		ptzControl_Minus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					switch (zoomType) {
					case 0:
						PTZ_Action = 5;
						new SendCommand().start();
						break;
					case 1:
						PTZ_Action = 7;
						new SendCommand().start();
						break;
					case 2:
						PTZ_Action = 9;
						new SendCommand().start();
						break;
					}
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (zoomType != 3 && zoomType >= 0) {
						PTZ_Action = 10;
						new SendCommand().start();
					}
				}
				return false;
			}
		});
	}
	
	private void initZoom(){
		
		// A landscape screen uses its full width and height unchanged.
		if (dataManager.getDeviceHeight() < dataManager.getDeviceWidth()) {
			deviceWidth = dataManager.getDeviceWidth();
			deviceHeight = dataManager.getDeviceHeight();
		}else {
			// In portrait, a third of the width is held back when the height is at most four such
			// thirds, and the video height is then set to 4:3 of the width used. E.g. 1200x1600: w
			// = 400, 1600 <= 1600, so 800x600; 1080x1920: 1920 > 1440, so 1080x810.
			int w = dataManager.getDeviceWidth()/3;
			if( dataManager.getDeviceHeight() <= w * 4 )
				deviceWidth = (int)dataManager.getDeviceWidth() - w;
			else deviceWidth = dataManager.getDeviceWidth();
			deviceHeight = (int)(deviceWidth * 0.75f);
		}
		// The visible rectangle starts as the whole frame, with every zoom and pan offset and its
		// previous value at zero.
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
	private void resetZoom(){
		initZoom();
		// The zoom window is reset to the whole frame, and its size is kept as the unzoomed
		// reference.
		dataManager.setZoom(0,0,deviceWidth, deviceHeight);
		init_width = deviceWidth;
		init_height = deviceHeight;
		is_zoom = false;
		double_touch = false;
	}
}
