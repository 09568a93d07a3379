package com.google.android.gms.measurement;

public final class R {

    public static final class color {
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
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837504;
        public static final int common_google_signin_btn_icon_dark = 2130837505;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837506;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837507;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837508;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837509;
        public static final int common_google_signin_btn_icon_light = 2130837510;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837511;
        public static final int common_google_signin_btn_icon_light_focused = 2130837512;
        public static final int common_google_signin_btn_icon_light_normal = 2130837513;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837514;
        public static final int common_google_signin_btn_text_dark = 2130837515;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837516;
        public static final int common_google_signin_btn_text_dark_focused = 2130837517;
        public static final int common_google_signin_btn_text_dark_normal = 2130837518;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837519;
        public static final int common_google_signin_btn_text_light = 2130837520;
        public static final int common_google_signin_btn_text_light_disabled = 2130837521;
        public static final int common_google_signin_btn_text_light_focused = 2130837522;
        public static final int common_google_signin_btn_text_light_normal = 2130837523;
        public static final int common_google_signin_btn_text_light_pressed = 2130837524;
        public static final int common_ic_googleplayservices = 2130837525;
        public static final int common_plus_signin_btn_icon_dark = 2130837526;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837527;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837528;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837529;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837530;
        public static final int common_plus_signin_btn_icon_light = 2130837531;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837532;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837533;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837534;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837535;
        public static final int common_plus_signin_btn_text_dark = 2130837536;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837537;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837538;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837539;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837540;
        public static final int common_plus_signin_btn_text_light = 2130837541;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837542;
        public static final int common_plus_signin_btn_text_light_focused = 2130837543;
        public static final int common_plus_signin_btn_text_light_normal = 2130837544;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837545;
        public static final int powered_by_google_dark = 2130837858;
        public static final int powered_by_google_light = 2130837859;
    }

    public static final class id {
        public static final int adjust_height = 2131755035;
        public static final int adjust_width = 2131755036;
        public static final int auto = 2131755045;
        public static final int dark = 2131755046;
        public static final int hybrid = 2131755038;
        public static final int icon_only = 2131755042;
        public static final int light = 2131755047;
        public static final int none = 2131755037;
        public static final int normal = 2131755039;
        public static final int satellite = 2131755040;
        public static final int standard = 2131755043;
        public static final int terrain = 2131755041;
        public static final int wide = 2131755044;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558402;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131230748;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131296744;
        public static final int auth_google_play_services_client_google_display_name = 2131296745;
        public static final int common_android_wear_notification_needs_update_text = 2131296256;
        public static final int common_android_wear_update_text = 2131296257;
        public static final int common_android_wear_update_title = 2131296258;
        public static final int common_google_play_services_api_unavailable_text = 2131296259;
        public static final int common_google_play_services_enable_button = 2131296260;
        public static final int common_google_play_services_enable_text = 2131296261;
        public static final int common_google_play_services_enable_title = 2131296262;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131296263;
        public static final int common_google_play_services_install_button = 2131296264;
        public static final int common_google_play_services_install_text_phone = 2131296265;
        public static final int common_google_play_services_install_text_tablet = 2131296266;
        public static final int common_google_play_services_install_title = 2131296267;
        public static final int common_google_play_services_invalid_account_text = 2131296268;
        public static final int common_google_play_services_invalid_account_title = 2131296269;
        public static final int common_google_play_services_needs_enabling_title = 2131296270;
        public static final int common_google_play_services_network_error_text = 2131296271;
        public static final int common_google_play_services_network_error_title = 2131296272;
        public static final int common_google_play_services_notification_needs_update_title = 2131296273;
        public static final int common_google_play_services_notification_ticker = 2131296274;
        public static final int common_google_play_services_sign_in_failed_text = 2131296275;
        public static final int common_google_play_services_sign_in_failed_title = 2131296276;
        public static final int common_google_play_services_unknown_issue = 2131296277;
        public static final int common_google_play_services_unsupported_text = 2131296278;
        public static final int common_google_play_services_unsupported_title = 2131296279;
        public static final int common_google_play_services_update_button = 2131296280;
        public static final int common_google_play_services_update_text = 2131296281;
        public static final int common_google_play_services_update_title = 2131296282;
        public static final int common_google_play_services_updating_text = 2131296283;
        public static final int common_google_play_services_updating_title = 2131296284;
        public static final int common_open_on_phone = 2131296285;
        public static final int common_signin_button_text = 2131296286;
        public static final int common_signin_button_text_long = 2131296287;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {2130772000, 2130772001, 2130772002};
        public static final int[] MapAttrs = {2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019};
        public static final int[] SignInButton = {2130772032, 2130772033, 2130772034};
    }

    public static final class attr {
        public static final int ambientEnabled = 2130772019;
        public static final int buttonSize = 2130772032;
        public static final int cameraBearing = 2130772004;
        public static final int cameraTargetLat = 2130772005;
        public static final int cameraTargetLng = 2130772006;
        public static final int cameraTilt = 2130772007;
        public static final int cameraZoom = 2130772008;
        public static final int circleCrop = 2130772002;
        public static final int colorScheme = 2130772033;
        public static final int imageAspectRatio = 2130772001;
        public static final int imageAspectRatioAdjust = 2130772000;
        public static final int liteMode = 2130772009;
        public static final int mapType = 2130772003;
        public static final int scopeUris = 2130772034;
        public static final int uiCompass = 2130772010;
        public static final int uiMapToolbar = 2130772018;
        public static final int uiRotateGestures = 2130772011;
        public static final int uiScrollGestures = 2130772012;
        public static final int uiTiltGestures = 2130772013;
        public static final int uiZoomControls = 2130772014;
        public static final int uiZoomGestures = 2130772015;
        public static final int useViewLifecycle = 2130772016;
        public static final int zOrderOnTop = 2130772017;
    }
}
