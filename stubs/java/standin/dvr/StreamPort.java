/*
 * Stand-in for a DVR device, which can't be had here: one connection on the stream port P+1, speaking
 * NSP 1.0 as network.StreamSocket does (NUL-terminated key=value texts, then frames each prefixed by a
 * big-endian length: VIDEO_FRAME_HDR + JPEG for "j0x" masks, + H.264 for "v0x" masks).
 */
package standin.dvr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves one stream connection: it sends the greeting, reads a NUL-terminated login text, and if
 * the login is refused it returns without replying so the socket gets closed. It then answers
 * NUL-terminated commands, and streaming_realtime halts any running Pump and starts one that
 * writes length-prefixed live frames. Writes from both threads lock out, and the finally halt
 * stops the pump before the connection closes.
 */
class StreamPort {
	private final StandInDvr dvr;
	private final String who;
	private final DataInputStream in;
	private final OutputStream out;
	private StandInDvr.Pump pump;

	StreamPort(StandInDvr dvr, Socket s, String who) throws IOException {
		this.dvr = dvr;
		this.who = who;
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = s.getOutputStream();
	}

	void run() throws IOException {
		try {
			send("NSP 1.0");
			Map<String, String> login = keys(readText());
			if (!dvr.login(who, login.get("id"), login.get("pw"))) return;
			send("errcode=0\nkey=" + Integer.toHexString(0x10000 + (int) (Math.random() * 0xfffff)));
			String msg;
			while ((msg = readText()) != null) {
				if (msg.isEmpty()) continue; // the NUL after a config_data query
				String cmd = msg.split("\n")[0];
				Map<String, String> k = keys(msg);
				if (cmd.equals("config_data")) {
					byte[] q = new byte[Integer.parseInt(k.get("length").trim())];
					in.readFully(q);
					String query = new String(q, StandardCharsets.UTF_8);
					int which = query.startsWith("ch_status") ? 0 : query.startsWith("ch_name") ? 1 : query.startsWith("preset") ? 2 : query.startsWith("tour") ? 3 : -1;
					byte[] body = which < 0 ? new byte[0] : dvr.table(which).getBytes(StandardCharsets.UTF_8);
					StandInDvr.log(who + ": config_data " + query);
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write(("errcode=" + (which < 0 ? 1 : 0) + "\nlength=" + body.length + "\0").getBytes(StandardCharsets.US_ASCII));
					b.write(body);
					synchronized (out) {
						out.write(b.toByteArray());
					}
				} else if (cmd.equals("streaming_realtime")) {
					halt();
					String flags = k.getOrDefault("chflags", "j0x0").split(",")[0];
					boolean h264 = flags.startsWith("v");
					int mask = (int) Long.parseLong(flags.substring(3), 16);
					StandInDvr.log(who + ": streaming_realtime " + (h264 ? "H.264" : "JPEG") + " mask 0x" + Integer.toHexString(mask));
					send("errcode=0");
					pump = new StandInDvr.Pump(p -> live(p, mask, h264));
				} else if (cmd.equals("streaming_stop")) {
					halt();
					StandInDvr.log(who + ": streaming_stop");
				} else if (cmd.equals("subsession_teardown")) {
					StandInDvr.log(who + ": subsession_teardown");
					return;
				} else {
					StandInDvr.log(who + ": " + cmd.replace('\n', ' '));
					send("errcode=0");
				}
			}
		} finally {
			halt();
		}
	}

	/** About 10 frames a second for each channel in the mask. */
	private void live(StandInDvr.Pump p, int mask, boolean h264) throws Exception {
		long next = System.currentTimeMillis();
		for (int n = 0; p.on; n++) {
			for (int ch = 0; ch < dvr.channels && p.on; ch++) {
				if ((mask >> ch & 1) == 0) continue;
				byte[] f = dvr.liveFrame(ch, n, h264);
				synchronized (out) {
					if (!p.on) return;
					out.write(new byte[] {(byte) (f.length >> 24), (byte) (f.length >> 16), (byte) (f.length >> 8), (byte) f.length});
					out.write(f);
				}
			}
			next += 100;
			StandInDvr.Pump.sleepUntil(next);
		}
	}

	private void halt() {
		if (pump != null) pump.halt();
		pump = null;
	}

	private void send(String text) throws IOException {
		synchronized (out) {
			out.write((text + "\0").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The next NUL-terminated text, or null at the end of the stream. */
	private String readText() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) > 0) b.write(c);
		if (c < 0 && b.size() == 0) return null;
		return b.toString("UTF-8");
	}

	private static Map<String, String> keys(String text) {
		Map<String, String> m = new HashMap<>();
		for (String line : text == null ? new String[0] : text.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) m.put(line.substring(0, i), line.substring(i + 1));
		}
		return m;
	}
}
