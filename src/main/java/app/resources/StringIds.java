/*
 * Gives each named string entry a fixed int through public static fields of an abstract holder,
 * read as StringIds.name; the class has no logic and only supplies these values. Down the list the
 * values strictly rise from 2131689477 to 2131689758, so no two fields share one. That range lies
 * above every LayoutIds and RawIds value and below every XmlIds value, so an int from here never
 * equals one from those classes. The fields are not final, so they are not constant expressions,
 * and any code with access can reassign them at run time.
 */
package app.resources;

/**
 * Abstract and without methods, so it cannot be instantiated with new and serves only as a
 * namespace for the fields.
 */
public abstract class StringIds
{
	/**
	 * The abc_ block is consecutive: twenty-seven fields take 2131689477 through 2131689503 one
	 * value apart, and about_copyright continues the run at 2131689504.
	 */
	public static int abc_action_bar_home_description = 2131689477;
	public static int abc_action_bar_up_description = 2131689478;
	public static int abc_action_menu_overflow_description = 2131689479;
	public static int abc_action_mode_done = 2131689480;
	public static int abc_activity_chooser_view_see_all = 2131689481;
	public static int abc_activitychooserview_choose_application = 2131689482;
	public static int abc_capital_off = 2131689483;
	public static int abc_capital_on = 2131689484;
	public static int abc_menu_alt_shortcut_label = 2131689485;
	public static int abc_menu_ctrl_shortcut_label = 2131689486;
	public static int abc_menu_delete_shortcut_label = 2131689487;
	public static int abc_menu_enter_shortcut_label = 2131689488;
	public static int abc_menu_function_shortcut_label = 2131689489;
	public static int abc_menu_meta_shortcut_label = 2131689490;
	public static int abc_menu_shift_shortcut_label = 2131689491;
	public static int abc_menu_space_shortcut_label = 2131689492;
	public static int abc_menu_sym_shortcut_label = 2131689493;
	public static int abc_prepend_shortcut_label = 2131689494;
	public static int abc_search_hint = 2131689495;
	public static int abc_searchview_description_clear = 2131689496;
	public static int abc_searchview_description_query = 2131689497;
	public static int abc_searchview_description_search = 2131689498;
	public static int abc_searchview_description_submit = 2131689499;
	public static int abc_searchview_description_voice = 2131689500;
	public static int abc_shareactionprovider_share_with = 2131689501;
	public static int abc_shareactionprovider_share_with_application = 2131689502;
	public static int abc_toolbar_collapse_description = 2131689503;
	public static int about_copyright = 2131689504;
	public static int about_version = 2131689505;
	public static int activity_maps_edit_address = 2131689506;
	public static int activity_maps_not_resolved_address = 2131689507;
	public static int activity_maps_resolving_address = 2131689508;
	public static int activity_maps_send_position = 2131689509;
	/**
	 * androidx_startup takes 2131689511 right after 2131689509, so 2131689510 belongs to no field
	 * here.
	 */
	public static int androidx_startup = 2131689511;
	public static int answer = 2131689512;
	/**
	 * app_name, app_name_notification, daidalos_app_name and dialmyapp_name are four separate
	 * fields with four different values, so reading one never gives the int of another.
	 */
	public static int app_name = 2131689513;
	public static int app_name_notification = 2131689514;
	public static int asset_statements = 2131689516;
	public static int camera_error = 2131689527;
	/**
	 * The common_ block is consecutive from 2131689561 to 2131689578, eighteen fields in all.
	 */
	public static int common_google_play_services_enable_button = 2131689561;
	public static int common_google_play_services_enable_text = 2131689562;
	public static int common_google_play_services_enable_title = 2131689563;
	public static int common_google_play_services_install_button = 2131689564;
	public static int common_google_play_services_install_text = 2131689565;
	public static int common_google_play_services_install_title = 2131689566;
	public static int common_google_play_services_notification_channel_name = 2131689567;
	public static int common_google_play_services_notification_ticker = 2131689568;
	public static int common_google_play_services_unknown_issue = 2131689569;
	public static int common_google_play_services_unsupported_text = 2131689570;
	public static int common_google_play_services_update_button = 2131689571;
	public static int common_google_play_services_update_text = 2131689572;
	public static int common_google_play_services_update_title = 2131689573;
	public static int common_google_play_services_updating_text = 2131689574;
	public static int common_google_play_services_wear_update_text = 2131689575;
	public static int common_open_on_phone = 2131689576;
	public static int common_signin_button_text = 2131689577;
	public static int common_signin_button_text_long = 2131689578;
	/**
	 * The daidalos_ entries likewise take 2131689580 to 2131689596 without a gap, seventeen in
	 * all; 2131689579 lies between the two blocks and matches no field here.
	 */
	public static int daidalos_accept = 2131689580;
	public static int daidalos_app_name = 2131689581;
	public static int daidalos_cancel = 2131689582;
	public static int daidalos_confirm_create_file = 2131689583;
	public static int daidalos_confirm_create_folder = 2131689584;
	public static int daidalos_confirm_select_file = 2131689585;
	public static int daidalos_confirm_select_folder = 2131689586;
	public static int daidalos_create_file = 2131689587;
	public static int daidalos_create_folder = 2131689588;
	public static int daidalos_enter_file_name = 2131689589;
	public static int daidalos_enter_folder_name = 2131689590;
	public static int daidalos_hello = 2131689591;
	public static int daidalos_new_file = 2131689592;
	public static int daidalos_no = 2131689593;
	public static int daidalos_ok = 2131689594;
	public static int daidalos_select = 2131689595;
	public static int daidalos_yes = 2131689596;
	public static int decline = 2131689597;
	public static int dialmyapp_name = 2131689599;
	public static int dma_notif_permission_button = 2131689600;
	public static int dma_notif_permission_message = 2131689601;
	public static int dma_notif_permission_title = 2131689602;
	public static int enable_autostart = 2131689603;
	public static int error_huawei_sms_need_permission = 2131689604;
	/**
	 * This name and the three fields after it, ending _enable, _text and _title, also exist in
	 * ViewIds with other values. For example, _cancel is 2131689614 here but 2131230974 there. The
	 * bare names are therefore ambiguous, and a static import of both classes will clash on them.
	 * Always qualify these names with the class, or the code gets an int from the wrong range.
	 */
	public static int fragment_dialog_no_location_access_cancel = 2131689614;
	public static int fragment_dialog_no_location_access_enable = 2131689615;
	public static int fragment_dialog_no_location_access_text = 2131689616;
	public static int fragment_dialog_no_location_access_title = 2131689617;
	public static int fragment_edit_address_number = 2131689618;
	public static int fragment_edit_address_street = 2131689619;
	public static int huawei_dialog_dont_show_again = 2131689627;
	public static int huawei_dialog_message = 2131689628;
	public static int huawei_dialog_ok_button = 2131689629;
	public static int huawei_dialog_title = 2131689630;
	public static int huawei_switch_off_manage_auto = 2131689631;
	/**
	 * Values jump from 2131689631 to 2131689680 here and again to 2131689720 just below, so the
	 * gaps between named fields are wide and a value cannot be found by counting fields.
	 */
	public static int menu_about = 2131689680;
	public static int notification_backround_restriction_rationale = 2131689720;
	public static int notification_backround_restriction_rationale_title = 2131689721;
	public static int notification_text_content = 2131689722;
	public static int notification_text_unread_messages = 2131689723;
	public static int oppo_switch_on_autolaunch_manually = 2131689724;
	public static int request_permission = 2131689733;
	public static int search_menu_title = 2131689736;
	public static int send_sms_chooser_text = 2131689737;
	public static int send_sms_permission_not_granted = 2131689738;
	public static int share_to = 2131689739;
	public static int status_bar_notification_info_overflow = 2131689749;
	/**
	 * The last two fields hold the largest values in the class, 2131689757 and 2131689758.
	 */
	public static int updating = 2131689757;
	public static int xiaomi_other_perms_toast = 2131689758;
}
