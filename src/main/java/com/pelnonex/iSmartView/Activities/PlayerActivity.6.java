package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.Protocol;

public class PlayerActivity extends Activity implements Globals, Protocol {
	private LinearLayout linearLayout_PlayerOptionZoom;
	private LinearLayout linearLayout_PlayerOptionSpeed;

	private TextView zoomControl_ZoomTitle;

	private SeekBar speedControl_SeekBar;
	private TextView speedControl_SpeedTitle;

	// Menu
	private ImageButton ptzMenu_Channel;
	private ImageButton ptzMenu_Multi;
	private ImageButton ptzMenu_Preset;
	private ImageButton ptzMenu_PTZ;
	private ImageButton ptzMenu_Zoom;
	private ImageButton ptzMenu_Save;

	// control
	private ImageButton ptzControl_TourStop;

	private TextView naviChannelName;
	private FrameLayout frameLayout_PlayerPTZGuider;

	private int playChannelFlag; // play's channel
	private TextView cameraName;
	private int orientation;

	private int presetType;
	private int zoomType;

	// data
	private DataManager dataManager;
	private PRESET_ID[] presetIDs;
	private PRESET_ID[] tourIDs;
	private CH_STAT[] cameraInfos = null;

	private PlayerSurfaceView surfaceView;
	private PlayerSurfaceView surfaceView1;
	private PlayerSurfaceView surfaceView2;
	private PlayerSurfaceView surfaceView3;

	/**
	 * X at the last ACTION_DOWN, shared by all four touch listeners for swipe detection.
	 */
	private float x;
	private boolean hikvision = false;

	private boolean is_zoom = false;
	/**
	 * mode is 0 when idle, 1 for a one-finger drag and 2 for a two-finger pinch.
	 */
	int mode, posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
	int zoomX;
	int zoomY;
	int moveW;
	int moveH;
	int zoomMove;
	float oldDist;
	float newDist;
	int deviceWidth;
	int deviceHeight;
	int movex1;
	int movex2;
	int movey1;
	int movey2;
	private boolean double_touch = false;

	/**
	 * Refreshes the channel labels, the PTZ and preset controls and the zoom or speed panels for
	 * the current play channel. It then sets the multi-view button to switch to the group of four
	 * and install the quad touch handlers. It finishes the activity when the channel has no
	 * status.
	 */
	private void setUISingleChannel() {
		boolean ptz_visible_mode = true;
		// PTZ state belongs to one channel. Showing any other channel clears the stored channel
		// and zoom type to -1.
		if(dataManager.get_ptz_visible_channel() != dataManager.getPlayChannel()){
			ptz_visible_mode = false;
			dataManager.set_ptz_visible_channel(-1);
			dataManager.set_ptz_zoomtype(-1);
		}
				// init data
		CH_STAT thisChStat = cameraInfos[dataManager.getPlayChannel()];
		if (thisChStat == null) {
			Toast.makeText(this,
					R.string.Connection_Detail_Fail,
					Toast.LENGTH_SHORT).show();
			// finish() does not end this method, so the return is needed before thisChStat is
			// used.
			finish();
			return;
		}
		if (thisChStat != null) {
			presetIDs = thisChStat.getPreset_list();
			tourIDs = thisChStat.getPtour_list();
		}
		if (ptzControl_TourStop != null) {
			if (cameraInfos[playChannelFlag] != null
					&& cameraInfos[playChannelFlag].isTourStopEnabled()) {
				ptzControl_TourStop.setVisibility(View.VISIBLE);
			} else {
				ptzControl_TourStop.setVisibility(View.INVISIBLE);
			}
		}
		if (naviChannelName != null) {
			// Channel ids are 0-based and labels are 1-based, so chid 0 shows "CAM1:".
			naviChannelName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
					+ thisChStat.getName());
		}

