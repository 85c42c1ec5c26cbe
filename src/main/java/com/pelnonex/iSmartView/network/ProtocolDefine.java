/*
 * Gathers the numeric vocabulary of the DVRP network protocol as interface constants: board ids,
 * video standards, capability bit masks, DVRP command codes, PTZ commands, client connection
 * states, packet types and a built-in table of per-board hardware specs. No behaviour lives here;
 * SocketClient implements the interface so that these names resolve without qualification. Several
 * groups share numbers, so a value alone does not show which name produced it.
 */
package com.pelnonex.iSmartView.network;

/**
 * Fields of an interface are implicitly public, static and final, and these are compile-time
 * constants, so classes that use them inline the values and must be recompiled when one changes.
 */
public interface ProtocolDefine {

	/**
	 * ID
	 */
	static final int BID_CS08 = 0;
	static final int BID_CD08 = 1;
	static final int BID_CS16 = 2;
	static final int BID_CD16 = 3;
	static final int BID_CS04 = 4;
	static final int BID_T04 = 5;
	static final int BID_LS16 = 6;
	static final int BID_LD16 = 7;
	static final int BID_LS04 = 8;
	static final int BID_LS16_PAL = 9;
	static final int BID_LD16_PAL = 10;
	static final int BID_LS04_PAL = 11;
	static final int BID_LS08 = 12;
	static final int BID_LS08_PAL = 13;
	static final int BID_T08 = 14;
	static final int BID_T12 = 15;
	static final int BID_T16 = 16;
	static final int BID_LD08 = 17;
	static final int BID_LD08_PAL = 18;
	static final int BID_TS04 = 19;
	static final int BID_TX08 = 20;
	static final int BID_TT16 = 21;
	static final int BID_TS16 = 22;
	/**
	 * Value 23 is skipped in this ascending run and given to BID_LL16 below, as 36 is to BID_LL32;
	 * across the group every value from 0 to 39 is used once, plus 50 to 55.
	 */
	static final int BID_TX16 = 24;
	static final int BID_TX24 = 25;
	static final int BID_TX32 = 26;
	static final int BID_LS16A = 27;
	static final int BID_LD16A = 28;
	static final int BID_XR04 = 29;
	static final int BID_XR16 = 30;
	static final int BID_XR08 = 31;
	static final int BID_CS32X = 32;
	static final int BID_SR04 = 33;
	static final int BID_SR08 = 34;
	static final int BID_SR16 = 35;
	static final int BID_CL32 = 37;
	static final int BID_CS16M = 38;

	static final int BID_SNOOPY = 50;
	static final int BID_XR04S = 51;
	static final int BID_XR08S = 52;
	static final int BID_XR16S = 53;
	static final int BID_XR16D = 54;
	static final int BID_XR32D = 55;
	static final int BID_LL16 = 23;
	static final int BID_LL32 = 36;
	/**
	 * gPredefinedHwspec has no entry for 39 or for 51 to 55, so a search of that table by one of
	 * these ids finds nothing.
	 */
	static final int BID_LH16 = 39;

	/**
	 * These names alias the ids above: 0 to 4 equal BID_CS08 to BID_CS04, and 6, 7, 8, 12 and 17
	 * equal BID_LS16, BID_LD16, BID_LS04, BID_LS08 and BID_LD08.
	 */
	static final int BID_2008 = 0;
	static final int BID_2108 = 1;
	static final int BID_2016 = 2;
	static final int BID_2116 = 3;
	static final int BID_2004 = 4;
	static final int BID_2516_NTSC = 6;
	static final int BID_2616_NTSC = 7;
	static final int BID_2504_NTSC = 8;
	static final int BID_2508_NTSC = 12;
	static final int BID_2608_NTSC = 17;


	static final int BID_LS16_NTSC = 6;	// BID_LS16
	static final int BID_LD16_NTSC = 7;	// BID_LD16
	static final int BID_LS04_NTSC = 8;	// BID_LS04
	static final int BID_LS08_NTSC = 12;	// BID_LS08

	/**
	 * These equal BID_LS16_PAL (9), BID_LD16_PAL (10), BID_LS04_PAL (11), BID_LS08_PAL (13) and
	 * BID_LD08_PAL (18).
	 */
	static final int BID_2516_PAL = 9;
	static final int BID_2616_PAL = 10;
	static final int BID_2504_PAL = 11;
	static final int BID_2508_PAL = 13;
	static final int BID_2608_PAL = 18;
	static final int BID_LD08_NTSC = 17;	// BID_LD08

