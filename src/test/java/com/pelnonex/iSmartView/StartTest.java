/*
 * Two Robolectric tests launch the launcher through AppStart from the package's launch intent.
 * With the default network it finishes and starts the tab screen; with no active network it shows
 * an alert and starts nothing until the alert's positive button is pressed.
 */
package com.pelnonex.iSmartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TabWidget;

import com.pelnonex.iSmartView.Activities.MainFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the launcher checks the network, then opens the five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withNetworkTheLauncherOpensTheFiveTabs() throws Exception {
		Application app = AppStart.prepareHost();
		iSmartView launcher = (iSmartView) AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(launcher.isFinishing());
		// Robolectric only records the started intent, so the tab screen runs only once it is
		// handed to AppStart.launch here.
		MainFrameActivity main = (MainFrameActivity) AppStart.launch(shadowOf(app).getNextStartedActivity());
		TabWidget tabs = main.getTabWidget();
		assertEquals(5, tabs.getTabCount());
		assertEquals("DVRList", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void withoutNetworkTheAlertsButtonClosesTheLauncher() throws Exception {
		Application app = AppStart.prepareHost();
		// This must come before launch, so the launcher's network check finds no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		iSmartView launcher = (iSmartView) AppStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.Network_Alert_None), shadowOf(alert).getMessage().toString());
		assertTrue(!launcher.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the launcher is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(launcher.isFinishing());
	}
}
