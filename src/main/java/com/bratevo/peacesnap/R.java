package com.bratevo.peacesnap;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int centered_splash=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_menu_camera=0x7f020002;
        public static final int ic_menu_gallery=0x7f020003;
        public static final int ic_menu_help=0x7f020004;
        public static final int ic_menu_info_details=0x7f020005;
        public static final int splash_256=0x7f020006;
    }
    public static final class id {
        public static final int about_heading_text=0x7f070001;
        public static final int about_root=0x7f070000;
        public static final int help_dismiss_btn=0x7f070004;
        public static final int help_root=0x7f070002;
        public static final int help_text=0x7f070003;
        public static final int menu_gallery=0x7f070005;
        public static final int menu_help=0x7f070006;
        public static final int menu_info=0x7f070007;
        public static final int menu_photo=0x7f070008;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int help=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class raw {
        public static final int apachelicense=0x7f040000;
        public static final int beep=0x7f040001;
        public static final int beepbeep=0x7f040002;
        public static final int bsdlicense=0x7f040003;
        public static final int cascade=0x7f040004;
        public static final int help=0x7f040005;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int dialog_discard=0x7f050002;
        public static final int dialog_save=0x7f050001;
        public static final int help_dismiss_btn_txt=0x7f05000b;
        public static final int help_title_txt=0x7f05000c;
        public static final int info_about=0x7f05000f;
        public static final int info_dismiss_btn_txt=0x7f05000d;
        public static final int info_title_txt=0x7f05000e;
        public static final int menu_gallery_txt=0x7f050006;
        public static final int menu_help_txt=0x7f050008;
        public static final int menu_info_txt=0x7f050009;
        public static final int menu_take_photo_txt=0x7f050007;
        public static final int tip_instruction_text=0x7f05000a;
        public static final int toast_init_failure=0x7f050004;
        public static final int toast_no_images=0x7f050005;
        public static final int toast_picture_taken=0x7f050003;
    }
}
