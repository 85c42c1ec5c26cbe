/*
 * Stand-in for a DVR device, which can't be had here: one connection on the manager port P, speaking
 * the binary protocol as network.ManagerSocket does (little-endian ints, SYNCPK requests, STR texts).
 */
package standin.dvr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one manager-port connection. It sends a sync packet, checks the login strings through the
 * DVR, and sends a fixed version and hardware-spec block. It then loops, answering each request
 * with a sync packet that echoes the request's function number, followed by a reply chosen by that
 * number.
 */
class ManagerPort {
	private final StandInDvr dvr;
	private final String who;
	private final DataInputStream in;
	private final OutputStream out;
	/** Playback state: the day of the last day query, the next second to play, whether just moved there. */
	private String date;
	private int cursor;
	private boolean moved;

	ManagerPort(StandInDvr dvr, Socket s, String who) throws IOException {
		this.dvr = dvr;
		this.who = who;
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = s.getOutputStream();
	}

	void run() throws IOException {
		out.write(syncpk(0x100, 0));
		in.readFully(new byte[8]);
		String id = readStr(), pw = readStr();
		boolean ok = dvr.login(who, id, pw);
		out.write(syncpk(0x100, ok ? 0 : -1));
		if (!ok) return;
		in.readByte();
		// version: kernel 4.1 ext 1, driver 1.0, video rights; ext: audio rights, old board id, NSP marker
		String version = "DVRVERSIONMAGICCODE" + "04010001" + "01000000" + "ffffffff" + "0000ffff" + "00000000" + "FF020000";
		int n = dvr.channels;
		String hwspec = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", dvr.board, n, n, n, n, 1, 3, 1, 0, 0) + "000000000000";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(version.getBytes(StandardCharsets.US_ASCII));
		b.write(le(hwspec.length()));
		b.write(hwspec.getBytes(StandardCharsets.US_ASCII));
		out.write(b.toByteArray());
		in.readFully(new byte[4]);
		out.write(le(0));
		while (true) {
			byte[] pk = new byte[8];
			in.readFully(pk);
			int func = (int) get(pk, 0);
			out.write(syncpk(func, 0));
			request(func, readStr());
		}
	}

	private void request(int func, String arg) throws IOException {
		String[] a = arg.replace("\0", "").split(",");
		if (func == 269) {
			out.write(0);
		} else if (func == 267 && arg.startsWith("0b")) {
			String rights = String.format("%08x", dvr.search ? 0xff : 0xef);
			String list = "00" + "0001" + String.format("%02d", dvr.user.length()) + dvr.user + "00" + rights + "000000000000000000000000";
			byte[] t = list.getBytes(StandardCharsets.UTF_8);
			out.write(cat(le(t.length), t));
			StandInDvr.log(who + ": user rights " + rights + (dvr.search ? " (search allowed)" : " (no search)"));
		} else if (func == 267) {
			dvr.command(who, arg.replace("\0", ""));
			out.write(0);
		} else if (func == 259) {
			int y = Integer.parseInt(a[0].trim()), m = Integer.parseInt(a[1].trim());
			byte[] month = dvr.monthData(y, m);
			StandInDvr.log(who + ": month " + y + "-" + m + ": " + month[0] + " days recorded");
			out.write(cat(new byte[] {1}, month));
		} else if (func == 260) {
			date = StandInDvr.date(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim()));
			StandInDvr.log(who + ": day table " + date);
			out.write(cat(new byte[] {1}, dvr.dayTable(date)));
		} else if (func == 261) {
			cursor = Integer.parseInt(a[0].trim()) * 3600 + Integer.parseInt(a[1].trim()) * 60;
			moved = true;
			StandInDvr.log(who + ": move to " + date + " " + a[0] + ":" + a[1]);
			out.write(le(0));
		} else if (func == 262) {
			nextFrame(Integer.parseInt(a[0].trim(), 16));
		} else {
			StandInDvr.log(who + ": unknown request " + func + " " + arg);
		}
		out.flush();
	}

	/** One second of recording from the cursor: [0][FRAME_INFO_2][payload]..., then [5][hour][minute]; 3 when none is left. */
	private void nextFrame(int mask) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int s = date == null ? -1 : dvr.nextSecond(date, mask, cursor);
		if (s < 0) {
			StandInDvr.log(who + ": playback: nothing recorded after " + String.format("%02d:%02d", cursor / 3600, cursor / 60 % 60) + " for mask 0x" + Integer.toHexString(mask));
			out.write(le(3));
			return;
		}
		if (moved) StandInDvr.log(who + ": playback from " + date + " " + String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) + " mask 0x" + Integer.toHexString(mask));
		moved = false;
		int recorded = dvr.dayMask(date, s / 60) & mask;
		for (int f = 0; f < 10; f++) {
			for (int ch = 0; ch < dvr.channels; ch++) {
				if ((recorded >> ch & 1) == 0) continue;
				b.write(le(0));
				b.write(dvr.playFrame(ch, date, s * 1000 + f * 100));
			}
		}
		cursor = s + 1;
		int next = dvr.nextSecond(date, mask, cursor);
		if (next >= 0) cursor = next;
		b.write(le(5));
		b.write(le(cursor / 3600));
		b.write(le(cursor / 60 % 60));
		out.write(b.toByteArray());
	}

	private String readStr() throws IOException {
		byte[] l = new byte[4];
		in.readFully(l);
		long n = get(l, 0);
		if (n < 0 || n > 65536) throw new IOException("bad string length " + n);
		byte[] t = new byte[(int) n];
		in.readFully(t);
		return new String(t, StandardCharsets.UTF_8);
	}

	private static long get(byte[] b, int off) {
		return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | (long) (b[off + 3] & 255) << 24;
	}

	static byte[] le(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	private static byte[] syncpk(int func, int param) {
		return cat(le(func), le(param));
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
