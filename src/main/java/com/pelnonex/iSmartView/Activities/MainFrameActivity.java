/*
 * Builds a five-tab screen in which each tab hosts its own activity, and registers itself with
 * DataManager. The tab bar height and the content height are sized from the device dimensions.
 * Each tab indicator is a plain View whose background switches between a normal icon and a
 * highlighted icon. Touching an indicator highlights it through setMenuIcon, and setPage switches
 * tab and highlight together. The touch listener returns false, so the TabHost still receives the
 * touch and changes tab.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.R;

public class MainFrameActivity extends TabActivity implements TabHost.TabContentFactory{
	//데이터 매니저
	private DataManager dataManager = DataManager.getInstance();
	
	/**
	 * Assigned in onCreate, so setPage depends on onCreate having run first.
	 */
	private TabHost tabHost;

	//UI 참조
	private View viewMenu1;
	private View viewMenu2;
	private View viewMenu3;
	private View viewMenu4;
	private View viewMenu5;

	
	//External used constants
	public static final int PAGE_DVR_LIST = 0;
	/**
	 * Values 0 to 4 follow the order in which tabs are added in onCreate, so setPage can pass them
	 * straight to setCurrentTab.
	 */
	public static final int PAGE_IMAGE_LIST = 1;
	public static final int PAGE_DVR_ADD = 2;
	public static final int PAGE_DVR_DEL = 3;
	public static final int PAGE_DVR_MOD = 4;
	public static final int PAGE_DVR_MOD_DETAIL = 5;
	
	//mainframe 실행 시, 발생
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView below, or the title bar
		// request cannot take effect.
		super.onCreate(savedInstanceState);
		
		//타이틀바 제거
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Potrait로 고정
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//싱글톤에 현재 Active된 MainFrame을 등록한다.
		dataManager.setMainFrame(this);
		
		//XML설정
		setContentView(R.layout.mainframe);
		
		//해상도에 따라 위젯크기 지정
		LinearLayout tabsContentLayout = (LinearLayout)findViewById(R.id.LinearLayout_MainFrame_Content);
		LinearLayout tabWidgetLayout = (LinearLayout)findViewById(R.id.LinearLayout_MainFrame_Widget);
		tabWidgetLayout.setBackgroundColor(Color.WHITE);

		// TabWidget 부분과 컨텐츠 부분의 길이와 높이 조절
		int satausBarHeight = dataManager.getDeviceWidth() / 13;
		
		// The tab bar is one sixth of the width high: a 480-wide screen gives 80.
		tabWidgetLayout.setLayoutParams(new LinearLayout.LayoutParams(dataManager.getDeviceWidth(),dataManager.getDeviceWidth() / 6));
		// The content gets what is left after the tab bar and a status bar estimate of width / 13.
		// With 480x800 that is 800 - 80 - 36 = 684, since 480 / 13 rounds down to 36.
		tabsContentLayout.setLayoutParams(new LinearLayout.LayoutParams(dataManager.getDeviceWidth(),dataManager.getDeviceHeight() - tabWidgetLayout.getLayoutParams().height - satausBarHeight ));
		
		//탭 설정
		tabHost = getTabHost();

		getTabWidget().setBackgroundResource(R.drawable.bg_down);

		viewMenu1 = new View(this);
        viewMenu1.setBackgroundResource(R.drawable.down_icon5);
        viewMenu1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setMenuIcon(PAGE_DVR_LIST);
				// Returning false leaves the event unconsumed so the tab still switches. The
				// highlight is reapplied on every touch event, not only on release.
				return false;
			}
		});
		Intent intent = new Intent(getApplicationContext(), DvrListActivity.class);
        // Each tab is created from an Intent, so its activity is launched inside the tab content
        // area.
        TabHost.TabSpec spec = tabHost.newTabSpec("DVRList").setIndicator(viewMenu1).setContent(intent);
        tabHost.addTab(spec);
        
		viewMenu2 = new View(this);
	    viewMenu2.setBackgroundResource(R.drawable.down_icon6);
	    viewMenu2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setMenuIcon(PAGE_IMAGE_LIST);
				return false;
			}
		});
		Intent intent2 = new Intent(getApplicationContext(), ImageListActivity.class);
	    spec = tabHost.newTabSpec("ImageList").setIndicator(viewMenu2).setContent(intent2);
	    tabHost.addTab(spec);
	    
	    viewMenu3 = new View(this);
	    viewMenu3.setBackgroundResource(R.drawable.down_icon2);
	    viewMenu3.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setMenuIcon(PAGE_DVR_ADD);
				return false;
			}
		});
		Intent intent3 = new Intent(getApplicationContext(), AddDvrListActivity.class);
	    spec = tabHost.newTabSpec("AddDVRAdd").setIndicator(viewMenu3).setContent(intent3);
	    tabHost.addTab(spec);
	    
	    viewMenu4 = new View(this);
	    viewMenu4.setBackgroundResource(R.drawable.down_icon3);
	    viewMenu4.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setMenuIcon(PAGE_DVR_DEL);
				return false;
			}
		});
		Intent intent4 = new Intent(getApplicationContext(), DelDvrListActivity.class);
	    spec = tabHost.newTabSpec("DelDVR").setIndicator(viewMenu4).setContent(intent4);
	    tabHost.addTab(spec);
	    
	    viewMenu5 = new View(this);
	    viewMenu5.setBackgroundResource(R.drawable.down_icon4);
	    viewMenu5.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setMenuIcon(PAGE_DVR_MOD);
				return false;
			}
		});
		Intent intent5 = new Intent(getApplicationContext(), ModDvrListActivity.class);
	    spec = tabHost.newTabSpec("ModDVR").setIndicator(viewMenu5).setContent(intent5);
	    tabHost.addTab(spec);
	    
	    // Highlights the first tab, since it is the one the TabHost shows after the tabs are
	    // added.
	    setMenuIcon(PAGE_DVR_LIST);


	}
	

	/**
	 * Clearing all five icons first leaves exactly one highlighted; a type with no matching case
	 * leaves all five plain.
	 */
	private void setMenuIcon(int type){
		resetMenuIcon();
		switch(type){
		case PAGE_DVR_LIST:
			viewMenu1.setBackgroundResource(R.drawable.down_icon5c);
			break;
		case PAGE_IMAGE_LIST:
			viewMenu2.setBackgroundResource(R.drawable.down_icon6c);
			break;
		case PAGE_DVR_ADD:
			viewMenu3.setBackgroundResource(R.drawable.down_icon2c);
			break;
		case PAGE_DVR_DEL:
			viewMenu4.setBackgroundResource(R.drawable.down_icon3c);
			break;
		case PAGE_DVR_MOD:
			viewMenu5.setBackgroundResource(R.drawable.down_icon4c);
			break;
		
		}
	}
	
	private void resetMenuIcon(){
		viewMenu1.setBackgroundResource(R.drawable.down_icon5);
		viewMenu2.setBackgroundResource(R.drawable.down_icon6);
		viewMenu3.setBackgroundResource(R.drawable.down_icon2);
		viewMenu4.setBackgroundResource(R.drawable.down_icon3);
		viewMenu5.setBackgroundResource(R.drawable.down_icon4);
	}
	
	//탭 스위치 함수
	public void setPage(int page){
		// Switching tab from code does not go through the touch listeners, so the highlight is
		// updated here by hand.
		tabHost.setCurrentTab(page);
		setMenuIcon(page);
	}
	
	/**
	 * Returns null; every tab added in onCreate uses an Intent as its content, so this factory is
	 * not passed to any TabSpec.
	 */
	public View createTabContent(String tag) {
		return null;
	}
	
	


}
