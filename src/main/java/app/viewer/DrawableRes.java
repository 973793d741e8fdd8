/*
 * Holds named int constants, one per drawable name, whose values rise in the same alphabetical
 * order as the names.
 */
package app.viewer;

/**
 * These are static final ints with constant initializers, so the compiler copies each value into
 * any class that reads it; a changed value reaches such a class only after that class is
 * recompiled.
 */
public final class DrawableRes {
    /**
     * From here through abc_vector_test the values are consecutive: each is exactly one more than
     * the one before, running from 2131230838 to 2131230923.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230838;

    public static final int abc_action_bar_item_background_material = 2131230839;

    public static final int abc_btn_borderless_material = 2131230840;

    public static final int abc_btn_check_material = 2131230841;

    public static final int abc_btn_check_material_anim = 2131230842;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230843;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230844;

    public static final int abc_btn_colored_material = 2131230845;

    public static final int abc_btn_default_mtrl_shape = 2131230846;

    public static final int abc_btn_radio_material = 2131230847;

    public static final int abc_btn_radio_material_anim = 2131230848;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230849;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230850;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230851;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230852;

    public static final int abc_cab_background_internal_bg = 2131230853;

    public static final int abc_cab_background_top_material = 2131230854;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230855;

    public static final int abc_control_background_material = 2131230856;

    public static final int abc_dialog_material_background = 2131230857;

    public static final int abc_edit_text_material = 2131230858;

    public static final int abc_ic_ab_back_material = 2131230859;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230860;

    public static final int abc_ic_clear_material = 2131230861;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230862;

    public static final int abc_ic_go_search_api_material = 2131230863;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230864;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230865;

    public static final int abc_ic_menu_overflow_material = 2131230866;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230867;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230868;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230869;

    public static final int abc_ic_search_api_material = 2131230870;

    public static final int abc_ic_star_black_16dp = 2131230871;

    public static final int abc_ic_star_black_36dp = 2131230872;

    public static final int abc_ic_star_black_48dp = 2131230873;

    public static final int abc_ic_star_half_black_16dp = 2131230874;

    public static final int abc_ic_star_half_black_36dp = 2131230875;

    public static final int abc_ic_star_half_black_48dp = 2131230876;

    public static final int abc_ic_voice_search_api_material = 2131230877;

    public static final int abc_item_background_holo_dark = 2131230878;

    public static final int abc_item_background_holo_light = 2131230879;

    public static final int abc_list_divider_material = 2131230880;

    public static final int abc_list_divider_mtrl_alpha = 2131230881;

    public static final int abc_list_focused_holo = 2131230882;

    public static final int abc_list_longpressed_holo = 2131230883;

    public static final int abc_list_pressed_holo_dark = 2131230884;

    public static final int abc_list_pressed_holo_light = 2131230885;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230886;

    public static final int abc_list_selector_background_transition_holo_light = 2131230887;

    public static final int abc_list_selector_disabled_holo_dark = 2131230888;

    public static final int abc_list_selector_disabled_holo_light = 2131230889;

    public static final int abc_list_selector_holo_dark = 2131230890;

    public static final int abc_list_selector_holo_light = 2131230891;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230892;

    public static final int abc_popup_background_mtrl_mult = 2131230893;

    public static final int abc_ratingbar_indicator_material = 2131230894;

    public static final int abc_ratingbar_material = 2131230895;

    public static final int abc_ratingbar_small_material = 2131230896;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230897;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230898;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230899;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230900;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230901;

    public static final int abc_seekbar_thumb_material = 2131230902;

    public static final int abc_seekbar_tick_mark_material = 2131230903;

    public static final int abc_seekbar_track_material = 2131230904;

    public static final int abc_spinner_mtrl_am_alpha = 2131230905;

    public static final int abc_spinner_textfield_background_material = 2131230906;

    public static final int abc_switch_thumb_material = 2131230907;

    public static final int abc_switch_track_mtrl_alpha = 2131230908;

    public static final int abc_tab_indicator_material = 2131230909;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230910;

    public static final int abc_text_cursor_material = 2131230911;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230912;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230913;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230914;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230915;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230916;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230917;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230918;

    public static final int abc_textfield_default_mtrl_alpha = 2131230919;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230920;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230921;

    public static final int abc_textfield_search_material = 2131230922;

    public static final int abc_vector_test = 2131230923;

    /**
     * From avd_hide_password through eraser_icon the values are again consecutive, from 2131230925
     * up to 2131230955.
     */
    public static final int avd_hide_password = 2131230925;

    public static final int avd_show_password = 2131230926;

    /**
     * Each color prefix (axial, blue, coronal, green, red, sagittal, yellow) has a _color_circle,
     * _corner and _corner_active triple with three consecutive values in that order, e.g. axial
     * holds 2131230927, 2131230928 and 2131230929.
     */
    public static final int axial_color_circle = 2131230927;

    public static final int axial_corner = 2131230928;

    public static final int axial_corner_active = 2131230929;

    public static final int blue_color_circle = 2131230930;

    public static final int blue_corner = 2131230931;

    public static final int blue_corner_active = 2131230932;

    public static final int blue_shape = 2131230933;

