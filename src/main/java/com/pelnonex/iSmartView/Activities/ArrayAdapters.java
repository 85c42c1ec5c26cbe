/*
 * Holds the data types for recorder entries and image thumbnails, and the ArrayAdapters that turn
 * them into list rows. DVRListAdapterBehavior inflates one shared row layout and fills in the name
 * and checkbox. Each of the three subclasses only makes one more widget visible on top of that.
 * The row checkbox gets two listeners: the touch listener flips the item's dvrChecked flag on
 * press, then on later events redraws the list and syncs the delete screen's select-all button;
 * the checked-change listener redraws the list. Each getView call sets the checkbox from
 * dvrChecked, so that flag, not the widget, holds the selection.
 */
package com.pelnonex.iSmartView.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonex.iSmartView.R;

import java.io.Serializable;
import java.util.ArrayList;

public interface ArrayAdapters
{
	/**
	 * Recorder entry kept in the shared list and written out through Java serialization; toString
	 * returns the name, which ArrayAdapter's default filter and text rendering use.
	 */
	final class DVRListInfo implements Serializable
	{
		public String dvrName;
		public String dvrIP;
		public String dvrPort;
		public String dvrUser;
		public String dvrPassword;
		public String dvrTimeout;
		public int ptzSpeed;
		public int dvrModel;

		/**
		 * Transient, so the delete-screen selection is never stored and reads back as false after
		 * deserialization.
		 */
		public transient boolean dvrChecked;

		/**
		 * Fixed so that stored entries stay readable when the class is recompiled with compatible
		 * fields.
		 */
		private static final long serialVersionUID = 5567880949362643170L;

		public DVRListInfo(String dvrName, String dvrIP, String dvrPort, String dvrUser, String dvrPassword, String dvrTimeout, int dvrModel)
		{
			this.dvrName = dvrName;
			this.dvrIP = dvrIP;
			this.dvrPort = dvrPort;
			this.dvrUser = dvrUser;
			this.dvrPassword = dvrPassword;
			this.dvrTimeout = dvrTimeout;
			// Every new entry starts with PTZ speed 2, since the constructor takes no speed
			// argument.
			this.ptzSpeed = 2;
			this.dvrModel = dvrModel;
		}

		@Override
		public String toString()
		{
			return dvrName;
		}

		public String getDvrName()
		{
			return dvrName;
		}

		public void setDvrName(String dvrName)
		{
			this.dvrName = dvrName;
		}

		public String getDvrIP()
		{
			return dvrIP;
		}

		public void setDvrIP(String dvrIP)
		{
			this.dvrIP = dvrIP;
		}

		public String getDvrPort()
		{
			return dvrPort;
		}

		public void setDvrPort(String dvrPort)
		{
			this.dvrPort = dvrPort;
		}

		public String getDvrUser()
		{
			return dvrUser;
		}

		public void setDvrUser(String dvrUser)
		{
			this.dvrUser = dvrUser;
		}

		public String getDvrPasswd()
		{
			return dvrPassword;
		}

		public void setDvrPasswd(String dvrPasswd)
		{
			this.dvrPassword = dvrPasswd;
		}

		public int getPtzSpeed()
		{
			return ptzSpeed;
		}

		public void setPtzSpeed(int ptzSpeed)
		{
			this.ptzSpeed = ptzSpeed;
		}

		public String getDvrTimeout()
		{
			return dvrTimeout;
		}

		public void setDvrTimeout(String dvrTimeout)
		{
			this.dvrTimeout = dvrTimeout;
		}

		public int getDvrModel()
		{
			return dvrModel;
		}
		
		public void setDvrModel(int model)
		{			
			this.dvrModel = model;
		}
	}

	/**
	 * Pairs a bitmap with its file name; toString gives the file name.
	 */
	final class SelectImageInfo
	{
		private Bitmap image;
		private String fileName;

		public SelectImageInfo(Bitmap image, String fileName)
		{
			this.image = image;
			this.fileName = fileName;
		}

		@Override
		public String toString()
		{
			return fileName;
		}

		public Bitmap getImage()
		{
			return image;
		}

		public void setImage(Bitmap image)
		{
			this.image = image;
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}
	}

	/**
	 * Like SelectImageInfo, but also keeps a date string cut out of the file name when it is
	 * built.
	 */
	final class SavedImageInfo
	{
		private Bitmap image;
		private String fileName;
		private String dateName;

		public SavedImageInfo(Bitmap image, String fileName)
		{
			this.image = image;
			this.fileName = fileName;
			// Takes the text after the first comma, splits it on spaces and joins the third and
			// fourth pieces; for "A, C01 10.20 x.jpg" the piece " C01 10.20 x.jpg" splits into "",
			// "C01", "10.20", "x.jpg", so dateName is "10.20,x.jpg". A name with no comma or too
			// few spaces throws ArrayIndexOutOfBoundsException here.
			String[] msg = fileName.split(",")[1].split(" ");
			dateName = msg[2] + "," + msg[3];
		}

