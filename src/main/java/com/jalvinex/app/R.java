package com.jalvinex.app;

/**
 * شناسه‌های منابع اندروید.
 */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int web = 0x7f0800b3;
        public static int splash = 0x7f08008b;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f07005f;
        public static int splash_card = 0x7f07006d;
        public static int splash_mark = 0x7f07006e;
        public static int ic_stat_notify = 0x7f07005e;
        public static int ic_launcher_background = 0x7f07005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_Eventbar = 0x7f0e010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }
}
