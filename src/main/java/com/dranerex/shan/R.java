package com.dranerex.shan;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050081;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700c7;
        public static int ic_launcher_foreground = 0x7f0700c8;
        public static int splash = 0x7f07011f;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001d;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }
    public static final class string {
        private string() {}
        public static int admob_app_id = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int custom_url_scheme = 0x7f110060;
        public static int facebook_app_id = 0x7f110067;
        public static int facebook_client_token = 0x7f110068;
        public static int package_name = 0x7f1100ed;
        public static int server_client_id = 0x7f110106;
        public static int title_activity_main = 0x7f11013a;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f120009;
        public static int AppTheme_FullScreen = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000d;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
    }
}
