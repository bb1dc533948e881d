package app.resources;

/**
 * The library's build-time switches, kept public static and not final like the *Ids tables.
 * Where a preference is named beside a flag, the preference wins and the flag is its default.
 */
public abstract class FeatureFlags
{
	/**
	 * PreferencesHolder keeps the library's settings in DialMyAppLibrary_preferences instead of the
	 * app's default preferences.
	 */
	public static boolean USE_LIBRARY_PREFS = false;

	// network: DMA_USE_HTTPS_REST, DMA_USE_HTTPS_REST_ANDROID9; analytics hits
	public static boolean useHttpsRest = true;
	public static Boolean useHttpsRestAndroid9 = Boolean.TRUE;
	public static boolean forceHttps = true;
	public static boolean httpsFromApi28 = false;

	// start and background work: dma_use_job_for_receiver, dma_use_job_for_new_outgoing_call
	public static boolean NOTIFICATION_API32_CRUTCH = true;
	public static boolean CANCEL_ALL_WORK_ON_START = false;
	public static boolean ENABLE_CRASH_HANDLER = false;
	public static boolean useJobForReceiver = false;
	public static boolean useJobForNewOutgoingCall = false;

	// profiles and web assets: DMA_USE_PROFILES_FROM_CDN, dma_use_cdn_wellknown
	public static boolean USE_PROFILES_FROM_CDN = true;
	public static boolean useJsonBloomer = false;
	public static boolean useEncryptedStorage = false;
	public static Boolean useCdnWellknown = Boolean.TRUE;

	// phone numbers: DMA_SEND_PRIVATE_INFO
	public static boolean DEFAULT_SEND_PRIVATE_INFO = false;
	public static boolean brazilEnabled = true;
	public static boolean mexicoEnabled = false;

	// screens: DMA_show_reject_button, dma_no_open_event_on_activity_removed, dma_stop_webview_in_on_stop
	public static boolean reloadStalledWebView = false;
	public static boolean showRejectButton = true;
	public static boolean useModernStandardPage = true;
	public static boolean canUseNotificationListener = false;
	public static boolean openProfileOnFirstLaunch = false;
	public static boolean noOpenEventOnActivityRemoved = false;
	public static boolean stopWebViewInOnStop = false;

	// call interception: dma_do_not_intercept_after_x_calls_within_day,
	// dma_deny_interception_when_no_call_log, dma_do_not_intercet_with_no_internet,
	// DMA_CONTINUE_CALL_IGNORE_ANY_NUMBER, DMA_checkSimBasedPhoneNumber,
	// DMA_USE_IGNORE_INTERCEPT_BASED_USER_PN, dma_dont_intercept_after_continue_call,
	// dma_clear_counters_if_time_not_pass, DMA_COLLECT_EMERGENCY_NUMBERS
	public static boolean phoneStateHandling = true;
	public static boolean DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_DAY = true;
	public static boolean DENY_INTERCEPTION_WHEN_NO_CALL_LOG = false;
	public static boolean SKIP_ROAMING_CHECK = true;
	public static boolean DO_NOT_INTERCEPT_WITH_NO_INTERNET = true;
	public static boolean CONTINUE_CALL_IGNORE_ANY_NUMBER = true;
	public static boolean BRAZIL_DDD_CHECK = true;
	public static boolean CHECK_SIM_BASED_PHONE_NUMBER = true;
	public static boolean APP_PRIORITY_CHECKS = true;
	public static boolean USE_IGNORE_INTERCEPT_BASED_USER_PN = true;
	public static boolean DONT_INTERCEPT_AFTER_CONTINUE_CALL = true;
	public static boolean CLEAR_COUNTERS_IF_TIME_NOT_PASS = false;
	public static boolean COLLECT_EMERGENCY_NUMBERS = true;
	/**
	 * Numbers left to the app of DMA_IGNORE_IF_APP_INSTALLED_APP_PACKAGE when DMA_IGNORE_IF_APP_PH_LIST
	 * is empty.
	 */
	public static String[] DEFAULT_IGNORE_NUMBERS = new String[0];
}
