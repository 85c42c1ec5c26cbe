/*
 * Manages one camera-recorder session through HCNetSDK and the PlayM4 Player, covering live view,
 * playback by time, pan-tilt control, a monthly recording calendar, channel names and snapshots.
 * play_start runs HikStreamThread, which logs in, keeps m_iLogID and then idles until play_stop.
 * Every live and playback method returns early while m_iLogID is negative, so login must come
 * first. startPlay through startPlay3 open up to four live handles, and startPlayPb opens one
 * playback handle. Their data callbacks route into processRealData and its three siblings, which
 * open a player port on the stream header and feed it all later data. Slot 0's handle m_iPlayID
 * and port m_iPort are shared by live view, playback, pan-tilt and presets, and guards in the
 * start methods keep live slot 0 and playback from running together.
 */
package com.pelnonex.iSmartView.network;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_FILECOND;
import com.hikvision.netsdk.NET_DVR_FINDDATA_V30;
import com.hikvision.netsdk.NET_DVR_IPPARACFG_V40;
import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_PLAYBACK_INFO;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.hikvision.netsdk.PlaybackCallBack;
import com.hikvision.netsdk.RealPlayCallBack;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.Utilities;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.MediaPlayer.PlayM4.Player;

public class HikSocket implements Protocol, Globals
{
	private final String CLASS_NAME = "HikSocket.class";
	
	private DataManager dataManager = DataManager.getInstance();

	private byte[] recvData = new byte[SOCKET_BUFFER_SIZE];
	/**
	 * Created by play_start and dropped by play_stop, so each new start builds a fresh thread.
	 */
	private HikStreamThread hikthread;
	private DVRPC dvrPC;
	/**
	 * Channel count read by loginDevice from the device info; 0 until then. setMaxCameraInput
	 * copies it into the hardware spec, and mode 2 of getAllChannelConfigData loops over it.
	 */
	private int max_channel;
	/**
	 * True while the three extra slots are meant to be playing; stop and restart paths touch slots
	 * 1 to 3 only when it is set.
	 */
	private boolean isMulti;
	/**
	 * Command code of the last pan-tilt action started with stop flag 0, or 0 when none is
	 * running; setPanTiltStop resends it with stop flag 1.
	 */
	private int before_ptzcmd;
	/**
	 * Channel offset for slot 0, added to iFirstChannelNo to form the device channel; m_channel1
	 * to m_channel3 do the same for the other slots.
	 */
	private int m_channel;
	private int m_channel1;
    private int m_channel2;
    private int m_channel3;
    
    /**
     * Last channel given to changeChannel; realtime_start restarts live view from it.
     */
    private int pb_channel;
    
    /* 시간 설정 */
    private String MyIP;
    private boolean is_playstop;
    boolean waitRecv;
    private boolean first_playstop;
    private boolean msg_update;
    private boolean time_update;
    /**
     * 1 after play_start and 0 after play_stop; reported by get_is_playback.
     */
    private int is_playback = 0;
    /**
     * mYear to mSecond hold the requested date and time, set through the setters or by
     * check_playback_time.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private int mSecond;
    /**
     * Playback start time read by startPlayPb. It is copied from the m fields by set_second(0) and
     * overwritten from the player's frame clock by getTimeStamp.
     */
    private int mplayyear;
    private int mplaymonth;
    private int mplayday;
    private int mplayhour;
    private int mplayminute;
    private int mplaysecond;
    private boolean changeDateTime = false;
    private DAYT_2 timetable;
     
    /**
     * Live handles for slots 0 to 3; -1 means no stream, and startPlayN uses a non-negative value
     * as a sign that the slot is running.
     */
    private int 				m_iPlayID = -1;
	private int                 m_iPlayID1 = -1;
	private int                 m_iPlayID2 = -1;
	private int                 m_iPlayID3 = -1;
	/**
	 * Playback handle; while it is non-negative, every startPlay variant refuses to start.
	 */
	private int                 m_iPlaybackID = -1;
	/**
	 * Base device channel number, computed by startPlay and reused by startPlay1 to startPlay3 and
	 * by startPlayPb; -1 before the first startPlay.
	 */
	private int                 iFirstChannelNo = -1;
	/**
	 * Login handle from loginDevice. It outlives the stream thread, so a later run logs it out and
	 * logs in again.
	 */
	private int                 m_iLogID = -1;
	/**
	 * Player ports for slots 0 to 3, allocated on the first stream header in processRealData and
	 * reset to -1 by the stop methods and Cleanup.
	 */
	private int                 m_iPort = -1;
	private int                 m_iPort1 = -1;
	private int                 m_iPort2 = -1;
	private int                 m_iPort3 = -1;
	private SurfaceHolder       m_holder;	
	private SurfaceHolder       m_holder1;
	private SurfaceHolder       m_holder2;
	private SurfaceHolder       m_holder3;
	/**
	 * Stays null when NET_DVR_Init fails in the constructor; setHolder, setHolderPb and
	 * disconnection check this before using it.
	 */
	private Player              m_oPlayerSDK         = null;
	private NET_DVR_DEVICEINFO_V30 m_oNetDvrDeviceInfoV30 = null;

	private int display_width;
	private int display_height;
	boolean rundecoderthread;
	private int before_channel = -1;	
	/* 시간 설정 end */
	
	private int thisPreset;
	
	/**
	 * Shared by all instances; set by monthlycallback, which also raises calendar_recv to 1.
	 */
	static Protocol.MONTHLY_DATA month_data;
	static int calendar_recv = 0;
	private boolean calendar_wait = false;
	boolean first_frame;
	/**
	 * Parser state for splitLine, splitKey and checkNextLine: str is the unread text, and key and
	 * cont are the halves of the last line split at '='.
	 */
	private String key = null;
	private String cont = null;
	private String str = null;
	
	private boolean search_mode = false;
	/**
	 * Set true when the stream thread starts running and false by disconnection.
	 */
	private boolean m_alive = false;
	
	boolean first_decoding = true;
	
	
	
	public int get_is_playback(){
		return is_playback;
	}
	
	//등록된 아이피, 포트, 아이디, 패스워드
	public HikSocket(String ip, String port, String id, String passwd)
	{
		// The port stays a string here and is parsed only in loginDevice and getDvrPort, so a
		// non-numeric port fails there, not at construction.
		dvrPC = new DVRPC();
		isMulti = false;
		dvrPC.getParam().setIpaddr(ip);
		dvrPC.getParam().setPort(port);
		dvrPC.getParam().setUserid(id);
		dvrPC.getParam().setPasswd(passwd);
		
		// The player instance is fetched only after a successful SDK init; both constructors
		// follow this same rule.
		if (HCNetSDK.getInstance().NET_DVR_Init()) {
        	m_oPlayerSDK = Player.getInstance();
        }
	}

	/**
	 * Reuses an existing DVRPC with its stored parameters and resets max_channel to 0 until
	 * loginDevice reads the device's real count.
	 */
	public HikSocket(Protocol.DVRPC thisDvrPC)
	{
		dvrPC = thisDvrPC;
		max_channel = 0;
		isMulti = false;
		
		if (HCNetSDK.getInstance().NET_DVR_Init()) {
        	m_oPlayerSDK = Player.getInstance();
        }
	}
	
	 public void set_year(int value)
	 {
	     mYear = value;
	 }
	 
	 public void set_month(int value)
	 {
	     mMonth = value;
	 }
	 
	 public void set_day(int value)
	 {
	     mDay = value;
	 }
	 
	 public void set_hour(int value)
	 {
	     mHour = value;
	 }
	 
	 public void set_minute(int value)
	 {
	     mMinute = value;
	 }
	
	 /**
	  * A second of 0 also copies the whole m date and time into the mplay start time, so year
	  * through minute must be set before set_second(0). Any other value changes only mSecond.
	  */
	 public void set_second(int value)
	 {
	     mSecond = value;
	     
	 	if (value == 0) {
	     	mplayyear = mYear;
	     	mplaymonth = mMonth;
	     	mplayday = mDay;
	     	mplayhour = mHour;
	     	mplayminute = mMinute;
	     	mplaysecond = mSecond;
	     }
	 }
	 
	 /**
	  * Passing true also resets before_channel to -1; false leaves it as it is.
	  */
	 public void set_chagetiem(boolean value)
	 {
		 changeDateTime = value;
		 if (value) before_channel = -1;
	 }
	 
	 public void set_timeupdate(boolean value)
	 {
		 time_update = value;  
	 }
	 
