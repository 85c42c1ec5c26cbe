/*
 * Stand-in for a vendor player library that cannot be had here, written only from HikSocket's calls.
 * It renders nothing. A port opens on the header that the network SDK stand-in
 * (com.hikvision.netsdk.HCNetSDK) sends first: bytes 0..3 "STND", 4 u16 LE width, 6 u16 LE height.
 * For a snapshot it gives a plain grey BMP of that size. In stream mode 1 (playback) the data are
 * FRAME_INFO_2 records, whose recorded time getSystemTime reports.
 */
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.util.Calendar;

public class Player
{
	private static final Player instance = new Player();
	private static final int PORTS = 16;
	private static final int MODE_FILE = 1;

	private final Port[] ports = new Port[PORTS];

	public static class MPInteger
	{
		public int value;
	}

	public static class MPSystemTime
	{
		public int year;
		public int month;
		public int day;
		public int hour;
		public int min;
		public int sec;
	}

	private static class Port
	{
		int mode;
		boolean opened;
		boolean paused;
		int width;
		int height;
		int[] time;
	}

	public static Player getInstance()
	{
		return instance;
	}

	/** A free port, or -1. */
	public synchronized int getPort()
	{
		for (int i = 0; i < PORTS; i++) {
			if (ports[i] == null) {
				ports[i] = new Port();
				return i;
			}
		}
		return -1;
	}

	private Port port(int port)
	{
		return (port >= 0 && port < PORTS) ? ports[port] : null;
	}

	public synchronized boolean setStreamOpenMode(int port, int mode)
	{
		Port p = port(port);
		if (p == null) return false;
		p.mode = mode;
		return true;
	}

	public synchronized boolean setSecretKey(int port, int type, byte[] key, int keyBits)
	{
		return port(port) != null;
	}

	public synchronized boolean openStream(int port, byte[] head, int headLen, int bufSize)
	{
		Port p = port(port);
		if (p == null || head == null || headLen < 8 || head[0] != 'S' || head[1] != 'T' || head[2] != 'N' || head[3] != 'D') return false;
		p.width = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
		p.height = (head[6] & 0xFF) | (head[7] & 0xFF) << 8;
		p.opened = true;
		return true;
	}

	public synchronized boolean play(int port, SurfaceHolder holder)
	{
		Port p = port(port);
		return p != null && p.opened;
	}

	/** Keeps only the recorded time of playback data; data while paused are dropped. */
	public synchronized boolean inputData(int port, byte[] buf, int len)
	{
		Port p = port(port);
		if (p == null || !p.opened || p.paused) return false;
		if (p.mode == MODE_FILE && buf != null && len >= 36) {
			p.time = new int[] { (buf[20] & 0xFF) | (buf[21] & 0xFF) << 8, buf[22] & 0xFF, buf[23] & 0xFF,
					buf[24] & 0xFF, buf[25] & 0xFF, buf[26] & 0xFF };
		}
		return true;
	}

	public synchronized boolean stop(int port)
	{
		Port p = port(port);
		if (p != null) p.paused = false;
		return true;
	}

	public synchronized boolean closeStream(int port)
	{
		Port p = port(port);
		if (p != null) {
			p.opened = false;
			p.time = null;
		}
		return true;
	}

	public synchronized boolean freePort(int port)
	{
		if (port(port) != null) ports[port] = null;
		return true;
	}

	public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder)
	{
		return true;
	}

	/** onOff 1 pauses, 0 resumes. */
	public synchronized boolean pause(int port, int onOff)
	{
		Port p = port(port);
		if (p != null) p.paused = onOff != 0;
		return true;
	}

	public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height)
	{
		Port p = port(port);
		if (p == null || !p.opened) return false;
		width.value = p.width;
		height.value = p.height;
		return true;
	}

	/** A 24-bit uncompressed BMP file image of the picture size, all mid grey. */
	public synchronized boolean getBMP(int port, byte[] buf, int bufSize, MPInteger outLen)
	{
		Port p = port(port);
		if (p == null || !p.opened || p.width <= 0 || p.height <= 0) return false;
		int row = (p.width * 3 + 3) & ~3;
		int size = 54 + row * p.height;
		if (buf == null || size > bufSize || size > buf.length) return false;
		java.util.Arrays.fill(buf, 0, size, (byte) 0);
		buf[0] = 'B';
		buf[1] = 'M';
		putInt(buf, 2, size);
		putInt(buf, 10, 54);
		putInt(buf, 14, 40);
		putInt(buf, 18, p.width);
		putInt(buf, 22, p.height);
		buf[26] = 1;
		buf[28] = 24;
		putInt(buf, 34, row * p.height);
		putInt(buf, 38, 2835);
		putInt(buf, 42, 2835);
		for (int y = 0; y < p.height; y++) {
			java.util.Arrays.fill(buf, 54 + y * row, 54 + y * row + p.width * 3, (byte) 0x80);
		}
		outLen.value = size;
		return true;
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	/** The recorded time of the last playback data on the port, else the current time. */
	public synchronized boolean getSystemTime(int port, MPSystemTime t)
	{
		Port p = port(port);
		if (p != null && p.time != null) {
			t.year = p.time[0];
			t.month = p.time[1];
			t.day = p.time[2];
			t.hour = p.time[3];
			t.min = p.time[4];
			t.sec = p.time[5];
			return true;
		}
		Calendar c = Calendar.getInstance();
		t.year = c.get(Calendar.YEAR);
		t.month = c.get(Calendar.MONTH) + 1;
		t.day = c.get(Calendar.DAY_OF_MONTH);
		t.hour = c.get(Calendar.HOUR_OF_DAY);
		t.min = c.get(Calendar.MINUTE);
		t.sec = c.get(Calendar.SECOND);
		return true;
	}
}
