package com.pelnonex.iSmartView.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month calendar drawn into the layout it is given; a plain class, not an Activity. Days with
 * recordings on the connected DVR are marked, and a tap on a day calls myClickEvent. Every helper
 * member is private, so a subclass nested in PlayBackActivity still reaches the enclosing names.
 */
public class CalendarActivity
{
	private static final String LOG_NAME = "CalendarActivity.class";

	// One socket serves every query, so queries run one at a time.
	private static final Object queryLock = new Object();

	private static final int[] monthNames = { R.string.Calendar_1, R.string.Calendar_2, R.string.Calendar_3,
			R.string.Calendar_4, R.string.Calendar_5, R.string.Calendar_6, R.string.Calendar_7, R.string.Calendar_8,
			R.string.Calendar_9, R.string.Calendar_10, R.string.Calendar_11, R.string.Calendar_12 };

	// Sunday first
	private static final int[] weekdayNames = { R.string.Calendar_Sunday, R.string.Calendar_Monday,
			R.string.Calendar_Tuesday, R.string.Calendar_Wednesday, R.string.Calendar_Thursday,
			R.string.Calendar_Friday, R.string.Calendar_Saturday };

	private static final int RECORDED_BACKGROUND = Color.rgb(0x33, 0x66, 0xcc);
	private static final int RECORDED_TEXT = Color.WHITE;
	private static final int EMPTY_TEXT = Color.GRAY;

	private Context calContext;
	private LinearLayout calLayout;
	private Button[] calButtons;
	private TextView[] calTitles;
	private String searchText;
	private ProgressDialog progressDialog;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private int titleTextSize = 20;
	private int dayTextSize = 18;
	private int cellWidth, cellHeight, headerHeight;

	// Month shown; calMonth is zero-based like java.util.Calendar.
	private int calYear, calMonth;
	// Entry d - 1 is 1 when day d has recordings.
	private int[] recordedDays = new int[31];
	private int selectedDay = -1;
	private int selectedColor;
	// Only the newest query's result is drawn.
	private int querySeq = 0;

	public CalendarActivity(Context context, LinearLayout layout)
	{
		calContext = context;
		calLayout = layout;
	}

	public void setSearchText(String text)
	{
		searchText = text;
	}

