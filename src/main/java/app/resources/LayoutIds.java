/*
 * Gives each named layout entry a fixed int through public static fields of one abstract holder
 * class, read as LayoutIds.name; nothing here computes or changes the values. Down the list the
 * values strictly rise from 2131427328 to 2131427484, so no two fields share one. That whole range
 * lies above every ViewIds value and below every RawIds value, so an int from here never equals
 * one from those classes. The fields are not final, so each read fetches the current value at run
 * time and any code with access can reassign one.
 */
package app.resources;

/**
 * Being abstract, the class cannot be created with new and serves only as a namespace for its
 * static fields.
 */
public abstract class LayoutIds
{
	/**
	 * These fields are not compile-time constants, so none of them can be used as a case label in
	 * a switch; callers have to compare with if/else instead.
	 */
	public static int abc_action_bar_title_item = 2131427328;
	public static int abc_action_bar_up_container = 2131427329;
	public static int abc_action_menu_item_layout = 2131427330;
	public static int abc_action_menu_layout = 2131427331;
	public static int abc_action_mode_bar = 2131427332;
	public static int abc_action_mode_close_item_material = 2131427333;
	public static int abc_activity_chooser_view = 2131427334;
	public static int abc_activity_chooser_view_list_item = 2131427335;
	public static int abc_alert_dialog_button_bar_material = 2131427336;
	public static int abc_alert_dialog_material = 2131427337;
	public static int abc_alert_dialog_title_material = 2131427338;
	public static int abc_cascading_menu_item_layout = 2131427339;
	public static int abc_dialog_title_material = 2131427340;
	public static int abc_expanded_menu_layout = 2131427341;
	public static int abc_list_menu_item_checkbox = 2131427342;
	public static int abc_list_menu_item_icon = 2131427343;
	public static int abc_list_menu_item_layout = 2131427344;
	public static int abc_list_menu_item_radio = 2131427345;
	public static int abc_popup_menu_header_item_layout = 2131427346;
	public static int abc_popup_menu_item_layout = 2131427347;
	/**
	 * The abc_ entries run from 2131427328 to 2131427355 one value apart, so the 28 fields hold 28
	 * consecutive ints.
	 */
	public static int abc_screen_content_include = 2131427348;
	public static int abc_screen_simple = 2131427349;
	public static int abc_screen_simple_overlay_action_mode = 2131427350;
	public static int abc_screen_toolbar = 2131427351;
	public static int abc_search_dropdown_item_icons_2line = 2131427352;
	public static int abc_search_view = 2131427353;
	public static int abc_select_dialog_material = 2131427354;
	public static int abc_tooltip = 2131427355;
	public static int activity_camera = 2131427356;
	public static int activity_simple_web_view = 2131427357;
	/**
	 * No field holds 2131427358 to 2131427360, since the values jump from 2131427357 to 2131427361
	 * here, so counting fields from the first one does not give a field's value.
	 */
	public static int custom_dialog = 2131427361;
	public static int daidalos_file_chooser = 2131427362;
	public static int daidalos_file_item = 2131427363;
	/**
	 * After daidalos_file_item at 2131427363 the values jump to 2131427381, and the eleven dma_
	 * fields then run consecutively to 2131427391.
	 */
	public static int dma_about = 2131427381;
	public static int dma_activity_import_profiles = 2131427382;
	public static int dma_activity_maps = 2131427383;
	public static int dma_activity_maps_bottom_panel = 2131427384;
	public static int dma_button_panel = 2131427385;
	public static int dma_capture_base_activity = 2131427386;
	public static int dma_fragment_dialog_no_location_access = 2131427387;
	public static int dma_fragment_edit_address = 2131427388;
	public static int dma_loader = 2131427389;
	public static int dma_maps_popup_layout = 2131427390;
	public static int dma_webview = 2131427391;
	public static int fragment_camera2_basic = 2131427393;
	/**
	 * The notification_ entries are again consecutive, 2131427463 through 2131427477, fifteen
	 * values for fifteen fields.
	 */
	public static int notification_action = 2131427463;
	public static int notification_action_tombstone = 2131427464;
	public static int notification_media_action = 2131427465;
	public static int notification_media_cancel_action = 2131427466;
	public static int notification_template_big_media = 2131427467;
	public static int notification_template_big_media_custom = 2131427468;
	public static int notification_template_big_media_narrow = 2131427469;
	public static int notification_template_big_media_narrow_custom = 2131427470;
	public static int notification_template_custom_big = 2131427471;
	public static int notification_template_icon_group = 2131427472;
	public static int notification_template_lines_media = 2131427473;
	public static int notification_template_media = 2131427474;
	public static int notification_template_media_custom = 2131427475;
	public static int notification_template_part_chronometer = 2131427476;
	public static int notification_template_part_time = 2131427477;
	public static int select_dialog_item_material = 2131427481;
	public static int select_dialog_multichoice_material = 2131427482;
	public static int select_dialog_singlechoice_material = 2131427483;
	/**
	 * The last field holds the largest value in the class, 2131427484.
	 */
	public static int support_simple_spinner_dropdown_item = 2131427484;
}
