/*
 * Subsystem registered as FileCacheManager, with a helper that copies an existing cached file to a
 * temporary file and hands a file Uri for the copy to a callback through the application's
 * UI-thread runner.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;

public class FileCacheManager extends Subsystem {
    private static final String FILE_TO_SHARE_DIR = ".fileToShareDir";
    private static final String FILE_TO_SHARE = "fileToShare.png";

    public FileCacheManager(Context context) {
        super(context, "FileCacheManager");
    }

    /**
     * Returns true only when the cache file exists and the copy succeeded. It returns false both
     * when nothing is cached and when the copy fails, and in those cases the callback is not
     * called.
     */
    private boolean checkCachedFileAndInformIfNeeded(final File cacheFile, final File tempFile, final FileCacheManagerCallback callback) {
        // we check if image is downloaded
        if (cacheFile.exists()) {
            try {
                FileUtils.copyFile(cacheFile, tempFile);
            } catch (IOException e) {
                BaseApplication.logError(e.getMessage());
                return false;
            }
            application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onUriReady(Uri.fromFile(tempFile));
                }
            });

            return true;
        }
        return false;
    }

    public interface FileCacheManagerCallback {
        void onUriReady(Uri uri);
    }
}