    public static final int btn_checkbox_checked_mtrl = 2131230934;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230935;

    public static final int btn_checkbox_unchecked_mtrl = 2131230936;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230937;

    public static final int btn_radio_off_mtrl = 2131230938;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230939;

    public static final int btn_radio_on_mtrl = 2131230940;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230941;

    public static final int color_wheel_icon = 2131230942;

    public static final int coronal_color_circle = 2131230943;

    public static final int coronal_corner = 2131230944;

    public static final int coronal_corner_active = 2131230945;

    public static final int cross_ref = 2131230946;

    public static final int design_bottom_navigation_item_background = 2131230947;

    public static final int design_fab_background = 2131230948;

    public static final int design_ic_visibility = 2131230949;

    public static final int design_ic_visibility_off = 2131230950;

    public static final int design_password_eye = 2131230951;

    public static final int design_snackbar_background = 2131230952;

    public static final int divider_recycler = 2131230953;

    public static final int draw_icon = 2131230954;

    public static final int eraser_icon = 2131230955;

    /**
     * green_color_circle through ic_2d run consecutively from 2131230958 to 2131230962.
     */
    public static final int green_color_circle = 2131230958;

    public static final int green_corner = 2131230959;

    public static final int green_corner_active = 2131230960;

    public static final int grey_shape = 2131230961;

    /**
     * Unlike the neighbouring groups, the ic_ values here are not consecutive.
     */
    public static final int ic_2d = 2131230962;

    public static final int ic_a = 2131230964;

    public static final int ic_action_back = 2131230965;

    public static final int ic_del = 2131230974;

    public static final int ic_invert_colors = 2131230981;

    public static final int ic_link = 2131230985;

    public static final int ic_link_black = 2131230986;

    public static final int ic_mpr = 2131230995;

    public static final int ic_mtrl_chip_checked_black = 2131230997;

    public static final int ic_mtrl_chip_checked_circle = 2131230998;

    public static final int ic_mtrl_chip_close_circle = 2131230999;

    public static final int ic_reset = 2131231002;

    public static final int ic_save_blue = 2131231003;

    public static final int ic_valid = 2131231010;

    public static final int l1 = 2131231012;

    public static final int l2h = 2131231013;

    public static final int l2v = 2131231014;

    public static final int l3h = 2131231015;

    public static final int l3v = 2131231016;

    public static final int l4 = 2131231017;

    /**
     * Each name with an _inactive twin sits one value below it: layers is 2131231018 and
     * layers_inactive 2131231019, and the same holds for protractor, ruler and screen_brightness.
     */
    public static final int layers = 2131231018;

    public static final int layers_inactive = 2131231019;

    public static final int left_rounded_blue_shape = 2131231020;

    public static final int left_rounded_white_shape = 2131231021;

    /**
     * From mtrl_tabs_default_indicator through target_icon the values are consecutive, from
     * 2131231037 to 2131231069, including the notification_ group from 2131231039 to 2131231049.
     */
    public static final int mtrl_tabs_default_indicator = 2131231037;

    public static final int navigation_empty_icon = 2131231038;

    public static final int notification_action_background = 2131231039;

    public static final int notification_bg = 2131231040;

    public static final int notification_bg_low = 2131231041;

    public static final int notification_bg_low_normal = 2131231042;

    public static final int notification_bg_low_pressed = 2131231043;

    public static final int notification_bg_normal = 2131231044;

    public static final int notification_bg_normal_pressed = 2131231045;

    public static final int notification_icon_background = 2131231046;

    public static final int notification_template_icon_bg = 2131231047;

    public static final int notification_template_icon_low_bg = 2131231048;

    public static final int notification_tile_bg = 2131231049;

    public static final int notify_panel_notification_icon_bg = 2131231050;

    public static final int pencil_icon = 2131231051;

    public static final int protractor = 2131231052;

    public static final int protractor_inactive = 2131231053;

    public static final int red_color_circle = 2131231054;

    public static final int red_corner = 2131231055;

    public static final int red_corner_active = 2131231056;

    public static final int right_rounded_blue_shape = 2131231057;

    public static final int right_rounded_white_shape = 2131231058;

    public static final int rounded_blue_corner = 2131231059;

    public static final int rounded_blue_shape = 2131231060;

    public static final int ruler = 2131231061;

    public static final int ruler_inactive = 2131231062;

    public static final int sagittal_color_circle = 2131231063;

    public static final int sagittal_corner = 2131231064;

    public static final int sagittal_corner_active = 2131231065;

    public static final int screen_brightness = 2131231066;

    public static final int screen_brightness_inactive = 2131231067;

    public static final int stroke_box = 2131231068;

    public static final int target_icon = 2131231069;

    /**
     * thickness_icon_border is one above thickness_icon.
     */
    public static final int thickness_icon = 2131231071;

    public static final int thickness_icon_border = 2131231072;

    public static final int tooltip_frame_dark = 2131231073;

    public static final int tooltip_frame_light = 2131231074;

    public static final int white_shape = 2131231075;

    public static final int yellow_color_circle = 2131231076;

    public static final int yellow_corner = 2131231077;

    public static final int yellow_corner_active = 2131231078;
}
