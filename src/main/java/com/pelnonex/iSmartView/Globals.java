/*
 * Holds constants shared by every class that implements this interface, including file names and
 * paths, default form values, buffer and screen sizes, and PTZ and side-menu codes.
 */
package com.pelnonex.iSmartView;

/**
 * Interface fields are implicitly public static final, so an implementing class such as
 * AddDvrListActivity can use DEFAULT_DVR_PORT without a qualifier.
 */
public interface Globals {
	String CONFIG_FILE_NAME = "config.dat";
	String CONFIG_FILE_PATH = "file:///store/home/user/SmartView/";
	
	String SAVE_IMAGE_PATH = "file:///store/home/user/pictures/SmartView/";
	
	String CONFIG_DATA = "CONFIG-DATA";
	String DVR_INFO = "DVR-INFO";
	String DVR_INFO_NAME = "DVR-NAME";
	String DVR_INFO_IP = "DVR-IP";
	String DVR_INFO_PORT = "DVR-PORT";
	String DVR_INFO_ID = "DVR-ID";
	String DVR_INFO_PASSWORD = "DVR-PASSWORD";
	String DVR_INFO_PTZ_SPEED = "DVR-PTZSPEED";
	/**
	 * The defaults are strings because they are written straight into EditText fields. The
	 * literals "9000" and "9091" in AddDvrListActivity equal DEFAULT_TVI_PORT and
	 * DEFAULT_DVR_PORT.
	 */
	String DEFAULT_DVR_TIMEOUT = "10";
	String DEFAULT_TVI_PORT = "9000";
	String DEFAULT_DVR_PORT = "9091";
	
	String ACTIVITY_COMMUNICATION_SELECTED_IMAGE = "ACTIVITY_CUMMUNICATION_SELECTED_IMAGE";
	
	int SOCKET_BUFFER_SIZE = 8012;
	int SOCKET_TIMEOUT = 5000;
	/**
	 * Milliseconds: 1000 * 30 = 30000, which is 30 seconds.
	 */
	int NETWORK_PING_TIME = 1000 * 30;
	int DAY_BUF_SIZE = 48960;
	int DAY2_BUF_SIZE = 103680;
	int MONTH_BUF_SIZE = 36;
	int FRAME_INFO_2_SIZE = 36;
	
	int STATUS_SIZE_HEIGHT = 48;
	int BANNER_SIZE_HEIGHT = 40;
	int STATUS_SIZE_WIDTH = 480;
	int BANNER_SIZE_WIDTH = 480;
	int DEVICE_SIZE_WIDTH = 480;
	int DEVICE_SIZE_HEIGHT = 360;
	
	int LIST_ELEMENTS_HEIGHT_SIZE = 40;
	int LIST_IMAGE_ELEMENTS_HEIGHT_SIZE = 60;

	int PLAYER_UI_UPDATE_SAVE = 0;	
	/**
	 * Action codes run without gaps from 0 to 10.
	 */
	int PTZ_Action_Left = 0;
	int PTZ_Action_Up = 1;
	int PTZ_Action_Right = 2;
	int PTZ_Action_Down = 3;
	int PTZ_Action_ZoomPlus = 4;
	int PTZ_Action_ZoomMinus = 5;
	int PTZ_Action_IRISPlus = 6;
	int PTZ_Action_IRISMinus = 7;
	int PTZ_Action_FOCUSPlus = 8;
	int PTZ_Action_FOCUSMinus = 9;
	int PTZ_Action_Stop = 10;

	int PTZ_CONTROL_TYPE_ZOOM = 0;
	int PTZ_CONTROL_TYPE_IRIS = 1;
	int PTZ_CONTROL_TYPE_FOCUS = 2;
	int PTZ_CONTROL_TYPE_SPEED = 3;
	int PTZ_CONTROL_TYPE_PRESET = 4;
	int PTZ_CONTROL_TYPE_TOUR = 5;
	int PTZ_CONTROL_TYPE_CHANNEL = 6;
	/**
	 * A value of -1 means no control type is selected; SIDE_MENU_NONE below follows the same
	 * convention.
	 */
	int PTZ_CONTROL_TYPE_NONE = -1;
	
	int SIDE_MENU_CHANNEL = 0;
	int SIDE_MENU_PTZ = 1;
	int SIDE_MENU_PRESET = 2;
	int SIDE_MENU_TOUR = 3;
	int SIDE_MENU_MULTI1 = 4;
	int SIDE_MENU_ZOOM = 5;
	int SIDE_MENU_IRIS = 6;
	int SIDE_MENU_FOCUS = 7;
	int SIDE_MENU_SPEED = 8;
	int SIDE_MENU_MULTI4 = 9;
	int SIDE_MENU_NONE = -1;

	int PLAYER_WIDTH = 480;
	int PLAYER_HEIGHT = 272;
	int PLAYER_INIT_ZOOM = 1;
	int PLAYER_SIDE_MENU_WIDTH = 63;
	int PLAYER_SIDE_MENU_HEIGHT = 54;
	

	int VIEW_THREAD_DRAW_SLEEP = 50;
	int SWING_SENSITIVITY = 50;
}
