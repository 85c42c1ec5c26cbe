/* Stand-in for a vendor SDK type that cannot be had here, written only from HikSocket's calls. */
package com.hikvision.netsdk;

/** Passed through untouched by the stand-in. */
public class NET_DVR_COMPRESSIONCFG_V30
{
}
