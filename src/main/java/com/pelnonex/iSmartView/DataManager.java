/*
 * Holds the app's shared state as one instance for the whole process: connection sockets, stream
 * and frame queues, player and playback view threads, per-channel timeout timers and UI flags,
 * plus a few user settings. getInstance(Context) builds the instance once, first by reading it
 * back from the private file setting.dat with Java serialization and otherwise by construction.
 * Other code then reads and writes it through plain getters and setters, and saveInstanceData
 * writes the whole object back to that file. Only non-transient fields survive the round trip;
 * transient ones come back as null, zero or false, which is why several getters create their
 * container on first use.
 */
package com.pelnonex.iSmartView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.pelnonex.iSmartView.Activities.ArrayAdapters;
import com.pelnonex.iSmartView.Activities.MainFrameActivity;
import com.pelnonex.iSmartView.Activities.ViewThread;
import com.pelnonex.iSmartView.network.HikSocket;
import com.pelnonex.iSmartView.network.ManagerSocket;
import com.pelnonex.iSmartView.network.P2pSocket;
import com.pelnonex.iSmartView.network.Protocol;
import com.pelnonex.iSmartView.network.StreamSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements DataManagerStructure so its nested types (DrawImageInfo, EncodeDataInfo and the rest)
 * can be named without qualification; Serializable is what lets saveInstanceData and
 * loadInstanceData store and restore it.
 */
public class DataManager implements DataManagerStructure, Serializable {
	/**
	 * Fixed value, so a stream written by an earlier build still deserializes after recompiling;
	 * if the persisted fields change incompatibly, reading throws, loadInstanceData returns null
	 * and a fresh instance is built instead.
	 */
	private static final long serialVersionUID = 7374305528479163155L;

	/**
	 * volatile so the unlocked test in getInstance(Context) on another thread sees a fully built
	 * instance rather than a partly written reference.
	 */
	private static volatile DataManager uniqueInstance = null;
	private static final String INSTANCE_SAVE_DATA_FILENAME = "setting.dat";
	private static final String CLASS_NAME = "DataManager.class";

    /**
     * Not persisted: a newly constructed instance starts with an empty rect, but a loaded one has
     * null here until setZoom runs.
     */
    transient Rect moveZoom;
    private boolean landscape_type;
    private transient MainFrameActivity mainFrame;
    private transient int deviceHeight = 0, deviceWidth = 0;
    transient String MyIP;
    
    /**
     * This field and the ones through shutdownPlayerActivity are not transient. Like
     * landscape_type and dvrLists, they are written to setting.dat and their values carry over to
     * the next load.
     */
    private String DeviceID;
    private String phone;
    /**
     * -1 is the start value only for a newly constructed instance; a loaded instance keeps
     * whatever value was saved.
     */
    private int ptz_visible_channel = -1;
    private int ptz_zoomtype = -1;
    private boolean is_playback_play;
    private String save_naviChannelName;
    private String save_cameraName;
    private boolean is_pause = false;
    private boolean shutdownPlayerActivity = false;    

    /**
     * Plain LinkedList with no blocking operations, unlike the two P2P queues below, which are
     * LinkedBlockingQueue.
     */
    private transient Queue<DrawImageInfo> DrawImagesBuffer;

    /**
     * Persisted with the object, so every element in this list must be serializable or
     * saveInstanceData fails and only logs the error.
     */
    private ArrayList<ArrayAdapters.DVRListInfo> dvrLists;
    private transient ArrayList<ArrayAdapters.SavedImageInfo> savedImageLists; 
    private transient ArrayList<ArrayAdapters.SelectImageInfo> SelectImageLists;

    private transient Queue<EncodeDataInfo> EncodeDataBuffer;
    transient boolean noVideo, noVideoCh1, noVideoCh2, noVideoCh3, noVideoCh4;
    
    private transient Handler updatePlayerHandler;
    private transient BlockingQueue<EncodeDataInfoP2P> EncodeDataBufferP2P;
    private transient BlockingQueue<EncodeDataInfoP2PPb> EncodeDataBufferP2PPb;

