package org.fenberex.dialmyapp.api;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * What the embedding app decides about the library.
 */
public interface IConfiguration {
    boolean shouldCreateShortcut();

    boolean shouldFilterUserPhoneNumber();

    /**
     * Plays the notification sound when a call is intercepted.
     */
    boolean shouldPlayFirstSoundDuringInterception();

    boolean canRegisterPush();

    boolean shouldShowHuaweiDialog();

    /**
     * The page may find the user's Telcel number itself; it then gets the device's Telcel token.
     */
    boolean shouldDiscoverTelcelPhoneNumberOverWebPage();

    String getUserAgentStringPrefix(Context context);

    File getFilesDir(Context context);

    /**
     * Profiles JSON that ships with the app, or null when there is none.
     */
    String getPredefinedJsonContent(Context context);

    /**
     * Opens the links the pages hand to the embedding app (UiPlugin "openLink"); null: the library
     * opens them itself.
     */
    LinkHandler getLinkHandler();

    interface LinkHandler {
        void handleLink(Uri uri);
    }
}
