package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.Protocol;

public class PlayerActivity extends Activity implements Globals, Protocol {

	int mode;
	int posX1, posX2, posY1, posY2;
	float oldDist, newDist;
	int zoomX;
	int zoomY;
	int movex1;
	int movey1;
	int movex2;
	int movey2;
	private TextView naviChannelName;
	private TextView cameraName;
	private ImageButton ptzMenu_Multi;
	private ImageButton ptzMenu_Channel;
	private ImageButton ptzMenu_Save;
	private ImageButton ptzMenu_PTZ;
	private ImageButton ptzMenu_Zoom;
	private ImageButton ptzMenu_Preset;
	private ImageButton ptzControl_TourStop;
	private FrameLayout frameLayout_PlayerPTZGuider;
	private LinearLayout linearLayout_PlayerOptionSpeed;
	private LinearLayout linearLayout_PlayerOptionZoom;
	private PlayerSurfaceView surfaceView;
	private PlayerSurfaceView surfaceView1;
	private PlayerSurfaceView surfaceView2;
	private PlayerSurfaceView surfaceView3;

	private DataManager dataManager;
	// core data 저장 클래스
	private boolean is_zoom;
	private boolean double_touch;
	private float x;
	private int presetType;
	private boolean use_p2p;
	private boolean hikvision;
	private int orientation;

	int deviceWidth, deviceHeight, moveW, moveH, zoomMove;

	private void setUIMultiChannel() {
		dataManager.set_ptz_visible_channel(-1);
		dataManager.set_ptz_zoomtype(-1);

		// Each view is null-checked, so this method runs even when one is absent.
		if (this.ptzControl_TourStop != null)
			this.ptzControl_TourStop.setVisibility(View.INVISIBLE);

		if (this.frameLayout_PlayerPTZGuider != null)
			this.frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
		if (this.linearLayout_PlayerOptionZoom != null)
			this.linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
		if (this.linearLayout_PlayerOptionSpeed != null)
			this.linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);

		String result;
		// PlayChannel의 값을 int[]형으로 저장
		int[] returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
		int maxCameraInputNum;
		// Hikvision takes priority over P2P, and the stream socket is used only when neither
		// applies.
		if (hikvision){
			maxCameraInputNum = dataManager.getHikSocket().getDvrPC().getHwspec().getMaxCameraInput();	
		}
		else {
			if (use_p2p) {
				maxCameraInputNum = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
			}
			else
			maxCameraInputNum = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();	
		}
		// Builds the label "CAMa~b" from entries 0 and 3, so the array needs at least four
		// entries. For example, {4,5,6,7} with 16 inputs gives "CAM5~8", and with 6 inputs the end
		// is capped to "CAM5~6". If the first camera is the last input, no range is added.
		result = "CAM"+Integer.toString(returnValue[0]+1);
		if (returnValue[0]+1 < maxCameraInputNum) {
			result += "~";
			if (returnValue[3]+1 < maxCameraInputNum) {
				result += Integer.toString(returnValue[3]+1);
			}
			else {
				result += Integer.toString(maxCameraInputNum);
			}
		}

		if (this.naviChannelName != null)
			this.naviChannelName.setText(result);

		if (this.cameraName != null) {
			// 카메라 이름
			if (dataManager.is_landscape_type()) {
				// Landscape-type devices omit the DVR name in orientations 1 and 3, portrait-type
				// devices in 0 and 2.
				if (orientation == 1
						|| orientation == 3)
					cameraName.setText(result);
				else
					cameraName.setText(dataManager.getConnectedDVRName() + "/" + result);
			} else {
				if (orientation == 0
						|| orientation == 2)
					cameraName.setText(result);
				else
					cameraName.setText(dataManager.getConnectedDVRName() + "/" + result);
			}

		}

		if (this.ptzMenu_Multi != null)
			this.ptzMenu_Multi.setBackgroundResource(R.drawable.ba_1ch);
		// Hikvision keeps the Save button visible.
		if (this.hikvision == false) {
			if (this.ptzMenu_Save != null)
				this.ptzMenu_Save.setVisibility(View.INVISIBLE);
		}
		if (this.ptzMenu_PTZ != null)
			this.ptzMenu_PTZ.setVisibility(View.INVISIBLE);
		if (this.ptzMenu_Zoom != null)
			this.ptzMenu_Zoom.setVisibility(View.INVISIBLE);
		if (this.ptzMenu_Preset != null)
			this.ptzMenu_Preset.setVisibility(View.INVISIBLE);