	/**
	 * Video standard
	 */
	static final int LIVEBD_ABSENT = 0;
	/**
	 * These values appear as the seventh HWSPEC argument in gPredefinedHwspec: 1 on ids 6, 7, 8,
	 * 12 and 17, 2 on the _PAL ids 9, 10, 11, 13 and 18, 3 on the LL, XR, SR and SNOOPY rows and
	 * on ids 27 and 28, and 0 elsewhere.
	 */
	static final int LIVEBD_NTSC = 1;
	static final int LIVEBD_PAL = 2;
	static final int LIVEBD_COMMON = 3;

	/**
	 * Each is a single bit, so they combine with | and are tested with &; for example
	 * CS_PTZ_ENABLED | CS_PTZ_PRESET is 0x12, and (flags & CS_PTZ_PRESET) != 0 tests the preset
	 * bit. Bit 0x01 is not named.
	 */
	static final int CS_PTZ_ENABLED = (0x02);
	static final int CS_PTZ_DIAGONAL = (0x04);
	static final int CS_PTZ_AUTO = (0x08);
	static final int CS_PTZ_PRESET = (0x10);
	static final int CS_PTZ_TOUR = (0x20);
	static final int CS_VIDEO_ENABLED = (0x01000000);
	static final int CS_VIDEO_PLAYED = (0x10000000);

	static final int HWF_LIVE_DMA = (0x01);
	static final int HWF_LIVE_VIP = (0x02);
	static final int HWF_CIF_INTERLACE = (0x04);
	static final int HWF_PAL_HEIGHT = (0x08);
	static final int HWF_TW_LIVE_CORRECTION = (0x10);
	static final int HWF_ALOGICS = (0x20);
	/**
	 * Each HWF_ value is a distinct bit from 0x01 to 0x200; HWF_TVOUT_OSD (0x80) is declared
	 * before HWF_HYBRID (0x40), so declaration order is not bit order.
	 */
	static final int HWF_TVOUT_OSD = (0x80);
	static final int HWF_HYBRID = (0x40);
	static final int HWF_LIVE_AUDIO = (0x100);
	static final int HWF_REDIRECT = (0x200);

	static final int SS_DVRP = 0x00;
	static final int SS_RTSP = 0x01;
	static final int SS_NSP = 0x02;

	/**
	 * The codes from 0x100 to 0x11B are each used exactly once, counting BKUP_DATA_REQ at 0x117;
	 * the last few are declared out of numeric order.
	 */
	static final int DVRP_LOGIN = 0x100;	// login (NetServer <-> Client)
	static final int DVRP_LOGOUT = 0x101;	// logout (NetServer <-> Client)
	static final int DVRP_ANONYMOUS = 0x102;	// Use anonymous login (NetServer <-> Client)
	static final int DVRP_MONTHLYDATA = 0x103;	// get the month data (NetServer <-> Client)
	static final int DVRP_DAILYDATA = 0x104;	// get the day data (NetServer <-> Client)
	static final int DVRP_TDF_MOVETOINDEX = 0x105;	// move to new position (NetServer <-> Client)
	static final int DVRP_TDF_NEXTFRAME = 0x106;	// move to next frame (NetServer <-> Client)
	static final int DVRP_TDF_PREVFRAME = 0x107;	// move to previous frame (NetServer <-> Client)
	static final int DVRP_STARTCAP = 0x108;	// Start Capture (NetServer <-> Client)
	static final int DVRP_CONTINUECAP = 0x109;	// Continue Capture (NetServer <-> Client)
	static final int DVRP_STOPCAP = 0x10A;	// Stop Capture (NetServer <-> Client)
	static final int DVRP_USERPROC = 0x10B;	// User Message (NetServer <-> Client)
	static final int DVRP_USERFUNC = 0x10C;	// User Message with Reply (NetServer <-> Client)
	static final int DVRP_PING = 0x10D;	// check alive (NetServer <-> Client)
	static final int DVRP_TDF_FINDNEXTFRAME = 0x10E;	// find next event frame
	static final int DVRP_TDF_FINDPREVFRAME = 0x10F;	// find previous event frame
	static final int DVRP_SPEED_TEST = 0x110;	// Speed Test
	static final int DVRP_REWIND = 0x111;	// rewind TDF stream
	static final int DVRP_IFRAME_BLOCK = 0x112;	// IFRAME block data
	static final int DVRP_FRAME_BLOCK = 0x113;	// FRAME block data
	static final int DVRP_DOWNLOAD_FILE = 0x114;	// download files
	static final int DVRP_OPTION = 0x115;	// options (NetServer <-> Client)
	static final int DVRP_NULL = 0x116;	// do nothing

	static final int DVRP_LOGIN_RES = 0x119;	// login result (NetServer <-> Client)
	static final int DVRP_USERPROCEX = 0x118;	// User Message Extended (NetServer <-> Client)
	static final int DVRP_TRANS_REQ = 0x11a;	// Global Transaction
	static final int DVRP_UPLOAD_FILE = 0x11b;	// Upload File

