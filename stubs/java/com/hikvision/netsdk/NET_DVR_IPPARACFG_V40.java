/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_IPPARACFG_V40
{
	/** Count of channels numbered from 1. */
	public int dwAChanNum;
	/** First channel of those numbered after them; the stand-in has none and leaves it 0. */
	public int dwStartDChan;
}