		@Override
		public String toString()
		{
			return fileName;
		}

		public Bitmap getImage()
		{
			return image;
		}

		public void setImage(Bitmap image)
		{
			this.image = image;
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public String getDateName()
		{
			return dateName;
		}

		public void setDateName(String dateName)
		{
			this.dateName = dateName;
		}
	}

	/**
	 * Renders each saved image as a thumbnail with two text lines taken from its file name.
	 */
	public final class SavedImageAdapter extends ArrayAdapter<SavedImageInfo>
	{
		private final String CLASS_NAME = "SavedImageAdapter.class";
		private Context context;

		public SavedImageAdapter(Context context, int textViewResourceId, ArrayList<SavedImageInfo> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			// Reuses the recycled row when the ListView passes one, inflating a fresh
			// imagelist_imageinfo row only otherwise.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.imagelist_imageinfo, null);
			}

			SavedImageInfo thisImageInfo = super.getItem(position);

			ImageView imageView;
			TextView textView;

			imageView = (ImageView) v.findViewById(R.id.ImageView_ImageInfo_Image);
			// A missing view is only logged, and the row is returned without the later fields set.
			if ((imageView == null))
			{
				Log.e(CLASS_NAME, "Can't find ImageView_ImageInfo_Image");
			} else
			{
				imageView.setImageBitmap(thisImageInfo.getImage());

				textView = (TextView) v.findViewById(R.id.TextView_ImageInfo_CameraName);
				if (textView == null)
				{
					Log.e(CLASS_NAME, "Cant find TextView_ImageInfo_CameraName");
				} else
				{
					String fileName = thisImageInfo.getFileName();

					// Split the file name into the camera part and the time part
					int divideFlag = fileName.indexOf(", C");

					// The camera text runs five characters past the start of ", C", which is ", C"
					// plus two more characters; for "A, C01 10.20.jpg" divideFlag is 1 and the
					// text is "A, C01". If ", C" is absent, divideFlag is -1 and the first four
					// characters are shown.
					textView.setText(fileName.substring(0, (divideFlag + 5)));

					textView = (TextView) v.findViewById(R.id.TextView_ImageInfo_Time);

					if (textView == null)
					{
						Log.e(CLASS_NAME, "Cant find TextView_ImageInfo_Time");
					} else
					{
						// The rest of the name becomes the time: replaceAll takes a regex, so
						// ".jpg" drops any character followed by "jpg", then the remaining dots
						// become colons; " 10.20.jpg" shows as " 10:20".
						textView.setText((fileName.substring(divideFlag + 5, fileName.length())).replaceAll(".jpg", "").replace('.', ':'));
					}
				}
			}

			return v;
		}
	}

	/**
	 * Touch handler for one checkbox in the recorder list.
	 */
	class OnDelDVRListTouchListener implements View.OnTouchListener
	{
		private DVRListAdapterBehavior parent = null;

		/**
		 * Stays null unless the adapter was given the delete screen, and then the button sync
		 * below is skipped.
		 */
		private DelDvrListActivity delParent = null;

		private DVRListInfo thisDVRListInfo;

		private int position;

		public OnDelDVRListTouchListener(DelDvrListActivity delParent, DVRListAdapterBehavior parent, DVRListInfo dvrInfo, int position)
		{
			this.parent = parent;
			this.thisDVRListInfo = dvrInfo;
			this.delParent = delParent;
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// A press toggles the flag of the item fetched again by position from the adapter,
			// replacing the entry passed to the constructor; with a filter active the position
			// counts filtered rows.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				thisDVRListInfo = parent.getItem(position);

				boolean isChecked;

				if (thisDVRListInfo.dvrChecked)
					isChecked = false;
				else
					isChecked = true;

				thisDVRListInfo.dvrChecked = isChecked;
			} else
			{				
				parent.notifyDataSetChanged();				

				if (delParent != null)
				{
					// When every row is selected, setAllCheck(true) marks them all and shows the
					// button as selected; otherwise only the button state is cleared and each
					// row's flag stays as it is.
					if(delParent.getSelectedItems() >= parent.getCount())
						delParent.setAllCheck(true);
					else
						delParent.setAllCheckWithoutDataChange(false);					
				}
			}
				
