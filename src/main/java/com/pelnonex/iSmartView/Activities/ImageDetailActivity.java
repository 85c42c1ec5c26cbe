/*
 * Shows one image from the DataManager select list at index selectedImage, which the starting
 * intent supplies. The previous and next buttons move through that list and wrap around at both
 * ends. The delete button asks for confirmation, removes the file under DCIM/iSmartView and its
 * list entry, then shows a neighbouring image or closes the screen when the list is empty.
 * onCreate must call setContentView before loadResource, because loadResource calls findViewById,
 * and both must run before setListener and updateThisImage, which use the view fields.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;

import java.io.File;

public class ImageDetailActivity extends NoTitlePotraitActivity implements Globals{
	//데이터 매니저
	private DataManager dataManager = DataManager.getInstance(); 
	//선택된 이미지
	private int selectedImage;
	//Context
	private Context context;
	//Intent
	private Intent intent;
	//UI 참조
	private ImageView imageView_Image;
	private TextView textView_ImageName;
	private ImageButton imageButton_Back;
	private ImageButton imageButton_Delete;
	private ImageButton imageButton_NaviPrev;
	private ImageButton imageButton_NaviNext;
	
	//Activity 최초 실행시 발생
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Context
		context = this;
		
		//Intent 전신받기
		intent = getIntent();
		// The index defaults to 0 when the extra is missing, and it is used directly as a position
		// in the select list, so that list must already be filled in the order the caller counted.
		selectedImage = intent.getIntExtra("ACTIVITY_CUMMUNICATION_SELECTED_IMAGE", 0);
		
		//XML연결
		setContentView(R.layout.imagedetail);
		
		//리소스 로딩
		loadResource();
		
		//리스너 설정
		setListener();
		
		//최초 실행 시, 선택된 이미지를 보여준다.
		updateThisImage();
		
	}
		
	//해당 이미지 Update
	private void updateThisImage() {
		// The listeners below keep selectedImage between 0 and size - 1 so that this lookup stays
		// in range.
		ArrayAdapters.SelectImageInfo thisImageInfo = dataManager.getSelectImageLists().get(selectedImage);
		imageView_Image.setImageBitmap(thisImageInfo.getImage());
		// replaceAll reads ".jpg" as a regular expression, then each remaining dot becomes a
		// colon: "12.30.45.jpg" becomes "12.30.45", then "12:30:45".
		textView_ImageName.setText(thisImageInfo.getFileName().replaceAll(".jpg", "").replace('.', ':'));
	}

	//리소스 초기화
	private void loadResource(){
		imageView_Image = (ImageView) findViewById(R.id.ImageView_ImageDetail_Image);
		textView_ImageName = (TextView) findViewById(R.id.TextView_ImageDetail_ImageName);
		imageButton_Back = (ImageButton) findViewById(R.id.ImageButton_ImageDetail_Back);
		imageButton_Delete = (ImageButton) findViewById(R.id.ImageButton_ImageDetail_ImageDelete);
		imageButton_NaviPrev = (ImageButton) findViewById(R.id.ImageButton_ImageDetail_Navi_Prev);
		imageButton_NaviNext = (ImageButton) findViewById(R.id.ImageButton_ImageDetail_Navi_Next);

		//사진크기 조정
		float ratio = (float)dataManager.getDeviceWidth()/320f;
		// The height keeps a 320:240 shape at full width: a 480-wide device gives ratio 1.5 and a
		// height of 360.
		float dst_height_f = 240f * ratio;
		int dst_height = (int)dst_height_f;
		LinearLayout.LayoutParams resolution = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,dst_height);
		findViewById(R.id.ImageView_ImageDetail_Image).setLayoutParams(resolution);
		// The 30 pixel top padding is taken from inside the computed height, not added to it.
		findViewById(R.id.ImageView_ImageDetail_Image).setPadding(0, 30, 0, 0);
	}
	
	//리스너 설정
	private void setListener(){
		imageButton_Back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		imageButton_Delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setPositiveButton(R.string.AlertDialog_DVRList_Del_Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String path = Environment.getExternalStorageDirectory().getAbsolutePath();
						path = path + "/DCIM/iSmartView/";
						// The path is built from the current entry's file name before that entry
						// is removed below.
						path = path + dataManager.getSelectImageLists().get(selectedImage).getFileName();
						File deleteFile = new File(path);
						if(deleteFile.exists()){
							deleteFile.delete();
						}
						
						dataManager.getSelectImageLists().remove(selectedImage);
						if(dataManager.getSelectImageLists().isEmpty() == true){
							finish();
						} else{
							// Stepping back shows the previous neighbour: deleting index 2 of 3
							// shows the new index 1. Deleting index 0 gives -1, which is clamped
							// to 0 and shows the item that followed.
							selectedImage = selectedImage - 1;
							if(selectedImage < 0){
								selectedImage = 0;
							}
							updateThisImage();
						}
					}
				});
				
				ab.setNegativeButton(R.string.AlertDialog_DVRList_Del_No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//아무일도 하지않는다.
					}
		        });
								
				ab.setMessage(R.string.AlertDialog_ImageList_Del_Detail);
				AlertDialog alertDialog = ab.create();
				alertDialog.show();
			}
		});
		
		imageButton_NaviNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedImage = selectedImage + 1;
				// Wraps forward: with 4 images, next from index 3 goes to 0.
				if(selectedImage >= dataManager.getSelectImageLists().size()){
					selectedImage = 0;
				}
				updateThisImage();
			}
		});
		
		imageButton_NaviPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedImage = selectedImage - 1;
				if(selectedImage < 0){
					// Wraps backward: with 4 images, previous from index 0 goes to 3.
					selectedImage = dataManager.getSelectImageLists().size() - 1;
				}
				updateThisImage();
			}
		});
	}
}
