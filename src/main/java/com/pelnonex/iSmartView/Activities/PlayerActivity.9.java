package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.ManagerSocket;
import com.pelnonex.iSmartView.network.P2pSocket;
import com.pelnonex.iSmartView.network.Protocol;
import com.pelnonex.iSmartView.network.StreamSocket;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements Globals, Protocol {
	private boolean hikvision;

	private int playChannelFlag;

	private Context context;
	private DataManager dataManager;

	private Handler connectionHandler;

	private Timer timer;

	private boolean use_p2p;
	
	private int PTZ_Action;

	private CH_STAT[] cameraInfos;
	
	private ProgressDialog connectDialog;

	/**
	 * Starts the Hikvision login on a background thread and returns at once. Success is reported
	 * through connectionHandler with arg1 4, and login status -1 with arg1 99.
	 */
	private boolean connecthik() {
		// ## Hikvision Initialize Thread
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
		dataManager.setP2pSocket(new P2pSocket(thisDVRPC));

		new Thread() {
			public void run() {
				dataManager.getHikSocket().play_start();
				boolean run_thread = true;

				int stat = 0;
				while (run_thread) {
					stat = dataManager.getHikSocket().getLoginStat();
					if (stat == -1) {
						run_thread = false;
					} else if (stat == 1) {
						run_thread = false;
					} else {
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (stat == -1) {
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = 99;
					connectionHandler.sendMessage(msg);
				} else {
					// Channel count, camera info and access rights are loaded in this order before
					// the dialog closes. cameraInfos is read after getCameraInfo() so that it
					// reflects the reply.
					dataManager.getHikSocket().setMaxCameraInput();
					dataManager.getHikSocket().getCameraInfo();
					cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat(); 
					dataManager.getHikSocket().userlistaccessright();
					connectDialog.dismiss();
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = 4;
					connectionHandler.sendMessage(msg);
				}
			}
		}.start();
		return true;
	}

	/**
	 * Starts the P2P login on a background thread and returns at once. The result arrives later
	 * through connectionHandler: arg1 4 on success, 99 on failure, and 1001 before a
	 * direct-connection fallback.
	 */
	private boolean connectp2p() {
		// ## P2P Initialize Thread
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
		dataManager.setP2pSocket(new P2pSocket(thisDVRPC));

		new Thread() {
			public void run() {
				dataManager.getP2pSocket().play_start();
				boolean run_thread = true;

				int stat = 0;

				// A negative DVR port skips the login poll and sets stat to -1, so the thread goes
				// straight to the failure message with P2P turned off.
				if (dataManager.getP2pSocket().getDvrPort() < 0) {
					use_p2p = false;
					dataManager.setUseP2p(use_p2p);
					run_thread = false;
					stat = -1;
				} else {
					use_p2p= true;
					dataManager.setUseP2p(use_p2p);
					run_thread = true;
					stat = 0;
				}

				// The thread only leaves this loop on login status 1, -1 or -200, checking every
				// 50 ms. Any other value keeps it polling.
				while (run_thread) {
					stat = dataManager.getP2pSocket().getLoginStat();
					if (stat == -1 || stat == -200) {
						use_p2p = false;
						dataManager.setUseP2p(use_p2p);
						run_thread = false;
					} else if (stat == 1) {
						run_thread = false;
					} else {
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Status -200 means the P2P login gave up but the relay supplied a TCP address, so
				// this branch retries as a direct connection to that address instead of failing.
				if (stat == -200) {
					// ## Back to DirectConnect
					DVRPC thisDVRPC = dataManager.getDvrPC();
					
					String ip = dataManager.getP2pSocket().getTCPIP();
					int port = dataManager.getP2pSocket().getTCPPort();
					
					// The address must be written into the shared parameters before the sockets
					// below are rebuilt, because each new socket is constructed from thisDVRPC.
					thisDVRPC.getParam().setPort(Integer.toString(port));
					thisDVRPC.getParam().setIpaddr(ip);
					
					Message msg1 = connectionHandler.obtainMessage();
					msg1.arg1 = 1001;
					connectionHandler.sendMessage(msg1);
					dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
					dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
					dataManager.setP2pSocket(new P2pSocket(thisDVRPC));
					
					use_p2p = false;
					dataManager.setUseP2p(use_p2p);
					
					// The stream socket must be running before connect() is called on it.
					if(!dataManager.getStreamSocket().isStarted())
						dataManager.getStreamSocket().start();
					
					try {
						StreamSocket streamSocket = dataManager.getStreamSocket();
						
						int manStatus = dataManager.getManagerSocket().connect();
						int streamStatus = dataManager.getStreamSocket().connect();

						if (manStatus == 0 && streamStatus == 0) {
							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = 1;
							connectionHandler.sendMessage(msg1);

							sleep(500);

							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = 2;
							connectionHandler.sendMessage(msg1);
							
							streamSocket.getCameraInfo();
							
							connectDialog.dismiss();
							
							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = 4;
							connectionHandler.sendMessage(msg1);
						} else {
							msg1 = connectionHandler.obtainMessage();
							// Manager status -6 is reported with its own code, 100. Every other
							// failure is reported as 99.
							if(manStatus == -6)
								msg1.arg1 = 100;
							else
								msg1.arg1 = 99;
								
							// Both failure codes are packed into arg2 with the manager code in the
							// hundreds. For example, manStatus -3 and streamStatus -2 give 300 + 2
							// = 302.
							msg1.arg2 = manStatus * -100;
							msg1.arg2 += streamStatus * -1;
							
							connectionHandler.sendMessage(msg1);
						}
					} catch (Exception ex) {
						msg1 = connectionHandler.obtainMessage();
						msg1.arg1 = 99;
						connectionHandler.sendMessage(msg1);
						Log.e("PlayerActivity.class", ex.getMessage());
					}
					
				} else if (stat == -1) {
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = 99;
					connectionHandler.sendMessage(msg);
				} else {
					dataManager.getP2pSocket().setMaxCameraInput();
					dataManager.getP2pSocket().getCameraInfo();
					cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat(); 
					dataManager.getP2pSocket().userlistaccessright();
					connectDialog.dismiss();
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = 4;
					connectionHandler.sendMessage(msg);
				}
			}
		}.start();
		return true;
	}

	/**
	 * Waits one second on a separate thread, then switches the Hikvision socket to
	 * playChannelFlag. The caller is not blocked.
	 */
	private boolean play_wait() {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dataManager.getHikSocket().changeChannel(playChannelFlag, dataManager.isMultiCamera(), 0);
			}

		}.start();

		return true;
	}

	/**
	 * Sends the PTZ command selected by PTZ_Action (0 to 10). Any other value does nothing. The
	 * Hikvision calls take no channel, while the manager socket calls target the current play
	 * channel. A negative result is only logged and is not retried.
	 */
	class SendCommand extends Thread {
		@Override
		public void run() {
			super.run();

			switch (PTZ_Action) {
			case 0: { // pan left
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltLeft(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltLeft(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 1: { // tilt up
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltUp(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltUp(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 2: { // pan right
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltRight(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltRight(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 3: { // tilt down
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltDown(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltDown(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 4: { // zoom in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltZoomIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltZoomIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 5: { // zoom out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltZoomOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltZoomOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 6: { // iris in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltIrisIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltIrisIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 7: { // iris out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltIrisOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltIrisOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 8: { // focus in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltFocusIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltFocusIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 9: { // focus out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltFocusOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltFocusOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case 10: { // stop
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltStop(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltStop(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * One-shot task that shows the no-video image for a channel when no frame arrives before the
	 * timer fires.
	 */
	private final class TimeoutTimerTask extends TimerTask {

		private int cameraChannel = 0;
		private Timer timer;
		private int camera;

		public TimeoutTimerTask(int channel, Timer timer, int camera) {
			this.cameraChannel = channel;
			this.timer = timer;
			this.camera = camera;
		}

		@Override
		public void run() {
			Bitmap bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.novideo);
			// Timestamp 0 is used for the placeholder frame, which is queued on cameraChannel like
			// a real frame.
			dataManager.getDrawImages().add(new DataManagerStructure.DrawImageInfo(bit, 0L, cameraChannel));
			if (!dataManager.isMultiCamera()) {
				dataManager.setNoVideo(true);
			} else {
				// In multi-camera view the slot follows camera modulo 4, with remainder 0 mapping
				// to the fourth slot. For example, camera 5 goes to slot 1 and camera 8 to slot 4.
				// A negative camera gives a negative remainder, so no slot is flagged.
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
				default:
					break;
				}
			}

			// Cancelling the owning timer stops every task scheduled on it, not only this one.
			// This keeps the placeholder from being queued again.
			this.timer.cancel();
			this.timer = null;
		}

	}

}
