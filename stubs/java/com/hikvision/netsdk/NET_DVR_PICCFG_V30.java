/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_PICCFG_V30
{
	/** Channel name bytes (UTF-8), exactly as long as the name. */
	public byte[] sChanName = new byte[0];
}
