/*
 * Lists saved DVR entries from DataManager, filters them as the user types in the search bar, and
 * opens an edit dialog for a tapped entry. onCreate finds the views, builds the adapter and wires
 * the listeners. onResume rebuilds the adapter from the current DataManager list, reapplies any
 * search text and shows or hides the empty-list label. The inner dialog wrapper fills its fields
 * from the tapped DVRListInfo and, on confirm, writes them back into that same object, after which
 * the activity calls saveInstanceData and refreshes the list. The activity field first_load is
 * shared with the wrapper so the spinner's first selection event keeps the stored port.
 */
package com.pelnonex.iSmartView.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;

import java.util.Locale;

public class ModDvrListActivity extends Activity implements ArrayAdapters {
	private final String CLASS_NAME = "ModDvrActivity.class";
	
	private final DataManager dataManager = DataManager.getInstance();
	private Context context;
	
	private ListView listView_DVRList;
	private ArrayAdapters.DVRListAdapterBehavior dvrListAdapter;
	private EditText editView_DVRSearchBar;
	private TextView textView_NoItems;
	
	/**
	 * Set by loadData just before it selects the stored model; the spinner listener clears it on
	 * the first event, so only later model changes overwrite the port with a default.
	 */
	private boolean first_load;
	
	/**
	 * Written into the dialog's port field: the TVI port when model position 2 is chosen, the DVR
	 * port otherwise and whenever displayP2p enables the port controls.
	 */
	public final static String DEFAULT_DVR_PORT 	= "9091";
	public final static String DEFAULT_TVI_PORT 	= "9000";
	
