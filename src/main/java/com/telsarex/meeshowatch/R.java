package com.telsarex.meeshowatch;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int w_root = 2131231172;
        public static int w_pack_box = 2131231169;
        public static int w_pending = 2131231170;
        public static int w_ready = 2131231171;
        public static int w_pack = 2131231168;
        public static int w_time = 2131231173;
    }

    public static final class layout { private layout() {} public static int widget = 2131427435; }

    public static final class xml {
        private xml() {}
        public static int widget_info = 2131886081;
        public static int file_paths = 2131886080;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg = 2131165415;
        public static int ic_menu = 2131165332;
        public static int ic_notify = 2131165337;
        public static int ic_launcher_fg = 2131165328;
    }

    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131558400; }

    public static final class string {
        private string() {}
        public static int widget_desc = 2131689638;
    }

    public static final class bool {
        private bool() {}
        public static int light_bars = 2130968581;
    }

    public static final class color {
        private color() {}
        public static int brand = 2131034146;
        public static int brand_container = 2131034147;
        public static int on_brand_container = 2131034867;
        public static int icon_bg = 2131034210;
        public static int bar_bg = 2131034145;
    }

    public static final class style {
        private style() {}
        public static int Theme_MeeshoWatch = 2131755636;
        public static int ThemeOverlay_MeeshoWatch_Bar = 2131755751;
    }
}
