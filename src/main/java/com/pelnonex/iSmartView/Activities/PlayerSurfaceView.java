/*
 * Hosts a ViewThread built with true that draws onto this view's surface, started through
 * startThread when the surface is created and paused through pauseThread when it is destroyed.
 * When DataManager's getUseHik returns true, no thread is made and the surface and clear methods
 * do nothing.
 */
package com.pelnonex.iSmartView.Activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnonex.iSmartView.DataManager;

public class PlayerSurfaceView extends SurfaceView implements 
		SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private ViewThread viewThread;

	public PlayerSurfaceView(Context context) {
		super(context);
		initSufaceView(context);
	}
	
	public PlayerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSufaceView(context);
	}
	
	public PlayerSurfaceView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initSufaceView(context);
	}
	
	private void initSufaceView(Context context) {
		if(holder == null) {
			holder = getHolder();
			holder.addCallback(this);
			if(!DataManager.getInstance().getUseHik()) {
				viewThread = new ViewThread(context, holder, true);
			}
			// Each new view resets DataManager's connected flag to false, whether or not a thread
			// is made.
			DataManager.getInstance().setConnected(false);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	public void surfaceCreated(SurfaceHolder holder) {
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.startThread();
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.pauseThread();
		}
	}
	
	public void clearMultiBeforeCameras() {
		// Hik 멀티뷰 Ad-Hoc;
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.clearMultiBeforeImages(); 
		}
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return holder;
	}
}
