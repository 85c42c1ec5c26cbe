/*
 * Stand-in for the native P2P library (libp2p), which can't be had here.
 * A Robolectric shadow of com.pelnonex.iSmartView.network.p2p: the class loads without
 * System.loadLibrary, and each native method the app calls is done over the stand-in DVR's
 * relay protocol (standin.dvr.RelayPort) at the address in the system property p2p.relay (host:port,
 * the DVR's port P+2). The entry's address (connect's ipaddr) is the device id, which the relay's
 * LOGIN carries. A relay that answers with a direct connection's port gives login status -200, and
 * getTCPIP/getTCPPort then answer the relay's host and that port.
 * Data reaches the app as from the native library: through P2pSocket's private static callbacks
 * jnistat, jnicallback, jnipbcallback and monthlycallback, called by reflection.
 */
package standin.p2p;

import android.util.Log;

import com.pelnonex.iSmartView.network.P2pSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import standin.dvr.RelayClient;

@Implements(className = "com.pelnonex.iSmartView.network.p2p")
public class ShadowP2p {
	private static final String TAG = "p2p";

	// The direct connection's address, kept for the process as the native library keeps it.
	private static volatile String tcpIp = "";
	private static volatile int tcpPort;
	private volatile RelayClient relay;
	private volatile boolean alive;
	private volatile int cameras;
	private int liveMask, pbMask;
	private int year, month, day;

	private final RelayClient.Listener listener = new RelayClient.Listener() {
		@Override
		public void onLive(byte[] rec) {
			if (alive)
				callback("jnicallback", byte[].class, rec);
		}

		@Override
		public void onPlayback(byte[] rec) {
			// P2pSocket wants key frame id 0 (frame type 0 = I, 1 = P); the DVR sends 0x40/0x41
			ByteBuffer b = ByteBuffer.wrap(rec).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(4, b.getInt(4) - 0x40);
			if (alive)
				callback("jnipbcallback", byte[].class, rec);
		}

		@Override
		public void onMonth(byte[] d) {
			if (alive)
				callback("monthlycallback", byte[].class, d);
		}
	};

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void init() {
	}

	@Implementation
	protected int connect(String uid, final String ipaddr, final String id, final String password, String callbackip, String callbackport) {
		Log.i(TAG, "connect to device " + ipaddr + " as " + id);
		new Thread() {
			@Override
			public void run() {
				int stat = -1;
				try {
					String[] hostPort = System.getProperty("p2p.relay").split(":");
					alive = true;
					relay = new RelayClient(hostPort[0], Integer.parseInt(hostPort[1]), listener);
					String reply = relay.request("LOGIN " + ipaddr + " " + id + " " + password);
					if (reply != null && reply.startsWith("OK ")) {
						cameras = Integer.parseInt(reply.substring(3).trim());
						stat = 1;
					} else if (reply != null && reply.startsWith("TCP ")) {
						tcpIp = hostPort[0];
						tcpPort = Integer.parseInt(reply.substring(4).trim());
						stat = -200;
					}
				} catch (Exception e) {
					Log.e(TAG, "relay " + System.getProperty("p2p.relay"), e);
				}
				if (stat < 0)
					close();
				callback("jnistat", int.class, stat);
			}
		}.start();
		return 0;
	}

	@Implementation
	protected int disconnect() {
		request("STOP");
		close();
		return 0;
	}

	@Implementation
	protected String getTCPIP() {
		return tcpIp;
	}

	@Implementation
	protected int getTCPPort() {
		return tcpPort;
	}

	@Implementation
	protected int getMaxCameraInput() {
		return cameras;
	}

	@Implementation
	protected int realtime(int value) {
		request("LIVE " + (value == 1 ? liveMask : 0));
		return 0;
	}

	@Implementation
	protected int dvrPCRequest(String capture) {
		if (capture.endsWith("\0"))
			capture = capture.substring(0, capture.length() - 1);
		return "OK".equals(request("PTZ " + capture)) ? 0 : -1;
	}

	@Implementation
	protected int getAccessRight() {
		return "1".equals(request("RIGHT")) ? 1 : 0;
	}

	@Implementation
	protected int getMonthlyData(int year, int month) {
		request("MONTH " + year + " " + month);
		return 0;
	}

	@Implementation
	protected int getDailyData(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		return 0;
	}

	// called as MoveTo(hour, minute)
	@Implementation
	protected int MoveTo(int hour, int minute) {
		request("PLAY " + pbMask + " " + year + " " + month + " " + day + " " + hour + " " + minute);
		return 0;
	}

	@Implementation
	protected int PBPause() {
		request("PAUSE");
		return 0;
	}

	@Implementation
	protected int PBPlay() {
		request("RESUME");
		return 0;
	}

	// ch is a channel mask, act 0 = live, 1 = playback
	@Implementation
	protected int selectchannel(int ch, int act) {
		if (act == 0) {
			liveMask = ch;
			request("LIVE " + ch);
		} else {
			pbMask = ch;
		}
		return 0;
	}

	// ch is the table index 0..3 (ch_status, ch_name, preset, tour)
	@Implementation
	protected String appsdata(int ch) {
		return request("TABLE " + ch);
	}

	private synchronized String request(String line) {
		RelayClient r = relay;
		return (r == null) ? null : r.request(line);
	}

	private void close() {
		alive = false;
		RelayClient r = relay;
		relay = null;
		if (r != null)
			r.close();
	}

	private static void callback(String name, Class<?> type, Object arg) {
		try {
			Method m = P2pSocket.class.getDeclaredMethod(name, type);
			m.setAccessible(true);
			m.invoke(null, arg);
		} catch (Exception e) {
			Log.e(TAG, name, e);
		}
	}
}