			// Returning false lets the CheckBox still handle the touch itself, so its own checked
			// state flips and the change listener fires.
			return false;
		}
	}

	/**
	 * Redraws the list whenever a checkbox changes, so getView resets each box from the dvrChecked
	 * flags.
	 */
	class OnDelDVRListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		private DVRListAdapterBehavior parent;

		private DVRListInfo thisDVRListInfo;
		private int position;

		public OnDelDVRListCheckedChangeListener(DVRListAdapterBehavior parent, DVRListInfo dvrInfo, int position)
		{
			this.parent = parent;
			this.thisDVRListInfo = dvrInfo;
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			parent.notifyDataSetChanged();
		}
	}

	/**
	 * Base adapter for recorder rows; the subclasses share the dvrlist_dvrinfo row and differ only
	 * in which extra widget they show.
	 */
	class DVRListAdapterBehavior extends ArrayAdapter<DVRListInfo>
	{
		private final String CLASS_NAME = "DVRListAdapterBehavior.class";

		private ArrayList<DVRListInfo> thisArrayList;

		private Context context;

		private DelDvrListActivity delParent;

		/**
		 * Item of the most recent getView call, returned by getThisDVRListInfo.
		 */
		private DVRListInfo thisDVRListInfo;

		public DVRListAdapterBehavior(Context context, int textViewResourceId, ArrayList<DVRListInfo> objects)
		{
			super(context, textViewResourceId, objects);

			thisArrayList = objects;

			this.context = context;
		}

		/**
		 * Reuses the recycled row when given, inflating a new one only when it is null.
		 */
		private View getInflaterView(View v)
		{
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dvrlist_dvrinfo, null);
			}
			return v;
		}

		/**
		 * Must be called before rows are drawn for touches to reach the delete screen's select-all
		 * handling; listeners built earlier keep a null screen.
		 */
		public void setDelParent(DelDvrListActivity parent)
		{
			this.delParent = parent;
		}

		protected DVRListInfo getThisDVRListInfo()
		{
			return thisDVRListInfo;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = getInflaterView(convertView);

			thisDVRListInfo = getItem(position);

			TextView dvrinfo = (TextView) v.findViewById(R.id.TextView_DVRInfo_Name);
			if ((dvrinfo == null))
			{
				Log.e(CLASS_NAME, "Can't find TextView_DVRInfo_Name!!");
			} else
			{
				dvrinfo.setText(thisDVRListInfo.getDvrName());

				CheckBox checkBox_DVRDelChecked = (CheckBox) v.findViewById(R.id.check);
				if ((checkBox_DVRDelChecked == null))
				{
					Log.e(CLASS_NAME, "Can't find CheckBox!!");
				} else
				{
					// Box state comes from the item flag rather than from the recycled view, and
					// fresh listeners replace those bound to the item the view showed before, so a
					// reused row toggles its current entry.
					checkBox_DVRDelChecked.setChecked(thisDVRListInfo.dvrChecked);
					checkBox_DVRDelChecked.setOnTouchListener((new OnDelDVRListTouchListener(delParent, this, thisDVRListInfo, position)));
					checkBox_DVRDelChecked.setOnCheckedChangeListener((new OnDelDVRListCheckedChangeListener(this, thisDVRListInfo, position)));
				}
			}

			return v;
		}
	}

	/**
	 * Delete-screen variant that shows the row checkbox.
	 */
	final class DeleteDVRListAdapter extends DVRListAdapterBehavior
	{
		private final String CLASS_NAME = "DeleteDVRListAdapter.class";

		/**
		 * Holds the checkbox of the last row drawn.
		 */
		private CheckBox checkBox = null;

		public DeleteDVRListAdapter(Context context, int textViewResourceId, ArrayList<DVRListInfo> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			checkBox = (CheckBox) v.findViewById(R.id.check);
			if ((checkBox == null))
			{
				Log.e(CLASS_NAME, "Can't find CheckBox_DVRInfo_Check!!");
			} else
			{
				checkBox.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

	/**
	 * Plain list variant that shows the connect button.
	 */
	final class DVRListAdapter extends DVRListAdapterBehavior
	{
		private final String CLASS_NAME = "DVRListAdapter.class";

		public DVRListAdapter(Context context, int textViewResourceId, ArrayList<DVRListInfo> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			ImageButton imageButton_ConnectIcon = (ImageButton) v.findViewById(R.id.ImageButton_DVRInfo_ConnectIcon);

			if ((imageButton_ConnectIcon == null))
			{
				Log.e(CLASS_NAME, "Can't find ImageButton_ConnectIcon!!");
			} else
			{
				// Kept unfocusable so the button does not take focus from the row, leaving row
				// clicks to the ListView.
				imageButton_ConnectIcon.setFocusable(false);
				imageButton_ConnectIcon.setVisibility(View.VISIBLE);
			}
			return v;
		}
	}

	/**
	 * Edit variant that shows the modify button.
	 */
	final class ModiryDVRListAdapter extends DVRListAdapterBehavior
	{
		private final String CLASS_NAME = "ModifyDVRListAdapter.class";

		public ModiryDVRListAdapter(Context context, int textViewResourceId, ArrayList<DVRListInfo> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			ImageButton modifyButton = (ImageButton) v.findViewById(R.id.ImageButton_DVRInfo_Modify);
			if ((modifyButton == null))
			{
				Log.e(CLASS_NAME, "Can't find ImageButton_DVRInfo_Modify!!");
			} else
			{
				// Unfocusable for the same reason as the connect button, so row clicks still reach
				// the ListView.
				modifyButton.setFocusable(false);
				modifyButton.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

	final static int DVR_LIST_TYPE_NORMAL = 0;
	final static int DVR_LIST_TYPE_DEL = 1;
	final static int DVR_LIST_TYPE_MODIFY = 2;
}