    private transient Protocol.DVRPC dvrPC;
    private transient ManagerSocket managerSocket;
    private transient StreamSocket streamSocket;
    private transient P2pSocket p2pSocket;
    private transient HikSocket hikSocket;
    
    private transient ViewThread viewThread, viewThread_player, viewThread_playback;

    private transient int startCamera;
    private transient int playChannel;
    private transient boolean multiCamera;
    private transient String connectedDVRName;
    private transient ArrayAdapters.DVRListInfo connectedDVRInfo;
    private transient Bitmap[] multiBeforeImages;
    private transient DrawImageInfo[] beforeMultiDrawInfo;
    private transient String beforeTime;
    private transient DrawImageInfo beforeImage;
    private transient DrawImageInfo beforeDrawInfo;
    /**
     * One timer holder per channel, 1 to 4, each read and written through its own accessor pair.
     */
    private transient TimeoutTimer checkCameraTimeout_ch1, checkCameraTimeout_ch2, checkCameraTimeout_ch3, checkCameraTimeout_ch4;
    private transient boolean connected;
    
    transient ProgressDialog searchDialog;
    transient boolean onoff = false;
    
    
    private transient Timer pingTimer;
    private transient boolean changeChannel;
        
    private transient String connectionType;
    
    /**
     * setUseP2p and setUseHik keep these two flags from both being true; both false is allowed,
     * and neither flag is persisted.
     */
    transient boolean use_p2p, use_hik;
    
    private transient int devOrientation;
    
    /**************************************** 
     *****    Singleton Implementation    *****
     ****************************************/
    public static DataManager getInstance(Context context) {
        // Double-checked locking: after the first call the unlocked test skips the lock, and the
        // tests inside the lock keep two threads from both loading. The context is used only on
        // the call that creates the instance; later calls ignore it.
        if(uniqueInstance == null) {
            synchronized (DataManager.class) {
                if(uniqueInstance == null) {
                    uniqueInstance = loadInstanceData(context);
                }
                // Reached when the file is missing, empty or unreadable, because loadInstanceData
                // then returns null.
                if(uniqueInstance == null) {
                    uniqueInstance = new DataManager();
                }
            }
        }
        return uniqueInstance;
    }
    
    /**
     * Returns null until getInstance(Context) has run once in this process.
     */
    public static DataManager getInstance() {
    	return uniqueInstance;
    }
    
    /**
     * Overwrites setting.dat in app-private storage with the current state, skipping transient
     * fields. Any failure, such as a non-serializable value in a persisted field, is only logged,
     * so the caller cannot tell whether the save happened.
     */
    public void saveInstanceData(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(INSTANCE_SAVE_DATA_FILENAME, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            // Closing the object stream flushes the buffer and closes the wrapped file stream, so
            // the following fos.close() has no further effect.
            out.close();
            fos.close();
        } catch(Exception e) {
            // Logs only when the exception has a message; one with a null message is dropped
            // without a trace.
            if (e != null && e.getMessage() != null) Log.e(CLASS_NAME, e.getMessage());
        }
    }
    
    /**
     * Returns null on any failure: no file yet, an empty file, a serialVersionUID or class
     * mismatch, or a failed cast. The caller then constructs a new instance.
     */
    private static DataManager loadInstanceData(Context context) {
        DataManager returnData = null;
        
        try (FileInputStream fis = context.openFileInput(INSTANCE_SAVE_DATA_FILENAME)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            // An empty file is returned as null here without creating an ObjectInputStream, which
            // would throw while reading the missing stream header.
            if(bis.available() > 0) { /* check whether file is empty or not */
                ObjectInputStream ois = new ObjectInputStream(bis);
                // Deserialization does not run this class's constructor or field initializers, so
                // every transient field of the result is null, 0 or false, including moveZoom and
                // all the queues.
                returnData = (DataManager) ois.readObject();
                ois.close();
                fis.close();
            } else {
                fis.close();
            }
        } catch(Exception e) {
            if (e != null && e.getMessage() != null) Log.e(CLASS_NAME, e.getMessage());
        }
        
        return returnData;
    }

