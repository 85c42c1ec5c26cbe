/*
 * Robolectric tests that drive the DVR list, add, delete and modify tabs of MainFrameActivity,
 * adding entries either through AppRun.addDvr or through the add tab's own form. Each test checks
 * two things: the rows the tab shows, and the list DataManager reads back from storage through its
 * private loadInstanceData. A click that changes state is followed by
 * ShadowLooper.idleMainLooper(), so work posted to the main looper runs before the asserts read
 * the screen. The type and rowNames helpers do the same idling themselves.
 */
package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.AppRun.tap;
import static com.pelnonex.iSmartView.AppRun.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** J2 to J5: the DVR list, add, delete and modify tabs, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DvrTabsTest {

	@Test
	public void dvrListShowsFiltersAndTapHandsThePlayerTheEntry() throws Exception {
		MainFrameActivity main = AppRun.startApp();
		Activity list = AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		ListView listView = list.findViewById(R.id.ListView_DVRList);
		// At the start no entry is saved, so the empty-list label is visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.TextView_DVRList_NoItems).getVisibility());

		// Home is saved with model 2; the player parameters checked after the tap depend on that.
		AppRun.addDvr("Shop", "10.0.0.5", "9091", "admin", "pw1", 0);
		AppRun.addDvr("Home", "10.0.0.9", "9092", "guest", "pw2", 2);
		// Back to the tab from another one: it shows the entries saved meanwhile.
		AppRun.tab(main, MainFrameActivity.PAGE_DVR_DEL);
		// listView still holds the view found before the switch, so the asserts below only pass if
		// the tab keeps that view and refreshes its rows.
		list = AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.TextView_DVRList_NoItems).getVisibility());
		// Rows follow the order the entries were saved: Shop, then Home.
		assertEquals(List.of("Shop", "Home"), rowNames(listView));
		assertEquals(View.VISIBLE, listView.getChildAt(0).findViewById(R.id.ImageButton_DVRInfo_ConnectIcon).getVisibility());

		// "Shop" also contains "ho" at its second letter, so expecting only Home means the filter
		// must match from the start of the name.
		type(list, R.id.EditText_DVRSearchBar, "ho");
		// The filter result can arrive after idling, so the check is polled for up to 5000 ms.
		assertTrue(AppRun.waitFor(() -> rowNames(listView).equals(List.of("Home")), 5000));

		// The tap starts the live view; it is not launched, as it would connect.
		tapRow(listView, 0);
		// Robolectric only records the intent; no PlayerActivity is created, so no connection is
		// attempted.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		DataManager dataManager = DataManager.getInstance();
		// Every field must be Home's, not Shop's. The timeout "3" is not among addDvr's arguments,
		// and the test expects it together with getUseHik() true for a model 2 entry.
		Protocol.PARAM param = dataManager.getDvrPC().getParam();
		assertEquals("10.0.0.9", param.getIpaddr());
		assertEquals("9092", param.getPort());
		assertEquals("guest", param.getUserid());
		assertEquals("pw2", param.getPasswd());
		assertEquals("3", param.getTimeout());
		assertTrue(dataManager.getUseHik());
		assertEquals("Home", dataManager.getConnectedDVRInfo().getDvrName());
	}

	@Test
	public void addTabSavesTheEntryAndRefusesAnEmptyName() throws Exception {
		MainFrameActivity main = AppRun.startApp();
		Activity add = AppRun.tab(main, MainFrameActivity.PAGE_DVR_ADD);
		EditText port = add.findViewById(R.id.EditText_DVRList_Add_Port);
		// The port field starts filled with "9091" before the user types anything.
		assertEquals("9091", port.getText().toString());

		// The name is still empty, so the click must only toast. No dialog has been shown in this
		// test yet, so a null latest dialog proves the click opened none.
		add.findViewById(R.id.ImageButton_DVRList_Add).performClick();
		assertEquals(add.getString(R.string.DVRList_Add_Error_Name), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Model 2 (TVI): port 9000, P2P locked off.
		Spinner model = add.findViewById(R.id.spinner_DVRList_Add_Model);
		ToggleButton p2p = add.findViewById(R.id.Toggle_DVRList_Add_P2p);
		// setSelection fires its listener through the looper, so the idle is needed before the
		// port is read.
		model.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("9000", port.getText().toString());
		assertFalse(p2p.isEnabled());
		// Back to model 0 and P2P on: the port becomes "0", and stays so as model 1 is picked.
		model.setSelection(0);
		ShadowLooper.idleMainLooper();
		// performClick switches P2P on while model 0 is selected. Model 1 is then picked, and the
		// port must stay "0" and disabled.
		p2p.performClick();
		model.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("0", port.getText().toString());
		assertFalse(port.isEnabled());

		// The padding spaces test trimming: the entry is saved as "Shop", as checked below.
		type(add, R.id.EditText_DVRList_Add_DVRName, " Shop ");
		type(add, R.id.EditText_DVRList_Add_IP, "SHOP-P2P-ID");
		type(add, R.id.EditText_DVRList_Add_ID, "admin");
		type(add, R.id.EditText_DVRList_Add_Password, "pw");
		add.findViewById(R.id.ImageButton_DVRList_Add).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the confirm dialog is what saves the entry; the first click only
		// asks.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// After a save, the name field is cleared for the next entry.
		assertEquals("", ((EditText) add.findViewById(R.id.EditText_DVRList_Add_DVRName)).getText().toString());
		// savedList() reloads the list from storage, so these checks see what was written, not the
		// list held in memory.
		ArrayAdapters.DVRListInfo saved = savedList().get(0);
		assertEquals(1, savedList().size());
		// Timeout "10" was never typed, so it is the saved default. Model 1 is the spinner's last
		// selection.
		assertEquals(List.of("Shop", "SHOP-P2P-ID", "0", "admin", "pw", "10", 1),
				List.of(saved.getDvrName(), saved.getDvrIP(), saved.getDvrPort(), saved.getDvrUser(), saved.getDvrPasswd(), saved.getDvrTimeout(), saved.getDvrModel()));

		// A second entry straight away, P2P still on as the screen shows: it is a P2P entry too.
		type(add, R.id.EditText_DVRList_Add_DVRName, "Shop 2");
		type(add, R.id.EditText_DVRList_Add_IP, "SHOP2-P2P-ID");
		type(add, R.id.EditText_DVRList_Add_ID, "admin");
		add.findViewById(R.id.ImageButton_DVRList_Add).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, savedList().size());
		// The toggle was not touched again, so the second entry also gets port "0".
		assertEquals("0", savedList().get(1).getDvrPort());
		Activity list = AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		// The list tab, shown after the add tab, holds both entries in the order they were saved.
		assertEquals(List.of("Shop", "Shop 2"), rowNames(list.findViewById(R.id.ListView_DVRList)));
	}

	@Test
	public void deleteTabDeletesTheCheckedEntry() throws Exception {
		MainFrameActivity main = startAppWithShopAndHome();
		Activity del = AppRun.tab(main, MainFrameActivity.PAGE_DVR_DEL);
		ListView listView = del.findViewById(R.id.ListView_DVRList_Del);
		// Both saved entries are listed, in saved order.
		assertEquals(List.of("Shop", "Home"), rowNames(listView));

		del.findViewById(R.id.ImageButton_DVRList_Del_Delete).performClick();
		// Deleting with nothing checked only shows the toast.
		assertEquals(del.getString(R.string.AlertDialog_DVRList_Del_No_Selected), ShadowToast.getTextOfLatestToast());

		// A search left in the bar still narrows the list when the tab is shown again.
		type(del, R.id.EditText_DVRList_Del_DVRSearchBar, "ho");
		AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		AppRun.tab(main, MainFrameActivity.PAGE_DVR_DEL);
		// The "ho" search, left in the bar, narrows the list to Home once the tab is shown again.
		assertTrue(AppRun.waitFor(() -> rowNames(listView).equals(List.of("Home")), 5000));
		// Row 0 is Home here, because the list is filtered.
		tap(listView.getChildAt(0).findViewById(R.id.check), 1, 1);
		assertTrue(((CheckBox) listView.getChildAt(0).findViewById(R.id.check)).isChecked());
		del.findViewById(R.id.ImageButton_DVRList_Del_Delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Shop shows even though the bar still holds "ho", so the test expects the list refreshed
		// after a delete not to be narrowed.
		assertEquals(List.of("Shop"), rowNames(listView));
		assertEquals(1, savedList().size());
		assertEquals("Shop", savedList().get(0).getDvrName());
	}

	@Test
	public void modifyTabRenamesAnEntryAndRefusesADuplicate() throws Exception {
		MainFrameActivity main = startAppWithShopAndHome();
		Activity mod = AppRun.tab(main, MainFrameActivity.PAGE_DVR_MOD);
		ListView listView = mod.findViewById(R.id.ListView_DVRModList);

		// Tapping a row opens an edit dialog filled with that entry's saved fields.
		tapRow(listView, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.EditText_DVRList_Mod_DVRName);
		assertEquals("Shop", name.getText().toString());
		assertEquals("9091", ((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_Port)).getText().toString());
		name.setText("Office");
		((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_IP)).setText("10.0.0.7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The renamed entry keeps its place at position 0.
		assertEquals(List.of("Office", "Home"), rowNames(listView));
		assertEquals("Office", savedList().get(0).getDvrName());
		assertEquals("10.0.0.7", savedList().get(0).getDvrIP());

		tapRow(listView, 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_DVRName)).setText("Office");
		// Home renamed to Office, a name already used, gives the duplicate toast, and both rows
		// stay as they were.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(mod.getString(R.string.DVRList_Add_Error_Duplicate_DVR_Name), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Office", "Home"), rowNames(listView));

		// The P2P entry saved unchanged stays a P2P entry.
		tapRow(listView, 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowLooper.idleMainLooper();
		// Home was saved with port "0", and the dialog shows that value as it stands.
		assertEquals("0", ((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_Port)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Saving the dialog without changes keeps port "0".
		assertEquals("0", savedList().get(1).getDvrPort());

		// Port and timeout saved empty: the entry opens again, with the default timeout.
		tapRow(listView, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_Port)).setText("");
		((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_Timeout)).setText("");
		// The port and timeout are left empty in this save.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		tapRow(listView, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On reopening, the empty timeout shows as "10", the same default the add tab saved.
		assertEquals("10", ((EditText) dialog.findViewById(R.id.EditText_DVRList_Mod_Timeout)).getText().toString());
	}

	/** The app from its start, with two saved entries: "Shop", then "Home", a P2P entry. */
	private static MainFrameActivity startAppWithShopAndHome() throws Exception {
		MainFrameActivity main = AppRun.startApp();
		AppRun.addDvr("Shop", "10.0.0.5", "9091", "admin", "pw", 0);
		// Home is given a text ID in place of an IP, and port "0".
		AppRun.addDvr("Home", "HOME-P2P-ID", "0", "admin", "pw", 0);
		return main;
	}

	/** The DVR list as saved in setting.dat, read back by DataManager's own load. */
	private static List<ArrayAdapters.DVRListInfo> savedList() {
		Application app = RuntimeEnvironment.getApplication();
		// Calls the private static loadInstanceData with the application context. It returns a
		// freshly loaded DataManager, separate from the app's own instance.
		DataManager loaded = ReflectionHelpers.callStaticMethod(DataManager.class, "loadInstanceData", ClassParameter.from(Context.class, app));
		return loaded.getDvrLists();
	}

	/** Focuses the field, as a tap on it does, and types the text. */
	private static void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		// Focus is given first, as a real tap on the field would give it, before the text is set.
		field.requestFocus();
		field.setText(text);
		// Runs any work the text change posted, so the caller reads an updated screen.
		ShadowLooper.idleMainLooper();
	}

	private static List<String> rowNames(ListView listView) {
		// Idling first lets pending adapter changes be laid out. Only child views that are laid
		// out are read, not the adapter's full count.
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < listView.getChildCount(); i++)
			names.add(((TextView) listView.getChildAt(i).findViewById(R.id.TextView_DVRInfo_Name)).getText().toString());
		return names;
	}
}
