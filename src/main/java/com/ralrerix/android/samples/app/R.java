package com.ralrerix.android.samples.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class styleable {

	    /** Attribute for the image aspect ratio. */
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int TriangleDirection_colorValue=1;
        public static final int TriangleDirection_direction=0;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] LoadingImageView = {
            2130772000, 2130772001, 2130772002
        };
        public static final int[] TriangleDirection = {
            2130772035, 2130772036
        };

        // Circle indicator

        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 3;
        public static final int CirclePageIndicator_pageColor = 4;
        public static final int CirclePageIndicator_radius = 5;
        public static final int CirclePageIndicator_snap = 6;
        public static final int CirclePageIndicator_strokeColor = 7;
        public static final int CirclePageIndicator_strokeWidth = 8;

        public static final int[] CirclePageIndicator = new int[] {
            android.R.attr.orientation,android.R.attr.background,
            2130771984, 2130771985, 2130771986, 2130771987,
            2130771988, 2130771989, 2130771990};
        
        // map attr
        
        /**
         * <p>This indicates the desired map display type.
         * Must be one of the following constant values.</p>
         * 
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <thead>
         * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
         * </thead>
         * <tr><td><code>none</code></td><td>0</td><td>Don't display a map</td></tr>
         * <tr><td><code>normal</code></td><td>1</td><td>Basic map</td></tr>
         * <tr><td><code>satellite</code></td><td>2</td><td>Satellite map</td></tr>
         * <tr><td><code>terrain</code></td><td>3</td><td>Terrain map</td></tr>
         * <tr><td><code>hybrid</code></td><td>4</td><td>Satellite/Road map hybrid</td></tr>
         * </table>
         */
         public static final int MapAttrs_mapType = 0;
        
        /**
         * <p>This indicates the preferred initial direction of the camera
         * as a bearing in degrees.</p>
         * 
         * <p>This can also be set via a method on {@link GoogleMapOptions}.</p>
         * 
         * <p>This corresponds to {@link CameraPosition#bearing}.</p>
         */
         public static final int MapAttrs_cameraBearing = 1;
        
        /**
         * <p>This indicates the preferred initial building latitude of the camera.</p>
         * 
         * <p>This corresponds to {@link LatLng#latitude} of 
         * {@link CameraPosition#target}</p>
         */
         public static final int MapAttrs_cameraTargetLat = 2;
        
        /**
         * <p>This indicates the preferred initial building longitude
         * of the camera.</p>
         * 
         * <p>This corresponds to {@link LatLng#longitude} of 
         * {@link CameraPosition#target}</p>
         */
         public static final int MapAttrs_cameraTargetLng = 3;

        /**
         * <p>This indicates the preferred initial angle at which the camera is
         * looking at the current map center as an angle in degrees from the 
         * nadir (directly below). Note that the maximum possible value of 
         * this attribute varies depending on the zoom level of the current 
         * map viewport. (The minimum is always 0.)</p>
         * 
         * <p>This can also be set via a method on 
         * {@link GoogleMapOptions}.</p>
         * 
         * <p>This corresponds to {@link CameraPosition#tilt}.</p>
         */
         public static final int MapAttrs_cameraTilt = 4;
        
         /**
          * <p>This indicates the preferred initial zoom level of the camera.</p>
          * 
          * <p>This can also be set via a method on {@link GoogleMapOptions}.</p>
          * 
          * <p>This corresponds to {@link CameraPosition#zoom}.</p>
          */
          public static final int MapAttrs_cameraZoom = 5;
         
         /**
          * <p>If true, a lightweight version of {@link MapView} is created, which has only a map.  It is
          * faster to create than a normal {@link MapView}.</p>
          *
          * <p>If true, this value also forces {@link #zOrderOnTop} to {@code true}.</p>
          * 
          * <p>This can also be set via a method on {@link GoogleMapOptions}.</p>
          */
          public static final int MapAttrs_liteMode = 6;
         
         /**
          * <p>This specifies whether compass is enabled or disabled.</p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiCompass = 7;
         
         /**
          * <p>This specifies whether rotate gestures are enabled or
          * disabled.</p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiRotateGestures = 8;
         
         /**
          * <p>This specifies whether scrolling gestures are enabled or
          * disabled.</p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiScrollGestures = 9;
         
         /**
          * <p>This specifies whether tilt gestures are enabled or disabled.
          * </p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiTiltGestures = 10;
         
         /**
          * <p>This specifies whether zoom controls are enabled or disabled.
          * </p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiZoomControls = 11;
         
         /**
          * <p>This specifies whether zooming gestures are enabled or disabled.
          * </p>
          * 
          * <p>This can also be set via a method on {@link UiSettings}.</p>
          */
          public static final int MapAttrs_uiZoomGestures = 12;
         
         /**
          * <p>If true, the {@link GoogleMap} acquires references on its dependencies, such as
          * {@link LocationSource} while the view exists.  A {@code SupportMapFragment} or
          * {@code MapFragment} sets this to true and releases it at
          * {@link Fragment#onDestroyView}.  In order to use the {@code GoogleMap} before
          * {@code SupportMapFragment} or {@code MapFragment} processes
          * {@link Fragment#onResume}, it is possible to call methods of
          * {@code GoogleMap} after {@link FragmentManager#executePendingTranscations}.</p>
          * 
          * <p>The default value is true.</p>
          *
          * <p>If it is not used with map fragment, always behaves as true and has no effect.</p>
          *
          */
         public static final int MapAttrs_useViewLifecycle = 13;

         public static final int MapAttrs_zOrderOnTop = 14;

         /**
          * <p>If true, the map toolbar will be available.
          * 
          * <p>The default value is true.</p>
          */
         public static final int MapAttrs_uiMapToolbar = 15;
         /**
          * <p>This specifies whether this map uses ambient mode.</p>
          *
          * <p>This can also be set via a method on {@link GoogleMapOptions}.</p>
          */
         public static final int MapAttrs_ambientEnabled = 16;
        
           public static final int[] MapAttrs = {
                2130772003, 2130772004,
                2130772005, 2130772006,
                2130772007, 2130772008,
                2130772009,
                2130772010, 2130772011,
                2130772012, 2130772013,
                2130772014, 2130772015,
                2130772016,
                2130772017, 2130772018
                , 2130772019
              };

        public static final int SettingTwoLineText_caption = 0;
        public static final int SettingTwoLineText_description = 1;
        public static final int[] SettingTwoLineText = {
           2130772030, 2130772031
        };
        
        // Base ActionBar Popover
        public static final int BaseActionPopover_anchorLeft = 1;
        public static final int BaseActionPopover_anchorTop = 2;
        public static final int BaseActionPopover_anchorWidth = 3;
        public static final int BaseActionPopover_anchorHeight = 4;
        public static final int BaseActionPopover_contentBackground = 0;
        public static final int[] BaseActionPopover = {
        	2130771968,
        	2130771969, 2130771970,
        	2130771971, 2130771972
        };
        
        // Layout
        public static final int BaseActionPopover_Layout_layoutStrategy = 0;
        public static final int BaseActionPopover_Layout_displayFirst = 1;
        public static final int BaseActionPopover_Layout_displaySecond = 2;
        public static final int BaseActionPopover_Layout_displayThird = 3;
        public static final int BaseActionPopover_Layout_displayForth = 4;
        public static final int BaseActionPopover_Layout_displayPadding = 5;
        public static final int BaseActionPopover_Layout_firstDisplayPadding = 6;
        public static final int BaseActionPopover_Layout_secondDisplayPadding = 7;
        public static final int BaseActionPopover_Layout_thirdDisplayPadding = 8;
        public static final int BaseActionPopover_Layout_fourthDisplayPadding = 9;
        public static final int BaseActionPopover_Layout_enablePointCenterX = 10;
        public static final int[] BaseActionPopover_Layout = {
        	2130771973,
        	2130771974, 2130771975,
        	2130771976, 2130771977,
        	2130771978, 2130771979,
        	2130771980, 2130771981,
        	2130771982, 2130771983
        };
        
        // Grid Action Tab
        public static final int GridActionTabView_maxTextSize = 0;
        public static final int GridActionTabView_minTextSize = 1;
        public static final int GridActionTabView_autoResize = 2;
        public static final int GridActionTabView_autoResizePrecision = 3;
        public static final int[] GridActionTabView = {
        	2130771993, 2130771994,
        	2130771995, 2130771996
        };
        
        // GridTabs View
        public static final int GridActionTabsView_minWidthWithOneChild = 0;
        public static final int GridActionTabsView_minWidthWithTwoChild = 1;
        public static final int GridActionTabsView_sameChildSize = 2;
        
        public static final int[] GridActionTabsView = {
        	2130771997, 2130771998,
        	2130771999
        };
        
        // View Pager Indicator
       public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
       public static final int[] ViewPagerIndicator = {
            2130772037
        };

       public static final int ScrollView_android_scrollbarSize = 0;
       public static final int ScrollView_android_scrollbarThumbHorizontal = 1;
       public static final int ScrollView_android_scrollbarThumbVertical = 2;
       public static final int ScrollView_android_scrollbarTrackHorizontal = 3;
       public static final int ScrollView_android_scrollbarTrackVertical = 4;
       public static final int ScrollView_android_scrollbarAlwaysDrawHorizontalTrack = 5;
       public static final int ScrollView_android_scrollbarAlwaysDrawVerticalTrack = 6;
       public static final int ScrollView_android_scrollbarStyle = 7;
       public static final int ScrollView_android_id = 8;
       public static final int ScrollView_android_tag = 9;
       public static final int ScrollView_android_scrollX = 10;
       public static final int ScrollView_android_scrollY = 11;
       public static final int ScrollView_android_background = 12;
       public static final int ScrollView_android_padding = 13;
       public static final int ScrollView_android_paddingLeft = 14;
       public static final int ScrollView_android_paddingTop = 15;
       public static final int ScrollView_android_paddingRight = 16;
       public static final int ScrollView_android_paddingBottom = 17;
       public static final int ScrollView_android_focusable = 18;
       public static final int ScrollView_android_focusableInTouchMode = 19;
       public static final int ScrollView_android_visibility = 20;
       public static final int ScrollView_android_fitsSystemWindows = 21;
       public static final int ScrollView_android_scrollbars = 22;
       public static final int ScrollView_android_fadingEdge = 23;
       public static final int ScrollView_android_fadingEdgeLength = 24;
       public static final int ScrollView_android_nextFocusLeft = 25;
       public static final int ScrollView_android_nextFocusRight = 26;
       public static final int ScrollView_android_nextFocusUp = 27;
       public static final int ScrollView_android_nextFocusDown = 28;
       public static final int ScrollView_android_clickable = 29;
       public static final int ScrollView_android_longClickable = 30;
       public static final int ScrollView_android_saveEnabled = 31;
       public static final int ScrollView_android_drawingCacheQuality = 32;
       public static final int ScrollView_android_duplicateParentState = 33;
       public static final int ScrollView_android_minWidth = 34;
       public static final int ScrollView_android_minHeight = 35;
       public static final int ScrollView_android_soundEffectsEnabled = 36;
       public static final int ScrollView_android_keepScreenOn = 37;
       public static final int ScrollView_android_isScrollContainer = 38;
       public static final int ScrollView_android_hapticFeedbackEnabled = 39;
       public static final int ScrollView_android_onClick = 40;
       public static final int ScrollView_android_contentDescription = 41;
       public static final int ScrollView_android_scrollbarFadeDuration = 42;
       public static final int ScrollView_android_scrollbarDefaultDelayBeforeFade = 43;
       public static final int ScrollView_android_fadeScrollbars = 44;
       public static final int[] ScrollView = {
               android.R.attr.scrollbarSize,
               android.R.attr.scrollbarThumbHorizontal,
               android.R.attr.scrollbarThumbVertical,
               android.R.attr.scrollbarTrackHorizontal,
               android.R.attr.scrollbarTrackVertical,
               android.R.attr.scrollbarAlwaysDrawHorizontalTrack,
               android.R.attr.scrollbarAlwaysDrawVerticalTrack,
               android.R.attr.scrollbarStyle,
               android.R.attr.id,
               android.R.attr.tag,
               android.R.attr.scrollX,
               android.R.attr.scrollY,
               android.R.attr.background,
               android.R.attr.padding,
               android.R.attr.paddingLeft,
               android.R.attr.paddingTop,
               android.R.attr.paddingRight,
               android.R.attr.paddingBottom,
               android.R.attr.focusable,
               android.R.attr.focusableInTouchMode,
               android.R.attr.visibility,
               android.R.attr.fitsSystemWindows,
               android.R.attr.scrollbars,
               android.R.attr.fadingEdge,
               android.R.attr.fadingEdgeLength,
               android.R.attr.nextFocusLeft,
               android.R.attr.nextFocusRight,
               android.R.attr.nextFocusUp,
               android.R.attr.nextFocusDown,
               android.R.attr.clickable,
               android.R.attr.longClickable,
               android.R.attr.saveEnabled,
               android.R.attr.drawingCacheQuality,
               android.R.attr.duplicateParentState,
               android.R.attr.minWidth,
               android.R.attr.minHeight,
               android.R.attr.soundEffectsEnabled,
               android.R.attr.keepScreenOn,
               android.R.attr.isScrollContainer,
               android.R.attr.hapticFeedbackEnabled,
               android.R.attr.onClick,
               android.R.attr.contentDescription,
               android.R.attr.scrollbarFadeDuration,
               android.R.attr.scrollbarDefaultDelayBeforeFade,
               android.R.attr.fadeScrollbars
               };

       public static final int ProgressWheel_matProg_progressIndeterminate = 0;
       public static final int ProgressWheel_matProg_barColor = 1;
       public static final int ProgressWheel_matProg_rimColor = 2;  
       public static final int ProgressWheel_matProg_rimWidth = 3;
       public static final int ProgressWheel_matProg_spinSpeed = 4;
       public static final int ProgressWheel_matProg_barSpinCycleTime = 5;
       public static final int ProgressWheel_matProg_circleRadius = 6;
       public static final int ProgressWheel_matProg_fillRadius = 7;
       public static final int ProgressWheel_matProg_barWidth = 8;
       public static final int ProgressWheel_matProg_linearProgress = 9;

       public static final int[] ProgressWheel = {
         2130772020,
         2130772021,
         2130772022,
         2130772023,
         2130772024,
         2130772025,
         2130772026,
         2130772027,
         2130772028,
         2130772029,
       };
       
       public static final int SignInButton_buttonSize = 0;
       public static final int SignInButton_colorScheme = 1;    
       public static final int SignInButton_scopeUris = 2;    
       public static final int[] SignInButton = {
               2130772032,
               2130772033,
               2130772034
       };

       public static final int DraggableInfoWindowViewer_summaryHeight = 0;
       public static final int DraggableInfoWindowViewer_docPercent = 1;
       public static final int[] DraggableInfoWindowViewer = {
               2130771991,
               2130771992
       };
    }

    public static final class string {
        public static final int APP_NAME = 2131296712;
	public static final int ABOUT = 2131296288;
	public static final int ADD_COMMENT = 2131296289;
	public static final int ADD_NEW_PROJECT = 2131296290;
	public static final int ADD_NEW_SERVER = 2131296291;
	public static final int ADD_PHOTO = 2131296292;
	public static final int ADD_SERVER_ERROR_MESSAGE = 2131296293;
	public static final int ADVANCED_SETTINGS = 2131296294;
	public static final int ALL = 2131296295;
	public static final int ALL_ELEMENT = 2131296296;
	public static final int ANDROID_HELP_URL = 2131296297;
	public static final int ANNOTATIONS = 2131296298;
	public static final int ANNOTATION_ADD_DRAWING = 2131296299;
	public static final int ANNOTATION_CHANGE_COLOR = 2131296300;
	public static final int ANNOTATION_DISABLE_WELCOME_PAGE = 2131296301;
	public static final int ANNOTATION_WELCOME_PAGE_EDIT_COMMENT = 2131296302;
	public static final int ANNOTATION_WELCOME_PAGE_EDIT_FREEHAND_DRAWING = 2131296303;
	public static final int ANNOTATION_WELCOME_PAGE_HOW_TO_ADD = 2131296304;
	public static final int ANNOTATION_WELCOME_PAGE_READY_FOR_SHARE = 2131296305;
	public static final int ANNOTATION_WELCOME_PAGE_START_ANNOTATION = 2131296306;
	public static final int ANONYMOUS = 2131296307;
	public static final int ANSWER_REQUIRED = 2131296308;
	public static final int AN_INTEGER_VALUE = 2131296309;
	public static final int APPLICATION_OFFLINE_ERROR = 2131296310;
	public static final int APPLICATION_RESTORED_TO_ORIGINAL_CONFIGURATION = 2131296311;
	public static final int APPLY_NOW = 2131296312;
	public static final int APP_SETTINGS = 2131296313;
	public static final int ATLEAST_CHARACTER = 2131296314;
	public static final int ATLEAST_ONE_CAPITAL_LETTER = 2131296315;
	public static final int ATLEAST_ONE_NUMERIC_CHARACTER = 2131296316;
	public static final int ATLEAST_ONE_SPECIAL_CHARACTER = 2131296317;
	public static final int AUTH_REQUIRED_TO_PROCEED = 2131296318;
	public static final int A_DATE_OR_TIME_VALUE = 2131296319;
	public static final int A_NUMERIC_VALUE = 2131296320;
	public static final int BACKGROUND_SYNCING = 2131296321;
	public static final int BARCODE_ADD_SUCCESS = 2131296322;
	public static final int BARCODE_ALREADY_EXIST = 2131296323;
	public static final int BARCODE_FAILED_RESOLVE = 2131296324;
	public static final int BASIC = 2131296325;
	public static final int BEFORE_APPLICATION_RESTORE = 2131296326;
	public static final int BLUE = 2131296327;
	public static final int BOTTOM = 2131296328;
	public static final int BUILD = 2131296329;
	public static final int CACHE_FOLDERS = 2131296330;
	public static final int CAMERA_ACCESS_DENIED_MSG = 2131296331;
	public static final int CANCEL = 2131296332;
	public static final int CANCEL_BUTTON = 2131296333;
	public static final int CANVAS_RENDERING_FAILED = 2131296334;
	public static final int CAN_ADD_SOME_AT_MOST = 2131296335;
	public static final int CAPITAL_APPLY = 2131296336;
	public static final int CAPITAL_CANCEL = 2131296337;
	public static final int CAPITAL_CLEAR_SORT = 2131296338;
	public static final int CAPITAL_DONE = 2131296339;
	public static final int CAPITAL_DRILL = 2131296340;
	public static final int CAPITAL_DRILL_ANYWHERE = 2131296341;
	public static final int CAPITAL_LINK = 2131296342;
	public static final int CAPITAL_SORT = 2131296343;
	public static final int CERTIFICATE_SERVER_DISABLED = 2131296344;
	public static final int CHANGE_PAGEBY = 2131296345;
	public static final int CHANGE_PASSWORD = 2131296346;
	public static final int CHANGE_PASSWORD_CANCEL_BUTTON_TITLE = 2131296347;
	public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD = 2131296348;
	public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD_DEFAULT = 2131296713;
	public static final int CHANGE_PASSWORD_FOOTER_VALUE = 2131296714;
	public static final int CHANGE_PASSWORD_HEADER = 2131296349;
	public static final int CHANGE_PASSWORD_LOGIN_BUTTON_TITLE = 2131296350;
	public static final int CHANGE_PASSWORD_NEW_PASSWORD = 2131296351;
	public static final int CHANGE_PASSWORD_NEW_PASSWORD_DEFAULT = 2131296715;
	public static final int CHANGE_PASSWORD_OLD_PASSWORD = 2131296352;
	public static final int CHANGE_PASSWORD_OLD_PASSWORD_DEFAULT = 2131296716;
	public static final int CHANGE_PASSWORD_TITLE = 2131296710;
	public static final int CHARACTERS = 2131296353;
	public static final int CHECK_CACHE_MESSAGE = 2131296354;
	public static final int CHOOSE_GALLERY = 2131296355;
	public static final int CLEAR = 2131296356;
	public static final int CLEAR_ALL = 2131296357;
	public static final int CLEAR_ALL_CONFIRM_MESSAGE = 2131296358;
	public static final int CLEAR_CACHES_ON_CLOSE = 2131296359;
	public static final int CLIENT_CERTIFICATE = 2131296360;
	public static final int COMPATIBILITY_ERROR_DETAILS = 2131296361;
	public static final int COMPLETION_TIME = 2131296362;
	public static final int CONFIGURATION_RETRIEVAL_ERROR = 2131296363;
	public static final int CONFIGURATION_UPDATED = 2131296364;
	public static final int CONFIGURATION_UPDATED_MESSAGE = 2131296365;
	public static final int CONFIG_DEVICE_MISMATCH = 2131296366;
	public static final int CONFIG_RETRIEVAL = 2131296367;
	public static final int CONFIRM_PWD_NOT_EQUAL_NEW_PWD_MSG = 2131296368;
	public static final int CONFIRM_YOUR_PASSWORD = 2131296369;
	public static final int CONNECTION_CHECK_MSG = 2131296370;
	public static final int CONNECTION_LOST_MSG = 2131296371;
	public static final int CONNECTION_SLOW_MSG = 2131296372;
	public static final int CONNECTION_WIFI_MSG = 2131296373;
	public static final int CONTINUE_BUTTON = 2131296374;
	public static final int COPYRIGHT_DISCLOSURE = 2131296375;
	public static final int CREATE_YOUR_PASSWORD = 2131296376;
	public static final int DATABASE = 2131296377;
	public static final int DEBUG = 2131296717;
	public static final int DECIMAL_NOT_ALLOWED = 2131296378;
	public static final int DEFAULT_ALERT_MESSAGE = 2131296718;
	public static final int DEFAULT_AUTHENTICATION = 2131296379;
	public static final int DEFAULT_PROJECT_AUTHENTICATION = 2131296380;
	public static final int DEFAULT_SERVER_AUTHENTICATION = 2131296381;
	public static final int DELETE = 2131296382;
	public static final int DELETED_ITEMS = 2131296383;
	public static final int DELETE_ALL_CAPITAL = 2131296384;
	public static final int DELETE_DOCUMENTS_WHEN_EXIT = 2131296385;
	public static final int DELETE_MOBILE_SERVER = 2131296386;
	public static final int DELETE_PROJECT = 2131296387;
	public static final int DISCARD = 2131296388;
	public static final int DISCARD_CONFIRMATION = 2131296389;
	public static final int DOCUMENT_NOT_MATCH_LOGIN_USER = 2131296719;
	public static final int DOC_NEEDs_SCALE_DOWN_MSG = 2131296390;
	public static final int DOC_NOT_SUPPORTED_MSG = 2131296391;
	public static final int DONE = 2131296392;
	public static final int DONOT_ALLOW = 2131296720;
	public static final int DRILL_SYSTEM_HIERARCHY = 2131296393;
	public static final int EDIT_ALL_CAPITAL = 2131296394;
	public static final int EDIT_COMMENT = 2131296395;
	public static final int EDIT_FREEHAND_DRAWING = 2131296396;
	public static final int ELEMENTS_PROMPTS_ONLY = 2131296711;
	public static final int ELEM_ANSWER_TOO_FEW = 2131296397;
	public static final int ELEM_ANSWER_TOO_MANY = 2131296398;
	public static final int EMAIL_INVALID = 2131296399;
	public static final int EMAIL_MISSING_AT_SIGN = 2131296400;
	public static final int EMAIL_MISSING_PERIOD = 2131296401;
	public static final int EMAIL_US_FEEDBACK = 2131296402;
	public static final int EMPTY_RESPONSE = 2131296403;
	public static final int ENTER_CREDENTIALS = 2131296404;
	public static final int ENTER_CRED_FOR = 2131296405;
	public static final int ENTER_YOUR_PASSWORD = 2131296406;
	public static final int ERROR = 2131296407;
	public static final int ERRORS = 2131296408;
	public static final int ERROR_DIALOG_TITLE = 2131296721;
	public static final int ERR_LOCATION_UPDATE = 2131296409;
	public static final int ERR_NOT_IN_RANGE = 2131296410;
	public static final int ERR_NO_NETWORK = 2131296411;
	public static final int ERR_RESOLVE_ADDRESS = 2131296412;
	public static final int ERR_TRY_LATER_MSG = 2131296413;
	public static final int EXCLUDE = 2131296414;
	public static final int EXCLUDEALL_ELEMENT = 2131296415;
	public static final int EXIT_ANNOTATION_MODE = 2131296416;
	public static final int EXIT_ANNOTATION_MODE_MSG = 2131296417;
	public static final int EXTEND = 2131296418;
	public static final int EXTEND_MAX_ZOOM_FACTOR_MSG = 2131296419;
	public static final int E_MAIL = 2131296420;
	public static final int FACEBOOK_AUTHENTICATION_ERROR = 2131296421;
	public static final int FAILED = 2131296422;
	public static final int FAILED_TO_LOGIN_X = 2131296423;
	public static final int FB_REFRESHED = 2131296424;
	public static final int FB_REFRESHING = 2131296425;
	public static final int FEATURE_NOT_AVAILABLE_MSG = 2131296426;
	public static final int FIELD_SHOULD_BE_GREATER = 2131296427;
	public static final int FIELD_SHOULD_BE_LESS = 2131296428;
	public static final int FREEHAND_ANNOTATION = 2131296429;
	public static final int GCM_PERMISSION_DIALOG_MESSAGE = 2131296722;
    }

    public static final class style {
        public static final int ActionBarTabStyle = 2131492873;
        public static final int AppBaseTheme = 2131492866;
        public static final int ButtonText = 2131492874;
        public static final int GridActionPopover = 2131492867;
        public static final int GridActionPopover_TitleStyle = 2131492875;
        public static final int GridActionPopover_TitleStyle_TabTitle = 2131492876;
        public static final int InfoBar = 2131492877;
        public static final int InfoBarMessage = 2131492878;
        public static final int LoginActivityActionBar = 2131492879;
        public static final int LoginActivityTheme = 2131492868;
        public static final int MSTRNativeTheme = 2131492880;
        public static final int MultimediaActionBarStyle = 2131492881;
        public static final int MultimediaActionButton = 2131492882;
        public static final int MultimediaFileOpenTheme = 2131492883;
        public static final int ProgressBarAppTheme = 2131492865;
        public static final int PromptActivityTheme = 2131492884;
        public static final int PromptMaterialTouchFeedBack = 2131492869;
        public static final int PromptTabletStyle = 2131492870;
        public static final int SettingsTheme = 2131492864;
        public static final int SnacktivityTheme = 2131492885;
        public static final int SpinnerStyle = 2131492871;
        public static final int ThemeDarkWithActionBar = 2131492886;
        public static final int UndoBarButton = 2131492887;
        public static final int UndoButton = 2131492888;
        public static final int ampm_label = 2131492889;
        public static final int customActionBarStyle = 2131492890;
        public static final int customActionbarOverflowStyle = 2131492891;
        public static final int customActionbarTabTextStyle = 2131492892;
        public static final int customActionbarTextStyle = 2131492893;
        public static final int customAlertDialogTheme = 2131492872;
        public static final int dialog_button = 2131492894;
        public static final int divider_major = 2131492895;
        public static final int divider_major_h = 2131492896;
        public static final int divider_major_v = 2131492897;
        public static final int gridActionMenu = 2131492898;
        public static final int horiz_divider_blue = 2131492899;
        public static final int mapSpinner = 2131492900;
        public static final int metricSpinner = 2131492901;
        public static final int small_ampm_label = 2131492902;
        public static final int small_time_label = 2131492903;
        public static final int spinner_item = 2131492904;
        public static final int spinner_subtitle = 2131492905;
        public static final int spinner_title = 2131492906;
        public static final int time_label = 2131492907;
        public static final int transpending = 2131492908;
        public static final int transpendingAnimationStyle = 2131492909;
    }

    public static final class xml {
        public static final int app_restrictions = 2131165184;
        public static final int app_tracker = 2131165185;
        public static final int filepaths = 2131165186;
        public static final int global_tracker = 2131165187;
    }
}
