/*
 * Binds names of views, tags and option values to int identifiers through public static fields of
 * an abstract holder class; callers read them as ViewIds.name, and nothing here computes or
 * changes them. Down the list the values strictly rise from 2131230735 to 2131231332, so each is
 * unique in the class. The whole range sits below every value in the other four holder classes.
 * Gaps are frequent, so a field's position gives no exact value. As the fields are not final, they
 * are not constant expressions and are read at run time.
 */
package app.resources;

/**
 * Abstract and with no declared constructor, so it cannot be instantiated with new; only its
 * static fields matter.
 */
public abstract class ViewIds
{
	/**
	 * This is the smallest value in the class, and the next field starts at 2131230739, so
	 * 2131230736 to 2131230738 match no name here.
	 */
	public static int accessibility_action_clickable_span = 2131230735;
	/**
	 * The names order this block as text, not as numbers: 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31,
	 * then 4 to 9, with the 32 fields taking 2131230739 to 2131230770 in that order. So _2 is
	 * 2131230751 and _10 is 2131230741. Adding n to the value of _0 gives the right field only for
	 * n of 0 or 1, and for n = 2 it lands on _10. An index has to be mapped through the names
	 * instead.
	 */
	public static int accessibility_custom_action_0 = 2131230739;
	public static int accessibility_custom_action_1 = 2131230740;
	public static int accessibility_custom_action_10 = 2131230741;
	public static int accessibility_custom_action_11 = 2131230742;
	public static int accessibility_custom_action_12 = 2131230743;
	public static int accessibility_custom_action_13 = 2131230744;
	public static int accessibility_custom_action_14 = 2131230745;
	public static int accessibility_custom_action_15 = 2131230746;
	public static int accessibility_custom_action_16 = 2131230747;
	public static int accessibility_custom_action_17 = 2131230748;
	public static int accessibility_custom_action_18 = 2131230749;
	public static int accessibility_custom_action_19 = 2131230750;
	public static int accessibility_custom_action_2 = 2131230751;
	public static int accessibility_custom_action_20 = 2131230752;
	public static int accessibility_custom_action_21 = 2131230753;
	public static int accessibility_custom_action_22 = 2131230754;
	public static int accessibility_custom_action_23 = 2131230755;
	public static int accessibility_custom_action_24 = 2131230756;
	public static int accessibility_custom_action_25 = 2131230757;
	public static int accessibility_custom_action_26 = 2131230758;
	public static int accessibility_custom_action_27 = 2131230759;
	public static int accessibility_custom_action_28 = 2131230760;
	public static int accessibility_custom_action_29 = 2131230761;
	public static int accessibility_custom_action_3 = 2131230762;
	public static int accessibility_custom_action_30 = 2131230763;
	public static int accessibility_custom_action_31 = 2131230764;
	public static int accessibility_custom_action_4 = 2131230765;
	public static int accessibility_custom_action_5 = 2131230766;
	public static int accessibility_custom_action_6 = 2131230767;
	public static int accessibility_custom_action_7 = 2131230768;
	public static int accessibility_custom_action_8 = 2131230769;
	public static int accessibility_custom_action_9 = 2131230770;
	/**
	 * action0 takes 2131230778, ahead of action_bar at 2131230782, because the digit sorts before
	 * the underscore; values follow that name order down the list.
	 */
	public static int action0 = 2131230778;
	public static int action_bar = 2131230782;
	public static int action_bar_activity_content = 2131230783;
	public static int action_bar_container = 2131230784;
	public static int action_bar_root = 2131230785;
	public static int action_bar_spinner = 2131230786;
	public static int action_bar_subtitle = 2131230787;
	public static int action_bar_title = 2131230788;
	public static int action_container = 2131230789;
	public static int action_context_bar = 2131230790;
	public static int action_divider = 2131230791;
	public static int action_image = 2131230792;
	public static int action_menu_divider = 2131230793;
	public static int action_menu_presenter = 2131230794;
	public static int action_mode_bar = 2131230795;
	public static int action_mode_bar_stub = 2131230796;
	public static int action_mode_close_button = 2131230797;
	public static int action_text = 2131230798;
	public static int actions = 2131230799;
	public static int activity_chooser_view_content = 2131230800;
	public static int activity_maps_stuff = 2131230801;
	public static int add = 2131230802;
	public static int adjust_height = 2131230803;
	public static int adjust_width = 2131230804;
	public static int alertTitle = 2131230805;
	public static int async = 2131230816;
	public static int auto = 2131230817;
	public static int banner_container = 2131230826;
	public static int blocking = 2131230832;
	public static int bottom = 2131230833;
	public static int btn_close = 2131230843;
	/**
	 * Capitals sort before the underscore, so buttonAdd, buttonOk and buttonPanel come before
	 * button_close_advert and take 2131230844 to 2131230846, against its 2131230847.
	 */
	public static int buttonAdd = 2131230844;
	public static int buttonOk = 2131230845;
	public static int buttonPanel = 2131230846;
	public static int button_close_advert = 2131230847;
	public static int button_panel = 2131230848;
	public static int camera_container = 2131230851;
	public static int cancel_action = 2131230852;
	public static int checkbox = 2131230864;
	public static int checked = 2131230865;
	public static int chronometer = 2131230871;
	public static int content = 2131230884;
	public static int contentPanel = 2131230885;
	public static int custom = 2131230892;
	public static int customPanel = 2131230893;
	public static int dark = 2131230895;
	public static int decor_content_parent = 2131230899;
	public static int default_activity_button = 2131230900;
	public static int dialog_button = 2131230908;
	public static int dma_capture_base_activity_button = 2131230917;
	public static int dma_capture_base_activity_surface_view = 2131230918;
	public static int edit_query = 2131230934;
	public static int end = 2131230944;
	public static int endCallButton = 2131230945;
	public static int end_padder = 2131230947;
	public static int expand_activities_button = 2131230951;
	public static int expanded_menu = 2131230952;
	public static int forever = 2131230971;
	public static int fragment_container_view_tag = 2131230973;
	/**
	 * This field and the _enable, _text and _title fields below share names with StringIds fields
	 * but hold other values, here 2131230974 against 2131689614 there. Mixing up the two classes
	 * yields an int from the wrong range, and static imports of both make the bare names clash.
	 * The fourteen fields from here to fragment_edit_address_textview_street take 2131230974 to
	 * 2131230987 without a gap.
	 */
	public static int fragment_dialog_no_location_access_cancel = 2131230974;
	public static int fragment_dialog_no_location_access_enable = 2131230975;
	public static int fragment_dialog_no_location_access_text = 2131230976;
	public static int fragment_dialog_no_location_access_text_wrapper = 2131230977;
	public static int fragment_dialog_no_location_access_title = 2131230978;
	public static int fragment_dialog_no_location_access_title_wrapper = 2131230979;
	public static int fragment_dialog_no_location_horizontal_line = 2131230980;
	public static int fragment_dialog_no_location_vertical_line = 2131230981;
	public static int fragment_edit_address_edittext_address = 2131230982;
	public static int fragment_edit_address_edittext_number = 2131230983;
	public static int fragment_edit_address_root = 2131230984;
	public static int fragment_edit_address_send_location = 2131230985;
	public static int fragment_edit_address_textview_number = 2131230986;
	public static int fragment_edit_address_textview_street = 2131230987;
	public static int group_divider = 2131230996;
	public static int home = 2131231004;
	public static int hybrid = 2131231008;
	public static int icon = 2131231009;
	public static int icon_group = 2131231010;
	public static int icon_only = 2131231011;
	public static int image = 2131231015;
	public static int imageViewIcon = 2131231016;
	public static int info = 2131231019;
	public static int italic = 2131231023;
	public static int left = 2131231030;
	public static int light = 2131231033;
	/**
	 * line1 and line3 sit on consecutive values, 2131231034 and 2131231035, so the digit in a name
	 * plays no part in the value.
	 */
	public static int line1 = 2131231034;
	public static int line3 = 2131231035;
	public static int linearLayoutButtons = 2131231037;
	public static int linearLayoutFiles = 2131231038;
	public static int listMode = 2131231039;
	public static int list_item = 2131231040;
	public static int map_pin = 2131231042;
	public static int maps_popup_layout_snippet = 2131231043;
	public static int maps_popup_layout_title = 2131231044;
	public static int maps_view_bottom_panel = 2131231045;
	public static int maps_view_bottom_panel_textview = 2131231046;
	public static int maps_view_bottom_panel_textview_city = 2131231047;
	public static int media_actions = 2131231082;
	public static int message = 2131231083;
	public static int multiply = 2131231116;
	public static int none = 2131231129;
	public static int normal = 2131231130;
	public static int notification_background = 2131231132;
	public static int notification_main_column = 2131231133;
	public static int notification_main_column_container = 2131231134;
	public static int off = 2131231135;
	public static int on = 2131231136;
	public static int panel = 2131231142;
	public static int parentPanel = 2131231145;
	public static int picture = 2131231154;
	public static int progress1 = 2131231159;
	public static int progress_circular = 2131231160;
	public static int progress_horizontal = 2131231161;
	public static int radio = 2131231162;
	public static int right = 2131231170;
	public static int right_icon = 2131231172;
	public static int right_side = 2131231173;
	public static int rootLayout = 2131231184;
	public static int satellite = 2131231187;
	public static int screen = 2131231192;
	public static int scrollIndicatorDown = 2131231194;
	public static int scrollIndicatorUp = 2131231195;
	public static int scrollView = 2131231196;
	public static int scrollView1 = 2131231197;
	/**
	 * From search_badge to select_dialog_listview, the eleven fields hold 2131231199 to 2131231209
	 * with no gap.
	 */
	public static int search_badge = 2131231199;
	public static int search_bar = 2131231200;
	public static int search_button = 2131231201;
	public static int search_close_btn = 2131231202;
	public static int search_edit_frame = 2131231203;
	public static int search_go_btn = 2131231204;
	public static int search_mag_icon = 2131231205;
	public static int search_plate = 2131231206;
	public static int search_src_text = 2131231207;
	public static int search_voice_btn = 2131231208;
	public static int select_dialog_listview = 2131231209;
	public static int send = 2131231212;
	public static int shortcut = 2131231215;
	public static int spacer = 2131231229;
	public static int special_effects_controller_view_tag = 2131231230;
	public static int split_action_bar = 2131231232;
	public static int src_atop = 2131231237;
	public static int src_in = 2131231238;
	public static int src_over = 2131231239;
	public static int standard = 2131231240;
	public static int start = 2131231241;
	public static int status_bar_latest_event_content = 2131231247;
	public static int submenuarrow = 2131231250;
	public static int submit_area = 2131231251;
	public static int tabMode = 2131231253;
	/**
	 * The thirteen tag_ fields take the consecutive values 2131231254 to 2131231266, and terrain
	 * continues the run at 2131231267.
	 */
	public static int tag_accessibility_actions = 2131231254;
	public static int tag_accessibility_clickable_spans = 2131231255;
	public static int tag_accessibility_heading = 2131231256;
	public static int tag_accessibility_pane_title = 2131231257;
	public static int tag_on_apply_window_listener = 2131231258;
	public static int tag_on_receive_content_listener = 2131231259;
	public static int tag_on_receive_content_mime_types = 2131231260;
	public static int tag_screen_reader_focusable = 2131231261;
	public static int tag_state_description = 2131231262;
	public static int tag_transition_group = 2131231263;
	public static int tag_unhandled_key_event_manager = 2131231264;
	public static int tag_unhandled_key_listeners = 2131231265;
	public static int tag_window_insets_animation_callback = 2131231266;
	public static int terrain = 2131231267;
	public static int text = 2131231272;
	public static int text2 = 2131231273;
	public static int textSpacerNoButtons = 2131231275;
	public static int textSpacerNoTitle = 2131231276;
	public static int textViewLabel = 2131231280;
	public static int texture = 2131231290;
	public static int time = 2131231291;
	public static int title = 2131231292;
	public static int titleDividerNoCustom = 2131231293;
	public static int title_template = 2131231294;
	public static int top = 2131231296;
	public static int topPanel = 2131231297;
	public static int unchecked = 2131231309;
	public static int uniform = 2131231310;
	public static int up = 2131231312;
	public static int version = 2131231314;
	/**
	 * The four view_tree_ fields hold 2131231320 to 2131231323, and
	 * visible_removing_fragment_view_tag then skips to 2131231325.
	 */
	public static int view_tree_lifecycle_owner = 2131231320;
	public static int view_tree_on_back_pressed_dispatcher_owner = 2131231321;
	public static int view_tree_saved_state_registry_owner = 2131231322;
	public static int view_tree_view_model_store_owner = 2131231323;
	public static int visible_removing_fragment_view_tag = 2131231325;
	public static int webview = 2131231326;
	public static int wide = 2131231328;
	/**
	 * This is the largest value in the class, 2131231332, so any int above it did not come from a
	 * ViewIds field.
	 */
	public static int wrap_content = 2131231332;
}
