/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

public interface ExceptionCallBack
{
	void fExceptionCallBack(int iType, int iUserID, int iHandle);
}
