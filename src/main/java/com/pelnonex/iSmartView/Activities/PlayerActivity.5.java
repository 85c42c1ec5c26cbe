package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

public class PlayerActivity extends Activity implements Globals, Protocol{
	private Context context;
	private MediaScannerConnection msc;
	
	private ImageButton ptzMenu_PTZ;
	private ImageButton ptzMenu_Save;
	
	private boolean is_zoom;
	private boolean hikvision;
	
	private boolean use_p2p;
	
	private int init_width;
	private int init_height;
	
	private int playChannelFlag;
	private int naviChannel;
	private DataManager dataManager;
	
	private PlayerSurfaceView surfaceView;
	
	private String SaveImagePath;
	
	private Timer ch1Timer;
	private Timer ch2Timer;
	private Timer ch3Timer;
	private Timer ch4Timer;
	private Timer timer;
	
	

	int mode;
	int moveW, moveH;
	int beforemoveW, beforemoveH;
	
	
	int beforezoomX, beforezoomY, beforezoomMove;
	int zoomX, zoomY, zoomMove;
	int movex1, movey1, movex2, movey2;

	int deviceWidth;
	int deviceHeight;
	
	
	/**
	 * Applies the last touch gesture to the zoom window (movex1, movey1)-(movex2, movey2). Mode 2
	 * resizes it around (zoomX, zoomY); mode 1 pans it by (moveW, moveH). Each branch acts only
	 * when its input changed since the last call, so a repeated identical value is ignored.
	 */
	private void setZoomDrag()
	{	
		if(mode == 2) {
			if(zoomX != beforezoomX || zoomY != beforezoomY || zoomMove != beforezoomMove ) {
				beforezoomX = zoomX;
				beforezoomY = zoomY;
				beforezoomMove = zoomMove;
				
				// The new width is clamped to between a third of the screen and the full screen
				// width.
				int newzoomMove = (movex2 - movex1) - zoomMove;

				if(newzoomMove > deviceWidth) {
					newzoomMove = deviceWidth;
				}
				if(newzoomMove < deviceWidth/3) {
					newzoomMove = (int)deviceWidth/3;
				}
				
				// Height follows the screen aspect ratio, e.g. width 600 on a 1200x900 screen
				// gives 450.
				int newzoomMoveHeight = (newzoomMove*deviceHeight)/deviceWidth;
				
				movex1 = beforezoomX - newzoomMove/2;
				movey1 = beforezoomY - newzoomMoveHeight/2;
				movex2 = beforezoomX + newzoomMove/2;
				movey2 = beforezoomY + newzoomMoveHeight/2;
				
				// A window pushed past an edge is shifted back inside without changing its size.
				if(movex1 < 0) {
					movex2 -= movex1;
					movex1 = 0;
				}
				
				if(movex2 > deviceWidth) {
					movex1 -= (movex2-deviceWidth);
					movex2 = deviceWidth;
				}
				
				if(movey1 < 0) {
					movey2 -= movey1;
					movey1 = 0;
				}
				
				if(movey2 > deviceHeight) {
					movey1 -= (movey2 - deviceHeight);
					movey2 = deviceHeight;
				}
				
				// Halving an odd height loses a pixel: with height 721 the span is 720, so the
				// bottom is snapped back to the full height.
				if(movex1 == 0 && movey1 == 0 && movex2 == deviceWidth && movey2 <deviceHeight) {
					movey2 = deviceHeight;
				}
					
				
				dataManager.setZoom(movex1, movey1, movex2, movey2);
				
				// Zoom counts as off only when the window equals the initial full frame.
				if(movex1 == 0 && movey1 == 0 && init_width == movex2 && init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		} else if(mode == 1) {
			if(beforemoveW != moveW || beforemoveH != moveH) {
				beforemoveW = moveW;
				beforemoveH = moveH;

				// A positive delta moves the window toward 0 and stops at the edge while keeping
				// its size. A negative delta moves it toward the far edge and stops at the screen
				// size.
				if(beforemoveW >= 0) {
					if(movex1 >= beforemoveW) {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					} else {
						movex2 -= movex1;
						movex1 = 0;
					}
				} else {
					if(movex2 - beforemoveW > deviceWidth) {
						movex1 += (deviceWidth - movex2);
						movex2 = deviceWidth;
					} else {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					}
				}
				
				
				if(beforemoveH >= 0) {
					if(movey1 >= beforemoveH) {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					} else {
						movey2 -= movey1;
						movey1 = 0;
					}
				} else {
					if(movey2 - beforemoveH > deviceHeight) {
						movey1 += (deviceHeight - movey2);
						movey2 = deviceHeight;
					} else {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					}
				}
				dataManager.setZoom(movex1, movey1, movex2, movey2);
				
				if(movex1 == 0 && movey1 == 0 && init_width == movex2 && init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		}
	}

	private void saveImage(Bitmap Image, String filename) {
        try {
        	// ':' is replaced because many external-storage file systems reject it in file names.
        	filename = filename.replace(':', '.');
        	
            String state = Environment.getExternalStorageState();
            // Only the unmounted state stops the save with a message. Other states go on and may
            // fail later at mkdir.
            if(Environment.MEDIA_UNMOUNTED.equals(state)) {
            	Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
            	
                
            } else {
                String SDCardPath= Environment.getExternalStorageDirectory().getAbsolutePath();
                String AbsoultePath = SDCardPath+"/DCIM";
                
                File Path = new File(AbsoultePath);
                // DCIM and DCIM/iSmartView are created one level at a time. A failure is only
                // logged.
                if(!Path.exists()) {
	                if(!Path.mkdir()) {
	                	Log.e("PlayerActivity.class", "Can't make DCIM dir");
	                	return;
	                }
                }
                
                AbsoultePath += "/iSmartView";
                Path = new File(AbsoultePath);
                if(!Path.exists()) {
                	if(!Path.mkdir()) {
                		Log.e("PlayerActivity.class", "Can't make DCIM/iSmartView");
	                	return;
                	}
                }
                
                int num=0;
                AbsoultePath += "/"+filename;
                
                
                // Append a counter to the name until no file with that name exists
                File newFile;
                do {
                	newFile = new File(AbsoultePath+".jpg");
                	if(newFile.exists()) {
                		AbsoultePath += String.valueOf(num);
                		num++;
                	} else {
                		break;
                	}
                } while(true);
                
                FileOutputStream stream = null;
                try {
                	// createNewFile returns false if the file appeared after the existence check.
                	// The save is then dropped.
                	if(newFile.createNewFile()) {
                		stream = new FileOutputStream(newFile);
                	} else {
                		Log.e("PlayerActivity.class", "Can't make new file!!");
                		return;
                	}
                	
                	Image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                	
                	// Recorded only after compress returned without throwing.
                	SaveImagePath = AbsoultePath+".jpg";
                	if(msc.isConnected())
                		msc.disconnect();
                	else
                		msc.connect();

                    
                } catch (Exception e) {
                	Log.e("PlayerActivity.class", e.getMessage());
                }  finally {
                	if(stream != null){
                		try {
                			stream.close();
                		} catch(Exception e) {
                			Log.e("PlayerActivity.class", e.getMessage());
                		}
                	}
                }
            }
        } catch (Throwable thrown) {
        	throw rethrow$(thrown);
        }
    }

	
    private void changeChannel(int channel, boolean multi){
    	// A user-driven channel change always resets zoom and uses the normal 5 s no-video
    	// timeout.
    	resetZoom();
    	changeChannel(channel, multi, false);
    }
    
    private void changeChannel(int channel, boolean multi, boolean noVideoSure) {
    	// 처음 Channel을 가져온다.
    	boolean drawAgain = true;
    	int startChannel = channel;
    	
    	// All pending timeouts are cancelled first so a timer from the previous layout cannot fire
    	// for the new one.
    	if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}

		if(ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}

		if(ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}

		if(ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}
		
		dataManager.setMultiCamera(multi);
		// Only the non-hikvision path clears frames already drawn. The hikvision path instead
		// hides Save in multi view.
		if(!hikvision) {
			dataManager.getViewThread(drawAgain).setChannelChanged(true);
			dataManager.getDrawImages().clear();
		} else {
			if(multi) {
				ptzMenu_Save.setVisibility(View.INVISIBLE);	
			} else {
				ptzMenu_Save.setVisibility(View.VISIBLE);
			}
		}
		setDisplay(hikvision);
    	
		if(ptzMenu_PTZ != null)
			ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2);
		disableZoomControl();

		
		// Single Mode
		if(!multi) {
			naviChannel = channel;
			clearNoVideoDatas();
			playChannelFlag = channel;
			dataManager.setPlayChannel(playChannelFlag);
			startChannel = channel;
			
			if(hikvision) {
				dataManager.getHikSocket().changeChannel(playChannelFlag, multi, 0);
			} else {
				if(use_p2p) {
					dataManager.getP2pSocket().changeChannel(playChannelFlag, false, 0);
				} else {
					int res = dataManager.getStreamSocket().changeChannel(playChannelFlag);
					if(res < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
			}
		
			// When no video is already expected, the timeout is shortened from 5000 ms to 500 ms.
			// Single view uses the ch1 timeout slot.
			if(!noVideoSure) {
				
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(channel, timer, 0), 5000L);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, channel));
				setUISingleChannel();
			} else {
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(channel, timer, 0), 500);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, channel));
				setUISingleChannel();
			}
		// Multi Mode
		} else {
			// One bit for each of four consecutive channels, e.g. startChannel 4 gives bits 4..7 =
			// 240.
			int channelFlag = 0;
				channelFlag += (1 << (startChannel));
				channelFlag += (1 << (startChannel+1));
				channelFlag += (1 << (startChannel+2));
				channelFlag += (1 << (startChannel+3));
			
			
			dataManager.setStartCamera(startChannel);

			surfaceView.clearMultiBeforeCameras();
			
			dataManager.setPlayChannel(channelFlag);

			int maxCameraInput;
			if(hikvision) {
				// The hikvision socket is given the start channel, not the bit mask.
				dataManager.getHikSocket().changeChannel(channel, multi, 0);
				maxCameraInput = dataManager.getHikSocket().getDvrPC().getHwspec().getMaxCameraInput();
			} else {
				if(use_p2p) {
					dataManager.getP2pSocket().changeChannel(channelFlag, true, 0);
					maxCameraInput = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
				} else {
					dataManager.getStreamSocket().changeChannelFlags(channelFlag);
					maxCameraInput = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
				}
			}
			
			
			// Multi CH1 Assign
			int offsetTime = 5000;
			// Slot k shows channel startChannel+k-1 and is armed only while startChannel+k <=
			// maxCameraInput. With start 4 and a maximum of 6, only slots 1 and 2 get timers.
			if(startChannel+1 <= maxCameraInput) {
				ch1Timer = new Timer();
				
				if(dataManager.isNoVideoCh1())
					offsetTime = 1000;
				
				ch1Timer.schedule(new TimeoutTimerTask(startChannel, ch1Timer, 1), offsetTime);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(ch1Timer, startChannel));
			}

			// Reset because the previous slot may have lowered it to 1000 ms for a slot already
			// known to have no video.
			offsetTime = 5000;
			// Multi CH2 Assign
			if(startChannel+2 <= maxCameraInput) {
				ch2Timer = new Timer();
				
				if(dataManager.isNoVideoCh2())
					offsetTime = 1000;
				
				ch2Timer.schedule(new TimeoutTimerTask(startChannel+1, ch2Timer, 2), offsetTime);
				dataManager.setCheckCameraTimeout_ch2(new DataManagerStructure.TimeoutTimer(ch2Timer, startChannel+1));
			}

			offsetTime = 5000;
			// Multi CH3 Assign
			if(startChannel+3 <= maxCameraInput) {
				ch3Timer = new Timer();
				
				if(dataManager.isNoVideoCh3())
					offsetTime = 1000;
				
				ch3Timer.schedule(new TimeoutTimerTask(startChannel+2, ch3Timer, 3), offsetTime);
				dataManager.setCheckCameraTimeout_ch3(new DataManagerStructure.TimeoutTimer(ch3Timer, startChannel+2));
			}

			offsetTime = 5000;
			// Multi CH4 Assign
			if(startChannel+4 <= maxCameraInput) {
				ch4Timer = new Timer();
				
				if(dataManager.isNoVideoCh4())
					offsetTime = 1000;
				
				ch4Timer.schedule(new TimeoutTimerTask(startChannel+3, ch4Timer, 4), offsetTime);
				dataManager.setCheckCameraTimeout_ch4(new DataManagerStructure.TimeoutTimer(ch4Timer, startChannel+3));
			}
			
			setUIMultiChannel();
		}
	}
}