		if (this.ptzMenu_Multi != null)
			this.ptzMenu_Multi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// PlayChannel값을 int[]로 할당
					int[] returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
					boolean noHasVideo = false;

					// The position within the group of four selects which of the four no-video
					// flags applies.
					switch (returnValue[0] % 4) {
					case 0:
						noHasVideo = dataManager.isNoVideoCh1();
						break;
					case 1:
						noHasVideo = dataManager.isNoVideoCh2();
						break;
					case 2:
						noHasVideo = dataManager.isNoVideoCh3();
						break;
					case 3:
						noHasVideo = dataManager.isNoVideoCh4();
						break;
					default:
						break;

					}
					// Each click replaces the touch listeners on all four surfaces.
					changeChannel(returnValue[0], false, noHasVideo);
					surfaceView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (hikvision) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float aX = event.getX();
									// presetType 4 or 5 is forced back to 6 first, so the same
									// release still acts as a swipe or click.
									if (presetType == 4
											|| presetType == 5) {
										presetType = 6;
										ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
										ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
										updateChannel();
									}

									if (presetType == 6)
									{
										// A move of 50 px or more to the left goes to the next
										// channel, and 50 px or more to the right goes to the
										// previous one. Anything shorter is treated as a click.
										if (x - 50 >= aX) {
											goNextChannelChange();
										} else if (x + 50 <= aX) {
											goPrevChannelChange();
										} else // 클릭
										{
											if (dataManager.isMultiCamera()) {
												int cameraPosition = 0;
												boolean noVideo = dataManager.isNoVideoCh1();

												// PlayChannel값을 int[]형으로 저장
												int[] returnValue1 = Utilities.convCameraFlagToNumber(dataManager
														.getPlayChannel());

												// Rounds the playing channel down to the first of
												// its group of four, then adds the tile index. For
												// example, channel 6 gives 4 + cameraPosition.
												changeChannel(returnValue1[0] - (returnValue1[0] % 4) + cameraPosition,
														false, noVideo);

											}
										}
									}
								}

							}
							else {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == 4
												|| presetType == 5) {
											presetType = 6;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == 6)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												// These locals shadow the field x, which still holds
												// the ACTION_DOWN position used for the swipe test
												// above.
												float x = event.getX();
												float y = event.getY();

												int wd = 0;
												int ht = 0;

												// This local shadows the orientation field and is
												// read fresh from DataManager on every tap.
												int orientation = DataManager.getInstance().getDevOrientation();

												// Splits the view into four tiles. Tiles are half
												// the device height in one orientation pair and 4:3
												// otherwise. For example, a width of 1080 gives
												// wd=540 and ht=(int)(540*0.75)=405.
												if (dataManager.is_landscape_type()) {
													if (orientation == 0
															|| orientation == 2) {
														wd = dataManager.getDeviceWidth() / 2;
														ht = dataManager.getDeviceHeight() / 2;
													} else {
														wd = dataManager.getDeviceWidth() / 2;
														ht = (int) (wd * 0.75f);
													}
												} else {
													if (orientation == 1
															|| orientation == 3) {
														wd = dataManager.getDeviceWidth() / 2;
														ht = dataManager.getDeviceHeight() / 2;
													} else {
														wd = dataManager.getDeviceWidth() / 2;
														ht = (int) (wd * 0.75f);
													}
												}

												int cameraPosition;
												boolean noVideo;
												// Tiles are 0 top-left, 1 top-right, 2 bottom-left
												// and 3 bottom-right. A touch exactly on a boundary
												// counts as left or top.
												if (x <= wd && y <= ht) {
													cameraPosition = 0;

													// 선택한 채널에 비디오가 없으면 true
													noVideo = dataManager.isNoVideoCh1();

												} else if (x > wd && y <= ht) {
													cameraPosition = 1;
													noVideo = dataManager.isNoVideoCh2();
												} else if (x <= wd && y > ht) {
													cameraPosition = 2;
													noVideo = dataManager.isNoVideoCh3();
												} else {
													cameraPosition = 3;
													noVideo = dataManager.isNoVideoCh4();
												}

												// PlayChannel값을 int[]형으로 저장
												int[] returnValue1 = Utilities.convCameraFlagToNumber(dataManager
														.getPlayChannel());
												// Same group-of-four rounding as above. For example,
												// channel 6 with the bottom-left tile gives 4 + 2 =
												// 6.
												changeChannel(returnValue1[0] - (returnValue1[0] % 4) + cameraPosition,
														false, noVideo);
											}
										}
									}
								}

								else {
									// The action is masked so that pointer events carrying an
									// index in their high bits still match ACTION_POINTER_DOWN and
									// ACTION_POINTER_UP.
									if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
										// While zoomed, x is not updated and the swipe test on
										// ACTION_UP is skipped, so dragging a zoomed view never
										// changes the channel.
										if (is_zoom == false) {
											x = event.getX();
										}

										posX1 = (int) event.getX();
										posY1 = (int) event.getY();

										// 드래그 모드
										mode = 1;

									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
										mode = 0;

										if (is_zoom == false) {
											float aX = event.getX();
											if (presetType == 4 || presetType == 5) {
												presetType = 6;
												ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
												ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
												updateChannel();
											}

											// A gesture that included a second finger never counts
											// as a swipe. double_touch is cleared on every
											// ACTION_UP.
											if (double_touch == false && presetType == 6) {
												if (x - 50 >= aX) {
													goNextChannelChange();
												} else if (x + 50 <= aX) {
													goPrevChannelChange();
												}
											}
										}
										double_touch = false;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
										mode = 0;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
										if (mode == 1) {
											posX2 = (int) event.getX();
											posY2 = (int) event.getY();
											// A drag fires only once either axis has moved more
											// than 20 px. The anchor is updated only then, so
											// smaller moves accumulate until they cross the
											// threshold.
											if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
												moveW = posX2 - posX1;

												moveH = posY2 - posY1;

												posX1 = posX2;
												posY1 = posY2;

												setZoomDrag();
											}
										} else if (mode == 2) {
											newDist = spacing(event);

											// The pinch must change by more than 20 px before
											// zooming. The cast applies before the multiply, so a
											// 25.7 px spread gives (int)25.7*2 = 50. Pinching in
											// gives a negative zoomMove.
											if (newDist - oldDist > 20.0f) {
												zoomMove = (int) (newDist - oldDist) * 2;
												oldDist = newDist;

												setZoomDrag();
											} else if (oldDist - newDist > 20.0f) {
												zoomMove = (int) (oldDist - newDist) * -2;
												oldDist = newDist;

												setZoomDrag();
											}
										}
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
										double_touch = true;
										// 두 손가락 줌 모드
										mode = 2;
										oldDist = spacing(event);

										int xx0 = (int) event.getX(0);
										int yy0 = (int) event.getY(0);

										int xx1 = (int) event.getX(1);
										int yy1 = (int) event.getY(1);

										// Midpoint of the two fingers. For example, 100 and 300
										// give 200.
										if (xx0 > xx1) {
											zoomX = ((xx0 - xx1) / 2) + xx1;
										} else {
											zoomX = ((xx1 - xx0) / 2) + xx0;
										}

										if (yy0 > yy1) {
											zoomY = ((yy0 - yy1) / 2) + yy1;
										} else {
											zoomY = ((yy1 - yy0) / 2) + yy0;
										}

										int mvw = movex2 - movex1;
										int mvh = movey2 - movey1;

										// Maps the finger midpoint from screen pixels into the
										// visible range movex1..movex2, using integer math. For
										// example, movex1=0, movex2=2000, zoomX=540 and
										// deviceWidth=1080 give 0 + 540*2000/1080 = 1000. A
										// deviceWidth or deviceHeight of zero throws
										// ArithmeticException.
										zoomX = movex1 + (((zoomX * mvw) / deviceWidth));
										zoomY = movey1 + (((zoomY * mvh) / deviceHeight));
									}
								}
							}

							// Returning false leaves the event to the view's own onTouchEvent.
							return false;
						}
					});

					// The other three surfaces react only for Hikvision, each selecting its own
					// fixed tile. Otherwise they ignore touches.
					surfaceView1.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 2번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == 4
												|| presetType == 5) {
											presetType = 6;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == 6)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 1;
													boolean noVideo = dataManager.isNoVideoCh2();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
									}
								}
							}
							return false;
						}
					});

					surfaceView2.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 3번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == 4
												|| presetType == 5) {
											presetType = 6;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == 6)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 2;
													boolean noVideo = dataManager.isNoVideoCh3();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
									}
								}
							}

							return false;
						}
					});

					surfaceView3.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 4번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();

										if (presetType == 4
												|| presetType == 5) {
											presetType = 6;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == 6)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 3;
													boolean noVideo = dataManager.isNoVideoCh4();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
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