	static final int BKUP_DATA_REQ = 0x117;	// backup data request


	/**
	 * Movement codes run contiguously from 0x21 to 0x2C, the four diagonals being 0x29 to 0x2C;
	 * PTZ_STOP (0x30) lies outside that run.
	 */
	static final int PTZ_UP = 0x21;
	static final int PTZ_DOWN = 0x22;
	static final int PTZ_RIGHT = 0x23;
	static final int PTZ_LEFT = 0x24;
	static final int PTZ_ZOOM_OUT = 0x25;
	static final int PTZ_ZOOM_IN = 0x26;
	static final int PTZ_FOCUS_OUT = 0x27;
	static final int PTZ_FOCUS_IN = 0x28;
	static final int PTZ_LEFT_UP = 0x29;
	static final int PTZ_RIGHT_UP = 0x2A;
	static final int PTZ_LEFT_DOWN = 0x2B;
	static final int PTZ_RIGHT_DOWN = 0x2C;
	static final int PTZ_STOP = 0x30;

	static final int PTZ_AUTO_ON = 0x33;
	/**
	 * PTZ_AUTO_OFF is PTZ_AUTO_ON plus 0x20 (0x33 + 0x20 = 0x53).
	 */
	static final int PTZ_AUTO_OFF = 0x53;

	static final int PTZ_IRIS_OUT = 0x41;
	static final int PTZ_IRIS_IN = 0x42;

	static final int PTZ_PRESET = 0x80;
	static final int PTZ_TOUR = 0x81;
	static final int PTZ_TOUR_STOP = 0x82;

	/**
	 * Together with the NSPC states 4 to 7 and DVRPC_STAT_LOGIN_FAILED (8), declared after this
	 * group, the states cover 0 to 8 with no repeats.
	 */
	static final int DVRPC_STAT_INITIAL = 0;
	static final int DVRPC_STAT_ON_LOGIN = 1;
	static final int DVRPC_STAT_LOGINED = 2;
	static final int DVRPC_STAT_DISCONNECTED = 3;

	static final int DVRPC_STAT_LOGIN_FAILED = 8;

	static final int DVRPC_STAT_NSPC_INITIAL = 4;
	static final int DVRPC_STAT_NSPC_CONNECTED = 5;
	static final int DVRPC_STAT_NSPC_ON_DISCONNECT = 6;
	static final int DVRPC_STAT_NSPC_DISCONNECTED = 7;


	/**
	 * MAGICCODE_LENGTH is the sum of the original and first extension lengths, 43 + 24 = 67;
	 * MAGICCODE_LENGTH_EXT2 (32) is not part of that sum.
	 */
	static final int MAGICCODE_LENGTH = 67;
	static final int MAGICCODE_LENGTH_ORG = 43;
	static final int MAGICCODE_LENGTH_EXT1 = 24;
	static final int MAGICCODE_LENGTH_EXT2 = 32;


	/**
	 * The second HWSPEC argument in gPredefinedHwspec never exceeds this value; the largest, 32,
	 * appears on ids 26, 32, 36 and 37.
	 */
	static final int MAX_CHANNEL = 32;

	/**
	 * Packet type
	 */
	static final int PKTYPE_REQUEST = 0x01;
	static final int PKTYPE_RESPONSE = 0x02;
	static final int PKTYPE_ARBITRARY = 0x03;
	static final int PKTYPE_STREAM = 0x04;

	/**
	 * PKTYPE_NOT_USE (0x0A) sits outside the 0x01 to 0x04 range of the other packet types.
	 */
	static final int PKTYPE_NOT_USE = 0x0A;

	/**
	 * 100 * 1024 evaluates to 102400.
	 */
	static final int TEST_LENGTH = 100 * 1024;

