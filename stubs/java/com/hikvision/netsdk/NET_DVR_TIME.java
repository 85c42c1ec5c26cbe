/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public class NET_DVR_TIME
{
	public int dwYear;
	public int dwMonth;
	public int dwDay;
	public int dwHour;
	public int dwMinute;
	public int dwSecond;
}
