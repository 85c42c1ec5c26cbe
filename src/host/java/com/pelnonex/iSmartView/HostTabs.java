package com.pelnonex.iSmartView;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part for tabs. Robolectric's own stand-ins for TabActivity and TabHost only record the
 * tabs, so these shadows (named in robolectric.properties) let Android's TabActivity and TabHost run,
 * and start each tab's activity inside its tab as Android's LocalActivityManager does.
 */
public class HostTabs {

	/** Android's own TabActivity runs: its content's TabHost holds the tabs. */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	/** Android's own TabHost runs. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/** Android's own TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Starts, resumes and pauses the activity of each tab, one resumed at a time. */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
		private ActivityController<? extends Activity> resumed;
		private boolean paused;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = activities.get(id);
			if (controller == null) {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
				activities.put(id, controller);
			}
			if (resumed != controller || paused) {
				if (resumed != null && !paused)
					resumed.pause();
				resumed = controller.resume().postResume();
				paused = false;
			}
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = activities.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return resumed == null ? null : resumed.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (resumed != null && paused)
				resumed.resume();
			paused = false;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed != null && !paused)
				resumed.pause();
			paused = true;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : activities.values())
				controller.destroy();
			activities.clear();
			resumed = null;
		}
	}
}
