package com.pelnonex.iSmartView.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * DVRP connection state and wire structures. The sockets and activities implement this interface
 * to use the nested names unqualified, so no nested name may repeat a simple name they use
 * (Player, Timer, Message, VIDEO_FRAME_HDR, ...).
 */
public interface Protocol {

	/**
	 * Shared state of one DVR connection. The same object is handed to the manager and the stream
	 * socket. Every holder exists from the start; the channel table stays null until the camera
	 * info is read.
	 */
	class DVRPC {
		private PARAM param = new PARAM();
		private NSCP nscp = new NSCP();
		private HWSPEC hwspec = new HWSPEC();
		private VERSION_INFO ver_kernel = new VERSION_INFO();
		private VERSION_INFO ver_driver = new VERSION_INFO();
		private CH_STAT[] ch_stat = null;
		private int oem_id;
		private int video_rights;
		private int audio_rights;
		private int streaming_protocol;
		private int stat;
		private boolean search_mode;

		public PARAM getParam() { return param; }
		public NSCP getNscpObj() { return nscp; }
		public HWSPEC getHwspec() { return hwspec; }
		public VERSION_INFO getVer_kernel() { return ver_kernel; }
		public VERSION_INFO getVer_driver() { return ver_driver; }
		public CH_STAT[] getCh_stat() { return ch_stat; }
		public void setCh_stat(CH_STAT[] ch_stat) { this.ch_stat = ch_stat; }
		public void setOem_id(int oem_id) { this.oem_id = oem_id; }
		public void setVideo_rights(int video_rights) { this.video_rights = video_rights; }
		public void setAudio_rights(int audio_rights) { this.audio_rights = audio_rights; }
		public void setStreaming_protocol(int streaming_protocol) { this.streaming_protocol = streaming_protocol; }
		public void setStat(int stat) { this.stat = stat; }

		/**
		 * Set at login under this spelling and read by the player as get_search_mode(): one flag.
		 */
		public void set_serch_mode(boolean search_mode) { this.search_mode = search_mode; }
		public boolean get_search_mode() { return search_mode; }
	}

	/**
	 * Address and login of the DVR, all as text. The timeout is in seconds and may be null until
	 * SocketClient puts in "10".
	 */
	class PARAM {
		private String ipaddr;
		private String port;
		private String userid;
		private String passwd;
		private String timeout;

		public String getIpaddr() { return ipaddr; }
		public void setIpaddr(String ipaddr) { this.ipaddr = ipaddr; }
		public String getPort() { return port; }
		public void setPort(String port) { this.port = port; }
		public String getUserid() { return userid; }
		public void setUserid(String userid) { this.userid = userid; }
		public String getPasswd() { return passwd; }
		public void setPasswd(String passwd) { this.passwd = passwd; }
		public String getTimeout() { return timeout; }
		public void setTimeout(String timeout) { this.timeout = timeout; }
	}

	/**
	 * Session state shared with the stream threads. The session key "0" means no key yet, and the
	 * stream loops idle while the channel mask is 0.
	 */
	class NSCP {
		private int stat;
		private volatile boolean resetVideoChannelSel;
		private volatile int videoChFlags = 0;
		private volatile boolean runThdStream;
		private volatile boolean runPbStream;
		private String sessKey = "0";

		public int getStat() { return stat; }
		public void setStat(int stat) { this.stat = stat; }
		public boolean isResetVideoChannelSel() { return resetVideoChannelSel; }
		public void setResetVideoChannelSel(boolean resetVideoChannelSel) { this.resetVideoChannelSel = resetVideoChannelSel; }

		/**
		 * The stream and playback loops read only the channel mask, so choosing one channel sets
		 * the mask to that channel's bit.
		 */
		public void setSelectedChId(int ch) { videoChFlags = 1 << ch; }
		public int getVideoChFlags() { return videoChFlags; }
		public void setVideoChFlags(int videoChFlags) { this.videoChFlags = videoChFlags; }
		public boolean isRunThdStream() { return runThdStream; }
		public void setRunThdStream(boolean runThdStream) { this.runThdStream = runThdStream; }
		public boolean isRunPbStream() { return runPbStream; }
		public void setRunPbStream(boolean runPbStream) { this.runPbStream = runPbStream; }
		public String getSessKey() { return sessKey; }
		public void setSessKey(String sessKey) { this.sessKey = sessKey; }
	}

	/**
	 * Hardware description of a board: filled from the handshake, or copied from
	 * ProtocolDefine.gPredefinedHwspec by ProtocolUtils.makeHWSpec.
	 */
	class HWSPEC {
		private int boardId;
		private int maxCameraInput;
		private int maxVideoInput;
		private int maxAudioInput;
		private int maxSensorInput;
		private int maxAlarmOutput;
		private int liveBoardType;
		private int maxTVOutput;
		private long features;
		private int reserved;
		private String model_name;

