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
	public static boolean L = false;
	public static boolean showRejectButton = true;
	public static boolean useModernStandardPage = true;
	public static boolean canUseNotificationListener = false;
	public static boolean openProfileOnFirstLaunch = false;
	public static boolean noOpenEventOnActivityRemoved = false;
	public static boolean stopWebViewInOnStop = false;
}
