/*
 * Connects to a DVR over a peer-to-peer link and turns its video into bitmaps for display.
 * P2pStreamThread takes the shared frame queues, clears them, starts DecoderThread and opens the
 * connection. Native code then pushes live frames through jnicallback and playback frames through
 * jnipbcallback into separate queues. DecoderThread decodes whichever queue search_mode selects
 * into the shared draw-image queue. Login state, calendar data and the decoder's run flag are
 * static so the static callbacks can set them. getAllChannelConfigData fills the CH_STAT array
 * that the PTZ and preset commands check before they send a hex-text request.
 */
package com.pelnonex.iSmartView.network;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.Utilities;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class P2pSocket implements Protocol, ProtocolDefine, Globals {
	private DataManager dataManager = DataManager.getInstance();

	private final static String CLASS_NAME = "P2pSocket.class";

	private String MyIP;
	/**
	 * Scratch buffer; getAllChannelConfigData replaces it with the bytes of each table-0 value, so
	 * its initial size does not limit that parsing.
	 */
	private byte[] recvData = new byte[SOCKET_BUFFER_SIZE];

	/**
	 * Set to 1 by play_start and to 0 by play_stop; get_is_playback exposes it.
	 */
	private int is_playback = 0;

	/**
	 * Requested playback date and time, set through the setters and sent in order by
	 * sendPlaybackDate; check_playback_time also overwrites them.
	 */
	private int mYear, mMonth, mDay, mHour, mMinute;
	/**
	 * Time stamp of the last decoded playback frame, kept by playback_playtime.
	 */
	private int mplayyear, mplaymonth, mplayday, mplayhour, mplayminute, mplaysecond;
	private boolean changeDateTime = false;
	private boolean first_playstop, is_playstop; // player control
	private boolean time_update = false;
	private boolean msg_update = false;
	public final static int LOGIN_STAT_FAILED = -1;
	public final static int LOGIN_STAT_INITIAL = 0;
	public final static int LOGIN_STAT_LOGIN = 1;

	/**
	 * Static because jnistat writes it from native code; a negative value also stops the decoder
	 * loop.
	 */
	static int login_state = 0; /* -1: failed, 0: initial, 1: login */
	/**
	 * Run flag of the DecoderThread loop: set true in P2pStreamThread.run and cleared by
	 * disconnection or a negative login state.
	 */
	static boolean rundecoderthread = false;

	/**
	 * Handshake between monthlycallback, which sets it to 1, and sendCalendarData, which resets it
	 * to 0 and polls it.
	 */
	static int calendar_recv = 0;
	static MONTHLY_DATA month_data;

	private DAYT_2 timetable;

	int before_channel = -1;

	private boolean calendar_wait = false;

	private DVRPC dvrPC;

	/**
	 * Drains one of two static frame queues, chosen on each pass by search_mode, decodes each
	 * frame into a new RGB_565 bitmap and queues it for drawing. When the chosen queue is empty or
	 * a poll returns null it sleeps 10 ms and tries again, so the loop busy-waits rather than
	 * blocking. A frame is dropped when the draw queue already holds 10 images; a full draw queue
	 * therefore does not slow the decoder down.
	 */
	class DecoderThread extends Thread {
		private DataManagerStructure.EncodeDataInfoP2P encodeData;
		private DataManagerStructure.EncodeDataInfoP2PPb encodeDataPb;

		@Override
		public void run() {
			frameDecoder.openDecoder();
			
			while (rundecoderthread) {
				if (search_mode) {
					// Playback branch, fed by jnipbcallback.
					if (encodeDataInfosP2PPb.size() <= 0) {
						try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					try {
						encodeDataPb = encodeDataInfosP2PPb.poll();
						if (encodeDataPb == null) {
							try {
								sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} catch (NoSuchElementException e) {
						try {
							sleep(10);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						// The queue is emptied after a failed poll, so any frames still in it are
						// discarded.
						encodeDataInfosP2PPb.clear();
						continue;
					}
					
					FrameHeader.FRAME_INFO_2 fh = encodeDataPb.getHeader();
					byte[] frameBytes = encodeDataPb.getData();

					// after a play/pause change, wait for the first frame with id 0
					if (first_decoding == true) {
						if (fh.getframeframeid() == 0)
							first_decoding = false;
						else {
							continue;
						}
					}

					Bitmap mBitmap = Bitmap.createBitmap(fh.getframewidth(), fh.getframeheight(), Bitmap.Config.RGB_565);

					// The channel passed to the decoder is taken modulo 4, so channels 1 and 5
					// both map to decoder slot 1.
					frameDecoder.decodeFrame(frameBytes, mBitmap, fh.getframewidth(), fh.getframeheight(), fh.getframewidth(), fh.getframeheight(), fh.getframechannel() % 4, fh.get_codec_id(), fh.getframeframeid());

					// Records the frame's time stamp; a changed second sets time_update for
					// readers of get_timeupdate.
					playback_playtime(fh.getyear(), fh.getmonth(), fh.getday(), fh.gethour(), fh.getminute(), fh.getmsec());
					if (drawImageInfos.size() < 10) {
						drawImageInfos.offer(new DataManagerStructure.DrawImageInfo(mBitmap, 0L, fh.getframechannel()));
					}

				} else {
					// Live branch, fed by jnicallback; its frames carry their own time stamp into
					// the draw queue, where playback frames carry 0.
					if (encodeDataInfosP2P.size() <= 0) {
						try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					try {
						encodeData = encodeDataInfosP2P.poll();
						if (encodeData == null) {
							try {
								sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} catch (NoSuchElementException e) {
						try {
							sleep(10);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						encodeDataInfosP2P.clear();
						continue;
					}

					FrameHeader.VIDEO_FRAME_HDR fh = encodeData.getHeader();
					byte[] frameBytes = encodeData.getData();
					Bitmap mBitmap = Bitmap.createBitmap(fh.getWidth(), fh.getHeight(), Bitmap.Config.RGB_565);

					frameDecoder.decodeFrame(frameBytes, mBitmap, fh.getWidth(), fh.getHeight(), fh.getWidth(), fh.getHeight(), fh.getMembers().getChid() % 4, fh.getCodecId(), fh.getMembers().getVop());

					if (drawImageInfos.size() < 10) {
						drawImageInfos.offer(new DataManagerStructure.DrawImageInfo(mBitmap, fh.getMembers().getTimeStamp(), fh.getMembers().getChid()));
					}
				}
			}
		}
	}

	/**
	 * Shares the caller's DVRPC, so the hardware spec and channel table it already holds are used
	 * as they are.
	 */
	public P2pSocket(DVRPC thisDvrPC) {
		dvrPC = thisDvrPC;
	}

	/**
	 * Builds a fresh DVRPC holding only the connection parameters; its channel table stays empty
	 * until getCameraInfo runs.
	 */
	public P2pSocket(String ip, String port, String id, String passwd) {
		dvrPC = new DVRPC();

		dvrPC.getParam().setIpaddr(ip);
		dvrPC.getParam().setPort(port);
		dvrPC.getParam().setUserid(id);
		dvrPC.getParam().setPasswd(passwd);
	}

	public int get_is_playback() {
		return is_playback;
	}

	public void set_year(int year){
		mYear = year;
	}

	public void set_month(int month){
		mMonth = month;
	}

	public void set_day(int day){
		mDay = day;
	}

	public void set_hour(int hour){
		mHour = hour;
	}

	public void set_minute(int minute){
		mMinute = minute;
	}

	/**
	 * Passing true also resets before_channel to -1.
	 */
	public void set_chagetiem(boolean change){
		changeDateTime = change;
		if(change == true) {
			before_channel = -1;
		}
	}

	public void set_timeupdate(boolean update){
		time_update = update;
	}

	public int get_year(){
		return mYear;
	}

	public int get_month(){
		return mMonth;
	}

	public int get_day(){
		return mDay;
	}

	public int get_hour(){
		return mHour;
	}

	public int get_minute(){
		return mMinute;
	}

	public int get_playyear(){
		return mplayyear;
	}

	public int get_playmonth(){
		return mplaymonth;
	}

	public int get_playday(){
		return mplayday;
	}

	public int get_playhour(){
		return mplayhour;
	}

	public int get_playminute(){
		return mplayminute;
	}

	public int get_playsecond(){
		return mplaysecond;
	}

	public boolean get_timeupdate(){
		return time_update;
	}

	public boolean get_msgupdate(){
		return msg_update;
	}

	public void set_msgupdate(boolean update){
		msg_update = update;
	}

	/**
	 * Setting first_decoding first makes DecoderThread drop playback frames until one with frame
	 * id 0 arrives, so decoding restarts cleanly after the pause or play request.
	 */
	public void set_playstop(boolean playstop){
		first_decoding = true;
		if(playstop){
			p2pConnection.PBPause();
		} else {
			p2pConnection.PBPlay();
		}
	}

	/**
	 * Intentionally empty.
	 */
	public void set_playstop_delay(){
	}

	/**
	 * Turns search mode on in the DVRPC only when the connection reports access right 1; the
	 * return value is 0 on both paths.
	 */
	public int userlistaccessright(){
		if(p2pConnection.getAccessRight() == 1){
			dvrPC.set_serch_mode(true);
		} else {
			dvrPC.set_serch_mode(false);
		}

		return 0;
	}

	public DVRPC getDvrPC() {
		return dvrPC;
	}

	/**
	 * Stops the decoder loop and the connection but leaves P2pStreamThread running until play_stop
	 * clears its run flag.
	 */
	public void disconnection(){
		m_alive = false;
		p2pConnection.disconnect();
		rundecoderthread = false;
	}

	private boolean m_alive = false;

	public boolean get_alive(){
		return m_alive;
	}
	
	/**
	 * false selects the playback queue in DecoderThread and true the live queue.
	 */
	public void set_mode(boolean live){
		search_mode = !live;
	}

	// Header layout: magic prefix, 24 hex digits of version info, then optional 3 x 8 hex digits.
	private int getMagicCode(DVRPC obj, byte[] buf, int len) {
		// Returns -1 when len is shorter than the prefix, -2 for a "DVROEM" prefix, -3 for any
		// other unknown prefix, and -4 when building the hardware spec fails. Returns 0 for an
		// older kernel and 1 otherwise. The 24 hex characters are read as eight two-digit values
		// for the kernel and driver versions, then eight digits as video rights.
		String recvDataPrefix = null;
		int[] n = new int[15];
		recvDataPrefix = new String(ByteUtil.divideByteArray(buf, 0, 19));
		
		if (len < "DVRVERSIONMAGICCODE".length()) {
			Log.e(CLASS_NAME, "getMagicCode return -1");
			return -1;
		}
		
		if (recvDataPrefix.startsWith("DVROEM")) {
			return -2;
		}

		if (recvDataPrefix.startsWith("DVRVERSIONMAGICCODE")) {
			dvrPC.setOem_id(0);
			len -= "DVRVERSIONMAGICCODE".length();

			String hexInfo = new String(ByteUtil.divideByteArray(buf, 19, 24));
			for (int j = 0; j < 8; j++) {
				String numString = hexInfo.substring(j*2, (j+1)*2);
				n[j] = Integer.parseInt(numString, 16);
			}

			String numString = hexInfo.substring(16, 24);
			// Parsing through long lets eight hex digits above 7fffffff fit; the cast keeps the
			// low 32 bits, so ffffffff becomes -1.
			n[8] = (int)Long.parseLong(numString, 16);
			len -= 24;

			if (len > 0) {
				int j = 0;
				String hexInfoExt = new String(ByteUtil.divideByteArray(buf, 19 + 24, len));
				for ( j = 0; j < 3; j++) {
					numString = hexInfoExt.substring(j*8, (j+1)*8);
					n[j+9] = Utilities.HexNumbericStringToInteger(numString);
				}
				len -= j * 8;
			}
			else {
				// Defaults used when the three extension fields are absent; with 0xff000000 in
				// n[11] a newer kernel falls through to streaming protocol 1.
				n[9] = 0xffff;
				n[10] = 0;
				n[11] = 0xff000000;
			}
			dvrPC.getVer_kernel().setMajor(n[0]);
			dvrPC.getVer_kernel().setMinor(n[1]);
			dvrPC.getVer_kernel().setPatch(n[2]);
			dvrPC.getVer_kernel().setExt(n[3]);
			dvrPC.getVer_driver().setMajor(n[4]);
			dvrPC.getVer_driver().setMinor(n[5]);
			dvrPC.getVer_driver().setPatch(n[6]);
			dvrPC.getVer_driver().setExt(n[7]);
			dvrPC.setVideo_rights(n[8]);
			dvrPC.setAudio_rights(n[9]);

			// Kernel ext 0 with a version below 3.5 keeps streaming protocol 0 and derives the
			// hardware spec from n[10]; any other kernel picks protocol 2 or 1 from n[11].
			if (dvrPC.getVer_kernel().getExt() == 0 &&
					versionCmp(dvrPC.getVer_kernel(), "<",3, 5))
			{
				dvrPC.setStreaming_protocol(0);
				if (ProtocolUtils.makeHWSpec(n[10], dvrPC.getHwspec()) < 0) {
					Log.e(CLASS_NAME, "getMagicCode return -4");
					return -4;
				}
				return 0;
			} 
			else  {
				if (n[11] == 0xff020000)
					dvrPC.setStreaming_protocol(2);
				else
					dvrPC.setStreaming_protocol(1);
			}
			return 1;
		}
		else {
			Log.e(CLASS_NAME, "getMagicCode return -3");
			return -3;
		}	
	}
	
	public 	void setMaxCameraInput(){
		dvrPC.getHwspec().setMaxCameraInput(p2pConnection.getMaxCameraInput());
	}

	/**
	 * Demands at least 32 bytes but reads only the first 20 characters, as ten two-digit hex
	 * fields in the fixed order board id, camera, video, audio, sensor and alarm counts, live
	 * board type, TV outputs, features, reserved. The model name is then looked up from the board
	 * id.
	 */
	private int getMagicCodeExt(DVRPC obj, byte[] buf, int len) {
		int[] n = new int[10];

		if (len < 32) {
			Log.e(CLASS_NAME, "getMagicCodeExt return -1");
			return -1;
		}

		String strBuf = new String(buf);
		for (int j = 0; j < 10; j++)
			n[j] = Integer.parseInt(strBuf.substring(j*2, (j+1)*2), 16);
		obj.getHwspec().setBoardId(n[0]);
		obj.getHwspec().setMaxCameraInput(n[1]);
		obj.getHwspec().setMaxVideoInput(n[2]);
		obj.getHwspec().setMaxAudioInput(n[3]);
		obj.getHwspec().setMaxSensorInput(n[4]);
		obj.getHwspec().setMaxAlarmOutput(n[5]);
		obj.getHwspec().setLiveBoardType(n[6]);
		obj.getHwspec().setMaxTVOutput(n[7]);
		obj.getHwspec().setFeatures(n[8]);
		obj.getHwspec().setReserved(n[9]);

		obj.getHwspec().setModel_name(ProtocolUtils.getModelName(obj.getHwspec().getBoardId()));

		return 0;
	}

	public int setPanTiltLeft(int ch, int speed) {
		return sendPTZCommand(PTZ_LEFT, ch, speed);
	}

	public int setPanTiltRight(int ch, int speed) {
		return sendPTZCommand(PTZ_RIGHT, ch, speed);
	}

	public int setPanTiltUp(int ch, int speed) {
		return sendPTZCommand(PTZ_UP, ch, speed);
	}

	public int setPanTiltDown(int ch, int speed) {
		return sendPTZCommand(PTZ_DOWN, ch, speed);
	}
	
	public int setPanTiltLeftUp(int ch, int speed) {
		return sendPTZCommand(PTZ_LEFT_UP, ch, speed);
	}

	public int setPanTiltLeftDown(int ch, int speed) {
		return sendPTZCommand(PTZ_LEFT_DOWN, ch, speed);
	}
	public int setPanTiltRightUp(int ch, int speed) {
		return sendPTZCommand(PTZ_RIGHT_UP, ch, speed);
	}

	public int setPanTiltRightDown(int ch, int speed) {
		return sendPTZCommand(PTZ_RIGHT_DOWN, ch, speed);
	}

	public int setPanTiltZoomIn(int ch, int speed) {
		return sendPTZCommand(PTZ_ZOOM_IN, ch, speed);
	}

	public int setPanTiltZoomOut(int ch, int speed) {
		return sendPTZCommand(PTZ_ZOOM_OUT, ch, speed);
	}

	public int setPanTiltIrisIn(int ch, int speed) {
		return sendPTZCommand(PTZ_IRIS_IN, ch, speed);
	}

	public int setPanTiltIrisOut(int ch, int speed) {
		return sendPTZCommand(PTZ_IRIS_OUT, ch, speed);
	}

	public int setPanTiltFocusIn(int ch, int speed) {
		return sendPTZCommand(39, ch, speed);
	}

	public int setPanTiltFocusOut(int ch, int speed) {
		return sendPTZCommand(40, ch, speed);
	}

	public int setPanTiltAutoOn(int ch, int speed) {
		return sendPTZCommand(PTZ_AUTO_ON, ch, speed);
	}

	public int setPanTiltAutoOff(int ch, int speed) {
		return sendPTZCommand(PTZ_AUTO_OFF, ch, speed);
	}

	public int setPanTiltStop(int ch, int speed) {
		return sendPTZCommand(PTZ_STOP, ch, speed);
	}
	
	public int getLoginStat() {
		return login_state;
	}

	/**
	 * The channel and preset are remembered so that setTourStop can reuse them.
	 */
	public int setPresetStart(int ch, int preset) {
		thisPreset = preset;
		thisPresetChannel = ch;
		return sendPresetCommand(PTZ_PRESET, preset, ch);
	}
	
	public int setTourStart(int ch, int preset) {
		thisPreset = preset;
		thisPresetChannel = ch;
		return sendPresetCommand(PTZ_TOUR, preset, ch);
	}
	
	/**
	 * Last channel and preset passed to setPresetStart or setTourStart; both start at 0.
	 */
	private int thisPreset = 0;
	private int thisPresetChannel = 0;

	public int setTourStop() {
		return sendPresetCommand(PTZ_TOUR_STOP, thisPreset, thisPresetChannel);
	}

	/**
	 * Synchronized on this so that concurrent PTZ requests are built and sent one at a time.
	 * Returns -1 without a DVRPC or when the request fails, -3 for a channel beyond the camera
	 * count, and -4 unless the channel has both video and PTZ enabled. The request is the hex text
	 * "18" followed by type, channel and speed, each in hex padded with '0' by String2PadString to
	 * width 8, and a trailing NUL.
	 */
	int sendPTZCommand(int type, int ch, int speed) {
		synchronized (this){
			if (dvrPC == null){
				Log.e(CLASS_NAME, "sendPTZCommand return -1");
				return -1;
			}
	
			if (ch >= dvrPC.getHwspec().getMaxCameraInput()){
				Log.e(CLASS_NAME, "sendPTZCommand return -3");
				return -3;
			}
	
			CH_STAT thisState = dvrPC.getCh_stat()[ch];
			if ((thisState.getFlags() & CS_VIDEO_ENABLED) == 0 || (thisState.getFlags() & CS_PTZ_ENABLED) == 0){
				Log.e(CLASS_NAME, "sendPTZCommand return -4");
				return -4;
			}
	
			String sendText = Integer.toHexString(24)
					+ Utilities.String2PadString(Integer.toHexString(type), '0', 8, 0)
					+ Utilities.String2PadString(Integer.toHexString(ch), '0', 8, 0)
					+ Utilities.String2PadString(Integer.toHexString(speed), '0', 8, 0)
					+ (char)0;
	
			if (p2pConnection.dvrPCRequest(sendText) < 0) {
				Log.e(CLASS_NAME, "sendPTZCommand return -1 (down)");
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Checks the same limits as sendPTZCommand, and the channel must also have presets enabled.
	 * Preset and tour commands add the preset to their base: for example preset 3 with PTZ_PRESET
	 * sends 30004, hex 7534. A tour stop sends its base unchanged. The request starts with hex
	 * "17" and is not synchronized.
	 */
	int sendPresetCommand(int type, int preset, int ch) {
		int cmd;
		
		if (type == PTZ_PRESET)
			cmd = 30001;
		else if (type == PTZ_TOUR)
			cmd = 32001;
		else if (type == PTZ_TOUR_STOP)
			cmd = 34000;
		else
			cmd = 0;
		
		if (dvrPC == null) {
			Log.e(CLASS_NAME, "sendPresetCommand return -1");
			return -1;
		}

		if (ch >= dvrPC.getHwspec().getMaxCameraInput()) {
			Log.e(CLASS_NAME, "sendPresetCommand return -3");
			return -3;
		}

		CH_STAT thisState = dvrPC.getCh_stat()[ch];
		if ((thisState.getFlags() & CS_VIDEO_ENABLED) == 0
				|| (thisState.getFlags() & CS_PTZ_ENABLED) == 0
				|| (thisState.getFlags() & CS_PTZ_PRESET) == 0) {
			Log.e(CLASS_NAME, "sendPresetCommand return -4");
			return -4;
		}

		String sendText = Integer.toHexString(23)
				+ Utilities.String2PadString((cmd == 34000) ? Integer.toHexString(cmd)
						: Integer.toHexString(cmd+preset), '0', 8, 0)
				+ Utilities.String2PadString(Integer.toHexString(ch), '0', 8, 0)
				+ (char)0;

		if (p2pConnection.dvrPCRequest(sendText) < 0) {
			Log.e(CLASS_NAME, "sendPresetCommand return -1 (down)");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Packs major and minor into one number as major shifted left 16 bits plus minor. For example,
	 * kernel 3.4 gives 196612, which is below 196613 for 3.5, so "<" returns true. An unknown
	 * operator string returns false.
	 */
	private boolean versionCmp(VERSION_INFO target, String op, int major, int minor) {
		long kernelVer = (long)((target.getMajor() << 16) | target.getMinor());
		long defineVer = (long)((major << 16) | minor);

		if(op.compareTo("<") == 0 ) {
			if(kernelVer < defineVer)
				return true;
		} else if(op.compareTo(">") == 0) {
			if(kernelVer > defineVer) {
				return true;
			}
		} else if(op.compareTo("==") == 0) {
			if(kernelVer == defineVer) {
				return true;
			}
		} else if(op.compareTo(">=") == 0) {
			if(kernelVer >= defineVer) {
				return true;
			}
		} else if(op.compareTo("<=") == 0) {
			if(kernelVer <= defineVer) {
				return true;
			}
		} else if(op.compareTo("!=") == 0) {
			if(kernelVer != defineVer) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the stream thread's run flag so its idle loop ends, then drops the reference so the
	 * next play_start builds a new thread.
	 */
	public int play_stop(){
		is_playback = 0;
		if(p2pthread != null){
			p2pthread.threadStop();
			p2pthread = null;
		}
		
		return 0;
	}

	/**
	 * Resets login_state so getLoginStat reads initial until jnistat reports a result. Reuses an
	 * existing stream thread only while play_stop has not cleared it.
	 */
	public int play_start(){
		is_playback = 1;
		login_state = 0;
		if(p2pthread == null){
			p2pthread = new P2pStreamThread(dvrPC);
		}

		p2pthread.threadStart();

		return 0;
	}
	
	public boolean isStarted() {
		return (p2pthread == null) ? false : p2pthread.isThreadStarted(); 
	}

	/**
	 * Clears the playback queue before calling realtime(0); realtime_start clears the live queue
	 * before realtime(1).
	 */
	public void realtime_stop() {
		if (encodeDataInfosP2PPb != null) {
			encodeDataInfosP2PPb.clear();
		}
		
		p2pConnection.realtime(0);
	}

	public void realtime_start() {
		if (encodeDataInfosP2P != null) {
			encodeDataInfosP2P.clear();
		}
		
		p2pConnection.realtime(1);
	}

	/**
	 * In full mode ch is passed on as the flag value itself; otherwise it becomes a one-bit mask,
	 * so channel 2 becomes 4.
	 */
	public int changeChannel(int ch, boolean fullmode, int division_id) {
		int chflags;
		if(fullmode == true){
			chflags = ch;
		} else {
			chflags = (1<<ch);
		}
		p2pConnection.selectchannel(chflags, division_id);
		return 0; 
	}
	
	public int changeChannelFlags(int flags) {
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setVideoChFlags(flags);
		return 0;
	}

	/**
	 * Sends monthly, then daily, then time data built from the values stored by set_year through
	 * set_minute.
	 */
	public int sendPlaybackDate() {
		p2pConnection.getMonthlyData(mYear, mMonth);
		p2pConnection.getDailyData(mYear, mMonth, mDay);
		p2pConnection.MoveTo(mHour, mMinute);
		return 0;
	}

	/**
	 * Counting from 100 with a check before each 100 ms sleep, it gives up after 101 sleeps (about
	 * 10.1 s) or on interruption, returning -1. On success day[0..30] gets 1 for each day that
	 * month_data reports, so day needs at least 31 entries.
	 */
	public int sendCalendarData(int year, int month, int[] day) {
		int count = 100;
		calendar_recv = 0;
		p2pConnection.getMonthlyData(year, month);

		// wait until monthlycallback has delivered the data, at most about 10 s
		while (true) {
			if (calendar_recv == 1) {
				break;
			}
			if (count-- < 0) {
				return -1;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}

		//query result
		for (int i = 0; i<31; i++) {
			if(month_data.search_day(i+1) == true){
				day[i] = 1;
			} else {
				day[i] = 0;
			}
		}

		return 0;
	}

	// Called from native code.
	private static void jnistat(int stat){
		login_state = stat;
		if(login_state < 0){
			rundecoderthread = false;
		}
	}

	// Called from native code with a live video frame.
	private static void jnicallback(byte[] frame){
		// The header is parsed from the start of the frame, and its length field says how many
		// payload bytes follow it. Until P2pStreamThread.run assigns the queue it is null, and the
		// exception from offer is caught here, so such frames are lost.
		FrameHeader.VIDEO_FRAME_HDR fh = new FrameHeader.VIDEO_FRAME_HDR(frame);
		byte[] frameBuf = new byte[fh.getMembers().getLength()];
		byte[] encImageRawData = ByteUtil.divideByteArray(frame, FrameHeader.VIDEO_FRAME_HDR.getSize(), fh.getMembers().getLength());
		try {
			encodeDataInfosP2P.offer(new DataManagerStructure.EncodeDataInfoP2P(fh, encImageRawData));
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	// Called from native code with a playback video frame.
	private static void jnipbcallback(byte[] frame){
		FrameHeader.FRAME_INFO_2 fh = new FrameHeader.FRAME_INFO_2(frame);
		byte[] frameBuf = new byte[fh.getframelength()];
		byte[] encImageRawData = ByteUtil.divideByteArray(frame, FrameHeader.FRAME_INFO_2.getSize(), fh.getframelength());
		try {
			encodeDataInfosP2PPb.offer(new DataManagerStructure.EncodeDataInfoP2PPb(fh, encImageRawData));
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Replaces month_data before raising the flag, so sendCalendarData reads the new data once it
	 * sees calendar_recv == 1.
	 */
	private static void monthlycallback(byte[] data) {
		month_data = new MONTHLY_DATA(data);
		calendar_recv = 1;
	}

	public long get_tick_count() {
		// Milliseconds since boot, counting deep sleep.
		return SystemClock.elapsedRealtime();
	}

	/**
	 * A line that sorts after "chid" is pushed back onto pendingText and false is returned. For
	 * example "num_preset=2" starts with 'n', which is above 'c', so it is returned to the
	 * caller's loop. "1=Home" starts with '1', below 'c', and is accepted as a preset entry.
	 */
	private boolean checkNextLine(String checkLine) {
		boolean lastRow = true;
		if (checkLine.compareTo("chid") > 0) {
			pendingText = checkLine + '\n' + pendingText;
			lastRow = false;
		}
		return lastRow;
	}

	/**
	 * Allocates a fresh channel array with null entries, then loads tables 0 to 3 in order: flags,
	 * names, presets, tours. The return codes of those loads are not checked.
	 */
	public int getCameraInfo() {

		if (dvrPC == null)
			return -1;

		dvrPC.setCh_stat(new CH_STAT[dvrPC.getHwspec().getMaxCameraInput()]);

		getAllChannelConfigData(0);

		getAllChannelConfigData(1);

		getAllChannelConfigData(2);

		getAllChannelConfigData(3);

		return 0;
	}

	/**
	 * Returns 1 only when the configured port parses to 0; text that is not a number throws
	 * NumberFormatException.
	 */
	public int getDvrPort() {
		if (dvrPC == null)
			return -1;
		
		if(Integer.parseInt(dvrPC.getParam().getPort()) == 0)
			return 1;
		else
			return -1;
	}

	/**
	 * Text of the table being parsed, consumed line by line by splitLine and splitKey; it becomes
	 * null after the final line, which has no trailing newline.
	 */
	private String pendingText=null;
	private String key = null;

	private String value=null;

	/**
	 * Returns the text before the first newline and keeps the rest. A final line without a newline
	 * is returned whole and pendingText becomes null. Returns null when the text is empty.
	 */
	private String splitLine() {
		int idx;

		if (pendingText.length() <= 0)
			// if pendingText is empty
			return null;

		if ((idx = pendingText.indexOf('\n')) == -1) {
			String s = pendingText;
			pendingText = null;
			return s;
		}
		else if (idx != -1){
			String s = pendingText.substring(0, idx);
			pendingText = pendingText.substring(idx+1, pendingText.length());
			return s;
		}

		return null;
	}

	/**
	 * Splits the next line at its first '=' into key and value, so "3=IIOIOI" gives key "3" and
	 * value "IIOIOI". Returns -2 when the line has no '=', which ends the caller's loop.
	 */
	private int splitKey() {
		if (pendingText.length() <= 0)
			return -1;

		int idx;
		String line = splitLine();
		if ((idx = line.indexOf('=')) < 0)
			return -2;

		key = line.substring(0, idx);
		value = line.substring(idx+1, line.length());

		return 0;
	}

	private boolean search_mode = false;
	private P2pStreamThread p2pthread;

	/**
	 * Loads one "key=value" table from the connection into the channel array, creating missing
	 * entries. An out-of-range channel id stops the load with -4, -6, -7 or -9 for tables 0 to 3.
	 */
	public int getAllChannelConfigData(int table) {	
		if (dvrPC == null)
			return -1;

		if (table == 0) {
			pendingText = p2pConnection.appsdata(table);
			while ((pendingText != null) && (pendingText.length() > 0)
					&& (splitKey() >= 0)) {
				int chid = Integer.parseInt(key);

				if (chid >= dvrPC.getHwspec().getMaxCameraInput() || chid < 0){
					return -4;
				}

				CH_STAT ch_stat = dvrPC.getCh_stat()[chid];
				if (ch_stat == null) {
					dvrPC.getCh_stat()[chid] = new CH_STAT();
					ch_stat = dvrPC.getCh_stat()[chid];
				}

				int pos = 0;

				recvData = value.getBytes();
				ch_stat.setChid(chid);

				// Table 0: the six characters of the value map in order to video, PTZ, preset,
				// tour, auto and diagonal; 'I' sets the bit. Bits are only added here, never
				// cleared.
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_VIDEO_ENABLED);
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_PTZ_ENABLED);
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_PTZ_PRESET);
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_PTZ_TOUR);
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_PTZ_AUTO);
				if (recvData[pos++] == 'I')
					ch_stat.setFlags(ch_stat.getFlags() | CS_PTZ_DIAGONAL);
			}
		} 
		else if (table == 1) {
			pendingText = p2pConnection.appsdata(table);
			while ((pendingText != null) && (pendingText.length() > 0)
					&& (splitKey() >= 0)) {
				int chid = Integer.parseInt(key);
				if (chid >= dvrPC.getHwspec().getMaxCameraInput() || chid < 0){
					return -6;
				}	

				CH_STAT ch_stat = dvrPC.getCh_stat()[chid];
				if (ch_stat == null) {
					dvrPC.getCh_stat()[chid] = new CH_STAT();
					ch_stat = dvrPC.getCh_stat()[chid];
				}

				// Table 1: the value is stored as the channel's name.
				ch_stat.setName(value);
			}
		} 
		else if (table == 2) {	
			String name;
			String line;
			String id;

			// Entries made before any chid line are applied to channel 0.
			CH_STAT ch_stat=dvrPC.getCh_stat()[0];
			PRESET_ID[] presetID = null;
			int i = 0;

			pendingText = p2pConnection.appsdata(table);
			while ((pendingText != null) && (pendingText.length() > 0)
					&& (splitKey() >= 0)) {
				if (key.equalsIgnoreCase("chid")) {
					int chid = Integer.parseInt(value);
					if (chid >= dvrPC.getHwspec().getMaxCameraInput() || chid < 0) {
						return -7;
					}
					if (dvrPC.getCh_stat()[chid] == null) {
						dvrPC.getCh_stat()[chid] = new CH_STAT();
						ch_stat = dvrPC.getCh_stat()[chid];
					} else {
						ch_stat = dvrPC.getCh_stat()[chid];
					}
					ch_stat.setPreset_list(null);
					ch_stat.setN_preset(0);
				} else if (key.equalsIgnoreCase("num_preset")) {
					ch_stat.setN_preset(Integer.parseInt(value));
					if (ch_stat.getN_preset() > 0) {
						presetID = new PRESET_ID[ch_stat.getN_preset()];
						ch_stat.setPreset_list(presetID);

						for(int j=0;j<ch_stat.getN_preset();j++) {
							presetID[j] = new PRESET_ID();

							if (presetID[j] == null)
								return -8;

							line = splitLine();
							if (line != null) {
								if (checkNextLine(line)) {
									name = Utilities.getCharacterRight(line, "=");
									id = Utilities.getCharacterLeft(line,"=");
									presetID[j].setName((name != null) ? name : "(null)");
									presetID[j].setId(Integer.parseInt(id));
								}
							}
						}
					}
				} else {
					// Any other key is taken as an id=name pair and written from index i. i is
					// never reset for a new chid, and the loop stops once the current array is
					// missing or full.
					if (presetID != null && i < presetID.length) {
						presetID[i].setId(Integer.parseInt(key));
						presetID[i].setName(value);
						i++;
					} else
						break;
				}
			}
		}
		else if (table == 3) {
			String name;
			String line;
			String id;

			// Table 3 follows the same layout as table 2, with num_tour and the tour list.
			CH_STAT ch_stat=dvrPC.getCh_stat()[0];
			PRESET_ID[] ptourID = null;
			int i = 0;

			pendingText = p2pConnection.appsdata(table);
			while ((pendingText != null) && (pendingText.length() > 0)
					&& (splitKey() >= 0)) {
				if (key.equalsIgnoreCase("chid")) {
					int chid = Integer.parseInt(value);
					if (chid >= dvrPC.getHwspec().getMaxCameraInput() || chid < 0) {
						return -9;
					}
					if (dvrPC.getCh_stat()[chid] == null) {
						dvrPC.getCh_stat()[chid] = new CH_STAT();
						ch_stat = dvrPC.getCh_stat()[chid];
					} else {
						ch_stat = dvrPC.getCh_stat()[chid];
					}
					ch_stat.setPtour_list(null);
					ch_stat.setN_tour(0);
				} else if (key.equalsIgnoreCase("num_tour")) {
					ch_stat.setN_tour(Integer.parseInt(value));
					if (ch_stat.getN_tour() > 0) {
						ptourID = new PRESET_ID[ch_stat.getN_tour()];
						ch_stat.setPtour_list(ptourID);

						for(int j=0;j<ch_stat.getN_tour();j++){
							ptourID[j] = new PRESET_ID();

							if(ptourID[j] == null)
								return -10;

							line = splitLine();
							if (line != null) {
								if (checkNextLine(line)) {
									name = Utilities.getCharacterRight(line, "=");
									id = Utilities.getCharacterLeft(line, "=");
									ptourID[j].setName((name != null)?name:"(null)");
									ptourID[j].setId(Integer.parseInt(id));
								}
							}
						}
					}
				} else {
					if (ptourID != null && i < ptourID.length) {
						ptourID[i].setId(Integer.parseInt(key));
						ptourID[i].setName(value);
						i++;
					} else
						break;
				}
			}
		}	
		return 0;
	}

	/**
	 * Returns 0 when the given time equals the stored request; otherwise it stores the new time
	 * and returns 1.
	 */
	private int check_playback_time(int y, int m, int d, int h, int mi){
		if((mYear == y) && (mMonth == m) && (mDay == d) && (mHour == h) && (mMinute == mi)){
			return 0;
		} else {
			mYear = y;
			mMonth = m;
			mDay = d;
			mHour = h;
			mMinute = mi;

			return 1;
		}
	}

	/**
	 * The same check for the playback clock, down to the second; a change also raises time_update.
	 */
	private int playback_playtime(int y, int m, int d, int h, int mi, int s){
		if((mplayyear == y) && (mplaymonth == m) && (mplayday == d) && (mplayhour == h) && (mplayminute == mi) && (mplaysecond == s)){
			return 0;
		} else {
			mplayyear = y;
			mplaymonth = m;
			mplayday = d;
			mplayhour = h;
			mplayminute = mi;
			mplaysecond = s;

			time_update = true;

			return 1;
		}
	}

	public String getTCPIP() {
		return p2pConnection.getTCPIP();
	}

	public int getTCPPort() {
		return p2pConnection.getTCPPort();
	}

	/**
	 * Shared draw queue from DataManager that DecoderThread fills.
	 */
	private Queue<DataManagerStructure.DrawImageInfo> drawImageInfos = DataManager.getInstance().getDrawImages();

	/**
	 * Created but not started here; P2pStreamThread.run starts a new one when this one is not
	 * alive.
	 */
	DecoderThread decoderthread = new DecoderThread();
	boolean waitRecv = false;

	
	private static BlockingQueue<DataManagerStructure.EncodeDataInfoP2P> encodeDataInfosP2P;
	private static BlockingQueue<DataManagerStructure.EncodeDataInfoP2PPb> encodeDataInfosP2PPb;

	boolean first_frame;
	DecodeFrame frameDecoder = new DecodeFrame();
	p2p p2pConnection = new p2p();
	/**
	 * Starts true, so the first playback frames are dropped until frame id 0 arrives.
	 */
	boolean first_decoding = true;

	/**
	 * Owns one connection session: its run flag lives in the DVRPC's Nscp object, set by
	 * threadStart and cleared by threadStop, and isThreadStarted reads it back.
	 */
	public class P2pStreamThread extends Thread {
		private DVRPC dvrPC;
		long chFlag;
		long chErr = 0;
		Protocol.CH_STAT[] chStats;
		boolean firstStream = true;
		int videoChFlag = 0;
		String errCode;
		boolean next_i_frame;
		int error = 0;
		boolean noVideoChannel = false;
		int skip = 0;
		int channelCheckNumber = -1;

		public P2pStreamThread(Protocol.DVRPC dvrPC) {
			this.dvrPC = dvrPC;
			chStats = dvrPC.getCh_stat();
		}

		public void threadStart() {
			dvrPC.getNscpObj().setRunPbStream(true);
			dvrPC.getNscpObj().setResetVideoChannelSel(true);
			this.start();
		}

		public boolean isThreadStarted() {
			return dvrPC.getNscpObj().isRunPbStream();
		}
		
		public void threadStop() {
			dvrPC.getNscpObj().setRunPbStream(false);
		}

		public int getChannelCheckNumber() {
			return channelCheckNumber;
		}

		public void setChannelCheckNumber(int channelCheckNumber) {
			this.channelCheckNumber = channelCheckNumber;
		}

		@Override
		public void run() {
			// Assigns the static queues used by the native callbacks; until this runs those
			// callbacks have nowhere to store frames.
			encodeDataInfosP2P =  DataManager.getInstance().getEncodeDataP2P();
			encodeDataInfosP2P.clear();
			 
			encodeDataInfosP2PPb =  DataManager.getInstance().getEncodeDataP2PPb();
			encodeDataInfosP2PPb.clear();

			// The flag must be true before the decoder starts, or its loop would exit at once.
			rundecoderthread = true;
			// a decoder left running by an earlier session goes on; a finished one is made anew
			if (!decoderthread.isAlive()) {
				decoderthread = new DecoderThread();
				decoderthread.setDaemon(true);
				decoderthread.start();
			}
			
			first_playstop = true;
			first_frame = true;
			next_i_frame = false;
			calendar_wait = false;
			m_alive = true;

			// init runs before connect, which passes the phone's IP, number and device id from
			// DataManager together with the DVR address and login.
			p2pConnection.init();
			
			p2pConnection.connect(dataManager.getMyIP(), dvrPC.getParam().getIpaddr(), dvrPC.getParam().getUserid(), dvrPC.getParam().getPasswd(), dataManager.getPhoneNumber(), dataManager.getDeviceID());

			// keep the thread alive until threadStop() clears the run flag
			while (dvrPC.getNscpObj().isRunPbStream()) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
