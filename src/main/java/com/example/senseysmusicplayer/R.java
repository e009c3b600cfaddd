package com.example.senseysmusicplayer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050002;
        public static int purple_200 = 0x7f050010;
        public static int purple_500 = 0x7f050011;
        public static int purple_700 = 0x7f050012;
        public static int teal_200 = 0x7f050014;
        public static int teal_700 = 0x7f050015;
        public static int white = 0x7f050018;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070059;
        public static int ic_launcher_foreground = 0x7f07005a;
        public static int ic_repeat = 0x7f07005b;
        public static int ic_repeat_one = 0x7f07005c;
        public static int ic_shuffle = 0x7f07005d;
        public static int musiclogo = 0x7f0700aa;
        public static int widget_background = 0x7f0700b8;
        public static int widget_bg = 0x7f0700b9;
    }

    public static final class id {
        private id() {}
        public static int widget_icon = 0x7f0900a7;
        public static int widget_song_title = 0x7f0900ad;
        public static int widget_artist_name = 0x7f0900a6;
        public static int widget_play_pause = 0x7f0900a9;
        public static int widget_next = 0x7f0900a8;
        public static int widget_prev = 0x7f0900aa;
        public static int widget_repeat = 0x7f0900ab;
        public static int widget_shuffle = 0x7f0900ac;
    }

    public static final class layout {
        private layout() {}
        public static int music_widget = 0x7f0b0015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_SenseysMusicPlayer = 0x7f0f002f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int music_widget_info = 0x7f110002;
    }
}
