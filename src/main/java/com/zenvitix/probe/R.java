package com.zenvitix.probe;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class id {
        public static int apiInput = 0x7f050026;
        public static int btnApp = 0x7f050029;
        public static int btnLongRun = 0x7f05002a;
        public static int btnPlay = 0x7f05002b;
        public static int btnShare = 0x7f05002c;
        public static int btnSig = 0x7f05002d;
        public static int btnSniff = 0x7f05002e;
        public static int candScroll = 0x7f05002f;
        public static int candidateList = 0x7f050030;
        public static int keyInput = 0x7f05003a;
        public static int log = 0x7f05003d;
        public static int logScroll = 0x7f05003e;
        public static int player = 0x7f050043;
        public static int sniffer = 0x7f050046;
        public static int urlInput = 0x7f050058;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }
}
