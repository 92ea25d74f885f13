package com.fenratix.prayerlock;

public final class R {

    public static final class color {
        public static int base = 0x7f050021;
        public static int icon_background = 0x7f050041;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070076;
        public static int ic_launcher_foreground = 0x7f070077;
        public static int ic_launcher_monochrome = 0x7f070078;
        public static int ic_notification = 0x7f070079;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001e;
        public static int guard_description = 0x7f0d003d;
        public static int guard_label = 0x7f0d003e;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PrayerLock = 0x7f0e010e;

        private style() {
        }
    }

    public static final class xml {
        public static int guard_service = 0x7f100000;

        private xml() {
        }
    }

    private R() {
    }
}
