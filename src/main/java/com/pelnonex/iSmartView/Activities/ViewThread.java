/*
 * Runs a render loop that repeatedly locks the surface, takes at most one frame from the shared
 * DataManager queue and draws it, either as the selected channel scaled to the screen or as a 2x2
 * grid of up to four cameras. startThread (live, with periodic pings) or startPlayBackThread
 * starts the socket and then the thread; because Thread.start may run only once, each instance is
 * started only once. pauseThread and resumeThread coordinate with the loop through wait/notify on
 * this object. The stop methods clear the queue, end the loop and wake a waiting loop. Frame state
 * (last image, time text, grid bitmaps, timeout timers) lives in the DataManager singleton, so
 * other components share it.
 */
package com.pelnonex.iSmartView.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VIEW_THREAD_DRAW_SLEEP and NETWORK_PING_TIME are used unqualified and without imports, so they
 * come from Globals.
 */
public class ViewThread extends Thread implements Globals {

    private final String CLASS_NAME = "ViewThread.class";

    // surface canvas
    private SurfaceHolder holder;
    /**
     * Non-null only between lockCanvas and unlockCanvasAndPost in run; the draw helpers and
     * sampleDraw all write to it.
     */
    private Canvas surfaceCanvas;

    /**
     * When true, the next drawCanvas discards the current frame and the queue, blanks the screen
     * and hides the date, then resets this flag.
     */
    private boolean channelChanged;

    // stream socket data object
    private DataManager dataManager;

    /**
     * doThread ends the loop once it is false; isWait is checked at the end of each iteration
     * inside the lock.
     */
    private boolean doThread;
    private boolean isWait;

    private boolean clear_surfaceCanvas;

    // 1 when started by startThread, 2 when started by startPlayBackThread.
    private int startMode;

    /**
     * Reference taken once in the constructor; drawCanvas polls it, one frame per loop iteration.
     */
    private Queue<DataManagerStructure.DrawImageInfo> drawImageQueue;

    // ping 전송 timer
    private Timer pingTimer;

    //컨스트럭터
    public ViewThread(Context context, SurfaceHolder surfaceHolder, boolean is_playback) {
        holder = surfaceHolder;
        channelChanged = false;
        dataManager = DataManager.getInstance();
        // Registers this thread with the shared DataManager, together with the live or playback
        // mode.
        dataManager.setViewThread(this, is_playback);
        doThread = false;
        isWait = false;
        clear_surfaceCanvas = false;

        // multi 카메라모드시에 초기화
        if (dataManager.getMultiBeforeImages() == null) {
            // Four slots, one for each grid cell in multiDraw, indexed by camera offset from the
            // start camera; the array is kept across ViewThread instances unless
            // clearMultiBeforeImages replaces it.
            dataManager.setMultiBeforeImages(new Bitmap[4]);    // 4대분량 미리 생성
        }
        pingTimer = new Timer();


        drawImageQueue = dataManager.getDrawImages();
    }

    /**
     * The next loop iteration locks the canvas of the new holder.
     */
    public void setHolder(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
    }

