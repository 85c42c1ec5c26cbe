/*
 * Runs a live-video session with a remote recorder over one socket, using null-terminated
 * key=value text requests and length-prefixed binary replies. The caller first calls connect(),
 * which checks the NSP 1.0 greeting, logs in and sets up a subsession. It can then call
 * getCameraInfo() to fill per-channel status, names, presets and tours, and start() to launch
 * VideoStreamThread. The thread loops while the run flag on the DVRPC's Nscp object is set and
 * resends the streaming request whenever a caller raises the reset flag. Otherwise it reads one
 * frame per pass, turns video payloads into Bitmaps and queues them on the DataManager draw queue.
 * Each reply is parsed by loading it into str and reading key and cont after every splitKey()
 * call, so parsing overwrites that state.
 */
package com.pelnonex.iSmartView.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.Queue;

/**
 * Connection, login and configuration queries run on the caller's thread. The streaming loop runs
 * on the inner thread and shares the same socket streams and DVRPC.
 */
public class StreamSocket extends SocketClient implements FrameHeader,Globals {
	/**
	 * Created by both constructors and opened at the top of the thread's run(). It is only used
	 * for frames when use_decoder is selected.
	 */
	DecodeFrame df;

	/**
	 * Owns the streaming loop. Each instance can be started once, because threadStart() calls
	 * Thread.start().
	 */
	public class VideoStreamThread extends Thread {

        int skip = 0;
        String errCode;
        int channelCheckNumber = -1;

        public int getChannelCheckNumber() {
            return channelCheckNumber;
        }

        public void setChannelCheckNumber(int channelCheckNumber) {
            this.channelCheckNumber = channelCheckNumber;
        }

        /**
         * Keeps its own reference to the DVRPC and to the channel-status array as it is at
         * construction. If getCameraInfo() later installs a new array, chStats still refers to the
         * earlier one.
         */
        public VideoStreamThread(Protocol.DVRPC _dvrPC) {
            dvrPC = _dvrPC;
            chStats = dvrPC.getCh_stat();
		}

		long chFlag;
		long chErr=0;

		/**
		 * Stops the loop from sending streaming_stop before the first request has been sent. It is
		 * cleared only after a realtime request returns 0.
		 */
		boolean firstStream = true;

		int videoChFlag = 0;

		/**
		 * Both flags are set before start(). That way the first loop pass sees the reset flag and
		 * sends a streaming_realtime request before trying to read any frame.
		 */
		public void threadStart() {
            dvrPC.getNscpObj().setRunThdStream(true);
            dvrPC.getNscpObj().setResetVideoChannelSel(true);
			this.start();
		}

		public boolean isThreadStarted() {
            return dvrPC.getNscpObj().isRunThdStream();
		}

		/**
		 * Only clears the shared run flag. The loop exits the next time it checks the flag, then
		 * tears down the subsession, closes the streams and marks the DVRPC as disconnected.
		 */
		public void threadStop() {
            dvrPC.getNscpObj().setRunThdStream(false);
		}
		int error=0;
		boolean noVideoChannel = false;

		private boolean isWait = false;

        /**
         * Holds the same queue object that DataManager hands out, so clearing or filling it here
         * affects the consumer directly. The loop caps it at 10 entries.
         */
        private Queue<DataManagerStructure.DrawImageInfo> drawImageInfos = dataManager.getDrawImages();
        Protocol.CH_STAT[] chStats;
        private Protocol.DVRPC dvrPC;

