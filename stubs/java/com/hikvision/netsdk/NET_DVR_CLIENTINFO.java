/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO
{
	/** Channel, numbered from 1. */
	public int lChannel;
	public int lLinkMode;
	public String sMultiCastIP;
}