	/**
	 * Written when the stored timeout is missing, empty or not above zero, and by the timeout
	 * default button.
	 */
	public final static String DEFAULT_DVR_TIMEOUT 	= "10";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.moddvrlist);
		
		loadResource();
		setDVRListAdapter();
		setListener();
	}
	
	@Override
	protected void onResume() {
		// Rebuilt on every resume so the list reflects the current DataManager list; the new
		// adapter starts unfiltered.
		setDVRListAdapter();
		// A search still in the bar narrows the new adapter as well.
		if (editView_DVRSearchBar.length() > 0)
			dvrListAdapter.getFilter().filter(editView_DVRSearchBar.getText());
		showNoItems();
		dvrListAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	private void loadResource() {
		listView_DVRList 		 = (ListView) findViewById(R.id.ListView_DVRModList);
		editView_DVRSearchBar 	 = (EditText) findViewById(R.id.EditText_DVRModSearchBar);
		textView_NoItems		 = (TextView) findViewById(R.id.TextView_DVRModList_NoItems);
		
		Locale locale = getApplicationContext().getResources().getConfiguration().locale;

		// Widths of at least 600 get a left pad that grows one step per full 100 above 600: width
		// 800 gives ratio 2, so 230 for a KR locale (170 + 30*2) or 300 otherwise (200 + 50*2).
		// Narrower screens are padded only for KR.
		if (dataManager.getDeviceWidth() >= 600) {
			int ratio = (dataManager.getDeviceWidth() / 100) - 6;

			if (locale.getCountry().equals("KR")) {
				int left_padding = 170 + (30 * ratio);
				editView_DVRSearchBar.setPadding(left_padding, 0, 0, 0);
			} else {
				int left_padding = 200 + (50 * ratio);
				editView_DVRSearchBar.setPadding(left_padding, 0, 0, 0);
			}
		} else {
			if (locale.getCountry().equals("KR")) {
				editView_DVRSearchBar.setPadding(150, 0, 0, 0);
			}
		}
	}
	
	public void setDVRListAdapter() {
		dvrListAdapter = new ModiryDVRListAdapter(this, R.layout.dvrlist_dvrinfo, 
				dataManager.getDvrLists());
		listView_DVRList.setAdapter(dvrListAdapter);
		// A transparent cache color hint keeps the list from drawing an opaque color behind its
		// rows while scrolling.
		listView_DVRList.setCacheColorHint(Color.argb(0, 0, 0, 0));
	}
	
	protected void setListener() {
		editView_DVRSearchBar.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On the first press, a search bar whose input type is TYPE_NULL is switched to
				// plain text input; returning false lets the EditText still handle the touch
				// itself, so it gains focus as usual.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(editView_DVRSearchBar.getInputType() == InputType.TYPE_NULL) {
						editView_DVRSearchBar.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}
				return false;
			}
		});
		
		editView_DVRSearchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change filters the adapter by the whole current text; Android filtering
				// runs asynchronously, so the rows update once the filter publishes its results.
				dvrListAdapter.getFilter().filter(s);
				dvrListAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		listView_DVRList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A new wrapper, and so a freshly inflated dialog layout, is made for each tap; it
				// holds the tapped DVRListInfo and edits that object directly.
				final ModDialogViewWrapper modDialogViewWrapper = new ModDialogViewWrapper((DVRListInfo) parent.getItemAtPosition(position));
				
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.AlertDialog_DVRList_Mod_Title);
				ab.setView(modDialogViewWrapper.getView());
				
				ab.setPositiveButton(R.string.AlertDialog_DVRList_Mod_Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// saveData writes the fields into the entry unless the new name clashes
						// with another entry, in which case it only shows a toast; the save and
						// refresh below still run, and the dialog closes either way.
						modDialogViewWrapper.saveData();
						modDialogViewWrapper.hideKeyboard();
						dataManager.saveInstanceData(context); // 데이터 바로 Save
						refreshList(); // 데이터 업데이트
					}
				});
				
				ab.setNegativeButton(R.string.AlertDialog_DVRList_Mod_No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						modDialogViewWrapper.hideKeyboard();
						dialog.dismiss();
					}
				});

				
				ab.create().show();
			}
		});
	}

	
	
	private void showNoItems() {
		// INVISIBLE rather than GONE keeps the label's layout space while the list has entries.
		if(dvrListAdapter.isEmpty()) {
			textView_NoItems.setVisibility(View.VISIBLE);
		} else {
			textView_NoItems.setVisibility(View.INVISIBLE);
		}
	}
	
	public void refreshList() {
		// Only notifies the current adapter; it neither rebuilds it from DataManager nor updates
		// the empty-list label.
		dvrListAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Owns one edit-dialog layout for a single DVR entry. The constructor order matters: views are
	 * found first, listeners and the model spinner are set up next, and loadData runs last because
	 * it uses the spinner and its setChecked calls fire the toggle listener already in place.
	 */
	private final class ModDialogViewWrapper {
		/**
		 * Inflated without a parent when the wrapper is constructed, before the constructor body
		 * runs, so loadResources can find its children.
		 */
		private View view = getLayoutInflater().inflate(R.layout.dvrlist_mod_dialog, null);
		
		// DVRListInfo.java 참고하여 dvr 추가에 필요한 화면 요소들 존재..
		private EditText editText_dvrName;
		private EditText editText_IP;
		private EditText editText_Port;
		private EditText editText_ID;
		private EditText editText_Password;
		private EditText editText_Timeout;
		private TextView portText;
		private Button button_defaultPort;
		private Button button_defaultTimeout;
		private Spinner spinner_Model;
		private ToggleButton toggleButton;
		
		private ArrayAdapter<CharSequence> model;
		
		// 현재 선택된 dvrlist_mod_dialog 와 연결된 DvrListInfo  
		private ArrayAdapters.DVRListInfo thisDVRListInfo;
		
		public ModDialogViewWrapper(DVRListInfo dvrInfo) {
			thisDVRListInfo = dvrInfo;
			loadResources();
			setListener();
			loadData();
		}

		private void loadResources() {
			editText_dvrName = (EditText) view.findViewById(R.id.EditText_DVRList_Mod_DVRName);
			editText_IP 	 = (EditText) view.findViewById(R.id.EditText_DVRList_Mod_IP);
			editText_Port 	 = (EditText) view.findViewById(R.id.EditText_DVRList_Mod_Port);
			editText_ID 	 = (EditText) view.findViewById(R.id.EditText_DVRList_Mod_ID);
			editText_Password= (EditText) view.findViewById(R.id.EditText_DVRList_Mod_Password);
			editText_Timeout = (EditText) view.findViewById(R.id.EditText_DVRList_Mod_Timeout);
			button_defaultPort = (Button) view.findViewById(R.id.Button_DVRList_Mod_Port_Default);
			button_defaultTimeout = (Button) view.findViewById(R.id.Button_DVRList_Mod_Timeout_Default);
			toggleButton = (ToggleButton) view.findViewById(R.id.Toggle_DVRList_Mod_P2p);
			portText = (TextView) view.findViewById(R.id.TextView_DVRList_Mod_Port);
		}
		
		private void setListener() {
			model = ArrayAdapter.createFromResource(context,
					R.array.arModel, android.R.layout.simple_spinner_item);
			model.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_Model = (Spinner) view.findViewById(R.id.spinner_DVRList_Mod_Model);
			spinner_Model.setAdapter(model);
			
			spinner_Model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first event after loadData follows setSelection of the stored model:
					// position 2 disables the P2P toggle and re-enables the port controls through
					// displayHik without touching the loaded port. Later events also reset the
					// port: position 2 calls displayP2p(true), which writes the DVR default, then
					// replaces it with the TVI default; any other position writes the DVR default.
					if(first_load) {
						first_load = false;
						if(position == 2) {
							toggleButton.setChecked(false);
							toggleButton.setEnabled(false);
							displayHik(true);
						} else {
							toggleButton.setEnabled(true);
						}
					} else {
						if(position == 2) {
							toggleButton.setChecked(false);
							toggleButton.setEnabled(false);
							displayP2p(true);
							editText_Port.setText(DEFAULT_TVI_PORT);
						} else {
							toggleButton.setEnabled(true);
							editText_Port.setText(DEFAULT_DVR_PORT);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
			
			button_defaultPort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(spinner_Model.getSelectedItemPosition() == 2) {
						editText_Port.setText(DEFAULT_TVI_PORT);
					} else {
						editText_Port.setText(DEFAULT_DVR_PORT);
					}
				}
			});
			
			// 공장옵션, 타임아웃 시간 기본값 "10초"
			button_defaultTimeout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
				}
			});
			
			// Checked means P2P is on, so the port controls are disabled and the port set to "0";
			// unchecked re-enables them with the DVR default port. Programmatic setChecked calls
			// that change the state fire this too.
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					displayP2p(!isChecked);
				}
			});
		}
		
		/**
		 * Enables or disables the port label, field and default button together, and unlike
		 * displayHik also overwrites the port text: the DVR default when enabled, "0" when
		 * disabled.
		 */
		private void displayP2p(boolean use) {
			portText.setEnabled(use);
			editText_Port.setEnabled(use);
			button_defaultPort.setEnabled(use);

			if (use)
				editText_Port.setText(DEFAULT_DVR_PORT);
			else
				editText_Port.setText("0");
		}
		
		/**
		 * Changes only the enabled state of the port controls and leaves the port text as it is.
		 */
		private void displayHik(boolean use) {
			portText.setEnabled(use);
			editText_Port.setEnabled(use);
			button_defaultPort.setEnabled(use);
		}
		
		private void loadData() {
			// spinner_Model 에 setOnItemSelectedListener(리스너)에서 해당 이벤트에 대한 처리하도록 변수 설정.
			first_load = true; 
			editText_dvrName.setText(thisDVRListInfo.getDvrName());
			editText_IP.setText(thisDVRListInfo.getDvrIP());
			
			// port 값이 0 이면 p2p pushtoggle의 값이 on 상태이며 사용자는 p2p 부분을 수정할 수 없다.
			if(thisDVRListInfo.getDvrPort().length() > 0 && Integer.parseInt(thisDVRListInfo.getDvrPort()) == 0) {
				toggleButton.setChecked(true);
				displayP2p(false);
			} else { 
				toggleButton.setChecked(false); 
				displayP2p(true);
			}

			// Written after displayP2p, which sets a default or "0", so the stored port text is
			// what the field shows at this point.
			editText_Port.setText(thisDVRListInfo.getDvrPort());
			editText_ID.setText(thisDVRListInfo.getDvrUser());
			editText_Password.setText(thisDVRListInfo.getDvrPasswd());
			
			// timeout 값이 없를 때(null, or cleared and saved empty)
			if(thisDVRListInfo.getDvrTimeout()== null || thisDVRListInfo.getDvrTimeout().length() == 0) {
				editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
			} else {
				// timeout 값이 있지만 그 값이 0 이하일 경우.
				int timeOut = Integer.parseInt(thisDVRListInfo.getDvrTimeout());
				// Example: a stored "-5" shows "10" and a stored "30" shows "30"; a non-numeric
				// timeout makes parseInt throw.
				if(timeOut <= 0){
					editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
				}else{
					// timeout 값이 있을 때
					editText_Timeout.setText(thisDVRListInfo.getDvrTimeout());
				}
			}
			
			// For model 2 the toggle is forced off, which fires displayP2p(true) if it was on, and
			// the port controls are disabled; the spinner's first selection event then enables
			// them again.
			if (thisDVRListInfo.getDvrModel() == 2) {
				toggleButton.setChecked(false);
				displayHik(false);
			}
			
			// The selection event that follows still sees first_load as true; the stored model
			// must be a valid index into the arModel array.
			spinner_Model.setSelection(thisDVRListInfo.getDvrModel());
		}
		
		public void hideKeyboard() {
			InputMethodManager inputManager = (InputMethodManager) 
					getSystemService(Context.INPUT_METHOD_SERVICE);
			// Each field's window token is passed so the soft keyboard is hidden whichever field
			// opened it; HIDE_NOT_ALWAYS leaves it up if it was forced open.
			inputManager.hideSoftInputFromWindow(editText_dvrName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			inputManager.hideSoftInputFromWindow(editText_IP.getWindowToken(), 	InputMethodManager.HIDE_NOT_ALWAYS);
			inputManager.hideSoftInputFromWindow(editText_Port.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			inputManager.hideSoftInputFromWindow(editText_ID.getWindowToken(), 	InputMethodManager.HIDE_NOT_ALWAYS);
			inputManager.hideSoftInputFromWindow(editText_Password.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			inputManager.hideSoftInputFromWindow(editText_Timeout.getWindowToken(), 	InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		public void saveData() {
			if(checkDuplicateDVRName(editText_dvrName.getText().toString())) {
				Toast.makeText(getApplicationContext(), 
						getText(R.string.DVRList_Add_Error_Duplicate_DVR_Name), 
						Toast.LENGTH_SHORT).show();
			} else {
				thisDVRListInfo.setDvrName(editText_dvrName.getText().toString());
				thisDVRListInfo.setDvrIP(editText_IP.getText().toString());
				thisDVRListInfo.setDvrPort(editText_Port.getText().toString());
				thisDVRListInfo.setDvrUser(editText_ID.getText().toString());
				thisDVRListInfo.setDvrPasswd(editText_Password.getText().toString());
				thisDVRListInfo.setDvrTimeout(editText_Timeout.getText().toString());
				// The model is stored as the spinner position, the same index loadData later
				// passes to setSelection.
				thisDVRListInfo.setDvrModel(spinner_Model.getSelectedItemPosition());
			}
		}
		
		public View getView() {
			return view;
		}

		/**
		 * Keeping the entry's own current name is never a clash; any other name is compared
		 * case-sensitively with dvrName of every entry in DataManager's list. Example: renaming
		 * "Shop" to "Home" while another entry is named "Home" returns true.
		 */
		private boolean checkDuplicateDVRName(String name) {
			int dvrCount = dataManager.getDvrLists().size();
			if(thisDVRListInfo.getDvrName().equals(name)) {
				return false;
			} else {
				for(int i=0; i<dvrCount; i++) {
					if(name.equals(dataManager.getDvrLists().get(i).dvrName)) {
						return true;
					}
				}
				return false;
			}
		}
	}
}
