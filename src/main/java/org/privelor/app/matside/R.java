package org.privelor.app.matside;

/** Resource IDs. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;
        public static int ic_launcher_monochrome = 0x7f010002;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f030000;
        public static int network_security_config = 0x7f030001;
    }
}
