package com.pelnonex.iSmartView.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Headers of the video frames: FRAME_INFO_2 before each playback frame, VIDEO_FRAME_HDR (which
 * starts with COMMON_FRAME_HDR) before each live frame. All fields are little-endian.
 */
public interface FrameHeader {

	/**
	 * Playback frame header, 36 bytes: 0 int32 framelength (payload bytes after the header);
	 * 4 int32 frameid (0x40 key, 0x41 P); 8 int32 channel (0-based); 12 u16 width; 14 u16 height;
	 * 16 int32 codec (1 = H.264); 20 u16 year; 22 u8 month (1-12); 23 u8 day; 24 u8 hour;
	 * 25 u8 minute; 26 u8 second; 27 pad; 28 int32 msec (ms of the day, used for pacing);
	 * 32 int32 reserved. Only the first 36 bytes of a longer array are read.
	 */
	class FRAME_INFO_2 {
		private int framelength, frameid, channel, width, height, codec;
		private int year, month, day, hour, minute, msec;

		public FRAME_INFO_2(byte[] raw) {
			ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
			framelength = b.getInt(0);
			frameid = b.getInt(4);
			channel = b.getInt(8);
			width = b.getShort(12) & 0xffff;
			height = b.getShort(14) & 0xffff;
			codec = b.getInt(16);
			year = b.getShort(20) & 0xffff;
			month = raw[22] & 0xff;
			day = raw[23] & 0xff;
			hour = raw[24] & 0xff;
			minute = raw[25] & 0xff;
			msec = b.getInt(28);
		}

		public static int getSize() { return 36; }

		public int getframelength() { return framelength; }
		public int getframeframeid() { return frameid; }
		public int getframechannel() { return channel; }
		public int getframewidth() { return width; }
		public int getframeheight() { return height; }
		public int get_codec_id() { return codec; }
		public int getyear() { return year; }
		public int getmonth() { return month; }
		public int getday() { return day; }
		public int gethour() { return hour; }
		public int getminute() { return minute; }
		public int getmsec() { return msec; }
	}

	/**
	 * Fields of a live frame header that getMembers() gives. COMMON_FRAME_HDR fills only the frame
	 * type; VIDEO_FRAME_HDR fills the rest.
	 */
	class FRAME_HDR_MEMBERS {
		private int frameType, vop, chid, length;
		private long timeStamp;

		public int getFrameType() { return frameType; }
		public int getVop() { return vop; }
		public int getChid() { return chid; }
		public int getLength() { return length; }
		public long getTimeStamp() { return timeStamp; }
	}

	/**
	 * First byte of every live frame: 0 u8 frameType (0x10 video, 0x90 video key frame).
	 */
	class COMMON_FRAME_HDR {
		protected FRAME_HDR_MEMBERS members = new FRAME_HDR_MEMBERS();

		public COMMON_FRAME_HDR(byte[] frame) {
			members.frameType = frame[0] & 0xff;
		}

		public FRAME_HDR_MEMBERS getMembers() { return members; }
	}

	/**
	 * Live video frame header, 32 bytes, payload right after it: 0 u8 frameType (as
	 * COMMON_FRAME_HDR); 1 u8 vop (0 = I, 1 = P); 2 u16 codecId (0 = JPEG, 1 = H.264); 4 int32 chid
	 * (0-based absolute channel); 8 int32 length (payload bytes); 12 u16 width; 14 u16 height;
	 * 16 int64 timeStamp (ms of the day); 24..31 reserved.
	 */
	class VIDEO_FRAME_HDR extends COMMON_FRAME_HDR {
		private int codecId, width, height;

		public VIDEO_FRAME_HDR(byte[] frame) {
			super(frame);
			ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
			members.vop = frame[1] & 0xff;
			codecId = b.getShort(2) & 0xffff;
			members.chid = b.getInt(4);
			members.length = b.getInt(8);
			width = b.getShort(12) & 0xffff;
			height = b.getShort(14) & 0xffff;
			members.timeStamp = b.getLong(16);
		}

		public static int getSize() { return 32; }

		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public int getCodecId() { return codecId; }
	}
}