    //쓰레드의 작업처리
    public void run() {
        doThread = true;
            while (doThread) {
                // The lock on this object pairs with notify in pauseThread and resumeThread, so
                // wait() below releases it while paused.
                synchronized (this) {
                    try {
                        // lockCanvas can return null; drawCanvas then still polls the queue but
                        // skips drawing.
                        surfaceCanvas = holder.lockCanvas();

                        sleep(VIEW_THREAD_DRAW_SLEEP);
                        drawCanvas();
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e(CLASS_NAME, e.getMessage());
                        }
                    } finally {
                        // Posting in finally keeps the surface from staying locked when drawing
                        // throws; exceptions are only logged and the loop continues.
                        if (surfaceCanvas != null && holder != null) {
                            holder.unlockCanvasAndPost(surfaceCanvas);
                        }
                    }

                    try {
                        // With the sleep above, each iteration waits twice VIEW_THREAD_DRAW_SLEEP,
                        // which sets the frame rate.
                        sleep(VIEW_THREAD_DRAW_SLEEP);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isWait) {
                        try {
                            // A single notify resumes the loop, which then re-checks doThread, so
                            // a stop call that sets doThread to false and wakes the thread ends
                            // it.
                            wait();
                        } catch (Exception e) {

                        }
                    }
                }
            }
    }

    //쓰레드시작
    public void startThread() {

        // 현재 서비스가 연결상태가 아닐 경우
        if (!dataManager.isConnected()) {
            // First ping after NETWORK_PING_TIME ms, then every NETWORK_PING_TIME ms, until
            // pauseThread or a stop method cancels the timer.
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // P2P 를 사용하지 않을 때만 ping 을 전송한다.
                    if (!dataManager.getUseP2p()) {
                        dataManager.getManagerSocket().sendPingCommand();
                    }
                }
            }, NETWORK_PING_TIME, NETWORK_PING_TIME);

            // ID 로 연결시 stream socket 을 따로 시작한다.
            if (!dataManager.getUseP2p() && !dataManager.getStreamSocket().isStarted()) {
                dataManager.getStreamSocket().start();
            }

            doThread = true;
            startMode = 1;
            this.start();

            // 연결완료 상태 저장.
            dataManager.setConnected(true);
        }
    }

    /**
     * Playback starts the manager socket's playback instead of the stream socket, with no ping
     * timer and no connected flag.
     */
    public void startPlayBackThread() {

        // ID 로 연결시 playback socket 을 start 시킨다.
        if (!dataManager.getUseP2p() && !dataManager.getManagerSocket().isStarted()) {
            dataManager.getManagerSocket().playback_start();
        }

        doThread = true;
        startMode = 2;
        this.start();
    }

    //쓰레드멈춤
    public void pauseThread() {

        // A cancelled java.util.Timer takes no new tasks, so pinging does not return on resume.
        pingTimer.cancel();

        isWait = true;
        synchronized (this) {
            // Does not by itself stop anything: the loop pauses only when it next reaches its
            // isWait check.
            this.notify();
        }
    }

    // 쓰레드 계속
    public void resumeThread() {
        isWait = false;
        synchronized (this) {
            this.notify();
        }
    }

    public void pausePbThread() {
        // Ends the loop after its current iteration without notify; sockets, queue and last image
        // are left as they are.
        doThread = false;
    }

    //쓰레드 종료
    public void stopThread(boolean is_force) {

        pingTimer.cancel();

        // Only a forced stop closes the socket and forgets the last frame; otherwise the last
        // frame stays in DataManager.
        if (is_force) {
            // ID 통신 종료시
            if (!dataManager.getUseP2p()) {
                dataManager.getStreamSocket().stop();
            }
            dataManager.setBeforeImage(null);
        }
        // Emptying the queue keeps queued frames from being drawn later.
        dataManager.getDrawImages().clear();
        // The loop exits after the iteration in progress, once its canvas is posted; a paused
        // thread is woken so that it ends.
        doThread = false;
        // Clears isWait and wakes the thread if it is waiting, so it can see doThread is false and
        // exit.
        resumeThread();
    }

    public void stopPlayBackThread(boolean is_force) {

        pingTimer.cancel();

        if (is_force) {
            // ID 통신 종료시
            if (!dataManager.getUseP2p()) {
                dataManager.getManagerSocket().playback_stop();
            }

            dataManager.setBeforeImage(null);
        }
        dataManager.getDrawImages().clear();
        doThread = false;
        resumeThread();
    }

    //그리기
    private void drawCanvas() {

        // One frame per iteration; with an empty queue the previous frame is drawn again.
        if (!drawImageQueue.isEmpty()) {
            // 큐에서 다음 이미지를 꺼낸다.
            dataManager.setBeforeImage(drawImageQueue.poll());
        }

        if (surfaceCanvas != null) {

            surfaceCanvas.drawColor(Color.BLACK);

            // After the poll above, so on a channel change even a freshly polled frame is
            // discarded; arg2 = 0 asks the player handler to hide the date.
            if (dataManager.getBeforeImage() == null || channelChanged) {
                channelChanged = false;
                dataManager.setBeforeImage(null);
                dataManager.getDrawImages().clear();

                surfaceCanvas.drawColor(Color.BLACK);

                // 날짜 정보 소멸 시키기.
                Handler updatePlayerHandler = dataManager.getUpdatePlayerHandler();
                Message updateTimeMsg = updatePlayerHandler.obtainMessage();
                updateTimeMsg.arg1 = 0;
                updateTimeMsg.arg2 = 0;
                updatePlayerHandler.sendMessage(updateTimeMsg);


            } else if (!DataManager.getInstance().isMultiCamera()) {
                // 카메라 응답 타이머가 살아있는 상태에서 와야할 이미지가 해당 채널에서 왔을 경우 응답 타이머를 중지시켜줌.
                DataManagerStructure.TimeoutTimer timeoutTimer = dataManager.getCheckCameraTimeout_ch1();
                // A frame from the channel that the pending timeout timer watches proves the
                // camera answered, so the timer is cancelled and cleared.
                if (timeoutTimer != null && timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
                    timeoutTimer.getTimer().cancel();
                    dataManager.setCheckCameraTimeout_ch1(null);
                }

                singleDraw();

            } else {
                multiDraw();
            }
        }
    }//drawCanvas end

    //줌 그리기
    private void zoomDraw(int x, int y, int w, int h, Bitmap drawBmp){
        Rect rectCurrent = dataManager.getZoom();
        // Rect takes right and bottom, not width and height, so w and h are edges; they equal
        // sizes only because callers pass x = y = 0.
        Rect rectCanvas = new Rect(x, y, w , h);
        surfaceCanvas.drawBitmap(drawBmp, rectCurrent, rectCanvas, null);
    }

    //단일 그리기
    private void singleDraw(){

        int startX = 0;
        int startY = 0;

        int pointX = 0;

        // Frames from other channels are not drawn, leaving the canvas black from drawColor above.
        if(dataManager.getBeforeImage().getCameraFlag() == dataManager.getPlayChannel()){

            int w = 0;
            int h = 0;

            // Sized 4:3 from the device width, e.g. width 1080 gives 360; a height of 1440 is at
            // most 4*360, so w = 720, h = 540; a height of 1920 gives w = 1080, h = 810.
            pointX = dataManager.getDeviceWidth() / 3;

            if (dataManager.getDeviceHeight() <= pointX * 4) {
                pointX = dataManager.getDeviceWidth() - pointX;
            } else {
                pointX = dataManager.getDeviceWidth();
            }

            w = pointX;
            h = (int) (w * 0.75f);

            dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());

            // 화면 방향에 따라 전체 크기로 그린다.
            int orientation = dataManager.getDevOrientation();
            //Port, Land 체크
            if(dataManager.is_landscape_type() == true){
                if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                    h = dataManager.getDeviceHeight();
                    w = dataManager.getDeviceWidth();

                    startX = 0;
                    startY = 0;
                }
            }else{
                if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                    h = dataManager.getDeviceHeight();
                    w = dataManager.getDeviceWidth();

                    startX = 0;
                    startY = 0;
                }
            }

            // The frame is scaled to w x h first, so the zoom rectangle is read in the scaled
            // bitmap's pixel coordinates.
            Bitmap drawBmp = Bitmap.createScaledBitmap(dataManager.getBeforeImage().getImage(), w, h, true);

            dataManager.setBeforeTime(getTime(dataManager.getBeforeImage().getTimeStamp()));

            // 날짜 표시 갱신 요청
            Handler updatePlayerHandler = dataManager.getUpdatePlayerHandler();
            // arg2 = 1 asks the handler to show the date set just above through setBeforeTime.
            Message updateTimeMsg = updatePlayerHandler.obtainMessage();
            updateTimeMsg.arg1 = 0;
            updateTimeMsg.arg2 = 1;
            updatePlayerHandler.sendMessage(updateTimeMsg);

            // 줌기능
            zoomDraw(startX, startY, w, h, drawBmp);
        }
    }

    //멀티 그리기
    private  void multiDraw(){
        // multi 카메라연결
        int startX = 0;
        int startY = 0;

        int w = 0;
        int h = 0;

        int pointX = 0;
        // Each cell is half of the single-view width, e.g. width 1080 and height 1440 give (1080 -
        // 360) / 2 = 360 by 270, or with height 1920, 540 by 405.
        pointX = dataManager.getDeviceWidth() / 3;

        if (dataManager.getDeviceHeight() <= pointX * 4) {
            pointX = (dataManager.getDeviceWidth() - pointX) / 2;
        } else {
            pointX = dataManager.getDeviceWidth() / 2;
        }

        w = pointX;
        h = (int) (w * 0.75f);

        // 화면 방향에 따라 전체 크기로 그린다.
        int orientation = dataManager.getDevOrientation();
        if(dataManager.is_landscape_type() == true){
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                h = dataManager.getDeviceHeight() / 2;
                w = dataManager.getDeviceWidth() / 2;

                // canvas center 계산
                startX = (dataManager.getDeviceWidth() - (w * 2)) / 2;
                startY = 0;
            }
        }else{
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                h = dataManager.getDeviceHeight() / 2;
                w = dataManager.getDeviceWidth() / 2;

                // canvas center 계산
                startX = (dataManager.getDeviceWidth() - (w * 2)) / 2;
                startY = 0;
            }
        }

        // Offset of the frame's camera from the first camera; only 0 to 3 match a grid cell and a
        // timeout timer in the switch.
        int camera_position = dataManager.getBeforeImage().getCameraFlag() - dataManager.getStartCamera();

        Bitmap drawBmp = Bitmap.createScaledBitmap(dataManager.getBeforeImage().getImage(), w, h, true);

        dataManager.getBeforeMultiDrawInfo()[camera_position] = dataManager.getBeforeImage();

        DataManagerStructure.TimeoutTimer timeoutTimer;

        // Each case stores the newest scaled frame for its cell and cancels the timeout timer for
        // that cell's channel when the frame's channel matches.
        switch (camera_position) {
            case 0:
                dataManager.getMultiBeforeImages()[0] = drawBmp;
                timeoutTimer = dataManager.getCheckCameraTimeout_ch1();
                if (timeoutTimer != null && timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
                    timeoutTimer.getTimer().cancel();
                    dataManager.setCheckCameraTimeout_ch1(null);
                }
                break;
            case 1:
                dataManager.getMultiBeforeImages()[1] = drawBmp;
                timeoutTimer = dataManager.getCheckCameraTimeout_ch2();
                if (timeoutTimer != null && timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
                    timeoutTimer.getTimer().cancel();
                    dataManager.setCheckCameraTimeout_ch2(null);
                }
                break;
            case 2:
                dataManager.getMultiBeforeImages()[2] = drawBmp;
                timeoutTimer = dataManager.getCheckCameraTimeout_ch3();
                if (timeoutTimer != null && timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
                    timeoutTimer.getTimer().cancel();
                    dataManager.setCheckCameraTimeout_ch3(null);
                }
                break;
            case 3:
                dataManager.getMultiBeforeImages()[3] = drawBmp;
                timeoutTimer = dataManager.getCheckCameraTimeout_ch4();
                if (timeoutTimer != null && timeoutTimer.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag()) {
                    timeoutTimer.getTimer().cancel();
                    dataManager.setCheckCameraTimeout_ch4(null);
                }
                break;
        }

        // All four stored bitmaps are redrawn and rescaled to the current cell size on every
        // frame, so cells of other cameras keep their last image; the +1 offsets leave a one-pixel
        // gap between cells.
        if (dataManager.getMultiBeforeImages()[0] != null) {
            Bitmap beforeBmp = Bitmap.createScaledBitmap(dataManager.getMultiBeforeImages()[0], w, h, true);
            surfaceCanvas.drawBitmap(beforeBmp, startX, startY, null);
        }

        if (dataManager.getMultiBeforeImages()[1] != null) {
            Bitmap beforeBmp = Bitmap.createScaledBitmap(dataManager.getMultiBeforeImages()[1], w, h, true);
            surfaceCanvas.drawBitmap(beforeBmp, startX + w + 1, startY, null);
        }

        if (dataManager.getMultiBeforeImages()[2] != null) {
            Bitmap beforeBmp = Bitmap.createScaledBitmap(dataManager.getMultiBeforeImages()[2], w, h, true);
            surfaceCanvas.drawBitmap(beforeBmp, startX, startY + h + 1, null);
        }

        if (dataManager.getMultiBeforeImages()[3] != null) {
            Bitmap beforeBmp = Bitmap.createScaledBitmap(dataManager.getMultiBeforeImages()[3], w, h, true);
            surfaceCanvas.drawBitmap(beforeBmp, startX + w + 1, startY + h + 1, null);
        }
    }


    // 시간값 셋팅
    private String getTime(long time) {
        // Splits milliseconds into h:m:s, e.g. 3723000 ms gives 3723 s, sec 3, min 2, h 1, so
        // "01:02:03"; hours are taken modulo 60.
        time = time / 1000;
        long sec = time % 60;
        time = time / 60;
        long min = time % 60;
        time = time / 60;
        long h  = time % 60;

        // The date part comes from the device clock at call time, not from the frame timestamp.
        String nowTime = DateFormat.format ("yyyy-MM-dd ", System.currentTimeMillis()) .toString();
        // Quotient 0 means a single digit, so a leading zero gives two digits.
        if (h/10 <= 0)  nowTime += "0";
        nowTime += String.valueOf(h);
        nowTime+= ":";
        if (min/10 <= 0)
            nowTime += "0";
        nowTime += String.valueOf(min);
        nowTime+= ":";
        if (sec/10 <= 0)
            nowTime += "0";
        nowTime += String.valueOf(sec);

        return nowTime;
    }


    public boolean isChannelChanged() {
        return channelChanged;
    }

    public void setChannelChanged(boolean channelChanged) {
        this.channelChanged = channelChanged;
    }

    public DataManagerStructure.DrawImageInfo getBeforeImage() {
        return dataManager.getBeforeImage();
    }

    public void setBeforeImage(DataManagerStructure.DrawImageInfo beforeImage) {
        dataManager.setBeforeImage(beforeImage);
    }

    public String getBeforeTime() {
        return dataManager.getBeforeTime();
    }

    public void setBeforeTime(String beforeTime) {
        dataManager.setBeforeTime(beforeTime);
    }

    public void clearMultiBeforeImages() {
        // A fresh four-slot array makes multiDraw draw only cells that receive new frames.
        dataManager.setMultiBeforeImages(new Bitmap[4]);
    }

    public boolean isDoThread() {
        return doThread;
    }

    public void setDoThread(boolean doThread) {
        this.doThread = doThread;
    }

    public void sampleDraw(Bitmap b) {
        // Draws at the top-left of whichever canvas run last locked.
        surfaceCanvas.drawBitmap(b, 0, 0, null);
    }


    public void clearSurfaceCanvas() {
        // drawCanvas polls the queue before it checks the last image, so the screen blanks on the
        // next iteration only if the queue is empty.
        dataManager.setBeforeImage(null);
    }
}//class ViewThread
