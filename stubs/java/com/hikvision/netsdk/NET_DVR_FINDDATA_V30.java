/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_FINDDATA_V30
{
	/** End of the recording found by NET_DVR_FindNextFile_V30. */
	public NET_DVR_TIME struStopTime = new NET_DVR_TIME();
}
