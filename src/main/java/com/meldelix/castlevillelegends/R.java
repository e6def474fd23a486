package com.meldelix.castlevillelegends;

public final class R {
    public static final class attr {
        public static final int auxiliary_view_position = 2130771989;
        public static final int confirm_logout = 2130771980;
        public static final int done_button_background = 2130771974;
        public static final int done_button_text = 2130771972;
        public static final int extra_fields = 2130771969;
        public static final int fetch_user_info = 2130771981;
        public static final int foreground_color = 2130771986;
        public static final int horizontal_alignment = 2130771990;
        public static final int is_cropped = 2130771985;
        public static final int login_text = 2130771982;
        public static final int logout_text = 2130771983;
        public static final int multi_select = 2130771975;
        public static final int object_id = 2130771987;
        public static final int preset_size = 2130771984;
        public static final int radius_in_meters = 2130771976;
        public static final int results_limit = 2130771977;
        public static final int search_text = 2130771978;
        public static final int show_pictures = 2130771968;
        public static final int show_search_box = 2130771979;
        public static final int show_title_bar = 2130771970;
        public static final int style = 2130771988;
        public static final int title_bar_background = 2130771973;
        public static final int title_text = 2130771971;
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 2131361792;
    }

    public static final class color {
        public static final int com_facebook_blue = 2131296258;
        public static final int com_facebook_likeboxcountview_border_color = 2131296265;
        public static final int com_facebook_likeboxcountview_text_color = 2131296266;
        public static final int com_facebook_likebutton_text_color = 2131296264;
        public static final int com_facebook_likeview_text_color = 2131296263;
        public static final int com_facebook_loginview_text_color = 2131296262;
        public static final int com_facebook_picker_search_bar_background = 2131296256;
        public static final int com_facebook_picker_search_bar_text = 2131296257;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131296260;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131296259;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131296261;
    }