        @Override
		public void run() {
            // Makes sure streaming_stop is sent once per playback period. It is re-armed as soon
            // as playback is no longer reported.
            boolean first_stop = true;
            boolean use_decoder = false;

            df.openDecoder();
            while (dvrPC.getNscpObj().isRunThdStream()) {
                // While playback is reported as 1, the loop polls every 100 ms and reads no
                // frames.
                if (dataManager.getManagerSocket().get_is_playback()==1) {
                    if (first_stop) {
                        cprocStreamingStop();
                        first_stop=false;
                    }
                    try {
                        sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;

                }
                else {
                     first_stop=true;
                }
                // An empty channel mask idles the loop in 10 ms steps. The continue sits inside
                // the try, so if sleep is interrupted the pass falls through to the reset check
                // instead.
                if (dvrPC.getNscpObj().getVideoChFlags() == 0) {
                    try {
                        sleep(10);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if ((dvrPC.getNscpObj().isResetVideoChannelSel())) {
                    // The board id picks the path. At 70 or above, frames go through df and the
                    // request uses the "v" flag prefix. Below 70, frames go through BitmapFactory
                    // and the request uses the "j" prefix.
                    if (dataManager.getDvrPC().getHwspec().getBoardId() >= 70) {
                        use_decoder = true;
                    }
                    else {
                        use_decoder = false;
                    }
                    // The running stream is stopped before a new request. If the stop cannot be
                    // sent, the reset flag stays set, so the next pass tries the whole sequence
                    // again.
                    if (firstStream == false) {
                        if (cprocStreamingStop() < 0) {
                            Log.e(CLASS_NAME, "cprocStreamStop ERROR");
                            continue;
                        }

                    }
                    try {
                        // Drains leftover frame bytes before the new request, so the errcode reply
                        // read in cprocStreamingRealtime is not mixed with old stream data.
                        // clearInputStream catches its own exceptions and returns -1, and that
                        // value is ignored here.
                        clearInputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    dataManager.isMultiCamera();

                    // Frames from the previous channel selection are dropped so they are not drawn
                    // after the switch.
                    drawImageInfos.clear();
                    videoChFlag = dvrPC.getNscpObj().getVideoChFlags();
                    // On this board, any nonzero mask is reduced to 1. For example, 0x6 becomes
                    // 0x1 before it is sent.
                    if (dvrPC.getHwspec().getBoardId() == BID_SNOOPY) {
                        if (videoChFlag != 0) {
                            videoChFlag = 1;
                        }
                    }
                    // A send failure or a nonzero server errcode still clears the reset flag.
                    // After the 1 s pause, the loop reads frames without resending, until a caller
                    // raises the flag again.
                    if (cprocStreamingRealtime(videoChFlag, use_decoder) != 0) {
                        dvrPC.getNscpObj().setResetVideoChannelSel(false);
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    dvrPC.getNscpObj().setResetVideoChannelSel(false);
                    firstStream = false;
                    continue;
                }
                if (noVideoChannel) {
                    continue;
                }
                // Each frame starts with a 4-byte length, followed by that many bytes of header
                // plus payload.
                byte[] byteLen = new byte[4];
                int len;
                if (recvBinary(byteLen, 4, true) < 0) {
                    continue;
                }
                len = Protocol.ByteUtil.byte2int(byteLen, 1);
                // Lengths outside 1 to 1,000,000 are treated as loss of framing. The recovery
                // below discards everything available in five rounds 100 ms apart, about half a
                // second, then resends the last request and ignores its result.
                if (len <= 0 || len > 1000000) {
                    // invalid frame length: stop the stream, drain the input and restart it
                    try {
                        cprocStreamingStop();
                        for(int i = 0 ; i < 5 ; i++) {
                            int avalLen;
                            do {
                                avalLen = inputStream.available();
                                inputStream.skip(avalLen);

                            } while (avalLen > 0);
                            try {
                                sleep(100);
                            } catch (Exception ee) {
                                ;
                            }
                        }

                        cprocStreamingRealtime(videoChFlag, use_decoder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                byte[] byteRawData = new byte[len];
                // A failed body read drops the frame. The next pass reads a new length from
                // wherever the stream position now is.
                if (recvBinary(byteRawData, len,true) < 0) {

                    continue;
                }
                // The common header is parsed only to get the frame type, which is narrowed to a
                // signed byte before comparison. Frames of any other type are read in full and
                // discarded, which keeps the stream aligned.
                COMMON_FRAME_HDR frameHdr = new COMMON_FRAME_HDR(byteRawData);
                byte frame_type = (byte)frameHdr.getMembers().getFrameType();
                // only video frames are handled
                if (frame_type == 16 || frame_type == -112) {
                    Bitmap bitmap = null;
                    VIDEO_FRAME_HDR frameHdrVideo = new VIDEO_FRAME_HDR(byteRawData);
                    // Written for every video frame. isConnected() compares it with the previous
                    // value to tell whether frames are still arriving.
                    thisImageTimeStamp = (int) frameHdrVideo.getMembers().getTimeStamp();
                    // The payload starts right after the fixed video header, and its size comes
                    // from the header's length field.
                    byte[] encImageRawData = Protocol.ByteUtil.divideByteArray(byteRawData, VIDEO_FRAME_HDR.getSize(), frameHdrVideo.getMembers().getLength());


                     if (use_decoder) {
                         // The Bitmap is allocated from the header's dimensions and filled in
                         // place by df. The channel id is passed modulo 4, so chid 6 is passed as
                         // 2.
                         bitmap = Bitmap.createBitmap(frameHdrVideo.getWidth(), frameHdrVideo.getHeight(), Bitmap.Config.RGB_565);
                         df.decodeFrame(encImageRawData, bitmap, frameHdrVideo.getWidth(), frameHdrVideo.getHeight(), frameHdrVideo.getWidth(), frameHdrVideo.getHeight(), frameHdrVideo.getMembers().getChid() % 4, frameHdrVideo.getCodecId(), frameHdrVideo.getMembers().getVop());

                         // At 10 queued images, new frames are dropped after decoding, so a slow
                         // consumer loses frames instead of growing the queue.
                         if (drawImageInfos.size() < 10) {
                            drawImageInfos.offer(new DataManagerStructure.DrawImageInfo(bitmap, frameHdrVideo.getMembers().getTimeStamp(), frameHdrVideo.getMembers().getChid()));
                        }
                    }
                    else {

                        // If BitmapFactory cannot decode the payload it returns null, and that
                        // null is queued like any other result.
                        bitmap = BitmapFactory.decodeByteArray(encImageRawData, 0, encImageRawData.length);
                        if (drawImageInfos.size() < 10) {
                            drawImageInfos.offer(new DataManagerStructure.DrawImageInfo(bitmap, frameHdrVideo.getMembers().getTimeStamp(), frameHdrVideo.getMembers().getChid()));
                        }
                    }
                    // Logs the fixed header size and the current queue depth.
                    Log.d(CLASS_NAME, "Offer Images : "+VIDEO_FRAME_HDR.getSize()+"Byte ("+drawImageInfos.size()+")");

                }
            }
            // Reached only after the run flag is cleared. Exceptions during teardown and close are
            // swallowed, so the status is set whether or not they succeed.
            try {
                cprocSubsessionTeardown();
                inputStream.close();
                outputStream.close();


            } catch (Exception e) {
            }
            // This sets the DVRPC's own status, not the Nscp object status that connect() sets and
            // stop() checks.
            dvrPC.setStat(DVRPC_STAT_NSPC_ON_DISCONNECT);
        }
        /**
         * Reads one text reply of up to 512 bytes and returns -1 if it is empty. Otherwise it
         * returns the last errcode value found, or 0 if there is none. A non-numeric errcode makes
         * parseInt throw NumberFormatException.
         */
        private int recvErrcode() {
            int cnt = 0;
            int errcode = 0;
            str = recvText(512);
            if (str == null || str.length() <= 0) {
                return -1;
            }
            while (str != null && str.length() > 0 && splitKey()>= 0) {
                if (key.equalsIgnoreCase("errcode")) {
                    errcode = Integer.parseInt(cont);
                    cnt++;
                }
            }
            return errcode;
        }
        /**
         * Returns only after five consecutive empty polls, taken 100 ms apart. Any data found is
         * skipped and resets the count, so the method takes at least 500 ms and keeps going while
         * bytes keep arriving. It returns -1 if the stream or sleep throws.
         */
        private int clearInputStream() {
            int skipLen;
            int count = 0;

            try {
                do {
                    skipLen = inputStream.available();

                    if (skipLen == 0) {
                        count++;
                        sleep(100);
                    } else {
                        inputStream.skip(skipLen);
                        count = 0;
                    }
                } while (skipLen != 0 || count < 5);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Sent only after the loop has exited, before the streams are closed.
         */
        private int cprocSubsessionTeardown() {
            String sendData = "subsession_teardown\0";
            return sendText(sendData);
        }

        /**
         * The channel mask is sent in hex after the prefix. For example, mask 5 gives
         * "chflags=v0x5" or "chflags=j0x5", followed by the fixed suffix and "ffff" from
         * toHexString(65535). The method returns -1 if the send fails, otherwise the server's
         * errcode.
         */
        private int cprocStreamingRealtime(int videoChFlags,boolean use_decoder){
            String sendData;
            if (use_decoder) {
               sendData = "streaming_realtime\nchflags=v0x"+ Integer.toHexString(videoChFlags) + ",t0x28ffac80000" + Integer.toHexString(65535) + '\0';
            }
            else {
                sendData = "streaming_realtime\nchflags=j0x" + Integer.toHexString(videoChFlags) + ",t0x28ffac80000" + Integer.toHexString(65535) + '\0';
            }
            byte[] byteSendData = sendData.getBytes();

            if (sendBinary(byteSendData)<0) {
                return -1;
            }

            return  recvErrcode();
        }
        /**
         * Sends device_info, reads and discards one reply, and returns 0 whenever the send
         * succeeds.
         */
        private int cprocGetDecoderType() {
            String sendData = "device_info\0";
            byte[] byteSendData = sendData.getBytes();

            if (sendBinary(byteSendData)<0) {
                return -1;
            }
            recvText(512);

            return 0;

        }
        /**
         * No reply is read here. Callers that restart or stop the stream drain the input
         * afterwards with clearInputStream.
         */
        public int cprocStreamingStop() {
            String sendData = "streaming_stop\0";
            if (sendText(sendData) <0) {
                return -1;
            }

            return 0;

        }

        /**
         * The reset flag is raised only when the mask actually changes, so selecting the current
         * mask again does not restart the stream.
         */
        public void select_channel(int _channel) {
            if (dvrPC.getNscpObj().getVideoChFlags() != _channel) {
                dvrPC.getNscpObj().setVideoChFlags(_channel);
                dvrPC.getNscpObj().setResetVideoChannelSel(true);
            }
        }


    }





    /**
     * Created by start(). It stays null until start() runs, which stop() and isStarted() both
     * check.
     */
    private VideoStreamThread thread;

	/**
	 * Builds a fresh DVRPC from the connection parameters. The port is kept as a string.
	 */
	public StreamSocket(String _ip, String _port, String _id,
			String _passwd) {
        df = new DecodeFrame();
        dvrPC = new Protocol.DVRPC();
        dvrPC.getParam().setIpaddr(_ip);
        dvrPC.getParam().setPort(_port);
        dvrPC.getParam().setUserid(_id);
        dvrPC.getParam().setPasswd(_passwd);
	}

    /**
     * Uses the caller's DVRPC, so its Nscp state, such as the run flag and channel mask, is shared
     * with whoever else holds it.
     */
    public StreamSocket(Protocol.DVRPC _dvrPC) {
        df = new DecodeFrame();
        dvrPC = _dvrPC;

    }
    private final String CLASS_NAME = "StreamSocket.class";

    /**
     * Together with thisImageTimeStamp, this tracks frame progress for isConnected().
     */
    private int oldImageTimeStamp;
    private int thisImageTimeStamp;
    private int errorCount;

    private DataManager dataManager = DataManager.getInstance();

    private Protocol.DVRPC dvrPC;

    /**
     * Because of short-circuit evaluation, login() is not attempted if connection() fails. Both
     * failures return -1. A subsession failure returns -2. CONNECTED is set only on full success,
     * and getCameraInfo, getAllChannelConfigData and stop depend on it.
     */
    public int connect() {
        if (connection(dvrPC ,1) < 0 || login() < 0) {
            return -1;
		}
        if (subsessionSetup() < 0) {
            return -2;
		}
        dvrPC.getNscpObj().setStat(DVRPC_STAT_NSPC_CONNECTED);

        return 0;
	}

    /**
     * Returns true only if a video frame with a new timestamp arrived since the previous call.
     * Callers therefore need to poll less often than frames arrive; two calls with no frame
     * between them give false.
     */
    public boolean isConnected() {
        boolean flag = false;
        try {
            if (thisImageTimeStamp != oldImageTimeStamp) {
                errorCount = 0;
                oldImageTimeStamp = thisImageTimeStamp;
                flag = true;
            }
        } catch (Exception e){
            errorCount++;
            e.printStackTrace();
            if (errorCount > 6 ) {
                flag = false;
            }
            else flag = true;
        }
        return flag;
    }

    /**
     * Replaced by every nspcAppsData() and playback_puase() reply. Status parsing in
     * getAllChannelConfigData also reuses this field for each channel's value bytes.
     */
    private byte[] recvData = new byte[SOCKET_BUFFER_SIZE];

    /**
     * Replaces the channel-status array with an empty one sized to the hardware's camera count,
     * discarding earlier entries. It then runs modes 0 to 3 in order: status, names, presets and
     * tours. Their individual return codes are ignored.
     */
    public int getCameraInfo() {

        if (dvrPC==null) {
            return -1;
        }
        else if (dvrPC.getNscpObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
            return -2;
            
        }
        dvrPC.setCh_stat(new Protocol.CH_STAT[dvrPC.getHwspec().getMaxCameraInput()]);
        getAllChannelConfigData(0);
        getAllChannelConfigData(1);
        getAllChannelConfigData(2);
        getAllChannelConfigData(3);
        return 0;
	}

    /**
     * The header's length excludes the trailing NUL. For example, "ch_status=all\0" is 14
     * characters, so the header says length=13, and then all 14 bytes are sent. The reply needs at
     * least two recognised keys and a length from 0 to 1,000,000; exactly that many bytes are then
     * read. The errcode value is stored but not checked here.
     */
    private byte[] nspcAppsData(String sendText) {
        byte[] sendData = ("config_data\nlength=" + Integer.toString(sendText.length()-1) + '\0').getBytes();
        int len=0;
        int cnt;
        if (sendBinary(sendData)<0) {
            return null;
        }
        if (sendBinary(sendText.getBytes())<0) {
            return null;
        }
        cnt = 0;
        String recv = recvText(512);
        if (recv == null || recv.length() <= 0) {
            return null;
        }
        str = recv;
        while (str != null && str.length() > 0 && splitKey() >= 0) {
            if (key.equalsIgnoreCase("errcode")) {
                errCode = Integer.parseInt(cont);
                cnt++;
            }
            else if (key.equalsIgnoreCase("length")) {
                len = Integer.parseInt(cont);
                cnt++;
            }
        }
        if (cnt < 2 || len < 0 || len > 1000000) {
            return null;
        }
        recvData = new byte[len];
        if (recvBinary(recvData, len,true)<0) {
            return null;
        }
        return recvData;
    }
    /**
     * Returns -1 without a DVRPC and -2 when not connected. Modes 0 to 3 query status, names,
     * presets and tours respectively, and any other mode returns 0 without sending anything.
     */
    public int getAllChannelConfigData(int mode) {
        if (dvrPC==null) {
            return -1;
        }
        else if (dvrPC.getNscpObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
            return -2;
        }

        if(mode ==0) {
            String sendText = "ch_status=all\0";
            Protocol.CH_STAT chSat;
            int index=0;
            int chid;

            try {
				Thread.sleep(1000);
			} catch (Exception e) {}
            byte[] readData = nspcAppsData(sendText);

            if (readData == null) {
                return -3;
            }
            str = new String(readData);
            // Each reply line is "<chid>=<flags>". The six characters of the value are checked by
            // position in fixed order. For example, "I-I---" sets video enabled and preset. A
            // value shorter than six characters throws when indexed. Flags are only ORed in, never
            // cleared.
            while (str != null && str.length() > 0 && splitKey() >= 0 ) {
                chid = Integer.parseInt(key);
                // An out-of-range channel id stops the parse with -4. Channels already parsed keep
                // their values.
                if (chid < 0 || chid >= dvrPC.getHwspec().getMaxCameraInput()) {
                    return -4;
                }
                index = 0;
                if (dvrPC.getCh_stat()[chid]==null) {
                    dvrPC.getCh_stat()[chid]=new Protocol.CH_STAT();
                    chSat = dvrPC.getCh_stat()[chid];
                }
                else
                    chSat = dvrPC.getCh_stat()[chid];
                recvData = cont.getBytes();
                chSat.setChid(chid);
                // each 'I' in the status string sets one channel flag
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_VIDEO_ENABLED);
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_PTZ_ENABLED);
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_PTZ_PRESET);
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_PTZ_TOUR);
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_PTZ_AUTO);
                if (recvData[index++] == 'I') chSat.setFlags(chSat.getFlags() | CS_PTZ_DIAGONAL);
			}
        } else if(mode==1) {
            String sendText = "ch_name=all\0";
            Protocol.CH_STAT chSat;
            byte[] readData = nspcAppsData(sendText);
            int chid;
            if (readData == null || readData.length < 0) {
                return -5;
            }
            String tempStr = null;
            try {
                // Names are decoded as UTF-8, while the status reply above uses the platform
                // default charset.
                tempStr = new String(readData,"UTF-8");
            } catch (UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            str = tempStr;
            // Each line is "<chid>=<name>", and the whole value becomes that channel's name.
            while (str != null && str.length() > 0 && splitKey() >= 0) {
                chid = Integer.parseInt(key);

                if (chid < 0 || chid >= dvrPC.getHwspec().getMaxCameraInput()) {
                    return -6;
                }
                if (dvrPC.getCh_stat()[chid]==null) {
                    dvrPC.getCh_stat()[chid]=new Protocol.CH_STAT();
                    chSat = dvrPC.getCh_stat()[chid];
                }
                else
                    chSat = dvrPC.getCh_stat()[chid];

                chSat.setName(cont);

            }

        } else if(mode==2) {
            // The preset reply is a sequence of blocks. A chid line selects the channel and resets
            // its list. A num_preset line allocates that many entries and reads one "id=name" line
            // per entry. Any other key fills the current array by position until it is full, and
            // then parsing stops and returns 0.
            String sendText = "preset=all\0";
            Protocol.CH_STAT chSat=dvrPC.getCh_stat()[0];
            Protocol.PRESET_ID[] presetID = null;
            int index = 0;
            byte[] readData = nspcAppsData(sendText);
            int chid;
            if(readData==null || readData.length < 0) {
                return -7;
            }
            String tempStr = null;
            try {
                tempStr = new String(readData,"UTF-8");
            } catch (UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            str = tempStr;
            while(str!=null && str.length()>0 && splitKey()>=0) {
                if (key.equalsIgnoreCase("chid")) {
                    chid = Integer.parseInt(cont);
                    // This is checked against the array length, which getCameraInfo sets to the
                    // camera count. An id outside it returns -7.
                    if (chid < 0 || chid >= dvrPC.getCh_stat().length) {
                        return -7;
                    }
                    if (dvrPC.getCh_stat()[chid]==null) {
                        dvrPC.getCh_stat()[chid]=new Protocol.CH_STAT();
                        chSat = dvrPC.getCh_stat()[chid];
                    }
                    else
                        chSat = dvrPC.getCh_stat()[chid];
                    chSat.setPreset_list(null);
                    chSat.setN_preset(0);
                } else if (key.equalsIgnoreCase("num_preset")) {
                    chSat.setN_preset(Integer.parseInt(cont));
                    // The count is rejected if it exceeds the reply's byte length. That is a loose
                    // upper bound, since each entry needs at least one byte.
                    if (chSat.getN_preset() > readData.length) {
                        return -8;
                    }

                    if (chSat.getN_preset() > 0) {


                        presetID = new Protocol.PRESET_ID[chSat.getN_preset()];
                        chSat.setPreset_list(presetID);
                        for (int i = 0; i < chSat.getN_preset(); i++) {

                            presetID[i] = new Protocol.PRESET_ID();
                            if (presetID[i] == null) {
                                return -8;
                            }
                            // Each entry takes the next line and splits it at "=" into id and
                            // name. For example, "3=Gate" gives id 3 and name "Gate". A missing
                            // name becomes "(null)", and a non-numeric id makes parseInt throw.
                            String line = splitLine();
                            if (line != null && checkNextLine(line)) {
                                String strName = Utilities.getCharacterRight(line,"=");
                                String strId = Utilities.getCharacterLeft(line, "=");

                                presetID[i].setName(strName==null?"(null)":strName);
                                presetID[i].setId(Integer.parseInt(strId));
                            }
                        }
                    }
                } else {
                    // index runs across the whole reply and is not reset per chid. The first key
                    // that finds no free slot, or no array yet, ends the loop.
                    if (presetID != null && index < presetID.length) {
                        presetID[index].setId(Integer.parseInt(key));
                        presetID[index].setName(cont);
                        index++;

                    } else
                        break;
                }

            }

        }
        else if(mode==3) {
            // Same parse as the preset mode, but driven by num_tour. Entries are stored as
            // PRESET_ID objects in the tour list, and the error codes are -9 and -10.
            String sendText = "tour=all\0";
            Protocol.CH_STAT chSat=dvrPC.getCh_stat()[0];
            Protocol.PRESET_ID[] presetID = null;
            int index = 0;
            byte[] readData = nspcAppsData(sendText);
            int chid;
            if(readData==null || readData.length < 0) {
                return -9;
            }
            String tempStr = null;
            try {
                tempStr = new String(readData,"UTF-8");
            } catch (UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            str = tempStr;
            while(str!=null && str.length()>0 && splitKey()>=0) {
                if (key.equalsIgnoreCase("chid")) {
                    chid = Integer.parseInt(cont);
                    if (chid < 0 || chid >= dvrPC.getCh_stat().length) {
                        return -9;
                    }
                    if (dvrPC.getCh_stat()[chid]==null) {
                        dvrPC.getCh_stat()[chid]=new Protocol.CH_STAT();
                        chSat = dvrPC.getCh_stat()[chid];
                    }
                    else
                        chSat = dvrPC.getCh_stat()[chid];
                    chSat.setPtour_list(null);
                    chSat.setN_tour(0);
                } else if (key.equalsIgnoreCase("num_tour")) {
                    chSat.setN_tour(Integer.parseInt(cont));
                    if (chSat.getN_tour() > readData.length) {
                        return -10;
                    }
                    if (chSat.getN_tour() > 0) {


                        presetID = new Protocol.PRESET_ID[chSat.getN_tour()];
                        chSat.setPtour_list(presetID);
                        for (int i = 0; i < chSat.getN_tour(); i++) {
                            presetID[i] = new Protocol.PRESET_ID();
                            if (presetID[i] == null) {
                                return -10;
                            }
                            String line = splitLine();
                            if (line != null && checkNextLine(line)) {
                                String strName = Utilities.getCharacterRight(line,"=");
                                String strId = Utilities.getCharacterLeft(line, "=");

                                presetID[i].setName(strName==null?"(null)":strName);
                                presetID[i].setId(Integer.parseInt(strId));
                            }
                        }
                    }
                } else {
                    if (presetID != null && index < presetID.length) {
                        presetID[index].setId(Integer.parseInt(key));
                        presetID[index].setName(cont);
                        index++;

                    } else
                        break;
                }

            }

        }
        return 0;
    }
    /**
     * Uses the same config_data framing as nspcAppsData. It returns -1 or -2 for send failures, -3
     * for an empty reply, -4 when fewer than two keys or a bad length arrive, and -5 when the body
     * cannot be read. The body is read into recvData and not parsed.
     */
    public int playback_puase() {
        String sendText = "#REDIRECT";
        byte[] sendData = ("config_data\nlength=" + Integer.toString(sendText.length()-1) + '\0').getBytes();
        if(sendBinary(sendData)<0) {
            return -1;
        }
        int len=0;
        int cnt;
        if(sendBinary(sendText.getBytes())<0) {
            return -2;
        }
        else {
            String recv = recvText(512);

            if(recv == null || recv.length()<=0) {
                return -3;
            }
            str = recv;
            cnt=0;
            while (str != null && str.length() > 0 && splitKey() >= 0) {
                if (key.equalsIgnoreCase("errcode")) {
                    errCode = Integer.parseInt(cont);
                    cnt++;
                } else if (key.equalsIgnoreCase("length")) {
                    len = Integer.parseInt(cont);
                    cnt++;
                }
            }
            if(cnt <2 || len < 0 || len > 1000000) {
                return -4;
            }
            else {
                recvData = new byte[len];
                if(recvBinary(recvData,len,true)<0) {
                    return -5;
                }
                
            }
        }
        return 0;
    }


    /**
     * A thread that is still alive is reused and started again. Otherwise a new one is built.
     * Either way the start camera is reset to 0 first.
     */
    public int start() {

        if (thread == null || !thread.isAlive()) {
            thread = new VideoStreamThread(dvrPC);
        }
        dataManager.setStartCamera(0);
        thread.threadStart();
        return 0;
	}

    /**
     * Does the stop, drain and queue-clear part of the reset path, without sending a new request.
     * It requires start() to have created the thread.
     */
    public int stop_realtimevideo() {
        if (thread.cprocStreamingStop() < 0) {
            return -1;
        }
        try {
            thread.clearInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        dataManager.isMultiCamera();

        thread.drawImageInfos.clear();
        return 0;
    }
    /**
     * Returns false before start(); after that, it reports the shared run flag.
     */
    public boolean isStarted() {

        boolean b = false;

        if (thread!=null) {
            b = thread.isThreadStarted();
        }
        else return b;

        return b;
    }

    /**
     * Returns -1 when the Nscp object exists but is not CONNECTED, and -2 when start() was never
     * called. Otherwise it clears the run flag and the thread stops on its own.
     */
    public int stop() {
        if (dvrPC.getNscpObj()!=null&&dvrPC.getNscpObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
            return -1;
        }
        else if (thread==null) {
            return -2;

        }
        thread.threadStop();
        return 0;

	}

    //Step 1. login
	private int login() {
		// The greeting must be "NSP <major>.<minor>". For "NSP 1.0", the text before the first
		// space gives sig NSP, the text up to the first dot gives major 1, and the rest gives
		// minor 0. It returns -3 for another signature and -4 for any version other than 1.0.
		String recv;
		String sig;
		int verMajor, verMinor;
		int cnt;
		
		if ((recv = recvText(512)) == null) {
			return -1;
		}
		
		/* protocol name and version */
		int istr = recv.indexOf(' ');
		sig = recv.substring(0, istr);
		istr++;
		int dot = recv.indexOf('.');
		verMajor = Integer.parseInt(recv.substring(istr, dot));
		istr = dot + 1;
		dot = recv.length();
		verMinor = Integer.parseInt(recv.substring(istr, dot));

		if (!sig.equalsIgnoreCase("NSP")) {
			return -3;
		}
		if (verMajor != 1 || verMinor != 0) {
			return -4;
		}

		/* send login info */
		String loginMessage = "login\nid=" + dvrPC.getParam().getUserid() + "\npw=" + dvrPC.getParam().getPasswd() + '\0';
		if (sendBinary(loginMessage.getBytes()) < 0) {
			return -1;
		}

		if ((recv = recvText(512)) == null) {
			return -1;
		}

		// At least two of errcode, key and timeout must appear. The key becomes the session key
		// that subsessionSetup() sends back.
		cnt = 0;
		str = recv;
		while (str != null && str.length() > 0 && splitKey() >= 0) {
			if (key.equalsIgnoreCase("errcode")) {
				errCode = Integer.parseInt(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("key")) {
                dvrPC.getNscpObj().setSessKey(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("timeout")) {
                dvrPC.getParam().setTimeout(cont);
				cnt++;
			}
		} 
		if (cnt < 2) {
			return -1;
		}
		return 0;
	}

    // Step2. subsession setup
    private int subsessionSetup() {
        // A session key equal to "0" is refused with -2 before anything is sent.
        if (dvrPC.getNscpObj().getSessKey().equals("0")) {
            return -2;
        }
        String sessionMessage = "subsession_setup\nkey=" + dvrPC.getNscpObj().getSessKey() + "\0";	
        if (sendBinary(sessionMessage.getBytes()) < 0) {
            return -1;
        }

        String recv = recvText(512);
        if (recv == null || recv.length() <= 0) {
            return -1;
        }

		int cnt = 0;
		str = recv;
		while (str != null && str.length() > 0 && splitKey() >= 0) {
			if (key.equalsIgnoreCase("errcode")) {
				errCode = Integer.parseInt(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("timeout")) {
                dvrPC.getParam().setTimeout(cont);
				cnt++;
			}
		} 
		// At least one errcode or timeout key must be present in the reply.
		if (cnt < 1) {
            return -1;
		}
		return 0;
	}

	/**
	 * Records the selected channel id and raises the reset flag. The request the loop sends uses
	 * the existing video channel mask, which this method does not change.
	 */
	public int changeChannel(int _ch) {
        dataManager.getDrawImages().clear();
        dataManager.getViewThread(true).setBeforeImage(null);
        dataManager.setChangeChannel(true);
        dvrPC.getNscpObj().setResetVideoChannelSel(true);
        dvrPC.getNscpObj().setSelectedChId(_ch);
        return 0;
    }

    /**
     * Unlike select_channel(), this raises the reset flag even when the mask is unchanged. Queued
     * images and the previous image are dropped before the new mask takes effect.
     */
    public int changeChannelFlags(int _chFlags) {
        dataManager.getDrawImages().clear();
        dataManager.getViewThread(true).setBeforeImage(null);
        dataManager.setChangeChannel(true);
        dvrPC.getNscpObj().setResetVideoChannelSel(true);
        dvrPC.getNscpObj().setVideoChFlags(_chFlags);
        return 0;
    }

    public Protocol.DVRPC getDVRPC() { return dvrPC; }

}
