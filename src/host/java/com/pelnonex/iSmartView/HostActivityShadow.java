package com.pelnonex.iSmartView;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for focus (named in robolectric.properties). Robolectric's activity answers
 * getCurrentFocus() only with a view it was told of; Android answers with the window's focused view.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

	@Implementation
	@Override
	protected View getCurrentFocus() {
		return realActivity.getWindow().getCurrentFocus();
	}
}