	 public int get_year()
	 {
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
	 
	 public int get_minute()
	 {
	     return mMinute;
	 }
	 
	 public int get_playyear()
	 {
	     return mplayyear;
	 }
	 
	 public int get_playmonth()
	 {
	     return mplaymonth;
	 }
	 
	 public int get_playday()
	 {
	     return mplayday;
	 }
	 
	 public int get_playhour()
	 {
	     return mplayhour;
	 }
	 
	 public int get_playminute()
	 {
	     return mplayminute;
	 }
	 
	 public int get_playsecond()
	 {
	     return mplaysecond;
	 }
	 
	 public boolean get_timeupdate()
	 {
	     return time_update;
	 }
	 
	 public boolean get_msgupdate()
	 {
	     return msg_update;
	 }
	 
	 public void set_msgupdate(boolean value)
	 {
	     msg_update = value;
	 }
	 
	 /**
	  * Pauses the slot 0 port when value is true and resumes it when false; first_decoding is set
	  * back to true either way.
	  */
	 public void set_playstop(boolean value)
	 {
		 first_decoding = true;
		 if (value) {
			 m_oPlayerSDK.pause(m_iPort, 1);
		 } else {
			 m_oPlayerSDK.pause(m_iPort, 0);
		 }
	 }
	 
	 public Point get_image_size()
	 {
		 Point imageSize = new Point();
		 imageSize.x = display_width; 
		 imageSize.y = display_height;
		 return imageSize;
	 }
	 
	 public void set_playstop_delay()
	 {
	 }
	 
	 /**
	  * All four holders are stored. Each slot whose port is open moves to its holder at once; the
	  * others take theirs when their stream opens in processRealData.
	  */
	 public void setHolder(SurfaceHolder holder, SurfaceHolder holder1, SurfaceHolder holder2, SurfaceHolder holder3) {
		 m_holder = holder;
		 m_holder1 = holder1;
		 m_holder2 = holder2;
		 m_holder3 = holder3;
		 
		 // Each open port is moved to its own holder, with the slot number as the second argument;
		 // with no player only the stored holders change.
		 if (null != m_oPlayerSDK)
        {
            if (-1 != m_iPort) {
                if (!m_oPlayerSDK.setVideoWindow(m_iPort, 0, holder)) Log.v("test", "Player setVideoWindow failed");
            }
            if (-1 != m_iPort1) {
            	if (!m_oPlayerSDK.setVideoWindow(m_iPort1, 1, holder1)) Log.v("test", "Player setVideoWindow failed");
            }
            if (-1 != m_iPort2) {
            	if (!m_oPlayerSDK.setVideoWindow(m_iPort2, 2, holder2)) Log.v("test", "Player setVideoWindow failed");
            }
            if (-1 != m_iPort3) {
            	if (!m_oPlayerSDK.setVideoWindow(m_iPort3, 3, holder3)) Log.v("test", "Player setVideoWindow failed");
            }
        }
	 }
	 
	 /**
	  * Playback uses only the slot 0 port, so only m_holder and m_iPort are involved.
	  */
	 public void setHolderPb(SurfaceHolder holder) {
		 m_holder = holder;
		 
		 if (null != m_oPlayerSDK) {
			 if (-1 != m_iPort) {
				 if (!m_oPlayerSDK.setVideoWindow(m_iPort, 0, holder)) Log.v("test", "Player setVideoWindow failed");
			 }
		 }
	 }
	 
	 /**
	  * Only switches the DVRPC into search mode; the result is always 0.
	  */
	 public int userlistaccessright()
		{
		dvrPC.set_serch_mode(true);
		 return 0;
		}
		
		public DVRPC getDvrPC()
		{
			return dvrPC;
		}

		/**
		 * Clears the alive and decoder flags, then stops slot 0, and slots 1 to 3 only in quad
		 * mode.
		 */
		public void disconnection()
		{
			m_alive = false;
			rundecoderthread = false;
			stopPlay();
			if (isMulti) {
			    stopPlay1();
		        stopPlay2();
		        stopPlay3();
			}
			if (null != m_oPlayerSDK)
	        {
	            // A stop method resets its port to -1 only when its whole stop sequence succeeds,
	            // so only ports left open reach this point. The else-if chain detaches at most one
	            // of them, the first in slot order.
	            if (-1 != m_iPort) {
	                if (!m_oPlayerSDK.setVideoWindow(m_iPort, 0, null)) Log.v("test", "Player setVideoWindow failed");
	            } else if (-1 != m_iPort1) {
	            	if (!m_oPlayerSDK.setVideoWindow(m_iPort1, 1, null)) Log.v("test", "Player setVideoWindow failed");
	            } else if (-1 != m_iPort2) {
	            	if (!m_oPlayerSDK.setVideoWindow(m_iPort2, 2, null)) Log.v("test", "Player setVideoWindow failed");
	            } else if (-1 != m_iPort3) {
	            	if (!m_oPlayerSDK.setVideoWindow(m_iPort3, 3, null)) Log.v("test", "Player setVideoWindow failed");
	            }
	        }
		}
		
		public void disconnectionPb()
		{
			// stopPlayPb resets m_iPort to -1 itself, whether or not its calls succeed.
			stopPlayPb();
			if (null != m_oPlayerSDK)
	        {
	            if (-1 != m_iPort) {
	                if (!m_oPlayerSDK.setVideoWindow(m_iPort, 0, null)) Log.v("test", "Player setVideoWindow failed");
	            }
	        }
		}
		
		public boolean get_alive()
		{
		    return m_alive;
		}
	 
	/**
	 * search_mode holds the inverse of the value passed in.
	 */
	public void set_mode(boolean value) {
		search_mode = !value;
	}
	/**
	 * Stops the live slots, then Cleanup frees all four ports and ends with NET_DVR_Cleanup, the
	 * counterpart of the NET_DVR_Init made in the constructors.
	 */
	public void clean()
	{
		stopPlay();
		if (isMulti) {
		    stopPlay1();
	        stopPlay2();
	        stopPlay3();
		}
		Cleanup();
		
	}

	/**
	 * Parses a version banner. Below 19 bytes (the magic's length) it returns -1, a "DVROEM"
	 * prefix returns -2 without parsing, and any other prefix returns -3. After the magic come 24
	 * hex characters: eight two-digit kernel and driver version parts, then an 8-digit
	 * video-rights word. Results go into this instance's dvrPC, and the return is 0 or -4 for old
	 * kernels and 1 otherwise.
	 */
	private int getMagicCode(Protocol.DVRPC obj, byte[] recvData, int recvDataSize)
	{
		String recvDataPrefix = new String(Protocol.ByteUtil.divideByteArray(recvData, 0, 19));
		int ver_number[] = new int[15];
		int i;
		
		if (recvDataSize < "DVRVERSIONMAGICCODE".length()) {
			Log.e(CLASS_NAME, "getMagicCode return -1");
			return -1;
		} else if (recvDataPrefix.startsWith("DVROEM")) {
			return -2;
		} else if (recvDataPrefix.startsWith("DVRVERSIONMAGICCODE")) {
			dvrPC.setOem_id(0);
		} else {
			Log.e(CLASS_NAME, "getMagicCode return -3");
			return -3;
		}
		recvDataSize -= "DVRVERSIONMAGICCODE".length();

		recvDataPrefix = new String(Protocol.ByteUtil.divideByteArray(recvData, 19, 24));

		// Pairs are read in order, so "03050000" gives kernel major 3, minor 5, patch 0, ext 0.
		for (i = 0; i < 8; i++) {
			ver_number[i] = Integer.parseInt(recvDataPrefix.substring(i*2, (i + 1) * 2), 16);
		}
		// Parsed as a long and cast, so a word with its top bit set, such as "FFFFFFFF", becomes
		// -1 instead of overflowing Integer.parseInt.
		ver_number[8] = (int) Long.parseLong(recvDataPrefix.substring(16,24), 16);
		recvDataSize -= 24;

		// The size has dropped by 19 and by 24, so a 43-byte banner leaves 0 and takes the default
		// branch, while a 67-byte one leaves 24 for three more 8-digit fields.
		if (recvDataSize > 0) {
			recvDataPrefix = new String(Protocol.ByteUtil.divideByteArray(recvData, 24+19, recvDataSize));
			
			for (i = 0; i < 3; i++) {
				String s = recvDataPrefix.substring(i*8,(i+1)*8);
				ver_number[9 + i] = Utilities.HexNumbericStringToInteger(s);
			}
			
			recvDataSize -= 24;
		} else { 
			// Defaults used without a tail; index 11 set to 0xff000000 leads to streaming protocol
			// 1 below.
			ver_number[9] = 0xffff;
			ver_number[10] = 0;
			ver_number[11] = 0xff000000;
		}

		dvrPC.getVer_kernel().setMajor(ver_number[0]);
		dvrPC.getVer_kernel().setMinor(ver_number[1]);
		dvrPC.getVer_kernel().setPatch(ver_number[2]);
		dvrPC.getVer_kernel().setExt(ver_number[3]);
		dvrPC.getVer_driver().setMajor(ver_number[4]);
		dvrPC.getVer_driver().setMinor(ver_number[5]);
		dvrPC.getVer_driver().setPatch(ver_number[6]);
		dvrPC.getVer_driver().setExt(ver_number[7]);
		dvrPC.setVideo_rights(ver_number[8]);
		dvrPC.setAudio_rights(ver_number[9]);
		
		
		// Packs the version as major<<16|minor, so kernel 3.4 (0x30004) is below 3.5 (0x30005) and
		// takes the old path, which builds the hardware spec from field 10.
		if ((dvrPC.getVer_kernel().getExt() == 0) 
						&& versionCmp(dvrPC.getVer_kernel(), "<", 3, 5))
		{
			dvrPC.setStreaming_protocol(0);
			if (Protocol.ProtocolUtils.makeHWSpec(ver_number[10], dvrPC.getHwspec()) < 0) {
				Log.e(CLASS_NAME, "getMagicCode return -4");
				return -4;
			} else {
				return 0;
			}
		} else {
			// Only this exact value in field 11 selects protocol 2; every other value, including
			// the default, gives 1.
			if (ver_number[11] == 0xff020000) {
				dvrPC.setStreaming_protocol(2);
			} else {
				dvrPC.setStreaming_protocol(1);
			}
		}

		return 1;
	}
	
	/**
	 * Call after login, since max_channel is 0 before that; getCameraInfo and sendCalendarData
	 * size their work from this hardware spec count.
	 */
	public void setMaxCameraInput() {
		dvrPC.getHwspec().setMaxCameraInput(max_channel);
	}

	/**
	 * Needs at least 32 bytes, then reads the first 20 characters as ten two-digit hex values, in
	 * order: board id, camera, video, audio and sensor inputs, alarm outputs, live board type, TV
	 * outputs, features and reserved. For example, "0110" starts board id 1 with 16 cameras. The
	 * board id then picks the model name.
	 */
	private int getMagicCodeExt(Protocol.DVRPC obj, byte[] recvData, int recvDataSize)
	{
		String recvDataPrefix;
		int[] info_number = new int[10];
		
		if (recvDataSize < 32) {
			Log.e(CLASS_NAME, "getMagicCodeExt return -1");
			return -1;
		}
		
		recvDataPrefix = new String(recvData);
		for (int i = 0; i < 10; i++) {
			info_number[i] = Integer.parseInt(recvDataPrefix.substring(i*2, (i + 1) * 2), 16);
		}
		
		obj.getHwspec().setBoardId(info_number[0]);
		obj.getHwspec().setMaxCameraInput(info_number[1]);
		obj.getHwspec().setMaxVideoInput(info_number[2]);
		obj.getHwspec().setMaxAudioInput(info_number[3]);
		obj.getHwspec().setMaxSensorInput(info_number[4]);
		obj.getHwspec().setMaxAlarmOutput(info_number[5]);
		obj.getHwspec().setLiveBoardType(info_number[6]);
		obj.getHwspec().setMaxTVOutput(info_number[7]);
		obj.getHwspec().setFeatures(info_number[8]);
		obj.getHwspec().setReserved(info_number[9]);
		obj.getHwspec().setModel_name(Protocol.ProtocolUtils.getModelName(obj.getHwspec().getBoardId()));
		
		return 0;
	}



	

	/**
	 * Every direction method has this shape: its command code goes through the slot 0 live handle
	 * with stop flag 0 and speed position + 1, so position 0 sends speed 1. Success records the
	 * code for setPanTiltStop, and failure clears it to 0. It returns 0 or -1.
	 */
	public int setPanTiltLeft(int position)
	{
		
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 23, 0, position + 1))	{
			before_ptzcmd = 23;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltRight(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 24, 0, position + 1))	{
			before_ptzcmd = 24;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltUp(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 21, 0, position + 1))	{
			before_ptzcmd = 21;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}
	
