package com.startapp.startappsdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int io_start_info = 0x7f070022;
    }

    public static final class id {
        private id() {}

        public static int io_start_banner_description = 0x7f080041;
        public static int io_start_banner_download = 0x7f080042;
        public static int io_start_banner_photo = 0x7f080043;
        public static int io_start_banner_rating = 0x7f080044;
        public static int io_start_banner_title = 0x7f080045;
        public static int io_start_fullscreen_info = 0x7f080046;
        public static int io_start_fullscreen_main = 0x7f080047;
        public static int io_start_list3d_close = 0x7f080048;
        public static int io_start_list3d_description = 0x7f080049;
        public static int io_start_list3d_download = 0x7f08004a;
        public static int io_start_list3d_photo = 0x7f08004b;
        public static int io_start_list3d_rating = 0x7f08004c;
        public static int io_start_list3d_title = 0x7f08004d;
        public static int io_start_navigation_bar = 0x7f08004e;
        public static int io_start_navigation_bar_back = 0x7f08004f;
        public static int io_start_navigation_bar_close = 0x7f080050;
        public static int io_start_navigation_bar_external = 0x7f080051;
        public static int io_start_navigation_bar_forward = 0x7f080052;
        public static int io_start_navigation_bar_progress = 0x7f080053;
        public static int io_start_navigation_bar_title = 0x7f080054;
        public static int io_start_navigation_bar_title_url = 0x7f080055;
        public static int io_start_video_main = 0x7f080056;
        public static int io_start_video_view = 0x7f080057;
    }
}
