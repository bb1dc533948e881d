package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * A cache of downloaded URLs kept as files in one folder under the library's files folder.
 */
public abstract class UrlCacheManager extends AppAware {
    public volatile File dir;

    public UrlCacheManager(Context context, String name, String dirName) {
        super(context, name);
        dir = new File(application.getConfiguration().getFilesDir(application), dirName);
    }

    /**
     * Starts the cache afresh in the folder dirName: whatever was kept there is deleted.
     */
    public synchronized void reInit(BaseApplication application, String dirName) {
        final File newDir = new File(application.getConfiguration().getFilesDir(application), dirName);
        org.apache.commons.io.FileUtils.deleteQuietly(newDir);
        newDir.mkdirs();
        dir = newDir;
        logInfo("cache started afresh in " + newDir);
    }
}
