package com.pelnonex.iSmartView.Activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonex.iSmartView.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;

/** Test helpers for the playback screen: its calendar, the time picker after it, and its title. */
final class PlaybackScreen {

	private PlaybackScreen() {
	}

	/** The calendar the playback screen shows. */
	static Dialog calendar() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof PlayBackActivity.CalendarDialog && d.isShowing())
				return d;
		throw new AssertionError("no calendar shown");
	}

	/** The day cells of the calendar's grid (row 0 is the weekday header). */
	static TextView dayCell(Dialog calendar, int day) {
		LinearLayout grid = calendar.findViewById(R.id.calendar_lLayout);
		for (int r = 1; r < grid.getChildCount(); r++) {
			LinearLayout row = (LinearLayout) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView cell = (TextView) row.getChildAt(c);
				if (cell.getText().toString().equals(String.valueOf(day)))
					return cell;
			}
		}
		return null;
	}

	/** Days shown as recorded: white on the mark colour. */
	static Set<Integer> marked(Dialog calendar) {
		Set<Integer> days = new TreeSet<>();
		for (int d = 1; d <= 31; d++) {
			TextView cell = dayCell(calendar, d);
			if (cell != null && cell.getCurrentTextColor() == Color.WHITE)
				days.add(d);
		}
		return days;
	}

	/** hh:mm set in the time picker that a tapped day opens, and confirmed. */
	static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The playback screen's title: the date and time of the frame shown. */
	static String title(PlayBackActivity pb) {
		return ((TextView) pb.findViewById(R.id.DateSelect)).getText().toString();
	}

	/** How the title starts at hh:mm of the day. */
	static String titleAt(LocalDate day, int hour, int minute) {
		return String.format("%04d / %02d / %02d   %02d : %02d : ", day.getYear(), day.getMonthValue(), day.getDayOfMonth(), hour, minute);
	}
}
