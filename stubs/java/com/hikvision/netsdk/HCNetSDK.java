/*
 * Stand-in for a vendor network SDK that cannot be had here, written only from HikSocket's calls.
 * It reaches the stand-in DVR through its relay port (standin.dvr.RelayClient): the address and
 * port given to NET_DVR_Login_V30 are the relay's. The user's connection carries the commands
 * (TABLE, FIND, PTZ); each live or playback stream opens a connection of its own.
 * Callbacks run on the relay reader thread. A stream's first callback (data type 1) is a header
 * of this stand-in's own, read by the player stand-in:
 *   bytes 0..3 "STND", 4 u16 LE picture width, 6 u16 LE picture height.
 * Then each relay record ('L': VIDEO_FRAME_HDR + payload, 'P': FRAME_INFO_2 + payload) follows
 * as data type 2.
 */
package com.hikvision.netsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.dvr.RelayClient;

public class HCNetSDK
{
	private static final HCNetSDK instance = new HCNetSDK();

	// Values of this stand-in: search results and the one playback control it knows.
	private static final int FIND_FOUND = 1000;
	private static final int FIND_NO_MORE = 1001;
	private static final int FIND_FAILED = -1;
	private static final int PLAYBACK_START = 1;

	private static final int DATA_HEADER = 1;
	private static final int DATA_STREAM = 2;

	private final AtomicInteger nextHandle = new AtomicInteger();
	private final Map<Integer, User> users = new ConcurrentHashMap<>();
	private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
	private final Map<Integer, Find> finds = new ConcurrentHashMap<>();

	private static final RelayClient.Listener NO_DATA = new RelayClient.Listener() {
		public void onLive(byte[] rec) { }
		public void onPlayback(byte[] rec) { }
		public void onMonth(byte[] d) { }
	};

	public static HCNetSDK getInstance()
	{
		return instance;
	}

	public boolean NET_DVR_Init()
	{
		return true;
	}

	/** Closes every connection still open. */
	public boolean NET_DVR_Cleanup()
	{
		for (Stream s : streams.values()) s.close();
		streams.clear();
		for (User u : users.values()) u.rc.close();
		users.clear();
		finds.clear();
		return true;
	}

	public int NET_DVR_Login_V30(String ip, int port, String user, String pwd, NET_DVR_DEVICEINFO_V30 info)
	{
		User u = new User(ip, port, user, pwd);
		u.rc = u.open(NO_DATA);
		if (u.rc == null) return -1;
		info.byChanNum = u.channels;
		int id = nextHandle.getAndIncrement();
		users.put(id, u);
		return id;
	}

	public boolean NET_DVR_Logout_V30(int userId)
	{
		User u = users.remove(userId);
		if (u == null) return false;
		u.rc.close();
		return true;
	}

