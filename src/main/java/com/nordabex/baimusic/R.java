package com.nordabex.baimusic;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int btn_bg_primary   = 0x7f07004f;
        public static int btn_bg_secondary = 0x7f070050;
        public static int dialog_bg        = 0x7f070059;
        public static int progress_track   = 0x7f07006d;
    }

    public static final class string {
        private string() {}
        public static int app_name     = 0x7f0d001c;
        public static int channel_desc = 0x7f0d0024;
        public static int channel_name = 0x7f0d0025;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_download = 0x7f0b001e;
    }

    public static final class id {
        private id() {}
        public static int webview         = 0x7f0800b7;
        public static int dlTitle         = 0x7f080054;
        public static int dlSongName      = 0x7f080053;
        public static int dlProgress      = 0x7f080052;
        public static int dlPercent       = 0x7f080051;
        public static int btnCancel       = 0x7f080042;
        public static int btnBackground   = 0x7f080041;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_BaiMusic = 0x7f0e010a;
    }
}
