/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

/** Data type 1 is the stream header, 2 is stream data (see HCNetSDK). */
public interface PlaybackCallBack
{
	void fPlayDataCallBack(int iPlaybackHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
