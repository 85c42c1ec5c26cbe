/*
 * Exercises Protocol's helpers one at a time: ByteUtil's order flag and slicing, SYNCPK encoding
 * and parsing, the MONTHLY_DATA and DAYT_2 lookups, ProtocolUtils' board table, and DVRPC's search
 * mode and channel selection; each test builds its bytes by hand and shares no state.
 */
package com.pelnonex.iSmartView.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Byte order, the manager socket's structs, the board table and the two joins in DVRPC.
 */
public class ProtocolTest {

	@Test
	public void byteUtilOrderZeroIsLittleAndOneIsBigEndian() {
		byte[] b = { 1, 2, 3, 4 };
		// Order 0 takes b[0] as the low byte: 1 + 2<<8 + 3<<16 + 4<<24 = 0x04030201; order 1
		// reverses that.
		assertEquals(0x04030201, Protocol.ByteUtil.byte2int(b, 0));
		assertEquals(0x01020304, Protocol.ByteUtil.byte2int(b, 1));
		assertArrayEquals(b, Protocol.ByteUtil.int2byte(0x04030201, 0));
		assertArrayEquals(b, Protocol.ByteUtil.int2byte(0x01020304, 1));
		// a length past the end is cut, not thrown
		assertArrayEquals(new byte[] { 3, 4 }, Protocol.ByteUtil.divideByteArray(b, 2, 100));
	}

	@Test
	public void syncpkRoundTripAndParseFromLongerBuffer() {
		byte[] raw = new Protocol.SYNCPK(259, -5).getByte();
		assertEquals(Protocol.SYNCPK.getSize(), raw.length);
		// func 259 is 0x103, written low byte first as 0x03, 0x01.
		assertEquals(0x03, raw[0]);
		assertEquals(0x01, raw[1]);
		// The 8004 extra bytes check that parsing reads only the leading getSize bytes.
		byte[] longer = Protocol.ByteUtil.addByteArray(raw, new byte[8004]);
		Protocol.SYNCPK pk = new Protocol.SYNCPK(longer);
		assertEquals(259, pk.getFunc());
		assertEquals(-5, pk.getParam());
	}

	@Test
	public void monthlyDataSearchesOnlyTheFirstNdayDays() {
		byte[] raw = new byte[36];
		// Byte 0 holds the count of recorded days, and the day numbers start at offset 4.
		raw[0] = 2;
		raw[4] = 5;
		raw[5] = 17;
		raw[6] = 9; // past nday: not a recorded day
		Protocol.MONTHLY_DATA m = new Protocol.MONTHLY_DATA(raw);
		assertEquals(2, m.get_nday());
		assertTrue(m.search_day(5));
		assertTrue(m.search_day(17));
		assertFalse(m.search_day(9));
		assertFalse(m.search_day(6));
	}

	@Test
	public void daytReadsTheMaskOfTheMinuteInBothFormats() {
		// Old format: 1440 minutes of 34 bytes each (48960); minute 10:30 starts at 630 * 34 =
		// 21420 with a u16 mask, which comes back unsigned as 0x8005.
		ByteBuffer old = ByteBuffer.allocate(48960).order(ByteOrder.LITTLE_ENDIAN);
		old.putShort((10 * 60 + 30) * 34, (short) 0x8005);
		old.put((10 * 60 + 30) * 34 + 2, (byte) 0x7f); // beyond the u16 mask
		Protocol.DAYT_2 d = new Protocol.DAYT_2(old.array(), true);
		assertEquals(0x8005, d.get_dayt_2(10, 30));
		assertEquals(0, d.get_dayt_2(10, 31));

		// New format: 1440 records of 72 bytes each; 23:59 is the last one, at 1439 * 72 = 103608,
		// and 0x12345 needs the full 32-bit mask.
		ByteBuffer neu = ByteBuffer.allocate(103680).order(ByteOrder.LITTLE_ENDIAN);
		neu.putInt((23 * 60 + 59) * 72, 0x12345);
		d = new Protocol.DAYT_2(neu.array(), false);
		assertEquals(0x12345, d.get_dayt_2(23, 59));
		assertEquals(0, d.get_dayt_2(23, 58));
	}

	@Test
	public void protocolUtilsFindsRowsByBoardId() {
		// id 23 sits at index 26 of the table
		Protocol.HWSPEC hw = new Protocol.HWSPEC();
		assertEquals(0, Protocol.ProtocolUtils.makeHWSpec(23, hw));
		assertEquals(23, hw.getBoardId());
		assertEquals(16, hw.getMaxCameraInput());
		assertEquals("LL16", Protocol.ProtocolUtils.getModelName(23));

		// An unknown board id gives a negative result and an empty model name.
		assertTrue(Protocol.ProtocolUtils.makeHWSpec(70, hw) < 0);
		assertEquals("", Protocol.ProtocolUtils.getModelName(70));
	}

	@Test
	public void dvrpcJoins() {
		Protocol.DVRPC pc = new Protocol.DVRPC();
		pc.set_serch_mode(true);
		assertTrue(pc.get_search_mode());
		pc.set_serch_mode(false);
		assertFalse(pc.get_search_mode());

		// Selecting channel 3 sets the video flags to the one-bit mask 1 << 3 = 8.
		pc.getNscpObj().setSelectedChId(3);
		assertEquals(1 << 3, pc.getNscpObj().getVideoChFlags());
	}
}
