/*
 * Hosts a ViewThread built with false that draws onto this view's surface. Each constructor
 * registers the view as its holder's callback; surface creation starts the thread's playback loop
 * and destruction pauses it. When DataManager's getUseHik returns true, no thread is made and
 * every method except getSurfaceHolder does nothing.
 */
package com.pelnonex.iSmartView.Activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnonex.iSmartView.DataManager;

public class PlayBackSurfaceView extends SurfaceView implements 
		SurfaceHolder.Callback {
	
	private SurfaceHolder holder;
	private ViewThread viewThread;

	public PlayBackSurfaceView(Context context) {
		super(context);
		initSufaceView(context);
	}
	
	public PlayBackSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSufaceView(context);
	}
	
	public PlayBackSurfaceView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initSufaceView(context);
	}
	
	private void initSufaceView(Context context) {
		if(holder == null) {
			holder = getHolder();
			holder.addCallback(this);
			if(!DataManager.getInstance().getUseHik()) {
				viewThread = new ViewThread(context, holder, false);
			}
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	public void surfaceCreated(SurfaceHolder holder) {
		if(!DataManager.getInstance().getUseHik()) {
			// Starting on surfaceCreated and pausing on surfaceDestroyed ties drawing to the
			// surface's lifetime, since a destroyed surface can no longer be locked for drawing.
			viewThread.startPlayBackThread();
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.pausePbThread();
		}
	}
	
	
	public void clearMultiBeforeCameras() {
		// Hik 멀티뷰 Ad-Hoc;
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.clearMultiBeforeImages(); 
		}
	}
	
	public void clearSurfaceView() {
		if(!DataManager.getInstance().getUseHik()) {
			viewThread.clearSurfaceCanvas(); 
		}
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return holder;
	}
}
