package com.welmerel.m3upip;

public final class R {
    public static final class drawable {
        public static final int ic_add = 2130771968;

        public static final int ic_arrow_back = 2130771969;

        public static final int ic_auto = 2130771970;

        public static final int ic_call = 2130771971;

        public static final int ic_check = 2130771972;

        public static final int ic_check_circle = 2130771973;

        public static final int ic_chevron = 2130771974;

        public static final int ic_close = 2130771975;

        public static final int ic_cloud_off = 2130771976;

        public static final int ic_code = 2130771977;

        public static final int ic_delete = 2130771978;

        public static final int ic_download = 2130771979;

        public static final int ic_edit = 2130771980;

        public static final int ic_facebook = 2130771981;

        public static final int ic_folder_open = 2130771982;

        public static final int ic_fullscreen = 2130771983;

        public static final int ic_heart = 2130771984;

        public static final int ic_heart_outline = 2130771985;

        public static final int ic_info = 2130771986;

        public static final int ic_instagram = 2130771987;

        public static final int ic_launcher = 2130771988;

        public static final int ic_library = 2130771989;

        public static final int ic_link = 2130771990;

        public static final int ic_log = 2130771991;

        public static final int ic_mail = 2130771992;

        public static final int ic_merge = 2130771993;

        public static final int ic_moon = 2130771994;

        public static final int ic_more = 2130771995;

        public static final int ic_music = 2130771996;

        public static final int ic_open_new = 2130771997;

        public static final int ic_palette = 2130771998;

        public static final int ic_pause = 2130771999;

        public static final int ic_phone = 2130772000;

        public static final int ic_play = 2130772001;

        public static final int ic_radio_off = 2130772002;

        public static final int ic_refresh = 2130772003;

        public static final int ic_repeat = 2130772004;

        public static final int ic_repeat_one = 2130772005;

        public static final int ic_save = 2130772006;

        public static final int ic_search = 2130772007;

        public static final int ic_server = 2130772008;

        public static final int ic_settings = 2130772009;

        public static final int ic_shuffle = 2130772010;

        public static final int ic_skip_next = 2130772011;

        public static final int ic_skip_prev = 2130772012;

        public static final int ic_snapchat = 2130772013;

        public static final int ic_sort = 2130772014;

        public static final int ic_sparkle = 2130772015;

        public static final int ic_stop = 2130772016;

        public static final int ic_sun = 2130772017;

        public static final int zex_built = 2130772018;

        public static final int zex_div = 2130772019;

        public static final int zex_mark = 2130772020;

        public static final int zex_studio = 2130772021;

        public static final int zex_zex = 2130772022;
    }

    public static final class string {
        public static final int app_name = 2130837504;
    }

    public static final class style {
        public static final int AppDark = 2130903040;

        public static final int AppLight = 2130903041;

        public static final int ShareTransparent = 2130903042;
    }
}
