/*
 * Wraps one TCP connection in buffered data streams and gives subclasses send and polling-receive
 * helpers, plus a small parser for newline-separated key=value text. connection() must succeed
 * before any send or receive, since it creates the socket and both streams that the other methods
 * use; disconnection() closes them. Receives do not block on read: they poll available() every 100
 * ms, up to timeout * 10 times, where timeout is the seconds value set by connect(). splitLine,
 * splitKey and checkNextLine share the str field, consuming it from the front and writing key and
 * cont.
 */
package com.pelnonex.iSmartView.network;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class SocketClient implements Protocol, ProtocolDefine, Globals {
    /**
     * Passing this to connection() uses the configured port; CONNECTION_STREAM_SOCKET or any other
     * value uses that port plus one.
     */
    public final int CONNECTION_MANAGER_SOCKET = 0;
    public final int CONNECTION_STREAM_SOCKET = 1;

    protected Socket socket = null;


    protected DataInputStream inputStream = null;
    protected DataOutputStream outputStream = null;
    /**
     * Remaining unparsed text; splitLine removes lines from its front and sets it to null after
     * taking a last line that has no '\n'.
     */
    protected String str = null;
    protected String key = null;
    protected String cont = null;
    protected int errCode = 0;
    /**
     * Replaced by connect(); receive loops poll up to timeout * 10 times at 100 ms, so 10 gives
     * 100 polls or about 10 seconds per wait.
     */
    private int timeout = 10; // seconds

    public SocketClient() {

    }

    /**
     * Writes the default "10" back into the parameters when the timeout is missing or not
     * positive, so later reads of it see the same value. Port and timeout are parsed outside
     * connect()'s try, so a non-numeric one throws NumberFormatException from here instead of
     * returning -1.
     */
    protected int connection(DVRPC dvrPC, int connectionType) {

        if (dvrPC.getParam().getTimeout() == null) dvrPC.getParam().setTimeout("10");
        else {
            int timeout = Integer.parseInt(dvrPC.getParam().getTimeout());
            if (timeout <= 0) dvrPC.getParam().setTimeout("10");
        }

        if (connectionType == CONNECTION_MANAGER_SOCKET) {
            return connect(dvrPC.getParam().getIpaddr(), Integer.parseInt(dvrPC.getParam().getPort()), Integer.parseInt(dvrPC.getParam().getTimeout()));
        } else {
            // For example, port "8000" connects the stream socket to 8001.
            return connect(dvrPC.getParam().getIpaddr(), Integer.parseInt(dvrPC.getParam().getPort()) + 1, Integer.parseInt(dvrPC.getParam().getTimeout()));
        }
    }

    /**
     * Returns 0 on success or -1 on any exception, such as an unresolved host or the connect wait
     * expiring; the wait is timeout * 1000 ms, so 10 seconds gives 10000 ms.
     */
    private int connect(String strIP, int port, int timeout) {
        try {

            this.timeout = timeout;
            socket = new Socket();

            SocketAddress socketAddress = new InetSocketAddress(strIP, port);

            socket.connect(socketAddress, this.timeout * 1000);

            // Both streams are buffered, so sendBinary must flush for the bytes to be written to
            // the socket.
            outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Waits 100 ms before writing the single byte; an interrupt during the wait is printed and the
     * send still goes ahead.
     */
    protected int sendBinary(byte target) {
        byte[] obtData = new byte[1];
        obtData[0] = target;
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sendBinary(obtData);
    }

    protected int sendBinary(byte[] target) {
        try {
            outputStream.write(target);
            outputStream.flush();

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Zeroes targetByte, fills it from index 0 with nSize bytes and returns 0 once all have
     * arrived, or -1 on an exception. For example, with nSize 100 and 60 bytes available, the
     * first read stores 60 and the next asks for the remaining 40 at offset 60.
     */
    protected int recvBinary(byte[] targetByte, int nSize, boolean b) {
        int status = 0;
        int cnt = nSize;
        int readSize = 0;
        int inIdx = 0;

        ByteUtil.clearByteArray(targetByte);

        // each read restarts the wait; waiting longer than the timeout ends with -9
        outer:
        while (cnt > 0) {
            try {
                int alen = 0;

                int loop = 0;
                alen = inputStream.available();

                do {
                    if (alen > 0) {
                        readSize = inputStream.read(targetByte, inIdx, cnt);
                        if (inIdx < 0) {
                            inIdx = 0;
                            continue outer;
                        }
                        inIdx += readSize;
                        cnt -= readSize;
                        continue outer;
                    }

                    alen = inputStream.available();
                    loop++;

                    // A pending channel change clears the flag and returns 0, the same value as a
                    // completed read, with targetByte only partly filled.
                    if (DataManager.getInstance().isChangeChannel()) {
                        DataManager.getInstance().setChangeChannel(false);
                        return status;
                    }

                    Thread.sleep(100);
                } while (loop < (timeout * 10));

                status = -9;
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
            }
            break;
        }

        return status;
    }

    /**
     * All three closes share one try, so an exception from an earlier close skips the later ones;
     * calling this before connection() fails on the null streams and is only printed.
     */
    public void disconnection() {
        try {
            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the next line of str and splits it at the first '=', so "name=a=b" gives key "name"
     * and cont "a=b". Returns -1 when str is empty and -2 when the line has no '='; in that case
     * the line is still consumed and key and cont keep their earlier values.
     */
    protected int splitKey() {
        if (str.length() <= 0) return -1;

        String line = splitLine();

        int i = line.indexOf('=');
        if (i < 0) return -2;

        key = line.substring(0, i);
        cont = line.substring(i + 1, line.length());

        return 0;
    }

    /**
     * Returns the text before the first '\n' and leaves the rest in str, or null when str is
     * empty. For "a=1\nb=2" the first call returns "a=1" and leaves "b=2"; the second returns
     * "b=2" and sets str to null.
     */
    protected String splitLine() {
        String ret = null;

        if (str.length() <= 0) return null;

        int idx = str.indexOf('\n');

        if (idx == -1) {
            ret = str;
            str = null;
        } else if (idx != -1) {
            ret = str.substring(0, idx);
            str = str.substring(idx + 1, str.length());

        }

        return ret;
    }

    /**
     * Compares with String.compareTo: any line sorting after "chid" is put back at the front of
     * str and false is returned. "chid" itself gives 0 and true, but "chid=1" gives 2 (same
     * prefix, longer) and is pushed back, as is "z=1".
     */
    protected boolean checkNextLine(String line) {
        if (line.compareTo("chid") > 0) {
            str = line + '\n' + str;
            return false;
        }

        return true;
    }


    /**
     * Encodes with the platform default charset and adds no '\0' terminator.
     */
    protected int sendText(String text) {
        byte[] send = text.getBytes();
        return sendBinary(send);
    }

    /**
     * Reads one byte at a time until '\0' and returns the text before it. Returns null when len
     * bytes arrive without a terminator, when no byte arrives within the timeout, at end of stream,
     * or on an exception.
     */
    protected String recvText(int len) {
        String ret = null;
        byte[] page = new byte[len];
        int b = 0;
        int cnt = 0;

        while (true) {

            try {
                int loop = 0;
                int alen = 0;
                while (loop < (timeout * 10)) {
                    alen = inputStream.available();
                    if (alen > 0) {
                        b = inputStream.read();
                        break;
                    }
                    Thread.sleep(100);
                    ++loop;
                }
                // The poll count reaching its limit means no byte arrived within the timeout.
                if (loop >= timeout * 10) return ret;
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            // The limit is checked after a byte is read, so with len 4 a four-character text
            // fails: 'a' to 'd' fill page[0..3], and the terminator read at cnt 4 breaks out with
            // null; the longest text returned is len - 1 characters.
            if (cnt >= len || b == -1) break;
            if ((char) b == '\0') {
                // Decodes the stored bytes with the platform default charset; the terminator is
                // not included.
                return new String(ByteUtil.divideByteArray(page, 0, cnt));
            } else
                page[cnt] = (byte) b;
            ++cnt;
        }
        return ret;
    }

    /**
     * May write target[len], so target needs at least len + 1 bytes. Returns the count before
     * '\0', or len once len + 1 bytes are stored, -9 when no byte arrives within the timeout, -3 at
     * end of stream, and -1 on an exception.
     */
    protected int recvByte(byte[] target, int len) {
        int ch = 0;
        int cnt = 0;
        while (true) {
            try {
                int loop = 0;
                int alen = 0;
                while (loop < (timeout * 10)) {
                    alen = inputStream.available();
                    if (alen > 0) {
                        ch = inputStream.read();
                        break;
                    }
                    Thread.sleep(100);
                    ++loop;
                }
                if (loop >= timeout * 10) return -9;
                if (cnt > len) return -2;
                else if (ch == -1) return -3;
                else if ((char) ch == '\0') break;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // target is not cleared first and the terminator is not stored, so bytes past the
            // returned count keep whatever they held before.
            target[cnt] = (byte) ch;
            if (cnt == len) break;
            cnt++;
        }

        return cnt;
    }

    /**
     * Returns how many bytes can be read without blocking, or -1 if available() throws, for
     * example on a closed stream.
     */
    protected int getInputstreamDataSize() {
        int ret = -1;

        try {
            ret = inputStream.available();
        } catch (Exception e) {
            return ret;
        }

        return ret;
    }

    /**
     * Sets SO_TIMEOUT in milliseconds for blocking reads on the socket; it is separate from the
     * seconds-based timeout field used by the polling loops, and 0 means no limit.
     */
    protected void setTimeOut(int m) throws SocketException {
        socket.setSoTimeout(m);
    }

    protected int getTimeOut() throws SocketException {
        return socket.getSoTimeout();
    }

}
