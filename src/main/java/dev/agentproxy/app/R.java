package dev.agentproxy.app;

/** Resources · パッケージ dev.agentproxy.app */
public final class R {

    private R() {}

    public static final class bool {
        public static int light_bars = 2130903040;
        private bool() {}
    }

    public static final class color {
        public static int accent = 2130968576;
        public static int accent_soft = 2130968577;
        public static int bad = 2130968580;
        public static int good = 2130968587;
        public static int ground = 2130968588;
        public static int ink = 2130968589;
        public static int line = 2130968590;
        public static int on_accent = 2130968594;
        public static int paper = 2130968595;
        public static int steel = 2130968598;
        private color() {}
    }

    public static final class drawable {
        public static int button_primary = 2131099648;
        public static int card = 2131099649;
        public static int dot = 2131099650;
        public static int field = 2131099651;
        public static int ic_launcher_background = 2131099658;
        public static int ic_launcher_foreground = 2131099659;
        public static int ic_notification = 2131099660;
        private drawable() {}
    }

    public static final class id {
        public static int add = 2131165223;
        public static int add_form = 2131165224;
        public static int address = 2131165225;
        public static int cancel = 2131165228;
        public static int crash_log = 2131165231;
        public static int current_server_name = 2131165232;
        public static int current_server_url = 2131165233;
        public static int dot = 2131165235;
        public static int empty = 2131165237;
        public static int form_message = 2131165240;
        public static int name = 2131165250;
        public static int offline = 2131165255;
        public static int offline_detail = 2131165256;
        public static int offline_title = 2131165257;
        public static int progress = 2131165258;
        public static int remove = 2131165259;
        public static int retry = 2131165260;
        public static int root = 2131165263;
        public static int save = 2131165264;
        public static int server_list = 2131165265;
        public static int server_name_input = 2131165266;
        public static int server_switcher = 2131165267;
        public static int servers = 2131165268;
        public static int state = 2131165269;
        public static int update = 2131165288;
        public static int url = 2131165289;
        public static int web = 2131165293;
        private id() {}
    }

    public static final class layout {
        public static int activity_console = 2131296256;
        public static int activity_servers = 2131296257;
        public static int item_server = 2131296261;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static int add = 2131427328;
        public static int add_server = 2131427329;
        public static int app_name = 2131427331;
        public static int cancel = 2131427339;
        public static int car_agent_on = 2131427340;
        public static int car_alerts_channel = 2131427341;
        public static int car_app_name = 2131427343;
        public static int car_asks = 2131427344;
        public static int car_bad_response = 2131427345;
        public static int car_done = 2131427346;
        public static int car_empty = 2131427347;
        public static int car_ended = 2131427348;
        public static int car_error = 2131427349;
        public static int car_failed = 2131427350;
        public static int car_loading = 2131427351;
        public static int car_mark_read = 2131427352;
        public static int car_media_hint = 2131427353;
        public static int car_media_name = 2131427354;
        public static int car_model_spoken = 2131427355;
        public static int car_no_project = 2131427356;
        public static int car_notifications_off = 2131427357;
        public static int car_open = 2131427358;
        public static int car_overview = 2131427359;
        public static int car_refresh = 2131427360;
        public static int car_reply = 2131427361;
        public static int car_reply_failed = 2131427362;
        public static int car_servers = 2131427363;
        public static int car_session_spoken = 2131427364;
        public static int car_session_status = 2131427365;
        public static int car_setup = 2131427366;
        public static int car_sign_in = 2131427367;
        public static int car_terminal_connecting = 2131427368;
        public static int car_terminal_none = 2131427369;
        public static int car_terminal_reconnecting = 2131427370;
        public static int car_watch_channel = 2131427371;
        public static int car_watching = 2131427372;
        public static int car_you = 2131427373;
        public static int checking = 2131427374;
        public static int crash_log_failed = 2131427375;
        public static int crash_log_saved = 2131427376;
        public static int manage_servers = 2131427377;
        public static int not_a_server = 2131427378;
        public static int notify_channel = 2131427379;
        public static int notify_channel_description = 2131427380;
        public static int offline_detail = 2131427381;
        public static int offline_title = 2131427382;
        public static int plain_http = 2131427383;
        public static int remove = 2131427384;
        public static int remove_server = 2131427385;
        public static int renderer_stopped = 2131427386;
        public static int retry = 2131427387;
        public static int save_crash_log = 2131427388;
        public static int server_address = 2131427389;
        public static int server_address_hint = 2131427390;
        public static int server_name = 2131427391;
        public static int servers = 2131427392;
        public static int servers_empty = 2131427393;
        public static int servers_lede = 2131427394;
        public static int servers_title = 2131427395;
        public static int signin_unavailable = 2131427396;
        public static int switch_server = 2131427398;
        public static int switch_server_description = 2131427399;
        public static int unreachable = 2131427400;
        public static int update = 2131427401;
        public static int update_available = 2131427402;
        private string() {}
    }

    public static final class style {
        public static int Button_Plain = 2131492864;
        public static int Button_Primary = 2131492865;
        public static int Field = 2131492866;
        public static int Theme_AgentProxy = 2131492877;
        public static int Theme_AgentProxy_Console = 2131492878;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int network_security_config = 2131623938;
        private xml() {}
    }
}
