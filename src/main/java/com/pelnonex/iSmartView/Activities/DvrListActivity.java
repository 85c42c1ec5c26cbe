package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.network.Protocol;

import java.util.Locale;

/**
 * First tab: lists saved DVRs with a search filter. Tapping an entry hands it to PlayerActivity
 * through the DataManager and opens the live view.
 */
public class DvrListActivity extends Activity implements ArrayAdapters
{
	private final DataManager dataManager = DataManager.getInstance();

	private ListView listView_DVRList;
	private EditText editView_DVRSearchBar;
	private TextView textView_NoItems;

	private DVRListAdapterBehavior dvrListAdapter;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dvrlist);

		context = this;

		loadResource();
		setDVRListAdapter();
		setListener();
	}

	@Override
	protected void onResume()
	{
		// Rebuilt over the manager's list, so entries added or changed in the other tabs show up.
		setDVRListAdapter();
		// A search still in the bar narrows the new adapter as well.
		if (editView_DVRSearchBar.length() > 0)
			dvrListAdapter.getFilter().filter(editView_DVRSearchBar.getText());
		showNoItems();
		dvrListAdapter.notifyDataSetChanged();

		super.onResume();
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

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filtering runs asynchronously, so the list updates after this call returns.
				dvrListAdapter.getFilter().filter(s);
				dvrListAdapter.notifyDataSetChanged();
			}
		});

		listView_DVRList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				connectDVR((DVRListInfo) parent.getItemAtPosition(position));
			}
		});
	}

	/**
	 * Sets what PlayerActivity reads before it starts; it takes no Intent extras.
	 */
	private void connectDVR(DVRListInfo dvrInfo)
	{
		// A new DVRPC per launch, built as the sockets build theirs: the sockets fill in its
		// state and the P2P relay fallback rewrites its address.
		Protocol.DVRPC thisDVRPC = new Protocol.DVRPC();
		thisDVRPC.getParam().setIpaddr(dvrInfo.getDvrIP());
		thisDVRPC.getParam().setPort(dvrInfo.getDvrPort());
		thisDVRPC.getParam().setUserid(dvrInfo.getDvrUser());
		thisDVRPC.getParam().setPasswd(dvrInfo.getDvrPasswd());
		thisDVRPC.getParam().setTimeout(dvrInfo.getDvrTimeout());
		dataManager.setDvrPC(thisDVRPC);

		// Model 2 uses the vendor SDK. Must be set before the player's layout inflates.
		dataManager.setUseHik(dvrInfo.getDvrModel() == 2);

		// The entry itself, so a PTZ speed change reaches the saved list.
		dataManager.setConnectedDVRName(dvrInfo.getDvrName());
		dataManager.setConnectedDVRInfo(dvrInfo);

		// Player flags persisted from an earlier session would close the player at once or reopen
		// the PTZ panel; the last frames of the previous DVR would be drawn again.
		dataManager.setShutdownPlayerActivity(false);
		dataManager.setIsPause(false);
		dataManager.set_ptz_visible_channel(-1);
		dataManager.set_ptz_zoomtype(-1);
		dataManager.setBeforeDrawInfo(null);
		dataManager.setBeforeMultiDrawInfo(null);
		dataManager.setMultiCamera(false);

		startActivity(new Intent(context, PlayerActivity.class));
	}

	public void setDVRListAdapter()
	{
		dvrListAdapter = new DVRListAdapter(this, R.layout.dvrlist_dvrinfo, dataManager.getDvrLists());
		listView_DVRList.setAdapter(dvrListAdapter);
		listView_DVRList.setCacheColorHint(Color.argb(0, 0, 0, 0));
	}

	private void loadResource()
	{
		listView_DVRList = (ListView) findViewById(R.id.ListView_DVRList);
		editView_DVRSearchBar = (EditText) findViewById(R.id.EditText_DVRSearchBar);
		textView_NoItems = (TextView) findViewById(R.id.TextView_DVRList_NoItems);

		Locale _Locale = getApplicationContext().getResources().getConfiguration().locale;

		// Search bar left padding depends on screen width and locale, as on the other tabs
		if(dataManager.getDeviceWidth() >= 600)
		{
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
			if(_Locale.getCountry().equals("KR"))
			{
				editView_DVRSearchBar.setPadding(150, 0 , 0, 0);
			}
		}
	}

	private void showNoItems()
	{
		if(dvrListAdapter.isEmpty())
			textView_NoItems.setVisibility(View.VISIBLE);
		else
			textView_NoItems.setVisibility(View.INVISIBLE);
	}
}
