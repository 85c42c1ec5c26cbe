/*
 * Runs a DVR client over one socket: logs in, reads version and hardware data, sends pan-tilt,
 * preset and ping commands, reads monthly and daily recording tables, and drives playback.
 * connect() must succeed before any other call. For playback, the caller sets the year-to-minute
 * fields, calls playback_start() and then set_chagetiem(true). PlayBackStreamThread then seeks,
 * reads frames and puts them on the shared encode queue from DataManager. Its DecoderThread takes
 * them from that queue, paces them by timestamp, decodes them to bitmaps and puts those on the
 * draw queue. The two threads coordinate through the changeDateTime, waitRecv, is_playstop and
 * calendar_wait flags.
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

public class ManagerSocket extends SocketClient implements Protocol, Globals {

	private final String    CLASS_NAME = "ManagerSocket.class";

	/**
	 * Shared singleton; it supplies the P2P switch, the play channel, the multi-camera mode and
	 * both playback queues.
	 */
	private DataManager dataManager = DataManager.getInstance();

	/**
	 * Receive buffer for login; transfer() replaces it with arrays of other sizes, so after
	 * connect() its length is not SOCKET_BUFFER_SIZE.
	 */
	private byte[] recvData = new byte[SOCKET_BUFFER_SIZE];

	
	/**
	 * Requested playback position. sendPlaybackDate and find_next_record start from it, and
	 * check_playback_time overwrites it with each received frame's time, so a later re-seek
	 * resumes near the last frame.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Time of the last decoded frame, written by the decoder thread through playback_playtime;
	 * mplaysecond receives the header's msec value as passed by the caller.
	 */
	private int mplayyear;
	private int mplaymonth;
	private int mplayday;
	private int mplayhour;
	private int mplayminute;
	private int mplaysecond;


	/**
	 * While true, the decoder thread stops taking frames from the encode queue, although it keeps
	 * running.
	 */
	private boolean is_playstop;
	private boolean first_playstop;
	/**
	 * 1 between playback_start() and playback_stop(), 0 otherwise.
	 */
	private int is_playback = 0;
	/**
	 * When true, the stream loop uses the stat already set by nextframestart instead of reading a
	 * 4-byte status from the socket.
	 */
	boolean first_frame;
	/**
	 * Daily recording table from the last successful daily-data reply; find_next_record reads it,
	 * so a daily table must have been received first.
	 */
	private Protocol.DAYT_2 timetable;
	private PlayBackStreamThread pbthread;


	/**
	 * Seek request set by the UI through set_chagetiem; the stream thread clears it once it has
	 * acted on it.
	 */
	private boolean changeDateTime = false;
	/**
	 * Set by the decoder whenever the play time changes; the UI reads it and resets it with
	 * set_timeupdate.
	 */
	private boolean time_update = false;
	/**
	 * Set when a seek finds no recording or a request fails; the UI reads it and resets it with
	 * set_msgupdate.
	 */
	private boolean msg_update = false;
	/**
	 * True while the stream thread may be reading the socket; sendCalendarData waits until it is
	 * false so the two threads don't interleave reads on one stream.
	 */
	private boolean calendar_wait = false;
    /**
     * Channel of the last frame decoded in single-camera mode; -1 makes the decoder skip 0x41
     * frames until it accepts a 0x40 frame.
     */
    int before_channel = -1;


	/**
	 * Holds the login parameters, the parsed versions, the hardware spec, the per-channel state
	 * and the NSCP state used by every request.
	 */
	private Protocol.DVRPC dvrPC;

    /**
     * One decoder shared by the DecoderThread; it is opened when that thread starts.
     */
    DecodeFrame df = new DecodeFrame();

	/**
	 * 생성자
	 * 
	 * @param thisDvrPC
	 */
	public ManagerSocket(Protocol.DVRPC thisDvrPC) {
		// Uses the given DVRPC as is; its parameters must already hold the address and credentials
		// read by connection() and login().
		super();
		dvrPC = thisDvrPC;
	}
	
	
	public ManagerSocket(String ip, String port, String id, String passwd) {
		// Builds a fresh DVRPC from the four strings; port is stored as text, exactly as passed.
		dvrPC = new DVRPC();
		
		dvrPC.getParam().setIpaddr(ip);
		dvrPC.getParam().setPort(port);
		dvrPC.getParam().setUserid(id);
		dvrPC.getParam().setPasswd(passwd);
		
	}

	public int get_is_playback()
	{
		return is_playback;
	}
	public void set_year(int year)
	{
		mYear = year;

	}

	public void set_month(int month)
	{
		mMonth = month;
	}

	public void set_day(int day)
	{
		mDay = day;
	}

	public void set_hour(int hour)
	{
		mHour = hour;
	}

	public void set_minute(int minute)
	{
		mMinute = minute;
	}

	public void set_chagetiem(boolean change)
	{
		changeDateTime = change;
		// A new seek also resets before_channel, so the decoder first waits for a 0x40 frame on
		// the play channel before it decodes.
		if(changeDateTime ==true)
		{
			before_channel =-1;
		}
	}

	public void set_timeupdate(boolean update)
	{
		time_update = update;
	}

	public int get_year(){
		return mYear;
	}
	public int get_month()
	{
		return mMonth;
	}

	public int get_day()
	{
		return mDay;
	}

	public int get_hour()
	{
		return mHour;
	}

	public int get_minute() {
		return mMinute;
	}

	public int get_playyear() {
		return mplayyear;
	}

	public int get_playmonth() {
		return mplaymonth;
	}
	public int get_playday() {
		return mplayday;
	}
	public int get_playhour() {
		return mplayhour;
	}
	public int get_playminute() {
		return mplayminute;
	}

	public int get_playsecond() {
		return mplaysecond;
	}
	public boolean get_timeupdate() {
		return time_update;
	}

	public boolean get_msgupdate() {
		return msg_update;
	}
	public void set_msgupdate(boolean update)
	{
		msg_update = update;
	}

	public void set_playstop(boolean playstop) {
		// Stores the stop flag that the decoder thread checks before taking each frame.
		is_playstop = playstop;
		first_playstop = true;;
	}
	public void set_playstop_delay() {

	}



	/**
	 * Runs socket connect, login, version exchange and rights lookup in that order. It returns 0
	 * on success, -1 if the socket fails, -4 if login fails, -5 if transfer fails, and -6 if
	 * transfer met the "DVROEM" prefix.
	 */
	public int connect() 
	{
		int cmdRet = 0;
		
		if (connection(dvrPC, 0) < 0) { 
			Log.e(CLASS_NAME, "connect return -1");
			cmdRet = -1;
		}
		else {

			// With no input stream the handshake is skipped, but the state is still marked as
			// logged in and 0 is returned.
			if (this.inputStream != null)
			{

				int loginValue = this.login();
				if (loginValue < 0) { 
					Log.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
					return -4;
				}

				int transferValue = this.transfer();
				if (transferValue < 0) { 
					Log.e(CLASS_NAME , "connect return -5 (transferValue : " + Integer.toString(transferValue) + ")");
					// transfer() returns -12 only when getMagicCode saw the "DVROEM" prefix (-2),
					// so that case is reported to the caller as -6.
					return (transferValue == -12) ? (-6) : (-5);
				}

				// Search mode is on only when the rights lookup returns 1; both 0 and any negative
				// error turn it off.
				if (get_userlist_access_right(dvrPC.getParam().getUserid()) > 0) dvrPC.set_serch_mode(true);
				else dvrPC.set_serch_mode(false);
			}
			
			dvrPC.getNscpObj().setStat(DVRPC_STAT_LOGINED);
		}
		return cmdRet;
	}
	
	
	/**
	 * Login handshake. It reads a SYNCPK, echoes its func back, sends the id and password as
	 * length-prefixed strings, and then reads one more SYNCPK. It returns -1, -2 or -3 according
	 * to which step failed.
	 */
	private int login() 
	{
		int cmdRet = 0;
		int recvValue = 0;
		
		recvValue = recvBinary(this.recvData, Protocol.SYNCPK.getSize(), true);
		if (recvValue < 0) {	
			Log.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
			cmdRet = -1;		
		}
		else {
			int res = (new Protocol.SYNCPK(this.recvData)).getFunc();
			if (this.sendResponseCode(res) < 0) { 
				Log.e(CLASS_NAME, "login return -1");
				cmdRet = -2;
			}
			else {
				String id = dvrPC.getParam().getUserid();
				String passwd = dvrPC.getParam().getPasswd();
				// sendString swallows exceptions, so a null password would put no length field on
				// the wire; sending "" writes a zero length instead.
				if (passwd == null) passwd = "";
				
				this.sendString(id);
				this.sendString(passwd);


				// Only the success of this read decides the result; the packet is parsed but its
				// fields don't affect cmdRet.
				if (recvBinary(this.recvData, Protocol.SYNCPK.getSize(), true) < 0) {
					Log.e(CLASS_NAME, "login return -3");
					cmdRet = -3; 
				}
				else {
					new Protocol.SYNCPK(this.recvData);
				}				
			}
		}
		
		return cmdRet;		
	}

	public Protocol.DVRPC getDvrPC() {
		return dvrPC;
	}

	/**
	 * Version exchange. It sends the byte 1, reads a 43-byte version block, and reads 24 more
	 * bytes when getMagicCode asks for them. For kernels of at least 4.1 it then reads an optional
	 * hardware block, sends a 4-byte value and reads a 4-byte reply.
	 */
	private int transfer() 
	{
		// 아래 커널 버전 조건을 통과하지 못하면 -10
		int cmdRet = -10;
		
		if (sendBinary((byte)1) < 0) {
			Log.e(CLASS_NAME, "transfer return -1");
			cmdRet = -1;
		}
		else {
			// 43 bytes are the 19-character magic string plus 24 hex characters of version data.
			this.recvData = new byte[43];
			
			int returnValue = recvBinary(this.recvData, this.recvData.length, true);
			if (returnValue < 0) {	
				Log.e(CLASS_NAME, "transfer return -2");
				cmdRet = -2;
			}
			else {			
				int res = getMagicCode(dvrPC, recvData, this.recvData.length);
				// 1 means the block was valid and an extension may follow. For example, 43 + 24 =
				// 67 bytes are re-parsed, and 67 - 19 - 24 leaves 24 characters for the three
				// extended fields.
				if (res == 1) {
					byte[] recvDataExt = new byte[24];
						
					if (recvBinary(recvDataExt, recvDataExt.length, true) < 0) {
						Log.e(CLASS_NAME, "transfer return -3");
						return -3;
					}
						
					this.recvData = ByteUtil.addByteArray(this.recvData, recvDataExt);
						
					res = getMagicCode(dvrPC, this.recvData, this.recvData.length);
				}	   
				else if (res < 0) {
					Log.e(CLASS_NAME, "transfer return -3");					
					return ((res == -2) ? (-12) : (-4));	
				}

				// Any kernel of at least 4.1 passes here, and 4.3 and 5.0 are both at least 4.1. A
				// kernel such as 3.9 skips the block and leaves cmdRet at -10, which connect()
				// reports as -5.
				if (versionCmp(dvrPC.getVer_kernel(), "==", 4, 3) ||
					versionCmp(dvrPC.getVer_kernel(), ">=", 5, 0) ||
					versionCmp(dvrPC.getVer_kernel(), ">=", 4, 1)) 
				{					
					this.recvData = new byte[4];

					if (recvBinary(this.recvData, 4, true) < 0) {						
						Log.e(CLASS_NAME, "transfer return -5");
						cmdRet = -5;
					}
					else {						
						// Length of the optional hardware block; 0 or less skips it, and the
						// following steps still run.
						int len = ByteUtil.byte2int(this.recvData, 0);
						
						
						if (len > 0) { 
							this.recvData = new byte[67];						
							if (recvBinary(this.recvData, len, true) < 0) {
								Log.e(CLASS_NAME, "transfer return -6");
								return -6;
							}
							
							// The hardware block needs at least 32 bytes or -7 is returned.
							if (getMagicCodeExt(dvrPC, this.recvData, len) < 0) {
								Log.e(CLASS_NAME, "transfer return -7");
								return -7;
							}
						}
						
						if (dvrPC.getVer_kernel().getExt() == 0 && versionCmp(dvrPC.getVer_kernel(), "<=", 3, 3)) {
							int timeout = 1;
							
							this.recvData = new byte[102357];
							if (recvBinary(this.recvData, 102357, true) < 0) {
								Log.e(CLASS_NAME, "transfer return -8");
								return -8;
							}
							
							if (sendBinary(ByteUtil.int2byte(timeout, 0)) < 0) { 
								Log.e(CLASS_NAME, "transfer return -9");
								return -9;
							}
						} else {						
							// Sent as 4 bytes through ByteUtil.int2byte; the reply to it is the
							// 4-byte read below.
							int timeout = 0x00140000;
 
							if (sendBinary(ByteUtil.int2byte(timeout, 0)) < 0) {
								Log.e(CLASS_NAME, "transfer return -10");
								return -10;
							}
						}
						
						
						// Only the success of this read matters; its content is not examined.
						this.recvData = new byte[4];
						
						if (recvBinary(this.recvData, 4, true) < 0) {
							Log.e(CLASS_NAME, "transfer return -11");
							cmdRet = -11;
						}
						else {
							cmdRet = 0;
						}
					}
				}
							

			}			
		}
		
		return cmdRet;
	}


	/**
	 * getMagicCode(dvrPC, buf, len)
	 * 
	 * @param obj
	 *            DVRPC 객체
	 * @param buf
	 * @param len
	 * @return int
	 */
	private int getMagicCode(DVRPC obj, byte[] buf, int len) 
	{
		// Parses 19 magic characters, then 24 hex characters, then optionally 24 more, into kernel
		// and driver versions, rights and the streaming protocol. It returns 1 for a normal block,
		// 0 for old kernels, -1 if the block is too short, -2 for a "DVROEM" prefix, -3 for any
		// other prefix and -4 if the hardware spec fails.
		int cmdRet = 1;
		
		// The prefix is built from the first 19 bytes before the length check, using the platform
		// default charset.
		String recvDataPrefix = new String(ByteUtil.divideByteArray(buf, 0, 19));

		if (len < "DVRVERSIONMAGICCODE".length()) {
			Log.e(CLASS_NAME, "getMagicCode return -1");
			cmdRet = -1;				
		}
		else if (recvDataPrefix.startsWith("DVROEM")) {
			cmdRet = -2;
		}
		else if (recvDataPrefix.startsWith("DVRVERSIONMAGICCODE")) {
			String s;
			int[] n = new int[15];
			int index = 0;
			
			dvrPC.setOem_id(0);
			// len now counts the characters left after the magic string; for 43 bytes that is 24.
			len -= "DVRVERSIONMAGICCODE".length();
			s = new String(ByteUtil.divideByteArray(buf, "DVRVERSIONMAGICCODE".length(), 24));
						
			// Eight 2-hex-digit fields in order: kernel major, minor, patch and ext, then driver
			// major, minor, patch and ext. For example, "04" gives 4.
			for (index = 0; index < 8; index++) {
				n[index] = Integer.parseInt(s.substring(index * 2, (index + 1) * 2), 16);
			}
			
			// Characters 16 to 23 are one 8-digit hex value, parsed as a long so values with the
			// top bit set don't overflow; it becomes the video rights.
			n[8] = (int)Long.parseLong(s.substring(16, 24), 16);
			len -= 24;
						
			// Only the 67-byte call gets here. The extension starts at offset 19 + 24 = 43 and
			// holds three 8-character hex fields: audio rights, a hardware word and a streaming
			// marker.
			if (len > 0) { 
			    s = new String(ByteUtil.divideByteArray(buf, "DVRVECSIONMAGICCODE".length() + 24,len));
						            
	            for (index = 0; index < 3; index++) {
	                String numString = s.substring(index * 8, (index + 1) * 8);
	                n[index + 9] = Utilities.HexNumbericStringToInteger(numString);
	            }
	            
	            len -= 24;
			}
	        else { 
	            n[9] = 0x0000ffff;
	            n[10] = 0x00000000;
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
		

	        // Kernels with ext 0 below 3.5 take their hardware spec from n[10] and return 0, so
	        // transfer() reads no 24-byte extension for them.
	        if (dvrPC.getVer_kernel().getExt() == 0 && versionCmp(dvrPC.getVer_kernel(), "<", 3, 5)) {

	            dvrPC.setStreaming_protocol(0);

	            if (ProtocolUtils.makeHWSpec(n[10], dvrPC.getHwspec()) < 0) {
	                Log.e(CLASS_NAME, "getMagicCode return -4");
	                return (-4);
	            }

	            return 0;
	        }             
	        else {
	            if (n[11] == 0xFF020000) {
	                dvrPC.setStreaming_protocol(2);
	            }
	            else {
	                dvrPC.setStreaming_protocol(1);
	            }
	        }
	        
		}
		else {
			Log.e(CLASS_NAME, "getMagicCode return -3");
			cmdRet = -3;
		}

        return cmdRet;	
	}


	/**
	 * getMagicCodeExt(dvrPC, buf, len)
	 * 
	 * @param obj
	 *            DVRPC 객체
	 * @param buf
	 * @param len
	 * @return int
	 */
	private int getMagicCodeExt(DVRPC obj, byte[] buf, int len) 
	{
		// Fills the hardware spec from the first 20 characters of buf, read as ten 2-digit hex
		// values, and derives the model name from the board id. It returns -1 only when len is
		// below 32.
		int cmdRet = 0;
		
		if (len < 32) {
			Log.e(CLASS_NAME, "getMagicCodeExt return -1");
			cmdRet = -1;
		}
		else {
			int[] n = new int[10];
			int index = 0;
			// The whole buffer is converted to a string, but only characters 0 to 19 are parsed.
			String strBuf = new String(buf);

			for (index = 0; index < 10; index++) 
			{
				n[index] = Integer.parseInt(strBuf.substring(index * 2, (index + 1) * 2), 16);
			}
			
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
		}
		
		return cmdRet;
	}
	
	public int setPanTiltLeft(int channel, int speed) {
		return this.sendPTZCommand(PTZ_LEFT, channel, speed);
	}


	public int setPanTiltRight(int channel, int speed) {
		return this.sendPTZCommand(PTZ_RIGHT, channel, speed);
	}
	
	
	public int setPanTiltUp(int channel, int speed) {
		return this.sendPTZCommand(PTZ_UP, channel, speed);
	}
	
	
	public int setPanTiltDown(int channel, int speed) {
		return this.sendPTZCommand(PTZ_DOWN, channel, speed);
	}
	
	
	public int setPanTiltLeftUp(int channel, int speed) {
		return this.sendPTZCommand(PTZ_LEFT_UP, channel, speed);
	}
	
	
	public int setPanTiltLeftDown(int channel, int speed) {
		return this.sendPTZCommand(PTZ_LEFT_DOWN, channel, speed);
	}
	
	
	public int setPanTiltRightUp(int channel, int speed) {
		return this.sendPTZCommand(PTZ_RIGHT_UP, channel, speed);
	}
	
	
	public int setPanTiltRightDown(int channel, int speed) {
		return this.sendPTZCommand(PTZ_RIGHT_DOWN, channel, speed);
	}
	
	
	public int setPanTiltZoomIn(int channel, int speed) {
		return this.sendPTZCommand(PTZ_ZOOM_IN, channel, speed);
	}
	
	
	public int setPanTiltZoomOut(int channel, int speed) {
		return this.sendPTZCommand(PTZ_ZOOM_OUT, channel, speed);
	}
	
	
	public int setPanTiltIrisIn(int channel, int speed) {
		return this.sendPTZCommand(PTZ_IRIS_IN, channel, speed);
	}
	
	
	public int setPanTiltIrisOut(int channel, int speed) {
		return this.sendPTZCommand(PTZ_IRIS_OUT, channel, speed);
	}
	
	
	/**
	 * Focus commands pass their type codes as literals; the other PTZ methods pass named
	 * constants.
	 */
	public int setPanTiltFocusIn(int channel, int speed) {
		return this.sendPTZCommand(39, channel, speed);
	}
	
	
	public int setPanTiltFocusOut(int channel, int speed) {
		return this.sendPTZCommand(40, channel, speed);
	}
	
	
	public int setPanTiltAutoOn(int channel, int speed) {
		return this.sendPTZCommand(PTZ_AUTO_ON, channel, speed);
	}
	
	
	public int setPanTiltAutoOff(int channel, int speed) {
		return this.sendPTZCommand(PTZ_AUTO_OFF, channel, speed);
	}
	
	
	public int setPanTiltStop(int channel, int speed) {
		return this.sendPTZCommand(PTZ_STOP, channel, speed);
	}
	
	/**
	 * Last preset and channel passed to setPresetStart or setTourStart; setTourStop reuses them.
	 * Before either is called, both are 0.
	 */
	private int thisPreset = 0;
	private int thisPresetChannel = 0;
	
	public int setPresetStart(int channel, int preset) {
		thisPreset = preset;
		thisPresetChannel = channel;
		return this.sendPresetCommand(PTZ_PRESET, preset, channel);
	}
	
	
	public int setTourStart(int channel, int preset) {
		thisPreset = preset;
		thisPresetChannel = channel;
		return this.sendPresetCommand(PTZ_TOUR, preset, channel);
	}
	
	
	public int setTourStop() {
		return this.sendPresetCommand(PTZ_TOUR_STOP, this.thisPreset, this.thisPresetChannel);
	}

	
	
	/**
	 * sendPTZCommand(type, channel, speed)
	 * 
	 * @param type 내부명령
	 * @param channel 채널
	 * @param speed 속도
	 * @return int
	 */
	private int sendPTZCommand(int type, int channel, int speed) 
	{
		// In P2P mode the command goes to the P2P socket and none of the checks below apply.
		if (dataManager.getUseP2p())
			return dataManager.getP2pSocket().sendPTZCommand(type, channel, speed);
		// Shares the monitor with sendPingCommand, so a ping sent from the stream thread can't
		// interleave its bytes with a PTZ request.
		synchronized(this) {
			int cmdRet = 0;
			String sendText = "";
			
			if (dvrPC == null) {
				Log.e(CLASS_NAME, "sendPTZCommand return -1");
				cmdRet = -1;
			}
			else if (dvrPC.getNscpObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
				Log.e(CLASS_NAME, "sendPTZCommand return -2");
				cmdRet = -2;
			}
			else if (channel >= dvrPC.getHwspec().getMaxCameraInput()) {
				Log.e(CLASS_NAME, "sendPTZCommand return -3");
				cmdRet = -3;
			}
			else {
				CH_STAT thisState = dvrPC.getCh_stat()[channel];
				
				// 채널 연결 상태 및 PTZ 지원 여부 확인
				if ((thisState.getFlags() & CS_VIDEO_ENABLED) == CS_VIDEO_ENABLED &&
					(thisState.getFlags() & CS_PTZ_ENABLED) == CS_PTZ_ENABLED) {					
					
					// Integer.toHexString(24) is "18". It is followed by type, channel and speed,
					// each as hex padded with '0' to 8 characters, then a NUL.
					sendText = new StringBuilder(Integer.toHexString(24))
												.append(Utilities.String2PadString(Integer.toHexString(type), '0', 8, 0))
												.append(Utilities.String2PadString(Integer.toHexString(channel), '0', 8, 0))
												.append(Utilities.String2PadString(Integer.toHexString(speed), '0', 8, 0))
												.append('\0')
												.toString();
					
					if (this.dvrPCRequest(sendText) < 0) {
						Log.e(CLASS_NAME, "sendPTZCommand return -1 (down)");
						cmdRet = -1;				
					} 
				}
				else {
					Log.e(CLASS_NAME, "sendPTZCommand return -4");
					cmdRet = -4;	
				}
			}
			
			return cmdRet;	
		}
	}

	
	
	/**
	 * sendPresetCommand(type, preset, channel)
	 * 
	 * @param type (128,129,130)
	 * @param preset 프리셋번호
	 * @param channel 채널
	 * @return int
	 */
	private int sendPresetCommand(int type, int preset, int channel) 
	{
		// In P2P mode the preset command is forwarded to the P2P socket unchanged.
		if (dataManager.getUseP2p())
			return dataManager.getP2pSocket().sendPresetCommand(type, preset, channel);
		int cmdRet = 0;
		String sendText;
		int addCommandType = 0;
		
		// Base codes for preset, tour and tour stop. Any other type leaves the base at 0, so the
		// preset number alone is sent.
		if (type == PTZ_PRESET) addCommandType = 30001;
		else if (type == PTZ_TOUR) addCommandType = 32001;
		else if (type == PTZ_TOUR_STOP) addCommandType = 34000;
		
		if (dvrPC == null) {
			Log.e(CLASS_NAME, "sendPresetCommand return -1");
			cmdRet = -1;
		}
		else if (dvrPC.getNscpObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
			Log.e(CLASS_NAME, "sendPresetCommand return -2");
			cmdRet = -2;
		}
		else if (channel >= dvrPC.getHwspec().getMaxCameraInput()) {
			Log.e(CLASS_NAME, "sendPresetCommand return -3");
			cmdRet = -3;
		}
		else {
			CH_STAT thisState = dvrPC.getCh_stat()[channel];
			
			// 채널 연결 상태, PTZ 및 프리셋 지원 여부 확인
			if ((thisState.getFlags() & CS_VIDEO_ENABLED) == CS_VIDEO_ENABLED  &&
				(thisState.getFlags() & CS_PTZ_ENABLED) == CS_PTZ_ENABLED &&
				(thisState.getFlags() & CS_PTZ_PRESET) == CS_PTZ_PRESET) {
			
				
				// The prefix is "17" (hex of 23). For preset 5 the code is 30001 + 5 = 30006, sent
				// as hex 7536 padded to 8 characters. Tour stop sends 34000 without adding the
				// preset.
				sendText = new StringBuilder(Integer.toHexString(23))
											.append(Utilities.String2PadString(Integer.toHexString(addCommandType != 34000 ? addCommandType + preset : addCommandType), '0', 8, 0))
											.append(Utilities.String2PadString(Integer.toHexString(channel), '0', 8, 0))
											.append('\0')
											.toString();
			
				
				if (this.dvrPCRequest(sendText) < 0) {
					Log.e(CLASS_NAME, "sendPresetCommand return -1 (down)");
					cmdRet = -1;			
				}
			}
			else {
				Log.e(CLASS_NAME, "sendPresetCommand return -4");
				cmdRet = -4;
			}
		}
		
		return cmdRet;	
	}
	
	
	/**
	 * sendPingCommand()
	 */
	public int sendPingCommand()
	{
		// A ping is a DVRP_PING request, an empty length-prefixed string and a 1-byte ack. It
		// returns -1 with no DVRPC, -2 if the request fails and -3 if the ack fails.
		synchronized(this) {
			int cmdRet = 0;
			
			if (dvrPC == null) {
				Log.e(CLASS_NAME, "sendPingCommand return -1");
				cmdRet = -1;
			}			
			else if (sendRequest(DVRP_PING, 0) < 0) {
				Log.e(CLASS_NAME, "sendPingCommand return -2");
				cmdRet = -2;
			}
			else {				
				this.sendString("");	
				
				if (recvAck() < 0) { 
					Log.e(CLASS_NAME, "sendPingCommand return -3");
					cmdRet = -3;
				}
			}
			return cmdRet;
		}
	}
	
	
	/**
	 * dvrPCRequest(buf)
	 * 
	 * @param buf
	 * @return int
	 */
	private int dvrPCRequest(String buf) 
	{
		// Sends a DVRP_USERPROC request, then the text as a length-prefixed string, then waits for
		// a 1-byte ack. Only a negative reply param counts as failure.
		int cmdRet = 0;
		
		int param = sendRequest(DVRP_USERPROC, 0);
		if (param < 0) {
			Log.e(CLASS_NAME, "dvrPCRequest return -1");
			cmdRet = -1;
		}
		else {
		    this.sendString(buf);
			
			if (recvAck() < 0) {
				Log.e(CLASS_NAME, "dvrPCRequest return -4");
				cmdRet = -4;
			}
		}
		
		return cmdRet;	
	}

	
	
	/**
	 * sendRequest(func, param) | 요청메시지 보내기
	 * 
	 * @param func
	 * @param param
	 * @return int
	 */
	private int sendRequest(int func, int param) 
	{
		// Sends SYNCPK(func, param) and returns the param field of the reply packet. Because
		// callers treat any negative result as failure, a negative param from the DVR is seen as
		// an error too.
		int cmdRet = 0;
		
		Protocol.SYNCPK pk = new Protocol.SYNCPK(func, param);
		// This local buffer hides the recvData field, so reading a reply never disturbs the buffer
		// used by transfer().
		byte[] recvData = new byte[Protocol.SYNCPK.getSize()];
	
		if (sendBinary(pk.getByte()) < 0) {
			Log.e(CLASS_NAME, "sendRequest return -1");
			cmdRet = -1;
		}
		else if (recvBinary(recvData, SYNCPK.getSize(), true) < 0) { 
			Log.e(CLASS_NAME, "sendRequest return -2");
			cmdRet = -2;
		}
		else {
			cmdRet = (new Protocol.SYNCPK(recvData)).getParam();		
		}
	
		return cmdRet;			
	}
	

	/**
	 * recvAck()
	 * 
	 * @return int
	 */
	private int recvAck() 
	{
		int cmdRet = 0;
		byte[] buf = new byte[1];
		
		// The ack byte's value is read but not checked; only a failed read is an error.
		if (recvBinary(buf, buf.length, true) < 0) {
			Log.e(CLASS_NAME, "recvAck return -1");
			cmdRet = -1;
		}
				
		return cmdRet;
	}

	
	/**
	 * versionCmp(target, op, major, minor)
	 * 
	 * @param target VERSION_INFO 객체
	 * @param op 비교연산자
	 * @param major 
	 * @param minor
	 * @return boolean
	 */
	private boolean versionCmp(VERSION_INFO target, String op, int major, int minor) 
	{
		// Packs each version as major << 16 | minor and compares the two numbers. For example, 4.3
		// becomes 262147 and 5.0 becomes 327680, so 4.3 < 5.0. An unknown operator returns false.
		boolean cmdRet = false;
		
        long first = (target.getMajor() << 16) | target.getMinor();
        long latest = (major << 16) | minor;
        
        if (op.compareTo("<") == 0)
            cmdRet = (first < latest);
        else if (op.compareTo(">") == 0)
            cmdRet = (first > latest);
        else if (op.compareTo("==") == 0)
            cmdRet = (first == latest);
        else if (op.compareTo(">=") == 0)
            cmdRet = (first >= latest);
        else if (op.compareTo("<=") == 0)
            cmdRet = (first <= latest);
        else if (op.compareTo("!=") == 0) 
            cmdRet = (first != latest);
        
        return cmdRet;
    }


	/**
	 * 문자열 보내기 (길이 + 내용)
	 *
	 * @param name
	 */
	public void sendString(String name) {
		try {

			// Writes a 4-byte length from ByteUtil.int2byte, then the bytes in the platform
			// default charset. Exceptions are printed and swallowed, so callers can't detect a
			// failed send.
			byte[] bytes = name.getBytes();
			this.outputStream.write(ByteUtil.int2byte(bytes.length, 0));
			this.outputStream.write(bytes);
			this.outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	
	
	/**
	 * sendResponseCode
	 * 
	 * @param res
	 * @return int
	 */
	public int sendResponseCode(int res) {
		// A response is a SYNCPK whose func is 2 and whose param is the value being answered.
		int sendSize = this.sendBinary(new Protocol.SYNCPK(2, res).getByte());
		
		if (sendSize < 0) { 
			Log.e(CLASS_NAME, "sendResponseCode return -1");
			return -1;
		}
		else {
			return 0;
		}
	}



	/**
	 * pbthread must be non-null, as it is after playback_start. The stop only clears the run flag,
	 * and the thread ends at its next check; nulling the field makes the next start create a new
	 * thread.
	 */
	public int playback_stop()
	{
		is_playback = 0;
		pbthread.threadStop();
		pbthread = null;
		return 0;
	}

	public int playback_start()
	{
		is_playback = 1;
		
		// A Thread can be started only once, so a stop/start pair works because playback_stop
		// nulls pbthread and a fresh thread is built here.
		if (this.pbthread == null)
			this.pbthread = new PlayBackStreamThread(dvrPC);
		
		this.pbthread.threadStart();
		return 0;
	}


	public boolean isStarted() 
	{
		// Reports the shared run flag, not whether the Java thread is still alive.
		if (pbthread == null) return false;
		else return pbthread.isThreadStarted();
	}



	/**
	 * Only changes state in the NSCP object; the stream thread reads the channel flags again at
	 * its next seek or frame request.
	 */
	public int changeChannel(int ch) {
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setSelectedChId(ch);
		return 0;
	}
	
	public int changeChannelFlags(int flag) {
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setVideoChFlags(flag);
		return 0;
	}

	/**
	 * Scans the timetable minute by minute from mHour:mMinute through 23:59, including the
	 * starting minute. For the group masks 0x0f, 0xf0, 0xf00 and 0xf000, any one of the group's
	 * four bits counts as a match; any other mask needs all of its bits. It returns 0 on a match,
	 * and writes the time back when change is true.
	 */
	private int find_next_record(int videochflag, boolean change) {

		int hour = this.mHour;
		int minute = this.mMinute;
		int flag;

		int i;

		// A start of 23:59 returns -1 without checking that minute; running past the last hour
		// returns -2.
		if (hour == 23 && minute == 59)
			return -1;

		// 시간은 분이 60을 넘을 때만 증가
		for (i = hour; i < 24; ) {

			// Example: starting at 10:58 checks 10:58 and 10:59, then minute 60 rolls over to hour
			// 11, minute 0, and 11:00 is checked next.
			if (minute >= 60) 
			{
				minute = 0;			
				i++;
				if (i >= 24) return -2;
			}
			

			flag = this.timetable.get_dayt_2(i, minute);
			switch (videochflag) {

				case 0x0f: {
					int temp_flag = 0x1;
					if ((flag & temp_flag) == (temp_flag))
					{
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}
						return 0;
					}
					temp_flag = 0x2;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x4;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x8;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					break;
				}

				case 0xf0: {
					int temp_flag = 0x10;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x20;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x40;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x80;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					break;
				}

				case 0xf00: {
					int temp_flag = 0x100;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x200;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x400;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x800;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					break;
				}

				case 0xf000: {
					int temp_flag = 0x1000;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x2000;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x4000;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					temp_flag = 0x8000;
					if ((flag & temp_flag) == (temp_flag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					break;
				}

				default: {
					// A mask of 0 matches any minute, because 0 & flag always equals 0.
					if ((videochflag & flag) == (videochflag)){
						if(change == true)
						{
							this.mHour = i;
							this.mMinute = minute;

						}						return 0;
					}
					break;
				}
			}
			minute++;
		}
		return -2;
	}

	/**
	 * Seeks playback to a date and time. It asks for the month table, checks that the day has
	 * recordings, asks for the day table, checks that some matching recording follows hour:minute,
	 * then moves the index there. It returns 0 on success, and a distinct negative code for each
	 * failed step or missing data.
	 */
	public int sendPlaybackDate(int year, int month, int day, int hour, int minute, int videochflag)
	{
		String sendData; 


		int ret =0;
		ret = sendRequest(DVRP_MONTHLYDATA, 0);
		if (ret < 0) {			
			return -1;
		}

		// The monthly query is the text "year,month" in decimal, for example "Y,M" with no
		// padding.
		this.sendString(new StringBuilder(String.valueOf(year)).append(",").append(month).toString());			

        byte[] recvData  = new byte[1];		
		// Each reply starts with a 1-byte type: 0 carries two 4-byte ints that are read and
		// skipped, 1 carries the month table, and any other value returns -6.
		while(recvBinary(recvData, recvData.length, true) >= 0){
			int recv_data_size = getInputstreamDataSize();
			// When the stream does not hold the expected 36 bytes, 7 bytes are read and discarded
			// and the type byte is read again.
			if(recv_data_size != 36){
				byte[] nodata = new byte[7];
				recvBinary(nodata, nodata.length, true);

				if(recvBinary(recvData, recvData.length, true) < 0){					
					return -2;
				}
			}

			if (recvData[0] == (byte)0) {
				byte[] recvLength = new byte[4];

				if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
					return -3;
				}

				int length    = ByteUtil.byte2int(recvLength, 0);

				if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
					return -4;
				}						

				length        = ByteUtil.byte2int(recvLength, 0);
			}
			else if (recvData[0] == 1) {
				byte monthlydata[] = new byte[MONTH_BUF_SIZE];


				if (recvBinary(monthlydata, monthlydata.length, true) < 0) { 						
					return -5;
				}


				MONTHLY_DATA month_data;				
				month_data = new MONTHLY_DATA(monthlydata);
				// -17 means the month has no recorded days, and -18 means the given day is not
				// among them.
				if(month_data.get_nday() == 0){
					return -17;
				}				

				if(!month_data.search_day(day)){
					return -18;
				}



				ret = sendRequest(DVRP_DAILYDATA, 0);
				if (ret < 0) {			
					return -7;
				}



				sendData = new StringBuilder(String.valueOf(year)).append(",").append(month).append(",").append(day).toString();
				this.sendString(sendData);



				while(recvBinary(recvData, recvData.length, true) >= 0) {
					if (recvData[0] == (byte)0) {
						byte[] recvLength = new byte[4];

						if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
							return -9;
						}

						int length    = ByteUtil.byte2int(recvLength, 0);

						if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
							return -10;
						}						

						length        = ByteUtil.byte2int(recvLength, 0);
					}					
					else if (recvData[0] == 1) { 						  
						byte daydata[] ;
						DAYT_2 day_data;
						// The day table's size depends on the kernel: kernels below 5.0 other than
						// exactly 4.3 send DAY_BUF_SIZE bytes, parsed with true; the others send
						// DAY2_BUF_SIZE bytes, parsed with false.
						if (versionCmp(dvrPC.getVer_kernel(), "<", 5, 0) && versionCmp(dvrPC.getVer_kernel(), "!=", 4, 3)) 						
						{
							daydata = new byte[DAY_BUF_SIZE];
							if (recvBinary(daydata, daydata.length, true) < 0) { 													
								return -11;
							}
							day_data = new DAYT_2(daydata, true);								
						}
						else
						{
							daydata = new byte[DAY2_BUF_SIZE];
							if (recvBinary(daydata, daydata.length, true) < 0) { 													
								return -12;
							}
							day_data = new DAYT_2(daydata, false);								
						}		
						timetable = day_data;

								
						// Only tests that a matching recording exists from mHour:mMinute onward;
						// with change false, the position fields are left as they are.
						ret = this.find_next_record(videochflag, false);						

						if(ret < 0)
						{	
							msg_update = true;							
							return -16;				
						}						

						ret = sendRequest(DVRP_TDF_MOVETOINDEX, 0);
						if (ret < 0) {			
							return -14;
						}                  

						// The index move uses the hour and minute parameters, while the existence
						// check above used mHour and mMinute; the stream thread passes the same
						// values for both.
						sendData = new StringBuilder(String.valueOf(hour)).append(",").append(minute).append(",0").toString();

						this.sendString(sendData);

						byte[] pk = new byte[4];

						if (recvBinary(pk, pk.length, true) < 0) {						
							return -15;
						}						

						return 0;
					}
					else {							
						return -13;
					}	                			
				} 

				return -8;
	        }			
			else {								
				return -6; 
			}
		}	
		return -2;
	}



	public int sendCalendarData(int year, int month, int[] data)
	{
        // Waits while the stream thread is reading, checking every 100 ms. That is about 101
        // sleeps, roughly 10 seconds, before returning -7.
        int count = 100;

		while(calendar_wait){
			try {
			    Thread.sleep(100);
			} catch (InterruptedException e) {
			        e.printStackTrace();
			}
			if(count < 0)
				return -7;
			count -- ;

		}	

		int ret =0;   
		ret = sendRequest(DVRP_MONTHLYDATA, 0);
		if (ret < 0) {			
			return -1;
		}

		this.sendString(new StringBuilder(String.valueOf(year)).append(",").append(month).toString());			

        byte[] recvData  = new byte[1];       
		while(recvBinary(recvData, recvData.length, true) >= 0){

			int recv_data_size = getInputstreamDataSize();
			if(recv_data_size != 36){
				byte[] nodata = new byte[7];
				recvBinary(nodata, nodata.length, true);

				if(recvBinary(recvData, recvData.length, true) < 0){					
					return -2;
				}
			}				

			if (recvData[0] == (byte)0) {
				byte[] recvLength = new byte[4];

				if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
					return -3;
				}

				int length    = ByteUtil.byte2int(recvLength, 0);

				if (recvBinary(recvLength, recvLength.length, true) < 0) { 						
					return -4;
				}						

				length        = ByteUtil.byte2int(recvLength, 0);

	        }
			else if (recvData[0] == 1) { 
				byte monthlydata[] = new byte[MONTH_BUF_SIZE];     



				if (recvBinary(monthlydata, monthlydata.length, true) < 0) {
					return -5;
				} 					

				MONTHLY_DATA month_data;
				month_data = new MONTHLY_DATA(monthlydata);
				// data must hold at least 31 entries; entry i becomes 1 when day i + 1 has
				// recordings and 0 otherwise.
				for(int i=0; i<31 ; i++){

					if(month_data.search_day(i+1))
						data[i] = 1;
					else 
						data[i] = 0;
				}
				// Returns the number of recorded days in the month, as given by the table.
				return month_data.get_nday();
			}
			else {								
				return -6; 
			}

		}	


		return -2;
	}


	/**
	 * Moves the DVR's playback index to hour:minute through DVRP_TDF_MOVETOINDEX. The 4-byte reply
	 * is read and its value ignored.
	 */
	public int move_index(int hour, int minute)
	{
		String sendData; 
		if (sendRequest(DVRP_TDF_MOVETOINDEX, 0) < 0) {

			return -1;         
		}
		sendData = new StringBuilder(String.valueOf(hour)).append(",").append(minute).append(",0").toString();
		this.sendString(sendData);	
		byte[] reply= new byte[4];
		if (recvBinary(reply, reply.length, true) < 0) {				
			return -2;	
		}

		return 0;
	}

	/**
	 * Requests frames for the given channel mask, sent as hex followed by ",0,0,0", so 0xf0
	 * becomes "f0,0,0,0". The 4-byte reply is returned and becomes the stream loop's next stat.
	 */
	public int nextframestart(int videochflag)
	{
		String sendData;

		if (sendRequest(DVRP_TDF_NEXTFRAME, 0) < 0) {
			return -14;   
		}							

		sendData = new StringBuilder(String.valueOf(Integer.toHexString(videochflag))).append(",0,0,0").toString();					
		this.sendString(sendData);	
		byte[] reply = new byte[4];
		if (recvBinary(reply, reply.length, true) < 0) {						
			return -15;
		}
		return Protocol.ByteUtil.byte2int(reply, 0);
	}


	/**
	 * 사용자 목록에서 id의 권한 확인
	 * 
	 * @param id
	 * @return 검색 권한(0x10)이 있으면 1, 없으면 0, 오류 시 음수
	 */
	private int get_userlist_access_right(String id)
	{
		// Sends a fixed user-list request through DVRP_USERPROC and reads a 4-byte length followed
		// by that many bytes. A negative length returns -3.
		int cmdRet = 0;
		byte[] recvLength = new byte[4];
		String sendData = "0b000003e500000000";

		if (sendRequest(DVRP_USERPROC, 0) < 0) {
			return -1;
		}

		this.sendString(sendData);

		if (recvBinary(recvLength, recvLength.length, true) < 0) {
			return -2;
		}

		int size = ByteUtil.byte2int(recvLength, 0);
		if (size < 0) {
			return -3;
		}
		byte[] userData = new byte[size];

		if (recvBinary(userData, size, true) < 0) {
			return -3;
		}

		// Layout: 2 characters are skipped, then 4 hex digits give the user count. Each record has
		// a 2-digit decimal id length, the id, a 2-digit length and that many characters, then 8
		// hex digits of rights and further data, 32 characters in all.
		int pos = 2;
		int userCount = Utilities.HexNumbericStringToInteger(new String(ByteUtil.divideByteArray(userData, pos, 4)));
		pos += 4;

		for (int i = 0; i < userCount; i++) {
			// Integer.valueOf throws NumberFormatException if these two characters are not decimal
			// digits, and nothing here catches it.
			size = Integer.valueOf(new String(ByteUtil.divideByteArray(userData, pos, 2)));
			pos += 2;
			String list_id = new String(ByteUtil.divideByteArray(userData, pos, size));
			pos += size;

			size = Integer.valueOf(new String(ByteUtil.divideByteArray(userData, pos, 2)));
			pos += 2 + size;

			if (id.equals(list_id)) {
				int rights = Utilities.HexNumbericStringToInteger(new String(ByteUtil.divideByteArray(userData, pos, 8)));
				// Only the 0x10 bit is tested. For example, rights 0x00000013 give 1 and
				// 0x00000003 give 0; an id that isn't listed leaves 0.
				cmdRet = ((rights & 0x10) == 0x10) ? 1 : 0;
				break;
			}

			// Skips the 8 rights digits plus the rest of a non-matching record; a matching record
			// breaks out of the loop before this step.
			pos += 32;
		}

		return cmdRet;
	}


    /**
     * Reads the playback stream. It waits for a seek request, seeks, then loops over 4-byte status
     * codes, queueing frames, re-seeking, pausing when the decoder's queue is full and pinging
     * while idle. It starts a DecoderThread and stops it on exit.
     */
    public class PlayBackStreamThread extends Thread { 

        long    chErr 		= 0;
        long    chFlag;
        boolean firstStream = true;

        int 	videoChFlag = 0;
        int 	error 		= 0;

        String  errCode;

        boolean noVideoChannel = false;

        /**
         * playback_start passes the outer dvrPC, so both classes share one NSCP state and one set
         * of channel flags.
         */
        private Protocol.DVRPC dvrPC;
        Protocol.CH_STAT[] chStats;
        boolean rundecoderthread;
        boolean next_i_frame;

		/**
		 * Shared with the rest of the app through DataManager; frames go into encodeDataInfos here
		 * and decoded bitmaps into drawImageInfos.
		 */
		private Queue<DataManagerStructure.DrawImageInfo> drawImageInfos = DataManager.getInstance().getDrawImages();
		private Queue<DataManagerStructure.EncodeDataInfo> encodeDataInfos = DataManager.getInstance().getEncodeData();

		/**
		 * Set by the decoder when 20 or more frames are queued; the stream loop then stops
		 * requesting frames until the queue drains.
		 */
		boolean waitRecv = false;
		int skip=0;

		public PlayBackStreamThread(Protocol.DVRPC dvrPC) {
			this.dvrPC    = dvrPC;
			this.chStats = this.dvrPC.getCh_stat();
		}


		public void threadStart() {        
			// The run flag is set before start() so the first check in run() already sees it as
			// true.
			this.dvrPC.getNscpObj().setRunPbStream(true);
			this.dvrPC.getNscpObj().setResetVideoChannelSel(true);
			start();
        }
        
		public boolean isThreadStarted() {
            return this.dvrPC.getNscpObj().isRunPbStream();
        }
        
		public void threadStop() {        
			// Only clears the flag; the thread is neither interrupted nor joined, so it ends after
			// its current sleep or read.
			this.dvrPC.getNscpObj().setRunPbStream(false);
        }
        
        int channelCheckNumber = -1;
        
		public int getChannelCheckNumber() {        
			return this.channelCheckNumber;
        }
        
		public void setChannelCheckNumber(int channelCheckNumber) {        
			this.channelCheckNumber = channelCheckNumber;
        }

		public long get_tick_count()
		{
    		// Uses SystemClock.elapsedRealtime, which is not affected by wall-clock changes, so
    		// frame pacing is unaffected when the user changes the clock.
    		return SystemClock.elapsedRealtime();
		}


        public void run() {

			DecoderThread decoderthread = new DecoderThread();
			decoderthread.setDaemon(true);
			rundecoderthread = true;
			// The decoder is a daemon thread and runs while rundecoderthread is true; every exit
			// from run() clears that flag.
			decoderthread.start();

			first_playstop = true;
			first_frame = true;
			int stat = 3;
			next_i_frame = false;
			boolean is_nodata = false;
			calendar_wait = false;
			int ret;
			int count = 0;
         

			// Idles in 300 ms steps until the first seek request, pinging every 101 steps (about
			// 30 s). A stop here returns at once.
			while(true) {
				if(changeDateTime == true)
					break;
				if (!this.dvrPC.getNscpObj().isRunPbStream()) {
					rundecoderthread = false;
					return;
				}
				try {
					sleep(300);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;

				if(count > 100){
					sendPingCommand();		
					count = 0;
				}
			} 			
			// From here the socket is in use, so sendCalendarData must wait.
			calendar_wait = true;

			changeDateTime = false;
			is_playstop = false;

            count = 0;
            videoChFlag = dvrPC.getNscpObj().getVideoChFlags(); 

			// A failed first seek leaves the loop in the no-data idle state until a new seek or a
			// stop.
			if( sendPlaybackDate(mYear, mMonth,  mDay,  mHour, mMinute, videoChFlag) < 0 ) {
				msg_update =true;					
				is_nodata = true;
			}
			else {     
				stat = nextframestart(videoChFlag);						
			}

            while (dvrPC.getNscpObj().isRunPbStream()) {  

				// No-data idle: 500 ms steps, a ping every 61 steps (about 30 s). calendar_wait is
				// false so calendar queries may use the socket.
				while(is_nodata){ 
					calendar_wait = false;
					if (!this.dvrPC.getNscpObj().isRunPbStream()) {
						break;		
					}	
					try {
					    sleep(500);
					} catch (InterruptedException e) {
				        e.printStackTrace();
					}	

					count++;
					if(count > 60){
						sendPingCommand();		
						count = 0;
					}

					
					if(changeDateTime == true){
						is_nodata = false;
						break;			
					}
				}

				calendar_wait = true;

				if (!this.dvrPC.getNscpObj().isRunPbStream()) {
					break;		
				}	

				// Re-seek. Stale queued frames are dropped, and stat 99 makes the switch drain the
				// socket and request frames again.
				if(changeDateTime == true) {					
					changeDateTime = false;	
					videoChFlag = dvrPC.getNscpObj().getVideoChFlags(); 
					if( sendPlaybackDate(mYear, mMonth,  mDay,  mHour, mMinute, videoChFlag) < 0 ) {
						msg_update =true;
						is_playstop = true;

						is_nodata = true;
			            continue;
			        }

					encodeDataInfos.clear();
					next_i_frame = true;
					stat = 99;
					is_playstop = false;
					first_frame = true;
				}

				if(first_frame == true){ 
					first_frame  = false;
				}
				else {

					byte[] recvData = new byte[4];			

					// A failed status read drains 12 bytes and sets a re-seek, so the next pass
					// seeks again from the last frame's time.
					if (recvBinary(recvData, recvData.length, true) < 0) {           
						byte[] nodata = new byte[12];
						recvBinary(nodata, nodata.length, true);
						is_playstop = true;
						first_playstop = true;

						changeDateTime = true;
			            continue;
					}

					recvData = ByteUtil.divideByteArray(recvData, 0, 4);
					stat = ByteUtil.byte2int(recvData, 0); 
				}

				switch(stat){
					case -1 :
						break;

					// Status 1 or 4 pauses decoding and re-seeks from mHour:mMinute, which
					// check_playback_time kept at the last received frame.
					case 1 :
					case 4 :
					{
						is_playstop = true;   
						is_nodata = false;	
						changeDateTime = true;
			            continue;					
					}

					// Status 0 is a FRAME_INFO_2 header followed by framelength bytes. A negative
					// length skips the frame.
					case 0 : 					
					{
						byte[] recvData = new byte[FRAME_INFO_2_SIZE];
						FrameHeader.FRAME_INFO_2 fh;
						DataManagerStructure.EncodeDataInfo encodedata;
						
						ret = recvBinary(recvData, recvData.length, true);
						if (ret >= 0) { 			
							fh = new FrameHeader.FRAME_INFO_2(recvData);
							int data_size = fh.getframelength();	
							if (data_size < 0) {
								continue;
							}
							
							recvData = new byte[data_size];							
							ret = recvBinary(recvData, recvData.length, true);
							if (ret >= 0) {

								// Only frame ids 0x40 and 0x41 are queued and update the position;
								// other ids are read and dropped.
								if ( (fh.getframeframeid() == 0x41) ||
									(fh.getframeframeid() == 0x40) ) {

									encodedata = new DataManagerStructure.EncodeDataInfo(fh, recvData);

									encodeDataInfos.offer(encodedata); 
									check_playback_time( fh.getyear(),  fh.getmonth(), fh.getday(), fh.gethour(), fh.getminute());
								}							
							} 								
						}						
						continue;
					}
						
					// Status 3 drains the socket and jumps to the next matching recording after
					// the current position, moving mHour:mMinute there; if none remains, the loop
					// goes idle with msg_update set.
					case 3 :  

						clearInputStream();
						videoChFlag = dvrPC.getNscpObj().getVideoChFlags();
						ret = find_next_record(videoChFlag, true);
						if (ret < 0) {								
							msg_update = true;	
							is_nodata = true;
							continue;
						}    

						ret = move_index(mHour, mMinute);
						if (ret < 0) {
							is_nodata = true;
							continue;
		                }

						stat = nextframestart(videoChFlag);                                       		        					
						first_frame = true;
						continue;

					// Status 5 carries two 4-byte ints, hour and minute; they update the position
					// for the current day, then the loop goes on to the back-pressure wait.
					case 5 :
						{

							byte[] recvData = new byte[8];	

							recvBinary(recvData, recvData.length, true);

							int hour  = ByteUtil.byte2int(ByteUtil.divideByteArray(recvData, 0, 4), 0);

							int minute  = ByteUtil.byte2int(ByteUtil.divideByteArray(recvData, 4, 4), 0);							
							check_playback_time( mYear,  mMonth,  mDay, hour, minute);	
							break;						
						}

					// Status 99 is set locally after a seek: stale bytes are drained and a fresh
					// frame request gives the next status.
					case 99 :
					{

						clearInputStream();
						videoChFlag = dvrPC.getNscpObj().getVideoChFlags();						
						stat = nextframestart(videoChFlag);
						first_frame = true;
						continue;            
					}

					default :
						continue;
				}	       

				// Reached after statuses -1 and 5. The loop waits in 100 ms steps while the
				// decoder queue is full, handling seek requests and pinging every 301 steps.
				int wait_count = 300;
				boolean cond_wait = true;
				while(waitRecv) {
					calendar_wait = false;
					if(changeDateTime == true){
						changeDateTime = false;	
						videoChFlag = dvrPC.getNscpObj().getVideoChFlags(); 
						if( sendPlaybackDate(mYear, mMonth,  mDay,  mHour, mMinute, videoChFlag) >= 0 ) {
							encodeDataInfos.clear();
							next_i_frame = true;
							stat = 99;
							first_frame = true;
							is_playstop = false;
							break;
						}

						msg_update =true;
						is_playstop = true;
					}

					try {
					    Thread.sleep(100);
					} catch (InterruptedException e) {
				        e.printStackTrace();
					}
					if (!this.dvrPC.getNscpObj().isRunPbStream()) {
						cond_wait = false;
						break;				
					}

					if(wait_count < 0){
						sendPingCommand();		
						wait_count = 300;
					}
					else {
						wait_count--;
					}
					cond_wait = true;
				}
				calendar_wait = true;

				// Unless the wait ended because playback stopped, new frames are requested and the
				// reply becomes the next stat.
				if(cond_wait == true) {
			        videoChFlag = dvrPC.getNscpObj().getVideoChFlags(); 
					stat =  nextframestart(videoChFlag);
					next_i_frame = true;
					first_frame = true;
				}

				if (!this.dvrPC.getNscpObj().isRunPbStream()) {
					break;		
				}
				
				
            }
			clearInputStream();
			rundecoderthread = false;
        }

		/**
		 * Copies a frame's date and minute into the requested position fields; it returns 1 if
		 * they changed and 0 if equal.
		 */
		private int check_playback_time(int year, int month, int day, int hour, int minute){
			if(mYear ==year &&
				mMonth == month &&
				mDay == day &&
				mHour == hour &&
				mMinute == minute) 
			{
				return 0;
			}
			mYear = year;
			mMonth = month;
			mDay = day;
			mHour = hour;
			mMinute =minute;

			return 1;
		}

		/**
		 * Records the decoded frame's time for the UI and sets time_update only when any field
		 * differs; it returns 1 in that case.
		 */
		private int playback_playtime(int year, int month, int day, int hour, int minute, int second){
			if(mplayyear ==year &&
				mplaymonth == month &&
				mplayday == day &&
				mplayhour == hour &&
				mplayminute == minute &&
				mplaysecond == second
				){
				return 0;
			}
			mplayyear = year;
			mplaymonth = month;
			mplayday = day;
			mplayhour = hour;
			mplayminute =minute;
			mplaysecond = second;
			time_update = true;

			return 1;
		}



        /**
         * Reads up to 512 characters of text and returns the last "errcode" value found in it, 0
         * if none, or -1 on empty text. The loop ends only when splitKey() returns a negative
         * value or str becomes empty.
         */
        private int recvErrcode() {
            int errcode = 0;
            int cnt = 0;
            
            str = recvText(512);

            if (str == null || str.length() <= 0) return -1;

            while (str != null && str.length() > 0) {            
                if (splitKey() < 0) return errcode;
                
                if (key.equalsIgnoreCase("errcode")) {
                    errcode = Integer.parseInt(cont); 
                    cnt++;
                }
            }
            
            return errcode;  
        }
        
        
		/**
		 * Skips whatever bytes are available until five polls in a row, 100 ms apart, find none
		 * (about 0.5 s of quiet). It returns 0, or -1 on an exception.
		 */
		private int clearInputStream() {
			int READ_TIMEOUT_COUNT = 5;
			int readSize = 0;
			int readTimeoutCount = 0;
			try {			

				while(true){
					readSize = inputStream.available();
					if (readSize == 0){
						++readTimeoutCount;
						Thread.sleep(100);
					}
					else{
						inputStream.skip(readSize);
						readTimeoutCount = 0;
					}
					
					if (readSize == 0 && readTimeoutCount >= READ_TIMEOUT_COUNT){
						break;
					}
				}
				
				return 0;

			} catch(Exception e) {
				e.printStackTrace();
			}						

			return -1;
		}


		/**
		 * Sends the NUL-terminated text command and returns the result of sendText.
		 */
		private int cprocSubsessionTeardown() {
            String command;
            
            command = "subsession_teardown\0";
            
            return sendText(command);
        }


		/**
		 * Returns -1 if sending the NUL-terminated stop text fails, 0 otherwise.
		 */
		private int cprocStreamingStop() {
		    if (sendText("streaming_stop\0") < 0)
		        return -1;

		    return 0;
    	}


		/**
		 * Decodes queued frames. It sets waitRecv as back-pressure, filters frames by channel and
		 * frame id, sleeps to keep the recorded frame spacing, decodes into an RGB_565 bitmap and
		 * queues it for drawing.
		 */
		class DecoderThread extends Thread {
			private DataManagerStructure.EncodeDataInfo encodeData;			

			@Override
			public void run() {

				df.openDecoder();

				long last_msec = 0;
				long last_tick = 0;
				long delay;

				while (rundecoderthread) {

					int EncodeDataSize = encodeDataInfos.size();

					// The stream loop pauses when 20 or more frames are queued and resumes once
					// the decoder drops below 20.
					if (EncodeDataSize < 20) {
						waitRecv = false;
					} else {
						waitRecv = true;
					}

					if (EncodeDataSize > 0 && !is_playstop) {

						try {
							encodeData = encodeDataInfos.poll();

							if (encodeData == null) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}

						} catch (NoSuchElementException e) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							encodeDataInfos.clear();
							continue;
						}

						FrameHeader.FRAME_INFO_2 fh = encodeData.getHeader();

						// Multi-camera mode decodes every channel but drops 0x41 frames, and
						// resets before_channel so a later single-camera switch waits again.
						if (dataManager.isMultiCamera()) {
							before_channel = -1;
							if (fh.getframeframeid() == 0x41)
								continue;

						} else {
							// Single-camera mode drops other channels and, after a channel change,
							// drops 0x41 frames until a 0x40 frame is accepted.
							if (fh.getframechannel() != dataManager.getPlayChannel())
								continue;

							if (before_channel != fh.getframechannel()) {
								if (fh.getframeframeid() == 0x41)
									continue;
							}
							before_channel = fh.getframechannel();
						}

						byte[] frameData = encodeData.getData();

						// Delay is the timestamp gap minus the time already spent since the last
						// frame. For example, msec 1000 then 1040 with 15 ms elapsed sleeps 25 ms.
						// Gaps over 2000 ms, as after a seek, and negative values give no sleep.
						delay = fh.getmsec() - last_msec;
						delay = delay - (get_tick_count() - last_tick);

						if (delay > 2000) delay = 0;

						if (delay > 0) {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						last_tick = get_tick_count();
						last_msec = fh.getmsec();

						// Queued ids are only 0x40 or 0x41, so the frame type passed to the
						// decoder is 0 or 1.
						int frameType = fh.getframeframeid() - 0x40;

						final Bitmap mBitmap = Bitmap.createBitmap(fh.getframewidth(), fh.getframeheight(), Bitmap.Config.RGB_565);
						df.decodeFrame(frameData, mBitmap, fh.getframewidth(), fh.getframeheight(), fh.getframewidth(), fh.getframeheight(), fh.getframechannel() % 4, fh.get_codec_id(), frameType);

						playback_playtime(fh.getyear(), fh.getmonth(), fh.getday(), fh.gethour(), fh.getminute(), fh.getmsec());

						// At most six bitmaps wait for drawing; when the queue is fuller, the
						// decoded bitmap is dropped.
						if (drawImageInfos.size() <= 5)
							drawImageInfos.offer(new DataManagerStructure.DrawImageInfo(mBitmap, 0L, fh.getframechannel()));

					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
    }
    
}
