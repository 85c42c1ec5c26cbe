package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.Protocol;

import java.io.File;

public class PlayerActivity extends Activity implements Globals, Protocol {
	
	int zoomX, zoomY;
	int deviceWidth;
	int deviceHeight;
	private Context context;
	int mode = 0;
	float oldDist, newDist;
	private float x;
	private boolean hikvision = false;
	int posX1, posY1, posX2, posY2;
	int moveW, moveH;
	int movex1;
	int movey1;
	int movex2;
	int movey2;
	int zoomMove;
	private boolean double_touch = false;
	private boolean is_zoom = false;
	private int presetType;
	
	private DataManager dataManager;

	private int playChannelFlag;

	private TextView cameraName;

	private PlayerSurfaceView surfaceView;
	private PlayerSurfaceView surfaceView1;
	private PlayerSurfaceView surfaceView2;
	private PlayerSurfaceView surfaceView3;
	

	private ImageButton ptzMenu_Preset;
	private ImageButton ptzMenu_Save;
	private ImageButton ptzMenu_Channel;
	
	
	private int orientation;

	
	private void setListener() {
		// Landscape-type devices are portrait in orientations 1 and 3; other devices are portrait
		// in 0 and 2.
		if ( dataManager.is_landscape_type() == true)
		{
			if( orientation ==1 || orientation ==3 )
				setPotraitListener();
			else
				setLandscapeListener();
		}
		else
		{
			if( orientation ==0 || orientation ==2 )
				setPotraitListener();
			else
				setLandscapeListener();
		}
		

		
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = (float) event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						// Preset types 4 and 5 are switched to 6 first, so this same touch is then
						// handled as a channel swipe or tap.
						if (presetType == 4 || presetType == 5) {
							presetType = 6;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == 6) {
							// A horizontal move of at least 50 px counts as a swipe: leftward goes
							// to the next channel, rightward to the previous. Anything shorter is
							// treated as a tap.
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 0;
									boolean noVideo = dataManager
											.isNoVideoCh1();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									// channel - channel % 4 is the first channel of the current
									// group of four, and the tapped position is added to it. For
									// example, channel 6 with position 1 gives 4 + 1 = 5.
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				} else {

					if (dataManager.isMultiCamera()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							x = (float) event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							float afterX = event.getX();

							if (presetType == 4 || presetType == 5) {
								presetType = 6;
								ptzMenu_Preset
										.setBackgroundResource(R.drawable.ba_icon3);
								ptzMenu_Channel
										.setBackgroundResource(R.drawable.ba_icon1c);
								updateChannel();
							}
							if (presetType == 6) {
								if (x - 50 >= afterX) {
									goNextChannelChange();
								} else if (x + 50 <= afterX) {
									goPrevChannelChange();
								} else {
									// a tap picks the camera from the quadrant of the 2x2 grid
									float touchX = event.getX();
									float touchY = event.getY();

									int tmphight = 0;
									int tmpwidth = 0;
									int divide = 0;
									int deviceMode = DataManager.getInstance().getDevOrientation();

									
									
									// On landscape-type devices, orientations 0 and 2 split the
									// view into two rows of half height. Otherwise each cell is
									// 0.75 of half the width. For example, a width of 1080 gives
									// 540 by 405.
									if(dataManager.is_landscape_type() )
									{
										if(deviceMode == 0 || deviceMode ==2)
										{
											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = dataManager
													.getDeviceHeight() / 2;
										}
										else
										{

											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											divide = (int) (tmpwidth * 0.75f);
											tmphight = divide;
										}
									}
									else
									{
										if(deviceMode == 1 || deviceMode ==3)
										{
											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = dataManager
													.getDeviceHeight() / 2;
										}
										else
										{

											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											divide = (int) (tmpwidth * 0.75f);
											tmphight = divide;
										}
									}
									int selectCameraPosition = 0;
									boolean noVideo = false;

									// Touches exactly on a dividing line go to the left or top
									// cell.
									if (touchX <= tmpwidth
											&& touchY <= tmphight) {
										selectCameraPosition = 0;
										noVideo = dataManager
												.isNoVideoCh1();
									} else if (touchX > tmpwidth
											&& touchY <= tmphight) {
										selectCameraPosition = 1;
										noVideo = dataManager
												.isNoVideoCh2();
									} else if (touchX <= tmpwidth
											&& touchY > tmphight) {
										selectCameraPosition = 2;
										noVideo = dataManager
												.isNoVideoCh3();
									} else {
										selectCameraPosition = 3;
										noVideo = dataManager
												.isNoVideoCh4();
									}

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}
							}
						}
					} else {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// While zoomed, the swipe start is not updated and the UP handler
							// skips channel changes, so a drag pans instead.
							if (!is_zoom)
								x = (float) event.getX();
							posX1 = (int) event.getX();
							posY1 = (int) event.getY();
							mode = 1;
							break;
						case MotionEvent.ACTION_UP:
							mode = 0;
							if (!is_zoom) {
								float afterX = event.getX();

								if (presetType == 4 || presetType == 5) {
									presetType = 6;
									ptzMenu_Preset
											.setBackgroundResource(R.drawable.ba_icon3);
									ptzMenu_Channel
											.setBackgroundResource(R.drawable.ba_icon1c);
									updateChannel();
								}
								// After a pinch, double_touch stays set until the last finger
								// lifts, so releasing a pinch is not read as a swipe.
								if (!double_touch && presetType == 6) {
									if (x - 50 >= afterX) {
										goNextChannelChange();
									} else if (x + 50 <= afterX) {
										goPrevChannelChange();
									}
								}
							}
							double_touch = false;
							break;
						case MotionEvent.ACTION_POINTER_UP:
							mode = 0;
							break;
						// Only the first two pointers are used for the zoom centre.
						case MotionEvent.ACTION_POINTER_DOWN: {
							double_touch = true;
							mode = 2;
							oldDist = spacing(event);
							int x1 = (int) event.getX(0);
							int y1 = (int) event.getY(0);
							int x2 = (int) event.getX(1);
							int y2 = (int) event.getY(1);

							if (x1 > x2)
								zoomX = ((x1 - x2) / 2) + x2;
							else
								zoomX = ((x2 - x1) / 2) + x1;

							if (y1 > y2)
								zoomY = ((y1 - y2) / 2) + y2;
							else
								zoomY = ((y2 - y1) / 2) + y1;

							int disWidth = movex2 - movex1;
							int disHeight = movey2 - movey1;

							// The midpoint is mapped from screen pixels into the current zoom
							// window. For example, with a window of 200..600 (disWidth 400) on an
							// 800-px-wide view, a midpoint of 400 gives 200 + 400*400/800 = 400.
							// Integer math truncates, and a zero deviceWidth or deviceHeight
							// throws ArithmeticException.
							zoomX = movex1 + (zoomX * disWidth / deviceWidth);
							zoomY = movey1 + (zoomY * disHeight / deviceHeight);
						}
							break;
						case MotionEvent.ACTION_MOVE:
							if (mode == 1) {
								posX2 = (int) event.getX();
								posY2 = (int) event.getY();

								// A 20-px dead zone filters jitter. The anchor then moves to the
								// new point, so moveW and moveH are deltas since the last step,
								// not since touch-down.
								if (Math.abs(posX2 - posX1) > 20
										|| Math.abs(posY2 - posY1) > 20) {
									moveW = posX2 - posX1;
									moveH = posY2 - posY1;
									posX1 = posX2;
									posY1 = posY2;
									setZoomDrag();
								}
							} else if (mode == 2) {
								newDist = spacing(event);
								// A pinch must change the finger spacing by more than 20 px. The
								// change is truncated and then doubled, so 30.7 px becomes
								// zoomMove 60, and a pinch-in gives -60.
								if (newDist - oldDist > 20) {
									zoomMove = (int) (newDist - oldDist) * 2;
									oldDist = newDist;
									setZoomDrag();
								} else if (oldDist - newDist > 20) {
									zoomMove = (int) (oldDist - newDist) * (-2);
									oldDist = newDist;
									setZoomDrag();
								}
							}
							break;
						}
					}
				}
				return false;
			}

		});
		// Each secondary view always selects its own fixed position (1, 2 or 3) in the group. Its
		// touches are handled only in hikvision mode.
		surfaceView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = (float) event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == 4 || presetType == 5) {
							presetType = 6;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == 6) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 1;
									boolean noVideo = dataManager
											.isNoVideoCh2();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		surfaceView2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = (float) event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == 4 || presetType == 5) {
							presetType = 6;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == 6) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 2;
									boolean noVideo = dataManager
											.isNoVideoCh3();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		surfaceView3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = (float) event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == 4 || presetType == 5) {
							presetType = 6;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == 6) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 3;
									boolean noVideo = dataManager
											.isNoVideoCh4();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		// Setting a click listener makes the view clickable, so it consumes ACTION_DOWN and keeps
		// getting MOVE and UP events even though onTouch returns false. Removing these empty
		// listeners would cut off the swipe and zoom gestures.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setLandscapeListener() {
		
		ptzMenu_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hikvision) {
					String dvrName = dataManager.getConnectedDVRName();
					// The camera number in the file name is 1-based.
					String cameraName = String.valueOf(playChannelFlag + 1);

					// Only the unmounted state is rejected; other storage states go on to create
					// the directories.
					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						// Duration 0 is Toast.LENGTH_SHORT.
						Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, 0).show();
					} else {
						File dir;
						String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						savePath += "/DCIM";
						dir = new File(savePath);
						// DCIM and its subfolder are created one level at a time with mkdir. If
						// either fails, the capture stops with only a log entry and no toast.
						if (!dir.exists()) {
							if (!dir.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM dir");
								return;
							}
						}

						savePath += "/iSmartView";
						dir = new File(savePath);
						if (!dir.exists()) {
							if (!dir.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM/iSmartView");
								return;
							}
						}

						savePath += "/" + dvrName + ", C" + cameraName;
						
						// A negative result from capturePic means no picture was written.
						if (dataManager.getHikSocket().capturePic(savePath, 0) < 0)
							Toast.makeText(context, R.string.Message_Image_No_Play_Image, 0).show();
						else
							Toast.makeText(context, R.string.Message_Image_Saved, 0).show();
					}	
				} else {
					// A missing frame, or one with timestamp 0, means nothing has been played yet.
					if (dataManager.getViewThread(true).getBeforeImage() == null
							|| dataManager.getViewThread(true).getBeforeImage().getTimeStamp() == 0) {
						Toast.makeText(context,
								R.string.Message_Image_No_Play_Image, 0).show();
						return;
					}
					Bitmap saveImage = dataManager.getViewThread(true)
							.getBeforeImage().getImage();
					String dvrName = dataManager.getConnectedDVRName();
					String cameraName = String.valueOf(playChannelFlag + 1);
					String timeStamp = dataManager.getViewThread(true)
							.getBeforeTime();

					Toast.makeText(context, R.string.Message_Image_Saved, 0)
							.show();
					saveImage(saveImage, dvrName + ", " + "C" + cameraName
							+ " " + timeStamp);
				}
			}
		});
		
	}

}