	public boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack cb)
	{
		return true;
	}

	/** Left untouched. */
	public boolean NET_DVR_GetDVRConfig(int userId, int cmd, int chan, NET_DVR_COMPRESSIONCFG_V30 cfg)
	{
		return users.containsKey(userId);
	}

	public boolean NET_DVR_SetDVRConfig(int userId, int cmd, int chan, NET_DVR_COMPRESSIONCFG_V30 cfg)
	{
		return users.containsKey(userId);
	}

	/** All channels are numbered from 1. */
	public boolean NET_DVR_GetDVRConfig(int userId, int cmd, int chan, NET_DVR_IPPARACFG_V40 cfg)
	{
		User u = users.get(userId);
		if (u == null) return false;
		cfg.dwAChanNum = u.channels;
		return true;
	}

	/** Channel chan (from 1) gets its name from the DVR's ch_name table ("<chid from 0>=<name>" lines). */
	public boolean NET_DVR_GetDVRConfig(int userId, int cmd, int chan, NET_DVR_PICCFG_V30 cfg)
	{
		User u = users.get(userId);
		if (u == null) return false;
		String table = u.request("TABLE 1");
		if (table == null) return false;
		for (String line : table.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(Integer.toString(chan - 1))) {
				cfg.sChanName = line.substring(eq + 1).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				return true;
			}
		}
		return false;
	}

	public int NET_DVR_RealPlay_V30(int userId, NET_DVR_CLIENTINFO info, RealPlayCallBack cb, boolean blocked)
	{
		User u = users.get(userId);
		if (u == null || info.lChannel < 1) return -1;
		Stream s = new Stream(u, info.lChannel);
		s.live = cb;
		if (!s.start("LIVE " + (1 << (info.lChannel - 1)))) return -1;
		streams.put(s.handle, s);
		return s.handle;
	}

	public boolean NET_DVR_StopRealPlay(int handle)
	{
		Stream s = streams.remove(handle);
		if (s == null) return false;
		s.close();
		return true;
	}

	public boolean NET_DVR_PTZControlWithSpeed(int realHandle, int cmd, int stop, int speed)
	{
		Stream s = streams.get(realHandle);
		if (s == null) return false;
		return isOk(s.user.request("PTZ hik ch=" + s.channel + " cmd=" + cmd + " stop=" + stop + " speed=" + speed));
	}

	public boolean NET_DVR_PTZPreset(int realHandle, int cmd, int idx)
	{
		Stream s = streams.get(realHandle);
		if (s == null) return false;
		return isOk(s.user.request("PTZ hik ch=" + s.channel + " preset=" + idx));
	}

	/** Searches the recordings of the condition's channel (from 1; the relay counts from 0) on its start day. */
	public int NET_DVR_FindFile_V30(int userId, NET_DVR_FILECOND cond)
	{
		User u = users.get(userId);
		if (u == null || cond.lChannel < 1) return -1;
		NET_DVR_TIME t = cond.struStartTime;
		String reply = u.request("FIND " + (cond.lChannel - 1) + " " + t.dwYear + " " + t.dwMonth + " " + t.dwDay);
		if (reply == null) return -1;
		Find f = new Find();
		f.year = t.dwYear;
		f.month = t.dwMonth;
		f.day = t.dwDay;
		f.ranges = reply.trim().isEmpty() ? new String[0] : reply.trim().split(" ");
		int handle = nextHandle.getAndIncrement();
		finds.put(handle, f);
		return handle;
	}

	/** FIND_FOUND with the range's end in data.struStopTime, then FIND_NO_MORE. */
	public int NET_DVR_FindNextFile_V30(int findHandle, NET_DVR_FINDDATA_V30 data)
	{
		Find f = finds.get(findHandle);
		if (f == null) return FIND_FAILED;
		if (f.next >= f.ranges.length) return FIND_NO_MORE;
		String range = f.ranges[f.next++];
		String end = range.substring(range.indexOf('-') + 1);
		data.struStopTime.dwYear = f.year;
		data.struStopTime.dwMonth = f.month;
		data.struStopTime.dwDay = f.day;
		data.struStopTime.dwHour = Integer.parseInt(end.substring(0, end.indexOf(':')));
		data.struStopTime.dwMinute = Integer.parseInt(end.substring(end.indexOf(':') + 1));
		data.struStopTime.dwSecond = 0;
		return FIND_FOUND;
	}

	public boolean NET_DVR_FindClose_V30(int findHandle)
	{
		return finds.remove(findHandle) != null;
	}

	/** Only records the request; NET_DVR_PlayBackControl_V40 starts it. The end time is not used. */
	public int NET_DVR_PlayBackByTime(int userId, int chan, NET_DVR_TIME begin, NET_DVR_TIME end)
	{
		User u = users.get(userId);
		if (u == null || chan < 1) return -1;
		Stream s = new Stream(u, chan);
		s.begin = begin.dwYear + " " + begin.dwMonth + " " + begin.dwDay + " " + begin.dwHour + " " + begin.dwMinute;
		streams.put(s.handle, s);
		return s.handle;
	}

	public boolean NET_DVR_SetPlayDataCallBack(int pbHandle, PlaybackCallBack cb)
	{
		Stream s = streams.get(pbHandle);
		if (s == null) return false;
		s.playback = cb;
		return true;
	}

	public boolean NET_DVR_PlayBackControl_V40(int pbHandle, int cmd, byte[] in, int inLen, NET_DVR_PLAYBACK_INFO out)
	{
		Stream s = streams.get(pbHandle);
		if (s == null || cmd != PLAYBACK_START || s.rc != null) return false;
		return s.start("PLAY " + (1 << (s.channel - 1)) + " " + s.begin);
	}

	public boolean NET_DVR_StopPlayBack(int pbHandle)
	{
		return NET_DVR_StopRealPlay(pbHandle);
	}

	private static boolean isOk(String reply)
	{
		return reply != null && reply.trim().equals("OK");
	}

	/** A logged-in user: its command connection and what is needed to open stream connections. */
	private static class User
	{
		final String host;
		final int port;
		final String name;
		final String pwd;
		RelayClient rc;
		int channels;

		User(String host, int port, String name, String pwd)
		{
			this.host = host;
			this.port = port;
			this.name = name;
			this.pwd = pwd;
		}

		/** A new logged-in connection, or null. */
		RelayClient open(RelayClient.Listener l)
		{
			RelayClient c;
			try {
				c = new RelayClient(host, port, l);
			} catch (Exception e) {
				return null;
			}
			String reply = c.request("LOGIN - " + name + " " + pwd);
			if (reply != null && reply.startsWith("OK ")) {
				try {
					channels = Integer.parseInt(reply.substring(3).trim());
					return c;
				} catch (NumberFormatException e) {
				}
			}
			c.close();
			return null;
		}

		synchronized String request(String line)
		{
			try {
				return rc.request(line);
			} catch (Exception e) {
				return null;
			}
		}
	}

	private static class Find
	{
		int year;
		int month;
		int day;
		String[] ranges;
		int next;
	}

	/** A live or playback stream on a connection of its own; handle is its key in streams. */
	private class Stream implements RelayClient.Listener
	{
		final User user;
		final int channel;
		final int handle = nextHandle.getAndIncrement();
		RealPlayCallBack live;
		PlaybackCallBack playback;
		String begin;
		RelayClient rc;
		volatile boolean open = true;
		boolean headerSent;

		Stream(User user, int channel)
		{
			this.user = user;
			this.channel = channel;
		}

		/** Opens the connection and sends the command that starts the data; false leaves it closed. */
		boolean start(String command)
		{
			rc = user.open(this);
			String reply = null;
			if (rc != null) {
				try {
					reply = rc.request(command);
				} catch (Exception e) {
				}
			}
			if (isOk(reply)) return true;
			close();
			return false;
		}

		void close()
		{
			open = false;
			if (rc != null) rc.close();
		}

		public void onLive(byte[] rec)
		{
			if (open && live != null) {
				if (!headerSent) {
					byte[] h = header(rec);
					live.fRealDataCallBack(handle, DATA_HEADER, h, h.length);
				}
				live.fRealDataCallBack(handle, DATA_STREAM, rec, rec.length);
			}
		}

		public void onPlayback(byte[] rec)
		{
			if (open && playback != null) {
				if (!headerSent) {
					byte[] h = header(rec);
					playback.fPlayDataCallBack(handle, DATA_HEADER, h, h.length);
				}
				playback.fPlayDataCallBack(handle, DATA_STREAM, rec, rec.length);
			}
		}

		public void onMonth(byte[] d)
		{
		}

		/** The stand-in header from a record: VIDEO_FRAME_HDR and FRAME_INFO_2 both hold width and height at 12 and 14. */
		private byte[] header(byte[] rec)
		{
			headerSent = true;
			return new byte[] { 'S', 'T', 'N', 'D', rec[12], rec[13], rec[14], rec[15] };
		}
	}
}
