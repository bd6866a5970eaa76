/*
 * Maps drawable names to fixed int ids, each field a public static final int. Names run in
 * alphabetical order and the values rise with them, with gaps between runs of consecutive values.
 * Most fields have literal initializers and are therefore compile-time constants, which the Java
 * compiler copies into every class that reads them, so changing a value here leaves the old value
 * in callers until they are recompiled. The two done_background_color fields are instead blank
 * finals set in the static block, so readers load them at run time.
 */
package app.res;

/** Drawable resource ids. */
public final class DrawableIds {
    /**
     * First run of consecutive ids, from 2131165190 here to 2131165275 at abc_vector_test: 86
     * fields and 86 values with no gap, so a new field in this stretch cannot get an unused value
     * without breaking the rising order or duplicating one already taken.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    public static final int abc_vector_test = 2131165275;
    /**
     * The values jump from 2131165275 to 2131165282, leaving six unused in this class; the eight
     * fields from here take each value up to 2131165289.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165282;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165283;
    public static final int btn_checkbox_unchecked_mtrl = 2131165284;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165285;
    public static final int btn_radio_off_mtrl = 2131165286;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165287;
    public static final int btn_radio_on_mtrl = 2131165288;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165289;
    /**
     * After a gap of two values, 2131165290 and 2131165291, this run of nineteen fields takes
     * every value from 2131165292 through 2131165310.
     */
    public static final int common_full_open_on_phone = 2131165292;
    public static final int common_google_signin_btn_icon_dark = 2131165293;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165294;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165295;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165296;
    public static final int common_google_signin_btn_icon_disabled = 2131165297;
    public static final int common_google_signin_btn_icon_light = 2131165298;
    public static final int common_google_signin_btn_icon_light_focused = 2131165299;
    public static final int common_google_signin_btn_icon_light_normal = 2131165300;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165301;
    public static final int common_google_signin_btn_text_dark = 2131165302;
    public static final int common_google_signin_btn_text_dark_focused = 2131165303;
    public static final int common_google_signin_btn_text_dark_normal = 2131165304;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165305;
    public static final int common_google_signin_btn_text_disabled = 2131165306;
    public static final int common_google_signin_btn_text_light = 2131165307;
    public static final int common_google_signin_btn_text_light_focused = 2131165308;
    public static final int common_google_signin_btn_text_light_normal = 2131165309;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165310;
    /**
     * These three take 2131165317 to 2131165319; the next two values, 2131165320 and 2131165321,
     * go to the two blank finals in the static block, so value order still follows name order
     * across the class.
     */
    public static final int dialog_button = 2131165317;
    public static final int dialog_button_cancel_rmv2_1 = 2131165318;
    public static final int dialog_button_ok_rmv2_1 = 2131165319;
    /**
     * A blank static final must be assigned exactly once in a static initializer or the class
     * fails to compile. Because its value is not a constant expression, neither of these two can
     * be a switch case label or be copied into other classes at compile time.
     */
    public static final int done_background_color;
    public static final int done_background_color_dark;
    /**
     * Two consecutive ids, 2131165327 and 2131165328, after five unused values following
     * 2131165321.
     */
    public static final int googleg_disabled_color_18 = 2131165327;
    public static final int googleg_standard_color_18 = 2131165328;
    /**
     * From here single values are skipped: 2131165334, then 2131165336, then 2131165338, so
     * neighbours by name are not always neighbours by value.
     */
    public static final int ic_dialog_background = 2131165334;
    public static final int ic_dialog_button = 2131165336;
    public static final int ic_greyline = 2131165338;
    /**
     * Three consecutive ids from 2131165346 to 2131165348, followed by a jump to 2131165372 for
     * the next field.
     */
    public static final int ic_progress = 2131165346;
    public static final int ic_progress_background = 2131165347;
    public static final int ic_progress_slider = 2131165348;
    public static final int icn_back_new = 2131165372;
    /**
     * Twelve consecutive ids from 2131165430 to 2131165441, the third-longest run after the runs
     * of 86 and 19.
     */
    public static final int notification_action_background = 2131165430;
    public static final int notification_bg = 2131165431;
    public static final int notification_bg_low = 2131165432;
    public static final int notification_bg_low_normal = 2131165433;
    public static final int notification_bg_low_pressed = 2131165434;
    public static final int notification_bg_normal = 2131165435;
    public static final int notification_bg_normal_pressed = 2131165436;
    public static final int notification_icon_background = 2131165437;
    public static final int notification_template_icon_bg = 2131165438;
    public static final int notification_template_icon_low_bg = 2131165439;
    public static final int notification_tile_bg = 2131165440;
    public static final int notify_panel_notification_icon_bg = 2131165441;
    /**
     * A pair at 2131165467 and 2131165468; no field here uses any value from 2131165442 to
     * 2131165466.
     */
    public static final int shadow = 2131165467;
    public static final int shadowright = 2131165468;
    /**
     * The highest ids in the class, 2131165477 and 2131165478; a field added after these by name
     * would need a value above 2131165478 to keep the order.
     */
    public static final int tooltip_frame_dark = 2131165477;
    public static final int tooltip_frame_light = 2131165478;

    static {
        // Static initializers run in textual order when the class is first initialized, and these
        // are the only writes to the two blank finals. Reading either field from another class
        // triggers that initialization first, unlike reading one of the constant fields.
        done_background_color = 2131165320;
        done_background_color_dark = 2131165321;
    }
}
