/*
 * Stand-in for a DVR device (camera recorder), which can't be had here. It does what a DVR does for
 * this app's client code and nothing more:
 *   port P   the manager protocol as network.ManagerSocket speaks it (ManagerPort),
 *   port P+1 the NSP stream protocol as network.StreamSocket speaks it (StreamPort),
 *   port P+2 a small relay protocol of its own for the P2P and vendor SDK stand-ins (RelayPort,
 *            client: RelayClient).
 * Every frame shows the channel's picture (a file or a plain colour) with a small mark near the top
 * left corner that moves from frame to frame. H.264 is made with JCodec, JPEG with javax.imageio.
 * Settings: a java.util.Properties file, see stubs/dvr.properties.
 * Run: java standin.dvr.StandInDvr stubs/dvr.properties
 */
package standin.dvr;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420p;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class StandInDvr {
	final String user, password, p2pId;
	final boolean search, direct;
	final int board, width, height, channels;
	final String[] names;
	final int[][] pictures;
	final boolean[] ptz;
	final String[][] presets, tours;
	/** "yyyy-MM-dd" -> [channel][minute of the day] recorded */
	final Map<String, boolean[][]> recordings = new HashMap<>();
	private final byte[][][] gops, jpegs;
	private final List<String> commands = new CopyOnWriteArrayList<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final ServerSocket[] servers = new ServerSocket[3];
	private final Thread[] acceptors = new Thread[3];
	private volatile boolean stopped;

	public static void main(String[] args) throws Exception {
		File file = new File(args.length > 0 ? args[0] : "stubs/dvr.properties");
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		if (p.getProperty("dir") == null) p.setProperty("dir", file.getAbsoluteFile().getParent());
		start(p, Integer.parseInt(p.getProperty("port", "9000").trim()));
		Thread.currentThread().join();
	}

	/** Starts serving on port, port+1 and port+2; port 0 picks a free P with P+1 and P+2 free too. */
	public static StandInDvr start(Properties settings, int port) throws IOException {
		StandInDvr dvr = new StandInDvr(settings);
		dvr.bind(port);
		String[] kinds = {"manager", "stream", "relay"};
		for (int i = 0; i < 3; i++) {
			int kind = i;
			dvr.acceptors[i] = daemon(() -> dvr.accept(kind), "dvr-accept-" + kinds[i]);
		}
		log("board " + dvr.board + ", " + dvr.channels + " channels " + dvr.width + "x" + dvr.height
				+ ", user " + dvr.user + "; ports " + dvr.port() + " (manager), " + (dvr.port() + 1)
				+ " (stream), " + (dvr.port() + 2) + " (relay)");
		return dvr;
	}

	public int port() {
		return servers[0].getLocalPort();
	}

	/** PTZ, preset and tour text commands received on any port, in order. */
	public List<String> commands() {
		return commands;
	}

	public void stop() {
		stopped = true;
		for (ServerSocket s : servers) close(s);
		for (Thread t : acceptors) {
			try {
				t.join(2000); // the port is free once its accept thread has left accept()
			} catch (InterruptedException e) {
				break;
			}
		}
		for (Socket s : sockets) close(s);
		log("stopped");
	}

	StandInDvr(Properties p) throws IOException {
		user = p.getProperty("user", "admin").trim();
		password = p.getProperty("password", "").trim();
		search = Boolean.parseBoolean(p.getProperty("search", "true").trim());
		p2pId = p.getProperty("p2p.id", "").trim();
		direct = Boolean.parseBoolean(p.getProperty("p2p.direct", "false").trim());
		board = Integer.parseInt(p.getProperty("board", "30").trim());
		width = Integer.parseInt(p.getProperty("width", "320").trim());
		height = Integer.parseInt(p.getProperty("height", "240").trim());
		channels = Integer.parseInt(p.getProperty("channels", "4").trim());
		File dir = new File(p.getProperty("dir", "."));
		names = new String[channels];
		pictures = new int[channels][];
		ptz = new boolean[channels];
		presets = new String[channels][];
		tours = new String[channels][];
		gops = new byte[channels][][];
		jpegs = new byte[channels][][];
		for (int ch = 0; ch < channels; ch++) {
			names[ch] = p.getProperty("ch" + ch + ".name", "CAM " + (ch + 1)).trim();
			pictures[ch] = picture(p.getProperty("ch" + ch + ".picture", "#808080").trim(), dir);
			ptz[ch] = Boolean.parseBoolean(p.getProperty("ch" + ch + ".ptz", "false").trim());
			presets[ch] = list(p.getProperty("ch" + ch + ".presets", ""));
			tours[ch] = list(p.getProperty("ch" + ch + ".tours", ""));
		}
		for (String key : p.stringPropertyNames()) {
			if (!key.startsWith("rec.")) continue;
			int dot = key.lastIndexOf('.');
			String date = LocalDate.parse(key.substring(4, dot)).toString();
			int ch = Integer.parseInt(key.substring(dot + 1));
			boolean[] day = recordings.computeIfAbsent(date, d -> new boolean[channels][1440])[ch];
			for (String range : list(p.getProperty(key))) {
				String[] t = range.split("-");
				for (int m = minutes(t[0]); m < minutes(t[1]) && m < 1440; m++) day[m] = true;
			}
		}
	}

	private static String[] list(String s) {
		List<String> l = new ArrayList<>();
		for (String w : s.split(",")) if (!w.trim().isEmpty()) l.add(w.trim());
		return l.toArray(new String[0]);
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	/** The channel's picture as width x height RGB pixels: "#rrggbb" or an image file. */
	private int[] picture(String spec, File dir) throws IOException {
		int[] px = new int[width * height];
		if (spec.startsWith("#")) {
			java.util.Arrays.fill(px, Integer.parseInt(spec.substring(1), 16));
			return px;
		}
		File f = new File(spec);
		if (!f.isAbsolute()) f = new File(dir, spec);
		BufferedImage src = ImageIO.read(f);
		if (src == null) throw new IOException("not a picture: " + f);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		return img.getRGB(0, 0, width, height, px, 0, width);
	}

	private void bind(int port) throws IOException {
		for (int tries = 0; tries < 100; tries++) {
			try {
				servers[0] = new ServerSocket(port);
				servers[1] = new ServerSocket(servers[0].getLocalPort() + 1);
				servers[2] = new ServerSocket(servers[0].getLocalPort() + 2);
				return;
			} catch (IOException | IllegalArgumentException e) {
				for (ServerSocket s : servers) close(s);
				if (port != 0) throw e;
			}
		}
		throw new IOException("no free ports P, P+1, P+2");
	}

	private void accept(int kind) {
		while (!stopped) {
			try {
				Socket s = servers[kind].accept();
				if (stopped) {
					close(s);
					break;
				}
				sockets.add(s);
				daemon(() -> serve(kind, s), "dvr-conn-" + s.getPort());
			} catch (IOException e) {
				if (!stopped) log("accept: " + e);
			}
		}
	}

	private void serve(int kind, Socket s) {
		String who = (kind == 0 ? "manager" : kind == 1 ? "stream" : "relay") + " " + s.getRemoteSocketAddress();
		log(who + ": connected");
		try {
			if (kind == 0) new ManagerPort(this, s, who).run();
			else if (kind == 1) new StreamPort(this, s, who).run();
			else new RelayPort(this, s, who).run();
		} catch (java.io.EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			if (!stopped) log(who + ": " + e);
		} finally {
			close(s);
			sockets.remove(s);
			log(who + ": closed");
		}
	}

	boolean login(String who, String id, String pw) {
		boolean ok = user.equals(id) && password.equals(pw);
		log(who + ": login " + id + (ok ? " accepted" : " refused, closing"));
		return ok;
	}

	/** A P2P login names this DVR's device id. */
	boolean device(String who, String id) {
		boolean ok = p2pId.equals(id);
		log(who + ": device " + id + (ok ? (direct ? " found, direct connection to port " + port() : " found") : " unknown, closing"));
		return ok;
	}

	void command(String who, String text) {
		commands.add(text);
		log(who + ": PTZ " + text);
	}

	/** Body of the ch_status (0), ch_name (1), preset (2) or tour (3) table, lines ending in '\n'. */
	String table(int which) {
		StringBuilder s = new StringBuilder();
		for (int ch = 0; ch < channels; ch++) {
			if (which == 0) {
				s.append(ch).append("=I").append(ptz[ch] ? 'I' : 'X').append(presets[ch].length > 0 ? 'I' : 'X')
						.append(tours[ch].length > 0 ? 'I' : 'X').append(ptz[ch] ? "II" : "XX").append('\n');
			} else if (which == 1) {
				s.append(ch).append('=').append(names[ch]).append('\n');
			} else {
				String[] l = which == 2 ? presets[ch] : tours[ch];
				s.append("chid=").append(ch).append(which == 2 ? "\nnum_preset=" : "\nnum_tour=").append(l.length).append('\n');
				for (int i = 0; i < l.length; i++) s.append(i + 1).append('=').append(l[i]).append('\n');
			}
		}
		return s.toString();
	}

	/** Mask of the channels recorded in that minute of that day (bit i = channel i). */
	int dayMask(String date, int minute) {
		boolean[][] day = recordings.get(date);
		int mask = 0;
		for (int ch = 0; day != null && minute < 1440 && ch < channels && ch < 32; ch++) if (day[ch][minute]) mask |= 1 << ch;
		return mask;
	}

	/** First second of the day at or after from in a minute recorded for a channel in mask, or -1. */
	int nextSecond(String date, int mask, int from) {
		for (int m = from / 60; m < 1440; m++) if ((dayMask(date, m) & mask) != 0) return m == from / 60 ? from : m * 60;
		return -1;
	}

	static String date(int y, int m, int d) {
		return String.format("%04d-%02d-%02d", y, m, d);
	}

	/** MONTHLY_DATA: int32 LE count, then the day numbers that have recordings. */
	byte[] monthData(int year, int month) {
		ByteBuffer b = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		int n = 0;
		for (int d = 1; d <= 31; d++) {
			for (int m = 0; m < 1440; m++) {
				if (dayMask(date(year, month, d), m) != 0) {
					b.put(4 + n++, (byte) d);
					break;
				}
			}
		}
		return b.putInt(0, n).array();
	}

	/** DAYT_2 old format: 1440 records of 34 bytes, u16 LE channel mask at each record's start. */
	byte[] dayTable(String date) {
		ByteBuffer b = ByteBuffer.allocate(1440 * 34).order(ByteOrder.LITTLE_ENDIAN);
		for (int m = 0; m < 1440; m++) b.putShort(m * 34, (short) dayMask(date, m));
		return b.array();
	}

	/** Recorded ranges of a channel that day: "hh:mm-hh:mm ..." (end exclusive). */
	String ranges(int ch, String date) {
		StringBuilder s = new StringBuilder();
		for (int m = 0; m < 1440; m++) {
			if ((dayMask(date, m) >> ch & 1) == 0) continue;
			int end = m;
			while (end < 1440 && (dayMask(date, end) >> ch & 1) != 0) end++;
			s.append(s.length() > 0 ? " " : "").append(String.format("%02d:%02d-%02d:%02d", m / 60, m % 60, end / 60, end % 60));
			m = end;
		}
		return s.toString();
	}

	/** The channel's picture with a small mark near the top left corner, moving with n (period 10). */
	int[] frame(int ch, int n) {
		int[] px = pictures[ch].clone();
		int x0 = 4 + (n % 10) * 4;
		for (int y = 4; y < 10 && y < height; y++) {
			for (int x = x0; x < x0 + 6 && x < width; x++) px[y * width + x] = ~px[y * width + x] & 0xffffff;
		}
		return px;
	}

	/**
	 * Frame n of a channel: JPEG, or H.264 where frame n%10 == 0 is a key frame (IDR with SPS/PPS) and the
	 * others are P frames. As the mark repeats every 10 frames, one encoded second (a key frame and 9 P
	 * frames) is made per channel and repeated, which saves the CPU a live encoder per stream would take.
	 */
	synchronized byte[] encoded(int ch, int n, boolean h264) throws IOException {
		byte[][][] cache = h264 ? gops : jpegs;
		if (cache[ch] == null) cache[ch] = h264 ? h264Second(ch) : jpegSecond(ch);
		return cache[ch][n % 10];
	}

	private byte[][] h264Second(int ch) {
		byte[][] frames = new byte[10][];
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(10);
		Picture rgb = Picture.create(width, height, ColorSpace.RGB);
		Picture yuv = Picture.create(width, height, ColorSpace.YUV420);
		// video-range YUV, as H.264 decoders (and JCodec's YUV420 -> RGB) assume; the encoder only takes YUV420J
		Picture input = Picture.createPicture(width, height, yuv.getData(), ColorSpace.YUV420J);
		ByteBuffer buf = ByteBuffer.allocate(width * height * 3);
		byte[] d = rgb.getPlaneData(0);
		for (int i = 0; i < 10; i++) {
			int[] px = frame(ch, i);
			for (int j = 0; j < px.length; j++) {
				d[3 * j] = (byte) ((px[j] >> 16 & 255) - 128);
				d[3 * j + 1] = (byte) ((px[j] >> 8 & 255) - 128);
				d[3 * j + 2] = (byte) ((px[j] & 255) - 128);
			}
			new RgbToYuv420p().transform(rgb, yuv);
			buf.clear();
			ByteBuffer out = encoder.encodeFrame(input, buf).getData();
			frames[i] = new byte[out.remaining()];
			out.get(frames[i]);
		}
		return frames;
	}

	private byte[][] jpegSecond(int ch) throws IOException {
		byte[][] frames = new byte[10][];
		for (int i = 0; i < 10; i++) {
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, width, height, frame(ch, i), 0, width);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", b);
			frames[i] = b.toByteArray();
		}
		return frames;
	}

	/** Live frame n of a channel: VIDEO_FRAME_HDR + JPEG or H.264 payload. */
	byte[] liveFrame(int ch, int n, boolean h264) throws IOException {
		boolean key = !h264 || n % 10 == 0;
		byte[] data = encoded(ch, n, h264);
		ByteBuffer b = ByteBuffer.allocate(32 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) (key ? 0x90 : 0x10)).put((byte) (key ? 0 : 1)).putShort((short) (h264 ? 1 : 0)).putInt(ch)
				.putInt(data.length).putShort((short) width).putShort((short) height)
				.putLong(System.currentTimeMillis() % 86400000L).putLong(0);
		return b.put(data).array();
	}

	/** Playback frame: FRAME_INFO_2 + H.264 payload, at msec (ms of the day, a multiple of 100) of date. */
	byte[] playFrame(int ch, String date, int msec) throws IOException {
		int n = msec / 100;
		byte[] data = encoded(ch, n, true);
		LocalDate d = LocalDate.parse(date);
		int sec = msec / 1000;
		ByteBuffer b = ByteBuffer.allocate(36 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(data.length).putInt(n % 10 == 0 ? 0x40 : 0x41).putInt(ch).putShort((short) width).putShort((short) height)
				.putInt(1).putShort((short) d.getYear()).put((byte) d.getMonthValue()).put((byte) d.getDayOfMonth())
				.put((byte) (sec / 3600)).put((byte) (sec / 60 % 60)).put((byte) (sec % 60)).put((byte) 0)
				.putInt(msec).putInt(0);
		return b.put(data).array();
	}

	/** A thread that sends frames until halted. */
	static class Pump extends Thread {
		interface Body {
			void run(Pump p) throws Exception;
		}

		volatile boolean on = true;
		private final Body body;

		Pump(Body body) {
			this.body = body;
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				body.run(this);
			} catch (IOException | InterruptedException e) {
				// the connection closed or the pump was halted
			} catch (Exception e) {
				log("frames: " + e);
			}
		}

		/** Stops the pump and waits until it has sent its last byte. */
		void halt() {
			on = false;
			while (isAlive()) {
				try {
					join();
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
		}

		/** Sleeps until the wall clock reaches time (ms). */
		static void sleepUntil(long time) throws InterruptedException {
			long wait = time - System.currentTimeMillis();
			if (wait > 0) Thread.sleep(wait);
		}
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static void log(String s) {
		System.out.println("[dvr] " + s);
	}
}