    /**
     * Private, so instances come only from getInstance(Context) or from deserialization. Creates
     * the empty queues, lists and zoom rect that a loaded instance lacks.
     */
    private DataManager() {
        if(DrawImagesBuffer == null) DrawImagesBuffer = new LinkedList<DrawImageInfo>(); 
        if(dvrLists == null) dvrLists = new ArrayList<ArrayAdapters.DVRListInfo>();
        if(savedImageLists == null) savedImageLists = new ArrayList<ArrayAdapters.SavedImageInfo>();
        if(SelectImageLists == null) SelectImageLists = new ArrayList<ArrayAdapters.SelectImageInfo>();
        if(EncodeDataBuffer == null) EncodeDataBuffer = new LinkedList<EncodeDataInfo>();
        // Unbounded LinkedBlockingQueue: put never blocks the producer, and a consumer can wait in
        // take until a frame arrives.
        if(EncodeDataBufferP2P == null) EncodeDataBufferP2P = new LinkedBlockingQueue<DataManagerStructure.EncodeDataInfoP2P>();
        if(EncodeDataBufferP2PPb == null) EncodeDataBufferP2PPb = new LinkedBlockingQueue<DataManagerStructure.EncodeDataInfoP2PPb>();
        if(moveZoom == null) moveZoom = new Rect(0, 0, 0, 0);
    }
    
    /**
     * Stores a flag only; it does not show or dismiss searchDialog.
     */
    public void setSearchDialogOnOff(boolean onoff) {
    	this.onoff = onoff;
    }
    
    public boolean getSearchDialogOnOff() {
    	return this.onoff;
    }
    
    public void setSearchDialog(ProgressDialog dialog) {
    	searchDialog = dialog;
    }
    
    public ProgressDialog getSearchDialog() {
    	return searchDialog;
    }
    
    /**
     * Reuses the existing Rect when there is one, so any holder of the object from getZoom sees
     * the new bounds. On a loaded instance the field is null and a new Rect is made.
     */
    public void setZoom(int left, int top, int right, int bottom) {
    	if(moveZoom == null) {
    		moveZoom = new Rect(left, top, right, bottom);
    	} else {
    		moveZoom.left = left;
    		moveZoom.top = top;
    		moveZoom.right = right;
    		moveZoom.bottom = bottom;
    	}
    }
    
    /**
     * Returns the live Rect, not a copy. On a loaded instance it is null until setZoom is called.
     */
    public Rect getZoom() {
    	return moveZoom;
    }
    
    public void setDeviceID(String id) {
    	this.DeviceID = id;
    }
    
    public String getDeviceID() {
    	return this.DeviceID;
    }
    
    public void setPhoneNumber(String phone) {
    	this.phone = phone;
    }
    
    public String getPhoneNumber() {
    	return phone;
    }
    
    /**
     * Turning P2P on turns Hik off; turning it off leaves use_hik unchanged. Example:
     * setUseHik(true) then setUseP2p(true) ends with use_p2p true and use_hik false.
     */
    public void setUseP2p(boolean use) {
    	this.use_p2p = use;
    	
    	if(use)
    		use_hik = false;
    }
    
    public boolean getUseP2p() {
    	return this.use_p2p;
    }
    
    /**
     * Mirrors setUseP2p: true clears use_p2p, while false changes only use_hik.
     */
    public void setUseHik(boolean use) {
    	this.use_hik = use;
    	
    	if(use)
    		use_p2p = false;
    }
    
    public boolean getUseHik() {
    	return this.use_hik;
    }
    
    public void setMyIP(String ip) {
    	MyIP = ip;
    }
    
    public String getMyIP() {
    	return MyIP;
    }
    
    public void set_ptz_zoomtype(int zoomtype) {
    	this.ptz_zoomtype = zoomtype;
    }
    
    public int get_ptz_zoomtype() {
    	return this.ptz_zoomtype;
    }
    
    public void set_ptz_visible_channel(int channel) {
    	this.ptz_visible_channel = channel;
    }
    
    public int get_ptz_visible_channel() {
    	return this.ptz_visible_channel;
    }
    
    public void set_save_naviChannelName(String navichannelname) {
    	this.save_naviChannelName = navichannelname;
    }
    