	public int setPanTiltDown(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 22, 0, position + 1))	{
			before_ptzcmd = 22;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltLeftUp(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 25, 0, position + 1))	{
			before_ptzcmd = 25;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltLeftDown(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 27, 0, position + 1))	{
			before_ptzcmd = 27;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltRightUp(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 26, 0, position + 1))	{
			before_ptzcmd = 26;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltRightDown(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 28, 0, position + 1))	{
			before_ptzcmd = 28;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}
	}

	public int setPanTiltZoomIn(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 11, 0, position + 1))	{
			before_ptzcmd = 11;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	
	}

	public int setPanTiltZoomOut(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 12, 0, position + 1))	{
			before_ptzcmd = 12;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	
	
	}

	public int setPanTiltIrisIn(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 15, 0, position + 1))	{
			before_ptzcmd = 15;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	
	
	}

	public int setPanTiltIrisOut(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 16, 0, position + 1))	{
			before_ptzcmd = 16;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	
	}


	public int setPanTiltFocusIn(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 13, 0, position + 1))	{
			before_ptzcmd = 13;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	

	}

	public int setPanTiltFocusOut(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 14, 0, position + 1))	{
			before_ptzcmd = 14;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}	
	}

	public int setPanTiltAutoOn(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 29, 0, position + 1))	{
			before_ptzcmd = 29;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}			
	}

	/**
	 * Sends the same code that setPanTiltAutoOn starts, but with stop flag 1, and clears
	 * before_ptzcmd whether or not the call succeeds.
	 */
	public int setPanTiltAutoOff(int position)
	{
		if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, 29, 1, position + 1))	{
			before_ptzcmd = 0;
			return 0;
		} else {
			before_ptzcmd = 0;
			return -1;
		}		
	}


	/**
	 * Resends the last started code with stop flag 1. It returns -1 when nothing is running. If
	 * the SDK call fails it also returns -1 but keeps before_ptzcmd, so a retry sends the same
	 * stop.
	 */
	public int setPanTiltStop(int position)
	{
		if (before_ptzcmd != 0) {
			if (HCNetSDK.getInstance().NET_DVR_PTZControlWithSpeed(m_iPlayID, before_ptzcmd, 1, position + 1))	{
				before_ptzcmd = 0;
				return 0;
			} else {
				return -1;
			}		
		} else {
			return -1;
		}
		
	}
	
	public static final int LOGIN_STAT_FAILED               = -1;
	public static final int LOGIN_STAT_INITIAL              = 0;
	public static final int LOGIN_STAT_LOGIN                = 1;
	
	/**
	 * Static, so every instance and its stream thread read and write the same login state.
	 */
	static int login_state = 0;
	
    public int getLoginStat()
    {
    	return login_state;
    }

    /**
     * Remembers the preset for setTourStop; the result is always 0.
     */
    public int setPresetStart(int preset)
    {
    	thisPreset = preset;
    	return sendPresetCommand(128, preset);
    }

    /**
     * Type 129 is not forwarded by sendPresetCommand, so no SDK call is made and the result is 0.
     */
    public int setTourStart(int tour)
    {
    	thisPreset = tour;
    	return sendPresetCommand(129, tour);
    }

    /**
     * Reuses the number stored by the last setPresetStart or setTourStart.
     */
    public int setTourStop()
    {
    	return sendPresetCommand(130, thisPreset);
    }

    // 프리셋 이동(128)만 장치로 전달된다
    private int sendPresetCommand(int type, int preset)
    {
    	if (type == 128) {
			
			// Uses the slot 0 live handle, so it needs a running startPlay. The SDK result is
			// ignored, and the method returns 0 in every case.
			HCNetSDK.getInstance().NET_DVR_PTZPreset(m_iPlayID, 39, preset);
			
    	}
    	
		return 0;
    }

    private boolean versionCmp(Protocol.VERSION_INFO this_version, String op, int major, int minor)
	{
    	// Major goes in the high 16 bits and minor in the low ones: 3.5 packs to 0x30005 (196613).
    	// An operator string not in the list gives false.
    	long pc_version = (long) ((this_version.getMajor() << 16) | this_version.getMinor());
		long my_version = (long) ((major << 16) | minor);

		if (op.compareTo("<") == 0) {
			if (pc_version < my_version) { return true; } else { return false; }
		} else if (op.compareTo(">") == 0) {
			if (pc_version > my_version) { return true; } else { return false; }
		} else if (op.compareTo("==") == 0) {
			if (pc_version == my_version) { return true; } else { return false; }
		} else if (op.compareTo(">=") == 0) {
			if (pc_version >= my_version) { return true; } else { return false; }
		} else if (op.compareTo("<=") == 0) {
			if (pc_version <= my_version) { return true; } else { return false; }
		} else if (op.compareTo("!=") == 0) {
			if (pc_version != my_version) { return true; } else { return false; }
		}
		
		return false;
	}

	
	/**
	 * Only lowers the run flag; the thread's wait loop notices within about 100 ms and sets
	 * login_state back to LOGIN_STAT_INITIAL. m_iLogID is kept.
	 */
	public int play_stop() {
		is_playback = 0;
		if (hikthread!=null) {
			hikthread.threadStop();
	        hikthread = null;
		}
		return 0;
	}
	
	/**
	 * Must be paired with play_stop: threadStart calls Thread.start, which throws
	 * IllegalThreadStateException when called on a thread already started.
	 */
	public int play_start() {
		is_playback = 1;
		if (hikthread==null) {  
	        hikthread = new HikStreamThread(dvrPC);
		}
		hikthread.threadStart();
		return 0;
	}
	
	/**
	 * Reports the shared run flag, not whether the thread is still alive.
	 */
	public boolean isStarted() {
		if (hikthread==null) return false;
		return hikthread.isThreadStarted();
	}
    

	
	public void realtime_stop() {
		stopPlay();
		if (isMulti) {
		    stopPlay1();
	        stopPlay2();
	        stopPlay3();
		}
	}
	
	/**
	 * Slots 1 to 3 take the three channels after pb_channel, matching changeChannel's layout.
	 */
	public void realtime_start() {
		startPlay(pb_channel);
		if (isMulti) {
		    startPlay1(pb_channel + 1);
	        startPlay2(pb_channel + 2);
	        startPlay3(pb_channel + 3);
		}
	}
	
	/**
	 * Mode 0 is live view and any other mode is playback. A startPlay variant on a slot that is
	 * already running only stops it and returns, so every restart below stops first. In quad mode,
	 * channel 4 fills slots 0 to 3 with offsets 4, 5, 6 and 7.
	 */
	public int changeChannel(int channel, boolean multi, int mode) {
		pb_channel = channel;
		if (mode == 0) {
			if (multi) {
				stopPlay();
				startPlay(channel);
				// When the quad view was not running, slots 1 to 3 are free and start directly;
				// otherwise each is stopped, then started.
				if (!isMulti) {
					startPlay1(channel + 1);
			        startPlay2(channel + 2);
			        startPlay3(channel + 3);
				} else {
					stopPlay1();
					startPlay1(channel + 1);
			        stopPlay2();
			        startPlay2(channel + 2);
			        stopPlay3();
			        startPlay3(channel + 3);
				}
				
				isMulti = true;
			} else {
				if (isMulti) {
				    stopPlay1();
		            stopPlay2();
		            stopPlay3();
				}
				stopPlay();
				startPlay(channel);	
	        	isMulti = false;
			}
		} else {
			if (isMulti) {
			    stopPlay1();
	            stopPlay2();
	            stopPlay3();
			}
			stopPlayPb();
			startPlayPb(channel);
			isMulti = false;
		}
		
		return 0;
	}
	
	/**
	 * Only marks the DVRPC for reselection with the new flags; the result is always 0.
	 */
	public int changeChannelFlags(int flags)
	{
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		dvrPC.getNscpObj().setVideoChFlags(flags);
		return 0;
    }
	
	public int sendPlaybackDate()
    {		
    	return 0; 	
    }
	
	/**
	 * Runs a whole-day file search for every camera 1 to max_ch and every day 1 to lastday, so 4
	 * cameras over 30 days means 120 searches. date needs at least 31 entries, all cleared first.
	 * A day is marked 1 when any found file's stop time falls on it. The result is always 0.
	 */
	public int sendCalendarData(int year, int month, int[] date, int lastday)
    {
		int max_ch = dvrPC.getHwspec().getMaxCameraInput();
    	int ch, h;
    	NET_DVR_TIME struBegin = new NET_DVR_TIME();
    	NET_DVR_TIME struEnd = new NET_DVR_TIME();
    	NET_DVR_TIME before = new NET_DVR_TIME();
    	NET_DVR_FILECOND strFilecond = new NET_DVR_FILECOND();

    	// 날짜 초기화
    	for(int i = 0; i < 31; i++) {
    		date[i] = 0; 
    	}
    	
    	for(ch = 1; ch < (max_ch+1); ch++ ){
    		for(h=0;h<lastday;h++){ 
    			// 검색할 기간의 시작시간 설정
    			struBegin.dwYear = year;
    			struBegin.dwMonth = month;
    			struBegin.dwDay = h + 1;
    			struBegin.dwHour = 0;
    			struBegin.dwMinute = 0;
    			struBegin.dwSecond = 0;

    			// 검색할 기간의 종료시간 설정
    			struEnd.dwYear = year;
    			struEnd.dwMonth = month;
    			struEnd.dwDay = h + 1;
    			struEnd.dwHour = 23;
    			struEnd.dwMinute = 59;
    			struEnd.dwSecond = 59;
    			
    			before.dwYear = 3000;
    			before.dwMonth = 0;
    			before.dwDay = 0;
    			before.dwHour = 0;
    			before.dwMinute = 0;
    			before.dwSecond = 0;
    			
    			strFilecond.dwFileType = 0xFF;         	// 검색할 녹화파일 타입(0xff - 전부 검색) 
    			strFilecond.dwIsLocked = 0xFF;			// 파일 잠금 유무 (0 - not locked, 1 - locked, 0xff - all file)
    			strFilecond.lChannel = ch;				// 채널 번호 										
    			strFilecond.struStartTime = struBegin;		// 검색할 기간의 시작 시간 설정
    			strFilecond.struStopTime = struEnd;		// 검색할 기간의 종료 시기 설정

    			// 해당 날짜에 파일 검색
    			int fhandle = HCNetSDK.getInstance().NET_DVR_FindFile_V30(m_iLogID, strFilecond);
    			
    			NET_DVR_FINDDATA_V30 findData = new NET_DVR_FINDDATA_V30();
    			int res = 0;
    			// Only a result of 1002 repeats the loop; every other result ends this day's
    			// search.
    			while (res > -1) {
    				res = HCNetSDK.getInstance().NET_DVR_FindNextFile_V30(fhandle, findData);
    				
    				// The 1 to 31 check keeps the index inside date, so a record with day 0 marks
    				// nothing.
    				if (1 <= findData.struStopTime.dwDay && 31 >= findData.struStopTime.dwDay)
    					date[findData.struStopTime.dwDay - 1] = 1;
    				
    				if (res == 1002) continue; 
    				else break;
    			}
    			// Each day's search handle is closed before the next day opens a new one.
    			HCNetSDK.getInstance().NET_DVR_FindClose_V30(fhandle);
    		}
    	}
    	
    	return 0;
    }
	
	private void jnistat(int state)
    {
    	login_state = state;
    	
    	// Any negative state also lowers rundecoderthread.
    	if (login_state < 0) {
    		rundecoderthread = false;
    	}
    }
    
    private void monthlycallback(byte[] date) {
    	month_data = new Protocol.MONTHLY_DATA(date);
    	calendar_recv = 1;
    }
	
	/**
	 * Milliseconds since boot, including deep sleep, so the value does not jump when the wall
	 * clock is changed.
	 */
	public long get_tick_count()
    {
    	return SystemClock.elapsedRealtime();
    }
	 
	 /**
	  * Runs the login, then idles until threadStop lowers the run flag. Streaming itself is
	  * started by the outer class's methods, not by this thread.
	  */
	 public class HikStreamThread extends Thread {
		    long chFlag;
		    long chErr = 0;
		    boolean firstStream = true;
		    boolean next_i_frame;
		    String errCode;
		    int videoChFlag = 0;
			int error = 0;
			boolean noVideoChannel = false;
			int skip = 0;
			int channelCheckNumber = -1;
			
			private DVRPC dvrPC;
		    
		    Protocol.CH_STAT chStats[];
		    
		    /**
		     * Resets the shared static login_state as soon as the thread object is built.
		     */
		    public HikStreamThread(DVRPC dvrconn) {
		    	dvrPC = dvrconn;
		    	chStats = dvrconn.getCh_stat();
		    	login_state = LOGIN_STAT_INITIAL;
		    }

		    /**
		     * The run flag is raised before start, so isThreadStarted is true at once and the wait
		     * loop in run does not exit immediately.
		     */
		    public void threadStart() { 	    	
		    	dvrPC.getNscpObj().setRunPbStream(true);
		    	dvrPC.getNscpObj().setResetVideoChannelSel(true);
		    	start();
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

		    
		    
		    /**
		     * Waits one second, then logs in; it returns the handle or -1. On success it stores
		     * the channel count and rewrites each channel's compression config. A non-numeric port
		     * throws here and reaches the catch in run.
		     */
		    private int loginDevice() {
				int iLogID = -1;
		    	
				
				m_oNetDvrDeviceInfoV30 = new NET_DVR_DEVICEINFO_V30();
				if (null == m_oNetDvrDeviceInfoV30) return -1;
				
				String strIP = dvrPC.getParam().getIpaddr();      // 设备IP地址或者域名
				int nPort = Integer.parseInt(dvrPC.getParam().getPort());                                  // 设备服务端口号
				String strUser =  dvrPC.getParam().getUserid();          // 设备登录用户名
				String strPsd = dvrPC.getParam().getPasswd() ;  // 设备登录密码

				
				 try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				// 0.登录ID（控制通道）
				iLogID = HCNetSDK.getInstance().NET_DVR_Login_V30(strIP, nPort, strUser, strPsd, m_oNetDvrDeviceInfoV30);
				if (iLogID < 0)
				{             
					return -1;
				} else 
				{ 
					max_channel = m_oNetDvrDeviceInfoV30.byChanNum;
					
					// 채널별 압축 설정을 읽어 다시 기록
					NET_DVR_COMPRESSIONCFG_V30 strTmp;
					strTmp = new NET_DVR_COMPRESSIONCFG_V30();
					
					// Config channels are numbered from 1. Each channel's compression config is
					// read and, when the read succeeds, written back unchanged.
					for(int i=0;i<max_channel;i++)
					{
						if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(iLogID, 1040, i+1, strTmp))
							HCNetSDK.getInstance().NET_DVR_SetDVRConfig(iLogID, 1041, i+1, strTmp);
					}	
					
				}
				
				return iLogID;
			}
		    
		    /**
		     * The callback ignores every event; it exists because NET_DVR_SetExceptionCallBack
		     * needs one.
		     */
		    private ExceptionCallBack getExceptiongCbf() {
		    	ExceptionCallBack oExceptionCbf = new ExceptionCallBack() {
		    		@Override
		    		public void fExceptionCallBack(int iType, int iUserID, int iHandle) {
		    			
		    		}
		    	};
		    
		    	return oExceptionCbf;
		    }
		    
		    /**
		     * Clears the per-session flags, logs in (or logs out and back in), publishes
		     * login_state, then waits for threadStop. The early returns on failure skip the wait
		     * loop and leave the state at LOGIN_STAT_FAILED.
		     */
		    @Override
		    public void run() {
		    	
		    	//실시간 영상용 변수 초기화
		    	login_state = LOGIN_STAT_INITIAL;
		    	first_playstop = true;
		    	first_frame = true;
		    	next_i_frame = false;
		    	calendar_wait = false;
		    	
		    	m_alive = true;
		    	

		        try {
		            // Without a login ID run logs in; with one it logs that session out and logs in
		            // anew.
		            if (m_iLogID < 0)
		            { 
		                m_iLogID = loginDevice();
		                if (m_iLogID < 0)
		                { 
		                   
		                	login_state = LOGIN_STAT_FAILED;
		                	return;
		                }

		                ExceptionCallBack oexceptionCbf = getExceptiongCbf();
		                if (null == oexceptionCbf)
		                {                   
		                	login_state = LOGIN_STAT_FAILED;
		                	return;
		                }

		                if (!HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(oexceptionCbf))
		                {                   
		                	login_state = LOGIN_STAT_FAILED;
		                	return;
		                }
		                login_state = LOGIN_STAT_LOGIN;
		            }
		            else
		            { 
		                // The re-login path does not register the exception callback again; the
		                // one set at first login is relied on.
		                if (!HCNetSDK.getInstance().NET_DVR_Logout_V30(m_iLogID))
		                { 
		                	login_state = LOGIN_STAT_FAILED;
		                	return;
		                }
		                m_iLogID = loginDevice();
		                login_state = (m_iLogID < 0) ? LOGIN_STAT_FAILED : LOGIN_STAT_LOGIN;
		            }

		        } catch (Exception err) {
		            Log.v("test", "error: " + err.toString());
		            login_state = LOGIN_STAT_FAILED;
		        }
		        
		        // A fresh login always starts at slot 0 offset 1 with quad view off.
		        if (login_state == LOGIN_STAT_LOGIN) {
		        	m_channel = 1;
		        	isMulti = false;
		        }
		        
		        // Polls the shared run flag every 100 ms, so play_stop ends the thread within
		        // about that time.
		        while(dvrPC.getNscpObj().isRunPbStream()) {
		        	try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        }
		        
		        // Reached only after a stop, so getLoginStat reads 0 after play_stop, not 1.
		        login_state = LOGIN_STAT_INITIAL;
			    

		   }
		}
	 /**
	     * @fn processRealData
	     * @brief 수신한 스트림 데이터를 플레이어로 전달
	     */
	    public void processRealData(int iPlayViewNo, int iDataType, byte[] pDataBuffer, int iDataSize, int iStreamMode)
	    {
	    	// 1: 시스템 헤더
	    	if (1 == iDataType) { 
	    		
	            // Only the first header (type 1) for a closed port sets up the player. It takes a
	            // port, sets the open mode (0 from live callbacks, 1 from playback), the key, a
	            // 10,485,760-byte (10×1024×1024) stream buffer and m_holder. A header that arrives
	            // while the port is open is ignored. Every other data type goes straight to
	            // inputData.
	            if (m_iPort < 0)
	            {
	            	
	                m_iPort = m_oPlayerSDK.getPort();
	                if (m_iPort == -1) {
	                	
	                    return;
	                }
	                
	                // With an empty header the port is taken but not opened or played.
	                if (iDataSize > 0) {
	                    if (!m_oPlayerSDK.setStreamOpenMode(m_iPort, iStreamMode)) {                   	
	                        return;
	                    }
	                    
	                    if (!m_oPlayerSDK.setSecretKey(m_iPort, 1, "STREAM_SECRET_KEY_PLACEHOLDER".getBytes(),128)) {
	                        return;
	                    }

	                    if (!m_oPlayerSDK.openStream(m_iPort, pDataBuffer, iDataSize,10*1024*1024)) {                    	
	                        return;
	                    }
	                    
	                    // The holder is read here when the port opens; a later setHolder moves the
	                    // open port to its new holder.
	                    if (!m_oPlayerSDK.play(m_iPort, m_holder)) {                      	
	                        return;
	                    }

	                }
	            }
	        } else {
	            m_oPlayerSDK.inputData(m_iPort, pDataBuffer, iDataSize);
	        }
	    }
	    
	    /**
	     * Same setup as processRealData, for slot 1 with m_iPort1 and m_holder1; its callback
	     * always passes mode 0.
	     */
	    public void processRealData1(int iPlayViewNo, int iDataType, byte[] pDataBuffer, int iDataSize, int iStreamMode)
	    {
	    	if (1 == iDataType) {
	    		
	            if (m_iPort1 < 0)
	            {
	                
	                m_iPort1 = m_oPlayerSDK.getPort();
	                if (m_iPort1 == -1) {
	                	
	                    return;
	                }
	                
	                if (iDataSize > 0) {
	                    if (!m_oPlayerSDK.setStreamOpenMode(m_iPort1, iStreamMode)) {                    	
	                        return;
	                    }
	                    
	                    if (!m_oPlayerSDK.setSecretKey(m_iPort1, 1, "STREAM_SECRET_KEY_PLACEHOLDER".getBytes(),128)) {
	                        return;
	                    }

	                    if (!m_oPlayerSDK.openStream(m_iPort1, pDataBuffer, iDataSize,10*1024*1024)) {                    	
	                        return;
	                    }
	                    
	                    if (!m_oPlayerSDK.play(m_iPort1, m_holder1)) {                      	
	                        return;
	                    }

	                }
	            }
	        } else {
	            m_oPlayerSDK.inputData(m_iPort1, pDataBuffer, iDataSize);
	        }
	    }
	    
	    /**
	     * Slot 2 counterpart, using m_iPort2 and m_holder2.
	     */
	    public void processRealData2(int iPlayViewNo, int iDataType, byte[] pDataBuffer, int iDataSize, int iStreamMode)
	    {
	    	if (1 == iDataType) {
	    		
	            if (m_iPort2 < 0)
	            {
	                
	                m_iPort2 = m_oPlayerSDK.getPort();
	                if (m_iPort2 == -1) {           
	                    return;
	                }
	                
	                if (iDataSize > 0) {
	                    if (!m_oPlayerSDK.setStreamOpenMode(m_iPort2, iStreamMode)) {                   
	                        return;
	                    }
	                    
	                    if (!m_oPlayerSDK.setSecretKey(m_iPort2, 1, "STREAM_SECRET_KEY_PLACEHOLDER".getBytes(),128)) {
	                        return;
	                    }

	                    if (!m_oPlayerSDK.openStream(m_iPort2, pDataBuffer, iDataSize,10*1024*1024)) {                  
	                        return;
	                    }
	                    
	                    if (!m_oPlayerSDK.play(m_iPort2, m_holder2)) {                     
	                        return;
	                    }
	                    
	                }
	            }
	        } else {
	            m_oPlayerSDK.inputData(m_iPort2, pDataBuffer, iDataSize);
	        }
	    }
	    
	    /**
	     * Slot 3 counterpart, using m_iPort3 and m_holder3.
	     */
	    public void processRealData3(int iPlayViewNo, int iDataType, byte[] pDataBuffer, int iDataSize, int iStreamMode)
	    {
	    	if (1 == iDataType) {
	    		
	            if (m_iPort3 < 0)
	            {
	                
	                m_iPort3 = m_oPlayerSDK.getPort();
	                if (m_iPort3 == -1) {                  
	                    return;
	                }

	                if (iDataSize > 0) {
	                    if (!m_oPlayerSDK.setStreamOpenMode(m_iPort3, iStreamMode)) {                   
	                        return;
	                    }

	                    if (!m_oPlayerSDK.setSecretKey(m_iPort3, 1, "STREAM_SECRET_KEY_PLACEHOLDER".getBytes(),128)) {
	                        return;
	                    }

	                    if (!m_oPlayerSDK.openStream(m_iPort3, pDataBuffer, iDataSize,10*1024*1024)) {                  
	                        return;
	                    }

	                    if (!m_oPlayerSDK.play(m_iPort3, m_holder3)) {                
	                        return;
	                    }

	                }
	            }
	        } else { 
	            m_oPlayerSDK.inputData(m_iPort3, pDataBuffer, iDataSize);
	        }
	    }
	    
	    /**
	     * @fn getRealPlayerCbf
	     * @brief 실시간 스트림 콜백 생성
	     */
	    private RealPlayCallBack getRealPlayerCbf() {
	        // m_channel is read each time data arrives, not when the callback is made; the mode is
	        // 0 for live data.
	        RealPlayCallBack cbf = new RealPlayCallBack() {
	            @Override
	            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
	               
	                processRealData(m_channel, iDataType, pDataBuffer, iDataSize, 0);
	            }
	        };
	        return cbf;
	    }
	    
	    /**
	     * Each slot gets its own callback so its data reaches its own port and holder.
	     */
	    private RealPlayCallBack getRealPlayerCbf1() {
	        RealPlayCallBack cbf = new RealPlayCallBack() {
	            @Override
	            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
	               
	                processRealData1(m_channel1, iDataType, pDataBuffer, iDataSize, 0);
	            }
	        };
	        return cbf;
	    }
	    
	    private RealPlayCallBack getRealPlayerCbf2() {
	        RealPlayCallBack cbf = new RealPlayCallBack() {
	            @Override
	            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
	               
	                processRealData2(m_channel2, iDataType, pDataBuffer, iDataSize, 0);
	            }
	        };
	        return cbf;
	    }
	    
	    private RealPlayCallBack getRealPlayerCbf3() {
	        RealPlayCallBack cbf = new RealPlayCallBack() {
	            @Override
	            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
	         
	                processRealData3(m_channel3, iDataType, pDataBuffer, iDataSize, 0);
	            }
	        };
	        return cbf;
	    }

	    
	    /**
	     * @fn getPlayerbackPlayerCbf
	     * @brief 재생(플레이백) 스트림 콜백 생성
	     */
	    private PlaybackCallBack getPlayerbackPlayerCbf() {
	        // Feeds the same processRealData and m_iPort as live slot 0, with mode 1. startPlay
	        // and startPlayPb each refuse to start while the other's handle is open, so only one
	        // uses the port.
	        PlaybackCallBack cbf = new PlaybackCallBack() {
	            @Override
	            public void fPlayDataCallBack(int iPlaybackHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
	                processRealData(m_channel, iDataType, pDataBuffer, iDataSize, 1);
	            }
	        };
	        return cbf;
	    }
	    
	    /**
	     * @fn startPlayPb
	     * @brief 시간 기준 재생 시작
	     */
	    private void startPlayPb(int channel) {
	    	
	    	m_channel = channel;
	        try {
	            if (m_iLogID < 0) return;
	            if (m_iPlaybackID >= 0)
	            {                
	                stopPlayPb();
	                return;
	            }
	            
	            if (m_iPlayID >= 0) {
	                return;
	            }
	            
	            PlaybackCallBack fPlaybackCallBack = getPlayerbackPlayerCbf();
	            if (fPlaybackCallBack == null) {
	                return;
	            }

	            NET_DVR_TIME struBegin = new NET_DVR_TIME();
	            NET_DVR_TIME struEnd = new NET_DVR_TIME();
	            
	            struBegin.dwYear = mplayyear;
	            struBegin.dwMonth = mplaymonth;
	            struBegin.dwDay = mplayday;
	            struBegin.dwHour = mplayhour;
	            struBegin.dwMinute = mplayminute;
	            struBegin.dwSecond = mplaysecond;
	            
	            // The range ends at 23:59:59 of the start day, so a start at 14:30:00 plays at
	            // most the rest of that day.
	            struEnd.dwYear = mplayyear;
	            struEnd.dwMonth = mplaymonth;
	            struEnd.dwDay = mplayday;
	            struEnd.dwHour = 23;
	            struEnd.dwMinute = 59;
	            struEnd.dwSecond = 59;

	            // iFirstChannelNo comes from the last startPlay; before any startPlay it is -1,
	            // and the channel is then m_channel - 1.
	            m_iPlaybackID = HCNetSDK.getInstance().NET_DVR_PlayBackByTime(m_iLogID, (iFirstChannelNo + m_channel), struBegin, struEnd);

	            if (m_iPlaybackID >= 0) {
	                if (!HCNetSDK.getInstance().NET_DVR_SetPlayDataCallBack(m_iPlaybackID, fPlaybackCallBack)) {
	                    return;
	                } else {
	                    NET_DVR_PLAYBACK_INFO struPlaybackInfo = null;
	                    // The control call's result is ignored; the playback handle stays set
	                    // either way.
	                    if (!HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(m_iPlaybackID, 1, null, 0, struPlaybackInfo)) {}
	                }
	            }
	        } catch (Exception err) {
	            Log.v("test", "error: " + err.toString());
	        }
	    }

	    /**
	     * @fn stopPlayPb
	     * @brief 재생 정지
	     */
	    private void stopPlayPb() {   
	        // This runs unconditionally and stops and resets the port, playback and live handles
	        // even when nothing was playing.
	        HCNetSDK.getInstance().NET_DVR_StopPlayBack(m_iPlaybackID);
	        HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_iPlayID);
	        m_oPlayerSDK.stop(m_iPort);
	        m_oPlayerSDK.closeStream(m_iPort);
	        m_oPlayerSDK.freePort(m_iPort);
	        m_iPort = -1;
	        m_iPlaybackID = -1;
	        m_iPlayID = -1;
	    }
	    
	    /**
	     * @fn startPlay
	     * @brief 실시간 영상 시작
	     */
	    private void startPlay(int channel) {
	    	
	    	m_channel = channel;
	        try {
	            if (m_iLogID < 0) return;

	            if (m_iPlayID >= 0) {
	                stopPlay();
	                return;
	            }

	            if (m_iPlaybackID >= 0) return;

	            RealPlayCallBack fRealDataCallBack = getRealPlayerCbf();
	            if (fRealDataCallBack == null) {
	                return;
	            }
	            
	            NET_DVR_IPPARACFG_V40 struIPPara = new NET_DVR_IPPARACFG_V40();
	            HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, 1062, 0, struIPPara);
	            
	            // With analog channels the base is 1; otherwise it is the first digital channel. A
	            // device whose digital channels start at 33 with m_channel 2 opens channel 35. A
	            // base of 0 or less is forced to 1.
	            if (struIPPara.dwAChanNum > 0) iFirstChannelNo = 1;
	            else iFirstChannelNo = struIPPara.dwStartDChan; 
	            
	           if( iFirstChannelNo <= 0 ) iFirstChannelNo = 1;
	            

	            NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
	            ClientInfo.lChannel = iFirstChannelNo + m_channel;
	            ClientInfo.lLinkMode = 0x80000000;
	            ClientInfo.sMultiCastIP = null;

	            m_iPlayID = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(m_iLogID, ClientInfo, fRealDataCallBack, true);

	            // On failure m_iPlayID stays negative, so a later call tries a fresh start.
	            if (m_iPlayID < 0) {
	        
	            }
	        } catch (Exception err) {
	            Log.v("test", "error: " + err.toString());
	        }
	    }

	    /**
	     * Uses the iFirstChannelNo left by the last startPlay, so startPlay must run first, as
	     * changeChannel and realtime_start do.
	     */
	    private void startPlay1(int channel) {
	    	m_channel1 = channel;
	        try {
	            if (m_iLogID < 0) return;

	            if (m_iPlayID1 >= 0) {
	                stopPlay1();
	                return;
	            }

	            if (m_iPlaybackID >= 0) {
	                return;
	            }
	            
	            RealPlayCallBack fRealDataCallBack = getRealPlayerCbf1();
	            if (fRealDataCallBack == null) {
	                return;
	            }
	 
	            NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
	            ClientInfo.lChannel = iFirstChannelNo + m_channel1;
	            ClientInfo.lLinkMode = 0x80000000;
	            ClientInfo.sMultiCastIP = null;

	            m_iPlayID1 = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(m_iLogID, ClientInfo, fRealDataCallBack,true);

	            if (m_iPlayID1 < 0) {
	             
	            }
	        } catch (Exception err) {
	            Log.v("test", "error: " + err.toString());
	        }
	    }
	    
	    /**
	     * Slot 2 counterpart of startPlay1.
	     */
	    private void startPlay2(int channel) {
	    	m_channel2 = channel;
	        try {
	            if (m_iLogID < 0) return;

	            if (m_iPlayID2 >= 0) {
	                stopPlay2();
	                return;
	            }

	            if (m_iPlaybackID >= 0) {
	                return;
	            }
	            
	            RealPlayCallBack fRealDataCallBack = getRealPlayerCbf2();
	            if (fRealDataCallBack == null) {
	                return;
	            }
	                        
	            NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
	            ClientInfo.lChannel = iFirstChannelNo + m_channel2;
	            ClientInfo.lLinkMode = 0x80000000;
	            ClientInfo.sMultiCastIP = null;
	         
	            m_iPlayID2 = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(m_iLogID, ClientInfo, fRealDataCallBack,true);

	            if (m_iPlayID2 < 0) {
	    
	            }
	        } catch (Exception err) {
	            Log.v("test", "error: " + err.toString());
	        }
	    }
	    
	    /**
	     * Slot 3 counterpart of startPlay1.
	     */
	    private void startPlay3(int channel) {
	    	m_channel3 = channel;
	        try {
	            if (m_iLogID < 0) return;

	            if (m_iPlayID3 >= 0) {
	                stopPlay3();
	                return;
	            }

	            if (m_iPlaybackID >= 0) {
	                return;
	            }
	            
	            RealPlayCallBack fRealDataCallBack = getRealPlayerCbf3();
	            if (fRealDataCallBack == null) {
	                return;
	            }
	            NET_DVR_CLIENTINFO ClientInfo = new NET_DVR_CLIENTINFO();
	            ClientInfo.lChannel = iFirstChannelNo + m_channel3;
	            ClientInfo.lLinkMode = 0x80000000;
	            ClientInfo.sMultiCastIP = null;
	   
	            m_iPlayID3 = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(m_iLogID, ClientInfo, fRealDataCallBack,true);

	            if (m_iPlayID3 < 0) {

	            }
	        } catch (Exception err) {
	            Log.v("test", "error: " + err.toString());
	        }
	    }
	    
	    /**
	     * @fn stopPlay
	     * @brief 실시간 영상 정지
	     */
	    private void stopPlay() {
	        if (m_iPlayID < 0) {      
	            return;
	        }

	        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_iPlayID)) {      
	            return;
	        } else {
	           
	            if (!m_oPlayerSDK.stop(m_iPort)) {        
	                return;
	            }
	            if (!m_oPlayerSDK.closeStream(m_iPort)) {         
	                return;
	            }         
	            if (!m_oPlayerSDK.freePort(m_iPort)) { 
	                return;
	            }
	            
	            m_iPort = -1;                     
	            m_iPlayID = -1;                         
	        }
	    }
	    
	    /**
	     * Slot 1 counterpart of stopPlay; stopPlay2 and stopPlay3 follow the same sequence for
	     * their slots.
	     */
	    private void stopPlay1() {
	        if (m_iPlayID1 < 0) {      
	            return;
	        }

	        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_iPlayID1)) {      
	            return;
	        } else {
	           
	            if (!m_oPlayerSDK.stop(m_iPort1)) {        
	                return;
	            }
	            if (!m_oPlayerSDK.closeStream(m_iPort1)) {         
	                return;
	            }         
	            if (!m_oPlayerSDK.freePort(m_iPort1)) { 
	                return;
	            }
	            
	            m_iPort1 = -1;                     
	            m_iPlayID1 = -1;                         
	        }
	    }
	    
	    private void stopPlay2() {
	        if (m_iPlayID2 < 0) {      
	            return;
	        }

	        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_iPlayID2)) {      
	            return;
	        } else {
	           
	            if (!m_oPlayerSDK.stop(m_iPort2)) {        
	                return;
	            }
	            if (!m_oPlayerSDK.closeStream(m_iPort2)) {         
	                return;
	            }         
	            if (!m_oPlayerSDK.freePort(m_iPort2)) { 
	                return;
	            }
	            
	            m_iPort2 = -1;                     
	            m_iPlayID2 = -1;                         
	        }
	    }
	    
	    private void stopPlay3() {
	        if (m_iPlayID3 < 0) {      
	            return;
	        }

	        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_iPlayID3)) {      
	            return;
	        } else {
	           
	            if (!m_oPlayerSDK.stop(m_iPort3)) {        
	                return;
	            }
	            if (!m_oPlayerSDK.closeStream(m_iPort3)) {         
	                return;
	            }         
	            if (!m_oPlayerSDK.freePort(m_iPort3)) { 
	                return;
	            }
	            
	            m_iPort3 = -1;                     
	            m_iPlayID3 = -1;                         
	        }
	    }
	    /**
	     * @fn Cleanup
	     * @brief 플레이어 포트 해제 및 SDK 정리
	     */
	    public void Cleanup() {  
	        m_oPlayerSDK.freePort(m_iPort);
	        m_oPlayerSDK.freePort(m_iPort1);
	        m_oPlayerSDK.freePort(m_iPort2);
	        m_oPlayerSDK.freePort(m_iPort3);
	        m_iPort = -1;
	        m_iPort1 = -1;
	        m_iPort2 = -1;
	        m_iPort3 = -1;
	        HCNetSDK.getInstance().NET_DVR_Cleanup();
	    }
	    
	    /**
	     * Returns -1 with no open slot 0 port, -2 when the picture size is unknown, -3 when the
	     * bitmap copy fails, -4 on any exception and 0 on success.
	     */
	    public int capturePic(String filename, int mode) {
	    	
	    	try {
	    		if (m_iPort < 0) return -1;
	       
	    		Player.MPInteger stWidth = new Player.MPInteger();
	    		Player.MPInteger stHeight = new Player.MPInteger();
		        if (!m_oPlayerSDK.getPictureSize(m_iPort, stWidth, stHeight)) {
		                return -2;
		        }
	         
		        // Reserves 5 bytes per pixel, so a 1280×720 frame takes a 4,608,000-byte buffer;
		        // only stSize.value bytes are written.
		        int nSize = 5 * stWidth.value * stHeight.value;
		        byte[] picBuf = new byte[nSize];
		        Player.MPInteger stSize = new Player.MPInteger();
		        if (!m_oPlayerSDK.getBMP(m_iPort, picBuf, nSize, stSize)) {     
		            return -3;
		        }

		        FileOutputStream file = null;
		     
		        // Mode 0 appends a space and the local time in yyyy-MM-dd HH:mm:ss form to the
		        // name; any other mode uses the name as given.
		        if (mode == 0) {
			        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
			        String date = sDateFormat.format(new Date());
			        file = new FileOutputStream(filename +" " + date + ".bmp");
		        } else {
		        	file = new FileOutputStream(filename + ".bmp");
		        }
	         
	        	// finally closes the file even when write throws; that exception then becomes the
	        	// -4 result.
	        	try {
	        		file.write(picBuf, 0, stSize.value);
	        	} finally {
	        		file.close();
	        	}

		    } catch (Exception err) {
		        Log.e("test", "error: " + err.toString());
		        return -4;		    
		    }
	    	
	    	return 0;
	    }
	
	/**
	 * Returns 1 only when the stored port parses to 0, and -1 otherwise or without a DVRPC; a
	 * non-numeric port throws NumberFormatException.
	 */
	public int getDvrPort()
	{
		if (dvrPC != null) {
			if (Integer.parseInt(dvrPC.getParam().getPort()) == 0)
				return 1;
		}
		return -1;
	}
	
	/**
	 * Takes text up to the first newline and keeps the rest in str: "a=1\nb=2" returns "a=1" and
	 * leaves "b=2". With no newline it returns everything and sets str to null. str must be
	 * non-null on entry, or length() throws.
	 */
	private String splitLine() {
		String ret;
		int brk;
		
		if (str.length() <=0) return null;
		
		brk = str.indexOf('\n');
		if (brk == -1) {
    		ret = str;
    		str = null;
    		return ret;
    	}
    	if (brk != -1) {
    		ret = str.substring(0, brk);
    		str = str.substring(brk +1, str.length());
    		return ret;
    	}
		
		return null;
	}
	
	/**
	 * Splits the next line at its first '=': "chid=3" sets key "chid" and cont "3". It returns -1
	 * on empty text and -2 when the line has no '=', and the line is consumed in both cases.
	 */
	private int splitKey() {
		int brk;
		
		if (str.length() <=0) return -1;
		
		String line = splitLine();
		
    	brk = line.indexOf('=');
    	if (brk < 0) return -2;

    	key = line.substring(0, brk);

    	cont = line.substring(brk +1, line.length());
    	
    	return 0;
	}
	
	/**
	 * Pushes a line that sorts after "chid" back in front of the unread text and returns false.
	 * "name=x" and "chid=1" are both pushed back, since a longer string with the same prefix sorts
	 * after it, while "alarm=1" returns true.
	 */
	private boolean checkNextLine(String str) {
		if (str.compareTo("chid") > 0) {
				this.str = str + '\n' + this.str;
			return false;
		}
		
		return true;
	}
       
	/**
	 * Replaces the channel array with a fresh one sized from the hardware spec, then fills it in
	 * modes 0 to 3; mode 3 matches no branch and leaves it unchanged.
	 */
	public int getCameraInfo()
	{     
	    if (dvrPC == null) return -1;
	    
	    dvrPC.setCh_stat(new Protocol.CH_STAT[dvrPC.getHwspec().getMaxCameraInput()]);
	    getAllChannelConfigData(0);
	    getAllChannelConfigData(1);
	    getAllChannelConfigData(2);
	    getAllChannelConfigData(3);

	    return 0;
	}
	
	/**
	 * Mode 0 sets ids and flags, mode 1 reads names from each channel's picture config, and mode 2
	 * builds preset lists; any other mode does nothing. Entries missing from the array are created
	 * on demand, and the result is 0, or -1 without a DVRPC.
	 */
	public int getAllChannelConfigData(int mode) 
	{
		if (dvrPC == null) return -1;
				
		if (mode == 0) {
			int max_ch = dvrPC.getHwspec().getMaxCameraInput();
			for (int i = 0; i < max_ch; i++) {			
				Protocol.CH_STAT stat;

				if (dvrPC.getCh_stat()[i] == null) {
					dvrPC.getCh_stat()[i] = new Protocol.CH_STAT();
				}
				stat = dvrPC.getCh_stat()[i];
				stat.setChid(i);
				stat.setFlags(16777246); 
			}	
			
		} else if (mode == 1) {
			int max_ch = dvrPC.getHwspec().getMaxCameraInput();
			
			    
		    NET_DVR_PICCFG_V30 PicCfg = new NET_DVR_PICCFG_V30();
			for (int i = 0; i < max_ch; i++) {		
				// Config channels are numbered from 1, so array entry i reads channel i + 1.
				HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, 1002, (i + 1), PicCfg);
				Protocol.CH_STAT stat;

				if (dvrPC.getCh_stat()[i] == null) {
					dvrPC.getCh_stat()[i] = new Protocol.CH_STAT();
				}
				stat = dvrPC.getCh_stat()[i];
				// trim removes every character up to U+0020, which includes the NUL padding in the
				// fixed-size name buffer.
				String name = new String(PicCfg.sChanName).trim();
				stat.setName(name);  	         
		 	}
			
		} else if (mode == 2) {

			Protocol.PRESET_ID[] items;
			Protocol.CH_STAT stat;

			// This bound comes from login, while the array is sized from the hardware spec; the
			// two agree after setMaxCameraInput.
			for (int i = 0; i < max_channel; i++) {
				if (dvrPC.getCh_stat()[i] == null) {
					dvrPC.getCh_stat()[i] = new Protocol.CH_STAT();
				}
				stat = dvrPC.getCh_stat()[i];
				
				stat.setPreset_list(null);     
				stat.setN_preset(0);
				// Every channel gets 255 presets, named "Preset 1" to "Preset 255" with ids 1 to
				// 255.
				stat.setN_preset(255);
				items = new Protocol.PRESET_ID[stat.getN_preset()];
				stat.setPreset_list(items);
				for (int j = 0; j < stat.getN_preset(); j++) {
					items[j] = new Protocol.PRESET_ID();
					if (items[j] == null) return -8;
					items[j].setName("Preset " + (j+1));
					items[j].setId(j+1);
				}
			}			

		}
		
		return 0;
	}
	
	/**
	 * Returns 0 when year through minute match the stored values, and otherwise stores them and
	 * returns 1; seconds play no part.
	 */
	private int check_playback_time(int year, int month, int day, int hour, int min)
	{
	    if (mYear == year && mMonth == month && mDay == day && mHour == hour && mMinute == min) {
	        return 0;
	    }
	    mYear = year;
	    mMonth = month;
	    mDay = day;
	    mHour = hour;
	    mMinute = min;
	    
	    return 1;
	}
	
	/**
	 * Like check_playback_time but with seconds; a change also raises time_update, which
	 * get_timeupdate reports until set_timeupdate(false).
	 */
	private int playback_playtime(int year, int month, int day, int hour, int minute, int second)
	{
	    if (mplayyear == year && mplaymonth == month && mplayday == day && mplayhour == hour && mplayminute == minute && mplaysecond == second) {
	        return 0;
	    }
	        mplayyear = year;
	        mplaymonth = month;
	        mplayday = day;
	        mplayhour = hour;
	        mplayminute = minute;
	        mplaysecond = second;

	        time_update = true;
	    return 1;
	}
	
	/**
	 * Reads the current frame time from the slot 0 port and records it as the playback time; the
	 * result of getSystemTime is not checked.
	 */
	public void getTimeStamp() {
		Player.MPSystemTime stSystemTime = new Player.MPSystemTime();     
		m_oPlayerSDK.getSystemTime(m_iPort, stSystemTime);
		playback_playtime(stSystemTime.year, stSystemTime.month, stSystemTime.day, stSystemTime.hour, stSystemTime.min, stSystemTime.sec);
	}
	
}
