package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.ManagerSocket;
import com.pelnonex.iSmartView.network.Protocol;
import com.pelnonex.iSmartView.network.StreamSocket;
import java.util.Timer;

/**
 * Player screen for one DVR connection. Channels, presets and tours are browsed with prev/next and
 * applied with goChangeChannel; the connection runs over manager/stream sockets, P2P or the Hik
 * socket.
 */
public class PlayerActivity extends Activity implements Globals, Protocol {

	private DataManager dataManager;
	private Context context;
	private ProgressDialog connectDialog;
	private Handler connectionHandler;
	private CH_STAT[] cameraInfos;
	private boolean use_p2p = false;

	private boolean hikvision = false;

	private int orientation;
	private Timer timer;
	private TextView title;

	private LinearLayout linearLayout_PlayerOptionZoom, linearLayout_PlayerOptionSpeed;
	private TextView zoomControl_ZoomTitle,cameraName;
	private Timer ch1Timer, ch2Timer, ch3Timer, ch4Timer;

	
	private int zoomType = 0; // 0: ZOOM, 1: IRIS, 2: FOCUS, 3: speed
	private int playChannelFlag;

	private ImageButton ptzMenu_Zoom;
	private ImageButton ptzMenu_Save;
	
	private Protocol.PRESET_ID[] presetIDs;
	private int selectedPresetID = 0;
	
	private Protocol.PRESET_ID[] tourIDs;
	private int selectedTourID = 0;
	
	private int naviChannel = 0;
	private TextView naviChannelName;
	private int presetType = 0; // 4: preset 5: tour 6: channel

	private ImageButton ptzControl_TourStop;

