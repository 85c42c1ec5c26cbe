/*
 * Declares small mutable holder classes shared by DataManager and the code that fills its queues.
 * Each one pairs a frame header with its payload bytes, a Bitmap with a timestamp and camera flag,
 * or a java.util.Timer with a camera channel. The interface has no methods of its own. Classes
 * nested in an interface are implicitly public and static, so callers create them as
 * DataManagerStructure.X, and implementers such as DataManager can use the short names. None of
 * them implements Serializable, and DataManager keeps them only in transient fields.
 */
package com.pelnonex.iSmartView;

import android.graphics.Bitmap;

import com.pelnonex.iSmartView.network.FrameHeader;

import java.util.Timer;

public interface DataManagerStructure {
    /**
     * Pairs a Timer with the channel it watches. It does not schedule or cancel anything; that is
     * left to whoever holds getTimer().
     */
    public final class TimeoutTimer {
        private Timer timer;
        private int cameraChannel;
        
		public TimeoutTimer(Timer timer, int cameraChannel) {
			this.timer = timer;			
			this.cameraChannel = cameraChannel;
		}

		public Timer getTimer() {
			return timer;
		}

		public void setTimer(Timer timer) {
			this.timer = timer;
		}

		public int getCameraChannel() {
			return cameraChannel;
		}

		public void setCameraChannel(int cameraChannel) {
			this.cameraChannel = cameraChannel;
		}
    }
    
    /**
     * Carries a VIDEO_FRAME_HDR header with its payload and is the element type of DataManager's
     * getEncodeDataP2P queue. The array is kept by reference, so later changes to it show through
     * getData().
     */
    public final class EncodeDataInfoP2P {
        private FrameHeader.VIDEO_FRAME_HDR header;
        private byte[] data;

        public EncodeDataInfoP2P(FrameHeader.VIDEO_FRAME_HDR header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        public FrameHeader.VIDEO_FRAME_HDR getHeader() {
            return header;
        }

        public void setHeader(FrameHeader.VIDEO_FRAME_HDR header) {
            this.header = header;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }
    
    /**
     * Same shape as EncodeDataInfo, a FRAME_INFO_2 header plus bytes, but a separate type, and the
     * element type of the queue from getEncodeDataP2PPb.
     */
    public final class EncodeDataInfoP2PPb {
        private FrameHeader.FRAME_INFO_2 header;
        private byte[] data;

        public EncodeDataInfoP2PPb(FrameHeader.FRAME_INFO_2 header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        public FrameHeader.FRAME_INFO_2 getHeader() {
            return header;
        }

        public void setHeader(FrameHeader.FRAME_INFO_2 header) {
            this.header = header;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Element type of DataManager's non-blocking getEncodeData queue; like the other holders, it
     * keeps the header and array by reference.
     */
    public final class EncodeDataInfo {
        private FrameHeader.FRAME_INFO_2 header;
        private byte[] data;

        public EncodeDataInfo(FrameHeader.FRAME_INFO_2 header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        public FrameHeader.FRAME_INFO_2 getHeader() {
            return header;
        }

        public void setHeader(FrameHeader.FRAME_INFO_2 header) {
            this.header = header;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }
    
    /**
     * Same fields as EncodeDataInfoP2P, but DataManager keeps no queue or field of this type.
     */
    public final class RecvDataInfo {
        private FrameHeader.VIDEO_FRAME_HDR header;
        private byte[] data;

        public RecvDataInfo(FrameHeader.VIDEO_FRAME_HDR header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        public FrameHeader.VIDEO_FRAME_HDR getHeader() {
            return header;
        }

        public void setHeader(FrameHeader.VIDEO_FRAME_HDR header) {
            this.header = header;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * One image ready to draw: the Bitmap, its timestamp and a camera flag. These are queued in
     * getDrawImages() and also held in DataManager's before-image fields and four-slot array.
     */
    public final class DrawImageInfo {
        private long timeStamp;
        private Bitmap image;
        private int cameraFlag;
        
        public DrawImageInfo(Bitmap image, long timeStamp, int cameraFlag) {
            this.image = image;
            this.timeStamp = timeStamp;
            this.cameraFlag = cameraFlag;
        }

        public Bitmap getImage() {
            return image;
        }
        
        public void setImage(Bitmap image) {
            this.image = image;
        }
        
        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }
        
        public int getCameraFlag() {
            return cameraFlag;
        }

        public void setCameraFlag(int cameraFlag) {
            this.cameraFlag = cameraFlag;
        }
    }
    
}
