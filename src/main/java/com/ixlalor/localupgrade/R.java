package com.ixlalor.localupgrade;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int white=0x7f040000;
        public static final int actionbar_status_bg=0x7f040001;
        public static final int actionbar_status_bg_repair=0x7f040002;
        public static final int show_new_version_button_font_color=0x7f040003;
        public static final int show_new_version_button_font_color_repair_mode=0x7f040004;
        public static final int progress_bar_background_color=0x7f040005;
        public static final int progress_bar_background_color_repair_mode=0x7f040006;
        public static final int progress_bar_progress_color=0x7f040007;
        public static final int action_bar_font_color=0x7f040008;
        public static final int repair_mode_font_color=0x7f040009;
        public static final int settings_font_color=0x7f04000a;
        public static final int no_package_title_color=0x7f04000b;
        public static final int no_package_tips_color=0x7f04000c;
        public static final int local_package_name_color=0x7f04000d;
        public static final int local_package_size_color=0x7f04000e;
        public static final int local_package_date_color=0x7f04000f;
        public static final int permission_dialog_tip_color=0x7f040010;
        public static final int permission_dialog_content_color=0x7f040011;
        public static final int white_color=0x7f040012;
        public static final int black=0x7f040013;
        public static final int background_color=0x7f040014;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int default_circle_padding=0x7f050003;
        public static final int default_circle_radius=0x7f050002;
        public static final int check_update_text_size=0x7f050004;
        public static final int check_update_high=0x7f050005;
        public static final int check_update_second_text_size=0x7f050006;
        public static final int check_update_second_high=0x7f050007;
        public static final int check_update_button_text_size=0x7f050008;
        public static final int item_left_margin=0x7f050009;
    }
    public static final class drawable {
        public static final int account_main_page=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int no_package_image=0x7f020002;
        public static final int package_icon=0x7f020003;
        public static final int shadow=0x7f020004;
    }
    public static final class id {
        public static final int image=0x7f090000;
        public static final int linearlayout=0x7f090001;
        public static final int shadow=0x7f090002;
        public static final int searched_package_text=0x7f090003;
        public static final int list=0x7f090004;
        public static final int no_package_image=0x7f090005;
        public static final int no_package_title=0x7f090006;
        public static final int no_package_tips=0x7f090007;
        public static final int search_package=0x7f090008;
        public static final int package_icon=0x7f090009;
        public static final int content=0x7f09000a;
        public static final int display_name=0x7f09000b;
        public static final int display_size=0x7f09000c;
        public static final int display_date=0x7f09000d;
    }
    public static final class layout {
        public static final int activity_local_upgrade=0x7f030000;
        public static final int local_upgrade_package=0x7f030001;
    }
    public static final class plurals {
        public static final int duration_seconds=0x7f060000;
        public static final int duration_minutes=0x7f060001;
        public static final int duration_hours=0x7f060002;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int system_battery_low_title=0x7f070001;
        public static final int system_battery_low=0x7f070002;
        public static final int update_from_local=0x7f070003;
        public static final int no_local_update_packges_title=0x7f070004;
        public static final int no_local_update_packges_tips=0x7f070005;
        public static final int searching=0x7f070006;
        public static final int attention=0x7f070007;
        public static final int alert_text_wipe_data=0x7f070008;
        public static final int alert_text_backup_data=0x7f070009;
        public static final int searched_package=0x7f07000a;
        public static final int search_package=0x7f07000b;
        public static final int searched_no_package=0x7f07000c;
        public static final int btn_text_upgrade_now=0x7f07000d;
        public static final int cancel=0x7f07000e;
        public static final int no_enough_space=0x7f07000f;
        public static final int need_more_space=0x7f070010;
        public static final int ok=0x7f070011;
        public static final int verify_fail=0x7f070012;
        public static final int ready_to_upgrade=0x7f070013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
