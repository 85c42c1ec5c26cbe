/*
 * Robolectric tests for the image list tab and the image detail screen. They run over three
 * single-colour JPEG files written to DCIM/iSmartView in external storage. The file names carry a
 * DVR name, a channel and a time written with dots; the list shows the time with colons and puts
 * the newest first. A pixel of the shown bitmap is compared with the file's colour, which checks
 * which picture the detail screen opened.
 */
package com.pelnonex.iSmartView.Activities;

import static com.pelnonex.iSmartView.AppRun.tapRow;
import static com.pelnonex.iSmartView.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.iSmartView.AppRun;
import com.pelnonex.iSmartView.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** J6 and J7: the image list tab and the image detail screen, over snapshots the test writes. */
@RunWith(RobolectricTestRunner.class)
public class ImageTabsTest {

	@Test
	public void imageListShowsNewestFirstSearchesAndOpensTheTappedImage() throws Exception {
		MainFrameActivity main = AppRun.startApp();
		Activity list = AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST);
		// No image folder exists yet, so the empty label is visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.TextView_ImageList_NoItems).getVisibility());
		// A search without the image folder yet finds nothing.
		((EditText) list.findViewById(R.id.EditText_ImageSearchBar)).setText("ho");
		((EditText) list.findViewById(R.id.EditText_ImageSearchBar)).setText("");

		// Snapshots taken meanwhile show when the tab is shown again.
		writeSnapshots();
		AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		// Files written while another tab was showing appear only once this tab is shown again.
		list = AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST);
		ListView listView = list.findViewById(R.id.ListView_ImageList);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.TextView_ImageList_NoItems).getVisibility());
		// Newest first: Shop C2, then Shop C1, then Home C1. Each time's dots appear as colons.
		assertEquals(List.of("Shop, C2 | 2024-05-02 09:00:00", "Shop, C1 | 2024-05-01 10:20:30", "Home, C1 | 2024-04-30 23:59:59"), rows(listView));

		// "ho" starts only the name "Home", though "Shop" holds it too.
		((EditText) list.findViewById(R.id.EditText_ImageSearchBar)).setText("ho");
		// Filtering can complete after idling, so the check is polled for up to 5000 ms.
		assertTrue(AppRun.waitFor(() -> rows(listView).equals(List.of("Home, C1 | 2024-04-30 23:59:59")), 5000));
		tapRow(listView, 0);
		Activity detail = AppRun.next();
		// The detail title joins name and time with a space, without the " | " the test's rows()
		// adds.
		assertEquals("Home, C1 2024-04-30 23:59:59", text(detail, R.id.TextView_ImageDetail_ImageName));
		// The pixel must come from the blue Home file, allowing for JPEG changes.
		assertNear(Color.BLUE, shown(detail).getPixel(4, 4));
		detail.finish();
	}

	@Test
	public void imageDetailPagesWithWrapDeletesAndGoesBack() throws Exception {
		MainFrameActivity main = AppRun.startApp();
		File[] files = writeSnapshots();
		Activity list = AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST);
		ListView listView = list.findViewById(R.id.ListView_ImageList);
		// Row 0 is the newest image, Shop C2, which is files[0].
		tapRow(listView, 0);
		Activity detail = AppRun.next();
		assertEquals("Shop, C2 2024-05-02 09:00:00", text(detail, R.id.TextView_ImageDetail_ImageName));

		// Previous from the first wraps to the last, next from the last to the first.
		detail.findViewById(R.id.ImageButton_ImageDetail_Navi_Prev).performClick();
		// From the first of three images, Prev wraps to the third, Home.
		assertEquals("Home, C1 2024-04-30 23:59:59", text(detail, R.id.TextView_ImageDetail_ImageName));
		detail.findViewById(R.id.ImageButton_ImageDetail_Navi_Next).performClick();
		detail.findViewById(R.id.ImageButton_ImageDetail_Navi_Next).performClick();
		// From Home, Next wraps to Shop C2, and Next again moves to Shop C1.
		assertEquals("Shop, C1 2024-05-01 10:20:30", text(detail, R.id.TextView_ImageDetail_ImageName));
		assertNear(Color.GREEN, shown(detail).getPixel(4, 4));

		detail.findViewById(R.id.ImageButton_ImageDetail_ImageDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the Shop C1 file, files[1], is removed from disk.
		assertFalse(files[1].exists());
		assertTrue(files[0].exists() && files[2].exists());
		// After deleting the second of three images, the screen shows the first one, Shop C2.
		assertEquals("Shop, C2 2024-05-02 09:00:00", text(detail, R.id.TextView_ImageDetail_ImageName));

		detail.findViewById(R.id.ImageButton_ImageDetail_Back).performClick();
		assertTrue(detail.isFinishing());
		// The list, shown again, has lost the deleted image.
		AppRun.tab(main, MainFrameActivity.PAGE_DVR_LIST);
		AppRun.tab(main, MainFrameActivity.PAGE_IMAGE_LIST);
		// Going back to the tab reloads it without the deleted file.
		assertEquals(List.of("Shop, C2 | 2024-05-02 09:00:00", "Home, C1 | 2024-04-30 23:59:59"), rows(listView));
	}

	/** Three snapshots named as the player names them, each a plain colour; oldest last. */
	private static File[] writeSnapshots() throws Exception {
		// The files go into the same folder the image list reads.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/iSmartView");
		dir.mkdirs();
		File[] files = {
				jpeg(dir, "Shop, C2 2024-05-02 09.00.00.jpg", Color.RED),
				jpeg(dir, "Shop, C1 2024-05-01 10.20.30.jpg", Color.GREEN),
				jpeg(dir, "Home, C1 2024-04-30 23.59.59.jpg", Color.BLUE) };
		// Ordered newest to oldest, matching the list's order, so files[i] is row i.
		return files;
	}

	private static File jpeg(File dir, String name, int color) throws Exception {
		// A 32x24 bitmap filled with one colour, so any pixel can be checked against it.
		Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 100 is still lossy, which is why assertNear allows a small error.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** Each row as the user reads it: camera name, then time. */
	private static List<String> rows(ListView listView) {
		ShadowLooper.idleMainLooper();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			// Both fields are trimmed, so padding in the row layout does not affect the
			// comparison.
			rows.add(((TextView) row.findViewById(R.id.TextView_ImageInfo_CameraName)).getText().toString().trim()
					+ " | " + ((TextView) row.findViewById(R.id.TextView_ImageInfo_Time)).getText().toString().trim());
		}
		return rows;
	}

	/** The colours match within what JPEG changes. */
	private static void assertNear(int expected, int actual) {
		// Each of red, green and blue must be within 7 of the expected value. On failure, the
		// message gives the actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	/** The picture the detail screen shows. */
	private static Bitmap shown(Activity detail) {
		// The cast expects the ImageView to hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.ImageView_ImageDetail_Image)).getDrawable()).getBitmap();
	}
}
