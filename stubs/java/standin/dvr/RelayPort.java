/*
 * Stand-in for a DVR device, which can't be had here: one connection on the relay port P+2, the small
 * protocol of its own that the P2P and vendor SDK stand-ins use (client: RelayClient).
 * Client -> DVR: text lines; DVR -> client: [int32 BE n][u8 tag][n bytes], tags R (reply),
 * L (VIDEO_FRAME_HDR + H.264), P (FRAME_INFO_2 + H.264), M (MONTHLY_DATA).
 * Commands, each answered by one R: LOGIN device user password (OK channels, or ERR and close; device
 * is the P2P device id, or - from a client that came by address; with p2p.direct set, a P2P login is
 * answered TCP P, the manager port for a direct connection, and closed); TABLE 0..3
 * (the ch_status, ch_name, preset or tour text of port P+1); RIGHT (1 if search is allowed);
 * LIVE mask (L frames of those channels, 0 stops); MONTH year month (an M record, then OK);
 * FIND ch year month day (the channel's recorded ranges hh:mm-hh:mm); PLAY mask year month day hour
 * minute (OK and P frames from there, or NONE); PAUSE; RESUME; PTZ text (recorded); STOP.
 */
package standin.dvr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RelayPort {
	private final StandInDvr dvr;
	private final String who;
	private final BufferedReader in;
	private final OutputStream out;
	private StandInDvr.Pump pump;
	private volatile boolean paused;

	RelayPort(StandInDvr dvr, Socket s, String who) throws IOException {
		this.dvr = dvr;
		this.who = who;
		in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		out = s.getOutputStream();
	}

	void run() throws IOException {
		boolean logged = false;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.split(" ");
				String cmd = w[0].toUpperCase();
				if (!cmd.equals("LOGIN") && !cmd.equals("PTZ")) StandInDvr.log(who + ": " + line);
				try {
					if (cmd.equals("LOGIN")) {
						String[] a = line.split(" ", 4);
						boolean p2p = a.length > 1 && !a[1].equals("-");
						if (a.length < 2 || p2p && !dvr.device(who, a[1])) {
							reply("ERR");
							return;
						}
						if (p2p && dvr.direct) {
							reply("TCP " + dvr.port());
							return;
						}
						logged = dvr.login(who, a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : "");
						if (!logged) {
							reply("ERR");
							return;
						}
						reply("OK " + dvr.channels);
					} else if (!logged) {
						reply("ERR");
					} else if (cmd.equals("TABLE")) {
						reply(dvr.table(Integer.parseInt(w[1])));
					} else if (cmd.equals("RIGHT")) {
						reply(dvr.search ? "1" : "0");
					} else if (cmd.equals("LIVE")) {
						halt();
						int mask = Integer.decode(w[1]);
						reply("OK");
						if (mask != 0) pump = new StandInDvr.Pump(p -> live(p, mask));
					} else if (cmd.equals("MONTH")) {
						send('M', dvr.monthData(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
						reply("OK");
					} else if (cmd.equals("FIND")) {
						reply(dvr.ranges(Integer.parseInt(w[1]), StandInDvr.date(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]))));
					} else if (cmd.equals("PLAY")) {
						halt();
						int mask = Integer.decode(w[1]);
						String date = StandInDvr.date(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
						int first = dvr.nextSecond(date, mask, Integer.parseInt(w[5]) * 3600 + Integer.parseInt(w[6]) * 60);
						paused = false;
						if (first < 0) {
							reply("NONE");
						} else {
							reply("OK");
							pump = new StandInDvr.Pump(p -> play(p, mask, date, first));
						}
					} else if (cmd.equals("PAUSE") || cmd.equals("RESUME")) {
						paused = cmd.equals("PAUSE");
						reply("OK");
					} else if (cmd.equals("PTZ")) {
						dvr.command(who, line.substring(Math.min(4, line.length())));
						reply("OK");
					} else if (cmd.equals("STOP")) {
						halt();
						reply("OK");
					} else {
						reply("ERR");
					}
				} catch (RuntimeException e) {
					StandInDvr.log(who + ": bad command: " + line + " (" + e + ")");
					reply("ERR");
				}
			}
		} finally {
			halt();
		}
	}

	/** About 10 H.264 frames a second for each channel in the mask. */
	private void live(StandInDvr.Pump p, int mask) throws Exception {
		long next = System.currentTimeMillis();
		for (int n = 0; p.on; n++) {
			for (int ch = 0; ch < dvr.channels && p.on; ch++) {
				if ((mask >> ch & 1) != 0) send(p, 'L', dvr.liveFrame(ch, n, true));
			}
			next += 100;
			StandInDvr.Pump.sleepUntil(next);
		}
	}

	/** The recorded seconds from first on, 10 frames a second for each recorded channel in the mask, in real time. */
	private void play(StandInDvr.Pump p, int mask, String date, int first) throws Exception {
		long start = System.currentTimeMillis(), played = 0;
		for (int s = first; s >= 0 && p.on; s = dvr.nextSecond(date, mask, s + 1)) {
			int recorded = dvr.dayMask(date, s / 60) & mask;
			for (int f = 0; f < 10 && p.on; f++) {
				while (paused && p.on) {
					Thread.sleep(50);
					start = System.currentTimeMillis() - played;
				}
				StandInDvr.Pump.sleepUntil(start + played);
				for (int ch = 0; ch < dvr.channels; ch++) {
					if ((recorded >> ch & 1) != 0) send(p, 'P', dvr.playFrame(ch, date, s * 1000 + f * 100));
				}
				played += 100;
			}
		}
		if (p.on) StandInDvr.log(who + ": playback: end of the recordings of " + date);
	}

	private void halt() {
		if (pump != null) pump.halt();
		pump = null;
	}

	private void reply(String text) throws IOException {
		send('R', text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(StandInDvr.Pump p, char tag, byte[] data) throws IOException {
		synchronized (out) {
			if (!p.on) throw new IOException("halted");
			send(tag, data);
		}
	}

	private void send(char tag, byte[] data) throws IOException {
		int n = data.length;
		byte[] b = new byte[5 + n];
		b[0] = (byte) (n >> 24);
		b[1] = (byte) (n >> 16);
		b[2] = (byte) (n >> 8);
		b[3] = (byte) n;
		b[4] = (byte) tag;
		System.arraycopy(data, 0, b, 5, n);
		synchronized (out) {
			out.write(b);
		}
	}
}