		public HWSPEC() {
		}

		HWSPEC(int boardId, int maxCameraInput, int maxVideoInput, int maxAudioInput, int maxSensorInput,
				int maxAlarmOutput, int liveBoardType, int maxTVOutput, String modelName) {
			this(boardId, maxCameraInput, maxVideoInput, maxAudioInput, maxSensorInput, maxAlarmOutput,
					liveBoardType, maxTVOutput, modelName, 0L);
		}

		HWSPEC(int boardId, int maxCameraInput, int maxVideoInput, int maxAudioInput, int maxSensorInput,
				int maxAlarmOutput, int liveBoardType, int maxTVOutput, String modelName, long features) {
			this.boardId = boardId;
			this.maxCameraInput = maxCameraInput;
			this.maxVideoInput = maxVideoInput;
			this.maxAudioInput = maxAudioInput;
			this.maxSensorInput = maxSensorInput;
			this.maxAlarmOutput = maxAlarmOutput;
			this.liveBoardType = liveBoardType;
			this.maxTVOutput = maxTVOutput;
			this.model_name = modelName;
			this.features = features;
		}

		public int getBoardId() { return boardId; }
		public void setBoardId(int boardId) { this.boardId = boardId; }
		public int getMaxCameraInput() { return maxCameraInput; }
		public void setMaxCameraInput(int maxCameraInput) { this.maxCameraInput = maxCameraInput; }
		public void setMaxVideoInput(int maxVideoInput) { this.maxVideoInput = maxVideoInput; }
		public void setMaxAudioInput(int maxAudioInput) { this.maxAudioInput = maxAudioInput; }
		public void setMaxSensorInput(int maxSensorInput) { this.maxSensorInput = maxSensorInput; }
		public void setMaxAlarmOutput(int maxAlarmOutput) { this.maxAlarmOutput = maxAlarmOutput; }
		public void setLiveBoardType(int liveBoardType) { this.liveBoardType = liveBoardType; }
		public void setMaxTVOutput(int maxTVOutput) { this.maxTVOutput = maxTVOutput; }
		public void setFeatures(int features) { this.features = features; }
		public void setReserved(int reserved) { this.reserved = reserved; }
		public void setModel_name(String model_name) { this.model_name = model_name; }
	}

	/**
	 * Kernel or driver version. Versions compare as (major << 16) | minor.
	 */
	class VERSION_INFO {
		private int major;
		private int minor;
		private int patch;
		private int ext;

		public int getMajor() { return major; }
		public void setMajor(int major) { this.major = major; }
		public int getMinor() { return minor; }
		public void setMinor(int minor) { this.minor = minor; }
		public void setPatch(int patch) { this.patch = patch; }
		public int getExt() { return ext; }
		public void setExt(int ext) { this.ext = ext; }
	}

	/**
	 * One camera channel: 0-based id, name, flag bits (ProtocolDefine CS_*), presets and tours.
	 */
	class CH_STAT {
		private int chid;
		private String name;
		private int flags = 0;
		private int n_preset;
		private PRESET_ID[] preset_list;
		private int n_tour;
		private PRESET_ID[] ptour_list;
		private boolean tourStopEnabled = false;

		public int getChid() { return chid; }
		public void setChid(int chid) { this.chid = chid; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getFlags() { return flags; }
		public void setFlags(int flags) { this.flags = flags; }
		public int getN_preset() { return n_preset; }
		public void setN_preset(int n_preset) { this.n_preset = n_preset; }
		public PRESET_ID[] getPreset_list() { return preset_list; }
		public void setPreset_list(PRESET_ID[] preset_list) { this.preset_list = preset_list; }
		public int getN_tour() { return n_tour; }
		public void setN_tour(int n_tour) { this.n_tour = n_tour; }
		public PRESET_ID[] getPtour_list() { return ptour_list; }
		public void setPtour_list(PRESET_ID[] ptour_list) { this.ptour_list = ptour_list; }
		public boolean isTourStopEnabled() { return tourStopEnabled; }
		public void setTourStopEnabled(boolean tourStopEnabled) { this.tourStopEnabled = tourStopEnabled; }
	}

	/**
	 * A preset or a tour of a channel: its number and name.
	 */
	class PRESET_ID {
		private int id;
		private String name;

		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/**
	 * Recorded days of one month, 36 bytes: int32 LE nday at 0 = number of days with recordings,
	 * then at 4..35 the day numbers (1..31, one byte each) of those days; the first nday are used.
	 */
	class MONTHLY_DATA {
		private int nday;
		private byte[] days;