    public String get_save_naviChannelName() {
    	return this.save_naviChannelName;
    }
    
    public void set_save_cameraName(String cameraName) {
    	this.save_cameraName = cameraName;
    }
    
    public String get_save_cameraName() {
    	return this.save_cameraName;
    }
    
    public boolean is_playback_play() {
    	return this.is_playback_play;
    }
    
    public void set_playback_play(boolean is_play) {
    	this.is_playback_play = is_play;
    }
    
    public boolean is_landscape_type() {
        return landscape_type;
    }
    
    public void setlandscape_type(boolean landscape) {
    	this.landscape_type = landscape;
    }
    
    public MainFrameActivity getMainFrame() {
        return mainFrame;
    }
    
    public void setMainFrame(MainFrameActivity mainFrame) {
        this.mainFrame = mainFrame;
    }
    
    /**
     * Creates the queue on demand because a loaded instance has it null. Passing null to
     * setDrawImages also makes the next call here return a new empty queue.
     */
    public Queue<DrawImageInfo> getDrawImages() {
    	if(DrawImagesBuffer == null)
    		DrawImagesBuffer = new LinkedList<DrawImageInfo>(); 
    	
        return this.DrawImagesBuffer;
    }
    
    public void setDrawImages(Queue<DrawImageInfo> drawImages) {
        this.DrawImagesBuffer = drawImages;
    }
    
    /**
     * Same on-demand creation as getDrawImages, for the encoded-frame queue.
     */
    public Queue<EncodeDataInfo> getEncodeData() {
    	if(EncodeDataBuffer == null)
    		EncodeDataBuffer = new LinkedList<EncodeDataInfo>();
    	
        return this.EncodeDataBuffer;
    }
    
    public void setEncodeData(Queue<EncodeDataInfo> encodeData) {
        this.EncodeDataBuffer = encodeData;
    }
    
    /**
     * Same on-demand creation, keeping the blocking queue type so consumers can still wait in
     * take.
     */
    public BlockingQueue<EncodeDataInfoP2P> getEncodeDataP2P() {
    	if(EncodeDataBufferP2P == null)
    		EncodeDataBufferP2P = new LinkedBlockingQueue<DataManagerStructure.EncodeDataInfoP2P>();
    	
        return this.EncodeDataBufferP2P;
    }
    
    public void setEncodeDataP2P(BlockingQueue<EncodeDataInfoP2P> encodeData) {
        this.EncodeDataBufferP2P = encodeData;
    }
    
    /**
     * Same on-demand creation as getEncodeDataP2P, for its second blocking queue.
     */
    public BlockingQueue<EncodeDataInfoP2PPb> getEncodeDataP2PPb() {
    	if(EncodeDataBufferP2PPb == null)
    		EncodeDataBufferP2PPb = new LinkedBlockingQueue<DataManagerStructure.EncodeDataInfoP2PPb>();
    	
        return this.EncodeDataBufferP2PPb;
    }
    
    public void setEncodeDataP2PPb(BlockingQueue<EncodeDataInfoP2PPb> encodeData) {
        this.EncodeDataBufferP2PPb = encodeData;
    }
    
    /**
     * No on-demand creation here: dvrLists is persisted, so a loaded instance keeps its saved
     * list, but after setDvrLists(null) this returns null.
     */
    public ArrayList<ArrayAdapters.DVRListInfo> getDvrLists() {
        return dvrLists;
    }
    
    public void setDvrLists(ArrayList<ArrayAdapters.DVRListInfo> dvrLists) {
        this.dvrLists = dvrLists;
    }
    
    /**
     * Created on demand because this list is transient and is null after a load.
     */
    public ArrayList<ArrayAdapters.SavedImageInfo> getSavedImageLists() {
    	if(savedImageLists == null)
    		savedImageLists = new ArrayList<ArrayAdapters.SavedImageInfo>();
    	
        return savedImageLists;
    }
    
    public void setSavedImageLists(ArrayList<ArrayAdapters.SavedImageInfo> savedImageLists) {
        this.savedImageLists = savedImageLists;
    }
    
