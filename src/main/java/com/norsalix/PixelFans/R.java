package com.norsalix.PixelFans;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004d;
        public static int purple_500 = 0x7f05004e;
        public static int purple_700 = 0x7f05004f;
        public static int teal_200 = 0x7f05005c;
        public static int teal_700 = 0x7f05005d;
        public static int white = 0x7f050062;

        private color() {}
    }

    public static final class drawable {
        public static int ali_pay = 0x7f07004f;
        public static int auth_checkbox_checked = 0x7f070050;
        public static int auth_checkbox_unchecked = 0x7f070051;
        public static int auth_login_btn_bg = 0x7f070052;
        public static int bg_detail_price = 0x7f07005f;
        public static int ic_buy_logo = 0x7f070068;
        public static int ic_create_post = 0x7f07006f;
        public static int ic_detail_exclusive = 0x7f070070;
        public static int ic_home_selected = 0x7f070071;
        public static int ic_home_unselected = 0x7f070072;
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int ic_launcher_foreground_png = 0x7f070075;
        public static int ic_message_selected = 0x7f070076;
        public static int ic_message_unselected = 0x7f070077;
        public static int ic_mine_selected = 0x7f070078;
        public static int ic_mine_unselected = 0x7f070079;
        public static int ic_msg_comment = 0x7f07007a;
        public static int ic_msg_follow = 0x7f07007b;
        public static int ic_msg_like = 0x7f07007c;
        public static int ic_msg_system = 0x7f07007d;
        public static int ic_order = 0x7f07007e;
        public static int ic_shop_selected = 0x7f07007f;
        public static int ic_shop_unselected = 0x7f070080;
        public static int ic_watermark_exclusive = 0x7f070081;
        public static int login_background = 0x7f070082;
        public static int wechat_icon = 0x7f070093;
        public static int wx_pay = 0x7f070094;
        public static int xf_loding = 0x7f070095;

        private drawable() {}
    }

    public static final class mipmap {
        public static int bg_detail_price = 0x7f0c0000;
        public static int ic_create_post = 0x7f0c0001;
        public static int ic_detail_exclusive = 0x7f0c0002;
        public static int ic_home_selected = 0x7f0c0003;
        public static int ic_home_unselected = 0x7f0c0004;
        public static int ic_launcher = 0x7f0c0005;
        public static int ic_launcher_round = 0x7f0c0006;
        public static int ic_message_selected = 0x7f0c0007;
        public static int ic_message_unselected = 0x7f0c0008;
        public static int ic_mine_selected = 0x7f0c0009;
        public static int ic_mine_unselected = 0x7f0c000a;
        public static int ic_msg_comment = 0x7f0c000b;
        public static int ic_msg_follow = 0x7f0c000c;
        public static int ic_msg_like = 0x7f0c000d;
        public static int ic_msg_system = 0x7f0c000e;
        public static int ic_order = 0x7f0c000f;
        public static int ic_shop_selected = 0x7f0c0010;
        public static int ic_shop_unselected = 0x7f0c0011;
        public static int ic_watermark_exclusive = 0x7f0c0012;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001f;

        private string() {}
    }

    public static final class style {
        public static int AuthSDKTheme_FullScreen = 0x7f0e0005;
        public static int Theme_XsxfApp = 0x7f0e0110;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int network_security_config = 0x7f100002;

        private xml() {}
    }
}