		public MONTHLY_DATA(byte[] raw) {
			nday = ByteUtil.byte2int(raw, 0);
			days = ByteUtil.divideByteArray(raw, 4, 32);
		}

		public int get_nday() { return nday; }

		public boolean search_day(int day) {
			for (int i = 0; i < nday && i < days.length; i++) {
				if (days[i] == day) return true;
			}
			return false;
		}
	}

	/**
	 * Recordings of one day, one record per minute at index hour*60+minute. Old format (48960 =
	 * 1440 x 34 bytes): the channel mask is a u16 LE at the record's start. New format (103680 =
	 * 1440 x 72 bytes): an int32 LE at the record's start. The rest of a record is unused.
	 */
	class DAYT_2 {
		private byte[] raw;
		private boolean oldFormat;

		public DAYT_2(byte[] raw, boolean oldFormat) {
			this.raw = raw;
			this.oldFormat = oldFormat;
		}

		/**
		 * Returns the mask of channels recorded in that minute (bit i = channel i).
		 */
		public int get_dayt_2(int hour, int minute) {
			int mask = ByteUtil.byte2int(ByteUtil.divideByteArray(raw, (hour * 60 + minute) * (oldFormat ? 34 : 72), 4), 0);
			return oldFormat ? (mask & 0xffff) : mask;
		}
	}

	/**
	 * Request/response packet on the manager socket, 8 bytes: int32 LE func at 0, int32 LE param
	 * at 4. Parsing reads only the first 8 bytes of a longer buffer.
	 */
	class SYNCPK {
		private int func;
		private int param;

		public SYNCPK(int func, int param) {
			this.func = func;
			this.param = param;
		}

		public SYNCPK(byte[] raw) {
			func = ByteUtil.byte2int(raw, 0);
			param = ByteUtil.byte2int(ByteUtil.divideByteArray(raw, 4, 4), 0);
		}

		public static int getSize() { return 8; }

		public byte[] getByte() {
			return ByteUtil.addByteArray(ByteUtil.int2byte(func, 0), ByteUtil.int2byte(param, 0));
		}

		public int getFunc() { return func; }
		public int getParam() { return param; }
	}

	/**
	 * Byte array helpers. The order argument of byte2int/int2byte is the byte order, not an
	 * offset: 0 = little-endian (everything on the manager socket), 1 = big-endian (the stream
	 * socket's frame length prefix).
	 */
	class ByteUtil {
		public static void clearByteArray(byte[] b) {
			Arrays.fill(b, (byte) 0);
		}

		/**
		 * Copies len bytes from off. A length that runs past the end is cut to the bytes there
		 * are, so a bad length from a frame header does not throw.
		 */
		public static byte[] divideByteArray(byte[] src, int off, int len) {
			return Arrays.copyOfRange(src, off, off + Math.max(0, Math.min(len, src.length - off)));
		}

		public static byte[] addByteArray(byte[] a, byte[] b) {
			byte[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, a.length, b.length);
			return c;
		}

		/**
		 * Reads b[0..3].
		 */
		public static int byte2int(byte[] b, int order) {
			return ByteBuffer.wrap(b, 0, 4).order(order == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
		}

		public static byte[] int2byte(int v, int order) {
			return ByteBuffer.allocate(4).order(order == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).putInt(v).array();
		}
	}

	/**
	 * Look-ups in ProtocolDefine.gPredefinedHwspec. Rows are found by their board id, never by
	 * index.
	 */
	class ProtocolUtils {
		/**
		 * Copies the row of boardId into dst. Returns 0, or -1 if no row has that id.
		 */
		public static int makeHWSpec(int boardId, HWSPEC dst) {
			HWSPEC src = findHwspec(boardId);
			if (src == null) return -1;
			dst.boardId = src.boardId;
			dst.maxCameraInput = src.maxCameraInput;
			dst.maxVideoInput = src.maxVideoInput;
			dst.maxAudioInput = src.maxAudioInput;
			dst.maxSensorInput = src.maxSensorInput;
			dst.maxAlarmOutput = src.maxAlarmOutput;
			dst.liveBoardType = src.liveBoardType;
			dst.maxTVOutput = src.maxTVOutput;
			dst.features = src.features;
			dst.reserved = src.reserved;
			dst.model_name = src.model_name;
			return 0;
		}

		/**
		 * Returns the model name of boardId, or "" for ids without a row (39, 51-55, 70 and up).
		 */
		public static String getModelName(int boardId) {
			HWSPEC src = findHwspec(boardId);
			return (src == null) ? "" : src.model_name;
		}

		private static HWSPEC findHwspec(int boardId) {
			for (HWSPEC h : ProtocolDefine.gPredefinedHwspec) {
				if (h.boardId == boardId) return h;
			}
			return null;
		}
	}
}
