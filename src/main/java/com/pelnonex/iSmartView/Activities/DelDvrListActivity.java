/*
 * Screen for removing recorder entries from the list held by DataManager. Rows come from a
 * DeleteDVRListAdapter wired back to this activity, so touching a row checkbox flips the entry's
 * dvrChecked flag and calls setAllCheck or setAllCheckWithoutDataChange to keep the select-all
 * button in step. The search bar filters the adapter. Delete asks for confirmation, removes the
 * checked entries the adapter shows, saves through DataManager and rebuilds the list. The adapter
 * is also rebuilt in onResume so it reflects the current DataManager list.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;

import java.util.Locale;

public class DelDvrListActivity extends Activity implements ArrayAdapters
{
	private final DataManager dataManager = DataManager.getInstance();

	/**
	 * Select-all toggle state; it decides what the next button press does.
	 */
	private boolean checkedAll = false;

	private ImageButton imageButton_SelectAll;
	private ImageButton imageButton_Delete;
	private ListView listView_DVRList;
	private EditText editView_DVRSearchBar;
	private TextView textView_NoItems;

	private DVRListAdapterBehavior dvrListAdapter;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deldvrlist);

		context = this;

		// loadResource must run first, since the listeners and the adapter use the views it looks
		// up.
		loadResource();
		setListener();		
		setDVRListAdapter();			
	}
	
	@Override
	protected void onResume()
	{
		// A fresh adapter over the shared list picks up entries changed while this screen was
		// away.
		setDVRListAdapter();		
		// A search still in the bar narrows the new adapter as well.
		if (editView_DVRSearchBar.length() > 0)
			dvrListAdapter.getFilter().filter(editView_DVRSearchBar.getText());
		showNoItems();
		dvrListAdapter.notifyDataSetChanged();
		
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void setListener()
	{
		editView_DVRSearchBar.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Filtering runs asynchronously, and ArrayAdapter redraws again once the results
			// arrive.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				dvrListAdapter.getFilter().filter(s);
				dvrListAdapter.notifyDataSetChanged();
			}
		});

		imageButton_SelectAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (checkedAll)
					setAllCheck(false);
				else
					setAllCheck(true);
			}
		});

		imageButton_Delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With nothing checked only a toast shows and no dialog opens.
				if (getSelectedItems() <= 0)
				{
					Toast.makeText(context, R.string.AlertDialog_DVRList_Del_No_Selected, Toast.LENGTH_SHORT).show();
				} else
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(context);ad.setTitle(R.string.AlertDialog_DVRList_Del_Title);
					ad.setMessage(R.string.AlertDialog_DVRList_Del_Detail);
					ad.setPositiveButton(R.string.AlertDialog_DVRList_Del_Yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteItems();
						}
					});
					// The negative button does nothing beyond letting the dialog close.
					ad.setNegativeButton(R.string.AlertDialog_DVRList_Del_No, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					ad.create().show();
				}

			}
		});
	}

	/**
	 * Walks the adapter's rows (the filtered ones when a search is active), sets each flag, then
	 * updates the button and redraws.
	 */
	public void setAllCheck(boolean check)
	{
		int dvrListCount = listView_DVRList.getAdapter().getCount();

		for (int i = 0; i < dvrListCount; i++)
		{
			DVRListInfo thisDvrListInfo = (DVRListInfo) listView_DVRList.getAdapter().getItem(i);

			thisDvrListInfo.dvrChecked = check;
		}

		setAllCheckWithoutDataChange(check);
	}

	/**
	 * Changes only the button image, the checkedAll flag and the redraw; row flags stay as they
	 * are.
	 */
	public void setAllCheckWithoutDataChange(boolean check)
	{
		if (check)
			imageButton_SelectAll.setBackgroundResource(R.drawable.search_bt6_selector);
		else
			imageButton_SelectAll.setBackgroundResource(R.drawable.search_bt3_selector);
		
		this.checkedAll = check;

		dvrListAdapter.notifyDataSetChanged();
	}

	/**
	 * Counts checked rows among those the adapter shows, so a checked entry hidden by the search
	 * is not counted.
	 */
	public int getSelectedItems()
	{
		int selectedItemCount = 0;

		int dvrListCount = listView_DVRList.getAdapter().getCount();

		for (int i = dvrListCount - 1; i >= 0; i--)
		{
			DVRListInfo thisDvrListInfo = (DVRListInfo) listView_DVRList.getAdapter().getItem(i);

			if (thisDvrListInfo.dvrChecked)
			{
				selectedItemCount += 1;
			}
		}

		return selectedItemCount;
	}	

	private void deleteItems()
	{
		int dvrListCount = listView_DVRList.getAdapter().getCount();

		// Runs backwards over the shown rows; DVRListInfo does not override equals, so remove
		// drops the same instance from the DataManager list.
		for (int i = (dvrListCount - 1); i >= 0; i--)
		{
			DVRListInfo thisDVRListInfo = (DVRListInfo) listView_DVRList.getAdapter().getItem(i);

			if (thisDVRListInfo.dvrChecked)
			{
				DataManager.getInstance().getDvrLists().remove(thisDVRListInfo);
			}
		}
				
		// The new adapter is set before the search text is cleared, so the TextWatcher's empty
		// filter runs on the new adapter.
		setDVRListAdapter();
		editView_DVRSearchBar.setText(null);
		
		// Persists the shortened list.
		dataManager.saveInstanceData(context);

		// Clears every remaining flag and resets the select-all button.
		setAllCheck(false);
		
		dvrListAdapter.notifyDataSetChanged();			
		
		showNoItems();
	}

	public void setDVRListAdapter()
	{
		// Built over DataManager's list; setDelParent routes row touches to this screen's
		// select-all handling.
		dvrListAdapter = new DeleteDVRListAdapter(this, R.layout.dvrlist_dvrinfo, dataManager.getDvrLists());
		dvrListAdapter.setDelParent(this);
		listView_DVRList.setAdapter(dvrListAdapter);
		// A fully transparent cache color hint keeps the list background visible while scrolling.
		listView_DVRList.setCacheColorHint(Color.argb(0, 0, 0, 0));
	}

	private void loadResource()
	{
		listView_DVRList = (ListView) findViewById(R.id.ListView_DVRList_Del);
		editView_DVRSearchBar = (EditText) findViewById(R.id.EditText_DVRList_Del_DVRSearchBar);
		textView_NoItems = (TextView) findViewById(R.id.TextView_DVRList_Del_NoItems);
		imageButton_SelectAll = (ImageButton) findViewById(R.id.ImageButton_DVRList_Del_SelectAll);
		imageButton_Delete = (ImageButton) findViewById(R.id.ImageButton_DVRList_Del_Delete);
		
		// Only the country code of the app configuration's locale is used below.
		Locale _Locale = getApplicationContext().getResources().getConfiguration().locale;

		// Search bar left padding depends on screen width and locale
		if(dataManager.getDeviceWidth() >= 600)
		{
			// Integer division: a width of 800 gives ratio 2, so the padding is 170+60=230 for
			// "KR" and 200+100=300 otherwise; widths from 600 to 699 give ratio 0 and the base
			// values.
			int ratio = (dataManager.getDeviceWidth() / 100) - 6;
			
			if(_Locale.getCountry().equals("KR"))
			{
				int left_padding = 170 + (30 * ratio);
				editView_DVRSearchBar.setPadding(left_padding, 0 , 0, 0);
			}
			else
			{
				int left_padding = 200 + (50 * ratio);
				editView_DVRSearchBar.setPadding(left_padding, 0 , 0, 0);				
			}
		}
		else
		{
			// Below 600 only "KR" gets a fixed left padding of 150; other locales keep the
			// layout's padding.
			if(_Locale.getCountry().equals("KR"))
			{
				editView_DVRSearchBar.setPadding(150, 0 , 0, 0);				
			}		
		}
	}	
	
	private void showNoItems()
	{		
		// isEmpty counts the adapter's current rows, so a search with no matches also shows the
		// label.
		if(dvrListAdapter.isEmpty())
			textView_NoItems.setVisibility(View.VISIBLE);
		else
			textView_NoItems.setVisibility(View.INVISIBLE);
	}
}
