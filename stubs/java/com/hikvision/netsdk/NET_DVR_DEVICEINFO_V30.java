/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30
{
	/** Channel count, filled by NET_DVR_Login_V30. */
	public int byChanNum;
}