    /**
     * Same on-demand creation as getSavedImageLists.
     */
    public ArrayList<ArrayAdapters.SelectImageInfo> getSelectImageLists() {
    	if(SelectImageLists == null)
    		SelectImageLists = new ArrayList<ArrayAdapters.SelectImageInfo>();
    	
        return SelectImageLists;
    }
    
    public void setSelectImageLists(ArrayList<ArrayAdapters.SelectImageInfo> selectImageLists) {
        this.SelectImageLists = selectImageLists;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDevOrientation() {
		return devOrientation;
	}

	public void setDevOrientation(int devOrientation) {
		this.devOrientation = devOrientation;
	}

    public Protocol.DVRPC getDvrPC() {
        return dvrPC;
    }
    
    public void setDvrPC(Protocol.DVRPC dvrPC) {
        this.dvrPC = dvrPC;
    }
    
    public ManagerSocket getManagerSocket() {
        return managerSocket;
    }
    
    public void setManagerSocket(ManagerSocket managerSocket) {
        this.managerSocket = managerSocket;
    }
    
    public StreamSocket getStreamSocket() {
        return streamSocket;
    }
    
    public void setStreamSocket(StreamSocket streamSocket) {
        this.streamSocket = streamSocket;
    }
    
    public P2pSocket getP2pSocket() {
        return p2pSocket;
    }
    
    public void setP2pSocket(P2pSocket p2pSocket) {
        this.p2pSocket = p2pSocket;
    }
    
    public HikSocket getHikSocket() {
    	return hikSocket;
    }
    
    public void setHikSocket(HikSocket hikSocket) {
    	this.hikSocket = hikSocket;
    }
    
    public Handler getUpdatePlayerHandler() {
        return updatePlayerHandler;
    }
    
    public void setUpdatePlayerHandler(Handler updatePlayerHandler) {
        this.updatePlayerHandler = updatePlayerHandler;
    }
    
    public boolean isMultiCamera() {
        return multiCamera;
    }
    
    public void setMultiCamera(boolean multiCamera) {
        this.multiCamera = multiCamera;
    }
    
    public int getStartCamera() {
        return startCamera;
    }
    
    public void setStartCamera(int startCamera) {
        this.startCamera = startCamera;
    }

    public String getConnectedDVRName() {
        return connectedDVRName;
    }

    public void setConnectedDVRName(String connectedDVRName) {
        this.connectedDVRName = connectedDVRName;
    }

    /**
     * true selects the live player thread and false the playback thread.
     */
    public ViewThread getViewThread(boolean fromPlayer) {
        return fromPlayer ? viewThread_player : viewThread_playback;
    }
    
    /**
     * Stores into the slot chosen by the same flag getViewThread reads; the other slot is left as
     * it was.
     */
    public void setViewThread(ViewThread viewThread, boolean fromPlayer) {
    	if(fromPlayer) viewThread_player = viewThread;
    	else viewThread_playback = viewThread;
    }
    
    public int getPlayChannel() {
        return playChannel;
    }

    public void setPlayChannel(int playChannel) {
        this.playChannel = playChannel;
    }

    public TimeoutTimer getCheckCameraTimeout_ch1() {
    	return checkCameraTimeout_ch1;
    }

    public void setCheckCameraTimeout_ch1(TimeoutTimer checkCameraTimeout_ch1) {
    	this.checkCameraTimeout_ch1 = checkCameraTimeout_ch1;
    }

    public TimeoutTimer getCheckCameraTimeout_ch2() {
    	return checkCameraTimeout_ch2;
    }
    
    public void setCheckCameraTimeout_ch2(TimeoutTimer checkCameraTimeout_ch2) {
    	this.checkCameraTimeout_ch2 = checkCameraTimeout_ch2;
    }
    
    public TimeoutTimer getCheckCameraTimeout_ch3() {
    	return checkCameraTimeout_ch3;
    }
    
    public void setCheckCameraTimeout_ch3(TimeoutTimer checkCameraTimeout_ch3) {
    	this.checkCameraTimeout_ch3 = checkCameraTimeout_ch3;
    }

    public TimeoutTimer getCheckCameraTimeout_ch4() {
    	return checkCameraTimeout_ch4;
    }
    
    public void setCheckCameraTimeout_ch4(TimeoutTimer checkCameraTimeout_ch4) {
    	this.checkCameraTimeout_ch4 = checkCameraTimeout_ch4;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public ArrayAdapters.DVRListInfo getConnectedDVRInfo() {
        return connectedDVRInfo;
    }

    public void setConnectedDVRInfo(ArrayAdapters.DVRListInfo connectedDVRInfo) {
        this.connectedDVRInfo = connectedDVRInfo;
    }

    /**
     * No on-demand creation; returns null until setMultiBeforeImages has been called on this
     * instance.
     */
    public Bitmap[] getMultiBeforeImages() {
        return multiBeforeImages;
    }

    public void setMultiBeforeImages(Bitmap[] multiBeforeImages) {
        this.multiBeforeImages = multiBeforeImages;
    }

    public String getBeforeTime() {
        return beforeTime;
    }
    
    public void setBeforeTime(String beforeTime) {
        this.beforeTime = beforeTime;
    }
    
    public DrawImageInfo getBeforeImage() {
        return beforeImage;
    }
    
    public void setBeforeImage(DrawImageInfo beforeImage) {
        this.beforeImage = beforeImage;
    }

    public boolean isNoVideo() {
        return noVideo;
    }

    public void setNoVideo(boolean noVideo) {
        this.noVideo = noVideo;
    }
    
    public boolean isNoVideoCh1() {
    	return noVideoCh1;
    }
    
    public void setNoVideoCh1(boolean noVideoCh1) {
    	this.noVideoCh1 = noVideoCh1;
    }
    
    public boolean isNoVideoCh2() {
    	return noVideoCh2;
    }
    
    public void setNoVideoCh2(boolean noVideoCh2) {
    	this.noVideoCh2 = noVideoCh2;
    }

    public boolean isNoVideoCh3() {
    	return noVideoCh3;
    }
    
    public void setNoVideoCh3(boolean noVideoCh3) {
    	this.noVideoCh3 = noVideoCh3;
    }

    public boolean isNoVideoCh4() {
    	return noVideoCh4;
    }
    
    public void setNoVideoCh4(boolean noVideoCh4) {
    	this.noVideoCh4 = noVideoCh4;
    }
    
    /**
     * Only stores the reference; any Timer it replaces is not cancelled here.
     */
    public void setPingTimer(Timer pingTimer) {
    	this.pingTimer = pingTimer;
    }
    
    public Timer getPingTimer() {
    	return pingTimer;
    }
    
    public boolean isChangeChannel() {
    	return changeChannel;
    }
    
    public void setChangeChannel(boolean changeChannel) {
    	this.changeChannel = changeChannel;
    }
    
    public String getConnectionType() {
    	return this.connectionType;
    }
    
    public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public DrawImageInfo getBeforeDrawInfo() {
		return this.beforeDrawInfo;
	}

	public void setBeforeDrawInfo(DrawImageInfo beforeDrawInfo) {
		this.beforeDrawInfo = beforeDrawInfo;
	}

	/**
	 * Allocates an array with four null slots, indices 0 to 3, on first use; entries stay null
	 * until the caller fills them.
	 */
	public DrawImageInfo[] getBeforeMultiDrawInfo() {
		if(this.beforeMultiDrawInfo == null)
			beforeMultiDrawInfo = new DrawImageInfo[4];
		
		return this.beforeMultiDrawInfo;
	}

	public void setBeforeMultiDrawInfo(DrawImageInfo[] beforeMultiDrawInfo) {
		this.beforeMultiDrawInfo = beforeMultiDrawInfo;
	}

    /**
     * is_pause and shutdownPlayerActivity are persisted, so a value still set when
     * saveInstanceData runs is set again after the next load.
     */
    public boolean getIsPause() {
        return this.is_pause;
    }

    public void setIsPause(boolean pause) {
        this.is_pause = pause;
    }

    public boolean getShutdownPlayerActivity() {
        return this.shutdownPlayerActivity;
    }

    public void setShutdownPlayerActivity(boolean shutdown) {
        this.shutdownPlayerActivity = shutdown;
    }    
}