	/**
	 * Rows use two HWSPEC constructors, with and without a trailing long. The first argument is a
	 * BID_ value but not the row index: rows 20 to 22 hold 21, 22 and 20, and 23 follows 26, so a
	 * lookup has to compare that argument. Names repeat (LS16 at ids 6, 9 and 27; CS16 at 2 and
	 * 38), so a name alone does not identify a row.
	 */
	final static Protocol.HWSPEC[] gPredefinedHwspec = {
			new Protocol.HWSPEC(	0,	8,	4,	4,	16,	8,	0,	1,	"CS08" ),
	        new Protocol.HWSPEC(	1,	8,	8,	8,	16,	8,	0,	2,	"CD08" ),
	        new Protocol.HWSPEC(	2,	16,	4,	4,	16,	8,	0,	1,	"CS16" ),
	        new Protocol.HWSPEC(	3,	16,	8,	8,	16,	8,	0,	2,	"CD16" ),
	        new Protocol.HWSPEC(	4,	4,	4,	4,	4,	4,	0,	1,	"CS04" ),
	        new Protocol.HWSPEC(	5,	4,	1,	1,	4,	2,	0,	1,	"T04"  ),
	        new Protocol.HWSPEC(	6,	16,	4,	4,	16,	8,	1,	1,	"LS16", 	2L ),
	        new Protocol.HWSPEC(	7,	16,	8,	8,	16,	8,	1,	2,	"LD16", 	2L ),
	        new Protocol.HWSPEC(	8,	4,	4,	4,	4,	4,	1,	1,	"LS04", 	2L ),
	        new Protocol.HWSPEC(	9,	16,	4,	4,	16,	8,	2,	1,	"LS16", 	2L ),
	        new Protocol.HWSPEC(	10,	16,	8,	8,	16,	8,	2,	2,	"LD16", 	2L ),
	        new Protocol.HWSPEC(	11,	4,	4,	4,	4,	4,	2,	1,	"LS04", 	2L ),
	        new Protocol.HWSPEC(	12,	8,	4,	4,	16,	8,	1,	1,	"LS08", 	2L ),
	        new Protocol.HWSPEC(	13,	8,	4,	4,	16,	8,	2,	1,	"LS08", 	2L ),
	        new Protocol.HWSPEC(	14,	8,	2,	2,	8,	4,	0,	2,	"T08" ),
	        new Protocol.HWSPEC(	15,	12,	3,	3,	12,	6,	0,	3,	"T12" ),
	        new Protocol.HWSPEC(	16,	16,	4,	4,	16,	8,	0,	4,	"T16" ),
	        new Protocol.HWSPEC(	17,	8,	8,	8,	16,	8,	1,	2,	"LD08", 	2L ),
	        new Protocol.HWSPEC(	18,	8,	8,	8,	16,	8,	2,	2,	"LD08", 	2L ),
	        new Protocol.HWSPEC(	19,	4,	2,	2,	4,	2,	0,	1,	"TS04" ),
	        new Protocol.HWSPEC(	21,	16,	1,	1,	4,	2,	0,	1,	"TT16" ),
	        new Protocol.HWSPEC(	22,	16,	2,	2,	4,	2,	0,	1,	"TS16" ),
	        new Protocol.HWSPEC(	20,	8,	2,	2,	4,	4,	0,	1,	"TX08" ),
	        new Protocol.HWSPEC(	24,	16,	4,	4,	8,	8,	0,	2,	"TX16" ),
	        new Protocol.HWSPEC(	25,	24,	6,	6,	12,	12,	0,	3,	"TX24" ),
	        new Protocol.HWSPEC(	26,	32,	8,	8,	16,	16,	0,	4,	"TX32" ),
	        new Protocol.HWSPEC(	23,	16,	4,	16,	16,	8,	3,	1,	"LL16", 	13L ),
	        new Protocol.HWSPEC(	27,	16,	1,	16,	16,	8,	3,	1,	"LS16", 	13L ),
	        new Protocol.HWSPEC(	28,	16,	2,	16,	16,	8,	3,	1,	"LD16", 	13L ),
	        new Protocol.HWSPEC(	32,	32,	4,	0,	0,	0,	0,	2,	"CS32X" ),
	        new Protocol.HWSPEC(	29,	4,	4,	4,	4,	4,	3,	1,	"XR04" ),
	        new Protocol.HWSPEC(	30,	16,	16,	16,	16,	8,	3,	1,	"XR16" ),
	        new Protocol.HWSPEC(	31,	8,	8,	8,	8,	4,	3,	1,	"XR08" ),
	        new Protocol.HWSPEC(	33,	4,	4,	1,	4,	1,	3,	1,	"SR04",		512L ),
	        new Protocol.HWSPEC(	34,	8,	8,	4,	8,	4,	3,	1,	"SR08",		512L ),
	        new Protocol.HWSPEC(	35,	16,	16,	4,	16,	4,	3,	1,	"SR16",		512L	),
			new Protocol.HWSPEC(	36,	32,	4,	16,	16,	8,	3,	1,	"LL32", 	13L ),
			new Protocol.HWSPEC(	37,	32,	4,	16,	16,	8,	0,	1,	"CL32", 	12L ),
			new Protocol.HWSPEC(	38,	16,	4,	8,	16,	8,	0,	1,	"CS16" ),
			new Protocol.HWSPEC(	50,	4,	4,	1,	4,	1,	3,	1,	"SNOOPY",		512L )
	};

}
