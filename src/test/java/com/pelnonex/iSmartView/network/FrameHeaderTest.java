/*
 * Writes header fields into little-endian buffers by hand and checks that FrameHeader's
 * FRAME_INFO_2, COMMON_FRAME_HDR and VIDEO_FRAME_HDR read each one back from its fixed offset.
 */
package com.pelnonex.iSmartView.network;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The frame headers parse the fields at the offsets the stand-in DVR writes them.
 */
public class FrameHeaderTest {

	@Test
	public void frameInfo2ParsesTheFirst36Bytes() {
		ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		// Layout: length at 0, frame id 4, channel 8, u16 width 12, u16 height 14, codec 16, u16
		// year 20, one byte each for month, day, hour, minute, second and a pad, msec at 28; the
		// trailing -1 lands at 36, past the header.
		b.putInt(1234).putInt(0x41).putInt(6).putShort((short) 320).putShort((short) 240).putInt(1)
				.putShort((short) 2024).put((byte) 12).put((byte) 31).put((byte) 23).put((byte) 59).put((byte) 58)
				.put((byte) 0).putInt(86398765).putInt(0).putInt(-1);
		FrameHeader.FRAME_INFO_2 fh = new FrameHeader.FRAME_INFO_2(b.array());
		assertEquals(36, FrameHeader.FRAME_INFO_2.getSize());
		assertEquals(1234, fh.getframelength());
		assertEquals(0x41, fh.getframeframeid());
		assertEquals(6, fh.getframechannel());
		assertEquals(320, fh.getframewidth());
		assertEquals(240, fh.getframeheight());
		assertEquals(1, fh.get_codec_id());
		assertEquals(2024, fh.getyear());
		assertEquals(12, fh.getmonth());
		assertEquals(31, fh.getday());
		assertEquals(23, fh.gethour());
		assertEquals(59, fh.getminute());
		// 86398765 is 23:59:58 in milliseconds plus 765: 82800000 + 3540000 + 58000 + 765.
		assertEquals(86398765, fh.getmsec());
	}

	@Test
	public void videoAndCommonHeadersParseTheSameFrame() {
		ByteBuffer b = ByteBuffer.allocate(32 + 3).order(ByteOrder.LITTLE_ENDIAN);
		// Layout: type byte 0, vop byte 1, u16 codec 2, channel 4, length 8 (the 3 payload bytes
		// after the header), width 12, height 14, u64 timestamp 16, a zero long at 24; 32 bytes in
		// all.
		b.put((byte) 0x90).put((byte) 1).putShort((short) 1).putInt(5).putInt(3).putShort((short) 352)
				.putShort((short) 288).putLong(0x1_0000_0001L).putLong(0);
		byte[] frame = b.array();

		// 0x90 is -112 as a signed byte, so the cast makes the check hold whether getFrameType
		// returns 144 or -112.
		assertEquals(-112, (byte) new FrameHeader.COMMON_FRAME_HDR(frame).getMembers().getFrameType());
		FrameHeader.VIDEO_FRAME_HDR v = new FrameHeader.VIDEO_FRAME_HDR(frame);
		assertEquals(32, FrameHeader.VIDEO_FRAME_HDR.getSize());
		assertEquals(1, v.getMembers().getVop());
		assertEquals(1, v.getCodecId());
		assertEquals(5, v.getMembers().getChid());
		assertEquals(3, v.getMembers().getLength());
		assertEquals(352, v.getWidth());
		assertEquals(288, v.getHeight());
		// Both 32-bit halves are set, so the check fails unless all eight bytes are read low byte
		// first.
		assertEquals(0x1_0000_0001L, v.getMembers().getTimeStamp());
	}
}