    public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius = 2131230741;
        public static final int com_facebook_likeboxcountview_border_width = 2131230742;
        public static final int com_facebook_likeboxcountview_caret_height = 2131230740;
        public static final int com_facebook_likeboxcountview_caret_width = 2131230739;
        public static final int com_facebook_likeboxcountview_text_padding = 2131230744;
        public static final int com_facebook_likeboxcountview_text_size = 2131230743;
        public static final int com_facebook_likebutton_compound_drawable_padding = 2131230737;
        public static final int com_facebook_likebutton_padding_bottom = 2131230736;
        public static final int com_facebook_likebutton_padding_left = 2131230733;
        public static final int com_facebook_likebutton_padding_right = 2131230734;
        public static final int com_facebook_likebutton_padding_top = 2131230735;
        public static final int com_facebook_likebutton_text_size = 2131230738;
        public static final int com_facebook_likeview_edge_padding = 2131230731;
        public static final int com_facebook_likeview_internal_padding = 2131230732;
        public static final int com_facebook_likeview_text_size = 2131230730;
        public static final int com_facebook_loginview_compound_drawable_padding = 2131230728;
        public static final int com_facebook_loginview_padding_bottom = 2131230727;
        public static final int com_facebook_loginview_padding_left = 2131230724;
        public static final int com_facebook_loginview_padding_right = 2131230725;
        public static final int com_facebook_loginview_padding_top = 2131230726;
        public static final int com_facebook_loginview_text_size = 2131230729;
        public static final int com_facebook_picker_divider_width = 2131230721;
        public static final int com_facebook_picker_place_image_size = 2131230720;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131230747;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131230746;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131230745;
        public static final int com_facebook_tooltip_horizontal_padding = 2131230748;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131230723;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131230722;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int background = 2130837505;
        public static final int com_facebook_button_blue = 2130837506;
        public static final int com_facebook_button_blue_focused = 2130837507;
        public static final int com_facebook_button_blue_normal = 2130837508;
        public static final int com_facebook_button_blue_pressed = 2130837509;
        public static final int com_facebook_button_check = 2130837510;
        public static final int com_facebook_button_check_off = 2130837511;
        public static final int com_facebook_button_check_on = 2130837512;
        public static final int com_facebook_button_grey_focused = 2130837513;
        public static final int com_facebook_button_grey_normal = 2130837514;
        public static final int com_facebook_button_grey_pressed = 2130837515;
        public static final int com_facebook_button_like = 2130837516;
        public static final int com_facebook_button_like_background = 2130837517;
        public static final int com_facebook_button_like_background_selected = 2130837518;
        public static final int com_facebook_button_like_icon = 2130837519;
        public static final int com_facebook_button_like_icon_selected = 2130837520;
        public static final int com_facebook_button_like_pressed = 2130837521;
        public static final int com_facebook_button_like_selected = 2130837522;
        public static final int com_facebook_close = 2130837523;
        public static final int com_facebook_inverse_icon = 2130837524;
        public static final int com_facebook_list_divider = 2130837525;
        public static final int com_facebook_list_section_header_background = 2130837526;
        public static final int com_facebook_loginbutton_silver = 2130837527;
        public static final int com_facebook_logo = 2130837528;
        public static final int com_facebook_picker_default_separator_color = 2130837555;
        public static final int com_facebook_picker_item_background = 2130837529;
        public static final int com_facebook_picker_list_focused = 2130837530;
        public static final int com_facebook_picker_list_longpressed = 2130837531;
        public static final int com_facebook_picker_list_pressed = 2130837532;
        public static final int com_facebook_picker_list_selector = 2130837533;
        public static final int com_facebook_picker_list_selector_background_transition = 2130837534;
        public static final int com_facebook_picker_list_selector_disabled = 2130837535;
        public static final int com_facebook_picker_magnifier = 2130837536;
        public static final int com_facebook_picker_top_button = 2130837537;
        public static final int com_facebook_place_default_icon = 2130837538;
        public static final int com_facebook_profile_default_icon = 2130837539;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837540;
        public static final int com_facebook_profile_picture_blank_square = 2130837541;
        public static final int com_facebook_tooltip_black_background = 2130837542;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837543;
        public static final int com_facebook_tooltip_black_topnub = 2130837544;
        public static final int com_facebook_tooltip_black_xout = 2130837545;
        public static final int com_facebook_tooltip_blue_background = 2130837546;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837547;
        public static final int com_facebook_tooltip_blue_topnub = 2130837548;
        public static final int com_facebook_tooltip_blue_xout = 2130837549;
        public static final int com_facebook_top_background = 2130837550;
        public static final int com_facebook_top_button = 2130837551;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2130837552;
        public static final int notification_icon = 2130837553;
        public static final int notify_panel_notification_icon_bg = 2130837554;
    }

    public static final class id {
        public static final int appIcon = 2131165226;
        public static final int bottom = 2131165190;
        public static final int box_count = 2131165189;
        public static final int button = 2131165188;
        public static final int center = 2131165193;
        public static final int com_facebook_body_frame = 2131165214;
        public static final int com_facebook_button_xout = 2131165216;
        public static final int com_facebook_login_activity_progress_bar = 2131165198;
        public static final int com_facebook_picker_activity_circle = 2131165197;
        public static final int com_facebook_picker_checkbox = 2131165200;
        public static final int com_facebook_picker_checkbox_stub = 2131165204;
        public static final int com_facebook_picker_divider = 2131165208;
        public static final int com_facebook_picker_done_button = 2131165207;
        public static final int com_facebook_picker_image = 2131165201;
        public static final int com_facebook_picker_list_section_header = 2131165205;
        public static final int com_facebook_picker_list_view = 2131165196;
        public static final int com_facebook_picker_profile_pic_stub = 2131165202;
        public static final int com_facebook_picker_row_activity_circle = 2131165199;
        public static final int com_facebook_picker_search_text = 2131165213;
        public static final int com_facebook_picker_title = 2131165203;
        public static final int com_facebook_picker_title_bar = 2131165210;
        public static final int com_facebook_picker_title_bar_stub = 2131165209;
        public static final int com_facebook_picker_top_bar = 2131165206;
        public static final int com_facebook_search_bar_view = 2131165212;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131165218;
        public static final int com_facebook_tooltip_bubble_view_text_body = 2131165217;
        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131165215;
        public static final int com_facebook_usersettingsfragment_login_button = 2131165221;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131165219;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131165220;
        public static final int description = 2131165232;
        public static final int downloadText = 2131165224;
        public static final int inline = 2131165191;
        public static final int large = 2131165186;
        public static final int left = 2131165194;
        public static final int normal = 2131165185;
        public static final int notificationLayout = 2131165225;
        public static final int picker_subtitle = 2131165211;
        public static final int progressBar = 2131165223;
        public static final int progress_bar = 2131165231;
        public static final int progress_bar_frame = 2131165230;
        public static final int progress_text = 2131165227;
        public static final int right = 2131165195;
        public static final int small = 2131165184;
        public static final int splashImage = 2131165222;
        public static final int standard = 2131165187;
        public static final int time_remaining = 2131165229;
        public static final int title = 2131165228;
        public static final int top = 2131165192;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131099648;
    }

    public static final class layout {
        public static final int com_facebook_friendpickerfragment = 2130903040;
        public static final int com_facebook_login_activity_layout = 2130903041;
        public static final int com_facebook_picker_activity_circle_row = 2130903042;
        public static final int com_facebook_picker_checkbox = 2130903043;
        public static final int com_facebook_picker_image = 2130903044;
        public static final int com_facebook_picker_list_row = 2130903045;
        public static final int com_facebook_picker_list_section_header = 2130903046;
        public static final int com_facebook_picker_search_box = 2130903047;
        public static final int com_facebook_picker_title_bar = 2130903048;
        public static final int com_facebook_picker_title_bar_stub = 2130903049;
        public static final int com_facebook_placepickerfragment = 2130903050;
        public static final int com_facebook_placepickerfragment_list_row = 2130903051;
        public static final int com_facebook_search_bar_layout = 2130903052;
        public static final int com_facebook_tooltip_bubble = 2130903053;
        public static final int com_facebook_usersettingsfragment = 2130903054;
        public static final int main = 2130903055;
        public static final int status_bar_ongoing_event_progress_bar = 2130903056;
    }

    public static final class string {
        public static final int CrittercismAppID = 2130968647;
        public static final int CrittercismCustomVersionName = 2130968650;
        public static final int CrittercismDelaySendingAppLoad = 2130968648;
        public static final int CrittercismShouldCollectLogcat = 2130968649;
        public static final int PaymentStoreBuildType = 2130968652;
        public static final int app_id = 2130968651;
        public static final int app_name = 2130968587;
        public static final int client_id = 2130968653;
        public static final int com_facebook_choose_friends = 2130968630;
        public static final int com_facebook_dialogloginactivity_ok_button = 2130968613;
        public static final int com_facebook_internet_permission_error_message = 2130968634;
        public static final int com_facebook_internet_permission_error_title = 2130968633;
        public static final int com_facebook_like_button_liked = 2130968615;
        public static final int com_facebook_like_button_not_liked = 2130968614;
        public static final int com_facebook_loading = 2130968632;
        public static final int com_facebook_loginview_cancel_action = 2130968621;
        public static final int com_facebook_loginview_log_in_button = 2130968617;
        public static final int com_facebook_loginview_log_out_action = 2130968620;
        public static final int com_facebook_loginview_log_out_button = 2130968616;
        public static final int com_facebook_loginview_logged_in_as = 2130968618;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2130968619;
        public static final int com_facebook_logo_content_description = 2130968622;
        public static final int com_facebook_nearby = 2130968631;
        public static final int com_facebook_picker_done_button_text = 2130968629;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2130968627;
        public static final int com_facebook_placepicker_subtitle_format = 2130968626;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2130968628;
        public static final int com_facebook_requesterror_password_changed = 2130968637;
        public static final int com_facebook_requesterror_permissions = 2130968639;
        public static final int com_facebook_requesterror_reconnect = 2130968638;
        public static final int com_facebook_requesterror_relogin = 2130968636;
        public static final int com_facebook_requesterror_web_login = 2130968635;
        public static final int com_facebook_tooltip_default = 2130968640;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2130968623;
        public static final int com_facebook_usersettingsfragment_logged_in = 2130968624;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2130968625;
        public static final int download_text_error = 2130968612;
        public static final int download_text_string = 2130968611;
        public static final int ga_trackingId = 2130968641;
        public static final int kilobytes_per_second = 2130968608;
        public static final int notification_download_complete = 2130968588;
        public static final int notification_download_failed = 2130968589;
        public static final int state_completed = 2130968595;
        public static final int state_connecting = 2130968593;
        public static final int state_downloading = 2130968594;
        public static final int state_failed = 2130968607;
        public static final int state_failed_cancelled = 2130968606;
        public static final int state_failed_fetching_url = 2130968604;
        public static final int state_failed_sdcard_full = 2130968605;
        public static final int state_failed_unlicensed = 2130968603;
        public static final int state_fetching_url = 2130968592;
        public static final int state_idle = 2130968591;
        public static final int state_paused_by_request = 2130968598;
        public static final int state_paused_network_setup_failure = 2130968597;
        public static final int state_paused_network_unavailable = 2130968596;
        public static final int state_paused_roaming = 2130968601;
        public static final int state_paused_sdcard_unavailable = 2130968602;
        public static final int state_paused_wifi_disabled = 2130968600;
        public static final int state_paused_wifi_unavailable = 2130968599;
        public static final int state_unknown = 2130968590;
        public static final int text_button_cancel = 2130968585;
        public static final int text_button_cancel_verify = 2130968586;
        public static final int text_button_pause = 2130968583;
        public static final int text_button_resume = 2130968584;
        public static final int text_button_resume_cellular = 2130968578;
        public static final int text_button_wifi_settings = 2130968579;
        public static final int text_paused_cellular = 2130968576;
        public static final int text_paused_cellular_2 = 2130968577;
        public static final int text_validation_complete = 2130968581;
        public static final int text_validation_failed = 2130968582;
        public static final int text_verifying_download = 2130968580;
        public static final int time_remaining = 2130968609;
        public static final int time_remaining_notification = 2130968610;
        public static final int txt_confirmation_message = 2130968643;
        public static final int txt_dialog_no = 2130968645;
        public static final int txt_dialog_remember = 2130968646;
        public static final int txt_dialog_title = 2130968642;
        public static final int txt_dialog_yes = 2130968644;
    }

    public static final class style {
        public static final int ButtonBackground = 2131034115;
        public static final int NotificationText = 2131034112;
        public static final int NotificationTextSecondary = 2131034116;
        public static final int NotificationTextShadow = 2131034113;
        public static final int NotificationTitle = 2131034114;
        public static final int com_facebook_loginview_default_style = 2131034117;
        public static final int com_facebook_loginview_silver_style = 2131034118;
        public static final int tooltip_bubble_text = 2131034119;
    }

    public static final class styleable {
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int com_facebook_like_view_auxiliary_view_position = 3;
        public static final int com_facebook_like_view_foreground_color = 0;
        public static final int com_facebook_like_view_horizontal_alignment = 4;
        public static final int com_facebook_like_view_object_id = 1;
        public static final int com_facebook_like_view_style = 2;
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_friend_picker_fragment = {R.attr.multi_select};
        public static final int[] com_facebook_like_view = {R.attr.foreground_color, R.attr.object_id, R.attr.style, R.attr.auxiliary_view_position, R.attr.horizontal_alignment};
        public static final int[] com_facebook_login_view = {R.attr.confirm_logout, R.attr.fetch_user_info, R.attr.login_text, R.attr.logout_text};
        public static final int[] com_facebook_picker_fragment = {R.attr.show_pictures, R.attr.extra_fields, R.attr.show_title_bar, R.attr.title_text, R.attr.done_button_text, R.attr.title_bar_background, R.attr.done_button_background};
        public static final int[] com_facebook_place_picker_fragment = {R.attr.radius_in_meters, R.attr.results_limit, R.attr.search_text, R.attr.show_search_box};
        public static final int[] com_facebook_profile_picture_view = {R.attr.preset_size, R.attr.is_cropped};
    }
}
