package com.LandeRex.sakuraDemo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034162;
        public static int colorPrimary = 2131034163;
        public static int colorPrimaryDark = 2131034164;
        public static int color_bg = 2131034165;
        public static int color_line = 2131034166;
        public static int color_push_divider = 2131034167;
        public static int color_push_info = 2131034168;
        public static int color_push_text = 2131034169;
        public static int color_slide = 2131034170;
        public static int color_tab_select = 2131034171;
        public static int color_tab_unselect = 2131034172;
        public static int color_text = 2131034173;
        public static int color_top_divider = 2131034174;
        public static int color_top_info = 2131034175;
        public static int color_top_text = 2131034176;
        public static int ic_launcher_background = 2131034211;
        public static int purple_200 = 2131034261;
        public static int purple_500 = 2131034262;
        public static int purple_700 = 2131034263;
        public static int teal_200 = 2131034276;
        public static int teal_700 = 2131034277;
        public static int toast_bg = 2131034278;
        public static int white = 2131034281;
        public static int white_e = 2131034282;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_banner = 2131165263;
        public static int stat_sys_third_app_notify = 2131165418;

        private drawable() {
        }
    }

    public static final class id {
        public static int unitySurfaceView = 2131231044;

        private id() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher = 2131492869;
        public static int ic_launcher_foreground = 2131492870;
        public static int ic_launcher_round = 2131492871;

        private mipmap() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131623942;
        public static int FreeformWindowOrientation_portrait = 2131623943;
        public static int FreeformWindowSize_maximize = 2131623944;
        public static int FreeformWindowSize_phone = 2131623945;
        public static int FreeformWindowSize_tablet = 2131623946;
        public static int app_name = 2131623984;
        public static int default_web_client_id = 2131624026;
        public static int facebook_app_id = 2131624027;
        public static int facebook_client_token = 2131624028;
        public static int fb_login_protocol_scheme = 2131624029;
        public static int game_view_content_description = 2131624031;
        public static int gcm_defaultSenderId = 2131624032;
        public static int google_api_key = 2131624033;
        public static int google_app_id = 2131624034;
        public static int google_crash_reporting_api_key = 2131624035;
        public static int google_storage_bucket = 2131624036;
        public static int project_id = 2131624143;

        private string() {
        }
    }

    public static final class xml {
        public static int anythink_bk_gdt_file_path = 2131820545;
        public static int anythink_bk_tt_file_path = 2131820546;
        public static int filepath = 2131820549;
        public static int jpush_file_paths = 2131820551;

        private xml() {
        }
    }

    public static final class style {
        public static int AIHelpTheme = 2131689472;
        public static int AppTheme = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int BaseUnityTheme = 2131689637;
        public static int CustomDialog = 2131689642;

        private style() {
        }
    }
}
