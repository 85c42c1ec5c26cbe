/*
 * Client of the relay port (P+2) of the stand-in for a DVR device, which can't be had here (see
 * StandInDvr and RelayPort). Used by the P2P and vendor SDK stand-ins to reach the stand-in DVR.
 */
package standin.dvr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RelayClient {
	/** Called on the reader thread. */
	public interface Listener {
		/** VIDEO_FRAME_HDR + H.264 payload. */
		void onLive(byte[] rec);

		/** FRAME_INFO_2 + H.264 payload. */
		void onPlayback(byte[] rec);

		/** MONTHLY_DATA, 36 bytes. */
		void onMonth(byte[] d);
	}

	private static final Object CLOSED = new Object();
	private final Socket socket = new Socket();
	private final OutputStream out;
	private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

	/** Connects (10 s timeout) and starts the reader thread. */
	public RelayClient(String host, int port, Listener l) throws IOException {
		socket.connect(new InetSocketAddress(host, port), 10000);
		out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					byte[] b = new byte[in.readInt()];
					int tag = in.readUnsignedByte();
					in.readFully(b);
					try {
						if (tag == 'R') replies.add(new String(b, StandardCharsets.UTF_8));
						else if (l == null) continue;
						else if (tag == 'L') l.onLive(b);
						else if (tag == 'P') l.onPlayback(b);
						else if (tag == 'M') l.onMonth(b);
					} catch (RuntimeException e) {
						e.printStackTrace(); // a listener's fault; keep reading
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				replies.add(CLOSED);
			}
		}, "relay-client-" + port);
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends a command line and waits up to 10 s for its 'R' reply; null if the connection closed (or no reply). */
	public synchronized String request(String line) {
		for (Object stale; (stale = replies.poll()) != null; ) {
			if (stale == CLOSED) {
				replies.add(CLOSED);
				return null;
			}
		}
		try {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			Object r = replies.poll(10, TimeUnit.SECONDS);
			if (r == CLOSED) replies.add(CLOSED);
			return r instanceof String ? (String) r : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
