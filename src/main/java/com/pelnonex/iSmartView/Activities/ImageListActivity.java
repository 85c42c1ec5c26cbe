package com.pelnonex.iSmartView.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;

import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists the files in DCIM/iSmartView on external storage and opens the detail screen when an item
 * is tapped.
 */
public class ImageListActivity extends NoTitlePotraitActivity implements Globals{
	
	//데이터 매니저
	private DataManager dataManager = DataManager.getInstance(); 
	//UI 변수들
	private ListView listView_ImageList;
	private TextView textView_NoItem;
	private EditText editText_ImageSearchBar;
	//Context
	private Context context;
	//Adapter for SearchBar.
	private ArrayAdapters.SavedImageAdapter savedImageAdapter;

	
	//Activity가 최초 실행될 때, 발생
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//xml 연결
		setContentView(R.layout.imagelist);

		//Context 연결
		context = this;
		
		//리소스 로딩함수 Call
		loadResource();
		
		//리스너 설정 함수 Call
		setListener();
		
		//이미지 로딩
		if(savedInstanceState == null){
			loadImages();
		}
		
	}

	//이미지 로딩.
	private void loadImages(){

		// Both lists are rebuilt on every load. The item click appends to the select list without
		// clearing it, so it depends on this reload when the screen comes back.
		dataManager.getSavedImageLists().clear();
		dataManager.getSelectImageLists().clear();
			

		// Without mounted storage nothing is loaded, the lists stay empty and the no-items text
		// shows.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path = path + "/DCIM/iSmartView";
			File dir = new File(path);
			if(dir.exists() == true){
				String[] fileList = dir.list();
				Bitmap image;
				String fileName;
				for(int i=0 ; i<fileList.length ; i++){
					image = BitmapFactory.decodeFile(path + "/" + fileList[i]);
					fileName = fileList[i];
					dataManager.getSavedImageLists().add(new ArrayAdapters.SavedImageInfo(image,fileName));
				}
				
				//이름순으로 정렬
				sort();
			}
		}
		// Set even when nothing was loaded, so the search bar always has a list to filter.
		savedImageAdapter = new ArrayAdapters.SavedImageAdapter(this,R.layout.imagelist_imageinfo, dataManager.getSavedImageLists());
		listView_ImageList.setAdapter(savedImageAdapter);
		// A transparent cache colour hint lets the list background show through while
		// scrolling.
		listView_ImageList.setCacheColorHint(Color.argb(0, 0, 0, 0));
	}

	//사용자 이벤트 리스너 설정
	private void setListener(){
		listView_ImageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// position counts in the list as shown, possibly narrowed by the search. It
				// becomes the index into the select list, so that list must hold the shown items
				// in the same order. With search text, only the files the filtered list shows are
				// copied.
				if(editText_ImageSearchBar.getText().toString().length() > 0){
					for(int i=0 ; i<dataManager.getSavedImageLists().size() ; i++){
						if(savedImageAdapter.getPosition(dataManager.getSavedImageLists().get(i)) > -1){
							ArrayAdapters.SelectImageInfo selectImageInfo = new ArrayAdapters.SelectImageInfo(dataManager.getSavedImageLists().get(i).getImage(),
									dataManager.getSavedImageLists().get(i).getFileName());
							dataManager.getSelectImageLists().add(selectImageInfo);
						}
					}
				}
				else{
					// With an empty search bar every image is copied, in saved order.
					for(int i=0 ; i<dataManager.getSavedImageLists().size() ; i++){
						ArrayAdapters.SelectImageInfo selectImageInfo = new ArrayAdapters.SelectImageInfo(dataManager.getSavedImageLists().get(i).getImage(),
								dataManager.getSavedImageLists().get(i).getFileName());
						dataManager.getSelectImageLists().add(selectImageInfo);
					}
				}
				
				Intent intent = new Intent(context, ImageDetailActivity.class);
				intent.putExtra("ACTIVITY_CUMMUNICATION_SELECTED_IMAGE", position);
				startActivity(intent);
				
				//Searchbar 초기화
				editText_ImageSearchBar.setText(null);
				
			}
		});
		
		editText_ImageSearchBar.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Also runs when the bar is cleared after a click, which brings back the full
				// list.
				savedImageAdapter.getFilter().filter(s);
				savedImageAdapter.notifyDataSetChanged();
			}
		});
		
		
	}
	
	//리소스 초기화
	private void loadResource(){
		// 검색바(상단 EditText 부분)의 padding을 스크린의 크기에 맞게 지정함
		editText_ImageSearchBar = (EditText)findViewById(R.id.EditText_ImageSearchBar);
		textView_NoItem = (TextView)findViewById(R.id.TextView_ImageList_NoItems);
		listView_ImageList = (ListView)findViewById(R.id.ListView_ImageList);
		
		Locale _Locale = getApplicationContext().getResources().getConfiguration().locale;
		
		if(dataManager.getDeviceWidth() >= 600){
			// Example: width 800 gives ratio 2 and a left padding of 230 for KR or 300 otherwise;
			// width 600 gives 170 or 200.
			int ratio = (dataManager.getDeviceWidth() / 100) - 6;
			
			if(_Locale.getCountry().equals("KR")){
				editText_ImageSearchBar.setPadding(170+ratio*30, 0, 0, 0);// left, top, right, bottom
			}
			else{ //EN
				editText_ImageSearchBar.setPadding(200+ratio*50, 0, 0, 0);// left, top, right, bottom
			}
		}
		else{
			// Below 600 only the KR locale changes the padding; other locales keep the layout's
			// padding.
			if(_Locale.getCountry().equals("KR")){
				editText_ImageSearchBar.setPadding(150, 0, 0, 0);// left, top, right, bottom
			}
		}
	}

	
	//Activity 재개 시
	@Override
	protected void onResume() {
	
		// Reloads on every resume so files deleted in the detail screen drop out. showNoItems must
		// come after, since it reads the reloaded list.
		loadImages();
		// A search still in the bar narrows the new adapter as well.
		if (editText_ImageSearchBar.length() > 0)
			savedImageAdapter.getFilter().filter(editText_ImageSearchBar.getText());
		showNoItems();
		super.onResume();
	}
	
	//Activity 종료 시, 발생
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//리스트 아무 항목이 없을 시
	private void showNoItems(){
		if(dataManager.getSavedImageLists().size() == 0 ){
			textView_NoItem.setVisibility(View.VISIBLE);
		}
		else{
			textView_NoItem.setVisibility(View.INVISIBLE);
		}
	}
	
	// 이미지 리스트를 sort해주는 함수. 앞에 새 항목이 들어 올 수 있도록 정렬
	private void sort(){
		//sort
		Comparator<ArrayAdapters.SavedImageInfo> myComparator = new Comparator<ArrayAdapters.SavedImageInfo>()
		{
		    // Compares by the device locale's rules rather than by raw character codes.
		    private final Collator collator = Collator.getInstance();
		    public int compare(ArrayAdapters.SavedImageInfo lhs, ArrayAdapters.SavedImageInfo rhs)
		    {
		    	return collator.compare(lhs.getDateName(), rhs.getDateName());
		    }
		};
		
		Collections.sort(DataManager.getInstance().getSavedImageLists(), myComparator);
		// Reversing the ascending sort gives descending getDateName order, so the greatest name
		// comes first.
		Collections.reverse(DataManager.getInstance().getSavedImageLists());
	}

}
