/*
 * Holds named int constants in a final class that declares only static fields. Every field is a
 * compile-time constant, so Java copies its value into each class that reads it, and code that
 * relies on a changed value must be recompiled to see it.
 */
package app.viewer;

/**
 * Names run in alphabetical order and their values rise with them; every value is distinct, and
 * some neighbours have gaps between them.
 */
public final class StringIds {

    /**
     * The abc_ group takes consecutive values up to abc_toolbar_collapse_description, and
     * action_settings after it skips one value.
     */
    public static final int abc_action_bar_home_description = 0x7f110000;
    public static final int abc_action_bar_up_description = 0x7f110001;
    public static final int abc_action_menu_overflow_description = 0x7f110002;
    public static final int abc_action_mode_done = 0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    public static final int abc_capital_off = 0x7f110006;
    public static final int abc_capital_on = 0x7f110007;
    public static final int abc_menu_alt_shortcut_label = 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f110010;
    public static final int abc_prepend_shortcut_label = 0x7f110011;
    public static final int abc_search_hint = 0x7f110012;
    public static final int abc_searchview_description_clear = 0x7f110013;
    public static final int abc_searchview_description_query = 0x7f110014;
    public static final int abc_searchview_description_search = 0x7f110015;
    public static final int abc_searchview_description_submit = 0x7f110016;
    public static final int abc_searchview_description_voice = 0x7f110017;
    public static final int abc_shareactionprovider_share_with = 0x7f110018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_toolbar_collapse_description = 0x7f11001a;
    public static final int action_settings = 0x7f11001c;
    /**
     * app_name and appbar_scrolling_view_behavior are adjacent, while most later neighbours are
     * separated by gaps.
     */
    public static final int app_name = 0x7f110022;
    public static final int appbar_scrolling_view_behavior = 0x7f110023;
    public static final int bottom_sheet_behavior = 0x7f110025;
    public static final int character_counter_content_description = 0x7f11002e;
    public static final int character_counter_pattern = 0x7f110030;
    public static final int close_presenter = 0x7f110033;
    /**
     * dialog_cancel sits well apart from the other three dialog_ constants, which follow it after
     * a large gap.
     */
    public static final int dialog_cancel = 0x7f110052;
    public static final int dialog_title_img_number = 0x7f110080;
    public static final int dialog_title_wwwl = 0x7f110081;
    public static final int dialog_valid = 0x7f110084;
    /**
     * The error_ constants are close but not consecutive: error_memory and error_no_series are
     * adjacent, while error_ram and error_zip are not.
     */
    public static final int error_internal = 0x7f110092;
    public static final int error_memory = 0x7f110093;
    public static final int error_no_series = 0x7f110094;
    public static final int error_ram = 0x7f110097;
    public static final int error_zip = 0x7f11009a;
    public static final int fab_transformation_scrim_behavior = 0x7f11009e;
    public static final int fab_transformation_sheet_behavior = 0x7f11009f;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100af;
    /**
     * label_wc and label_ww are adjacent; after a gap, the four layout_cell_ constants and
     * loading_label form one consecutive run.
     */
    public static final int label_wc = 0x7f1100b5;
    public static final int label_ww = 0x7f1100b6;
    public static final int layout_cell_annot = 0x7f1100b9;
    public static final int layout_cell_annots = 0x7f1100ba;
    public static final int layout_cell_delete = 0x7f1100bb;
    public static final int layout_cell_select_all = 0x7f1100bc;
    public static final int loading_label = 0x7f1100bd;
    public static final int mtrl_chip_close_icon_content_description = 0x7f1100cc;
    /**
     * From nav_header_desc through navigation_utils the values run without a gap, fourteen
     * constants in a row.
     */
    public static final int nav_header_desc = 0x7f1100f3;
    public static final int nav_header_subtitle = 0x7f1100f4;
    public static final int nav_header_title = 0x7f1100f5;
    public static final int navigation_2d = 0x7f1100f6;
    public static final int navigation_annot = 0x7f1100f7;
    public static final int navigation_cross_ref = 0x7f1100f8;
    public static final int navigation_draw = 0x7f1100f9;
    public static final int navigation_drawer_close = 0x7f1100fa;
    public static final int navigation_drawer_open = 0x7f1100fb;
    public static final int navigation_layouts = 0x7f1100fc;
    public static final int navigation_link = 0x7f1100fd;
    public static final int navigation_mpr = 0x7f1100fe;
    public static final int navigation_reset = 0x7f1100ff;
    public static final int navigation_utils = 0x7f110100;
    /**
     * The five password and path constants form one consecutive run.
     */
    public static final int password_toggle_content_description = 0x7f110106;
    public static final int path_password_eye = 0x7f110107;
    public static final int path_password_eye_mask_strike_through = 0x7f110108;
    public static final int path_password_eye_mask_visible = 0x7f110109;
    public static final int path_password_strike_through = 0x7f11010a;
    /**
     * The nine preset_ constants, including preset_label, take consecutive values.
     */
    public static final int preset_abdomen = 0x7f11010e;
    public static final int preset_bone = 0x7f11010f;
    public static final int preset_brain = 0x7f110110;
    public static final int preset_ct = 0x7f110111;
    public static final int preset_default = 0x7f110112;
    public static final int preset_dynamic = 0x7f110113;
    public static final int preset_invert = 0x7f110114;
    public static final int preset_label = 0x7f110115;
    public static final int preset_lungs = 0x7f110116;
    public static final int search_menu_title = 0x7f110126;
    public static final int series_label_number = 0x7f110129;
    public static final int series_zip = 0x7f11012a;
    public static final int shared_presenter = 0x7f110140;
    public static final int status_bar_notification_info_overflow = 0x7f110143;
    public static final int title_activity_main2 = 0x7f110156;
    /**
     * wl and ww end the list with adjacent values; ww is a separate constant from label_ww, with a
     * different value.
     */
    public static final int wl = 0x7f110164;
    public static final int ww = 0x7f110165;
}
