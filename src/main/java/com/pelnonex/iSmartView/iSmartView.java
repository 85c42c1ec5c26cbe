/*
 * Serves as the startup screen. It stores the display size, phone number, device ID and landscape
 * flag in the DataManager singleton, then checks for an active network. When a network is found,
 * it stores the connection type, opens MainFrameActivity and finishes itself. When none is found,
 * it shows an alert whose button closes this screen.
 */
package com.pelnonex.iSmartView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnonex.iSmartView.Activities.MainFrameActivity;
import com.pelnonex.iSmartView.Activities.NoTitlePotraitActivity;

import java.util.UUID;

public class iSmartView extends NoTitlePotraitActivity {
	
	private Context context;
	private DataManager dataManager;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.context = this;
		dataManager = DataManager.getInstance(this);

		// init device info.
		Display devDisplay = ( (WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = devDisplay.getOrientation();
				
		dataManager.setDeviceWidth(devDisplay.getWidth());
		dataManager.setDeviceHeight(devDisplay.getHeight());
		dataManager.setPhoneNumber(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
		dataManager.setDeviceID(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		
		// When telephony gives no device ID, a generated UUID is used instead, and the phone
		// number is overwritten with that UUID followed by "1".
		if( dataManager.getDeviceID() == null ){
			String uuid =  generateDeviceId();						
			dataManager.setDeviceID(uuid);			
			dataManager.setPhoneNumber(uuid + "1");
		}
		
		
		// getOrientation returns the rotation. The width and
		// height stored above are for that rotation.
		if( orientation == Surface.ROTATION_270 || orientation == Surface.ROTATION_90 ){
			dataManager.setlandscape_type(true);			
		} else {
			dataManager.setlandscape_type(false);
		}
		
		// networkCheck returns 0 or -1. On -1 the activity stays open behind the no-network alert.
		if(networkCheck() >= 0)
			start();
	}
	
	/**
	 * The UUID halves are the hashCodes of the Android ID and Wi-Fi MAC strings, widened to long.
	 * Because "" + null gives "null", a missing value still hashes. The same inputs always produce
	 * the same ID.
	 */
	private String generateDeviceId() {
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = "" + wifiInf.getMacAddress();
		String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), macAddr.hashCode());
		return deviceUuid.toString();
	}	
	
	private void start(){		
        Intent in=new Intent(this,MainFrameActivity.class);

        startActivity(in);
        // Removes this screen from the back stack, so pressing Back in MainFrameActivity does not
        // return here.
        finish();
	}
	private int networkCheck(){
		int returnValue = -1;
		
		ConnectivityManager cMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo nInfo = null;
        if (cMgr != null) 
        	nInfo = cMgr.getActiveNetworkInfo(); 
        
        if(nInfo == null){
        	AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
        	ab.setMessage(R.string.Network_Alert_None);
        	ab.setPositiveButton(R.string.AlertDialog_PositiveButton_Title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	iSmartView.this.finish();
                }
            });
        	ab.create().show();
        	
        } else{
        	// A mobile connection, matched case-insensitively, only adds a warning toast. The type
        	// is still stored and the method still returns 0.
        	if( nInfo.getTypeName().equalsIgnoreCase("MOBILE") ){
        		Toast.makeText(this.context, R.string.Network_Alert_3G, Toast.LENGTH_LONG).show();        		
        	}
        	
        	dataManager.setConnectionType( nInfo.getTypeName() );
        	
        	returnValue = 0;
        }         	
        
        
        return returnValue;
	}
}
