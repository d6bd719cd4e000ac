package com.velnorex.androidtv;

public final class R {
    private R() { }

    public static final class anim {
        private anim() { }
        public static int zoom_in = 0x7f01002c;
    }

    public static final class color {
        private color() { }
        public static int black = 0x7f060021;
        public static int button_focused_color = 0x7f060028;
        public static int button_normal_color = 0x7f06002b;
        public static int button_pressed_color = 0x7f06002c;
        public static int focus_color = 0x7f060067;
        public static int focused_color = 0x7f060068;
        public static int normal_color = 0x7f0602fb;
        public static int pressed_color = 0x7f0602ff;
        public static int purple_200 = 0x7f060308;
        public static int purple_500 = 0x7f060309;
        public static int purple_700 = 0x7f06030a;
        public static int selected_color = 0x7f060311;
        public static int teal_200 = 0x7f060318;
        public static int teal_700 = 0x7f060319;
        public static int white = 0x7f06031c;
    }

    public static final class drawable {
        private drawable() { }
        public static int btn_login_selector = 0x7f08007e;
        public static int focusable_tv_selector = 0x7f0800d7;
        public static int ic_launcher_background = 0x7f0800e2;
        public static int ic_launcher_foreground = 0x7f0800e3;
        public static int ic_logo = 0x7f0800e4;
        public static int item_background_selector = 0x7f0800ee;
        public static int my_button_selector = 0x7f080129;
    }

    public static final class id {
        private id() { }
        public static int btn_login = 0x7f0a0059;
        public static int category_panel = 0x7f0a005d;
        public static int channel_icon = 0x7f0a0065;
        public static int channel_info_overlay = 0x7f0a0066;
        public static int channel_panel = 0x7f0a0067;
        public static int days_info_overlay = 0x7f0a007f;
        public static int etPin = 0x7f0a00a6;
        public static int et_email = 0x7f0a00a7;
        public static int et_password = 0x7f0a00a8;
        public static int exo_controller_root = 0x7f0a00b5;
        public static int exo_progress = 0x7f0a00cc;
        public static int img_logo = 0x7f0a0105;
        public static int login_container = 0x7f0a0119;
        public static int panel_container = 0x7f0a0179;
        public static int player_view = 0x7f0a0185;
        public static int recycler_categories = 0x7f0a018f;
        public static int recycler_channels = 0x7f0a0190;
        public static int root_layout = 0x7f0a0197;
        public static int root_login = 0x7f0a0198;
        public static int text_item = 0x7f0a01ed;
        public static int tvDias = 0x7f0a0208;
        public static int tvPrompt = 0x7f0a0209;
        public static int tv_channel_info = 0x7f0a020a;
        public static int tv_channel_input = 0x7f0a020b;
        public static int tv_days_info = 0x7f0a020c;
        public static int tv_version = 0x7f0a020d;
    }

    public static final class layout {
        private layout() { }
        public static int activity_login = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_splash = 0x7f0d001e;
        public static int custom_exo_controller = 0x7f0d0020;
        public static int dialog_pin = 0x7f0d0030;
        public static int item_channel = 0x7f0d003e;
        public static int item_list = 0x7f0d003f;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class raw {
        private raw() { }
        public static int ca = 0x7f110000;
        public static int client = 0x7f110001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f12001c;
    }

    public static final class style {
        private style() { }
        public static int Theme_TvZappingAndroidTV = 0x7f130299;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
    }
}
