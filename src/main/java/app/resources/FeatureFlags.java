package app.resources;

/**
 * The library's build-time switches, kept public static and not final like the *Ids tables.
 */
public abstract class FeatureFlags
{
	/**
	 * PreferencesHolder keeps the library's settings in DialMyAppLibrary_preferences instead of the
	 * app's default preferences.
	 */
	public static boolean USE_LIBRARY_PREFS = false;
}
