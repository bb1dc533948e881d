/*
 * Holds one named raw identifier, 2131623937, read as RawIds.notification_sound.
 */
package app.resources;

public abstract class RawIds
{
	public static int notification_sound = 2131623937;
}