		if (cameraName != null) {
			int or = dataManager.getDevOrientation();
			// On a landscape-type device the short label is used at rotations 90 and 270, and on
			// others at 0 and 180. The remaining rotations prefix the DVR name.
			if (dataManager.is_landscape_type()) {
				if (or == Surface.ROTATION_90 || or == Surface.ROTATION_270) {
					cameraName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				} else {
					cameraName.setText(dataManager.getConnectedDVRName()
							+ "/CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				}
			} else {
				if (or == Surface.ROTATION_0 || or == Surface.ROTATION_180) {
					cameraName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				} else {
					cameraName.setText(dataManager.getConnectedDVRName()
							+ "/CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				}
			}

		}
		if (ptzMenu_Multi != null) {
			ptzMenu_Multi.setBackgroundResource(R.drawable.ba_4ch);
		}
		// When hikvision is set, the save button's visibility is left as it was.
		if (ptzMenu_Save != null && !hikvision) {
			if(dataManager.isNoVideo()) {
				ptzMenu_Save.setVisibility(View.INVISIBLE);
			} else {
				ptzMenu_Save.setVisibility(View.VISIBLE);
			}
		}
		// Flag bit 0x2 gates every PTZ control, and bit 0x10 below also gates presets.
		if ((thisChStat.getFlags() & 2) != 2) {
			if (ptzMenu_PTZ != null) {
				ptzMenu_PTZ.setVisibility(View.INVISIBLE);
			}
			if (ptzMenu_Zoom != null) {
				ptzMenu_Zoom.setVisibility(View.INVISIBLE);
			}
			if (ptzMenu_Preset != null) {
				ptzMenu_Preset.setVisibility(View.INVISIBLE);
			}
			if (frameLayout_PlayerPTZGuider != null) {
				frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
			}
			if (linearLayout_PlayerOptionZoom != null) {
				linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
			}
			if (linearLayout_PlayerOptionSpeed != null) {
				linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			}
		} else {
			if (ptzMenu_PTZ != null) {
				ptzMenu_PTZ.setVisibility(View.VISIBLE);
			}
			if (ptzMenu_Zoom != null) {
				ptzMenu_Zoom.setVisibility(View.VISIBLE);
			}
			if ((thisChStat.getFlags() & 0x10) == 0x10) {
				if (ptzMenu_Preset != null) {
					ptzMenu_Preset.setVisibility(View.VISIBLE);
				}
			} else {
				if (ptzMenu_Preset != null) {
					ptzMenu_Preset.setVisibility(View.INVISIBLE);
				}
			}
			if (ptz_visible_mode) {
				if (ptzMenu_PTZ != null) {
					ptzMenu_PTZ
							.setBackgroundResource(R.drawable.ba_icon2c);
				}

				if (speedControl_SeekBar != null && speedControl_SpeedTitle != null) {
					int sSpd = dataManager.getConnectedDVRInfo().getPtzSpeed();
					speedControl_SeekBar.setProgress(sSpd);
					// Progress is 0-based and the label is 1-based, so progress 0 shows "Speed :
					// 1".
					speedControl_SpeedTitle.setText("Speed : " + String.valueOf(sSpd + 1));
				}
				if (frameLayout_PlayerPTZGuider != null) {
					frameLayout_PlayerPTZGuider.setVisibility(View.VISIBLE);
				}
				if (ptzMenu_Zoom != null) {

					// The stored zoom type is restored only when the zoom button exists. Otherwise
					// the field keeps its last value.
					zoomType = dataManager.get_ptz_zoomtype();
					enableZoomControl();
				}
				// A cleared type (-1) is treated as 0, plain zoom.
				if(zoomType == -1 || zoomType == 0){
					zoomType = 0;
					if (zoomControl_ZoomTitle != null) {
						zoomControl_ZoomTitle.setText("ZOOM");
					}
					if (linearLayout_PlayerOptionZoom != null) {
						linearLayout_PlayerOptionZoom
								.setVisibility(View.VISIBLE);
					}
					if (linearLayout_PlayerOptionSpeed != null) {
						linearLayout_PlayerOptionSpeed
								.setVisibility(View.INVISIBLE);
					}
				} else {
					// Type 3 swaps the zoom panel for the speed panel. Type 1 shows IRIS and any
					// other type shows FOCUS.
					if (zoomType == 3) {
						if (linearLayout_PlayerOptionZoom != null) {
							linearLayout_PlayerOptionZoom
									.setVisibility(View.INVISIBLE);
						}
						if (linearLayout_PlayerOptionSpeed != null) {
							linearLayout_PlayerOptionSpeed
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (zoomType == 1) {
							zoomControl_ZoomTitle.setText("IRIS");
						} else {
							zoomControl_ZoomTitle.setText("FOCUS");
						}

						if (linearLayout_PlayerOptionZoom != null) {
							linearLayout_PlayerOptionZoom
									.setVisibility(View.VISIBLE);
						}
						if (linearLayout_PlayerOptionSpeed != null) {
							linearLayout_PlayerOptionSpeed
									.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else {
				if (ptzMenu_PTZ != null) {
					ptzMenu_PTZ
							.setBackgroundResource(R.drawable.ba_icon2);
				}
				if (frameLayout_PlayerPTZGuider != null) {
					frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
				}
				if (linearLayout_PlayerOptionZoom != null) {
					linearLayout_PlayerOptionZoom
							.setVisibility(View.INVISIBLE);
				}
				if (linearLayout_PlayerOptionSpeed != null) {
					linearLayout_PlayerOptionSpeed
							.setVisibility(View.INVISIBLE);
				}
				if (ptzMenu_Zoom != null) {
					// Leaving PTZ mode always resets the zoom type to 0.
					zoomType = 0;
					zoomControl_ZoomTitle.setText("ZOOM");
					ptzMenu_Zoom
							.setBackgroundResource(R.drawable.ptz_icon1);
				}
			}

		}
		if (ptzMenu_Multi != null) {
			// 멀티뷰 버튼 '4채널'
			ptzMenu_Multi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(dataManager.isNoVideo()) {
						clearNoVideoDatas();
						// The slot within the group of four is channel % 4. For example, channel 6
						// sets the third no-video flag.
						switch(dataManager.getPlayChannel() % 4) {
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

					// Plays the first channel of the group of four holding the current one. For
					// example, channel 6 gives 6 - 6%4 = 4.
					changeChannel(dataManager.getPlayChannel()-dataManager.getPlayChannel()%4,true);

					// A View holds one OnTouchListener, so each click of this button replaces the
					// listeners set by the previous click.
					surfaceView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// In this branch a tap on the main view always selects slot 0, and no
							// zoom gestures are read.
							if (hikvision) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == 6) {

										// A leftward move of at least 50 px goes to the next
										// channel and a rightward one goes to the previous
										// channel. Anything shorter counts as a tap on the view's
										// quad slot. This applies only in mode 6.
										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 0;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												// The group start comes from the first listed
												// channel, plus the tapped slot. For example, a
												// first channel of 5 and slot 2 give 4 + 2 = 6.
												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												// Slots past the device's camera inputs are ignored.
												// For example, with 6 inputs, group 4 and slot 3,
												// channel 7 is not opened.
												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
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
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
							} else {
								if (!dataManager.isMultiCamera()) {
									// ACTION_MASK strips the pointer index bits so that
									// POINTER_DOWN and POINTER_UP match. The other listeners
									// compare getAction() raw, so only their first-finger DOWN and
									// UP match.
									int action = event.getAction() & MotionEvent.ACTION_MASK;
									if (action == MotionEvent.ACTION_DOWN) {
										if(!is_zoom) {
											x = event.getX();
										}
										posX1 = (int) event.getX();
										posY1 = (int) event.getY();
										mode = 1;
									} else if (action == MotionEvent.ACTION_UP) {
										mode = 0;
										if(!is_zoom) {
											float afterX = event.getX();
											// Preset modes 4 and 5 fall back to channel mode 6 on
											// lift. The swipe check below then runs in the same
											// release.
											if (presetType == 4
													|| presetType == 5) {
												presetType = 6;
												ptzMenu_Preset
														.setBackgroundResource(R.drawable.ba_icon3);
												ptzMenu_Channel
														.setBackgroundResource(R.drawable.ba_icon1c);
												updateChannel();
											}
											if( !double_touch) {
												if (presetType == 6) {
													if (x - 50 >= afterX) {
														goNextChannelChange();
													} else if (x + 50 <= afterX) {
														goPrevChannelChange();
													}
												}
											}
										}
										// Cleared on every final lift so that the next one-finger
										// gesture can swipe again.
										double_touch = false;
									} else if (action == MotionEvent.ACTION_POINTER_UP) {
										mode = 0;
									} else if (action == MotionEvent.ACTION_MOVE) {
										if (mode == 1) {
											posX2 = (int) event.getX();
											posY2 = (int) event.getY();

											// Moves under 20 px on both axes are ignored. posX1
											// and posY1 are not reset then, so slow drags still
											// add up until they pass the threshold.
											if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
												moveW = posX2 - posX1;
												moveH = posY2 - posY1;

												posX1 = posX2;
												posY1 = posY2;

												setZoomDrag();
											}
										} else if (mode == 2) {
											newDist = spacing(event);
											if ((newDist - oldDist) > 20.0) {
												// The cast binds to the difference before doubling,
												// so a 25.7 px spread gives 25*2 = 50. oldDist moves
												// only after a 20 px step, so slower pinches still
												// build up to a step.
												zoomMove = (int) (newDist - oldDist) * 2;
												oldDist = newDist;
												setZoomDrag();
											} else if ((oldDist - newDist) > 20.0) {
												// A pinch-in gives a negative zoomMove, for example
												// a 30 px shrink gives -60.
												zoomMove = (int) (oldDist - newDist) * (-2);
												oldDist = newDist;
												setZoomDrag();
											}
										}
									} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
										// A second finger marks the gesture as a pinch, so lifting
										// the last finger is not read as a channel swipe.
										double_touch = true;
										mode = 2;
										oldDist = spacing(event);
										int x1 = (int) event.getX(0);
										int y1 = (int) event.getY(0);
										int x2 = (int) event.getX(1);
										int y2 = (int) event.getY(1);
										// The midpoint of the two fingers is the smaller
										// coordinate plus half the gap. For example, x1 300 and x2
										// 100 give 100 + 200/2 = 200.
										if (x1 > x2) {
											zoomX = (x1 - x2) / 2 + x2;
										} else {
											zoomX = (x2 - x1) / 2 + x1;
										}
										if (y1 > y2) {
											zoomY = (y1 - y2) / 2 + y2;
										} else {
											zoomY = (y2 - y1) / 2 + y1;
										}

										int disWidth = movex2 - movex1;
										int disHeight = movey2 - movey1;
										// Maps the pinch midpoint from screen pixels into the
										// currently shown region between movex1..movex2 and
										// movey1..movey2. For example, with deviceWidth 1000,
										// movex1 100, movex2 600 and a midpoint of 500: 100 +
										// 500*500/1000 = 350. Multiplying before dividing keeps
										// integer precision, and a deviceWidth or deviceHeight of
										// 0 throws ArithmeticException.
										zoomX = movex1 + (zoomX * disWidth / deviceWidth);
										zoomY = movey1 + (zoomY * disHeight / deviceHeight);
									}
								} else {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float afterX = event.getX();

										if (presetType == 6) {

											if (x - 50 >= afterX) {
												goNextChannelChange();
											} else if (x + 50 <= afterX) {
												goPrevChannelChange();
											} else {
												if(dataManager.isMultiCamera()){
													int selectCameraPosition = 0;
													float x = event.getX();
													float y = event.getY();
													int or = DataManager.getInstance().getDevOrientation();
													int width;
													int height;
													// The full half-height split is used only in one
													// orientation pair per device type. The other pair
													// uses a 4:3 grid taken from the width.
													if (dataManager.is_landscape_type()) {
														if (or == Surface.ROTATION_0
																|| or == Surface.ROTATION_180) {
															width = dataManager.getDeviceWidth() / 2;
															height = dataManager.getDeviceHeight() / 2;
														} else {
															width = dataManager.getDeviceWidth() / 2;
															height = (int) (width * 0.75f);
														}
													} else {
														if (or == Surface.ROTATION_90
																|| or == Surface.ROTATION_270) {
															width = dataManager.getDeviceWidth() / 2;
															height = dataManager.getDeviceHeight() / 2;
														} else {
															width = dataManager.getDeviceWidth() / 2;
															height = (int) (width * 0.75f);
														}
													}
													// Picks the quadrant by halving the width and
													// height. In the 4:3 layout a 1080 px width gives
													// width 540 and height 405. Taps below 405 in the
													// right half select slot 1.
													if (x <= width && y <= height) {
														selectCameraPosition = 0;
													} else if (x > width && y <= height) {
														selectCameraPosition = 1;
													} else if (x <= width && y > height) {
														selectCameraPosition = 2;
													} else {
														selectCameraPosition = 3;
													}

													int multiChannelNo = dataManager.getPlayChannel();
													int[] multiChannels;
													int dvrCameraChCount;

													multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
													// channel device
													dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

													int changeChannel = multiChannels[0]
															- (multiChannels[0] % 4)
															+ selectCameraPosition;

													if ( changeChannel < dvrCameraChCount) {
														boolean noVideo = false;
														switch(selectCameraPosition) {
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
														changeChannel(changeChannel, false, noVideo);
													}
												}
											}
										}
									}
								}
							}
							// Returning false leaves the event to the view's own onTouchEvent.
							// Later events of a gesture arrive only if something consumes
							// ACTION_DOWN.
							return false;
						}
					});

					// Each of the other three views stands for a fixed quad slot, 1 to 3.
					surfaceView1
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == 6) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 1;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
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
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
								return false;
							}
						});

					surfaceView2
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == 6) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 2;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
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
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
								return false;
							}
						});

					surfaceView3
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == 6) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 3;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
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
													changeChannel(changeChannel, false, noVideo);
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

}
