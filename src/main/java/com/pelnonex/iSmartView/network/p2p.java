/*
 * Binds Java to a native library through JNI: the static block loads the library named p2p when
 * the class is first initialized, and every method below is implemented there, so if the library
 * cannot be found, initialization fails with UnsatisfiedLinkError.
 */
package com.pelnonex.iSmartView.network;

class p2p {

    static {
        System.loadLibrary("p2p");
    }

    public p2p() {
    }

    /*************************
     * native methods
     *************************/
    public native void init();

    public native int connect(String uid, String ipaddr, String id, String password, String callbackip, String callbackport);

    public native int disconnect();

    public native String getTCPIP();

    public native int getTCPPort();

    public native int getMaxCameraInput();

    public native int realtime(int value);

    public native int dvrPCRequest(String capture);

    public native int getAccessRight();

    public native int getMonthlyData(int year, int month);

    public native int getDailyData(int year, int month, int day);

    public native int MoveTo(int ch, int time);

    public native int PBPause();

    public native int PBPlay();

    public native int selectchannel(int ch, int act);

    public native String appsdata(int ch);


    /*************************
     * callback
     *************************/
    private void callback(byte data[]) {
    }

}