	/**
	 * Cycles ZOOM -> IRIS -> FOCUS -> speed -> ZOOM; -1 counts as the start and goes to ZOOM. The
	 * chosen mode is saved in dataManager so it can be read back.
	 */
	private void updateZoomControl() {
		
		switch (zoomType) {
		case -1:
			zoomType = 0;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			zoomControl_ZoomTitle.setText("ZOOM");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		case 0:
			zoomType = 1;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
			zoomControl_ZoomTitle.setText("IRIS");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		case 1:
			zoomType = 2;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
			zoomControl_ZoomTitle.setText("FOCUS");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		// Speed mode keeps the old title text and swaps the zoom panel for the speed panel.
		case 2:
			zoomType = 3;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
			linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.VISIBLE);
			break;
		case 3:
			zoomType = 0;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			zoomControl_ZoomTitle.setText("ZOOM");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		}
		dataManager.set_ptz_zoomtype(zoomType);
	}

	



	private void enableZoomControl() {
		switch (zoomType) {
		case -1:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			break;
		case 0:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			break;
		case 1:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
			break;
		case 2:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
			break;
		case 3:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
			break;
		}
	}

	private void disableZoomControl() {
		if (ptzMenu_Zoom != null) {
			switch (zoomType) {
			case -1:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
				break;
			case 0:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
				break;
			case 1:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
				break;
			case 2:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
				break;
			case 3:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
				break;
			}
		}
	}

	/**
	 * Starts from the playing channel, not from the last browsed one, then applies the result at
	 * once.
	 */
	private void goPrevChannelChange() {
		goPrevChannel(playChannelFlag);
		goChangeChannel();
	}

	/**
	 * -1 keeps naviChannel, so repeated presses keep browsing without switching the stream.
	 */
	private void goPrevChannel() {
		goPrevChannel(-1);
	}

	private void goPrevChannel(int thisChannel) {
		switch (presetType) {
		case 4:
			// Wraps to the last entry, so browsing is circular.
			selectedPresetID--;
			if (selectedPresetID < 0)
				selectedPresetID = presetIDs.length - 1;
			break;
		case 5:
			selectedTourID--;
			if (selectedTourID < 0)
				selectedTourID = tourIDs.length - 1;
			break;
		case 6:
			if (thisChannel >= 0)
				naviChannel = thisChannel;
			if (!dataManager.isMultiCamera()) {
				if (naviChannel <= 0) {
					if (use_p2p) {
						naviChannel = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput() - 1;
					} else {
						naviChannel = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput() - 1;
					}
				} else
					naviChannel--;
			} else { // multi camera
				// Moves back one group of four, then rounds down to its start: 5 -> 1 -> 0. From
				// 2, -2 % 4 is -2 in Java, so -2 becomes 0, not a wrap.
				naviChannel = naviChannel - 4;
				naviChannel = naviChannel - naviChannel % 4;

				if (naviChannel < 0) {
					int maxChannels;
					if (use_p2p) {
						maxChannels = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
					} else {
						maxChannels = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
					}
					// Wraps to the last group start: 10 inputs -> 8, 16 inputs -> 12.
					naviChannel = (maxChannels % 4 != 0) ? maxChannels - maxChannels % 4 : maxChannels
							- 4;
				}
			}
			break;
		}
		updateChannel();

	}

	private void goNextChannelChange() {
		goNextChannel(playChannelFlag);
		goChangeChannel();
	}

	private void goNextChannel() {
		goNextChannel(-1);
	}

	private void goNextChannel(int thisChannel) {
		switch (presetType) {
		case 4:
			selectedPresetID++;
			if (selectedPresetID >= presetIDs.length)
				selectedPresetID = 0;
			break;
		case 5:
			selectedTourID++;
			if (selectedTourID >= tourIDs.length)
				selectedTourID = 0;
			break;
		case 6:
			if (thisChannel >= 0)
				naviChannel = thisChannel;
			if (!dataManager.isMultiCamera()) {
				if (use_p2p) {
					if (naviChannel >= dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput() - 1)
						naviChannel = 0;
					else
						naviChannel++;
				} else {
					if (naviChannel >= dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput() - 1)
						naviChannel = 0;
					else
						naviChannel++;
				}
			} else { // multi camera
				// Moves to the next group start: 5 -> 9 -> 8. With 8 inputs, 8 wraps to 0.
				naviChannel = naviChannel + 4;
				naviChannel = naviChannel - naviChannel % 4;
				if (use_p2p) {
					if (naviChannel >= dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput())
						naviChannel = 0;
				} else {
					if (naviChannel >= dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput())
						naviChannel = 0;
				}
			}
			break;
		}
		updateChannel();
	}

	private void goChangeChannel() {
		// The per-channel no-video flags are reset before a group is switched.
		if (dataManager.isMultiCamera())
			clearNoVideoDatas();
		switch (presetType) {
		case 4:
			if (hikvision)
				dataManager.getHikSocket().setPresetStart(presetIDs[selectedPresetID].getId());
			else
				dataManager.getManagerSocket().setPresetStart(dataManager.getPlayChannel(),
						presetIDs[selectedPresetID].getId());
			break;
		case 5:
			// Tours are started only over the manager socket; on Hikvision this choice does
			// nothing.
			if (!hikvision) {
				dataManager.getManagerSocket().setTourStart(dataManager.getPlayChannel(),
						tourIDs[selectedTourID].getId());
				ptzControl_TourStop.setVisibility(View.VISIBLE);
				cameraInfos[playChannelFlag].setTourStopEnabled(true);
			}
			break;
		case 6:
			if (dataManager.isMultiCamera()) {
				// Realigns to the start of a group of four, so 6 plays as 4.
				if (naviChannel % 4 != 0)
					naviChannel = naviChannel - (naviChannel % 4);
			}
			// The stream is reset and switched only when the channel really changes.
			if (playChannelFlag != naviChannel) {
				playChannelFlag = naviChannel;
				resetZoom();
				changeChannel(playChannelFlag, dataManager.isMultiCamera());
			}
			break;
		}
	}

	private void updateChannel() {
		if (cameraInfos != null) {
			switch (presetType) {
			case 4:
				if (presetIDs != null && presetIDs[selectedPresetID] != null && naviChannelName != null)
					naviChannelName.setText(presetIDs[selectedPresetID].getName());
				break;
			case 5:
				if (tourIDs != null && tourIDs[selectedTourID] != null && naviChannelName != null)
					naviChannelName.setText(tourIDs[selectedTourID].getName());
				break;
			case 6:
				if (!dataManager.isMultiCamera()) {
					CH_STAT thisChStat = cameraInfos[naviChannel];
					if (thisChStat != null && naviChannelName != null) {
						naviChannelName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					}
				} else {
					if (naviChannelName != null) {
						int maxChannels;
						if (use_p2p) {
							maxChannels = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
						} else {
							maxChannels = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
						}
						// Range title for a group: start 4 with 16 inputs -> "CAM5~8", start 8
						// with 10 inputs -> "CAM9~10", start 9 with 10 inputs -> "CAM10".
						String title = "CAM" + Integer.toString(naviChannel + 1);
						if (naviChannel + 1 < maxChannels) {
							title = title + "~";
							title = (naviChannel + 4 < maxChannels) ? (title + Integer.toString(naviChannel + 4)) : (title + Integer
									.toString(maxChannels));
						}
						naviChannelName.setText(title);
					}
				}
				break;
			}
		}
	}

	private void clearNoVideoDatas() {
		dataManager.setNoVideo(false);
		dataManager.setNoVideoCh1(false);
		dataManager.setNoVideoCh2(false);
		dataManager.setNoVideoCh3(false);
		dataManager.setNoVideoCh4(false);
	}

	/**
	 * Closes the connection for the active mode, then cancels every timer before the activity
	 * ends. Fields are nulled, so a second call skips the timers.
	 */
	@Override
	public void finish() {
		if (hikvision) {
			if (dataManager.getHikSocket() != null) {
				dataManager.getHikSocket().play_stop();
				dataManager.getHikSocket().disconnection();
				dataManager.getHikSocket().clean();
			}
		} else {
			if (use_p2p) {
				if (dataManager.getP2pSocket() != null) {
					dataManager.getP2pSocket().play_stop();
					// The P2P link is disconnected only while it is still alive; play_stop is
					// always sent first.
					if (dataManager.getP2pSocket().get_alive()) {
						dataManager.getP2pSocket().disconnection();
					}
				}
			} else {
				if (dataManager.getManagerSocket() != null)
					dataManager.getManagerSocket().disconnection();
				if (dataManager.getStreamSocket() != null)
					dataManager.getStreamSocket().disconnection();
			}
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
	 * Cancels the timers only; sockets stay open.
	 */
	public void finish_playback() {
		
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
	}

	/**
	 * Shows a dialog that cannot be cancelled while the connection thread reports progress through
	 * arg1: 1 connected, 2 reading camera info, 3 dismiss, 4 start single view, 99 failure, 100
	 * not supported, 1001 P2P TCP notice.
	 */
	private void initPlayer() {
		connectDialog = new ProgressDialog(context);
		connectDialog.setMessage(getText(R.string.Connection_Detail_Do_Connecting));
		connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		connectDialog.setCancelable(false);
		connectDialog.show();

		// Handler(Callback) binds to the looper of the calling thread. Returning false lets
		// Handler.handleMessage run as well.
		connectionHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				CH_STAT thisChStat;
				switch (msg.arg1) {
				case 1:
					connectDialog.setMessage(getText(R.string.Connection_Detail_Connected));
					break;
				case 2:
					cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
					connectDialog.setMessage(getText(R.string.Connection_Detail_Get_Camera_Infos));
					break;
				case 3:
					connectDialog.dismiss();
					break;
				case 4:
					dataManager.setMultiCamera(false);
					ptzMenu_Save.setVisibility(View.VISIBLE);
					changeChannel(0, false);
					setRequestedOrientation(4);
					
					// Only the stream path sends message 2. In the other modes the channel table
					// is read here from the active source.
					if(cameraInfos==null) 
					{
						if (hikvision) 
							cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
						else {
							if (use_p2p) 
								cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
							else 
								cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
						}
					}
					
					thisChStat = cameraInfos[dataManager.getPlayChannel()];
					if (naviChannelName != null && thisChStat != null) 
					{
						naviChannelName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					}
					if (cameraName != null && thisChStat != null) 
					{
						// The DVR name is left off when the rotation matches the layout's own
						// orientation: landscape at 90/270 or portrait at 0/180. Otherwise it is
						// prefixed.
						int at = dataManager.getDevOrientation();
						if (dataManager.is_landscape_type()) {
							if (at == Surface.ROTATION_90 || at == Surface.ROTATION_270){
								cameraName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
						    }
					    	else {
					    		cameraName.setText(dataManager.getConnectedDVRName()+"/CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					    	}
						}
						else{
							//portrait
							if (at == Surface.ROTATION_0 || at == Surface.ROTATION_180){
								cameraName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
						    }
							else{
					    		cameraName.setText(dataManager.getConnectedDVRName()+"/CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
							}
						}
					}

					break;
				case 99:
					// arg2 carries both socket results: managerError * -100 + streamError * -1
					int managerSocketError = (msg.arg2 / -100);
					int streamSocketError = (msg.arg2 + (managerSocketError * 100)) * -1;

					connectDialog.dismiss();
					// -4 from either socket is shown as a login failure.
					if (managerSocketError == -4 || streamSocketError == -4) {
						Toast.makeText(context, getText(R.string.Connection_Detail_Fail_Login), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, getText(R.string.Connection_Detail_Fail), Toast.LENGTH_LONG).show();
					}
					finish();
					break;
				case 100:
					connectDialog.dismiss();
					Toast.makeText(context, getText(R.string.Connection_Detail_Fail_Not_Support), Toast.LENGTH_LONG)
							.show();
					finish();
					break;
				case 1001:
					String ip_str = dataManager.getP2pSocket().getTCPIP();
					int port_int = dataManager.getP2pSocket().getTCPPort();
					String tmsg = "TCP connec start ip = ";
					tmsg += ip_str;
					tmsg += "  port = ";
					tmsg += port_int;
					Toast.makeText(context, tmsg, Toast.LENGTH_LONG).show();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Always returns true. The result arrives later as a handler message.
	 */
	private boolean connect() {
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));

		new Thread() {
			public void run() {
				// This path never uses P2P, and the flag is shared through dataManager.
				use_p2p = false;
				dataManager.setUseP2p(use_p2p);
				Message msg;
				try {
					StreamSocket streamSocket = dataManager.getStreamSocket();
					int managerSocketError = dataManager.getManagerSocket().connect();
					int streamSocketError = dataManager.getStreamSocket().connect();
					if (managerSocketError == 0 && streamSocketError == 0) {
						msg = connectionHandler.obtainMessage();
						msg.arg1 = 1;
						connectionHandler.sendMessage(msg);

						sleep(500);
						msg = connectionHandler.obtainMessage();
						msg.arg1 = 2;
						connectionHandler.sendMessage(msg);

						streamSocket.getCameraInfo();
						connectDialog.dismiss();
						msg = connectionHandler.obtainMessage();
						msg.arg1 = 4;
						connectionHandler.sendMessage(msg);
					} else {
						msg = connectionHandler.obtainMessage();
						// -6 from the manager socket is reported as unsupported (100) and not as a
						// plain failure (99).
						if (managerSocketError == -6) {
							msg.arg1 = 100;
						} else {
							msg.arg1 = 99;
						}
						// The decoding in case 99 recovers both codes only while streamSocketError
						// stays between -99 and 0.
						msg.arg2 = managerSocketError * -100;
						msg.arg2 = msg.arg2 + (streamSocketError * -1);
						connectionHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					msg = connectionHandler.obtainMessage();
					msg.arg1 = 99;
					connectionHandler.sendMessage(msg);
					Log.e("PlayerActivity.class", e.getMessage());
				}
			}
		}.start();

		return true;
	}

}
