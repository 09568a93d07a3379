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
        public static final int confirm_delete_all_regions = 2131296769;
        public static final int csr_error_obtaining = 2131296702;
        public static final int csr_error_retrieving_auth = 2131296703;
        public static final int csr_not_configured = 2131296704;
        public static final int csr_obtained = 2131296705;
        public static final int csr_obtaining = 2131296706;
        public static final int csr_retrieving_auth = 2131296707;
        public static final int csr_title = 2131296708;
        public static final int day_of_week_label_typeface = 2131296770;
        public static final int day_picker_description = 2131296771;
        public static final int deletePressed = 2131296772;
        public static final int deleted_key = 2131296773;
        public static final int discard = 2131296774;
        public static final int done_label = 2131296775;
        public static final int drawer_close = 2131296776;
        public static final int drawer_open = 2131296777;
        public static final int elem_answer_too_few = 2131296778;
        public static final int elem_answer_too_many = 2131296779;
        public static final int empty = 2131296780;
        public static final int empty_response = 2131296781;
        public static final int enable = 2131296782;
        public static final int enterPressed = 2131296783;
        public static final int enter_multi_selection_mode = 2131296784;
        public static final int err_delay_not_reached = 2131296785;
        public static final int err_ex_airplane_mode = 2131296786;
        public static final int err_ex_null_host_name = 2131296787;
        public static final int err_ex_out_of_memory = 2131296788;
        public static final int err_ex_socket_exception = 2131296789;
        public static final int err_ex_socket_timeout = 2131296790;
        public static final int err_internal_error = 2131296791;
        public static final int err_passcode_back_disabled = 2131296792;
        public static final int error = 2131296793;
        public static final int exit_fullscreen = 2131296794;
        public static final int extend = 2131296795;
        public static final int external_url_scheme = 2131296796;
        public static final int failed = 2131296797;
        public static final int failed_to_login_x = 2131296798;
        public static final int gcm_defaultSenderId = 2131296799;
        public static final int get_client_certificate = 2131296800;
        public static final int google_map = 2131296801;
        public static final int high2low = 2131296802;
        public static final int hour_picker_description = 2131296803;
        public static final int invalid_character = 2131296804;
        public static final int item_is_selected = 2131296805;
        public static final int json_error = 2131296806;
        public static final int login = 2131296807;
        public static final int low2high = 2131296808;
        public static final int matching_elements_empty = 2131296809;
        public static final int menu_keypad = 2131296810;
        public static final int menu_recently_opened = 2131296811;
        public static final int menu_scanner = 2131296812;
        public static final int menu_settings = 2131296813;
        public static final int minute_picker_description = 2131296814;
        public static final int msg_bad_creds = 2131296815;
        public static final int msg_camera_framework_bug = 2131296816;
        public static final int msg_data_exchanged_is = 2131296817;
        public static final int msg_data_exchanged_ws = 2131296818;
        public static final int msg_default_contents = 2131296819;
        public static final int msg_default_format = 2131296820;
        public static final int msg_default_meta = 2131296821;
        public static final int msg_default_status = 2131296822;
        public static final int msg_default_time = 2131296823;
        public static final int msg_default_type = 2131296824;
        public static final int msg_error = 2131296825;
        public static final int msg_gmap_install_update = 2131296826;
        public static final int msg_gmap_not_available = 2131296827;
        public static final int msg_location_service_disabled = 2131296828;
        public static final int msg_no_result_for_selection = 2131296829;
        public static final int msg_offline_sigcap_notsupported = 2131296830;
        public static final int msg_pls_check_network = 2131296831;
        public static final int msg_pls_zoom_for_search = 2131296832;
        public static final int msg_reverting_config = 2131296833;
        public static final int msg_unread_count = 2131296834;
        public static final int mt = 2131296835;
        public static final int multimedia_err_template = 2131296836;
        public static final int mvo = 2131296837;
        public static final int no_app_open_file = 2131296838;
        public static final int no_internet_connection = 2131296839;
        public static final int numberPressed = 2131296840;
        public static final int numbers_radius_multiplier_inner = 2131296841;
        public static final int numbers_radius_multiplier_normal = 2131296842;
        public static final int numbers_radius_multiplier_outer = 2131296843;
        public static final int offline_time_stamp_today = 2131296844;
        public static final int offline_time_stamp_yesterday = 2131296845;
        public static final int offline_transaction = 2131296846;
        public static final int offlinetransaction_warning = 2131296847;
        public static final int open_tray = 2131296848;
        public static final int open_x = 2131296849;
        public static final int pending_transaction_success = 2131296850;
        public static final int photo_upload_limit_x = 2131296851;
        public static final int please_zoom_in = 2131296852;
        public static final int preferences_actions_title = 2131296853;
        public static final int preferences_decode_1D_title = 2131296854;
        public static final int preferences_decode_Data_Matrix_title = 2131296855;
        public static final int preferences_decode_QR_title = 2131296856;
        public static final int preferences_front_light_summary = 2131296857;
        public static final int preferences_front_light_title = 2131296858;
        public static final int preferences_general_title = 2131296859;
        public static final int preferences_name = 2131296860;
        public static final int preferences_play_beep_title = 2131296861;
        public static final int preferences_result_title = 2131296862;
        public static final int preferences_scanning_title = 2131296863;
        public static final int preferences_vibrate_title = 2131296864;
        public static final int progress_loading = 2131296865;
        public static final int progress_rendering = 2131296866;
        public static final int progress_running = 2131296867;
        public static final int project_creds = 2131296868;
        public static final int prompt_global_error_message = 2131296869;
        public static final int prompt_threshold_to_display_max_length_ = 2131296870;
        public static final int radial_numbers_typeface = 2131296871;
        public static final int recent = 2131296872;
        public static final int redo_search = 2131296873;
        public static final int reverting_to_existing_config = 2131296874;
        public static final int sans_serif = 2131296875;
        public static final int saving_signature = 2131296876;
        public static final int scan = 2131296877;
        public static final int search_no_match = 2131296878;
        public static final int select_day = 2131296879;
        public static final int select_hours = 2131296880;
        public static final int select_minutes = 2131296881;
        public static final int select_year = 2131296882;
        public static final int selection_radius_multiplier = 2131296883;
        public static final int server_creds = 2131296884;
        public static final int share_via = 2131296885;
        public static final int signature_dialog_clear = 2131296886;
        public static final int signature_dialog_done = 2131296887;
        public static final int slb = 2131296888;
        public static final int sort = 2131296889;
        public static final int sort_by_marker_name = 2131296890;
        public static final int sort_dialog_title = 2131296891;
        public static final int source_format_locale = 2131296892;
        public static final int splashAppVersion = 2131296709;
        public static final int target_format_locale = 2131296893;
        public static final int text_minimal = 2131296894;
        public static final int text_size_multiplier_inner = 2131296895;
        public static final int text_size_multiplier_normal = 2131296896;
        public static final int text_size_multiplier_outer = 2131296897;
        public static final int text_string = 2131296898;
        public static final int time_placeholder = 2131296899;
        public static final int time_separator = 2131296900;
        public static final int title_config_load_err = 2131296901;
        public static final int title_confirm_new_passcode = 2131296902;
        public static final int title_enter_new_passcode = 2131296903;
        public static final int title_enter_passcode = 2131296904;
        public static final int title_gmap_install_update = 2131296905;
        public static final int title_location_service_disabled = 2131296906;
        public static final int transactions_back = 2131296907;
        public static final int transactions_done = 2131296908;
        public static final int transactions_queue = 2131296909;
        public static final int transactions_selected = 2131296910;
        public static final int undo = 2131296911;
        public static final int update = 2131296912;
        public static final int upload = 2131296913;
        public static final int userDefinedMaxPinchZoomFactor = 2131296914;
        public static final int usher_scheme = 2131296915;
        public static final int web_server_prompt_title = 2131296916;
        public static final int year_picker_description = 2131296917;
        public static final int your_x_app_session_will_expire_soon = 2131296918;
        public static final int zoom = 2131296919;
        public static final int zxing_url = 2131296920;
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

    public static final class raw {
        public static final int authentication_customization = 2131230720;
        public static final int authentication_settings = 2131230721;
        public static final int authentication_settings_default = 2131230722;
        public static final int beep = 2131230723;
        public static final int default_config = 2131230724;
        public static final int default_config_url = 2131230725;
        public static final int format_config_da_dk = 2131230726;
        public static final int format_config_de_ch = 2131230727;
        public static final int format_config_de_de = 2131230728;
        public static final int format_config_en_gb = 2131230729;
        public static final int format_config_en_us = 2131230730;
        public static final int format_config_es_es = 2131230731;
        public static final int format_config_es_us = 2131230732;
        public static final int format_config_fr_be = 2131230733;
        public static final int format_config_fr_ch = 2131230734;
        public static final int format_config_fr_fr = 2131230735;
        public static final int format_config_it_ch = 2131230736;
        public static final int format_config_it_it = 2131230737;
        public static final int format_config_ja_jp = 2131230738;
        public static final int format_config_ko_kr = 2131230739;
        public static final int format_config_nl_bl = 2131230740;
        public static final int format_config_nl_nl = 2131230741;
        public static final int format_config_pl_pl = 2131230742;
        public static final int format_config_pt_br = 2131230743;
        public static final int format_config_ru_ru = 2131230744;
        public static final int format_config_sv_se = 2131230745;
        public static final int format_config_zh_cn = 2131230746;
        public static final int format_config_zh_tw = 2131230747;
        public static final int gtm_analytics = 2131230748;
        public static final int gtm_default = 2131230749;
    }

    public static final class menu {
        public static final int annotation_edit_comment_menu = 2131820544;
        public static final int annotation_edit_drawing_menu = 2131820545;
        public static final int annotation_initial_menu = 2131820546;
        public static final int document_viewer_menu = 2131820547;
        public static final int folder_browse_menu = 2131820548;
        public static final int inline_browser_menu = 2131820549;
        public static final int multimedia_action_menu = 2131820550;
        public static final int setting_failed_request_menu = 2131820551;
        public static final int setting_log_menu = 2131820552;
        public static final int setting_menu = 2131820553;
    }

    public static final class integer {
        public static final int button_pressed_animation_delay = 2131558400;
        public static final int button_pressed_animation_duration = 2131558401;
        public static final int google_play_services_version = 2131558402;
        public static final int grid_action_menu_tab_font_size = 2131558403;
        public static final int search_box_fragment_animation_time = 2131558404;
    }

    public static final class layout {
        public static final int about = 2130968576;
        public static final int action_bar_custom_view = 2130968577;
        public static final int activity_barcode_capture = 2130968578;
        public static final int activity_barcode_scannedlist = 2130968579;
        public static final int activity_client_cert_login = 2130968580;
        public static final int activity_document_viewer = 2130968581;
        public static final int activity_inline_browser = 2130968582;
        public static final int activity_nativemain = 2130968583;
        public static final int activity_nativemain_back = 2130968584;
        public static final int activity_object_list = 2130968585;
        public static final int activity_prompts_tablet = 2130968586;
        public static final int activity_sso_html_form = 2130968587;
        public static final int activity_transpending_view = 2130968588;
        public static final int activity_transpending_view_phone = 2130968589;
        public static final int annotation = 2130968590;
        public static final int annotation_comment_view = 2130968591;
        public static final int annotation_custom_action_bar = 2130968592;
        public static final int annotation_custom_action_bar_cancel = 2130968593;
        public static final int annotation_custom_action_bar_done = 2130968594;
        public static final int annotation_fragment = 2130968595;
        public static final int annotation_welcome_page1 = 2130968596;
        public static final int annotation_welcome_page2 = 2130968597;
        public static final int annotation_welcome_page3 = 2130968598;
        public static final int authentication_text_field = 2130968599;
        public static final int authentication_view = 2130968600;
        public static final int background_syncing_setting = 2130968601;
        public static final int barcode_keyboard_content = 2130968602;
        public static final int barcode_listview_item = 2130968603;
        public static final int bcr_capture = 2130968604;
        public static final int bcr_keypad = 2130968605;
        public static final int button_selector_item = 2130968606;
        public static final int calendar_day_picker_adapter_item_view_tablet = 2130968607;
        public static final int calendar_day_picker_multiple_select_pop_view = 2130968608;
        public static final int calendar_day_picker_view = 2130968609;
        public static final int calendar_year_picker_view = 2130968610;
        public static final int change_password = 2130968611;
        public static final int checkbox_selector_item = 2130968612;
        public static final int checkedtextview_item = 2130968613;
        public static final int connection_toast = 2130968614;
        public static final int custom_info_window = 2130968615;
        public static final int date_picker_dialog = 2130968616;
        public static final int date_picker_done_button = 2130968617;
        public static final int date_picker_header_view = 2130968618;
        public static final int date_picker_selected_date = 2130968619;
        public static final int date_picker_view_animator = 2130968620;
        public static final int dialog_barcode_scannedlist = 2130968621;
        public static final int disable_user_action = 2130968622;
        public static final int dpc = 2130968623;
        public static final int dpc_frag_confirm = 2130968624;
        public static final int dpc_frag_create = 2130968625;
        public static final int dpc_frag_enter = 2130968626;
        public static final int drag_info_wnd = 2130968627;
        public static final int drill_anywhere_child_drill_in_set = 2130968628;
        public static final int drill_anywhere_child_drill_not_int_set = 2130968629;
        public static final int drill_anywhere_child_separator = 2130968630;
        public static final int drill_anywhere_group_dummy = 2130968631;
        public static final int drill_anywhere_group_separator_item = 2130968632;
        public static final int drill_anywhere_group_set = 2130968633;
        public static final int drill_anywhere_view = 2130968634;
        public static final int dropdown_selector_option = 2130968635;
        public static final int dropdown_selector_text = 2130968636;
        public static final int dynamic_element_list_item = 2130968637;
        public static final int dynamic_element_search_container = 2130968638;
        public static final int dynamic_list_item = 2130968639;
        public static final int dynamic_list_item_barcodescanner = 2130968640;
        public static final int dynamic_list_item_element_barcode_view = 2130968641;
        public static final int dynamic_list_item_error_icon = 2130968642;
        public static final int dynamic_list_item_error_message = 2130968643;
        public static final int dynamic_list_item_geo_icon = 2130968644;
        public static final int dynamic_list_item_header = 2130968645;
        public static final int dynamic_list_item_multi_slider = 2130968646;
        public static final int dynamic_list_item_name = 2130968647;
        public static final int dynamic_list_item_slider = 2130968648;
        public static final int dynamic_list_item_stepper = 2130968649;
        public static final int dynamic_list_item_summary = 2130968650;
        public static final int dynamic_list_item_switch = 2130968651;
        public static final int dynamic_list_item_text = 2130968652;
        public static final int dynamic_list_value_geo = 2130968653;
        public static final int element_list_all_view = 2130968654;
        public static final int element_list_item = 2130968655;
        public static final int fragment_container = 2130968656;
        public static final int fragment_date_picker = 2130968657;
        public static final int fragment_date_time_picker_phone = 2130968658;
        public static final int fragment_date_time_picker_tablet = 2130968659;
        public static final int fragment_element_list = 2130968660;
        public static final int fragment_element_selection = 2130968661;
        public static final int fragment_failed_request = 2130968662;
        public static final int fragment_inline_browser = 2130968663;
        public static final int fragment_object_list = 2130968664;
        public static final int fragment_preview = 2130968665;
        public static final int fragment_prompts = 2130968666;
        public static final int fragment_prompts_tablet = 2130968667;
        public static final int fragment_time_picker = 2130968668;
        public static final int gcm_permission_dialog_view = 2130968669;
        public static final int gmap_metric_spinner_dropdown_item = 2130968670;
        public static final int gmap_missing = 2130968671;
        public static final int gmap_spinner_dropdown_item = 2130968672;
        public static final int gmap_spinner_row = 2130968673;
        public static final int grid_action_drill_anywhere_view = 2130968674;
        public static final int grid_action_link_item = 2130968675;
        public static final int grid_action_link_list_view = 2130968676;
        public static final int grid_action_navigation_view = 2130968677;
        public static final int grid_action_popover_view = 2130968678;
        public static final int grid_action_tab_item = 2130968679;
        public static final int grid_magnifier_text_view = 2130968680;
        public static final int grid_manigifer_image_view = 2130968681;
        public static final int groupby_dialog_child_item = 2130968682;
        public static final int groupby_dialog_group_item_phone = 2130968683;
        public static final int groupby_dialog_group_item_tablet = 2130968684;
        public static final int groupby_dialog_loading_view = 2130968685;
        public static final int groupby_dialog_table_column = 2130968686;
        public static final int groupby_dialog_view_phone = 2130968687;
        public static final int groupby_dialog_view_tablet = 2130968688;
        public static final int homescreen_grid_item = 2130968689;
        public static final int homescreen_gridview = 2130968690;
        public static final int homescreen_list_item = 2130968691;
        public static final int horization_view = 2130968692;
        public static final int horview = 2130968693;
        public static final int include_or_exlude_popupwindow = 2130968694;
        public static final int info_window = 2130968695;
        public static final int info_window_custom_action_bar = 2130968696;
        public static final int input_control_list_spinner_item = 2130968697;
        public static final int layout_spinner_docname = 2130968698;
        public static final int layout_spinner_item = 2130968699;
        public static final int layout_spinner_selector = 2130968700;
        public static final int legal = 2130968701;
        public static final int likert_radio_view = 2130968702;
        public static final int likert_scale_bar = 2130968703;
        public static final int linear_query_progressbar = 2130968704;
        public static final int list_row = 2130968705;
        public static final int list_widget_item = 2130968706;
        public static final int listboxselector_item = 2130968707;
        public static final int loading = 2130968708;
        public static final int log_list = 2130968709;
        public static final int log_list_item = 2130968710;
        public static final int logging_setting = 2130968711;
        public static final int login_view = 2130968712;
        public static final int map_region = 2130968713;
        public static final int metric_condition_selector_body = 2130968714;
        public static final int metric_slider_selector = 2130968715;
        public static final int metric_slider_selector_body = 2130968716;
        public static final int metric_spinner_dropdown_item = 2130968717;
        public static final int navigation_list_row = 2130968718;
        public static final int oauth_action_bar_view = 2130968719;
        public static final int oauth_login_view = 2130968720;
        public static final int offline_indicator = 2130968721;
        public static final int overlay_circular_progressbar = 2130968722;
        public static final int photo_uploader = 2130968723;
        public static final int photo_viewer = 2130968724;
        public static final int photo_viewer_item = 2130968725;
        public static final int photo_viewer_thumbnail_item = 2130968726;
        public static final int pinchzoom_layout = 2130968727;
        public static final int pinchzoom_mask = 2130968728;
        public static final int project_list_item = 2130968729;
        public static final int project_setting = 2130968730;
        public static final int prompt_list_item = 2130968731;
        public static final int prompt_toast_message = 2130968732;
        public static final int radio_list_item = 2130968733;
        public static final int radiobutton_selector_item = 2130968734;
        public static final int search_box_popup_list_item = 2130968735;
        public static final int search_box_selector_document_view = 2130968736;
        public static final int search_box_selector_fragment = 2130968737;
        public static final int search_view = 2130968738;
        public static final int searchbox_selector = 2130968739;
        public static final int selector_viewer = 2130968740;
        public static final int server_setting = 2130968741;
        public static final int setting = 2130968742;
        public static final int setting_error_message = 2130968743;
        public static final int setting_overview = 2130968744;
        public static final int signature_capture = 2130968745;
        public static final int signature_dialog = 2130968746;
        public static final int snackbar = 2130968747;
        public static final int spinner_view = 2130968748;
        public static final int star_rating_bar = 2130968749;
        public static final int star_view = 2130968750;
        public static final int status_list_item = 2130968751;
        public static final int stepper_view_bar = 2130968752;
        public static final int tab_item_view = 2130968753;
        public static final int time_header_label = 2130968754;
        public static final int time_picker_dialog = 2130968755;
        public static final int time_picker_view = 2130968756;
        public static final int toast_gmap_info = 2130968757;
        public static final int tooltip = 2130968758;
        public static final int transaction_popover_text_area_container = 2130968759;
        public static final int transpending_title = 2130968760;
        public static final int trusted_certificates = 2130968761;
        public static final int validation = 2130968762;
        public static final int web_server_login = 2130968763;
        public static final int widget_map = 2130968764;
        public static final int year_label_text_view = 2130968765;
    }

    public static final class mipmap {
        public static final int mstr_ic_launcher = 2130903040;
    }

    public static final class id {
        public static final int HomeScreenItemContainer = 2131755381;
        public static final int HomeScreenItemImage = 2131755383;
        public static final int HomeScreenItemImageContainer = 2131755382;
        public static final int HomeScreenItemText = 2131755384;
        public static final int LinearLayoutForHorizontalScrollView = 2131755387;
        public static final int ListViewInfo = 2131755408;
        public static final int ListViewText = 2131755407;
        public static final int ListViewWrapper = 2131755406;
        public static final int RelativeLayout01 = 2131755224;
        public static final int ScrollView = 2131755386;
        public static final int TableLayout1 = 2131755195;
        public static final int TableRow1 = 2131755196;
        public static final int TableRow2 = 2131755199;
        public static final int TableRow3 = 2131755202;
        public static final int about = 2131755048;
        public static final int action_annotation = 2131755637;
        public static final int action_bar_spinner = 2131755053;
        public static final int action_bar_title = 2131755052;
        public static final int action_help = 2131755643;
        public static final int action_learn_more = 2131755641;
        public static final int action_offline_transaction = 2131755635;
        public static final int action_pageby_selection = 2131755636;
        public static final int action_refresh = 2131755640;
        public static final int action_reprompt = 2131755639;
        public static final int action_settings = 2131755642;
        public static final int action_share = 2131755638;
        public static final int actionbar_title = 2131755112;
        public static final int add_comment = 2131755633;
        public static final int add_drawing = 2131755632;
        public static final int adjust_height = 2131755035;
        public static final int adjust_width = 2131755036;
        public static final int advanced_settings = 2131755541;
        public static final int alignAnchorCenter = 2131755027;
        public static final int ampm_hitspace = 2131755568;
        public static final int ampm_label = 2131755569;
        public static final int animator = 2131755222;
        public static final int annotation_fragment = 2131755109;
        public static final int app_settings = 2131755535;
        public static final int aroundAnchor = 2131755028;
        public static final int authentication_button_bar = 2131755125;
        public static final int auto = 2131755045;
        public static final int auto_focus = 2131755008;
        public static final int average_age = 2131755422;
        public static final int average_age_name = 2131755423;
        public static final int backToRegionsList = 2131755616;
        public static final int back_or_done_buttom = 2131755511;
        public static final int background_syncing_overview = 2131755537;
        public static final int background_syncing_setting = 2131755131;
        public static final int barcode_camera_layout = 2131755060;
        public static final int barcode_keyboard_input = 2131755135;
        public static final int barcode_scanner_btn = 2131755285;
        public static final int bcr_back_button = 2131755146;
        public static final int button_start_annotation=0x7f10006c;
        public static final int button_view=0x7f100150;
        public static final int cache_date=0x7f10014f;
        public static final int calendar_day_picker_cancel_button=0x7f1000b3;
        public static final int calendar_day_picker_confirm_button=0x7f1000b2;
        public static final int calendar_list_month_info=0x7f1000b1;
        public static final int bcr_done_button=0x7f100083;
        public static final int bcr_done_separator=0x7f100084;
        public static final int bcr_keypad_button=0x7f100087;
        public static final int bcr_layout_back=0x7f100089;
        public static final int bcr_review_button=0x7f100085;
        public static final int bcr_review_separator=0x7f100086;
        public static final int bcr_title=0x7f100088;
        public static final int bottom=0x7f100017;
        public static final int btn0=0x7f1000af;
        public static final int btn1=0x7f100099;
        public static final int btn2=0x7f10009b;
        public static final int btn3=0x7f10009d;
        public static final int btn4=0x7f1000a1;
        public static final int btn5=0x7f1000a3;
        public static final int btn6=0x7f1000a5;
        public static final int btn7=0x7f1000a9;
        public static final int btn8=0x7f1000ab;
        public static final int btn9=0x7f1000ad;
        public static final int btnClear=0x7f1000a7;
        public static final int btnDelete=0x7f100097;
        public static final int btnEnter=0x7f10009f;
        public static final int build_number=0x7f100029;
        public static final int button_bar=0x7f100037;
        public static final int button_prompt_apply=0x7f10005b;
        public static final int button_selector=0x7f1000b0;
        public static final int camera_layout=0x7f100082;
        public static final int cancel_button=0x7f100076;
        public static final int cancel_textView=0x7f10002f;
        public static final int cancel_textview=0x7f1000d7;
        public static final int center_view=0x7f10022a;
        public static final int cert=0x7f10024b;
        public static final int change_color=0x7f100269;
        public static final int change_password=0x7f100214;
        public static final int changepassword=0x7f1000b9;
        public static final int charging=0x7f10007e;
        public static final int checkbox_show_welcome_page=0x7f10006d;
        public static final int checkcache_progress_bar=0x7f10004c;
        public static final int clear_cache=0x7f100219;
        public static final int clear_log=0x7f100280;
        public static final int clear_signature=0x7f10021f;
        public static final int client_cert_login_cancel=0x7f100049;
        public static final int client_cert_login_container=0x7f100044;
        public static final int client_cert_login_fields=0x7f100046;
        public static final int client_cert_login_ok=0x7f10004a;
        public static final int client_cert_login_progress=0x7f100047;
        public static final int client_cert_login_status_msg=0x7f100048;
        public static final int client_cert_login_title=0x7f100045;
        public static final int client_certificate=0x7f100213;
        public static final int color_blue=0x7f10026c;
        public static final int color_green=0x7f10026e;
        public static final int color_group=0x7f10026a;
        public static final int color_red=0x7f10026b;
        public static final int color_yellow=0x7f10026d;
        public static final int comment_scroll_view=0x7f100066;
        public static final int comment_text=0x7f100067;
        public static final int completion_time=0x7f100141;
        public static final int condition=0x7f1001b7;
        public static final int condition2=0x7f1001b9;
        public static final int confirmpassword_edit=0x7f1000c4;
        public static final int confirmpassword_text=0x7f1000c3;
        public static final int connectivity_settings=0x7f10021b;
        public static final int container=0x7f1001c7;
        public static final int content=0x7f1001d9;
        public static final int content_container=0x7f10004b;
        public static final int control_bar=0x7f10002e;
        public static final int copyright=0x7f10018a;
        public static final int count_number_or_trash=0x7f1001ff;
        public static final int cross_or_history_buttom=0x7f1001fb;
        public static final int currentItem=0x7f100001;
        public static final int currentSelection=0x7f10010e;
        public static final int current_value=0x7f1001ba;
        public static final int current_value_content=0x7f10023e;
        public static final int custom_authentication_view=0x7f10006e;
        public static final int custom_login=0x7f100073;
        public static final int dark=0x7f100026;
        public static final int date_month_container=0x7f100136;
        public static final int date_picker_day=0x7f1000d4;
        public static final int date_picker_header=0x7f1000d0;
        public static final int date_picker_month=0x7f1000d3;
        public static final int date_picker_month_and_day=0x7f1000d2;
        public static final int date_picker_year=0x7f1000d5;
        public static final int date_time_fragment_container=0x7f100137;
        public static final int date_time_month_container_land=0x7f10013a;
        public static final int date_time_month_header_view=0x7f1000b4;
        public static final int date_time_month_label_land=0x7f1000b5;
        public static final int date_time_time_container=0x7f10013b;
        public static final int date_time_time_picker=0x7f10013c;
        public static final int date_time_toggle_button=0x7f100138;
        public static final int date_time_year_inner_picker_view=0x7f1000b7;
        public static final int date_time_year_left_arrow=0x7f1000b6;
        public static final int date_time_year_picker_container=0x7f100139;
        public static final int date_time_year_right_arrow=0x7f1000b8;
        public static final int date_year_picker=0x7f100135;
        public static final int day_picker_selected_date_layout=0x7f1000d1;
        public static final int decode=0x7f100002;
        public static final int decode_failed=0x7f100003;
        public static final int decode_succeeded=0x7f100004;
        public static final int defaultInfoLayout=0x7f100183;
        public static final int default_project_authentication=0x7f10020b;
        public static final int default_server_authentication=0x7f10021c;
        public static final int delete=0x7f100081;
        public static final int delete_comment=0x7f100268;
        public static final int delete_drawing=0x7f10026f;
        public static final int delete_project=0x7f1001e0;
        public static final int delete_server=0x7f10020d;
        public static final int desc=0x7f1001d6;
        public static final int disable_view=0x7f10007a;
        public static final int discard_signature=0x7f100220;
        public static final int doc_image=0x7f10006b;
        public static final int doc_name_text=0x7f100185;
        public static final int doc_preview=0x7f10014b;
        public static final int done=0x7f1000cf;
        public static final int done_button=0x7f100234;
        public static final int done_textview=0x7f100031;
        public static final int dpcAppHasBeenReset=0x7f1000f6;
        public static final int dpcConfirmProcessing=0x7f1000e8;
        public static final int dpcConfirmText=0x7f1000e4;
        public static final int dpcCreateText=0x7f1000ea;
        public static final int dpcCreateUI=0x7f1000e9;
        public static final int dpcEnterText=0x7f1000f0;
        public static final int dpcEnterUI=0x7f1000e3;
        public static final int dpcHasExpired=0x7f1000f7;
        public static final int dpcInvalidPasswordText=0x7f1000f1;
        public static final int dpcLockout=0x7f1000f4;
        public static final int dpcNewPwdEqualsOld=0x7f1000e6;
        public static final int dpcOKButton=0x7f1000f8;
        public static final int dpcProcessing=0x7f1000f3;
        public static final int dpcReqsUI=0x7f1000eb;
        public static final int dpcReusedPwdOKButton=0x7f1000e7;
        public static final int dpcTooManyFailuresText=0x7f1000f5;
        public static final int dpc_alignment=0x7f1000e1;
        public static final int dpc_confirm_not_matched=0x7f1000e5;
        public static final int dpc_fragment_container=0x7f1000e2;
        public static final int dpc_reqs_capital=0x7f1000ee;
        public static final int dpc_reqs_min_length=0x7f1000ef;
        public static final int dpc_reqs_numeric=0x7f1000ec;
        public static final int dpc_reqs_special=0x7f1000ed;
        public static final int dragInfoWndViewPager=0x7f100005;
        public static final int draggable_info_window=0x7f100265;
        public static final int drill_anywhere_dummy_group=0x7f100103;
        public static final int drill_anywhere_expandable_list_view=0x7f10010d;
        public static final int drill_anywhere_header_container=0x7f100108;
        public static final int drill_anywhere_header_info_image=0x7f10010a;
        public static final int drill_anywhere_header_info_text=0x7f100109;
        public static final int drill_anywhere_path_item=0x7f10010b;
        public static final int drill_anywhere_path_item_text=0x7f10010c;
        public static final int drill_anywhere_separator_child=0x7f100102;
        public static final int drill_anywhere_separator_group=0x7f100104;
        public static final int drill_anywhere_set_group=0x7f100105;
        public static final int drill_group_indicator=0x7f100107;
        public static final int drill_group_template=0x7f100100;
        public static final int drill_group_up=0x7f1000ff;
        public static final int drill_path_in_set=0x7f1000fa;
        public static final int drill_path_in_set_text_view=0x7f1000fd;
        public static final int drill_path_not_in_set=0x7f1000fe;
        public static final int drill_path_not_in_set_text_view=0x7f100101;
        public static final int drill_path_template=0x7f1000fc;
        public static final int drill_path_up=0x7f1000fb;
        public static final int drill_set_text_view=0x7f100106;
        public static final int dynamic_element_check_mark=0x7f100111;
        public static final int dynamic_element_item_container=0x7f10010f;
        public static final int dynamic_element_list_divider=0x7f100112;
        public static final int dynamic_element_name=0x7f100110;
        public static final int dynamic_element_search_box=0x7f100113;
        public static final int dynamic_element_search_view_container=0x7f100114;
        public static final int dynamic_list_divider=0x7f10005a;
        public static final int dynamic_list_geo_container_view=0x7f100120;
        public static final int dynamic_list_geo_locating=0x7f100121;
        public static final int dynamic_list_geo_no_internet_connection_view=0x7f100130;
        public static final int dynamic_list_geo_shadow=0x7f100122;
        public static final int dynamic_list_item_container=0x7f100117;
        public static final int dynamic_list_item_error_icon=0x7f10011e;
        public static final int dynamic_list_item_error_message=0x7f10011f;
        public static final int dynamic_list_item_header=0x7f10011d;
        public static final int dynamic_list_item_name=0x7f100123;
        public static final int dynamic_list_item_range=0x7f100129;
        public static final int dynamic_list_item_range_max=0x7f100126;
        public static final int dynamic_list_item_range_min=0x7f100125;
        public static final int dynamic_list_item_slider_container=0x7f100124;
        public static final int dynamic_list_item_summary=0x7f100127;
        public static final int dynamic_list_single_seek_bar=0x7f100128;
        public static final int dynamic_list_text=0x7f100119;
        public static final int edit_comment=0x7f100267;
        public static final int edit_divider=0x7f10011a;
        public static final int edit_msg=0x7f10011b;
        public static final int element_checkbox=0x7f100134;
        public static final int element_list=0x7f100132;
        public static final int element_list_loader_view=0x7f100131;
        public static final int element_name=0x7f100133;
        public static final int element_uniform_tabs=0x7f10013d;
        public static final int element_view_pager=0x7f10013e;
        public static final int email=0x7f10002b;
        public static final int email_log=0x7f100281;
        public static final int emptySpinner=0x7f1001b8;
        public static final int empty_spinner=0x7f1001a3;
        public static final int empty_text=0x7f1001a4;
        public static final int empty_view=0x7f1001a2;
        public static final int encode_failed=0x7f100006;
        public static final int encode_succeeded=0x7f100007;
        public static final int error=0x7f100142;
        public static final int error_message=0x7f100074;
        public static final int error_text=0x7f100253;
        public static final int exclude=0x7f100180;
        public static final int fix=0x7f100015;
        public static final int fixToCorner=0x7f100016;
        public static final int flash_button=0x7f100090;
        public static final int flash_light_view=0x7f10008f;
        public static final int folder_caching=0x7f100218;
        public static final int footer_text=0x7f100079;
        public static final int forget_password=0x7f100078;
        public static final int frame_btn0=0x7f1000ae;
        public static final int frame_btn1=0x7f100098;
        public static final int frame_btn2=0x7f10009a;
        public static final int frame_btn3=0x7f10009c;
        public static final int frame_btn4=0x7f1000a0;
        public static final int frame_btn5=0x7f1000a2;
        public static final int frame_btn6=0x7f1000a4;
        public static final int frame_btn7=0x7f1000a8;
        public static final int frame_btn8=0x7f1000aa;
        public static final int frame_btn9=0x7f1000ac;
        public static final int frame_btnClear=0x7f1000a6;
        public static final int frame_btnEnter=0x7f10009e;
        public static final int functionSelection=0x7f1001b6;
        public static final int gender_percent=0x7f100198;
        public static final int gender_type=0x7f100199;
        public static final int geo_icon_view=0x7f100116;
        public static final int gmap_region=0x7f1001ab;
        public static final int gmap_toolbar=0x7f100256;
        public static final int grid_action_magnifier_sort_container=0x7f100158;
        public static final int grid_action_navigation_view=0x7f100157;
        public static final int grid_action_tabs_view=0x7f10015b;
        public static final int grid_magnifier_container=0x7f100159;
        public static final int grid_magnifier_image_view=0x7f10015d;
        public static final int grid_magnifier_text_view=0x7f10015c;
        public static final int grid_sort_arrow_up=0x7f10015a;
        public static final int groupby_button_phone=0x7f10016c;
        public static final int groupby_button_tablet=0x7f100171;
        public static final int groupby_child_checkedtext=0x7f10015e;
        public static final int groupby_column_divider=0x7f100168;
        public static final int groupby_dialog_phone=0x7f10016b;
        public static final int groupby_dialog_tablet=0x7f100170;
        public static final int groupby_divider_phone=0x7f10016d;
        public static final int groupby_divider_tablet=0x7f100172;
        public static final int groupby_group_indicator_phone=0x7f100161;
        public static final int groupby_group_item_phone=0x7f100160;
        public static final int groupby_group_name_phone=0x7f100162;
        public static final int groupby_group_name_tablet=0x7f100164;
        public static final int groupby_group_top_divider=0x7f10015f;
        public static final int groupby_list_phone=0x7f10016e;
        public static final int groupby_list_tablet=0x7f100169;
        public static final int groupby_loading=0x7f100166;
        public static final int groupby_selected_child_phone=0x7f100163;
        public static final int groupby_selected_child_tablet=0x7f100165;
        public static final int groupby_table=0x7f100173;
        public static final int groupby_table_column=0x7f100167;
        public static final int groupby_table_row=0x7f100174;
        public static final int header_text=0x7f100071;
        public static final int homescreen_grid=0x7f100179;
        public static final int horizonal_scroll_view=0x7f100069;
        public static final int hour_space=0x7f10022b;
        public static final int hours=0x7f10022d;
        public static final int hybrid=0x7f10001e;
        public static final int i_server=0x7f1001dd;
        public static final int icon=0x7f1001da;
        public static final int icon_layout=0x7f1001e5;
        public static final int image=0x7f10014c;
        public static final int image_average_age=0x7f10019d;
        public static final int image_gender=0x7f100197;
        public static final int image_relationship=0x7f10019a;
        public static final int image_yelp_logo=0x7f1001a0;
        public static final int include=0x7f10017f;
        public static final int includeOrExcludeLayoutCopy=0x7f10017d;
        public static final int index_of_place=0x7f100192;
        public static final int indicator=0x7f1001d4;
        public static final int infoDragView=0x7f1000f9;
        public static final int infoWraplayout=0x7f100181;
        public static final int info_content_body=0x7f1000ce;
        public static final int info_content_divider=0x7f1000cd;
        public static final int info_content_head=0x7f1000cb;
        public static final int info_content_wrap=0x7f1000ca;
        public static final int info_progress=0x7f1000cc;
        public static final int info_window_titlebar_view=0x7f100184;
        public static final int inline_browser_action_annotation=0x7f10027c;
        public static final int inline_browser_action_share=0x7f10027d;
        public static final int inline_browser_fragment_container=0x7f10004f;
        public static final int inline_browser_progress_bar=0x7f100149;
        public static final int inline_browser_web_view=0x7f100148;
        public static final int input_bar=0x7f10003a;
        public static final int icon_only=0x7f100022;
        public static final int iserver_name=0x7f100144;
        public static final int item_detail=0x7f1001dc;
        public static final int item_left_space=0x7f1001e3;
        public static final int item_name=0x7f1001db;
        public static final int keyboard_btn=0x7f10003b;
        public static final int keypadCurtainLeft=0x7f100093;
        public static final int keypadCurtainRight=0x7f100095;
        public static final int keypadTable=0x7f100094;
        public static final int keypad_btn=0x7f10003d;
        public static final int keypad_frame=0x7f10008d;
        public static final int keypad_view=0x7f10008e;
        public static final int launch_product_query=0x7f100008;
        public static final int left=0x7f100018;
        public static final int left_image=0x7f1001f5;
        public static final int left_point_arrow=0x7f10017c;
        public static final int lefttest_space=0x7f1001f6;
        public static final int legal=0x7f10002a;
        public static final int light=0x7f100027;
        public static final int lightBtn=0x7f100038;
        public static final int linear_progressbar=0x7f10018d;
        public static final int list_view_container=0x7f1001a5;
        public static final int loader_rating_page=0x7f1001a1;
        public static final int log_level=0x7f1001a7;
        public static final int log_overview=0x7f10021a;
        public static final int log_size=0x7f1001a8;
        public static final int log_text=0x7f1001a6;
        public static final int login_button=0x7f1001c9;
        public static final int login_fragment=0x7f1001aa;
        public static final int logo_container=0x7f1000d9;
        public static final int logo_view=0x7f10006f;
        public static final int logout=0x7f100284;
        public static final int mapWidgetView=0x7f100254;
        public static final int map_root_layout=0x7f100255;
        public static final int maxValue=0x7f1001be;
        public static final int max_char_length_msg=0x7f10011c;
        public static final int maximum_columns=0x7f100217;
        public static final int menu_item_dummy=0x7f10027f;
        public static final int menu_item_share=0x7f10027e;
        public static final int metric_slider=0x7f1001bb;
        public static final int minValue=0x7f1001bd;
        public static final int min_and_max_value=0x7f1001bc;
        public static final int minutes=0x7f10022f;
        public static final int minutes_space=0x7f10022e;
        public static final int mobile_server_name=0x7f100145;
        public static final int mobile_server_path=0x7f100147;
        public static final int mobile_server_port=0x7f100146;
        public static final int month_text_view=0x7f100266;
        public static final int mstrInfoLayout=0x7f100182;
        public static final int mstr_html_auth=0x7f10005c;
        public static final int mstr_snackbar_button_view=0x7f100224;
        public static final int mstr_snackbar_message_view=0x7f100223;
        public static final int mstr_splashscreen=0x7f1000da;
        public static final int mstr_text_passcode_tries_remaining=0x7f1000f2;
        public static final int mstr_versionContainer=0x7f1000dd;
        public static final int multiSelectDoneBtn=0x7f100259;
        public static final int myLocationBtn=0x7f10025b;
        public static final int nav_rowImg=0x7f1001c5;
        public static final int nav_rowImg2=0x7f1001c4;
        public static final int nav_rowText=0x7f1001c6;
        public static final int negative_button=0x7f100154;
        public static final int network_monitor=0x7f100210;
        public static final int network_timeout=0x7f100216;
        public static final int newpassword_edit=0x7f1000c1;
        public static final int newpassword_text=0x7f1000c0;
        public static final int nextItem=0x7f100009;
        public static final int none=0x7f10001d;
        public static final int normal=0x7f10001f;
        public static final int num_markers=0x7f1001b2;
        public static final int number_view=0x7f10003f;
        public static final int object_description=0x7f10014e;
        public static final int object_list=0x7f100050;
        public static final int object_name=0x7f10014d;
        public static final int offline_indicator=0x7f1001ca;
        public static final int offline_mode_switch=0x7f100212;
        public static final int ok_button=0x7f100077;
        public static final int oldpassword_edit=0x7f1000be;
        public static final int oldpassword_text=0x7f1000bd;
        public static final int original_request=0x7f10000a;
        public static final int over_wifi=0x7f10007d;
        public static final int overlay_circular_progressbar=0x7f1001cb;
        public static final int padding_for_status_bar=0x7f1001c8;
        public static final int pager=0x7f1001d3;
        public static final int parent_for_include_or_exclude=0x7f10017e;
        public static final int password_edit=0x7f100252;
        public static final int password_text=0x7f100250;
        public static final int path=0x7f100206;
        public static final int photo_desc_edit=0x7f1001cf;
        public static final int photo_uploader=0x7f1001cd;
        public static final int pinchzoom_spinner=0x7f1001d8;
        public static final int place_address=0x7f100194;
        public static final int place_desc=0x7f100193;
        public static final int place_likes=0x7f100196;
        public static final int place_picture=0x7f100191;
        public static final int place_were_here=0x7f100195;
        public static final int positive_button=0x7f100155;
        public static final int prevItem=0x7f10000b;
        public static final int preview_container=0x7f100052;
        public static final int preview_view=0x7f100035;
        public static final int progress_bar=0x7f1001d5;
        public static final int progressbar_in_overlay=0x7f1001cc;
        public static final int project_authentication=0x7f1001df;
        public static final int project_list=0x7f10020c;
        public static final int project_name=0x7f100143;
        public static final int prompt_answer=0x7f1001e2;
        public static final int prompt_container_tablet=0x7f100057;
        public static final int prompt_left_panel=0x7f100152;
        public static final int prompt_list=0x7f100059;
        public static final int prompt_msg=0x7f1000ba;
        public static final int prompt_name=0x7f1001e1;
        public static final int prompt_reset=0x7f100056;
        public static final int prompt_title_tablet=0x7f100055;
        public static final int prompt_titlebar_tablet=0x7f100054;
        public static final int prompts_tablet=0x7f100053;
        public static final int quit=0x7f10000c;
        public static final int radioImage=0x7f10018c;
        public static final int rangeInfo=0x7f1001c0;
        public static final int rangeMax=0x7f1001c3;
        public static final int rangeMin=0x7f1001c2;
        public static final int refreshControl=0x7f10014a;
        public static final int refreshSearch=0x7f100263;
        public static final int refreshSearchText=0x7f100264;
        public static final int refresh_layout=0x7f10004d;
        public static final int refresh_progress_bar=0x7f10004e;
        public static final int regionMarkersList=0x7f100262;
        public static final int regionScrollList=0x7f10025d;
        public static final int region_attrs=0x7f1001b0;
        public static final int region_delete=0x7f1001b5;
        public static final int region_image=0x7f1001ae;
        public static final int region_info=0x7f1001ac;
        public static final int region_text=0x7f1001b4;
        public static final int region_text_all=0x7f1001af;
        public static final int region_text_markers=0x7f1001b3;
        public static final int region_title=0x7f1001b1;
        public static final int region_type=0x7f1001ad;
        public static final int regionsList=0x7f10025e;
        public static final int regionsListContainer=0x7f10025c;
        public static final int regionsMarkersView=0x7f10025f;
        public static final int relationship_percent=0x7f10019b;
        public static final int relationship_type=0x7f10019c;
        public static final int relativeLayout1=0x7f10000d;
        public static final int relative_layout=0x7f10006a;
        public static final int restart_preview=0x7f10000e;
        public static final int return_scan_result=0x7f10000f;
        public static final int right=0x7f100019;
        public static final int righttest_space=0x7f100202;
        public static final int root=0x7f100064;
        public static final int satellite=0x7f100020;
        public static final int scan_left_curtain=0x7f10008c;
        public static final int scan_right_curtain=0x7f100091;
        public static final int scan_text=0x7f100092;
        public static final int scan_top_curtain=0x7f10008b;
        public static final int scanned_list_view=0x7f100043;
        public static final int scannedlist_btn=0x7f100040;
        public static final int scanner_btn=0x7f10003c;
        public static final int scroll_view=0x7f100072;
        public static final int searchBoxFragmentListView=0x7f1001ef;
        public static final int searchBoxFragmentLoaderView=0x7f1001ed;
        public static final int searchBoxFragmentNoResultView=0x7f1001f1;
        public static final int searchBoxFragmentSearchContent=0x7f1001eb;
        public static final int searchBoxFragmentSuggestionsLayout=0x7f1001ec;
        public static final int search_book_contents_failed=0x7f100010;
        public static final int search_book_contents_succeeded=0x7f100011;
        public static final int search_box_add_search_buttom=0x7f1001fd;
        public static final int search_box_back_buttom=0x7f1001f8;
        public static final int search_box_cross_buttom=0x7f1001fc;
        public static final int search_box_customed_view=0x7f1001f4;
        public static final int search_box_done_buttom=0x7f1001f9;
        public static final int search_box_item_left_space_before_checkbox_or_history_icron=0x7f1001e4;
        public static final int search_box_padding_above_input_text=0x7f1001ea;
        public static final int search_content_box=0x7f1001fa;
        public static final int search_count_number=0x7f100201;
        public static final int search_delete=0x7f1001f3;
        public static final int search_history_icon=0x7f1001e6;
        public static final int search_text=0x7f1001f2;
        public static final int searh_fragment_list_layout=0x7f1001ee;
        public static final int secure_http=0x7f100208;
        public static final int selected_check_box=0x7f1001e7;
        public static final int selectRegion=0x7f10025a;
        public static final int selectMapTypeBtn=0x7f100257;
        public static final int selectMetric=0x7f100258;
        public static final int selector_search=0x7f1001e8;
        public static final int selector_searh_box_input_text=0x7f1001e9;
        public static final int selector_title=0x7f100203;
        public static final int selector_trash=0x7f100200;
        public static final int separator=0x7f10022c;
        public static final int seperator=0x7f100042;
        public static final int seperator_cancelright=0x7f100030;
        public static final int seperator_doneleft=0x7f100032;
        public static final int server_authentication=0x7f10020a;
        public static final int server_name=0x7f100204;
        public static final int server_port=0x7f100205;
        public static final int server_type=0x7f100207;
        public static final int setting_about=0x7f100283;
        public static final int setting_fragment=0x7f10020e;
        public static final int setting_server_list=0x7f10021d;
        public static final int setting_status=0x7f100282;
        public static final int share=0x7f100272;
        public static final int shoppingCar=0x7f10003e;
        public static final int signature_view=0x7f10021e;
        public static final int simple_preview=0x7f100151;
        public static final int single_prompt_fragment_container=0x7f100058;
        public static final int sliderContainer=0x7f1001c1;
        public static final int slider_info_image=0x7f1001bf;
        public static final int sortRegionMarkers=0x7f100261;
        public static final int soundBtn=0x7f100039;
        public static final int space_after_queryTextView=0x7f1001fe;
        public static final int spinnerImageIcon=0x7f100156;
        public static final int spinner_doc_name=0x7f100188;
        public static final int spinner_item=0x7f100186;
        public static final int spinner_layout_name=0x7f100189;
        public static final int spinner_selector=0x7f100187;
        public static final int splashCopyright=0x7f1000df;
        public static final int splashLegal=0x7f1000e0;
        public static final int splashVersion=0x7f1000de;
        public static final int standard=0x7f100023;
        public static final int start_time=0x7f100140;
        public static final int status_container=0x7f1000db;
        public static final int status_item=0x7f100225;
        public static final int status_msg=0x7f1000dc;
        public static final int stepperValue=0x7f10012c;
        public static final int stepper_view_left_btn=0x7f100226;
        public static final int stepper_view_right_btn=0x7f100228;
        public static final int stepperleftbutton=0x7f10012b;
        public static final int stepperrightbutton=0x7f10012d;
        public static final int steppertitle=0x7f10012a;
        public static final int subscription_list=0x7f100051;
        public static final int switchtitle=0x7f10012e;
        public static final int tab_item_text_view=0x7f100229;
        public static final int task=0x7f10013f;
        public static final int terrain=0x7f100021;
        public static final int textLabel=0x7f10018b;
        public static final int textView=0x7f100080;
        public static final int textView1=0x7f100012;
        public static final int text_area=0x7f100227;
        public static final int text_area_cancel=0x7f100241;
        public static final int text_area_container=0x7f10023f;
        public static final int text_area_done=0x7f100243;
        public static final int text_area_horizontal_divider=0x7f100240;
        public static final int text_area_vertical_divider1=0x7f100242;
        public static final int text_area_vertical_divider2=0x7f100244;
        public static final int texttitle=0x7f100118;
        public static final int time_picker=0x7f100233;
        public static final int time_picker_ampm_view=0x7f10023a;
        public static final int time_picker_clock=0x7f10023b;
        public static final int time_picker_dialog=0x7f100232;
        public static final int time_picker_header=0x7f100235;
        public static final int time_picker_header_number_container=0x7f100236;
        public static final int time_picker_hour_view=0x7f100237;
        public static final int time_picker_minite_view=0x7f100239;
        public static final int time_picker_seperator_view=0x7f100238;
        public static final int time_time_picker=0x7f100153;
        public static final int title=0x7f100041;
        public static final int title_group_view_phone=0x7f10016f;
        public static final int title_group_view_tablet=0x7f10016a;
        public static final int title_text=0x7f100070;
        public static final int title_textView=0x7f100033;
        public static final int toast_gmap_layout=0x7f10023c;
        public static final int toast_gmap_text=0x7f10023d;
        public static final int toast_image=0x7f1000c6;
        public static final int toast_layout_root=0x7f1000c5;
        public static final int toast_text=0x7f1000c7;
        public static final int toast_text_big=0x7f1000c8;
        public static final int toast_text_small=0x7f1000c9;
        public static final int togglebutton=0x7f10012f;
        public static final int top=0x7f10001a;
        public static final int trans_back=0x7f100062;
        public static final int trans_delete=0x7f10024a;
        public static final int trans_divid_line=0x7f10005f;
        public static final int trans_divide=0x7f100248;
        public static final int trans_done=0x7f100246;
        public static final int trans_done_textview=0x7f100247;
        public static final int trans_linear_layout_phone=0x7f100061;
        public static final int trans_queue=0x7f10005e;
        public static final int trans_queue_phone=0x7f100063;
        public static final int trans_selectedTextView=0x7f100249;
        public static final int trans_title_layout=0x7f100245;
        public static final int transpendingLayout=0x7f10005d;
        public static final int transpendingLayout_phone=0x7f100060;
        public static final int txtCode=0x7f100096;
        public static final int txt_username=0x7f100251;
        public static final int update_interval=0x7f10007c;
        public static final int upload_buttonbar=0x7f1001d0;
        public static final int upload_cancel=0x7f1001d1;
        public static final int upload_ok=0x7f1001d2;
        public static final int upload_preview=0x7f1001ce;
        public static final int upload_signature=0x7f100221;
        public static final int use_default_project_authentication=0x7f1001de;
        public static final int use_default_server_authentication=0x7f100209;
        public static final int used_for_selected_items=0x7f1001f0;
        public static final int username_edit=0x7f10024f;
        public static final int username_text=0x7f10024d;
        public static final int validation_message=0x7f10024c;
        public static final int view_log=0x7f1001a9;
        public static final int viewfinder_view=0x7f100036;
        public static final int wait_save_signature=0x7f100222;
        public static final int welcome_text=0x7f10024e;
        public static final int wide=0x7f100024;
        public static final int zoom_text=0x7f1001d7;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f020000;
        public static final int common_google_signin_btn_icon_dark=0x7f020001;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f020002;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020003;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020004;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020005;
        public static final int common_google_signin_btn_icon_light=0x7f020006;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020007;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020008;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020009;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f02000a;
        public static final int common_google_signin_btn_text_dark=0x7f02000b;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f02000c;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02000d;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02000e;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f02000f;
        public static final int common_google_signin_btn_text_light=0x7f020010;
        public static final int common_google_signin_btn_text_light_disabled=0x7f020011;
        public static final int common_google_signin_btn_text_light_focused=0x7f020012;
        public static final int common_google_signin_btn_text_light_normal=0x7f020013;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020014;
        public static final int common_ic_googleplayservices=0x7f020015;
        public static final int common_plus_signin_btn_icon_dark=0x7f020016;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f020017;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f020018;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f020019;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f02001a;
        public static final int common_plus_signin_btn_icon_light=0x7f02001b;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f02001c;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f02001d;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f02001e;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f02001f;
        public static final int common_plus_signin_btn_text_dark=0x7f020020;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f020021;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f020022;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f020023;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f020024;
        public static final int common_plus_signin_btn_text_light=0x7f020025;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f020026;
        public static final int common_plus_signin_btn_text_light_focused=0x7f020027;
        public static final int common_plus_signin_btn_text_light_normal=0x7f020028;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f020029;
        public static final int mstr_ab_solid_light_holo=0x7f02002a;
        public static final int mstr_action_bar_about_dark=0x7f02002b;
        public static final int mstr_action_bar_about_light=0x7f02002c;
        public static final int mstr_action_bar_about_off=0x7f02002d;
        public static final int mstr_action_bar_add_comment=0x7f02002e;
        public static final int mstr_action_bar_add_drawing=0x7f02002f;
        public static final int mstr_action_bar_add_to_favorite_dark=0x7f020030;
        public static final int mstr_action_bar_add_to_favorite_light=0x7f020031;
        public static final int mstr_action_bar_add_to_subscription_dark=0x7f020032;
        public static final int mstr_action_bar_add_to_subscription_light=0x7f020033;
        public static final int mstr_action_bar_annotation_dark=0x7f020034;
        public static final int mstr_action_bar_annotation_light=0x7f020035;
        public static final int mstr_action_bar_annotation_off=0x7f020036;
        public static final int mstr_action_bar_delete=0x7f020037;
        public static final int mstr_action_bar_done_holo_light=0x7f020038;
        public static final int mstr_action_bar_edit_color=0x7f020039;
        public static final int mstr_action_bar_edit_comment=0x7f02003a;
        public static final int mstr_action_bar_exit_full_screen_dark=0x7f02003b;
        public static final int mstr_action_bar_exit_full_screen_light=0x7f02003c;
        public static final int mstr_action_bar_filter_dark=0x7f02003d;
        public static final int mstr_action_bar_filter_light=0x7f02003e;
        public static final int mstr_action_bar_filter_off=0x7f02003f;
        public static final int mstr_action_bar_help_dark=0x7f020040;
        public static final int mstr_action_bar_help_light=0x7f020041;
        public static final int mstr_action_bar_layouts_dark=0x7f020042;
        public static final int mstr_action_bar_layouts_light=0x7f020043;
        public static final int mstr_action_bar_learn_more_dark=0x7f020044;
        public static final int mstr_action_bar_learn_more_light=0x7f020045;
        public static final int mstr_action_bar_light_shadow=0x7f020046;
        public static final int mstr_action_bar_offline_transactions_dark=0x7f020047;
        public static final int mstr_action_bar_offline_transactions_light=0x7f020048;
        public static final int mstr_action_bar_offline_transactions_off=0x7f020049;
        public static final int mstr_action_bar_overflow_menu_dark=0x7f02004a;
        public static final int mstr_action_bar_overflow_menu_light=0x7f02004b;
        public static final int mstr_action_bar_page_by_dark=0x7f02004c;
        public static final int mstr_action_bar_page_by_light=0x7f02004d;
        public static final int mstr_action_bar_page_by_off=0x7f02004e;
        public static final int mstr_action_bar_refresh_dark=0x7f02004f;
        public static final int mstr_action_bar_refresh_light=0x7f020050;
        public static final int mstr_action_bar_remove_from_favorite_dark=0x7f020051;
        public static final int mstr_action_bar_remove_from_favorite_light=0x7f020052;
        public static final int mstr_action_bar_remove_from_subscription_dark=0x7f020053;
        public static final int mstr_action_bar_remove_from_subscription_light=0x7f020054;
        public static final int mstr_action_bar_set_color_blue=0x7f020055;
        public static final int mstr_action_bar_set_color_green=0x7f020056;
        public static final int mstr_action_bar_set_color_red=0x7f020057;
        public static final int mstr_action_bar_set_color_yellow=0x7f020058;
        public static final int mstr_action_bar_setting_dark=0x7f020059;
        public static final int mstr_action_bar_setting_light=0x7f02005a;
        public static final int mstr_action_bar_share=0x7f02005b;
        public static final int mstr_action_bar_share_dark=0x7f02005c;
        public static final int mstr_action_bar_share_light=0x7f02005d;
        public static final int mstr_action_bar_share_off=0x7f02005e;
        public static final int mstr_action_bar_spinner_popup_background=0x7f02005f;
        public static final int mstr_annotation_welcome_page1=0x7f020060;
        public static final int mstr_annotation_welcome_page2_1=0x7f020061;
        public static final int mstr_annotation_welcome_page2_2=0x7f020062;
        public static final int mstr_annotation_welcome_page2_3=0x7f020063;
        public static final int mstr_annotation_welcome_page2_4=0x7f020064;
        public static final int mstr_annotation_welcome_page3_checkbox=0x7f020065;
        public static final int mstr_annotation_welcome_page3_checkbox_selected=0x7f020066;
        public static final int mstr_annotation_welcome_page3_checkbox_unselected=0x7f020067;
        public static final int mstr_annotation_welcome_page3_circle=0x7f020068;
        public static final int mstr_annotation_welcome_page_arrow=0x7f020069;
        public static final int mstr_annotation_welcome_page_highlighted=0x7f02006a;
        public static final int mstr_annotation_welcome_page_unhighlighted=0x7f02006b;
        public static final int mstr_arrow_light=0x7f02006c;
        public static final int mstr_authentication_button_background=0x7f02006d;
        public static final int mstr_back=0x7f02006e;
        public static final int mstr_back_highlighted=0x7f02006f;
        public static final int mstr_background_disabled=0x7f020070;
        public static final int mstr_background_normal=0x7f020071;
        public static final int mstr_background_selected=0x7f020072;
        public static final int mstr_background_with_shadow=0x7f020073;
        public static final int mstr_barcode_barcode_off_on=0x7f020074;
        public static final int mstr_barcode_button_bkg=0x7f020075;
        public static final int mstr_barcode_element_prompt_background=0x7f020076;
        public static final int mstr_barcode_flashlight_off=0x7f020077;
        public static final int mstr_barcode_flashlight_on=0x7f020078;
        public static final int mstr_barcode_keyboard_off=0x7f020079;
        public static final int mstr_barcode_keyboard_on=0x7f02007a;
        public static final int mstr_barcode_keypad_off=0x7f02007b;
        public static final int mstr_barcode_keypad_on=0x7f02007c;
        public static final int mstr_barcode_leftbutton_bkg=0x7f02007d;
        public static final int mstr_barcode_rightbutton_bkg=0x7f02007e;
        public static final int mstr_barcode_scan=0x7f02007f;
        public static final int mstr_barcode_scanned_list=0x7f020080;
        public static final int mstr_barcode_scanned_list_delete=0x7f020081;
        public static final int mstr_barcode_sound_off=0x7f020082;
        public static final int mstr_barcode_sound_on=0x7f020083;
        public static final int mstr_bcr_back_button=0x7f020084;
        public static final int mstr_bcr_delete_button=0x7f020085;
        public static final int mstr_bcr_highlight_button=0x7f020086;
        public static final int mstr_bcr_toast_border=0x7f020087;
        public static final int mstr_bcr_toolbar_highlight_button=0x7f020088;
        public static final int mstr_bcr_torch_button=0x7f020089;
        public static final int mstr_btn_cab_done_default_holo_light=0x7f02008a;
        public static final int mstr_btn_cab_done_focused_holo_light=0x7f02008b;
        public static final int mstr_btn_cab_done_pressed_holo_light=0x7f02008c;
        public static final int mstr_button_background=0x7f02008d;
        public static final int mstr_cab_background_top_holo_light=0x7f02008e;
        public static final int mstr_calendar_day_picker_pop_up_background=0x7f02008f;
        public static final int mstr_calendar_day_pop_up_cancel_background=0x7f020090;
        public static final int mstr_calendar_day_pop_up_select_background=0x7f020091;
        public static final int mstr_checkbox=0x7f020092;
        public static final int mstr_checkbox_uncheck=0x7f020093;
        public static final int mstr_circle_shape=0x7f020094;
        public static final int mstr_context_menu_sort_arrow=0x7f020095;
        public static final int mstr_dashboard=0x7f020096;
        public static final int mstr_delete=0x7f020097;
        public static final int mstr_delete_highlighted=0x7f020098;
        public static final int mstr_divider=0x7f020099;
        public static final int mstr_document_preview=0x7f02009a;
        public static final int mstr_dpc_android_phone_error_icon=0x7f02009b;
        public static final int mstr_dpc_android_phone_policy_correct_button=0x7f02009c;
        public static final int mstr_dpc_android_phone_policy_unchecked_button=0x7f02009d;
        public static final int mstr_dpc_android_phone_policy_wrong_button=0x7f02009e;
        public static final int mstr_dpc_android_processing_icon=0x7f02009f;
        public static final int mstr_drill_anywhere_expand=0x7f0200a0;
        public static final int mstr_drill_down_up=0x7f0200a1;
        public static final int mstr_drill_path_arrow=0x7f0200a2;
        public static final int mstr_drill_template=0x7f0200a3;
        public static final int mstr_drill_title_background_shadow=0x7f0200a4;
        public static final int mstr_dynamic_element_list_divider=0x7f0200a5;
        public static final int mstr_dynamic_list_divider=0x7f0200a6;
        public static final int mstr_facebook=0x7f0200a7;
        public static final int mstr_fb_document=0x7f0200a8;
        public static final int mstr_fb_folder=0x7f0200a9;
        public static final int mstr_fb_project=0x7f0200aa;
        public static final int mstr_fb_report=0x7f0200ab;
        public static final int mstr_fb_vi=0x7f0200ac;
        public static final int mstr_filter_panel_check=0x7f0200ad;
        public static final int mstr_filter_panel_error=0x7f0200ae;
        public static final int mstr_gb_and_iw_shadow=0x7f0200af;
        public static final int mstr_geo_disabled=0x7f0200b0;
        public static final int mstr_geo_locating=0x7f0200b1;
        public static final int mstr_geo_locating_shadow=0x7f0200b2;
        public static final int mstr_geo_success=0x7f0200b3;
        public static final int mstr_gmap_disabled=0x7f0200b4;
        public static final int mstr_graph=0x7f0200b5;
        public static final int mstr_grid=0x7f0200b6;
        public static final int mstr_grid_action_menu_horizontal_divider=0x7f0200b7;
        public static final int mstr_grid_action_popover_shadow=0x7f0200b8;
        public static final int mstr_grid_magnifier_round_corner_bkg=0x7f0200b9;
        public static final int mstr_group_by_arrow=0x7f0200ba;
        public static final int mstr_groupby_list_pressed=0x7f0200bb;
        public static final int mstr_groupby_list_selector=0x7f0200bc;
        public static final int mstr_groupby_list_unpressed=0x7f0200bd;
        public static final int mstr_groupby_state_list=0x7f0200be;
        public static final int mstr_help=0x7f0200bf;
        public static final int mstr_holo_button=0x7f0200c0;
        public static final int mstr_ic_ab_back_holo_light_am=0x7f0200c1;
        public static final int mstr_ic_about=0x7f0200c2;
        public static final int mstr_ic_action_refresh=0x7f0200c3;
        public static final int mstr_ic_annotation_comment_selection_dot=0x7f0200c4;
        public static final int mstr_ic_cab_done_holo_light=0x7f0200c5;
        public static final int mstr_ic_gmap_missing=0x7f0200c6;
        public static final int mstr_ic_location_found=0x7f0200c7;
        public static final int mstr_ic_location_home=0x7f0200c8;
        public static final int mstr_ic_setting_empty=0x7f0200c9;
        public static final int mstr_ic_undobar_undo=0x7f0200ca;
        public static final int mstr_icon=0x7f0200cb;
        public static final int mstr_icon_age=0x7f0200cc;
        public static final int mstr_icon_bars=0x7f0200cd;
        public static final int mstr_icon_engaged=0x7f0200ce;
        public static final int mstr_icon_girls=0x7f0200cf;
        public static final int mstr_icon_guys=0x7f0200d0;
        public static final int mstr_icon_inarel=0x7f0200d1;
        public static final int mstr_icon_married=0x7f0200d2;
        public static final int mstr_icon_single=0x7f0200d3;
        public static final int mstr_info=0x7f0200d4;
        public static final int mstr_info_dialog_rounded_corner=0x7f0200d5;
        public static final int mstr_info_window_dialog_box_arrow=0x7f0200d6;
        public static final int mstr_infobar=0x7f0200d7;
        public static final int mstr_infobar_button_focused=0x7f0200d8;
        public static final int mstr_infobar_button_pressed=0x7f0200d9;
        public static final int mstr_infobar_divider=0x7f0200da;
        public static final int mstr_iw_and_tooltip_dropshadow=0x7f0200db;
        public static final int mstr_led_yellow_on_2x=0x7f0200dc;
        public static final int mstr_list_dic_grid_background=0x7f0200dd;
        public static final int mstr_list_dic_grid_background_pressed=0x7f0200de;
        public static final int mstr_list_selector=0x7f0200df;
        public static final int mstr_list_selector_focused=0x7f0200e0;
        public static final int mstr_list_selector_highlight=0x7f0200e1;
        public static final int mstr_list_selector_pressed=0x7f0200e2;
        public static final int mstr_login_logo=0x7f0200e3;
        public static final int mstr_logo=0x7f0200e4;
        public static final int mstr_map_android_button_background=0x7f0200e5;
        public static final int mstr_map_android_metric_name_button=0x7f0200e6;
        public static final int mstr_map_android_multi_marker_selection_icon=0x7f0200e7;
        public static final int mstr_map_android_region_selection_circle=0x7f0200e8;
        public static final int mstr_map_android_region_selection_delete=0x7f0200e9;
        public static final int mstr_map_android_region_selection_freeform=0x7f0200ea;
        public static final int mstr_map_android_region_selection_main_icon=0x7f0200eb;
        public static final int mstr_map_android_region_selection_multi_markers=0x7f0200ec;
        public static final int mstr_map_android_region_selection_multi_markers_done_check_mark=0x7f0200ed;
        public static final int mstr_map_android_region_selection_rectangle=0x7f0200ee;
        public static final int mstr_map_android_satellite_icon_with_background=0x7f0200ef;
        public static final int mstr_map_android_standard_map_icon_with_background=0x7f0200f0;
        public static final int mstr_metric_qualification_selector_edit_text_shape=0x7f0200f1;
        public static final int mstr_multimdia_progressbar_style=0x7f0200f2;
        public static final int mstr_multimedia_audio=0x7f0200f3;
        public static final int mstr_multimedia_cancel_icon=0x7f0200f4;
        public static final int mstr_multimedia_doc=0x7f0200f5;
        public static final int mstr_multimedia_download_icon=0x7f0200f6;
        public static final int mstr_multimedia_ebook=0x7f0200f7;
        public static final int mstr_multimedia_error_icon=0x7f0200f8;
        public static final int mstr_multimedia_excel=0x7f0200f9;
        public static final int mstr_multimedia_html=0x7f0200fa;
        public static final int mstr_multimedia_image=0x7f0200fb;
        public static final int mstr_multimedia_new_icon=0x7f0200fc;
        public static final int mstr_multimedia_pdf=0x7f0200fd;
        public static final int mstr_multimedia_ppt=0x7f0200fe;
        public static final int mstr_multimedia_progress_background=0x7f0200ff;
        public static final int mstr_multimedia_progress_primary=0x7f020100;
        public static final int mstr_multimedia_progress_secondary=0x7f020101;
        public static final int mstr_multimedia_tile_back_dark=0x7f020102;
        public static final int mstr_multimedia_tile_back_light=0x7f020103;
        public static final int mstr_multimedia_unknown_format=0x7f020104;
        public static final int mstr_multimedia_video=0x7f020105;
        public static final int mstr_notification_icon=0x7f020106;
        public static final int mstr_oauth_button_background=0x7f020107;
        public static final int mstr_offline_indicator_background=0x7f020108;
        public static final int mstr_photo_uploader_add_photo=0x7f020109;
        public static final int mstr_photo_uploader_button=0x7f02010a;
        public static final int mstr_photouploader_badge_shape=0x7f02010b;
        public static final int mstr_photouploader_round_corner=0x7f02010c;
        public static final int mstr_preview_bg=0x7f02010d;
        public static final int mstr_progress_bg=0x7f02010e;
        public static final int mstr_progress_bg_holo_light=0x7f02010f;
        public static final int mstr_progress_horizontal=0x7f020110;
        public static final int mstr_progress_horizontal_holo_light=0x7f020111;
        public static final int mstr_progress_indeterminate_horizontal_holo_light=0x7f020112;
        public static final int mstr_progress_primary=0x7f020113;
        public static final int mstr_progress_primary_holo=0x7f020114;
        public static final int mstr_progress_secondary=0x7f020115;
        public static final int mstr_progress_secondary_holo=0x7f020116;
        public static final int mstr_progressbar_bg_circular=0x7f020117;
        public static final int mstr_progressbar_indeterminate_holo1=0x7f020118;
        public static final int mstr_progressbar_indeterminate_holo2=0x7f020119;
        public static final int mstr_progressbar_indeterminate_holo3=0x7f02011a;
        public static final int mstr_progressbar_indeterminate_holo4=0x7f02011b;
        public static final int mstr_progressbar_indeterminate_holo5=0x7f02011c;
        public static final int mstr_progressbar_indeterminate_holo6=0x7f02011d;
        public static final int mstr_progressbar_indeterminate_holo7=0x7f02011e;
        public static final int mstr_progressbar_indeterminate_holo8=0x7f02011f;
        public static final int mstr_prompt_arrow=0x7f020120;
        public static final int mstr_prompt_delete=0x7f020121;
        public static final int mstr_prompt_error=0x7f020122;
        public static final int mstr_request_status_error=0x7f020123;
        public static final int mstr_request_status_pending=0x7f020124;
        public static final int mstr_request_status_success=0x7f020125;
        public static final int mstr_search_box_fragment_cursor=0x7f020126;
        public static final int mstr_search_box_rounded_conrner=0x7f020127;
        public static final int mstr_search_box_selected_check_box=0x7f020128;
        public static final int mstr_selector_add_search=0x7f020129;
        public static final int mstr_selector_back=0x7f02012a;
        public static final int mstr_selector_cancel=0x7f02012b;
        public static final int mstr_selector_done=0x7f02012c;
        public static final int mstr_selector_input_control_list_spinner_item=0x7f02012d;
        public static final int mstr_selector_list_dic_grid_background=0x7f02012e;
        public static final int mstr_selector_radiobutton_selected=0x7f02012f;
        public static final int mstr_selector_radiobutton_unselected=0x7f020130;
        public static final int mstr_selector_search=0x7f020131;
        public static final int mstr_selector_search_history=0x7f020132;
        public static final int mstr_selector_selected_list=0x7f020133;
        public static final int mstr_selector_selected_list_blue=0x7f020134;
        public static final int mstr_selector_trash=0x7f020135;
        public static final int mstr_setting_spinner_holo_light=0x7f020136;
        public static final int mstr_settings=0x7f020137;
        public static final int mstr_shared_library=0x7f020138;
        public static final int mstr_slider_handle_normal=0x7f020139;
        public static final int mstr_slider_handle_pressed=0x7f02013a;
        public static final int mstr_slider_info=0x7f02013b;
        public static final int mstr_slider_selected_range_grab=0x7f02013c;
        public static final int mstr_spinner_ab_default_holo_light=0x7f02013d;
        public static final int mstr_spinner_ab_disabled_holo_light=0x7f02013e;
        public static final int mstr_spinner_ab_focused_holo_light=0x7f02013f;
        public static final int mstr_spinner_ab_pressed_holo_light=0x7f020140;
        public static final int mstr_splash=0x7f020141;
        public static final int mstr_splash_background_gradient=0x7f020142;
        public static final int mstr_splash_tile=0x7f020143;
        public static final int mstr_splash_tile_repeat=0x7f020144;
        public static final int mstr_stepper_less=0x7f020145;
        public static final int mstr_stepper_less_disable=0x7f020146;
        public static final int mstr_stepper_more=0x7f020147;
        public static final int mstr_stepper_more_disable=0x7f020148;
        public static final int mstr_stepper_view_btn_bkg=0x7f020149;
        public static final int mstr_subscriptions=0x7f02014a;
        public static final int mstr_text_bottom_left_right_border=0x7f02014b;
        public static final int mstr_torch_off=0x7f02014c;
        public static final int mstr_torch_on=0x7f02014d;
        public static final int mstr_transpending_title_pressed=0x7f02014e;
        public static final int mstr_transpending_title_selector=0x7f02014f;
        public static final int mstr_transpending_title_unpressed=0x7f020150;
        public static final int mstr_txn_editable_indicator=0x7f020151;
        public static final int mstr_txn_icon_signature=0x7f020152;
        public static final int mstr_txn_input_validation=0x7f020153;
        public static final int mstr_txn_prompt_stepper_left_minor=0x7f020154;
        public static final int mstr_txn_prompt_stepper_right_plus=0x7f020155;
        public static final int mstr_txn_required_validation=0x7f020156;
        public static final int mstr_txn_selected_star=0x7f020157;
        public static final int mstr_txn_star_dot=0x7f020158;
        public static final int mstr_txn_text_area_ellipsis_icon=0x7f020159;
        public static final int mstr_txn_text_area_empty_icon=0x7f02015a;
        public static final int mstr_txn_toggle_image_error=0x7f02015b;
        public static final int mstr_txn_toggle_image_unset=0x7f02015c;
        public static final int mstr_txn_unselected_star=0x7f02015d;
        public static final int mstr_undobar_button=0x7f02015e;
        public static final int mstr_usher_logo=0x7f02015f;
        public static final int mstr_wisdom_default_place_picture=0x7f020160;
        public static final int mstr_yelp_logo=0x7f020161;
        public static final int powered_by_google_dark=0x7f020162;
        public static final int powered_by_google_light=0x7f020163;
    }

    public static final class dimen {
        public static final int action_bar_icon_vertical_padding=0x7f0a0000;
        public static final int actionbar_text_size=0x7f0a005e;
        public static final int ampm_label_size=0x7f0a005f;
        public static final int ampm_left_padding=0x7f0a0060;
        public static final int app_defaultsize_h=0x7f0a0006;
        public static final int app_defaultsize_w=0x7f0a0007;
        public static final int app_minimumsize_h=0x7f0a0008;
        public static final int app_minimumsize_w=0x7f0a0009;
        public static final int authentication_button_bottom_padding=0x7f0a002d;
        public static final int authentication_button_height=0x7f0a002e;
        public static final int authentication_button_middle_padding=0x7f0a002f;
        public static final int authentication_button_text_size=0x7f0a0030;
        public static final int authentication_button_top_padding=0x7f0a0031;
        public static final int authentication_error_message_left_padding=0x7f0a0040;
        public static final int authentication_error_message_right_padding=0x7f0a0041;
        public static final int authentication_error_message_top_padding=0x7f0a0032;
        public static final int authentication_footer_bottom_padding=0x7f0a0033;
        public static final int authentication_header_bottom_padding=0x7f0a0034;
        public static final int authentication_header_height=0x7f0a0035;
        public static final int authentication_header_top_padding=0x7f0a0036;
        public static final int authentication_header_width=0x7f0a002b;
        public static final int authentication_item_padding_left=0x7f0a0061;
        public static final int authentication_left_padding=0x7f0a0037;
        public static final int authentication_logo_bottom_padding=0x7f0a0038;
        public static final int authentication_logo_height=0x7f0a0039;
        public static final int authentication_logo_top_padding=0x7f0a003a;
        public static final int authentication_logo_width=0x7f0a003b;
        public static final int authentication_parameters_bottom_padding=0x7f0a003c;
        public static final int authentication_parameters_item_height=0x7f0a0062;
        public static final int authentication_parameters_max_height=0x7f0a003d;
        public static final int authentication_parameters_top_padding=0x7f0a003e;
        public static final int authentication_parameters_width=0x7f0a002c;
        public static final int authentication_right_padding=0x7f0a003f;
        public static final int barcode_bottom_shadow_offset=0x7f0a0063;
        public static final int barcode_controlbar_height_landscape=0x7f0a0064;
        public static final int barcode_controlbar_height_portrait=0x7f0a0065;
        public static final int barcode_left_shadow_offset=0x7f0a0066;
        public static final int barcode_list_dialog_marginleft=0x7f0a0067;
        public static final int barcode_list_dialog_margintop=0x7f0a0068;
        public static final int barcode_margin_width=0x7f0a0069;
        public static final int barcode_number_bkg_radius=0x7f0a006a;
        public static final int barcode_right_shadow_offset=0x7f0a006b;
        public static final int barcode_scanner_margin_top=0x7f0a006c;
        public static final int barcode_seperator_width=0x7f0a006d;
        public static final int barcode_top_shadow_offset=0x7f0a006e;
        public static final int bcr_bottom_msg_text_size=0x7f0a000a;
        public static final int bcr_btn_text_size=0x7f0a000b;
        public static final int bcr_flash_view_width=0x7f0a000c;
        public static final int bcr_keyboard_btn_height=0x7f0a000d;
        public static final int bcr_keyboard_btn_width=0x7f0a000e;
        public static final int bcr_keyboard_txt_padding=0x7f0a000f;
        public static final int bcr_keyboard_txt_padding_right=0x7f0a0010;
        public static final int bcr_keypad_curtain_left=0x7f0a0011;
        public static final int bcr_keypad_curtain_right=0x7f0a0012;
        public static final int bcr_keypad_deletebtn_right_margin=0x7f0a0013;
        public static final int bcr_keypad_text_border_layout_height=0x7f0a0014;
        public static final int bcr_keypad_text_left_padding=0x7f0a0015;
        public static final int bcr_keypad_text_right_padding=0x7f0a0016;
        public static final int bcr_left_curtain_width=0x7f0a0017;
        public static final int bcr_margin=0x7f0a0018;
        public static final int bcr_right_curtain_width=0x7f0a0019;
        public static final int bcr_seperator_width=0x7f0a001a;
        public static final int bcr_toast_text_size=0x7f0a001b;
        public static final int bcr_toolbar_height=0x7f0a001c;
        public static final int bcr_ttl2_text_size=0x7f0a001d;
        public static final int bcr_ttl_left_padding=0x7f0a001e;
        public static final int bcr_ttl_text_size=0x7f0a001f;
        public static final int bcr_ttl_text_size_prompt=0x7f0a0020;
        public static final int bcr_ttl_txt_padding=0x7f0a0021;
        public static final int bcr_val_text_size=0x7f0a0022;
        public static final int bcr_width=0x7f0a0023;
        public static final int comment_corner_radius=0x7f0a006f;
        public static final int comment_height=0x7f0a0024;
        public static final int comment_min_top_margin=0x7f0a0070;
        public static final int comment_shadow_offset=0x7f0a0071;
        public static final int comment_text_padding=0x7f0a0072;
        public static final int comment_width=0x7f0a0025;
        public static final int connection_point_offset=0x7f0a0073;
        public static final int date_date_time_year_marign_landscape_tablet=0x7f0a0042;
        public static final int date_date_time_year_marign_portrait_tablet=0x7f0a0043;
        public static final int date_picker_component_width=0x7f0a0074;
        public static final int date_picker_header_height=0x7f0a0075;
        public static final int date_picker_header_text_size=0x7f0a0076;
        public static final int date_picker_margin_phone=0x7f0a0077;
        public static final int date_picker_view_animator_height=0x7f0a0078;
        public static final int date_time_day_picker_margin_landscape_phone=0x7f0a0044;
        public static final int date_time_day_picker_margin_left_landscape_tablet=0x7f0a0045;
        public static final int date_time_day_picker_margin_portrait_phone=0x7f0a0046;
        public static final int date_time_time_picker_height_portrait=0x7f0a0047;
        public static final int date_time_time_picker_width_landscape=0x7f0a0048;
        public static final int day_number_select_circle_radius=0x7f0a0079;
        public static final int day_number_size=0x7f0a007a;
        public static final int day_picker_day_hollow_circle_size=0x7f0a007b;
        public static final int day_picker_day_label_font_size=0x7f0a007c;
        public static final int day_picker_day_line_height=0x7f0a007d;
        public static final int day_picker_day_margin_left_for_tablet=0x7f0a0049;
        public static final int day_picker_month_header_font_size=0x7f0a007e;
        public static final int dialog_height=0x7f0a0001;
        public static final int division_area_x=0x7f0a0026;
        public static final int division_area_y=0x7f0a0027;
        public static final int done_button_height=0x7f0a007f;
        public static final int done_label_size=0x7f0a0080;
        public static final int drawing_paint_stroke_width=0x7f0a0081;
        public static final int drawing_path_corner_radius=0x7f0a0082;
        public static final int drill_list_width=0x7f0a004a;
        public static final int dropdown_selector_body_height=0x7f0a0083;
        public static final int dropdown_selector_body_inner_stroke_width=0x7f0a0084;
        public static final int dropdown_selector_body_left_padding=0x7f0a0085;
        public static final int dropdown_selector_body_right_padding=0x7f0a0086;
        public static final int dropdown_selector_body_text_size=0x7f0a0087;
        public static final int dropdown_selector_item_height=0x7f0a0088;
        public static final int dropdown_selector_item_leftPadding=0x7f0a0089;
        public static final int dropdown_selector_item_rightPadding=0x7f0a008a;
        public static final int dropdown_selector_listpopupwindow_max_width_on_phone=0x7f0a008b;
        public static final int dropdown_selector_listpopupwindow_max_width_on_tablet=0x7f0a008c;
        public static final int dropdown_selector_listpopupwindow_min_width=0x7f0a008d;
        public static final int dropdown_selector_listpopupwindow_text_size=0x7f0a008e;
        public static final int dropdown_selector_triangle_length_of_side=0x7f0a008f;
        public static final int dropdown_selector_triangle_padding_to_edge=0x7f0a0090;
        public static final int extra_time_label_margin=0x7f0a0091;
        public static final int footer_height=0x7f0a0092;
        public static final int gmap_controls_bottom_margin=0x7f0a0093;
        public static final int grid_action_menu_list_item_width_min_padding=0x7f0a0094;
        public static final int grid_action_menu_row_dividing_line_height=0x7f0a0095;
        public static final int grid_action_menu_row_height=0x7f0a0096;
        public static final int grid_action_menu_sort_horizontal_padding=0x7f0a0097;
        public static final int grid_action_menu_sort_triangle_height=0x7f0a0098;
        public static final int grid_action_menu_sort_triangle_width=0x7f0a0099;
        public static final int grid_action_menu_sort_vertical_padding=0x7f0a009a;
        public static final int grid_action_menu_sort_view_height=0x7f0a009b;
        public static final int grid_action_menu_tab_font_size=0x7f0a009c;
        public static final int grid_action_menu_tab_highlight_height=0x7f0a009d;
        public static final int grid_action_menu_width=0x7f0a009e;
        public static final int grid_action_menu_width_margin=0x7f0a009f;
        public static final int groupby_dialog_column_max_width=0x7f0a00a0;
        public static final int groupby_dialog_column_min_width=0x7f0a00a1;
        public static final int groupby_dialog_padding=0x7f0a00a2;
        public static final int header_height=0x7f0a00a3;
        public static final int input_control_list_spinner_dropdown_item_height=0x7f0a00a4;
        public static final int input_control_list_spinner_item_maxwidth=0x7f0a0028;
        public static final int input_control_list_spinner_item_minwidth=0x7f0a00a5;
        public static final int input_control_list_spinner_minheight=0x7f0a00a6;
        public static final int left_side_width=0x7f0a0002;
        public static final int likert_scale_bar_margin_between_radios=0x7f0a00a7;
        public static final int link_list_width=0x7f0a004b;
        public static final int magnifier_max_width=0x7f0a004c;
        public static final int map_info_window_drag_view_height=0x7f0a00a8;
        public static final int match_parent=0x7f0a00a9;
        public static final int metric_qualification_selector_distance_for_error_input_toast_above_bottom=0x7f0a00aa;
        public static final int metric_qualification_selector_edittext_inner_stroke_width=0x7f0a00ab;
        public static final int metric_qualification_selector_gap_between_dropdown_and_edittext=0x7f0a00ac;
        public static final int metric_qualification_selector_gap_between_errorInfo_and_edittext_right_frame=0x7f0a00ad;
        public static final int metric_qualification_selector_height_with_stroke_bound=0x7f0a00ae;
        public static final int metric_slider_selector_min_distance_between_two_thumbs=0x7f0a00af;
        public static final int metric_slider_selector_padding_between_slider_and_info_image=0x7f0a00b0;
        public static final int metric_slider_selector_space_between_text_labels_and_slider=0x7f0a00b1;
        public static final int minimum_margin_sides=0x7f0a00b2;
        public static final int minimum_margin_top_bottom=0x7f0a00b3;
        public static final int month_day_font_size=0x7f0a00b4;
        public static final int month_day_label_text_size=0x7f0a00b5;
        public static final int month_label_size=0x7f0a00b6;
        public static final int month_list_item_header_height=0x7f0a00b7;
        public static final int month_select_circle_radius=0x7f0a00b8;
        public static final int oauth_header_text_size=0x7f0a004d;
        public static final int oauth_login_button_horizontal_padding=0x7f0a004e;
        public static final int oauth_login_button_top_padding=0x7f0a004f;
        public static final int oauth_title_horizontal_padding=0x7f0a0050;
        public static final int oauth_title_text_size=0x7f0a0051;
        public static final int oauth_title_top=0x7f0a0052;
        public static final int object_default_elevation_material=0x7f0a005c;
        public static final int object_pressed_z_material=0x7f0a005d;
        public static final int offline_indicator_height=0x7f0a00b9;
        public static final int offline_indicator_width=0x7f0a00ba;
        public static final int path_point_interval=0x7f0a00bb;
        public static final int picker_dimen=0x7f0a00bc;
        public static final int prompt_edit_divider_error_height=0x7f0a00bd;
        public static final int prompt_edit_divider_focus_height=0x7f0a00be;
        public static final int prompt_edit_divider_lost_focus_height=0x7f0a00bf;
        public static final int prompt_edit_large_text_size=0x7f0a00c0;
        public static final int prompt_edit_small_text_size=0x7f0a00c1;
        public static final int prompt_geo_jump_animation_height=0x7f0a00c2;
        public static final int prompt_icon_touch_width=0x7f0a00c3;
        public static final int prompt_panel_width_landscape_tablet=0x7f0a0053;
        public static final int prompt_panel_width_portrait_tablet=0x7f0a0054;
        public static final int prompt_phone_margin=0x7f0a00c4;
        public static final int prompt_required_hint_padding=0x7f0a00c5;
        public static final int prompt_required_hint_textsize=0x7f0a00c6;
        public static final int prompt_stepper_large_text_size=0x7f0a00c7;
        public static final int prompt_stepper_small_text_size=0x7f0a00c8;
        public static final int prompt_stepper_touch_width=0x7f0a00c9;
        public static final int prompt_summary_padding=0x7f0a00ca;
        public static final int prompt_tablet_height=0x7f0a00cb;
        public static final int prompt_tablet_margin=0x7f0a00cc;
        public static final int prompt_tablet_min_width=0x7f0a00cd;
        public static final int radio_list_item_height=0x7f0a00ce;
        public static final int region_list_height=0x7f0a00cf;
        public static final int region_list_max_width=0x7f0a00d0;
        public static final int region_list_width=0x7f0a00d1;
        public static final int search_box_selctor_leftpaading_of_lefticon_in_tablet=0x7f0a00d2;
        public static final int search_box_selector_count_number_circle_radius=0x7f0a00d3;
        public static final int search_box_selector_cursor_width=0x7f0a00d4;
        public static final int search_box_selector_dialog_height_in_tablet=0x7f0a00d5;
        public static final int search_box_selector_dialog_item_height=0x7f0a00d6;
        public static final int search_box_selector_dialog_padding_bottom_land=0x7f0a00d7;
        public static final int search_box_selector_dialog_padding_bottom_port=0x7f0a00d8;
        public static final int search_box_selector_dialog_padding_left_land=0x7f0a00d9;
        public static final int search_box_selector_dialog_padding_left_port=0x7f0a00da;
        public static final int search_box_selector_dialog_padding_right_land=0x7f0a00db;
        public static final int search_box_selector_dialog_padding_right_port=0x7f0a00dc;
        public static final int search_box_selector_dialog_padding_top_land=0x7f0a00dd;
        public static final int search_box_selector_dialog_padding_top_port=0x7f0a00de;
        public static final int search_box_selector_dialog_search_input_height_in_phone=0x7f0a00df;
        public static final int search_box_selector_dialog_search_input_height_in_tablet=0x7f0a00e0;
        public static final int search_box_selector_dialog_width_in_tablet=0x7f0a00e1;
        public static final int search_box_selector_document_view_corner_radius=0x7f0a00e2;
        public static final int search_box_selector_document_view_divider=0x7f0a00e3;
        public static final int search_box_selector_document_view_height=0x7f0a00e4;
        public static final int search_box_selector_document_view_top_bottom_paddding=0x7f0a00e5;
        public static final int search_box_selector_leftpadding_of_autosearch=0x7f0a00e6;
        public static final int search_box_selector_leftpadding_of_autosearch_in_tablet=0x7f0a00e7;
        public static final int search_box_selector_padding_between_cross_and_countTip=0x7f0a00e8;
        public static final int search_box_selector_padding_between_input_text_and_countTip_in_tablet=0x7f0a00e9;
        public static final int search_box_selector_rightpadding_of_countTip_in_tablet=0x7f0a00ea;
        public static final int search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone=0x7f0a00eb;
        public static final int search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_tablet=0x7f0a00ec;
        public static final int search_box_selector_search_fragment_distance_between_top_and_input_and_suggestionList_in_tablet=0x7f0a00ed;
        public static final int search_box_selector_search_fragment_input_text_size=0x7f0a00ee;
        public static final int search_box_selector_search_fragment_input_width_in_tablet=0x7f0a00ef;
        public static final int search_box_selector_search_fragment_suggestion_text_size=0x7f0a00f0;
        public static final int selected_calendar_layout_height=0x7f0a00f1;
        public static final int selected_date_day_size=0x7f0a0003;
        public static final int selected_date_month_size=0x7f0a0004;
        public static final int selected_date_year_size=0x7f0a0005;
        public static final int selection_box_offset=0x7f0a00f2;
        public static final int selector_item_min_width_when__make_all_itmes_the_same_width=0x7f0a00f3;
        public static final int separator_padding=0x7f0a00f4;
        public static final int setting_category_padding_bottom=0x7f0a00f5;
        public static final int setting_category_padding_top=0x7f0a00f6;
        public static final int setting_height=0x7f0a0029;
        public static final int setting_item_padding=0x7f0a00f7;
        public static final int setting_margin=0x7f0a00f8;
        public static final int setting_width=0x7f0a002a;
        public static final int signature_pen_size=0x7f0a00f9;
        public static final int slider_selector_tooltip_height_above_slider_thumb=0x7f0a00fa;
        public static final int slider_selector_tooltip_text_padding=0x7f0a00fb;
        public static final int slider_selector_tooltip_text_size=0x7f0a00fc;
        public static final int slider_selector_track_half_height=0x7f0a00fd;
        public static final int spinner_doc_name_landscape_text_size=0x7f0a00fe;
        public static final int spinner_doc_name_normal_text_size=0x7f0a00ff;
        public static final int spinner_layout_name_landscape_text_size=0x7f0a0100;
        public static final int spinner_layout_name_normal_text_size=0x7f0a0101;
        public static final int star_rating_bar_margin_between_stars=0x7f0a0102;
        public static final int star_rating_bar_min_height=0x7f0a0103;
        public static final int star_rating_bar_star_min_width=0x7f0a0104;
        public static final int statebutton_selector_divider_width=0x7f0a0105;
        public static final int stepper_textarea_width=0x7f0a0106;
        public static final int time_label_size=0x7f0a0107;
        public static final int time_picker_view_clock_size=0x7f0a0055;
        public static final int time_picker_view_clock_top_margin_vertical=0x7f0a0056;
        public static final int time_picker_view_header_ampm_font_size=0x7f0a0057;
        public static final int time_picker_view_header_ampm_width=0x7f0a0058;
        public static final int time_picker_view_header_num_font_size=0x7f0a0059;
        public static final int time_picker_view_header_num_width=0x7f0a005a;
        public static final int touch_target_size=0x7f0a0108;
        public static final int transaction_button_padding=0x7f0a0109;
        public static final int txn_indicator_size=0x7f0a010a;
        public static final int wave_progress_bar_height=0x7f0a010b;
        public static final int wave_progress_bar_width=0x7f0a010c;
        public static final int year_label_height=0x7f0a010d;
        public static final int year_label_text_size=0x7f0a010e;
        public static final int year_picker_arrow_width=0x7f0a010f;
        public static final int year_picker_font_size=0x7f0a0110;
        public static final int year_picker_height=0x7f0a005b;
    }

    public static final class color {
        public static final int accent_color = 2131689472;
        public static final int accent_text_color = 2131689473;
        public static final int actionbar_background_color = 2131689474;
        public static final int actionbar_text_color = 2131689475;
        public static final int ampm_text_color = 2131689476;
        public static final int authentication_text_color = 2131689477;
        public static final int barcode_accent_color = 2131689478;
        public static final int barcode_main_bkgcolor = 2131689479;
        public static final int barcode_seperator_color = 2131689480;
        public static final int bcrDarkGray = 2131689481;
        public static final int black = 2131689482;
        public static final int blue = 2131689483;
        public static final int button_bar_selector_default_selected_background_color = 2131689484;
        public static final int button_bar_selector_default_unselected_background_color = 2131689485;
        public static final int buttonbar_selector_background_color_when_background_is_dark = 2131689486;
        public static final int buttonbar_selector_background_color_when_background_is_light = 2131689487;
        public static final int calendar_header = 2131689488;
        public static final int calendar_selected_date_text = 2131689489;
        public static final int circle_background = 2131689490;
        public static final int comment_background_color = 2131689491;
        public static final int comment_shadow_color = 2131689492;
        public static final int comment_text_color = 2131689493;
        public static final int common_action_bar_splitter = 2131689494;
        public static final int common_google_signin_btn_text_dark = 2131689617;
        public static final int common_google_signin_btn_text_dark_default = 2131689495;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689496;
        public static final int common_google_signin_btn_text_dark_focused = 2131689497;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689498;
        public static final int common_google_signin_btn_text_light = 2131689618;
        public static final int common_google_signin_btn_text_light_default = 2131689499;
        public static final int common_google_signin_btn_text_light_disabled = 2131689500;
        public static final int common_google_signin_btn_text_light_focused = 2131689501;
        public static final int common_google_signin_btn_text_light_pressed = 2131689502;
        public static final int common_plus_signin_btn_text_dark = 2131689619;
        public static final int common_plus_signin_btn_text_dark_default = 2131689503;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131689504;
        public static final int common_plus_signin_btn_text_dark_focused = 2131689505;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131689506;
        public static final int common_plus_signin_btn_text_light = 2131689620;
        public static final int common_plus_signin_btn_text_light_default = 2131689507;
        public static final int common_plus_signin_btn_text_light_disabled = 2131689508;
        public static final int common_plus_signin_btn_text_light_focused = 2131689509;
        public static final int common_plus_signin_btn_text_light_pressed = 2131689510;
        public static final int contents_text = 2131689511;
        public static final int darkGray = 2131689512;
        public static final int darker_blue = 2131689513;
        public static final int date_picker_selector = 2131689621;
        public static final int date_picker_text_normal = 2131689514;
        public static final int date_picker_view_animator = 2131689515;
        public static final int date_picker_year_selector = 2131689622;
        public static final int divider = 2131689516;
        public static final int divider_blue = 2131689517;
        public static final int divider_major = 2131689518;
        public static final int divider_minor = 2131689519;
        public static final int done_text_color = 2131689623;
        public static final int done_text_color_disabled = 2131689520;
        public static final int done_text_color_normal = 2131689521;
        public static final int dpc_requirement_text_invalid = 2131689522;
        public static final int dpc_requirement_text_valid = 2131689523;
        public static final int dpc_tries_count = 2131689524;
        public static final int drawing_color_blue = 2131689525;
        public static final int drawing_color_green = 2131689526;
        public static final int drawing_color_red = 2131689527;
        public static final int drawing_color_yellow = 2131689528;
        public static final int dropdown_selector_body_default_fill_color = 2131689529;
        public static final int dropdown_selector_body_inner_stroke_default_color = 2131689530;
        public static final int dropdown_selector_body_triangle_default_color = 2131689531;
        public static final int dropdown_selector_fill_color_Alpha_mask = 2131689532;
        public static final int dropdown_selector_listpopupwindow_item_selected_text_color = 2131689533;
        public static final int glow = 2131689534;
        public static final int glowButton = 2131689535;
        public static final int green = 2131689536;
        public static final int grid_action_accent_color = 2131689537;
        public static final int grid_action_popover_title_color_selector = 2131689624;
        public static final int grid_action_title_color_light = 2131689538;
        public static final int grid_action_title_color_light_disabled = 2131689539;
        public static final int groupby_dialog_dark_color = 2131689540;
        public static final int groupby_dialog_light_color = 2131689541;
        public static final int groupby_loading_color = 2131689542;
        public static final int groupby_pressed_color = 2131689543;
        public static final int info_background_color = 2131689544;
        public static final int info_text_color = 2131689545;
        public static final int keypad_darkGray = 2131689546;
        public static final int keypad_gray = 2131689547;
        public static final int keypadbackground = 2131689548;
        public static final int lightBlue = 2131689549;
        public static final int lightGray = 2131689550;
        public static final int light_theme_bg = 2131689551;
        public static final int light_theme_main_text = 2131689552;
        public static final int line_background = 2131689553;
        public static final int linkbar_selector_font_color_mask = 2131689554;
        public static final int linkbar_selector_font_color_when_background_is_dark = 2131689555;
        public static final int linkbar_selector_font_color_when_background_is_light = 2131689556;
        public static final int list_selector_highlight = 2131689557;
        public static final int list_selector_no_focus = 2131689558;
        public static final int list_widget_background_color = 2131689559;
        public static final int medGray = 2131689560;
        public static final int metric_qualification_selector_edittext_background_color = 2131689561;
        public static final int metric_qualification_selector_edittext_inner_stroke_color = 2131689562;
        public static final int multimedia_widget_item_dark_color = 2131689563;
        public static final int multimedia_widget_item_light_color = 2131689564;
        public static final int numbers_text_color = 2131689565;
        public static final int oauth_button_color = 2131689566;
        public static final int offline_indicator_background = 2131689567;
        public static final int offline_indicator_text_color = 2131689568;
        public static final int possible_result_points = 2131689569;
        public static final int prompt_apply_background_dark_color = 2131689570;
        public static final int prompt_apply_background_light_color = 2131689571;
        public static final int prompt_apply_disable_text_color = 2131689572;
        public static final int prompt_background_color_grey = 2131689573;
        public static final int prompt_background_dark_color = 2131689574;
        public static final int prompt_background_light_color = 2131689575;
        public static final int prompt_edit_black_text_color = 2131689576;
        public static final int prompt_edit_divider_error_color = 2131689577;
        public static final int prompt_edit_divider_focus_color = 2131689578;
        public static final int prompt_edit_divider_lost_focus_color = 2131689579;
        public static final int prompt_edit_gray_text_color = 2131689580;
        public static final int prompt_err_msg_text_color = 2131689581;
        public static final int prompt_font_color_grey = 2131689582;
        public static final int prompt_helper_msg_text_color = 2131689583;
        public static final int result_image_border = 2131689584;
        public static final int result_minor_text = 2131689585;
        public static final int result_points = 2131689586;
        public static final int result_view = 2131689587;
        public static final int rgb_color_mask = 2131689588;
        public static final int search_box_background_color = 2131689589;
        public static final int search_box_selector_search_fragment_input_hint_text_color = 2131689590;
        public static final int search_box_selector_search_fragment_input_selected_text_color = 2131689591;
        public static final int search_box_selector_search_fragment_suggestion_text_color = 2131689592;
        public static final int search_box_selector_search_fragment_underline_color_in_tablet = 2131689593;
        public static final int search_loading_progress_bar_accent_color = 2131689594;
        public static final int second_background_color = 2131689595;
        public static final int selection = 2131689596;
        public static final int selection_box_paint_color = 2131689597;
        public static final int selector_black_color = 2131689598;
        public static final int selector_white_color = 2131689599;
        public static final int setting_item_dark = 2131689600;
        public static final int slider_selector_down_track_background_color = 2131689601;
        public static final int slider_selector_selected_range_color = 2131689602;
        public static final int slider_selector_tool_tip_text_color = 2131689603;
        public static final int slider_selector_up_track_background_color = 2131689604;
        public static final int splashscreen_background_color = 2131689605;
        public static final int splashscreen_text_color = 2131689606;
        public static final int statebutton_selector_divider_color_mask = 2131689607;
        public static final int stepper_view_btn_bkg_normal = 2131689608;
        public static final int stepper_view_btn_bkg_pressed = 2131689609;
        public static final int transparent = 2131689610;
        public static final int transparent_black = 2131689611;
        public static final int viewfinder_frame = 2131689612;
        public static final int viewfinder_laser = 2131689613;
        public static final int viewfinder_mask = 2131689614;
        public static final int white = 2131689615;
        public static final int widget_default_blue = 2131689616;
    }

    public static final class bool {
        public static final int display_alert_when_applying_url = 2131427329;
        public static final int isTablet = 2131427328;
        public static final int override_locale_for_data_format = 2131427330;
        public static final int use_sdk_bundle_image = 2131427331;
    }

    public static final class attr {
        public static final int ambientEnabled = 2130772019;
        public static final int anchorHeight = 2130771972;
        public static final int anchorLeft = 2130771969;
        public static final int anchorTop = 2130771970;
        public static final int anchorWidth = 2130771971;
        public static final int autoResize = 2130771995;
        public static final int autoResizePrecision = 2130771996;
        public static final int buttonSize = 2130772032;
        public static final int cameraBearing = 2130772004;
        public static final int cameraTargetLat = 2130772005;
        public static final int cameraTargetLng = 2130772006;
        public static final int cameraTilt = 2130772007;
        public static final int cameraZoom = 2130772008;
        public static final int caption = 2130772030;
        public static final int centered = 2130771984;
        public static final int circleCrop = 2130772002;
        public static final int colorScheme = 2130772033;
        public static final int colorValue = 2130772036;
        public static final int contentBackground = 2130771968;
        public static final int description = 2130772031;
        public static final int direction = 2130772035;
        public static final int displayFirst = 2130771974;
        public static final int displayForth = 2130771977;
        public static final int displayPadding = 2130771978;
        public static final int displaySecond = 2130771975;
        public static final int displayThird = 2130771976;
        public static final int docPercent = 2130771992;
        public static final int enablePointCenterX = 2130771983;
        public static final int fillColor = 2130771985;
        public static final int firstDisplayPadding = 2130771979;
        public static final int fourthDisplayPadding = 2130771982;
        public static final int imageAspectRatio = 2130772001;
        public static final int imageAspectRatioAdjust = 2130772000;
        public static final int layoutStrategy = 2130771973;
        public static final int liteMode = 2130772009;
        public static final int uiCompass = 2130772010;
        public static final int uiRotateGestures = 2130772011;
        public static final int uiScrollGestures = 2130772012;
        public static final int uiTiltGestures = 2130772013;
        public static final int uiZoomControls = 2130772014;
        public static final int uiZoomGestures = 2130772015;
        public static final int useViewLifecycle = 2130772016;
        public static final int mapType = 2130772003;
        public static final int matProg_barColor = 2130772021;
        public static final int matProg_barSpinCycleTime = 2130772025;
        public static final int matProg_barWidth = 2130772028;
        public static final int matProg_circleRadius = 2130772026;
        public static final int matProg_fillRadius = 2130772027;
        public static final int matProg_linearProgress = 2130772029;
        public static final int matProg_progressIndeterminate = 2130772020;
        public static final int matProg_rimColor = 2130772022;
        public static final int matProg_rimWidth = 2130772023;
        public static final int matProg_spinSpeed = 2130772024;
        public static final int maxTextSize = 2130771993;
        public static final int minTextSize = 2130771994;
        public static final int minWidthWithOneChild = 2130771997;
        public static final int minWidthWithTwoChild = 2130771998;
        public static final int pageColor = 2130771986;
        public static final int radius = 2130771987;
        public static final int snap = 2130771988;
        public static final int strokeColor = 2130771989;
        public static final int strokeWidth = 2130771990;
        public static final int summaryHeight = 2130771991;
        public static final int thirdDisplayPadding = 2130771981;
        public static final int uiMapToolbar = 2130772018;
        public static final int zOrderOnTop = 2130772017;
        public static final int sameChildSize = 2130771999;
        public static final int secondDisplayPadding = 2130771980;
        public static final int scopeUris = 2130772034;
        public static final int vpiCirclePageIndicatorStyle = 2130772037;
    }

    public static final class array {
        public static final int maps_region_fill_colors = 2131623936;
        public static final int maps_region_icons = 2131623937;
        public static final int maps_region_icons_sans_multi = 2131623938;
        public static final int maps_region_stroke_colors = 2131623939;
    }

    public static final class animator {
        public static final int fragment_slide_left_enter = 2131099648;
        public static final int fragment_slide_left_exit = 2131099649;
        public static final int fragment_slide_right_enter = 2131099650;
        public static final int fragment_slide_right_exit = 2131099651;
        public static final int search_box_slider_in = 2131099652;
        public static final int search_box_slider_out = 2131099653;
    }

    public static final class anim {
        public static final int fade_in = 2131034112;
        public static final int fade_out = 2131034113;
        public static final int hold = 2131034114;
        public static final int no_change = 2131034115;
        public static final int slide_bottom_enter = 2131034116;
        public static final int slide_bottom_exit = 2131034117;
        public static final int slide_down_enter = 2131034118;
        public static final int slide_in_left = 2131034119;
        public static final int slide_in_right = 2131034120;
        public static final int slide_left_enter = 2131034121;
        public static final int slide_left_exit = 2131034122;
        public static final int slide_out_left = 2131034123;
        public static final int slide_out_right = 2131034124;
        public static final int slide_up_exit = 2131034125;
    }
}