	/**
	 * [0] goes to the previous month, [1] to the next.
	 */
	public void setControl(Button[] buttons)
	{
		calButtons = buttons;

		calButtons[0].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(-1);
			}
		});

		calButtons[1].setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				moveMonth(1);
			}
		});
	}

	/**
	 * [0] shows the year, [1] the month name.
	 */
	public void setViewTarget(TextView[] targets)
	{
		calTitles = targets;
	}

	/**
	 * Sizes in sp: the year and month texts, then the weekday and day cells.
	 */
	public void setTextSize(int titleSize, int daySize)
	{
		titleTextSize = titleSize;
		dayTextSize = daySize;
	}

	/**
	 * Sizes in px: day cell width and height, then the weekday header row height.
	 */
	public void setCellSize(int width, int height, int headerRowHeight)
	{
		cellWidth = width;
		cellHeight = height;
		headerHeight = headerRowHeight;
	}

	/**
	 * Starts at the month stored in the active socket and queries its recorded days. Call after
	 * the setters.
	 */
	public void initCalendar()
	{
		DataManager manager = DataManager.getInstance();

		// The sockets keep a 1-based month.
		if (manager.getUseHik())
		{
			calYear = manager.getHikSocket().get_year();
			calMonth = manager.getHikSocket().get_month() - 1;
		} else if (manager.getUseP2p())
		{
			calYear = manager.getP2pSocket().get_year();
			calMonth = manager.getP2pSocket().get_month() - 1;
		} else
		{
			calYear = manager.getManagerSocket().get_year();
			calMonth = manager.getManagerSocket().get_month() - 1;
		}

		drawCalendar();
		loadMonth(true);
	}

	/**
	 * -1 clears the selection.
	 */
	public void setSelectedDay(int color, int day)
	{
		selectedColor = color;
		selectedDay = day;

		drawCalendar();
	}

	/**
	 * Called on the UI thread when a day is tapped. MM is zero-based, dd is the day of the month.
	 */
	public void myClickEvent(int yyyy, int MM, int dd)
	{
	}

	private void moveMonth(int step)
	{
		calMonth += step;
		if (calMonth < 0)
		{
			calMonth = 11;
			calYear--;
		} else if (calMonth > 11)
		{
			calMonth = 0;
			calYear++;
		}

		selectedDay = -1;
		recordedDays = new int[31];
		drawCalendar();
		loadMonth(false);
	}

	/**
	 * Queries the shown month off the UI thread and redraws with the result. The first query is
	 * covered by PlayBackActivity's search dialog, which is dismissed here; later ones show a
	 * progress dialog of their own.
	 */
	private void loadMonth(final boolean first)
	{
		final int year = calYear;
		final int month = calMonth;
		final int seq = ++querySeq;

		if (!first && progressDialog == null)
		{
			progressDialog = new ProgressDialog(calContext);
			progressDialog.setMessage(searchText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		new Thread()
		{
			public void run()
			{
				final int[] days = new int[31];

				synchronized (queryLock)
				{
					try
					{
						queryMonth(year, month, days);
					} catch (Exception e)
					{
						Log.e(LOG_NAME, "calendar query failed: " + e);
					}
				}

				uiHandler.post(new Runnable()
				{
					public void run()
					{
						if (first)
						{
							DataManager manager = DataManager.getInstance();
							if (manager.getSearchDialogOnOff())
							{
								manager.getSearchDialog().dismiss();
								manager.setSearchDialogOnOff(false);
							}
						}

						// A newer month was asked for meanwhile; its own result redraws.
						if (seq != querySeq)
							return;

						if (progressDialog != null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}

						recordedDays = days;
						drawCalendar();
					}
				});
			}
		}.start();
	}

	/**
	 * Blocks. month is zero-based here; the sockets take it 1-based.
	 */
	private void queryMonth(int year, int month, int[] days)
	{
		DataManager manager = DataManager.getInstance();

		if (manager.getUseHik())
		{
			int lastDay = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
			manager.getHikSocket().sendCalendarData(year, month + 1, days, lastDay);
		} else if (manager.getUseP2p())
		{
			manager.getP2pSocket().sendCalendarData(year, month + 1, days);
		} else
		{
			manager.getManagerSocket().sendCalendarData(year, month + 1, days);
		}
	}

	private void drawCalendar()
	{
		if (calTitles != null)
		{
			calTitles[0].setTextSize(titleTextSize);
			calTitles[0].setText(String.valueOf(calYear));
			calTitles[1].setTextSize(titleTextSize);
			calTitles[1].setText(calContext.getString(monthNames[calMonth]));
		}

		calLayout.removeAllViews();

		// Weekday header
		LinearLayout row = newRow();
		for (int i = 0; i < 7; i++)
		{
			TextView cell = newCell(headerHeight);
			cell.setText(calContext.getString(weekdayNames[i]));
			row.addView(cell);
		}
		calLayout.addView(row);

		GregorianCalendar first = new GregorianCalendar(calYear, calMonth, 1);
		int blanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int lastDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Weeks of 7 cells, blank before day 1 and after the last day
		row = null;
		for (int i = 0; i < blanks + lastDay || i % 7 != 0; i++)
		{
			if (i % 7 == 0)
			{
				row = newRow();
				calLayout.addView(row);
			}

			TextView cell = newCell(cellHeight);
			int day = i - blanks + 1;
			if (day >= 1 && day <= lastDay)
				setDayCell(cell, day);
			row.addView(cell);
		}
	}

	private void setDayCell(TextView cell, final int day)
	{
		cell.setText(String.valueOf(day));

		if (day == selectedDay)
		{
			cell.setBackgroundColor(selectedColor);
			cell.setTextColor(RECORDED_TEXT);
		} else if (recordedDays[day - 1] == 1)
		{
			cell.setBackgroundColor(RECORDED_BACKGROUND);
			cell.setTextColor(RECORDED_TEXT);
		} else
		{
			cell.setTextColor(EMPTY_TEXT);
		}

		cell.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				myClickEvent(calYear, calMonth, day);
			}
		});
	}

	private LinearLayout newRow()
	{
		LinearLayout row = new LinearLayout(calContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView newCell(int height)
	{
		TextView cell = new TextView(calContext);
		cell.setGravity(Gravity.CENTER);
		cell.setTextSize(dayTextSize);
		cell.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, height));
		return cell;
	}
}
