package com.ralvelor.nfclib;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int scopeUris;
        public static int buttonSize;
        public static int colorScheme;
        public static int circleCrop;
        public static int imageAspectRatio;
        public static int imageAspectRatioAdjust;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontStyle;
        public static int fontWeight;

        private attr() {

        }
    }

    public static final class bool {
        public static int abc_action_bar_embed_tabs;

        private bool() {

        }
    }

    public static final class color {
        public static int common_google_signin_btn_text_dark;
        public static int common_google_signin_btn_text_dark_default;
        public static int common_google_signin_btn_text_dark_disabled;
        public static int common_google_signin_btn_text_dark_focused;
        public static int common_google_signin_btn_text_dark_pressed;
        public static int common_google_signin_btn_text_light;
        public static int common_google_signin_btn_text_light_default;
        public static int common_google_signin_btn_text_light_disabled;
        public static int common_google_signin_btn_text_light_focused;
        public static int common_google_signin_btn_text_light_pressed;
        public static int common_google_signin_btn_tint;
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int notification_material_background_media_default_color;
        public static int primary_text_default_material_dark;
        public static int ripple_material_light;
        public static int secondary_text_default_material_dark;
        public static int secondary_text_default_material_light;

        private color() {

        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;

        private dimen() {

        }
    }

    public static final class drawable {
        public static int common_full_open_on_phone;
        public static int common_google_signin_btn_icon_dark;
        public static int common_google_signin_btn_icon_dark_focused;
        public static int common_google_signin_btn_icon_dark_normal;
        public static int common_google_signin_btn_icon_dark_normal_background;
        public static int common_google_signin_btn_icon_disabled;
        public static int common_google_signin_btn_icon_light;
        public static int common_google_signin_btn_icon_light_focused;
        public static int common_google_signin_btn_icon_light_normal;
        public static int common_google_signin_btn_icon_light_normal_background;
        public static int common_google_signin_btn_text_dark;
        public static int common_google_signin_btn_text_dark_focused;
        public static int common_google_signin_btn_text_dark_normal;
        public static int common_google_signin_btn_text_dark_normal_background;
        public static int common_google_signin_btn_text_disabled;
        public static int common_google_signin_btn_text_light;
        public static int common_google_signin_btn_text_light_focused;
        public static int common_google_signin_btn_text_light_normal;
        public static int common_google_signin_btn_text_light_normal_background;
        public static int googleg_disabled_color_18;
        public static int googleg_standard_color_18;
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        private drawable() {

        }
    }

    public static final class id {
        public static int action0;
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int adjust_height;
        public static int adjust_width;
        public static int async;
        public static int auto;
        public static int blocking;
        public static int cancel_action;
        public static int chronometer;
        public static int dark;
        public static int end_padder;
        public static int forever;
        public static int icon;
        public static int icon_group;
        public static int icon_only;
        public static int info;
        public static int italic;
        public static int light;
        public static int line1;
        public static int line3;
        public static int media_actions;
        public static int none;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right_icon;
        public static int right_side;
        public static int standard;
        public static int status_bar_latest_event_content;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;
        public static int wide;

        private id() {

        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha;
        public static int google_play_services_version;
        public static int status_bar_notification_info_maxnum;

        private integer() {

        }
    }

    public static final class layout {
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_media_action;
        public static int notification_media_cancel_action;
        public static int notification_template_big_media;
        public static int notification_template_big_media_custom;
        public static int notification_template_big_media_narrow;
        public static int notification_template_big_media_narrow_custom;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_lines_media;
        public static int notification_template_media;
        public static int notification_template_media_custom;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        private layout() {

        }
    }

    public static final class string {
        public static int app_name;
        public static int common_google_play_services_enable_button;
        public static int common_google_play_services_enable_text;
        public static int common_google_play_services_enable_title;
        public static int common_google_play_services_install_button;
        public static int common_google_play_services_install_text;
        public static int common_google_play_services_install_title;
        public static int common_google_play_services_notification_channel_name;
        public static int common_google_play_services_notification_ticker;
        public static int common_google_play_services_unknown_issue;
        public static int common_google_play_services_unsupported_text;
        public static int common_google_play_services_update_button;
        public static int common_google_play_services_update_text;
        public static int common_google_play_services_update_title;
        public static int common_google_play_services_updating_text;
        public static int common_google_play_services_wear_update_text;
        public static int common_open_on_phone;
        public static int common_signin_button_text;
        public static int common_signin_button_text_long;
        public static int status_bar_notification_info_overflow;

        private string() {

        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Info_Media;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Line2_Media;
        public static int TextAppearance_Compat_Notification_Media;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Time_Media;
        public static int TextAppearance_Compat_Notification_Title;
        public static int TextAppearance_Compat_Notification_Title_Media;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;

        private style() {

        }
    }

    public static final class styleable {
        public static int[] FontFamily = new int[0];
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int[] FontFamilyFont = new int[0];
        public static int FontFamilyFont_font = 0;
        public static int FontFamilyFont_fontStyle = 1;
        public static int FontFamilyFont_fontWeight = 2;
        public static int[] LoadingImageView = new int[0];
        public static int LoadingImageView_circleCrop = 0;
        public static int LoadingImageView_imageAspectRatio = 1;
        public static int LoadingImageView_imageAspectRatioAdjust = 2;
        public static int[] SignInButton = new int[0];
        public static int SignInButton_buttonSize = 0;
        public static int SignInButton_colorScheme = 1;
        public static int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
