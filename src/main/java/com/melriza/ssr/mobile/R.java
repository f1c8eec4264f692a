package com.melriza.ssr.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int bar = 2130837507;
        public static int brand_white = 2130837508;
        public static int divider = 2130837522;
        public static int ink = 2130837523;
        public static int muted = 2130837524;
        public static int startup_accent = 2130837527;
        public static int startup_ink = 2130837528;
        public static int startup_muted = 2130837529;
        public static int startup_surface = 2130837530;
        public static int surface = 2130837531;

        private color() {
        }
    }

    public static final class dimen {
        public static int startup_logo_size = 2130903062;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int brand_card = 2130968576;
        public static int brand_mark = 2130968577;
        public static int brand_wordmark = 2130968578;
        public static int ic_more = 2130968606;
        public static int ic_notification = 2130968607;
        public static int splash_logo = 2130968621;
        public static int startup_logo_panel = 2130968622;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_menu = 2131034152;
        public static int brand_bar = 2131034156;
        public static int brand_title = 2131034157;
        public static int content = 2131034159;
        public static int divider = 2131034162;
        public static int progress = 2131034179;
        public static int retry = 2131034180;
        public static int root = 2131034183;
        public static int startup_app_name = 2131034185;
        public static int startup_credit = 2131034186;
        public static int startup_logo = 2131034187;
        public static int startup_progress = 2131034188;
        public static int status_body = 2131034189;
        public static int status_panel = 2131034190;
        public static int status_title = 2131034191;
        public static int update_progress_bytes = 2131034211;
        public static int update_progress_install = 2131034212;
        public static int update_progress_percent = 2131034213;
        public static int web_container = 2131034217;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131361792;
        public static int about_body = 2131361793;
        public static int app_name = 2131361795;
        public static int app_options = 2131361796;
        public static int blocked_link = 2131361797;
        public static int cancel = 2131361805;
        public static int choose_file = 2131361806;
        public static int close = 2131361807;
        public static int continue_action = 2131361826;
        public static int download_body = 2131361827;
        public static int download_busy = 2131361828;
        public static int download_failed = 2131361829;
        public static int download_ready = 2131361830;
        public static int download_title = 2131361831;
        public static int downloading = 2131361832;
        public static int draft_body = 2131361833;
        public static int draft_title = 2131361834;
        public static int external_body = 2131361835;
        public static int external_title = 2131361836;
        public static int file_not_available = 2131361838;
        public static int file_saved = 2131361839;
        public static int gcm_defaultSenderId = 2131361840;
        public static int google_api_key = 2131361841;
        public static int google_app_id = 2131361842;
        public static int home = 2131361843;
        public static int loading_body = 2131361844;
        public static int loading_title = 2131361845;
        public static int no_app = 2131361846;
        public static int offline_body = 2131361847;
        public static int offline_title = 2131361848;
        public static int open_file = 2131361849;
        public static int permission_denied = 2131361850;
        public static int powered_by = 2131361851;
        public static int print_body = 2131361852;
        public static int print_failed = 2131361853;
        public static int print_title = 2131361854;
        public static int project_id = 2131361855;
        public static int push_allow = 2131361856;
        public static int push_channel = 2131361857;
        public static int push_channel_description = 2131361858;
        public static int push_denied = 2131361859;
        public static int push_disable = 2131361860;
        public static int push_invalid_tap = 2131361861;
        public static int push_menu = 2131361862;
        public static int push_not_ready = 2131361863;
        public static int push_permission_body = 2131361864;
        public static int push_private_body = 2131361865;
        public static int push_title = 2131361866;
        public static int push_unverified_channel = 2131361867;
        public static int push_verification_key = 2131361868;
        public static int refresh = 2131361869;
        public static int refresh_body = 2131361870;
        public static int refresh_title = 2131361871;
        public static int renderer_body = 2131361872;
        public static int renderer_title = 2131361873;
        public static int retry = 2131361874;
        public static int save_failed = 2131361875;
        public static int save_file = 2131361876;
        public static int session_changed = 2131361877;
        public static int share_file = 2131361878;
        public static int submit_body = 2131361880;
        public static int submit_title = 2131361881;
        public static int tls_body = 2131361882;
        public static int tls_title = 2131361883;
        public static int update_available = 2131361884;
        public static int update_bytes_progress = 2131361885;
        public static int update_check_failed = 2131361886;
        public static int update_close = 2131361887;
        public static int update_connecting_body = 2131361888;
        public static int update_connecting_title = 2131361889;
        public static int update_current = 2131361890;
        public static int update_download_body = 2131361891;
        public static int update_download_complete = 2131361892;
        public static int update_download_failed = 2131361893;
        public static int update_downloading = 2131361894;
        public static int update_failed_body = 2131361895;
        public static int update_failed_title = 2131361896;
        public static int update_install_failed = 2131361897;
        public static int update_install_permission = 2131361898;
        public static int update_install_ready = 2131361899;
        public static int update_later = 2131361900;
        public static int update_menu = 2131361901;
        public static int update_now = 2131361902;
        public static int update_percent = 2131361903;
        public static int update_preserve_draft = 2131361904;
        public static int update_ready_body = 2131361905;
        public static int update_ready_title = 2131361906;
        public static int update_receiving_body = 2131361907;
        public static int update_required = 2131361908;
        public static int update_retry = 2131361909;
        public static int update_step_download = 2131361910;
        public static int update_step_install = 2131361911;
        public static int update_step_verify = 2131361912;
        public static int update_verifying_body = 2131361913;
        public static int update_verifying_title = 2131361914;
        public static int update_version = 2131361915;
        public static int update_version_label = 2131361916;
        public static int update_webview = 2131361917;
        public static int web_allow = 2131361918;
        public static int web_camera = 2131361919;
        public static int web_camera_microphone = 2131361920;
        public static int web_deny = 2131361921;
        public static int web_location = 2131361922;
        public static int web_microphone = 2131361923;
        public static int web_permission_title = 2131361924;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SSR = 2131427333;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config = 2131558402;

        private xml() {
        }
    }
}
