package com.pelnonex.iSmartView.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.view.Display;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonex.iSmartView.DataManager;
import com.pelnonex.iSmartView.Globals;
import com.pelnonex.iSmartView.R;
import com.pelnonex.iSmartView.Utilities;
import com.pelnonex.iSmartView.network.HikSocket;
import com.pelnonex.iSmartView.network.Protocol;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity implements Globals, Protocol {

   private final String CLASS_NAME = "PlayerActivity.class";

   private final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

   private final int CONNECTION_RESULT_CONNECTED = 1;
   private final int CONNECTION_RESULT_GET_CAMERA_INFO = 2;
   private final int CONNECTION_RESULT_READY = 3;
   private final int CONNECTION_RESULT_DO_PLAY = 4;
   private final int CONNECTION_RESULT_FAIL = 99;
   private final int CONNECTION_RESULT_NOT_SUPPORT = 100;

   private final int DEBUG1 = 1001;

   private DataManager dataManager = DataManager.getInstance();
   private Context context;

   private boolean is_zoom;
   /**
    * -1 means no zoom action is selected.
    */
   private int zoomType = -1;
   private int presetType = 6;

   private ConnectivityManager cm;
   private BroadcastReceiver receiver;

   private ProgressDialog connectDialog;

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
   private TextView naviChannelName;
   private int selectedPresetID = -1;
   private int selectedTourID = -1;
   private Protocol.PRESET_ID presetIDs[];
   private Protocol.PRESET_ID tourIDs[];

   int display_ch;
   int display_ratio;
   private int playChannelFlag = 0;
   private int naviChannel = 0;

   private Timer timer;

   private PowerManager.WakeLock wl;

   private Protocol.CH_STAT[] cameraInfos;

   private boolean double_touch;
   private float x = 0.0f;
   private int PTZ_Action = -1;

   private MediaScannerConnection msc;
   private String SaveImagePath;

   int deviceWidth, deviceHeight;

   private boolean hikvision;

   private boolean use_p2p;

   private Timer ch1Timer;
   private Timer ch2Timer;
   private Timer ch3Timer;
   private Timer ch4Timer;

   private Handler connectionHandler;

   /**
    * Touch modes for the zoom gestures: no gesture, one-finger drag, or two-finger zoom.
    */
   static final int NONE = 0;
   static final int DRAG = 1;
   static final int ZOOM = 2;
   int mode = NONE;
   int posX1 = 0, posX2 = 0;
   int posY1 = 0, posY2 = 0;
   /**
    * Start at 1 so that a distance ratio taken before the first measurement is 1.
    */
   float oldDist = 1f, newDist = 1f;
   int zoomMove;
   int zoomX, zoomY;
   int beforezoomX, beforezoomY, beforezoomMove;
   int moveW, moveH, movex1, movex2, movey1, movey2;
   int beforemoveW, beforemoveH;
   int m_display_width, m_display_height;

   private boolean first_initZoom;

   private boolean is_frame;

   private int orientation;

   private int init_width;
   private int init_height;

   // Scans a saved snapshot into the media store once the scanner is connected.
   private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
      @Override
      public void onMediaScannerConnected() {
         // Nothing is scanned until a snapshot path has been set.
         if (SaveImagePath != null) {
            msc.scanFile(SaveImagePath, null);
         }
      }

      @Override
      public void onScanCompleted(String path, Uri uri) {
         // Disconnects after each scan, so the connection is reopened for the next snapshot.
         msc.disconnect();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

      // All setup runs only when an active network exists. Otherwise a toast is shown and the
      // activity finishes one second later.
      if (cm.getActiveNetworkInfo() != null) {
         hikvision = dataManager.getUseHik();
         WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
         int ip = wm.getConnectionInfo().getIpAddress();
         dataManager.setMyIP(Formatter.formatIpAddress(ip));
         dataManager.saveInstanceData(this.context);

         is_frame = false;

         first_initZoom = true;

         SaveImagePath = null;

         msc = new MediaScannerConnection(this, mScanClient);
         dataManager.setBeforeImage(null);
         dataManager.getDrawImages().clear();
         boolean before_novideo = dataManager.isNoVideo();
         clearNoVideoDatas();
         // The previous frame or frames are re-added so the surfaces have something to draw before
         // new video arrives.
         if (dataManager.getBeforeDrawInfo() != null) {
            dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());
         }
         for (int i = 0; i < 4; i++) {
            if (dataManager.isMultiCamera() == true) {
               if (dataManager.getBeforeMultiDrawInfo()[i] != null) {
                  dataManager.getDrawImages().add(dataManager.getBeforeMultiDrawInfo()[i]);
               }
            }
         }

         // Recorded so the receiver can compare later. Losing the network, or any change in the
         // network type name (for example WIFI to MOBILE), finishes the player.
         dataManager.setConnectionType(cm.getActiveNetworkInfo().getTypeName());
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Connectivity broadcasts are filtered to this action only.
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
         registerReceiver(receiver, filter);

         Display devDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         // The rotation is 0 to 3, and 1 and 3 are the quarter turns. On landscape-type devices
         // those give the portrait layout; otherwise the mapping is reversed.
         orientation = devDisplay.getOrientation();
         dataManager.setDeviceHeight(devDisplay.getHeight());
         dataManager.setDeviceWidth(devDisplay.getWidth());
         dataManager.setDevOrientation(orientation);

         requestWindowFeature(Window.FEATURE_NO_TITLE);

         if (dataManager.is_landscape_type()) {
            if (orientation == 1 || orientation == 3) {
               // Orientation is requested only on first creation. A recreated instance keeps the
               // orientation already requested.
               if (savedInstanceState == null) {
                  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               }
               setContentView(R.layout.player_potrait);
               m_display_width = dataManager.getDeviceWidth();
               // The portrait video area is 4:3. For example, a width of 720 gives a height of
               // 540.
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
            if (orientation == 0 || orientation == 2) {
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

         // Builds a 2x2 grid of half-size cells: guider1 at top-right, guider2 at bottom-left,
         // guider3 at bottom-right. With 720x540, each cell is 360x270 with offsets of 360 and
         // 270. Integer division drops the odd pixel.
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

         // Only the hikvision path shows the three extra quadrants.
         if (!hikvision) {
            surfaceView1.setVisibility(SurfaceView.INVISIBLE);
            screenguider1.setVisibility(LinearLayout.INVISIBLE);

            surfaceView2.setVisibility(SurfaceView.INVISIBLE);
            screenguider2.setVisibility(LinearLayout.INVISIBLE);

            surfaceView3.setVisibility(SurfaceView.INVISIBLE);
            screenguider3.setVisibility(LinearLayout.INVISIBLE);
         }

         // The context field holds this activity only from here on.
         this.context = this;

         PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
         // FULL_WAKE_LOCK keeps the screen and CPU on. It is acquired once per creation that has a
         // network.
         wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "iSmartView");
         wl.acquire();

         if (hikvision) {
            if (savedInstanceState == null) {
               Protocol.DVRPC thisDVRPC = dataManager.getDvrPC();
               dataManager.setHikSocket(new HikSocket(thisDVRPC));
            } else {
               dataManager.getHikSocket().disconnection();
            }
         }

         loadResource();

         updateTitle();

         // Set Listener and Action.
         setListener();
         // A msg.arg1 of 0 reports frame state: an arg2 of 0 means no frame, anything else means a
         // frame arrived. Returning false leaves the message unconsumed.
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
                     // first_initZoom is set true in onCreate, so the zoom is reset only once per
                     // instance, on the first frame.
                     if (first_initZoom) {
                        resetZoom();
                        first_initZoom = false;
                     }

                     is_frame = true;
                     // For non-hikvision connections, the save button is shown only while a frame
                     // is present and no-video is not set.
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

         if (savedInstanceState == null) {
            initPlayer();
            // A non-numeric port makes parseInt throw NumberFormatException. For non-hikvision
            // connections, port 0 selects the p2p connection.
            int iport = Integer.parseInt(dataManager.getDvrPC().getParam().getPort());
            if (hikvision) {
               connecthik();
               // For hikvision, the save button is shown at once instead of waiting for the first
               // frame.
               ptzMenu_Save.setVisibility(ImageButton.VISIBLE);
            } else {
               if (iport == 0) {
                  connectp2p();
               } else {
                  connect();
               }
            }
         } else {
            if (hikvision) {
               // In multi-camera hikvision mode, saving is hidden.
               if (dataManager.isMultiCamera()) {
                  ptzMenu_Save.setVisibility(ImageButton.INVISIBLE);
               } else {
                  ptzMenu_Save.setVisibility(ImageButton.VISIBLE);
               }
               // Camera status is taken from whichever socket is already open. No new connection
               // is made on recreation.
               cameraInfos = dataManager.getHikSocket().getDvrPC().getCh_stat();
            } else {
               if (use_p2p) {
                  cameraInfos = dataManager.getP2pSocket().getDvrPC().getCh_stat();
               } else {
                  cameraInfos = dataManager.getStreamSocket().getDVRPC().getCh_stat();
               }
            }

            if (dataManager.isMultiCamera()) {
               // In multi-camera mode the play channel is a flag set. Its first converted channel
               // becomes both the play and navigation channel.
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
               // Restores the no-video state captured before clearNoVideoDatas().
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

         // The delay lets the toast show for a second before the activity closes.
         Timer timer = new Timer();
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               finish();
            }
         }, 1000);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      // The flag is cleared before finishing so the shutdown request acts only once.
      if (dataManager.getShutdownPlayerActivity()) {
         dataManager.setShutdownPlayerActivity(false);
         finish();
      }
   }

}
