/*
 * Provides the form for adding one DVR entry, storing it in the shared DataManager list and saving
 * that list. Tapping the add button runs checkDVRInfo, which validates the fields in a fixed
 * order. Only a valid entry leads to a confirmation dialog, and its Yes button calls
 * doAddDVRListInfo. That method appends the entry, saves, and resets the form through clearData.
 * The model spinner and the toggle share control of the port field: spinner position 2 forces the
 * toggle off and the port to "9000", while a checked toggle disables the port controls and writes
 * "0". onCreate must call loadResource before setListener, because the listeners are attached to
 * the widgets that loadResource finds.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;

public class AddDvrListActivity extends NoTitlePotraitActivity implements Globals {
	/**
	 * Shared singleton whose DVR list is both searched for duplicate names and appended to by this
	 * screen.
	 */
	private DataManager dataManager = DataManager.getInstance();
	
	private EditText editText_DVRName;
	private EditText editText_IP;
	private EditText editText_Port;
	private EditText editText_ID;
	private EditText editText_Password;
	private EditText editText_Timeout;
	private Button button_DefaultPort;
	private Button button_DefaultTimeout;
	private ImageButton imageButton_Add;
	/**
	 * Found in setListener, not in loadResource, so it stays null until setListener has run.
	 */
	private Spinner spinner_Model;
	private ToggleButton toggleButton;
	private ArrayAdapter<CharSequence> model;
	private TextView portText;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvrlist_add);
        loadResource();
        setListener();
         
        editText_Port.setText(DEFAULT_DVR_PORT);
        editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
        toggleButton.setChecked(false);
        spinner_Model.setSelection(0);
        displayP2p(true);
    } 
	
    @Override
     protected void onPause() { 
    	// Resets the form every time the screen is left, whether or not an entry was added, so a
    	// half-typed entry does not survive.
    	clearData();
    	super.onPause();
     }
    
    private void clearData(){
    	
    	editText_DVRName.setText("");
        editText_IP.setText("");
        // The port follows the toggle and the model on screen, as their listeners set it.
        editText_Port.setText(toggleButton.isChecked() ? "0" : spinner_Model.getSelectedItemPosition() == 2 ? "9000" : DEFAULT_DVR_PORT);
        editText_ID.setText("");
        editText_Password.setText("");
        editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
        // Puts the cursor back in the first field, so the next entry starts at the top.
        editText_DVRName.requestFocus();    	
    }
    
    /**
     * With use true, the port label, field and default button are enabled and the port is set to
     * "9091". With use false, all three are disabled and the port is "0". The toggle listener
     * passes !isChecked, so a checked toggle leads to port "0".
     */
    private void displayP2p(boolean use) {
    	portText.setEnabled(use);
    	editText_Port.setEnabled(use);
    	button_DefaultPort.setEnabled(use);
    	if(use)
    		editText_Port.setText("9091");
    	else
    		editText_Port.setText("0");
    	
    	return;
    }
    
    private void setListener() {
    	// Spinner positions are indexes into the arModel resource array, and position 2 is the
    	// only one that any code here treats differently.
    	model = ArrayAdapter.createFromResource(this,R.array.arModel, android.R.layout.simple_spinner_item);
    	model.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_Model = (Spinner)findViewById(R.id.spinner_DVRList_Add_Model);
        spinner_Model.setAdapter(model);
        
        spinner_Model.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The order matters here: displayP2p(true) first writes "9091", and the next line
				// overwrites it with "9000". The toggle is also unchecked and locked, so it cannot
				// disable the port while this model is selected.
				if(position == 2) {
					toggleButton.setChecked(false);
					toggleButton.setEnabled(false);
					displayP2p(true);
					editText_Port.setText("9000");
				} else {
					// The toggle is unlocked, but its checked state is left as is, and so is its port.
					toggleButton.setEnabled(true);
					editText_Port.setText(toggleButton.isChecked() ? "0" : "9091");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        button_DefaultPort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default depends only on the model: position 2 gives "9000" and every other
				// position gives "9091". This button is disabled while the toggle is checked,
				// because displayP2p(false) disables it.
				int selectedModel = spinner_Model.getSelectedItemPosition();
	   			
	   			if( selectedModel == 2 ) {
	   				editText_Port.setText("9000");
				} else {
					editText_Port.setText("9091");
				}
			}
		});
        button_DefaultTimeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText_Timeout.setText(DEFAULT_DVR_TIMEOUT);
			}
		});

       
        imageButton_Add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDVRListInfo(); 
			}
		});
        
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				displayP2p(!isChecked);
			}
		});
        
    }
    
    private void hideKeyboard(){    
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
     }
	
	
	/**
	 * Shows the dialog only when checkDVRInfo returns an entry; otherwise that method has already
	 * shown an error toast. Yes hides the keyboard and then saves. No closes the dialog and leaves
	 * the form untouched.
	 */
	private void addDVRListInfo() {
		// Declared final so the dialog's Yes listener can capture it.
		final ArrayAdapters.DVRListInfo addDVRInfo = checkDVRInfo();
		
		if( addDVRInfo != null ){
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			
			ad.setTitle( R.string.AlertDialog_DVRList_Add_Title);
			ad.setMessage( R.string.AlertDialog_DVRList_Add_Detail );
			ad.setPositiveButton( R.string.AlertDialog_DVRList_Add_Yes , new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {																	
	                	hideKeyboard();
	                	doAddDVRListInfo(addDVRInfo);
	                }
	            });
            ad.setNegativeButton( R.string.AlertDialog_DVRList_Add_No , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {	              
                } });
            
            ad.create().show();
			
            
			
		}
	}

	/**
	 * Checks the fields in this order: trimmed name, duplicate name, IP, port, user ID, timeout.
	 * The first failure shows its toast and returns null. The password may be empty, and no field
	 * is checked for format. For example, a name of "  " trims to "" and gives the name error.
	 */
	private ArrayAdapters.DVRListInfo checkDVRInfo( ) {
		
		ArrayAdapters.DVRListInfo info = null;
		
		String dvrName = editText_DVRName.getText().toString();
		dvrName = dvrName.trim();
		if (dvrName != null && dvrName.length() > 0) {
		
			// check for duplicate.
			if( checkDuplicateDVRName(dvrName) ){
				Toast.makeText(getApplicationContext(), this.getText(R.string.DVRList_Add_Error_Duplicate_DVR_Name), Toast.LENGTH_SHORT).show();
			
			} else {

				String dvrIP = editText_IP.getText().toString();
				if (dvrIP != null && dvrIP.length() > 0) {
					String dvrPort = editText_Port.getText().toString();
					if (dvrPort != null && dvrPort.length() > 0) {
						String dvrUser = editText_ID.getText().toString();
						if (dvrUser != null && dvrUser.length() > 0) {
							String dvrTimeout = editText_Timeout.getText().toString();
							if (dvrTimeout != null && dvrTimeout.length() > 0) {
								String dvrPassword = editText_Password.getText().toString();
								int dvrModel = spinner_Model.getSelectedItemPosition();
								// Only the name is trimmed. The other values are stored exactly as
								// typed, and the model is stored as the spinner position.
								info = new ArrayAdapters.DVRListInfo(dvrName, dvrIP, dvrPort, dvrUser, dvrPassword, dvrTimeout, dvrModel);
										
							} else { /* dvrTimeout */
								Toast.makeText(
										getApplicationContext(),
										this.getText(R.string.DVRList_Add_Error_Timeout),
										Toast.LENGTH_SHORT).show();
							}
						} else { /* dvrUser */
							Toast.makeText(
									getApplicationContext(),
									this.getText(R.string.DVRList_Add_Error_ID),
									Toast.LENGTH_SHORT).show();
						}
						
					} else { /* dvrPort */
						Toast.makeText(getApplicationContext(),
								this.getText(R.string.DVRList_Add_Error_Port),
								Toast.LENGTH_SHORT).show();
					}
				} else { /* dvrIP */
					Toast.makeText(getApplicationContext(),
							this.getText(R.string.DVRList_Add_Error_IP),
							Toast.LENGTH_SHORT).show();
				}
				
			} /* if duplicate*/
			
		} else { /* dvrName */
			Toast.makeText(getApplicationContext(),
					this.getText(R.string.DVRList_Add_Error_Name),
					Toast.LENGTH_SHORT).show();
		}

		return info;
	}
	
	
	/**
	 * Uses exact, case-sensitive equality and stops at the first match, so "Cam" and "cam" can
	 * both be added.
	 */
	private boolean checkDuplicateDVRName( String name ){
		boolean returnValue = false;
		int dvrCount = dataManager.getDvrLists().size();
			
		for(int i = 0; i < dvrCount; i ++){
			if ( name.equals ( dataManager.getDvrLists().get(i).dvrName )){				
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}	
	
	private void doAddDVRListInfo(ArrayAdapters.DVRListInfo info){
		// The entry is added to the shared list before saveInstanceData writes it out. Because
		// clearData then empties the form, entering the same name again is caught by
		// checkDVRInfo's duplicate check.
		dataManager.getDvrLists().add(info);		
		dataManager.saveInstanceData(this);
		this.clearData();
	}
	
	private void loadResource() {
		imageButton_Add = (ImageButton) findViewById(R.id.ImageButton_DVRList_Add);
		editText_DVRName = (EditText) findViewById(R.id.EditText_DVRList_Add_DVRName);
		editText_IP = (EditText) findViewById(R.id.EditText_DVRList_Add_IP);
		editText_Port = (EditText) findViewById(R.id.EditText_DVRList_Add_Port);
		editText_ID = (EditText) findViewById(R.id.EditText_DVRList_Add_ID);
		editText_Password = (EditText) findViewById(R.id.EditText_DVRList_Add_Password);
		editText_Timeout = (EditText) findViewById(R.id.EditText_DVRList_Add_Timeout);
		button_DefaultPort = (Button) findViewById(R.id.Button_DVRList_Add_Port_Default);
		button_DefaultTimeout = (Button) findViewById(R.id.Button_DVRList_Add_Timeout_Default);
		toggleButton = (ToggleButton) findViewById(R.id.Toggle_DVRList_Add_P2p); 
		portText = (TextView) findViewById(R.id.TextView_DVRList_Add_Port);
	}
}
