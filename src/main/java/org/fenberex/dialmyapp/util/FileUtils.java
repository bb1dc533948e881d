package org.fenberex.dialmyapp.util;

import java.io.File;

import org.fenberex.dialmyapp.app.BaseApplication;

public class FileUtils {

    /**
     * Deletes everything the app keeps in its data folder (files, caches, preferences files,
     * databases), as "Clear data" in the system settings does, except the native libraries.
     */
    public static void clearApplicationData(BaseApplication application) {
        final File dataDir = new File(application.getApplicationInfo().dataDir);
        final String[] names = dataDir.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (!"lib".equals(name)) {
                org.apache.commons.io.FileUtils.deleteQuietly(new File(dataDir, name));
            }
        }
        BaseApplication.logInfo("application data cleared in " + dataDir);
    }
}
