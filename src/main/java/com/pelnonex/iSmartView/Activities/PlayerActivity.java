/*
 * Plays live recorder video over one of three transports fixed at start: the hikvision socket, a
 * P2P socket, or a manager/stream socket pair. The user can switch channels, view a 2x2 grid of
 * four channels, send pan/tilt/zoom commands, digitally zoom the single view and save snapshots.
 * onCreate picks a layout by rotation, then initPlayer shows a dialog while a connect thread posts
 * progress codes to connectionHandler. Its DO_PLAY case loads cameraInfos and opens channel 0.
 * changeChannel tells the socket what to stream, arms no-video timers and redraws the controls,
 * with playback state kept in the DataManager singleton.
 */
package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.DataManagerStructure;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.HikSocket;
import com.pelnonex.iSmartView.network.ManagerSocket;
import com.pelnonex.iSmartView.network.P2pSocket;
import com.pelnonex.iSmartView.network.Protocol;
import com.pelnonex.iSmartView.network.StreamSocket;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Globals and Protocol so their constants (PTZ_CONTROL_TYPE_*, PTZ_Action_*) and types
 * such as CH_STAT and DVRPC are used unqualified. Deprecation warnings are suppressed for the
 * older platform calls used here, such as Display.getOrientation, Display.getWidth, FILL_PARENT,
 * FULL_WAKE_LOCK and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity implements Globals, Protocol {

   private final String CLASS_NAME = "PlayerActivity.class";

   /**
    * Same string as ConnectivityManager.CONNECTIVITY_ACTION. The receiver registered in onCreate
    * filters on it and closes the player when the network drops or its type changes.
    */
   private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

   /**
    * Values of Message.arg1 that the connect threads post to connectionHandler. A successful
    * direct connection posts CONNECTED, GET_CAMERA_INFO and DO_PLAY in that order; FAIL and
    * NOT_SUPPORT end the activity after a toast.
    */
   private final int CONNECTION_RESULT_CONNECTED = 1;
   private final int CONNECTION_RESULT_GET_CAMERA_INFO = 2;
   private final int CONNECTION_RESULT_READY = 3;
   private final int CONNECTION_RESULT_DO_PLAY = 4;
   private final int CONNECTION_RESULT_FAIL = 99;
   private final int CONNECTION_RESULT_NOT_SUPPORT = 100;

   /**
    * arg1 code posted by connectp2p just before it switches to a direct TCP connection; the
    * handler toasts the address and port taken from the P2P socket.
    */
   private final int DEBUG1 = 1001;

   /**
    * Shared singleton holding the sockets, play channel, grid flag, no-video flags and zoom
    * rectangle; most methods read and write it instead of keeping their own copies.
    */
   private DataManager dataManager = DataManager.getInstance();
   private Context context;

   /**
    * True while the digital zoom rectangle differs from the full frame. While set, single-view
    * one-finger touches pan the zoomed picture instead of being read as channel swipes:
    * ACTION_DOWN does not record x and ACTION_UP skips the swipe test.
    */
   private boolean is_zoom;
   /**
    * -1 means no zoom action is selected.
    * 0: ZOOM, 1: IRIS, 2: FOCUS, 3: speed.
    */
   private int zoomType = PTZ_CONTROL_TYPE_NONE;
   // 4: preset 5: tour 6: channel
   private int presetType = PTZ_CONTROL_TYPE_CHANNEL;

   /**
    * Used in onCreate and in the receiver to read the active network; a null active network means
    * there is no connection.
    */
   private ConnectivityManager cm;
   private BroadcastReceiver receiver;

   /**
    * Non-cancelable progress dialog created in initPlayer. The connect threads dismiss it before
    * posting DO_PLAY, and the handler's READY, FAIL and NOT_SUPPORT cases dismiss it too.
    */
   private ProgressDialog connectDialog;

   /**
    * surfaceView shows the single view and, on the hikvision path, grid slot 0; surfaceView1 to
    * surfaceView3 are slots 1 to 3. Each screenguider is the LinearLayout holding the matching
    * surface, placed by margins inside a FrameLayout.
    */
   private PlayerSurfaceView surfaceView;
   private PlayerSurfaceView surfaceView1;
   private PlayerSurfaceView surfaceView2;
   private PlayerSurfaceView surfaceView3;
   private LinearLayout screenguider;
   private LinearLayout screenguider1;
   private LinearLayout screenguider2;
   private LinearLayout screenguider3;

   private LinearLayout linearLayout_PlayerOptionSpeed;
   private LinearLayout linearLayout_PlayerOptionZoom;
   private FrameLayout frameLayout_PlayerPTZGuider;
   private ImageButton ptzMenu_Channel;
   private ImageButton ptzMenu_Multi;
   private ImageButton ptzMenu_PTZ;
   private ImageButton ptzMenu_Preset;
   private ImageButton ptzMenu_Zoom;
   private ImageButton ptzMenu_Save;
   private ImageButton backButton;
   private ImageButton channelControl_Prev;
   private ImageButton channelControl_Next;
   private ImageButton playbackButton;
   private ImageButton ptzControl_Minus;
   private ImageButton ptzControl_Plus;
   private ImageButton ptzControl_Up;
   private ImageButton ptzControl_Down;
   private ImageButton ptzControl_Left;
   private ImageButton ptzControl_Right;
   private ImageButton ptzControl_TourStop;
   private SeekBar speedControl_SeekBar;
   private TextView zoomControl_ZoomTitle;
   private TextView speedControl_SpeedTitle;
   private TextView title;
   private TextView cameraName;
   private TextView naviChannelName;
   /**
    * Indexes into presetIDs and tourIDs. They start at -1 and are set to 0 when the preset button
    * enters preset or tour mode; goPrevChannel and goNextChannel wrap them around the list length.
    */
   private int selectedPresetID = -1;
   private int selectedTourID = -1;
   /**
    * Preset and tour lists of the playing channel, copied from its CH_STAT by setUISingleChannel
    * and indexed by the selected IDs above.
    */
   private Protocol.PRESET_ID presetIDs[];
   private Protocol.PRESET_ID tourIDs[];

   int display_ch;
   int display_ratio;
   /**
    * playChannelFlag is the channel number being played, or the grid's first channel in grid view.
    * naviChannel is the channel shown in the navigator label. The prev/next buttons move only
    * naviChannel, and goChangeChannel copies it into playChannelFlag when they differ.
    */
   private int playChannelFlag = 0;
   private int naviChannel = 0;

   /**
    * No-video timeout of the single view; changeChannel and finish cancel it before replacing or
    * leaving.
    */
   private Timer timer;

   /**
    * Full wake lock taken in onCreate and onRestart and released in onStop and onDestroy.
    */
   private PowerManager.WakeLock wl;

   /**
    * Channel status table indexed by channel number, taken from the DVRPC of whichever socket is
    * active. setUISingleChannel and updateChannel index it with the play and navigator channels.
    */
   private Protocol.CH_STAT[] cameraInfos;

   /**
    * Set when a second finger touches the single view and cleared at the final ACTION_UP, so the
    * end of a pinch is not taken as a swipe.
    */
   private boolean double_touch;
   /**
    * x of the last ACTION_DOWN, shared by every surface listener and the navigator label.
    * ACTION_UP compares against it with a 50 px threshold: moving left by 50 or more means next,
    * moving right by 50 or more means previous.
    */
   private float x = 0.0f;
   /**
    * PTZ command chosen by the last button press or release. Each SendCommand copies it when
    * created, so threads started in quick succession keep their own command.
    */
   private int PTZ_Action = -1;

   /**
    * msc is connected after each snapshot so mScanClient can scan SaveImagePath into the media
    * store.
    */
   private MediaScannerConnection msc;
   private String SaveImagePath;

   /**
    * Size in pixels of the frame the digital zoom rectangle is measured in, set by initZoom. The
    * pinch and drag math divides by these values.
    */
   int deviceWidth, deviceHeight;

   /**
    * Chooses the transport for the activity's lifetime; read once from dataManager in onCreate.
    */
   private boolean hikvision;

   /**
    * Read from dataManager in onCreate, then rewritten by the connect and connectp2p threads as
    * they settle on a transport. Those threads set dataManager's copy as well.
    */
   private boolean use_p2p;

   /**
    * One no-video timeout per grid slot, armed by changeChannel only for slots whose channel
    * exists.
    */
   private Timer ch1Timer;
   private Timer ch2Timer;
   private Timer ch3Timer;
   private Timer ch4Timer;

   /**
    * Built in initPlayer on the main thread, so its messages are handled on the UI thread. Every
    * connect method posts to it and needs initPlayer to run first.
    */
   private Handler connectionHandler;

   /**
    * Values of mode. The touch handlers assign the matching literals 0, 1 and 2: none, one-finger
    * drag and two-finger pinch.
    */
   static final int NONE = 0;
   static final int DRAG = 1;
   static final int ZOOM = 2;
   int mode = NONE;
   /**
    * Last point a drag step was applied from. Each accepted step moves it to the current point, so
    * moveW and moveH are increments, not totals.
    */
   int posX1 = 0, posX2 = 0;
   int posY1 = 0, posY2 = 0;
   /**
    * Finger spacing the next pinch step is measured from; it moves to newDist only when a step of
    * more than 20 px is applied.
    */
   float oldDist = 1f, newDist = 1f;
   /**
    * Pixels to take off the visible width in the next pinch step: twice the spacing change,
    * positive when the fingers spread (zoom in).
    */
   int zoomMove;
   /**
    * Pinch centre converted into frame coordinates when the second finger touches; setZoomDrag
    * centres the new rectangle on it.
    */
   int zoomX, zoomY;
   /**
    * Values setZoomDrag last applied; it does nothing when a call brings the same values again.
    */
   int beforezoomX, beforezoomY, beforezoomMove;
   /**
    * moveW and moveH are the latest drag increments. movex1, movey1, movex2 and movey2 are the
    * visible rectangle inside the deviceWidth by deviceHeight frame, sent to dataManager.setZoom.
    */
   int moveW, moveH, movex1, movex2, movey1, movey2;
   int beforemoveW, beforemoveH;
   /**
    * Size of the player area used to lay out the grid. It is the full device size in the landscape
    * layout, or the device width by three quarters of it in the portrait layout.
    */
   int m_display_width, m_display_height;

   /**
    * True until the first report of a received frame, which then resets the zoom once.
    */
   private boolean first_initZoom;

   /**
    * Whether the last frame report from the update handler said a frame was available.
    */
   private boolean is_frame;

   /**
    * Display rotation captured in onCreate. It picks layouts, listeners and label formats, and
    * onPause compares it with the current rotation to tell a rotation from leaving the screen.
    */
   private int orientation;

   /**
    * Full-frame size saved by resetZoom; a rectangle of (0, 0, init_width, init_height) counts as
    * not zoomed.
    */
   private int init_width;
   private int init_height;

   // Scans a saved snapshot into the media store once the scanner is connected.
   private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
      // Runs once msc.connect succeeds. SaveImagePath is null until the first snapshot is written,
      // so nothing is scanned before then.
      @Override
      public void onMediaScannerConnected() {
         if (SaveImagePath != null) {
            msc.scanFile(SaveImagePath, null);
         }
      }

      // Disconnects after the scan so the next saveImage finds msc idle and connects again, which
      // starts the next scan.
      @Override
      public void onScanCompleted(String path, Uri uri) {
         msc.disconnect();
      }
   };

   /**
    * With no active network this only toasts and finishes after one second. Otherwise it records
    * the address, connection type and display size, then registers the connectivity receiver and
    * picks the layout. It then sizes the grid, takes the wake lock, loads views and listeners and
    * installs the frame-update handler. A first creation (savedInstanceState null) locks the
    * orientation and starts a connection. A re-creation, such as after a rotation, reuses the
    * sockets already in dataManager and only rebuilds the screen.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Keeps the display on while this window is in front.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

      if (cm.getActiveNetworkInfo() != null) {
         hikvision = dataManager.getUseHik();
         use_p2p = dataManager.getUseP2p();
         WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
         // getIpAddress packs the Wi-Fi address into an int that Formatter.formatIpAddress turns
         // into dotted form.
         int ip = wm.getConnectionInfo().getIpAddress();
         dataManager.setMyIP(Formatter.formatIpAddress(ip));
         dataManager.saveInstanceData(this);

         is_frame = false;

         first_initZoom = true;

         SaveImagePath = null;

         msc = new MediaScannerConnection(this, mScanClient);
         // The draw queue is emptied and then refilled with the last single and grid images kept
         // in dataManager, so a re-created screen has something to show before new frames come.
         // before_novideo keeps the single view's no-video flag across clearNoVideoDatas so it can
         // be restored on re-creation.
         dataManager.setBeforeImage(null);
         dataManager.getDrawImages().clear();
         boolean before_novideo = dataManager.isNoVideo();
         clearNoVideoDatas();
         if (dataManager.getBeforeDrawInfo() != null) {
            dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());
         }
         // Runs over the four grid slots and adds their images only when grid view was active;
         // empty slots are skipped.
         for (int i = 0; i < 4; i++) {
            if (dataManager.isMultiCamera() == true) {
               if (dataManager.getBeforeMultiDrawInfo()[i] != null) {
                  dataManager.getDrawImages().add(dataManager.getBeforeMultiDrawInfo()[i]);
               }
            }
         }

         // The receiver compares against the type name stored here. A change of type, for example
         // from WIFI to MOBILE, or losing the network both finish the player with a toast.
         dataManager.setConnectionType(cm.getActiveNetworkInfo().getTypeName());
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               if (intent.getAction().equals(ACTION_CONNECTIVITY_CHANGE)) {
                  if (cm.getActiveNetworkInfo() == null) {
                     Toast.makeText(PlayerActivity.this.getApplicationContext(),
                           PlayerActivity.this.getText(R.string.Connection_Detail_Changed), Toast.LENGTH_LONG)
                           .show();
                     finish();
                  } else {
                     String connectionType = cm.getActiveNetworkInfo().getTypeName();
                     if (!dataManager.getConnectionType().equals(connectionType)) {
                        Toast.makeText(PlayerActivity.this.getApplicationContext(),
                              PlayerActivity.this.getText(R.string.Connection_Detail_Changed), Toast.LENGTH_LONG)
                              .show();
                        finish();
                     }
                  }
               }
            }
         };
         IntentFilter filter = new IntentFilter();
         filter.addAction(ACTION_CONNECTIVITY_CHANGE);
         // Registered once per onCreate and unregistered in onDestroy.
         registerReceiver(receiver, filter);

         Display devDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         // getOrientation returns a Surface.ROTATION_* value from 0 to 3. It and the display size
         // are stored in dataManager, where the touch handlers read them back.
         orientation = devDisplay.getOrientation();
         dataManager.setDeviceHeight(devDisplay.getHeight());
         dataManager.setDeviceWidth(devDisplay.getWidth());
         dataManager.setDevOrientation(orientation);

         // requestWindowFeature must be called before setContentView, which the branches below
         // call.
         requestWindowFeature(Window.FEATURE_NO_TITLE);

         // is_landscape_type swaps which rotations count as portrait. With it set, ROTATION_90 and
         // ROTATION_270 load the portrait layout; without it, ROTATION_0 and ROTATION_180 do.
         // onRestart, loadResource, setListener and the label code repeat the same rule, and they
         // must agree.
         if (dataManager.is_landscape_type()) {
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
               // The orientation is locked only on first creation, while the connection is set up;
               // the DO_PLAY handler unlocks it with SCREEN_ORIENTATION_SENSOR.
               if (savedInstanceState == null) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               }
               setContentView(R.layout.player_potrait);
               m_display_width = dataManager.getDeviceWidth();
               // The portrait player area is 4:3: a width of 1080 gives a height of 810.
               m_display_height = (int) (m_display_width * 0.75f);
            } else {
               if (savedInstanceState == null) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               }

               getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               setContentView(R.layout.player_landscape);
               m_display_width = dataManager.getDeviceWidth();
               m_display_height = dataManager.getDeviceHeight();
            }
         } else {
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
               if (savedInstanceState == null) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               }
               setContentView(R.layout.player_potrait);
               m_display_width = dataManager.getDeviceWidth();
               m_display_height = (int) (m_display_width * 0.75f);
            } else {
               if (savedInstanceState == null) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
               }

               getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               setContentView(R.layout.player_landscape);
               m_display_width = dataManager.getDeviceWidth();
               m_display_height = dataManager.getDeviceHeight();
            }
         }

         surfaceView = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen);
         surfaceView1 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen1);
         surfaceView2 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen2);
         surfaceView3 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen3);
         screenguider = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider);
         screenguider1 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider1);
         screenguider2 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider2);
         screenguider3 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider3);

         // Lays out slots 1 to 3 of the 2x2 grid as half-size cells. Slot 1 is shifted right by
         // half the width, slot 2 down by half the height, and slot 3 both. With a 1920 by 1080
         // area each cell is 960 by 540 and slot 3 starts at (960, 540). setDisplay sizes slot 0.
         FrameLayout.LayoutParams viewLayout1 = (FrameLayout.LayoutParams) screenguider1.getLayoutParams();
         FrameLayout.LayoutParams viewLayout2 = (FrameLayout.LayoutParams) screenguider2.getLayoutParams();
         FrameLayout.LayoutParams viewLayout3 = (FrameLayout.LayoutParams) screenguider3.getLayoutParams();
         viewLayout1.width = m_display_width / 2;
         viewLayout1.height = m_display_height / 2;
         viewLayout1.leftMargin = m_display_width / 2;
         screenguider1.setLayoutParams(viewLayout1);

         LinearLayout.LayoutParams surface1 = (LinearLayout.LayoutParams) surfaceView1.getLayoutParams();
         surface1.width = m_display_width / 2;
         surface1.height = m_display_height / 2;
         surfaceView1.setLayoutParams(surface1);

         viewLayout2.width = m_display_width / 2;
         viewLayout2.height = m_display_height / 2;
         viewLayout2.topMargin = m_display_height / 2;
         screenguider2.setLayoutParams(viewLayout2);

         LinearLayout.LayoutParams surface2 = (LinearLayout.LayoutParams) surfaceView2.getLayoutParams();
         surface2.width = m_display_width / 2;
         surface2.height = m_display_height / 2;
         surfaceView2.setLayoutParams(surface2);

         viewLayout3.width = m_display_width / 2;
         viewLayout3.height = m_display_height / 2;
         viewLayout3.leftMargin = m_display_width / 2;
         viewLayout3.topMargin = m_display_height / 2;
         screenguider3.setLayoutParams(viewLayout3);

         LinearLayout.LayoutParams surface3 = (LinearLayout.LayoutParams) surfaceView3.getLayoutParams();
         surface3.width = m_display_width / 2;
         surface3.height = m_display_height / 2;
         surfaceView3.setLayoutParams(surface3);

         // Only the hikvision path plays into the three extra surfaces. The other paths take grid
         // taps on surfaceView and pick the slot from the touch position, so the extra cells are
         // hidden.
         if (!hikvision) {
            surfaceView1.setVisibility(SurfaceView.INVISIBLE);
            screenguider1.setVisibility(LinearLayout.INVISIBLE);

            surfaceView2.setVisibility(SurfaceView.INVISIBLE);
            screenguider2.setVisibility(LinearLayout.INVISIBLE);

            surfaceView3.setVisibility(SurfaceView.INVISIBLE);
            screenguider3.setVisibility(LinearLayout.INVISIBLE);
         }

         this.context = this;

         PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
         wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "iSmartView");
         wl.acquire();

         // On first creation a new HikSocket is built from the stored recorder settings. On
         // re-creation the existing one is disconnected here, and play_wait asks it for the
         // channel again one second later.
         if (hikvision) {
            if (savedInstanceState == null) {
               Protocol.DVRPC thisDVRPC = dataManager.getDvrPC();
               dataManager.setHikSocket(new HikSocket(thisDVRPC));
            } else {
               dataManager.getHikSocket().disconnection();
            }
         }

         // loadResource hands the surface holders to the HikSocket and looks up the layout's
         // views, so it needs setContentView and the socket above. setListener and updateTitle
         // then use those views.
         loadResource();

         updateTitle();

         // Set Listener and Action.
         setListener();
         // Handler for frame reports with arg1 0: arg2 0 means no frame, and any other value means
         // a frame. The first frame resets the zoom, now that the sizes are known. On the
         // non-hikvision paths the save button shows only while a frame is present and the view is
         // not marked no-video.
         dataManager.setUpdatePlayerHandler(new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
               switch (msg.arg1) {
               case 0:
                  if (msg.arg2 == 0) {
                     is_frame = false;
                     if ((ptzMenu_Save != null) && (!hikvision)) {
                        ptzMenu_Save.setVisibility(ImageButton.INVISIBLE);
                     }
                  } else {
                     if (first_initZoom) {
                        resetZoom();
                        first_initZoom = false;
                     }

                     is_frame = true;
                     if (!dataManager.isNoVideo()) {
                        if ((ptzMenu_Save != null) && (!hikvision)) {
                           ptzMenu_Save.setVisibility(ImageButton.VISIBLE);
                        }
                     } else {
                        if ((ptzMenu_Save != null) && (!hikvision)) {
                           ptzMenu_Save.setVisibility(ImageButton.INVISIBLE);
                        }
                     }
                  }
                  break;
               }
               return false;
            }
         }));

         // First creation: initPlayer creates the dialog and connectionHandler, then one connect
         // method starts. A stored port of 0 selects the P2P path. Integer.parseInt throws
         // NumberFormatException if the port text is not a number.
         if (savedInstanceState == null) {
            initPlayer();
            int iport = Integer.parseInt(dataManager.getDvrPC().getParam().getPort());
            if (hikvision) {
               connecthik();
               ptzMenu_Save.setVisibility(ImageButton.VISIBLE);
            } else {
               if (iport == 0) {
                  connectp2p();
               } else {
                  connect();
               }
            }
         } else {
            // Re-creation: the sockets in dataManager are still connected, so the channel table is
            // re-read from the active one and the screen is rebuilt for the current play channel.
            if (hikvision) {
               if (dataManager.isMultiCamera()) {
                  ptzMenu_Save.setVisibility(ImageButton.INVISIBLE);
               } else {
                  ptzMenu_Save.setVisibility(ImageButton.VISIBLE);
               }
               cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
            } else {
               if (use_p2p) {
                  cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
               } else {
                  cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
               }
            }

            if (dataManager.isMultiCamera()) {
               // In grid view getPlayChannel holds one bit per channel, as built in changeChannel,
               // and convCameraFlagToNumber turns it into channel numbers. Element 0 is taken as
               // the grid's first channel. A grid of channels 4 to 7 is stored as 0xF0.
               int firstChannel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
               playChannelFlag = firstChannel;
               naviChannel = firstChannel;
            } else {
               int playChannel = dataManager.getPlayChannel();
               playChannelFlag = playChannel;
               naviChannel = playChannel;
            }
            if (dataManager.isMultiCamera()) {
               setUIMultiChannel();
               setDisplay(hikvision);
            } else {
               // Restores the single view's no-video flag cleared earlier, so setUISingleChannel
               // shows or hides the save button accordingly.
               dataManager.setNoVideo(before_novideo);
               setUISingleChannel();
            }
            if (hikvision) {
               play_wait();
            }
         }
      } else {
         // network connection error.
         Toast.makeText(this, R.string.Network_Alert_None, Toast.LENGTH_LONG).show();

         // The Timer runs finish on its own thread after one second, leaving time for the toast to
         // appear.
         Timer timer = new Timer();
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               finish();
            }
         }, 1000);
      }
   }

   /**
    * Another screen can set the shutdown flag to close the player when it comes back into view.
    * The flag is cleared first, so the player closes only once.
    */
   @Override
   protected void onResume() {
      super.onResume();

      if (dataManager.getShutdownPlayerActivity()) {
         dataManager.setShutdownPlayerActivity(false);
         finish();
      }
   }

	/**
	 * Runs when the stopped player comes back, for example from the playback screen.
	 * setContentView builds fresh views, so onCreate's layout, grid sizing, view lookup and
	 * listener work is repeated. The wake lock released in onStop is taken again, and the channel
	 * is reopened through changeChannel. The layout follows the orientation stored in onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90
					|| orientation == Surface.ROTATION_270) {
				setContentView(R.layout.player_potrait);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = (int) (m_display_width * 0.75f);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.player_landscape);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = dataManager.getDeviceHeight();
			}
		} else {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				setContentView(R.layout.player_potrait);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = (int) (m_display_width * 0.75f);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.player_landscape);
				m_display_width = dataManager.getDeviceWidth();
				m_display_height = dataManager.getDeviceHeight();
			}
		}

		surfaceView = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen);
		surfaceView1 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen1);
		surfaceView2 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen2);
		surfaceView3 = (PlayerSurfaceView) findViewById(R.id.SurfaceView_Player_Screen3);
		screenguider = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider);
		screenguider1 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider1);
		screenguider2 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider2);
		screenguider3 = (LinearLayout) findViewById(R.id.LinearLayout_Player_Screen_Guider3);

		FrameLayout.LayoutParams viewLayout1 = (FrameLayout.LayoutParams) screenguider1
				.getLayoutParams();
		FrameLayout.LayoutParams viewLayout2 = (FrameLayout.LayoutParams) screenguider2
				.getLayoutParams();
		FrameLayout.LayoutParams viewLayout3 = (FrameLayout.LayoutParams) screenguider3
				.getLayoutParams();

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout1.width = m_display_width / 2;
		viewLayout1.height = m_display_height / 2;

		viewLayout1.leftMargin = m_display_width / 2;
		screenguider1.setLayoutParams(viewLayout1);

		LinearLayout.LayoutParams surface1 = (LinearLayout.LayoutParams) surfaceView1
				.getLayoutParams();
		surface1.width = m_display_width / 2;
		surface1.height = m_display_height / 2;
		surfaceView1.setLayoutParams(surface1);

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout2.width = m_display_width / 2;
		viewLayout2.height = m_display_height / 2;

		viewLayout2.topMargin = m_display_height / 2;
		screenguider2.setLayoutParams(viewLayout2);

		LinearLayout.LayoutParams surface2 = (LinearLayout.LayoutParams) surfaceView2
				.getLayoutParams();
		surface2.width = m_display_width / 2;
		surface2.height = m_display_height / 2;
		surfaceView2.setLayoutParams(surface2);

		// Set layout parameter to FrameLayout.LayoutParams
		viewLayout3.width = m_display_width / 2;
		viewLayout3.height = m_display_height / 2;

		viewLayout3.leftMargin = m_display_width / 2;
		viewLayout3.topMargin = m_display_height / 2;
		screenguider3.setLayoutParams(viewLayout3);

		LinearLayout.LayoutParams surface3 = (LinearLayout.LayoutParams) surfaceView3
				.getLayoutParams();
		surface3.width = m_display_width / 2;
		surface3.height = m_display_height / 2;
		surfaceView3.setLayoutParams(surface3);

		if (!hikvision) {
			surfaceView1.setVisibility(View.INVISIBLE);
			screenguider1.setVisibility(View.INVISIBLE);

			surfaceView2.setVisibility(View.INVISIBLE);
			screenguider2.setVisibility(View.INVISIBLE);

			surfaceView3.setVisibility(View.INVISIBLE);
			screenguider3.setVisibility(View.INVISIBLE);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "iSmartView");

		wl.acquire();

		// The HikSocket is disconnected before its holders are replaced below; play_wait then
		// requests the channel again after one second.
		if (hikvision) {
			dataManager.getHikSocket().disconnection();
		}

		loadResource();
		updateTitle();
		// 값을 받을 수 있는 이벤트 등록
		setListener();

		if (hikvision) {

			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
			
			cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
			play_wait();

		} else if (use_p2p) {
			cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
		} else {
			cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
		}

		// Same first-channel rule as onCreate: the grid's first channel from the bit mask, or the
		// single channel.
		if (dataManager.isMultiCamera()) {
			naviChannel = playChannelFlag = Utilities
					.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
		} else
			naviChannel = playChannelFlag = dataManager.getPlayChannel();

		// The two-argument changeChannel resets the zoom, sends the channel to the socket and
		// re-arms the no-video timers.
		changeChannel(playChannelFlag, dataManager.isMultiCamera());

		if (dataManager.isMultiCamera()) {

			setUIMultiChannel();
		} else {

			setUISingleChannel();
		}

		// Same frame-report handling as onCreate's handler. arg2 0 hides the save button;
		// otherwise the first frame resets the zoom and the button follows the no-video flag.
		dataManager.setUpdatePlayerHandler(new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0:
					if (msg.arg2 == 0) {
						if (ptzMenu_Save != null && !hikvision) {
							ptzMenu_Save.setVisibility(View.INVISIBLE);
						}
						break;
					} else {
						if (first_initZoom) {
							resetZoom();
							first_initZoom = false;
						}

						is_frame = true;
						if (!dataManager.isNoVideo()) {
							if (ptzMenu_Save != null && !hikvision) {
								ptzMenu_Save.setVisibility(View.VISIBLE);
							}
							break;
						} else {

							if (ptzMenu_Save != null && !hikvision) {
								ptzMenu_Save.setVisibility(View.INVISIBLE);
							}

							break;
						}
					}
				default:
					break;
				}
				return false;
			}

		}));

	}

	/**
	 * The hikvision stream is disconnected on every pause. If the rotation changed since onCreate,
	 * this pause belongs to a re-creation and the player stays. With the same rotation it stays
	 * only when isPause was set, which the playback button does; otherwise finish closes all
	 * sockets.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (hikvision) {
			dataManager.getHikSocket().disconnection();
		}

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (orientation != display.getOrientation()) {
			dataManager.setIsPause(false);
		} else {
			if (dataManager.getIsPause()) {
				dataManager.setIsPause(false);
			} else {
				finish();
			}
		}
	}

	/**
	 * Stops the drawing thread, unregisters the connectivity receiver, releases the wake lock if
	 * still held and empties the image state, so a new player starts clean. Sockets are closed in
	 * finish, not here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (dataManager.getViewThread(true)!= null)
		{
			dataManager.getViewThread(true).stopThread(false);
		}


		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (wl != null && wl.isHeld()) {// 화면 sleep 모드로 가지 않도록 휴면잠금 설정 해제
			wl.release();
		}
		dataManager.setBeforeImage(null);

		dataManager.getDrawImages().clear();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// onRestart takes a new lock, so the one held now is let go while the player is stopped.
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}

	/**
	 * title exists only in the portrait layout, so in landscape it is null and nothing is set.
	 */
	private void updateTitle() {
		if (title != null) {
			title.setText(dataManager.getConnectedDVRName());
		}
	}

	/**
	 * Picks the resource loader by the same rotation rule as onCreate's layout choice, so the
	 * views looked up match the layout in use.
	 */
	private void loadResource() {
		if (dataManager.is_landscape_type()) {
			if (orientation == Surface.ROTATION_90
					|| orientation == Surface.ROTATION_270) {
				potraitLoadResource();
			} else
				landscapeLoadResource();
		} else {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				potraitLoadResource();
			} else
				landscapeLoadResource();
		}
	}

	/**
	 * Only the hikvision path resizes slot 0: to half the player area in grid view so it fits its
	 * cell, and to the whole area in single view. The other paths keep the size given by the
	 * layout file.
	 */
	private void setDisplay(boolean hikvision) {
		if (hikvision) {
			FrameLayout.LayoutParams viewLayout = (FrameLayout.LayoutParams) screenguider
					.getLayoutParams();
			if (dataManager.isMultiCamera()) {
				viewLayout.width = m_display_width / 2;
				viewLayout.height = m_display_height / 2;
				screenguider.setLayoutParams(viewLayout);

			} else {
				viewLayout.width = m_display_width;
				viewLayout.height = m_display_height;
				screenguider.setLayoutParams(viewLayout);
			}
		}
	}

	/**
	 * The landscape layout provides only the camera name, grid and save buttons, so the other view
	 * fields stay null and the UI code null-checks them. The surface holders are passed to the
	 * HikSocket first.
	 */
	private void landscapeLoadResource() {
		if (hikvision) {
			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
		}
		cameraName = (TextView) findViewById(R.id.TextView_Player_CameraName);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Multi);
		ptzMenu_Save = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Save);
	}

	/**
	 * Sizes the player area to 4:3 and looks up all portrait controls. With w a third of the
	 * width, a height of at most 4w narrows the player to width - w and centres it; otherwise it
	 * spans the width. A 1080 by 1920 screen gives w = 360 and 1920 > 1440, so 1080 by 810. A 1200
	 * by 1600 screen gives w = 400 and 1600 <= 1600, so 800 by 600. initZoom repeats this rule so
	 * zoom coordinates match.
	 */
	private void potraitLoadResource() {
		
		if (hikvision) {
			dataManager.getHikSocket().setHolder(surfaceView.getSurfaceHolder(), surfaceView1.getSurfaceHolder(), surfaceView2.getSurfaceHolder(), surfaceView3.getSurfaceHolder());
		}
		int w = dataManager.getDeviceWidth() / 3;
		if(dataManager.getDeviceHeight() <= (w*4))
		{
			float ratio = (dataManager.getDeviceWidth() - w) / 320.0f;
			int dst_height = (int) (240.0f * ratio);
			int dst_width = dataManager.getDeviceWidth() - w;
			FrameLayout fl = (FrameLayout) findViewById(R.id.FrameLayout_Player_Player);
			LinearLayout.LayoutParams flparam = (LinearLayout.LayoutParams)fl.getLayoutParams();
			
			flparam.height = dst_height;
			flparam.width = dst_width;
			flparam.gravity = Gravity.CENTER;
			fl.setLayoutParams(flparam);
		}
		else		
		{
			float ratio = dataManager.getDeviceWidth() / 320.0f;
			int dst_height = (int) (240.0f * ratio);
	        
	        LinearLayout.LayoutParams resolution = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.FILL_PARENT, 
	        		dst_height);
	        findViewById(R.id.FrameLayout_Player_Player).setLayoutParams(resolution);			
		}

		title = (TextView) findViewById(R.id.TextView_Player_Title);
		naviChannelName = (TextView) findViewById(R.id.TextView_PTZ_Navi);
		cameraName = (TextView) findViewById(R.id.TextView_Player_CameraName);
		ptzControl_TourStop = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_TourStop);
		backButton = (ImageButton) findViewById(R.id.ImageButton_Player_Back);
		playbackButton = (ImageButton) findViewById(R.id.ImageButton_PlayBack);
		ptzMenu_Channel = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Channel);
		ptzMenu_Multi = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Multi);
		ptzMenu_Save = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Save);
		ptzMenu_PTZ = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_PTZ);
		ptzMenu_Zoom = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Zoom);
		ptzMenu_Preset = (ImageButton) findViewById(R.id.ImageButton_PTZ_Menu_Preset);
		ptzControl_Left = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Left);
		ptzControl_Up = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Up);
		ptzControl_Right = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Right);
		ptzControl_Down = (ImageButton) findViewById(R.id.ImageButton_Player_PTZ_Down);
		ptzControl_Plus = (ImageButton) findViewById(R.id.ImageButton_Player_Option_Zoom_Plus);
		ptzControl_Minus = (ImageButton) findViewById(R.id.ImageButton_Player_Option_Zoom_Minus);
		channelControl_Prev = (ImageButton) findViewById(R.id.ImageButton_PTZ_Navi_Prev);
		channelControl_Next = (ImageButton) findViewById(R.id.ImageButton_PTZ_Navi_Next);
		frameLayout_PlayerPTZGuider = (FrameLayout) findViewById(R.id.FrameLayout_Player_PTZ_Guider);
		linearLayout_PlayerOptionZoom = (LinearLayout) findViewById(R.id.LinearLayout_Player_Option_Zoom);
		linearLayout_PlayerOptionSpeed = (LinearLayout) findViewById(R.id.LinearLayout_Player_Option_Speed);
		zoomControl_ZoomTitle = (TextView) findViewById(R.id.TextView_Player_Option_Zoom);
		speedControl_SeekBar = (SeekBar) findViewById(R.id.SeekBar_Player_Option_Speed);
		speedControl_SpeedTitle = (TextView) findViewById(R.id.TextView_Player_Option_Speed);
	}

	/**
	 * Distance between the first two pointers: fingers at (100, 100) and (400, 500) give 500. The
	 * event must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);

	}

	/**
	 * Wires the buttons for the current orientation, then the single-view surface touch listeners.
	 * surfaceView handles three cases: hikvision (swipe or slot-0 tap), other paths in grid view
	 * (swipe or quadrant tap), and other paths in single view (swipe, one-finger pan and
	 * two-finger pinch zoom). Surfaces 1 to 3 act only on the hikvision path. setUISingleChannel
	 * and setUIMultiChannel replace these listeners when the view mode is switched.
	 */
	private void setListener() {
		if ( dataManager.is_landscape_type() == true)
		{
			// The literals 1 and 3 are Surface.ROTATION_90 and ROTATION_270, and 0 and 2 are
			// ROTATION_0 and ROTATION_180, so this matches loadResource.
			if( orientation ==1 || orientation ==3 )
				setPotraitListener();
			else
				setLandscapeListener();
		}
		else
		{
			if( orientation ==0 || orientation ==2 )
				setPotraitListener();
			else
				setLandscapeListener();
		}
		

		
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						// A touch in preset or tour mode first returns to channel mode and
						// refreshes the label. presetType is then CHANNEL, so the same touch goes
						// on to be read as a swipe or tap.
						if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
							presetType = PTZ_CONTROL_TYPE_CHANNEL;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
							// An ACTION_UP 50 px or more left of the down point goes to the next
							// channel, and 50 px or more right goes to the previous one: down at
							// 300 and up at 240 means next. Anything closer is a tap.
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								// A tap on slot 0 in grid view opens that slot's channel alone:
								// the grid's first channel minus its remainder mod 4, plus the
								// slot. For first channel 8 this is 8. Slot 0's no-video flag is
								// passed on, so a channel known to be blank times out in half a
								// second.
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 0;
									boolean noVideo = dataManager
											.isNoVideoCh1();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				} else {

					if (dataManager.isMultiCamera()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							x = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							float afterX = event.getX();

							if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
								presetType = PTZ_CONTROL_TYPE_CHANNEL;
								ptzMenu_Preset
										.setBackgroundResource(R.drawable.ba_icon3);
								ptzMenu_Channel
										.setBackgroundResource(R.drawable.ba_icon1c);
								updateChannel();
							}
							if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
								if (x - 50 >= afterX) {
									goNextChannelChange();
								} else if (x + 50 <= afterX) {
									goPrevChannelChange();
								} else {
									// a tap picks the camera from the quadrant of the 2x2 grid
									float touchX = event.getX();
									float touchY = event.getY();

									int tmphight = 0;
									int tmpwidth = 0;
									// Cell size of the grid as laid out in onCreate. It is half
									// the device size in the landscape layout, or half the width
									// by three quarters of that in the portrait layout. A portrait
									// width of 1080 gives 540 by 405.
									int deviceMode = DataManager.getInstance().getDevOrientation();

									
									
									if(dataManager.is_landscape_type() )
									{
										if(deviceMode == 0 || deviceMode ==2)
										{
											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = dataManager
													.getDeviceHeight() / 2;
										}
										else
										{

											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = (int) (tmpwidth * 0.75f);
										}
									}
									else
									{
										if(deviceMode == 1 || deviceMode ==3)
										{
											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = dataManager
													.getDeviceHeight() / 2;
										}
										else
										{

											tmpwidth = dataManager
													.getDeviceWidth() / 2;
											tmphight = (int) (tmpwidth * 0.75f);
										}
									}
									int selectCameraPosition = 0;
									boolean noVideo = false;

									// Points on a dividing line count as the left or top cell.
									// With 540 by 405 cells, a tap at (600, 100) selects slot 1
									// and reads the second no-video flag.
									if (touchX <= tmpwidth
											&& touchY <= tmphight) {
										selectCameraPosition = 0;
										noVideo = dataManager
												.isNoVideoCh1();
									} else if (touchX > tmpwidth
											&& touchY <= tmphight) {
										selectCameraPosition = 1;
										noVideo = dataManager
												.isNoVideoCh2();
									} else if (touchX <= tmpwidth
											&& touchY > tmphight) {
										selectCameraPosition = 2;
										noVideo = dataManager
												.isNoVideoCh3();
									} else {
										selectCameraPosition = 3;
										noVideo = dataManager
												.isNoVideoCh4();
									}

									// The grid's first channel rounded down to a multiple of 4,
									// plus the slot: first channel 4 and slot 1 open channel 5.
									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}
							}
						}
					} else {
						// ACTION_MASK strips the pointer index, so a second finger's down and up
						// arrive as ACTION_POINTER_DOWN and ACTION_POINTER_UP.
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// x is not updated while zoomed, since the matching ACTION_UP skips
							// the swipe test then; posX1 and posY1 start a possible pan.
							if (!is_zoom)
								x = event.getX();
							posX1 = (int) event.getX();
							posY1 = (int) event.getY();
							mode = 1;
							break;
						case MotionEvent.ACTION_UP:
							mode = 0;
							if (!is_zoom) {
								float afterX = event.getX();

								if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
									presetType = PTZ_CONTROL_TYPE_CHANNEL;
									ptzMenu_Preset
											.setBackgroundResource(R.drawable.ba_icon3);
									ptzMenu_Channel
											.setBackgroundResource(R.drawable.ba_icon1c);
									updateChannel();
								}
								// No swipe happens if a second finger touched during this gesture;
								// double_touch is cleared just after for the next gesture.
								if (!double_touch && presetType == PTZ_CONTROL_TYPE_CHANNEL) {
									if (x - 50 >= afterX) {
										goNextChannelChange();
									} else if (x + 50 <= afterX) {
										goPrevChannelChange();
									}
								}
							}
							double_touch = false;
							break;
						// Lifting one of two fingers ends the pinch. With mode 0, the remaining
						// finger does not pan until a new ACTION_DOWN.
						case MotionEvent.ACTION_POINTER_UP:
							mode = 0;
							break;
						// Starts a pinch. The finger spacing becomes the baseline, and the
						// midpoint of the two fingers is mapped from screen pixels into the
						// current rectangle. With the rectangle at x 200 to 680 in a 960-wide
						// frame and a midpoint at 480, zoomX = 200 + 480 * 480 / 960 = 440.
						case MotionEvent.ACTION_POINTER_DOWN: {
							double_touch = true;
							mode = 2;
							oldDist = spacing(event);
							int x1 = (int) event.getX(0);
							int y1 = (int) event.getY(0);
							int x2 = (int) event.getX(1);
							int y2 = (int) event.getY(1);

							if (x1 > x2)
								zoomX = ((x1 - x2) / 2) + x2;
							else
								zoomX = ((x2 - x1) / 2) + x1;

							if (y1 > y2)
								zoomY = ((y1 - y2) / 2) + y2;
							else
								zoomY = ((y2 - y1) / 2) + y1;

							int disWidth = movex2 - movex1;
							int disHeight = movey2 - movey1;

							zoomX = movex1 + (zoomX * disWidth / deviceWidth);
							zoomY = movey1 + (zoomY * disHeight / deviceHeight);
						}
							break;
						case MotionEvent.ACTION_MOVE:
							if (mode == 1) {
								posX2 = (int) event.getX();
								posY2 = (int) event.getY();

								// A pan step is taken only after a move of more than 20 px on
								// either axis, so small jitter does not move the picture.
								if (Math.abs(posX2 - posX1) > 20
										|| Math.abs(posY2 - posY1) > 20) {
									moveW = posX2 - posX1;
									moveH = posY2 - posY1;
									posX1 = posX2;
									posY1 = posY2;
									setZoomDrag();
								}
							} else if (mode == 2) {
								newDist = spacing(event);
								// Pinch steps likewise need a spacing change of more than 20 px.
								// Spreading by 30 px gives zoomMove 60 (zoom in), and closing by
								// 30 px gives -60. The cast to int happens before the doubling.
								if (newDist - oldDist > 20) {
									zoomMove = (int) (newDist - oldDist) * 2;
									oldDist = newDist;
									setZoomDrag();
								} else if (oldDist - newDist > 20) {
									zoomMove = (int) (oldDist - newDist) * (-2);
									oldDist = newDist;
									setZoomDrag();
								}
							}
							break;
						}
					}
				}
				return false;
			}

		});
		// Slot 1 of the hikvision grid uses the same swipe handling as surfaceView. A tap opens
		// the grid's second channel with the second no-video flag. The other paths hide this
		// surface.
		surfaceView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
							presetType = PTZ_CONTROL_TYPE_CHANNEL;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 1;
									boolean noVideo = dataManager
											.isNoVideoCh2();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		// Slot 2 of the hikvision grid; a tap opens the grid's third channel with the third
		// no-video flag.
		surfaceView2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
							presetType = PTZ_CONTROL_TYPE_CHANNEL;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 2;
									boolean noVideo = dataManager
											.isNoVideoCh3();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		// Slot 3 of the hikvision grid; a tap opens the grid's fourth channel with the fourth
		// no-video flag.
		surfaceView3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (hikvision) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float afterX = event.getX();

						if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
							presetType = PTZ_CONTROL_TYPE_CHANNEL;
							ptzMenu_Preset
									.setBackgroundResource(R.drawable.ba_icon3);
							ptzMenu_Channel
									.setBackgroundResource(R.drawable.ba_icon1c);
							updateChannel();
						}
						if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
							if (x - 50 >= afterX) {
								goNextChannelChange();
							} else if (x + 50 <= afterX) {
								goPrevChannelChange();
							} else {
								if (dataManager.isMultiCamera()) {
									int selectCameraPosition = 3;
									boolean noVideo = dataManager
											.isNoVideoCh4();

									int channel = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel())[0];
									changeChannel(channel - channel % 4
											+ selectCameraPosition, false, noVideo);
								}

							}
						}
					}
				}
				return false;
			}
		});

		// The empty click listeners make the surfaces clickable, so View.onTouchEvent consumes
		// each ACTION_DOWN. The touch listeners above all return false, and this is how they still
		// receive the MOVE and UP events of the gesture.
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		surfaceView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * In the landscape layout only the save button has an action. On the hikvision path the socket
	 * writes the capture itself; on the other paths saveImage saves the last frame held by the
	 * drawing thread.
	 */
	private void setLandscapeListener() {
		
		ptzMenu_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hikvision) {
					String dvrName = dataManager.getConnectedDVRName();
					String cameraNumber = String.valueOf(playChannelFlag + 1);

					// Only the MEDIA_UNMOUNTED state is rejected with a toast. When a directory
					// cannot be created, the error is only logged.
					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
					} else {
						File dir;
						String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						savePath += "/DCIM";
						dir = new File(savePath);
						if (!dir.exists()) {
							if (!dir.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM dir");
								return;
							}
						}

						savePath += "/iSmartView";
						dir = new File(savePath);
						if (!dir.exists()) {
							if (!dir.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM/iSmartView");
								return;
							}
						}

						// The capture path is DCIM/iSmartView/<recorder name>, C<n>, with n
						// counted from 1: playChannelFlag 2 gives ", C3". capturePic gets the path
						// without an extension.
						savePath += "/" + dvrName + ", C" + cameraNumber;
						
						// A negative result from capturePic shows the no-image message; any other
						// value counts as saved.
						if (dataManager.getHikSocket().capturePic(savePath, 0) < 0)
							Toast.makeText(context, R.string.Message_Image_No_Play_Image, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(context, R.string.Message_Image_Saved, Toast.LENGTH_SHORT).show();
					}	
				} else {
					// No held frame, or one with time stamp 0, counts as nothing to save.
					if (dataManager.getViewThread(true).getBeforeImage() == null
							|| dataManager.getViewThread(true).getBeforeImage().getTimeStamp() == 0) {
						Toast.makeText(context,
								R.string.Message_Image_No_Play_Image, Toast.LENGTH_SHORT).show();
						return;
					}
					Bitmap saveImage = dataManager.getViewThread(true)
							.getBeforeImage().getImage();
					String dvrName = dataManager.getConnectedDVRName();
					String cameraNumber = String.valueOf(playChannelFlag + 1);
					String timeStamp = dataManager.getViewThread(true)
							.getBeforeTime();

					// The toast is shown before the file is written. saveImage shows its own toast
					// only when the card is unmounted.
					Toast.makeText(context, R.string.Message_Image_Saved, Toast.LENGTH_SHORT)
							.show();
					saveImage(saveImage, dvrName + ", " + "C" + cameraNumber
							+ " " + timeStamp);
				}
			}
		});
		
	}

	/**
	 * Wires the portrait layout's buttons: back, playback, tour stop, save, channel navigation,
	 * PTZ panel, zoom mode, preset/tour and speed. The direction and plus/minus buttons send a
	 * command on press and a stop on release, each on its own SendCommand thread.
	 */
	private void setPotraitListener() {
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Opening playback needs the recorder's search right. The camera and channel labels are
		// saved for the playback screen, and the drawing thread is paused on the non-hikvision
		// paths. isPause is set so onPause keeps this activity instead of finishing it.
		playbackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// if the user don't have authentification to access playback
				if (!dataManager.getDvrPC().get_search_mode()) {
					Toast.makeText(getApplicationContext(), R.string.No_right,
							Toast.LENGTH_LONG).show();
				} else {

					// save current camera name
					if (cameraName != null)
						dataManager.set_save_cameraName(cameraName.getText()
								.toString());
					else
						dataManager.set_save_cameraName(" ");

					// save current channel name
					if (naviChannelName != null)
						dataManager.set_save_naviChannelName(naviChannelName
								.getText().toString());
					else
						dataManager.set_save_naviChannelName(" ");

					// clear beforeImage
					dataManager.setBeforeImage(null);

					if (!hikvision)
						dataManager.getViewThread(true).pauseThread();

					startActivity(new Intent(context, PlayBackActivity.class));

					// Activity Life Preserver : pause flag
					dataManager.setIsPause(true);
				}

			}
		});
		// Sends the tour stop, hides the button and clears the channel's tour flag, so
		// setUISingleChannel keeps the button hidden when the channel is redrawn.
		ptzControl_TourStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dataManager.getManagerSocket().setTourStop();
				arg0.setVisibility(View.INVISIBLE);
				cameraInfos[playChannelFlag].setTourStopEnabled(false);
			}
		});
		// Same save logic as the landscape save button, with the same folders and file names.
		ptzMenu_Save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (hikvision) {
					// use hik-sdk

					String name = dataManager.getConnectedDVRName();
					String num = String.valueOf(playChannelFlag + 1);
					if (Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
						Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
					} else {
						String savePath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						savePath += "/DCIM";
						File dirPath = new File(savePath);
						if (!dirPath.exists()) {
							if (!dirPath.mkdir()) {
								Log.e("PlayerActivity.class", "Can't make DCIM dir");
								return;
							}
						}
						savePath += "/iSmartView";
						dirPath = new File(savePath);
						if (!dirPath.exists()) {
							if (!dirPath.mkdir()) {
								Log.e("PlayerActivity.class",
										"Can't make DCIM/iSmartView");
								return;
							}
						}
						savePath += "/" + name + ", C" + num;
						if (dataManager.getHikSocket().capturePic(savePath, 0) < 0)
							Toast.makeText(context,
									R.string.Message_Image_No_Play_Image, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(context, R.string.Message_Image_Saved, Toast.LENGTH_SHORT)
									.show();
					}
				} else {
					// save the last received frame

					if (dataManager.getViewThread(true).getBeforeImage() == null
							|| dataManager.getViewThread(true).getBeforeImage()
									.getTimeStamp() == 0) {
						Toast.makeText(context, R.string.Message_Image_No_Play_Image,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Bitmap image = dataManager.getViewThread(true)
							.getBeforeImage().getImage();
					String name = dataManager.getConnectedDVRName();
					String num = String.valueOf(playChannelFlag + 1);
					String date = dataManager.getViewThread(true).getBeforeTime();
					Toast.makeText(context, R.string.Message_Image_Saved, Toast.LENGTH_SHORT).show();
					saveImage(image, name + ", C" + num + " " + date);
				}
			}
		});
		// The prev/next buttons only move the navigator label (naviChannel, or the preset or tour
		// index). Nothing changes on the recorder until the label is tapped.
		channelControl_Prev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrevChannel();
			}
		});
		channelControl_Next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goNextChannel();
			}
		});
		// Swiping the label steps the navigator like the buttons, continuing from naviChannel. A
		// tap, with less than 50 px of travel, applies the selection through goChangeChannel: it
		// opens the channel, moves to the preset or starts the tour.
		naviChannelName.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					x = arg1.getX();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					float afterX = arg1.getX();

					if (x - 50 >= afterX) {
						goNextChannel();
					} else if (x + 50 <= afterX) {
						goPrevChannel();
					} else {
						goChangeChannel();
					}
				}
				return false;
			}
		});
		// Empty click listener, so the label is clickable and its touch listener receives the
		// ACTION_UP.
		naviChannelName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		// setUISingleChannel and setUIMultiChannel later replace this listener with the grid
		// toggle.
		ptzMenu_Multi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		// The zoom-mode button cycles through ZOOM, IRIS, FOCUS and SPEED only while the PTZ panel
		// is open.
		ptzMenu_Zoom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (frameLayout_PlayerPTZGuider.getVisibility() == View.VISIBLE) {
					updateZoomControl();
				}
			}
		});
		// Cycles the navigator mode. From channel mode it enters preset mode, then preset and tour
		// alternate. On the hikvision path it stays in preset mode, since goChangeChannel sends
		// tours only on the other paths. Entering a mode selects its first entry, and
		// updateChannel shows its name. A surface touch or the channel button returns to channel
		// mode.
		ptzMenu_Preset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// preset type: 4 = preset, 5 = tour, 6 = channel
				switch (presetType) {
				case PTZ_CONTROL_TYPE_PRESET:
					if (!hikvision) {
						presetType = PTZ_CONTROL_TYPE_TOUR;
						selectedTourID = 0;
						ptzMenu_Preset
								.setBackgroundResource(R.drawable.ba_icon4c);
					}
					break;
				case PTZ_CONTROL_TYPE_TOUR:
					if (!hikvision) {
						presetType = PTZ_CONTROL_TYPE_PRESET;
						selectedPresetID = 0;
						ptzMenu_Preset
								.setBackgroundResource(R.drawable.ba_icon3c);
					}
					break;
				case PTZ_CONTROL_TYPE_CHANNEL:
					presetType = PTZ_CONTROL_TYPE_PRESET;
					selectedPresetID = 0;
					ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1);
					ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3c);
					break;
				}
				updateChannel();
			}
		});
		// Back to channel mode: the label shows the navigator channel again.
		ptzMenu_Channel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				presetType = PTZ_CONTROL_TYPE_CHANNEL;
				ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
				ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
				updateChannel();
			}
		});
		// Progress is stored as the recorder's PTZ speed, which every later SendCommand sends. The
		// title shows it counted from 1, so progress 0 reads "Speed : 1".
		speedControl_SeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dataManager.getConnectedDVRInfo().setPtzSpeed(progress);
				speedControl_SpeedTitle.setText("Speed : " + String.valueOf(progress + 1));
			}
		});
		// Toggles the PTZ panel. Opening it records the current play channel, so
		// setUISingleChannel keeps the panel open only while that channel plays; it also restores
		// the stored speed and defaults the mode to ZOOM. Closing it clears both stored values to
		// -1 and hides the panel.
		ptzMenu_PTZ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (frameLayout_PlayerPTZGuider.getVisibility() == View.INVISIBLE) {
					dataManager.set_ptz_visible_channel(dataManager.getPlayChannel());
					ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2c);
					int ptzSpeed = dataManager.getConnectedDVRInfo().getPtzSpeed();
					speedControl_SeekBar.setProgress(ptzSpeed);
					speedControl_SpeedTitle.setText("Speed : " + String.valueOf(ptzSpeed + 1));
					frameLayout_PlayerPTZGuider.setVisibility(View.VISIBLE);
					enableZoomControl();
					if (zoomType == PTZ_CONTROL_TYPE_NONE) {
						zoomType = PTZ_CONTROL_TYPE_ZOOM;
						dataManager.set_ptz_zoomtype(zoomType);
						zoomControl_ZoomTitle.setText("ZOOM");
						linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					} else if (zoomType == PTZ_CONTROL_TYPE_SPEED) {
						linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.VISIBLE);
					} else {
						linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
						linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					}
				} else {
					dataManager.set_ptz_visible_channel(-1);
					dataManager.set_ptz_zoomtype(-1);
					ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2);
					frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
					linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
					linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
					disableZoomControl();
				}
			}
		});

		// Press sends the move and release sends a stop, each on a new thread so the network call
		// stays off the UI thread.
		ptzControl_Left.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = PTZ_Action_Left;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = PTZ_Action_Stop;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Up.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = PTZ_Action_Up;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = PTZ_Action_Stop;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Right.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = PTZ_Action_Right;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = PTZ_Action_Stop;
					new SendCommand().start();
				}
				return false;
			}
		});
		ptzControl_Down.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					PTZ_Action = PTZ_Action_Down;
					new SendCommand().start();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					PTZ_Action = PTZ_Action_Stop;
					new SendCommand().start();
				}
				return false;
			}
		});
		// Plus and minus act on the selected mode: ZOOM, IRIS or FOCUS pick the command, while
		// SPEED and NONE send nothing on press. Release sends a stop only for the three modes that
		// sent a command; the zoomType >= 0 test excludes NONE, which is -1.
		ptzControl_Plus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					switch (zoomType) {
					case PTZ_CONTROL_TYPE_ZOOM:
						PTZ_Action = PTZ_Action_ZoomPlus;
						new SendCommand().start();
						break;
					case PTZ_CONTROL_TYPE_IRIS:
						PTZ_Action = PTZ_Action_IRISPlus;
						new SendCommand().start();
						break;
					case PTZ_CONTROL_TYPE_FOCUS:
						PTZ_Action = PTZ_Action_FOCUSPlus;
						new SendCommand().start();
						break;
					}
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (zoomType != PTZ_CONTROL_TYPE_SPEED && zoomType >= 0) {
						PTZ_Action = PTZ_Action_Stop;
						new SendCommand().start();
					}
				}
				return false;
			}
		});
		// Mirrors the plus button with the minus commands for zoom, iris and focus.
		ptzControl_Minus.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					switch (zoomType) {
					case PTZ_CONTROL_TYPE_ZOOM:
						PTZ_Action = PTZ_Action_ZoomMinus;
						new SendCommand().start();
						break;
					case PTZ_CONTROL_TYPE_IRIS:
						PTZ_Action = PTZ_Action_IRISMinus;
						new SendCommand().start();
						break;
					case PTZ_CONTROL_TYPE_FOCUS:
						PTZ_Action = PTZ_Action_FOCUSMinus;
						new SendCommand().start();
						break;
					}
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (zoomType != PTZ_CONTROL_TYPE_SPEED && zoomType >= 0) {
						PTZ_Action = PTZ_Action_Stop;
						new SendCommand().start();
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Sets the zoom frame size and resets the rectangle to the whole frame. When the device is
	 * wider than tall, the frame is the device size. Otherwise it follows potraitLoadResource's
	 * rule: a 1080 by 1920 screen gives 1080 by 810. All before values are zeroed, so the next
	 * step is compared against zeros.
	 */
	private void initZoom(){
		
		if (dataManager.getDeviceHeight() < dataManager.getDeviceWidth()) {
			deviceWidth = dataManager.getDeviceWidth();
			deviceHeight = dataManager.getDeviceHeight();
		}else {
			int w = dataManager.getDeviceWidth()/3;
			if( dataManager.getDeviceHeight() <= w * 4 )
				deviceWidth = dataManager.getDeviceWidth() - w;
			else deviceWidth = dataManager.getDeviceWidth();
			deviceHeight = (int)(deviceWidth * 0.75f);
		}
		movex1 = 0;
		movex2 = deviceWidth;
		movey1 = 0;
		movey2 = deviceHeight;
		zoomX = 0;
		zoomY = 0;
		zoomMove = 0;
		beforezoomX = 0;
		beforezoomY = 0;
		beforezoomMove = 0;
		moveW = 0;
		moveH = 0;
		beforemoveW = 0;
		beforemoveH = 0;
	}
	/**
	 * Pushes the full-frame rectangle to dataManager and records its size as the unzoomed size. It
	 * also clears is_zoom and double_touch so swipes change channels again.
	 */
	private void resetZoom(){
		initZoom();
		dataManager.setZoom(0,0,deviceWidth, deviceHeight);
		init_width = deviceWidth;
		init_height = deviceHeight;
		is_zoom = false;
		double_touch = false;
	}

	/**
	 * Applies one pinch step (mode 2) or pan step (mode 1) to the rectangle, keeps it inside the
	 * frame, sends it to dataManager.setZoom and sets is_zoom. A pinch narrows or widens the
	 * rectangle around the pinch centre, between a third of the frame width and the whole width,
	 * so zoom is at most 3x. A pan moves the rectangle against the finger, so the picture follows
	 * the finger.
	 */
	private void setZoomDrag()
	{	
		if(mode == 2) {
			if(zoomX != beforezoomX || zoomY != beforezoomY || zoomMove != beforezoomMove ) {
				beforezoomX = zoomX;
				beforezoomY = zoomY;
				beforezoomMove = zoomMove;
				
				// The new width is the current width minus zoomMove, clamped to between
				// deviceWidth / 3 and deviceWidth; the height keeps the frame's aspect. In a 960
				// by 720 frame showing all of it, zoomMove 60 gives 900 by 675.
				int newzoomMove = (movex2 - movex1) - zoomMove;

				if(newzoomMove > deviceWidth) {
					newzoomMove = deviceWidth;
				}
				if(newzoomMove < deviceWidth/3) {
					newzoomMove = deviceWidth/3;
				}
				
				int newzoomMoveHeight = (newzoomMove*deviceHeight)/deviceWidth;
				
				// The rectangle is centred on the pinch point, then pushed back inside the frame.
				// Centre (100, 100) with 900 by 675 first gives x from -350 to 550 and y from -237
				// to 437, which shift to 0 to 900 and 0 to 674.
				movex1 = beforezoomX - newzoomMove/2;
				movey1 = beforezoomY - newzoomMoveHeight/2;
				movex2 = beforezoomX + newzoomMove/2;
				movey2 = beforezoomY + newzoomMoveHeight/2;
				
				if(movex1 < 0) {
					movex2 -= movex1;
					movex1 = 0;
				}
				
				if(movex2 > deviceWidth) {
					movex1 -= (movex2-deviceWidth);
					movex2 = deviceWidth;
				}
				
				if(movey1 < 0) {
					movey2 -= movey1;
					movey1 = 0;
				}
				
				if(movey2 > deviceHeight) {
					movey1 -= (movey2 - deviceHeight);
					movey2 = deviceHeight;
				}
				
				// Halving an odd height can leave the full-width rectangle one pixel short of the
				// bottom; snapping it to deviceHeight lets the unzoomed test below match.
				if(movex1 == 0 && movey1 == 0 && movex2 == deviceWidth && movey2 <deviceHeight) {
					movey2 = deviceHeight;
				}
					
				
				dataManager.setZoom(movex1, movey1, movex2, movey2);
				
				if(movex1 == 0 && movey1 == 0 && init_width == movex2 && init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		} else if(mode == 1) {
			// Pan: each increment moves the rectangle against the finger and keeps its size. With
			// x from 200 to 680, a drag of +50 gives 150 to 630; starting from 30 to 510, it stops
			// at 0 to 480.
			if(beforemoveW != moveW || beforemoveH != moveH) {
				beforemoveW = moveW;
				beforemoveH = moveH;

				if(beforemoveW >= 0) {
					if(movex1 >= beforemoveW) {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					} else {
						movex2 -= movex1;
						movex1 = 0;
					}
				} else {
					// Dragging left past the right edge moves the rectangle so movex2 lands on
					// deviceWidth, keeping its width.
					if(movex2 - beforemoveW > deviceWidth) {
						movex1 += (deviceWidth - movex2);
						movex2 = deviceWidth;
					} else {
						movex1 -= beforemoveW;
						movex2 -= beforemoveW;
					}
				}
				
				
				if(beforemoveH >= 0) {
					if(movey1 >= beforemoveH) {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					} else {
						movey2 -= movey1;
						movey1 = 0;
					}
				} else {
					if(movey2 - beforemoveH > deviceHeight) {
						movey1 += (deviceHeight - movey2);
						movey2 = deviceHeight;
					} else {
						movey1 -= beforemoveH;
						movey2 -= beforemoveH;
					}
				}
				dataManager.setZoom(movex1, movey1, movex2, movey2);
				
				if(movex1 == 0 && movey1 == 0 && init_width == movex2 && init_height == movey2) {
					is_zoom = false;
				} else {
					is_zoom = true;
				}
			}
		}
	}

	/**
	 * Writes the bitmap as a JPEG under DCIM/iSmartView on external storage, creating the folders
	 * if needed, then connects msc so the file is scanned into the media store. Colons are
	 * replaced by dots, since FAT file systems do not allow them in names.
	 */
	private void saveImage(Bitmap Image, String filename) {
        	filename = filename.replace(':', '.');
        	
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_UNMOUNTED.equals(state)) {
            	Toast.makeText(context, R.string.ImageSave_Error_No_SDCARD, Toast.LENGTH_SHORT).show();
            	
                
            } else {
                String SDCardPath= Environment.getExternalStorageDirectory().getAbsolutePath();
                String AbsoultePath = SDCardPath+"/DCIM";
                
                File Path = new File(AbsoultePath);
                if(!Path.exists()) {
	                if(!Path.mkdir()) {
	                	Log.e("PlayerActivity.class", "Can't make DCIM dir");
	                	return;
	                }
                }
                
                AbsoultePath += "/iSmartView";
                Path = new File(AbsoultePath);
                if(!Path.exists()) {
                	if(!Path.mkdir()) {
                		Log.e("PlayerActivity.class", "Can't make DCIM/iSmartView");
	                	return;
                	}
                }
                
                int num=0;
                AbsoultePath += "/"+filename;
                String BasePath = AbsoultePath;
                
                // Append a counter to the name until no file with that name exists
                File newFile;
                // Picks a free name: "name.jpg", else "name0.jpg", "name1.jpg" and so on, testing
                // each until one does not exist.
                do {
                	newFile = new File(AbsoultePath+".jpg");
                	if(newFile.exists()) {
                		AbsoultePath = BasePath + String.valueOf(num);
                		num++;
                	} else {
                		break;
                	}
                } while(true);
                
                FileOutputStream stream = null;
                try {
                	// createNewFile returns false if the file appeared after the existence test;
                	// then nothing is written.
                	if(newFile.createNewFile()) {
                		stream = new FileOutputStream(newFile);
                	} else {
                		Log.e("PlayerActivity.class", "Can't make new file!!");
                		return;
                	}
                	
                	// Quality 100 is the highest JPEG quality setting.
                	Image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                	
                	// Recorded before connecting, so onMediaScannerConnected scans this file. When
                	// msc is still connected from an earlier save, this call disconnects it
                	// instead of connecting.
                	SaveImagePath = AbsoultePath+".jpg";
                	if(msc.isConnected())
                		msc.disconnect();
                	else
                		msc.connect();

                    
                } catch (Exception e) {
                	Log.e("PlayerActivity.class", e.getMessage());
                }  finally {
                	if(stream != null){
                		try {
                			stream.close();
                		} catch(Exception e) {
                			Log.e("PlayerActivity.class", e.getMessage());
                		}
                	}
                }
            }
    }

	
    /**
     * Resets the zoom, then changes channel without the short no-video timeout.
     */
    private void changeChannel(int channel, boolean multi){
    	resetZoom();
    	changeChannel(channel, multi, false);
    }
    
    /**
     * Central channel switch. It cancels all five no-video timers so one left from the previous
     * channel cannot mark the new one blank, and stores the grid flag. On the non-hikvision paths
     * it also tells the drawing thread and empties the draw queue. Single view stores the channel
     * number and arms one timeout; grid view stores a four-bit mask and arms one per existing
     * slot. noVideoSure shortens the single timeout to half a second.
     */
    private void changeChannel(int channel, boolean multi, boolean noVideoSure) {
    	// 처음 Channel을 가져온다.
    	boolean drawAgain = true;
    	int startChannel = channel;
    	
    	if(timer != null){
			timer.cancel();
			timer = null;
		}
		
		if(ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}

		if(ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}

		if(ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}

		if(ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}
		
		// Stored first, since setDisplay and the touch handlers read the grid flag from
		// dataManager.
		dataManager.setMultiCamera(multi);
		if(!hikvision) {
			dataManager.getViewThread(drawAgain).setChannelChanged(true);
			dataManager.getDrawImages().clear();
		} else {
			if(multi) {
				ptzMenu_Save.setVisibility(View.INVISIBLE);	
			} else {
				ptzMenu_Save.setVisibility(View.VISIBLE);
			}
		}
		// Resizes slot 0 for the new mode on the hikvision path.
		setDisplay(hikvision);
    	
		// The PTZ button returns to its closed icon on every change; setUISingleChannel may reopen
		// the panel for the channel it was opened on.
		if(ptzMenu_PTZ != null)
			ptzMenu_PTZ.setBackgroundResource(R.drawable.ba_icon2);
		disableZoomControl();

		
		// Single Mode
		if(!multi) {
			naviChannel = channel;
			clearNoVideoDatas();
			playChannelFlag = channel;
			dataManager.setPlayChannel(playChannelFlag);
			startChannel = channel;
			
			// The hikvision and P2P sockets take the channel with a grid flag; the stream socket
			// has separate calls for a single channel and for a mask.
			if(hikvision) {
				dataManager.getHikSocket().changeChannel(playChannelFlag, multi, 0);
			} else {
				if(use_p2p) {
					dataManager.getP2pSocket().changeChannel(playChannelFlag, false, 0);
				} else {
					// A negative result is only logged.
					int res = dataManager.getStreamSocket().changeChannel(playChannelFlag);
					if(res < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
			}
		
			if(!noVideoSure) {
				
				// A timeout not cancelled within five seconds puts up the no-video image. The
				// timer is also handed to dataManager under the ch1 slot with its channel, even in
				// single view.
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(channel, timer, 0), 5000L);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, channel));
				setUISingleChannel();
			} else {
				timer = new Timer();
				timer.schedule(new TimeoutTimerTask(channel, timer, 0), 500);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(timer, channel));
				setUISingleChannel();
			}
		// Multi Mode
		} else {
			// One bit per grid channel: a start of 4 sets bits 4 to 7, giving 0xF0 (240). Callers
			// pass a start already rounded to a multiple of 4.
			int channelFlag = 0;
				channelFlag += (1 << (startChannel));
				channelFlag += (1 << (startChannel+1));
				channelFlag += (1 << (startChannel+2));
				channelFlag += (1 << (startChannel+3));
			
			
			dataManager.setStartCamera(startChannel);

			surfaceView.clearMultiBeforeCameras();
			
			dataManager.setPlayChannel(channelFlag);

			int maxCameraInput;
			// The input count of the active socket limits which slots get timers below.
			if(hikvision) {
				dataManager.getHikSocket().changeChannel(channel, multi, 0);
				maxCameraInput = dataManager.getHikSocket().getDvrPC().getHwspec().getMaxCameraInput();
			} else {
				if(use_p2p) {
					dataManager.getP2pSocket().changeChannel(channelFlag, true, 0);
					maxCameraInput = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
				} else {
					dataManager.getStreamSocket().changeChannelFlags(channelFlag);
					maxCameraInput = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
				}
			}
			
			
			// Multi CH1 Assign
			int offsetTime = 5000;
			// A slot's timer is armed only if its channel exists. With 6 inputs and start 4,
			// channels 4 and 5 get timers (5 <= 6, 6 <= 6) and the last two slots get none. A slot
			// already known to be blank times out after one second instead of five.
			if(startChannel+1 <= maxCameraInput) {
				ch1Timer = new Timer();
				
				if(dataManager.isNoVideoCh1())
					offsetTime = 1000;
				
				// Slot numbers 1 to 4 go to TimeoutTimerTask, which maps them to the four per-slot
				// no-video flags.
				ch1Timer.schedule(new TimeoutTimerTask(startChannel, ch1Timer, 1), offsetTime);
				dataManager.setCheckCameraTimeout_ch1(new DataManagerStructure.TimeoutTimer(ch1Timer, startChannel));
			}

			offsetTime = 5000;
			// Multi CH2 Assign
			if(startChannel+2 <= maxCameraInput) {
				ch2Timer = new Timer();
				
				if(dataManager.isNoVideoCh2())
					offsetTime = 1000;
				
				ch2Timer.schedule(new TimeoutTimerTask(startChannel+1, ch2Timer, 2), offsetTime);
				dataManager.setCheckCameraTimeout_ch2(new DataManagerStructure.TimeoutTimer(ch2Timer, startChannel+1));
			}

			offsetTime = 5000;
			// Multi CH3 Assign
			if(startChannel+3 <= maxCameraInput) {
				ch3Timer = new Timer();
				
				if(dataManager.isNoVideoCh3())
					offsetTime = 1000;
				
				ch3Timer.schedule(new TimeoutTimerTask(startChannel+2, ch3Timer, 3), offsetTime);
				dataManager.setCheckCameraTimeout_ch3(new DataManagerStructure.TimeoutTimer(ch3Timer, startChannel+2));
			}

			offsetTime = 5000;
			// Multi CH4 Assign
			if(startChannel+4 <= maxCameraInput) {
				ch4Timer = new Timer();
				
				if(dataManager.isNoVideoCh4())
					offsetTime = 1000;
				
				ch4Timer.schedule(new TimeoutTimerTask(startChannel+3, ch4Timer, 4), offsetTime);
				dataManager.setCheckCameraTimeout_ch4(new DataManagerStructure.TimeoutTimer(ch4Timer, startChannel+3));
			}
			
			setUIMultiChannel();
		}
	}

	/**
	 * Brings the controls in line with the single play channel: channel labels, tour stop, save
	 * button, and the PTZ, zoom and preset buttons the channel's flags allow. The PTZ panel stays
	 * open only if it was opened on this same channel. A missing status entry ends the activity
	 * with a toast. Finally it installs the grid toggle on the multi button.
	 */
	private void setUISingleChannel() {
		boolean ptz_visible_mode = true;
		// When a different channel from the one the panel was opened on is playing, the stored
		// panel channel and mode are cleared and the panel is drawn closed.
		if(dataManager.get_ptz_visible_channel() != dataManager.getPlayChannel()){
			ptz_visible_mode = false;
			dataManager.set_ptz_visible_channel(-1);
			dataManager.set_ptz_zoomtype(-1);
		}
				// init data
		CH_STAT thisChStat = cameraInfos[dataManager.getPlayChannel()];
		// A missing status entry for the play channel ends the player with a connection-failure
		// toast.
		if (thisChStat == null) {
			Toast.makeText(this,
					R.string.Connection_Detail_Fail,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (thisChStat != null) {
			presetIDs = thisChStat.getPreset_list();
			tourIDs = thisChStat.getPtour_list();
		}
		// Tour stop shows only while the channel's tour flag is set; goChangeChannel sets the flag
		// and the stop button clears it.
		if (ptzControl_TourStop != null) {
			if (cameraInfos[playChannelFlag] != null
					&& cameraInfos[playChannelFlag].isTourStopEnabled()) {
				ptzControl_TourStop.setVisibility(View.VISIBLE);
			} else {
				ptzControl_TourStop.setVisibility(View.INVISIBLE);
			}
		}
		if (naviChannelName != null) {
			naviChannelName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
					+ thisChStat.getName());
		}

		// The portrait layout shows "CAMn:name", and the landscape layout prefixes the recorder
		// name and "/". chid is counted from 0, so chid 2 shows CAM3.
		if (cameraName != null) {
			int or = dataManager.getDevOrientation();
			if (dataManager.is_landscape_type()) {
				if (or == Surface.ROTATION_90 || or == Surface.ROTATION_270) {
					cameraName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				} else {
					cameraName.setText(dataManager.getConnectedDVRName()
							+ "/CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				}
			} else {
				if (or == Surface.ROTATION_0 || or == Surface.ROTATION_180) {
					cameraName.setText("CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				} else {
					cameraName.setText(dataManager.getConnectedDVRName()
							+ "/CAM" + (thisChStat.getChid() + 1) + ":"
							+ thisChStat.getName());
				}
			}

		}
		if (ptzMenu_Multi != null) {
			ptzMenu_Multi.setBackgroundResource(R.drawable.ba_4ch);
		}
		// On the non-hikvision paths saving needs a frame, so the button is hidden while the view
		// is marked no-video.
		if (ptzMenu_Save != null && !hikvision) {
			if(dataManager.isNoVideo()) {
				ptzMenu_Save.setVisibility(View.INVISIBLE);
			} else {
				ptzMenu_Save.setVisibility(View.VISIBLE);
			}
		}
		// Bit 0x2 of the channel flags gates the PTZ and zoom-mode buttons and the panel; bit 0x10
		// additionally gates the preset button.
		if ((thisChStat.getFlags() & 2) != 2) {
			if (ptzMenu_PTZ != null) {
				ptzMenu_PTZ.setVisibility(View.INVISIBLE);
			}
			if (ptzMenu_Zoom != null) {
				ptzMenu_Zoom.setVisibility(View.INVISIBLE);
			}
			if (ptzMenu_Preset != null) {
				ptzMenu_Preset.setVisibility(View.INVISIBLE);
			}
			if (frameLayout_PlayerPTZGuider != null) {
				frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
			}
			if (linearLayout_PlayerOptionZoom != null) {
				linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
			}
			if (linearLayout_PlayerOptionSpeed != null) {
				linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			}
		} else {
			if (ptzMenu_PTZ != null) {
				ptzMenu_PTZ.setVisibility(View.VISIBLE);
			}
			if (ptzMenu_Zoom != null) {
				ptzMenu_Zoom.setVisibility(View.VISIBLE);
			}
			if ((thisChStat.getFlags() & 0x10) == 0x10) {
				if (ptzMenu_Preset != null) {
					ptzMenu_Preset.setVisibility(View.VISIBLE);
				}
			} else {
				if (ptzMenu_Preset != null) {
					ptzMenu_Preset.setVisibility(View.INVISIBLE);
				}
			}
			if (ptz_visible_mode) {
				if (ptzMenu_PTZ != null) {
					ptzMenu_PTZ
							.setBackgroundResource(R.drawable.ba_icon2c);
				}

				if (speedControl_SeekBar != null && speedControl_SpeedTitle != null) {
					int ptzSpeed = dataManager.getConnectedDVRInfo().getPtzSpeed();
					speedControl_SeekBar.setProgress(ptzSpeed);
					speedControl_SpeedTitle.setText("Speed : " + String.valueOf(ptzSpeed + 1));
				}
				if (frameLayout_PlayerPTZGuider != null) {
					frameLayout_PlayerPTZGuider.setVisibility(View.VISIBLE);
				}
				if (ptzMenu_Zoom != null) {

					// The stored mode is restored, so reopening the panel's channel keeps IRIS,
					// FOCUS or SPEED as it was left.
					zoomType = dataManager.get_ptz_zoomtype();
					enableZoomControl();
				}
				if(zoomType == PTZ_CONTROL_TYPE_NONE || zoomType == PTZ_CONTROL_TYPE_ZOOM){
					zoomType = PTZ_CONTROL_TYPE_ZOOM;
					if (zoomControl_ZoomTitle != null) {
						zoomControl_ZoomTitle.setText("ZOOM");
					}
					if (linearLayout_PlayerOptionZoom != null) {
						linearLayout_PlayerOptionZoom
								.setVisibility(View.VISIBLE);
					}
					if (linearLayout_PlayerOptionSpeed != null) {
						linearLayout_PlayerOptionSpeed
								.setVisibility(View.INVISIBLE);
					}
				} else {
					if (zoomType == PTZ_CONTROL_TYPE_SPEED) {
						if (linearLayout_PlayerOptionZoom != null) {
							linearLayout_PlayerOptionZoom
									.setVisibility(View.INVISIBLE);
						}
						if (linearLayout_PlayerOptionSpeed != null) {
							linearLayout_PlayerOptionSpeed
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (zoomType == PTZ_CONTROL_TYPE_IRIS) {
							zoomControl_ZoomTitle.setText("IRIS");
						} else {
							zoomControl_ZoomTitle.setText("FOCUS");
						}

						if (linearLayout_PlayerOptionZoom != null) {
							linearLayout_PlayerOptionZoom
									.setVisibility(View.VISIBLE);
						}
						if (linearLayout_PlayerOptionSpeed != null) {
							linearLayout_PlayerOptionSpeed
									.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else {
				if (ptzMenu_PTZ != null) {
					ptzMenu_PTZ
							.setBackgroundResource(R.drawable.ba_icon2);
				}
				if (frameLayout_PlayerPTZGuider != null) {
					frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
				}
				if (linearLayout_PlayerOptionZoom != null) {
					linearLayout_PlayerOptionZoom
							.setVisibility(View.INVISIBLE);
				}
				if (linearLayout_PlayerOptionSpeed != null) {
					linearLayout_PlayerOptionSpeed
							.setVisibility(View.INVISIBLE);
				}
				// With the panel closed, the mode falls back to ZOOM for the next opening.
				if (ptzMenu_Zoom != null) {
					zoomType = PTZ_CONTROL_TYPE_ZOOM;
					zoomControl_ZoomTitle.setText("ZOOM");
					ptzMenu_Zoom
							.setBackgroundResource(R.drawable.ptz_icon1);
				}
			}

		}
		// Installs the switch to grid view. The channel's no-video flag carries over to its grid
		// slot (channel mod 4), so that slot times out after one second. The grid then starts at
		// the channel rounded down to a multiple of 4, so channel 6 opens the grid 4 to 7. The
		// surface listeners are then replaced with grid versions.
		if (ptzMenu_Multi != null) {
			// 멀티뷰 버튼 '4채널'
			ptzMenu_Multi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(dataManager.isNoVideo()) {
						clearNoVideoDatas();
						switch(dataManager.getPlayChannel() % 4) {
							case 0:
								dataManager.setNoVideoCh1(true);
								break;
							case 1:
								dataManager.setNoVideoCh2(true);
								break;
							case 2:
								dataManager.setNoVideoCh3(true);
								break;
							case 3:
								dataManager.setNoVideoCh4(true);
								break;
						}
					}

					changeChannel(dataManager.getPlayChannel()-dataManager.getPlayChannel()%4,true);

					// Grid-view listener for surfaceView, which also covers a later return to
					// single view. On the hikvision path, swipes change group and a tap opens slot
					// 0's channel. On the other paths, single view pans and pinches as in
					// setListener, and grid view opens the tapped quadrant's channel.
					surfaceView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (hikvision) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 0;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												// Channels are numbered from 0, so a slot opens only
												// below the input count: grid start 4 with slot 3
												// gives 7, which is ignored on a 6-input recorder.
												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
														case 0:
															noVideo = dataManager.isNoVideoCh1();
															break;
														case 1:
															noVideo = dataManager.isNoVideoCh2();
															break;
														case 2:
															noVideo = dataManager.isNoVideoCh3();
															break;
														case 3:
															noVideo = dataManager.isNoVideoCh4();
															break;
													}
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
							} else {
								// Non-hikvision single view after returning from grid view: the
								// same pan and pinch handling as in setListener.
								if (!dataManager.isMultiCamera()) {
									int action = event.getAction() & MotionEvent.ACTION_MASK;
									if (action == MotionEvent.ACTION_DOWN) {
										if(!is_zoom) {
											x = event.getX();
										}
										posX1 = (int) event.getX();
										posY1 = (int) event.getY();
										mode = 1;
									} else if (action == MotionEvent.ACTION_UP) {
										mode = 0;
										if(!is_zoom) {
											float afterX = event.getX();
											if (presetType == PTZ_CONTROL_TYPE_PRESET
													|| presetType == PTZ_CONTROL_TYPE_TOUR) {
												presetType = PTZ_CONTROL_TYPE_CHANNEL;
												ptzMenu_Preset
														.setBackgroundResource(R.drawable.ba_icon3);
												ptzMenu_Channel
														.setBackgroundResource(R.drawable.ba_icon1c);
												updateChannel();
											}
											if( !double_touch) {
												if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {
													if (x - 50 >= afterX) {
														goNextChannelChange();
													} else if (x + 50 <= afterX) {
														goPrevChannelChange();
													}
												}
											}
										}
										double_touch = false;
									} else if (action == MotionEvent.ACTION_POINTER_UP) {
										mode = 0;
									} else if (action == MotionEvent.ACTION_MOVE) {
										if (mode == 1) {
											posX2 = (int) event.getX();
											posY2 = (int) event.getY();

											if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
												moveW = posX2 - posX1;
												moveH = posY2 - posY1;

												posX1 = posX2;
												posY1 = posY2;

												setZoomDrag();
											}
										} else if (mode == 2) {
											newDist = spacing(event);
											if ((newDist - oldDist) > 20.0) {
												zoomMove = (int) (newDist - oldDist) * 2;
												oldDist = newDist;
												setZoomDrag();
											} else if ((oldDist - newDist) > 20.0) {
												zoomMove = (int) (oldDist - newDist) * (-2);
												oldDist = newDist;
												setZoomDrag();
											}
										}
									} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
										double_touch = true;
										mode = 2;
										oldDist = spacing(event);
										int x1 = (int) event.getX(0);
										int y1 = (int) event.getY(0);
										int x2 = (int) event.getX(1);
										int y2 = (int) event.getY(1);
										if (x1 > x2) {
											zoomX = (x1 - x2) / 2 + x2;
										} else {
											zoomX = (x2 - x1) / 2 + x1;
										}
										if (y1 > y2) {
											zoomY = (y1 - y2) / 2 + y2;
										} else {
											zoomY = (y2 - y1) / 2 + y1;
										}

										int disWidth = movex2 - movex1;
										int disHeight = movey2 - movey1;
										zoomX = movex1 + (zoomX * disWidth / deviceWidth);
										zoomY = movey1 + (zoomY * disHeight / deviceHeight);
									}
								} else {
									// Non-hikvision grid view: a tap picks the quadrant, using the
									// same cell sizes as setListener.
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float afterX = event.getX();

										if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {

											if (x - 50 >= afterX) {
												goNextChannelChange();
											} else if (x + 50 <= afterX) {
												goPrevChannelChange();
											} else {
												if(dataManager.isMultiCamera()){
													int selectCameraPosition = 0;
													// This local x, the tap position, hides the field x,
													// which still holds the down point used for the
													// swipe test above.
													float x = event.getX();
													float y = event.getY();
													int or = DataManager.getInstance().getDevOrientation();
													int width;
													int height;
													if (dataManager.is_landscape_type()) {
														if (or == Surface.ROTATION_0
																|| or == Surface.ROTATION_180) {
															width = dataManager.getDeviceWidth() / 2;
															height = dataManager.getDeviceHeight() / 2;
														} else {
															width = dataManager.getDeviceWidth() / 2;
															height = (int) (width * 0.75f);
														}
													} else {
														if (or == Surface.ROTATION_90
																|| or == Surface.ROTATION_270) {
															width = dataManager.getDeviceWidth() / 2;
															height = dataManager.getDeviceHeight() / 2;
														} else {
															width = dataManager.getDeviceWidth() / 2;
															height = (int) (width * 0.75f);
														}
													}
													if (x <= width && y <= height) {
														selectCameraPosition = 0;
													} else if (x > width && y <= height) {
														selectCameraPosition = 1;
													} else if (x <= width && y > height) {
														selectCameraPosition = 2;
													} else {
														selectCameraPosition = 3;
													}

													int multiChannelNo = dataManager.getPlayChannel();
													int[] multiChannels;
													int dvrCameraChCount;

													multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
													// channel device
													dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

													int changeChannel = multiChannels[0]
															- (multiChannels[0] % 4)
															+ selectCameraPosition;

													if ( changeChannel < dvrCameraChCount) {
														boolean noVideo = false;
														switch(selectCameraPosition) {
															case 0:
																noVideo = dataManager.isNoVideoCh1();
																break;
															case 1:
																noVideo = dataManager.isNoVideoCh2();
																break;
															case 2:
																noVideo = dataManager.isNoVideoCh3();
																break;
															case 3:
																noVideo = dataManager.isNoVideoCh4();
																break;
														}
														changeChannel(changeChannel, false, noVideo);
													}
												}
											}
										}
									}
								}
							}
							return false;
						}
					});

					// Slots 1 to 3 handle grid taps here whatever the transport, but only the
					// hikvision path shows these surfaces.
					surfaceView1
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 1;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
														case 0:
															noVideo = dataManager.isNoVideoCh1();
															break;
														case 1:
															noVideo = dataManager.isNoVideoCh2();
															break;
														case 2:
															noVideo = dataManager.isNoVideoCh3();
															break;
														case 3:
															noVideo = dataManager.isNoVideoCh4();
															break;
													}
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
								return false;
							}
						});

					surfaceView2
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 2;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
														case 0:
															noVideo = dataManager.isNoVideoCh1();
															break;
														case 1:
															noVideo = dataManager.isNoVideoCh2();
															break;
														case 2:
															noVideo = dataManager.isNoVideoCh3();
															break;
														case 3:
															noVideo = dataManager.isNoVideoCh4();
															break;
													}
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
								return false;
							}
						});

					surfaceView3
						.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float afterX = event.getX();

									if (presetType == PTZ_CONTROL_TYPE_CHANNEL) {

										if (x - 50 >= afterX) {
											goNextChannelChange();
										} else if (x + 50 <= afterX) {
											goPrevChannelChange();
										} else {
											if(dataManager.isMultiCamera()){
												int selectCameraPosition = 3;

												int multiChannelNo = dataManager.getPlayChannel();
												int[] multiChannels;
												int dvrCameraChCount;

												multiChannels = Utilities.convCameraFlagToNumber(multiChannelNo);
												// channel device
												dvrCameraChCount = dataManager.getDvrPC().getHwspec().getMaxCameraInput();

												int changeChannel = multiChannels[0]
														- (multiChannels[0] % 4)
														+ selectCameraPosition;

												if ( changeChannel < dvrCameraChCount) {
													boolean noVideo = false;
													switch(selectCameraPosition) {
														case 0:
															noVideo = dataManager.isNoVideoCh1();
															break;
														case 1:
															noVideo = dataManager.isNoVideoCh2();
															break;
														case 2:
															noVideo = dataManager.isNoVideoCh3();
															break;
														case 3:
															noVideo = dataManager.isNoVideoCh4();
															break;
													}
													changeChannel(changeChannel, false, noVideo);
												}
											}
										}
									}
								}
								return false;
							}
						});
					}
				});
			}
		}

	/**
	 * Brings the controls in line with grid view: PTZ state is cleared, its buttons are hidden,
	 * and the labels show the grid's range. The multi button then switches back to single view of
	 * the grid's first channel and restores the single-view surface listeners.
	 */
	private void setUIMultiChannel() {
		dataManager.set_ptz_visible_channel(-1);
		dataManager.set_ptz_zoomtype(-1);

		if (this.ptzControl_TourStop != null)
			this.ptzControl_TourStop.setVisibility(View.INVISIBLE);

		if (this.frameLayout_PlayerPTZGuider != null)
			this.frameLayout_PlayerPTZGuider.setVisibility(View.INVISIBLE);
		if (this.linearLayout_PlayerOptionZoom != null)
			this.linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
		if (this.linearLayout_PlayerOptionSpeed != null)
			this.linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);

		String result;
		// PlayChannel의 값을 int[]형으로 저장
		int[] returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
		int maxCameraInputNum;
		if (hikvision){
			maxCameraInputNum = dataManager.getHikSocket().getDvrPC().getHwspec().getMaxCameraInput();	
		}
		else {
			if (use_p2p) {
				maxCameraInputNum = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
			}
			else
			maxCameraInputNum = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();	
		}
		// Range label: "CAM" plus the first channel counted from 1. If more inputs follow, it adds
		// "~" and the last grid channel, capped at the input count. Start 4 on a 6-input recorder
		// gives "CAM5~6"; start 0 on 16 inputs gives "CAM1~4".
		result = "CAM"+Integer.toString(returnValue[0]+1);
		if (returnValue[0]+1 < maxCameraInputNum) {
			result += "~";
			if (returnValue[3]+1 < maxCameraInputNum) {
				result += Integer.toString(returnValue[3]+1);
			}
			else {
				result += Integer.toString(maxCameraInputNum);
			}
		}

		if (this.naviChannelName != null)
			this.naviChannelName.setText(result);

		// The portrait layout shows only the range; the landscape layout prefixes the recorder
		// name.
		if (this.cameraName != null) {
			// 카메라 이름
			if (dataManager.is_landscape_type()) {
				if (orientation == Surface.ROTATION_90
						|| orientation == Surface.ROTATION_270)
					cameraName.setText(result);
				else
					cameraName.setText(dataManager.getConnectedDVRName() + "/" + result);
			} else {
				if (orientation == Surface.ROTATION_0
						|| orientation == Surface.ROTATION_180)
					cameraName.setText(result);
				else
					cameraName.setText(dataManager.getConnectedDVRName() + "/" + result);
			}

		}

		if (this.ptzMenu_Multi != null)
			this.ptzMenu_Multi.setBackgroundResource(R.drawable.ba_1ch);
		// Saving is not offered in grid view on the non-hikvision paths; changeChannel already
		// hides the button on the hikvision path.
		if (this.hikvision == false) {
			if (this.ptzMenu_Save != null)
				this.ptzMenu_Save.setVisibility(View.INVISIBLE);
		}
		if (this.ptzMenu_PTZ != null)
			this.ptzMenu_PTZ.setVisibility(View.INVISIBLE);
		if (this.ptzMenu_Zoom != null)
			this.ptzMenu_Zoom.setVisibility(View.INVISIBLE);
		if (this.ptzMenu_Preset != null)
			this.ptzMenu_Preset.setVisibility(View.INVISIBLE);

		if (this.ptzMenu_Multi != null)
			this.ptzMenu_Multi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// PlayChannel값을 int[]로 할당
					int[] returnValue = Utilities.convCameraFlagToNumber(dataManager.getPlayChannel());
					// The first channel's no-video flag is looked up by its slot, channel mod 4,
					// and passed on so a channel known to be blank times out in half a second.
					boolean noHasVideo = false;

					switch (returnValue[0] % 4) {
					case 0:
						noHasVideo = dataManager.isNoVideoCh1();
						break;
					case 1:
						noHasVideo = dataManager.isNoVideoCh2();
						break;
					case 2:
						noHasVideo = dataManager.isNoVideoCh3();
						break;
					case 3:
						noHasVideo = dataManager.isNoVideoCh4();
						break;
					default:
						break;

					}
					// Opens the grid's first channel alone. changeChannel then calls
					// setUISingleChannel, which installs the grid toggle again.
					changeChannel(returnValue[0], false, noHasVideo);
					// Single-view listener again, as in setListener, so pan and pinch zoom work
					// after leaving grid view.
					surfaceView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (hikvision) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									x = event.getX();
								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									float aX = event.getX();
									if (presetType == PTZ_CONTROL_TYPE_PRESET
											|| presetType == PTZ_CONTROL_TYPE_TOUR) {
										presetType = PTZ_CONTROL_TYPE_CHANNEL;
										ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
										ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
										updateChannel();
									}

									if (presetType == PTZ_CONTROL_TYPE_CHANNEL)
									{
										if (x - 50 >= aX) {
											goNextChannelChange();
										} else if (x + 50 <= aX) {
											goPrevChannelChange();
										} else // 클릭
										{
											if (dataManager.isMultiCamera()) {
												int cameraPosition = 0;
												boolean noVideo = dataManager.isNoVideoCh1();

												// PlayChannel값을 int[]형으로 저장
												int[] returnValue1 = Utilities.convCameraFlagToNumber(dataManager
														.getPlayChannel());

												changeChannel(returnValue1[0] - (returnValue1[0] % 4) + cameraPosition,
														false, noVideo);

											}
										}
									}
								}

							}
							else {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == PTZ_CONTROL_TYPE_PRESET
												|| presetType == PTZ_CONTROL_TYPE_TOUR) {
											presetType = PTZ_CONTROL_TYPE_CHANNEL;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == PTZ_CONTROL_TYPE_CHANNEL)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												// The locals x and orientation hide the fields: x is
												// the tap point, and orientation is the rotation
												// stored in dataManager.
												float x = event.getX();
												float y = event.getY();

												int wd = 0;
												int ht = 0;

												int orientation = DataManager.getInstance().getDevOrientation();

												if (dataManager.is_landscape_type()) {
													if (orientation == Surface.ROTATION_0
															|| orientation == Surface.ROTATION_180) {
														wd = dataManager.getDeviceWidth() / 2;
														ht = dataManager.getDeviceHeight() / 2;
													} else {
														wd = dataManager.getDeviceWidth() / 2;
														ht = (int) (wd * 0.75f);
													}
												} else {
													if (orientation == Surface.ROTATION_90
															|| orientation == Surface.ROTATION_270) {
														wd = dataManager.getDeviceWidth() / 2;
														ht = dataManager.getDeviceHeight() / 2;
													} else {
														wd = dataManager.getDeviceWidth() / 2;
														ht = (int) (wd * 0.75f);
													}
												}

												int cameraPosition;
												boolean noVideo;
												if (x <= wd && y <= ht) {
													cameraPosition = 0;

													// 선택한 채널에 비디오가 없으면 true
													noVideo = dataManager.isNoVideoCh1();

												} else if (x > wd && y <= ht) {
													cameraPosition = 1;
													noVideo = dataManager.isNoVideoCh2();
												} else if (x <= wd && y > ht) {
													cameraPosition = 2;
													noVideo = dataManager.isNoVideoCh3();
												} else {
													cameraPosition = 3;
													noVideo = dataManager.isNoVideoCh4();
												}

												// PlayChannel값을 int[]형으로 저장
												int[] returnValue1 = Utilities.convCameraFlagToNumber(dataManager
														.getPlayChannel());
												changeChannel(returnValue1[0] - (returnValue1[0] % 4) + cameraPosition,
														false, noVideo);
											}
										}
									}
								}

								else {
									if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
										if (is_zoom == false) {
											x = event.getX();
										}

										posX1 = (int) event.getX();
										posY1 = (int) event.getY();

										// 드래그 모드
										mode = 1;

									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
										mode = 0;

										if (is_zoom == false) {
											float aX = event.getX();
											if (presetType == PTZ_CONTROL_TYPE_PRESET || presetType == PTZ_CONTROL_TYPE_TOUR) {
												presetType = PTZ_CONTROL_TYPE_CHANNEL;
												ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
												ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
												updateChannel();
											}

											if (double_touch == false && presetType == PTZ_CONTROL_TYPE_CHANNEL) {
												if (x - 50 >= aX) {
													goNextChannelChange();
												} else if (x + 50 <= aX) {
													goPrevChannelChange();
												}
											}
										}
										double_touch = false;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
										mode = 0;
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
										if (mode == 1) {
											posX2 = (int) event.getX();
											posY2 = (int) event.getY();
											if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
												moveW = posX2 - posX1;

												moveH = posY2 - posY1;

												posX1 = posX2;
												posY1 = posY2;

												setZoomDrag();
											}
										} else if (mode == 2) {
											newDist = spacing(event);

											if (newDist - oldDist > 20.0f) {
												zoomMove = (int) (newDist - oldDist) * 2;
												oldDist = newDist;

												setZoomDrag();
											} else if (oldDist - newDist > 20.0f) {
												zoomMove = (int) (oldDist - newDist) * -2;
												oldDist = newDist;

												setZoomDrag();
											}
										}
									} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
										double_touch = true;
										// 두 손가락 줌 모드
										mode = 2;
										oldDist = spacing(event);

										int xx0 = (int) event.getX(0);
										int yy0 = (int) event.getY(0);

										int xx1 = (int) event.getX(1);
										int yy1 = (int) event.getY(1);

										if (xx0 > xx1) {
											zoomX = ((xx0 - xx1) / 2) + xx1;
										} else {
											zoomX = ((xx1 - xx0) / 2) + xx0;
										}

										if (yy0 > yy1) {
											zoomY = ((yy0 - yy1) / 2) + yy1;
										} else {
											zoomY = ((yy1 - yy0) / 2) + yy0;
										}

										int mvw = movex2 - movex1;
										int mvh = movey2 - movey1;

										zoomX = movex1 + (((zoomX * mvw) / deviceWidth));
										zoomY = movey1 + (((zoomY * mvh) / deviceHeight));
									}
								}
							}

							return false;
						}
					});

					// Slots 1 to 3 handle only hikvision grid taps, opening the grid's second,
					// third or fourth channel.
					surfaceView1.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 2번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == PTZ_CONTROL_TYPE_PRESET
												|| presetType == PTZ_CONTROL_TYPE_TOUR) {
											presetType = PTZ_CONTROL_TYPE_CHANNEL;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == PTZ_CONTROL_TYPE_CHANNEL)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 1;
													boolean noVideo = dataManager.isNoVideoCh2();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
									}
								}
							}
							return false;
						}
					});

					surfaceView2.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 3번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();
										if (presetType == PTZ_CONTROL_TYPE_PRESET
												|| presetType == PTZ_CONTROL_TYPE_TOUR) {
											presetType = PTZ_CONTROL_TYPE_CHANNEL;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == PTZ_CONTROL_TYPE_CHANNEL)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 2;
													boolean noVideo = dataManager.isNoVideoCh3();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
									}
								}
							}

							return false;
						}
					});

					surfaceView3.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// click 채널 4번
							if (hikvision) {
								if (dataManager.isMultiCamera()) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										x = event.getX();
									} else if (event.getAction() == MotionEvent.ACTION_UP) {
										float aX = event.getX();

										if (presetType == PTZ_CONTROL_TYPE_PRESET
												|| presetType == PTZ_CONTROL_TYPE_TOUR) {
											presetType = PTZ_CONTROL_TYPE_CHANNEL;
											ptzMenu_Preset.setBackgroundResource(R.drawable.ba_icon3);
											ptzMenu_Channel.setBackgroundResource(R.drawable.ba_icon1c);
											updateChannel();
										}

										if (presetType == PTZ_CONTROL_TYPE_CHANNEL)
										{
											if (x - 50 >= aX) {
												goNextChannelChange();
											} else if (x + 50 <= aX) {
												goPrevChannelChange();
											} else // 클릭
											{
												if (dataManager.isMultiCamera()) {
													int cameraPosition = 3;
													boolean noVideo = dataManager.isNoVideoCh4();

													int[] returnValue1 = Utilities
															.convCameraFlagToNumber(dataManager.getPlayChannel());
													changeChannel(returnValue1[0] - (returnValue1[0] % 4)
															+ cameraPosition, false, noVideo);
												}
											}
										}
									}
								}
							}

							return false;
						}
					});
				}
			});
	}

	/**
	 * Moves to the next plus/minus mode: ZOOM, IRIS, FOCUS, SPEED and back to ZOOM, with NONE
	 * entering at ZOOM. SPEED swaps the plus/minus row for the speed bar. The mode is stored in
	 * dataManager so setUISingleChannel can restore it.
	 */
	private void updateZoomControl() {
		
		switch (zoomType) {
		case PTZ_CONTROL_TYPE_NONE:
			zoomType = PTZ_CONTROL_TYPE_ZOOM;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			zoomControl_ZoomTitle.setText("ZOOM");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		case PTZ_CONTROL_TYPE_ZOOM:
			zoomType = PTZ_CONTROL_TYPE_IRIS;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
			zoomControl_ZoomTitle.setText("IRIS");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		case PTZ_CONTROL_TYPE_IRIS:
			zoomType = PTZ_CONTROL_TYPE_FOCUS;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
			zoomControl_ZoomTitle.setText("FOCUS");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		case PTZ_CONTROL_TYPE_FOCUS:
			zoomType = PTZ_CONTROL_TYPE_SPEED;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
			linearLayout_PlayerOptionZoom.setVisibility(View.INVISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.VISIBLE);
			break;
		case PTZ_CONTROL_TYPE_SPEED:
			zoomType = PTZ_CONTROL_TYPE_ZOOM;
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			zoomControl_ZoomTitle.setText("ZOOM");
			linearLayout_PlayerOptionZoom.setVisibility(View.VISIBLE);
			linearLayout_PlayerOptionSpeed.setVisibility(View.INVISIBLE);
			break;
		}
		dataManager.set_ptz_zoomtype(zoomType);
	}

	



	/**
	 * Shows the icon of the current mode, with NONE using the ZOOM icon. Needs ptzMenu_Zoom, which
	 * only the portrait layout has.
	 */
	private void enableZoomControl() {
		switch (zoomType) {
		case PTZ_CONTROL_TYPE_NONE:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			break;
		case PTZ_CONTROL_TYPE_ZOOM:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
			break;
		case PTZ_CONTROL_TYPE_IRIS:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
			break;
		case PTZ_CONTROL_TYPE_FOCUS:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
			break;
		case PTZ_CONTROL_TYPE_SPEED:
			ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
			break;
		}
	}

	/**
	 * Sets the same icon as enableZoomControl but skips the landscape layout's missing button,
	 * since changeChannel calls it in either layout.
	 */
	private void disableZoomControl() {
		if (ptzMenu_Zoom != null) {
			switch (zoomType) {
			case PTZ_CONTROL_TYPE_NONE:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
				break;
			case PTZ_CONTROL_TYPE_ZOOM:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon1);
				break;
			case PTZ_CONTROL_TYPE_IRIS:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon2);
				break;
			case PTZ_CONTROL_TYPE_FOCUS:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon3);
				break;
			case PTZ_CONTROL_TYPE_SPEED:
				ptzMenu_Zoom.setBackgroundResource(R.drawable.ptz_icon4);
				break;
			}
		}
	}

	/**
	 * Swipe path: steps from the playing channel rather than from wherever the navigator was left,
	 * then applies the result at once.
	 */
	private void goPrevChannelChange() {
		goPrevChannel(playChannelFlag);
		goChangeChannel();
	}

	/**
	 * Button path: -1 keeps naviChannel, so repeated presses keep stepping from the navigator's
	 * position.
	 */
	private void goPrevChannel() {
		goPrevChannel(-1);
	}

	/**
	 * Steps the navigator back one entry in the current mode. Presets and tours wrap from 0 to the
	 * last index, and single view wraps from channel 0 to the last input. Grid view goes back four
	 * and rounds down to a group start; below 0 it wraps to the last group, which is 8 with 10
	 * inputs and 4 with 8 inputs.
	 */
	private void goPrevChannel(int thisChannel) {
		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			selectedPresetID--;
			if (selectedPresetID < 0)
				selectedPresetID = presetIDs.length - 1;
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			selectedTourID--;
			if (selectedTourID < 0)
				selectedTourID = tourIDs.length - 1;
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:
			if (thisChannel >= 0)
				naviChannel = thisChannel;
			if (!dataManager.isMultiCamera()) {
				// The input count comes from the P2P or stream socket's recorder data.
				if (naviChannel <= 0) {
					if (use_p2p) {
						naviChannel = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput() - 1;
					} else {
						naviChannel = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput() - 1;
					}
				} else
					naviChannel--;
			} else { // multi camera
				naviChannel = naviChannel - 4;
				naviChannel = naviChannel - naviChannel % 4;

				if (naviChannel < 0) {
					int maxChannels;
					if (use_p2p) {
						maxChannels = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
					} else {
						maxChannels = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
					}
					naviChannel = (maxChannels % 4 != 0) ? maxChannels - maxChannels % 4 : maxChannels
							- 4;
				}
			}
			break;
		}
		updateChannel();

	}

	private void goNextChannelChange() {
		goNextChannel(playChannelFlag);
		goChangeChannel();
	}

	private void goNextChannel() {
		goNextChannel(-1);
	}

	/**
	 * Steps the navigator forward. Presets and tours wrap from the last index to 0, and single
	 * view wraps from the last input to 0. Grid view adds four, rounds down to a group start and
	 * wraps to 0 at the input count: with 10 inputs, start 8 gives 12, which wraps to 0.
	 */
	private void goNextChannel(int thisChannel) {
		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			selectedPresetID++;
			if (selectedPresetID >= presetIDs.length)
				selectedPresetID = 0;
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			selectedTourID++;
			if (selectedTourID >= tourIDs.length)
				selectedTourID = 0;
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:
			if (thisChannel >= 0)
				naviChannel = thisChannel;
			if (!dataManager.isMultiCamera()) {
				if (use_p2p) {
					if (naviChannel >= dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput() - 1)
						naviChannel = 0;
					else
						naviChannel++;
				} else {
					if (naviChannel >= dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput() - 1)
						naviChannel = 0;
					else
						naviChannel++;
				}
			} else { // multi camera
				naviChannel = naviChannel + 4;
				naviChannel = naviChannel - naviChannel % 4;
				if (use_p2p) {
					if (naviChannel >= dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput())
						naviChannel = 0;
				} else {
					if (naviChannel >= dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput())
						naviChannel = 0;
				}
			}
			break;
		}
		updateChannel();
	}

	/**
	 * Applies the navigator selection. Preset mode moves the playing camera to the selected
	 * preset. Tour mode starts the selected tour and shows the stop button, except on the
	 * hikvision path. Channel mode opens the navigator channel, rounded to its group start in grid
	 * view, only if it differs from the playing one, so a tap on the current channel does nothing.
	 */
	private void goChangeChannel() {
		// Grid blank flags are per slot, so they are cleared before a possible group change.
		if (dataManager.isMultiCamera())
			clearNoVideoDatas();
		switch (presetType) {
		case PTZ_CONTROL_TYPE_PRESET:
			if (hikvision)
				dataManager.getHikSocket().setPresetStart(presetIDs[selectedPresetID].getId());
			else
				dataManager.getManagerSocket().setPresetStart(dataManager.getPlayChannel(),
						presetIDs[selectedPresetID].getId());
			break;
		case PTZ_CONTROL_TYPE_TOUR:
			if (!hikvision) {
				dataManager.getManagerSocket().setTourStart(dataManager.getPlayChannel(),
						tourIDs[selectedTourID].getId());
				ptzControl_TourStop.setVisibility(View.VISIBLE);
				cameraInfos[playChannelFlag].setTourStopEnabled(true);
			}
			break;
		case PTZ_CONTROL_TYPE_CHANNEL:
			if (dataManager.isMultiCamera()) {
				if (naviChannel % 4 != 0)
					naviChannel = naviChannel - (naviChannel % 4);
			}
			if (playChannelFlag != naviChannel) {
				playChannelFlag = naviChannel;
				resetZoom();
				changeChannel(playChannelFlag, dataManager.isMultiCamera());
			}
			break;
		}
	}

	/**
	 * Sets the navigator label for the current mode: the selected preset or tour name, "CAMn:name"
	 * for a single channel, or the range of a grid group. Group 4 shows "CAM5~8" on 16 inputs and
	 * "CAM5~6" on 6 inputs. Nothing is set before cameraInfos is loaded.
	 */
	private void updateChannel() {
		if (cameraInfos != null) {
			switch (presetType) {
			case PTZ_CONTROL_TYPE_PRESET:
				if (presetIDs != null && presetIDs[selectedPresetID] != null && naviChannelName != null)
					naviChannelName.setText(presetIDs[selectedPresetID].getName());
				break;
			case PTZ_CONTROL_TYPE_TOUR:
				if (tourIDs != null && tourIDs[selectedTourID] != null && naviChannelName != null)
					naviChannelName.setText(tourIDs[selectedTourID].getName());
				break;
			case PTZ_CONTROL_TYPE_CHANNEL:
				if (!dataManager.isMultiCamera()) {
					CH_STAT thisChStat = cameraInfos[naviChannel];
					if (thisChStat != null && naviChannelName != null) {
						naviChannelName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					}
				} else {
					if (naviChannelName != null) {
						int maxChannels;
						if (use_p2p) {
							maxChannels = dataManager.getP2pSocket().getDvrPC().getHwspec().getMaxCameraInput();
						} else {
							maxChannels = dataManager.getStreamSocket().getDVRPC().getHwspec().getMaxCameraInput();
						}
						String title = "CAM" + Integer.toString(naviChannel + 1);
						if (naviChannel + 1 < maxChannels) {
							title = title + "~";
							title = (naviChannel + 4 < maxChannels) ? (title + Integer.toString(naviChannel + 4)) : (title + Integer
									.toString(maxChannels));
						}
						naviChannelName.setText(title);
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the single-view flag and the four grid-slot flags together.
	 */
	private void clearNoVideoDatas() {
		dataManager.setNoVideo(false);
		dataManager.setNoVideoCh1(false);
		dataManager.setNoVideoCh2(false);
		dataManager.setNoVideoCh3(false);
		dataManager.setNoVideoCh4(false);
	}

	/**
	 * The back button, the receiver, onPause and the connection errors all end the activity here.
	 * The active transport is stopped and disconnected before super.finish, and all timeouts are
	 * cancelled so none posts a no-video image afterwards. The P2P socket is disconnected only
	 * while it is alive.
	 */
	@Override
	public void finish() {
		if (hikvision) {
			if (dataManager.getHikSocket() != null) {
				dataManager.getHikSocket().play_stop();
				dataManager.getHikSocket().disconnection();
				dataManager.getHikSocket().clean();
			}
		} else {
			if (use_p2p) {
				if (dataManager.getP2pSocket() != null) {
					dataManager.getP2pSocket().play_stop();
					if (dataManager.getP2pSocket().get_alive()) {
						dataManager.getP2pSocket().disconnection();
					}
				}
			} else {
				if (dataManager.getManagerSocket() != null)
					dataManager.getManagerSocket().disconnection();
				if (dataManager.getStreamSocket() != null) {
					// The live thread is stopped too: it would spin on the closed socket.
					dataManager.getStreamSocket().stop();
					dataManager.getStreamSocket().disconnection();
				}
			}
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}
		if (ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}
		if (ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}
		if (ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}
		super.finish();
	}
	
	/**
	 * Cancels all five no-video timers without touching the sockets or ending the activity.
	 */
	public void finish_playback() {
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (ch1Timer != null) {
			ch1Timer.cancel();
			ch1Timer = null;
		}
		if (ch2Timer != null) {
			ch2Timer.cancel();
			ch2Timer = null;
		}
		if (ch3Timer != null) {
			ch3Timer.cancel();
			ch3Timer = null;
		}
		if (ch4Timer != null) {
			ch4Timer.cancel();
			ch4Timer = null;
		}		
	}

	/**
	 * Shows the connecting dialog and creates connectionHandler, which turns the connect threads'
	 * codes into dialog text, toasts, finish, or the first channel. It must run before any connect
	 * method, since they post to this handler.
	 */
	private void initPlayer() {
		connectDialog = new ProgressDialog(context);
		connectDialog.setMessage(getText(R.string.Connection_Detail_Do_Connecting));
		connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		connectDialog.setCancelable(false);
		connectDialog.show();

		connectionHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				CH_STAT thisChStat;
				switch (msg.arg1) {
				case CONNECTION_RESULT_CONNECTED:
					connectDialog.setMessage(getText(R.string.Connection_Detail_Connected));
					break;
				case CONNECTION_RESULT_GET_CAMERA_INFO:
					cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
					connectDialog.setMessage(getText(R.string.Connection_Detail_Get_Camera_Infos));
					break;
				case CONNECTION_RESULT_READY:
					connectDialog.dismiss();
					break;
				case CONNECTION_RESULT_DO_PLAY:
					dataManager.setMultiCamera(false);
					ptzMenu_Save.setVisibility(View.VISIBLE);
					
					// Only the stream path sends message 2, and there it may come before the
					// channel table exists. Otherwise the table is read here from the active
					// source, before the first channel uses it.
					if(cameraInfos==null) 
					{
						if (hikvision) 
							cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
						else {
							if (use_p2p) 
								cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
							else 
								cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
						}
					}
					// Opens channel 0 in single view, which also builds the single-view controls,
					// and unlocks the orientation locked in onCreate.
					changeChannel(0, false);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					
					// The labels are then set from channel 0's status, using the same portrait and
					// landscape formats as setUISingleChannel.
					thisChStat = cameraInfos[dataManager.getPlayChannel()];
					if (naviChannelName != null && thisChStat != null) 
					{
						naviChannelName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					}
					if (cameraName != null && thisChStat != null) 
					{
						int rotation = dataManager.getDevOrientation();
						if (dataManager.is_landscape_type()) {
							if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
								cameraName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
						    }
					    	else {
					    		cameraName.setText(dataManager.getConnectedDVRName()+"/CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
					    	}
						}
						else{
							//portrait
							if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
								cameraName.setText("CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
						    }
							else{
					    		cameraName.setText(dataManager.getConnectedDVRName()+"/CAM"+(thisChStat.getChid()+1)+":"+thisChStat.getName());
							}
						}
					}

					break;
				case CONNECTION_RESULT_FAIL:
					// arg2 carries both socket results: managerError * -100 + streamError * -1
					int managerSocketError = (msg.arg2 / -100);
					// Worked through: manager -4 and stream 0 give arg2 400, so 400 / -100 = -4
					// and (400 - 400) * -1 = 0. Manager 0 and stream -3 give arg2 3, so 3 / -100 =
					// 0 and 3 * -1 = -3. The exception path sends no arg2, so both read 0 and the
					// general failure text is shown.
					int streamSocketError = (msg.arg2 + (managerSocketError * 100)) * -1;

					connectDialog.dismiss();
					// -4 from either socket shows the login-failure text; any other code gets the
					// general failure text.
					if (managerSocketError == -4 || streamSocketError == -4) {
						Toast.makeText(context, getText(R.string.Connection_Detail_Fail_Login), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, getText(R.string.Connection_Detail_Fail), Toast.LENGTH_LONG).show();
					}
					finish();
					break;
				case CONNECTION_RESULT_NOT_SUPPORT:
					connectDialog.dismiss();
					Toast.makeText(context, getText(R.string.Connection_Detail_Fail_Not_Support), Toast.LENGTH_LONG)
							.show();
					finish();
					break;
				// Toasts the address and port the P2P socket reported before the switch to a
				// direct connection.
				case DEBUG1:
					String ip_str = dataManager.getP2pSocket().getTCPIP();
					int port_int = dataManager.getP2pSocket().getTCPPort();
					String tmsg = "TCP connec start ip = ";
					tmsg += ip_str;
					tmsg += "  port = ";
					tmsg += port_int;
					Toast.makeText(context, tmsg, Toast.LENGTH_LONG).show();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Direct connection: both sockets are created here from the stored recorder data and connected
	 * on a worker thread, and 0 from both means success. Success posts CONNECTED, then after half
	 * a second GET_CAMERA_INFO, waits for getCameraInfo and posts DO_PLAY. Otherwise -6 from the
	 * manager socket posts NOT_SUPPORT and anything else posts FAIL, with both codes in arg2. The
	 * method returns true at once; the outcome arrives through connectionHandler.
	 */
	private boolean connect() {
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));

		new Thread() {
			public void run() {
				use_p2p = false;
				dataManager.setUseP2p(use_p2p);
				Message msg;
				try {
					StreamSocket streamSocket = dataManager.getStreamSocket();
					// The stream socket is connected even when the manager connection failed, so
					// both codes can be reported.
					int managerSocketError = dataManager.getManagerSocket().connect();
					int streamSocketError = dataManager.getStreamSocket().connect();
					if (managerSocketError == 0 && streamSocketError == 0) {
						msg = connectionHandler.obtainMessage();
						msg.arg1 = CONNECTION_RESULT_CONNECTED;
						connectionHandler.sendMessage(msg);

						sleep(500);
						msg = connectionHandler.obtainMessage();
						msg.arg1 = CONNECTION_RESULT_GET_CAMERA_INFO;
						connectionHandler.sendMessage(msg);

						streamSocket.getCameraInfo();
						connectDialog.dismiss();
						msg = connectionHandler.obtainMessage();
						msg.arg1 = CONNECTION_RESULT_DO_PLAY;
						connectionHandler.sendMessage(msg);
					} else {
						msg = connectionHandler.obtainMessage();
						if (managerSocketError == -6) {
							msg.arg1 = CONNECTION_RESULT_NOT_SUPPORT;
						} else {
							msg.arg1 = CONNECTION_RESULT_FAIL;
						}
						msg.arg2 = managerSocketError * -100;
						msg.arg2 = msg.arg2 + (streamSocketError * -1);
						connectionHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					msg = connectionHandler.obtainMessage();
					msg.arg1 = CONNECTION_RESULT_FAIL;
					connectionHandler.sendMessage(msg);
					Log.e("PlayerActivity.class", e.toString());
				}
			}
		}.start();

		return true;
	}

	/**
	 * Starts playback on the HikSocket and polls its login state every 50 ms: -1 fails, 1
	 * succeeds, and any other value keeps polling. On success it reads the input count, camera
	 * info, channel table and the user's access rights, then posts DO_PLAY. cameraInfos is set on
	 * this thread before the post, so the handler reads a loaded table.
	 */
	private boolean connecthik() {
		// ## Hikvision Initialize Thread
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
		dataManager.setP2pSocket(new P2pSocket(thisDVRPC));

		new Thread() {
			public void run() {
				dataManager.getHikSocket().play_start();
				boolean run_thread = true;

				int stat = 0;
				while (run_thread) {
					stat = dataManager.getHikSocket().getLoginStat();
					if (stat == -1) {
						run_thread = false;
					} else if (stat == 1) {
						run_thread = false;
					} else {
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (stat == -1) {
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = CONNECTION_RESULT_FAIL;
					connectionHandler.sendMessage(msg);
				} else {
					dataManager.getHikSocket().setMaxCameraInput();
					dataManager.getHikSocket().getCameraInfo();
					cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat(); 
					dataManager.getHikSocket().userlistaccessright();
					connectDialog.dismiss();
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = CONNECTION_RESULT_DO_PLAY;
					connectionHandler.sendMessage(msg);
				}
			}
		}.start();
		return true;
	}

	/**
	 * P2P connection with a fallback. A negative recorder port from the P2P socket fails at once.
	 * Otherwise the login state is polled every 50 ms: 1 succeeds as on the hikvision path, -1
	 * fails, and -200 switches to a direct connection to the address the P2P socket reports.
	 * use_p2p and dataManager's copy record which transport ends up in use.
	 */
	private boolean connectp2p() {
		// ## P2P Initialize Thread
		DVRPC thisDVRPC = dataManager.getDvrPC();
		dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
		dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
		dataManager.setP2pSocket(new P2pSocket(thisDVRPC));

		new Thread() {
			public void run() {
				dataManager.getP2pSocket().play_start();
				boolean run_thread = true;

				int stat = 0;

				// With a negative port the loop below is skipped, and stat -1 posts FAIL.
				if (dataManager.getP2pSocket().getDvrPort() < 0) {
					use_p2p = false;
					dataManager.setUseP2p(use_p2p);
					run_thread = false;
					stat = -1;
				} else {
					use_p2p= true;
					dataManager.setUseP2p(use_p2p);
					run_thread = true;
					stat = 0;
				}

				while (run_thread) {
					stat = dataManager.getP2pSocket().getLoginStat();
					if (stat == -1 || stat == -200) {
						use_p2p = false;
						dataManager.setUseP2p(use_p2p);
						run_thread = false;
					} else if (stat == 1) {
						run_thread = false;
					} else {
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (stat == -200) {
					// ## Back to DirectConnect
					DVRPC thisDVRPC = dataManager.getDvrPC();
					
					String ip = dataManager.getP2pSocket().getTCPIP();
					int port = dataManager.getP2pSocket().getTCPPort();
					
					// The reported address and port are written into the shared recorder settings,
					// so sockets built from them afterwards connect directly.
					thisDVRPC.getParam().setPort(Integer.toString(port));
					thisDVRPC.getParam().setIpaddr(ip);
					
					Message msg1 = connectionHandler.obtainMessage();
					msg1.arg1 = DEBUG1;
					connectionHandler.sendMessage(msg1);
					// Fresh sockets are built from the rewritten settings, and the stream socket's
					// thread is started if it is not yet running. From here the steps and messages
					// match connect.
					dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
					dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
					dataManager.setP2pSocket(new P2pSocket(thisDVRPC));
					
					use_p2p = false;
					dataManager.setUseP2p(use_p2p);
					
					if(!dataManager.getStreamSocket().isStarted())
						dataManager.getStreamSocket().start();
					
					try {
						StreamSocket streamSocket = dataManager.getStreamSocket();
						
						int manStatus = dataManager.getManagerSocket().connect();
						int streamStatus = dataManager.getStreamSocket().connect();

						if (manStatus == 0 && streamStatus == 0) {
							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = CONNECTION_RESULT_CONNECTED;
							connectionHandler.sendMessage(msg1);

							sleep(500);

							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = CONNECTION_RESULT_GET_CAMERA_INFO;
							connectionHandler.sendMessage(msg1);
							
							streamSocket.getCameraInfo();
							
							connectDialog.dismiss();
							
							msg1 = connectionHandler.obtainMessage();
							msg1.arg1 = CONNECTION_RESULT_DO_PLAY;
							connectionHandler.sendMessage(msg1);
						} else {
							msg1 = connectionHandler.obtainMessage();
							if(manStatus == -6)
								msg1.arg1 = CONNECTION_RESULT_NOT_SUPPORT;
							else
								msg1.arg1 = CONNECTION_RESULT_FAIL;
								
							msg1.arg2 = manStatus * -100;
							msg1.arg2 += streamStatus * -1;
							
							connectionHandler.sendMessage(msg1);
						}
					} catch (Exception ex) {
						msg1 = connectionHandler.obtainMessage();
						msg1.arg1 = CONNECTION_RESULT_FAIL;
						connectionHandler.sendMessage(msg1);
						Log.e("PlayerActivity.class", ex.toString());
					}
					
				} else if (stat == -1) {
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = CONNECTION_RESULT_FAIL;
					connectionHandler.sendMessage(msg);
				} else {
					dataManager.getP2pSocket().setMaxCameraInput();
					dataManager.getP2pSocket().getCameraInfo();
					cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat(); 
					dataManager.getP2pSocket().userlistaccessright();
					connectDialog.dismiss();
					Message msg = connectionHandler.obtainMessage();
					msg.arg1 = CONNECTION_RESULT_DO_PLAY;
					connectionHandler.sendMessage(msg);
				}
			}
		}.start();
		return true;
	}

	/**
	 * After one second, asks the HikSocket for the current channel again on a worker thread. It is
	 * used after re-creation and restart, where the stream was disconnected. playChannelFlag and
	 * the grid flag are read once the second has passed.
	 */
	private boolean play_wait() {
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dataManager.getHikSocket().changeChannel(playChannelFlag, dataManager.isMultiCamera(), 0);
			}

		}.start();

		return true;
	}

	/**
	 * Sends one PTZ command on its own thread. Each case passes the stored PTZ speed, and the
	 * non-hikvision paths also give the play channel to the manager socket. A negative result is
	 * only logged. Thread.run without a Runnable does nothing, so the super.run call has no
	 * effect.
	 */
	class SendCommand extends Thread {
		// The action is taken when the thread is made, so a later press or release can't change it.
		private final int action = PTZ_Action;

		@Override
		public void run() {
			super.run();

			switch (action) {
			case PTZ_Action_Left: { // pan left
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltLeft(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltLeft(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_Up: { // tilt up
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltUp(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltUp(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_Right: { // pan right
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltRight(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltRight(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_Down: { // tilt down
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltDown(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltDown(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_ZoomPlus: { // zoom in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltZoomIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltZoomIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_ZoomMinus: { // zoom out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltZoomOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltZoomOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_IRISPlus: { // iris in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltIrisIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltIrisIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_IRISMinus: { // iris out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltIrisOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltIrisOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_FOCUSPlus: { // focus in
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltFocusIn(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltFocusIn(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_FOCUSMinus: { // focus out
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltFocusOut(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltFocusOut(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			case PTZ_Action_Stop: { // stop
				if (hikvision) {
					if (dataManager.getHikSocket().setPanTiltStop(dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				} else {
					if (dataManager.getManagerSocket().setPanTiltStop(dataManager.getPlayChannel(),
							dataManager.getConnectedDVRInfo().getPtzSpeed()) < 0)
						Log.e("PlayerActivity.class", "Manager Socket ERROR");
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Runs when a channel's timeout is not cancelled in time. It queues the no-video image for
	 * that channel with time stamp 0 and raises the matching flag, then cancels its own timer,
	 * which ends that timer's thread.
	 */
	private final class TimeoutTimerTask extends TimerTask {

		private int cameraChannel = 0;
		private Timer timer;
		private int camera;

		/**
		 * camera is 0 for the single view and 1 to 4 for grid slots.
		 */
		public TimeoutTimerTask(int channel, Timer timer, int camera) {
			this.cameraChannel = channel;
			this.timer = timer;
			this.camera = camera;
		}

		@Override
		public void run() {
			Bitmap bit = BitmapFactory.decodeResource(context.getResources(), R.drawable.novideo);
			dataManager.getDrawImages().add(new DataManagerStructure.DrawImageInfo(bit, 0L, cameraChannel));
			// Single view raises the general flag. Grid slots map by camera mod 4: 1, 2 and 3 go
			// to the first three flags, and 4 wraps to 0, the fourth. The grid flag is read when
			// the task runs, not when it was armed.
			if (!dataManager.isMultiCamera()) {
				dataManager.setNoVideo(true);
			} else {
				switch (camera % 4) {
				case 0:
					dataManager.setNoVideoCh4(true);
					break;
				case 1:
					dataManager.setNoVideoCh1(true);
					break;
				case 2:
					dataManager.setNoVideoCh2(true);
					break;
				case 3:
					dataManager.setNoVideoCh3(true);
					break;
				default:
					break;
				}
			}

			// changeChannel or finish may later cancel the same timer again through the activity's
			// own field; a second cancel has no effect.
			this.timer.cancel();
			this.timer = null;
		}

	}
}
