/*
 * Hides the window title and fixes portrait orientation in onCreate; requestWindowFeature only
 * works before content is set, so subclasses must call super.onCreate before setContentView.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

public class NoTitlePotraitActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
}
