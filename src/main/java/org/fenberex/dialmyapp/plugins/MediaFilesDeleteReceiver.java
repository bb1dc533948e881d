/*
 * On each broadcast, unless the controller reports a stopped state or the intent is null, it
 * starts a background task. The task deletes regular files in the media directory that were last
 * modified more than an hour ago. Subdirectories are skipped.
 */
package org.fenberex.dialmyapp.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

import org.fenberex.dialmyapp.api.DMAController;

/**
 * Receiver for deleting old media files.
 */
public class MediaFilesDeleteReceiver extends BroadcastReceiver {

   @Override
    public void onReceive(Context context, Intent intent) {
        // Do nothing while in stopped state
        if (DMAController.getStoppedState(context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        // onReceive runs on the main thread, so the file scan and deletions are handed to an
        // AsyncTask.
        MediaFilesDeleteTask task = new MediaFilesDeleteTask(context);
        task.execute();
    }

    public static final class MediaFilesDeleteTask extends AsyncTask<Void, Void, Void> {

        public Context context;

        public MediaFilesDeleteTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... params) {
            File mediaDirFile = MediaPluginsUtils.getMediaDirFile(context);
            for (File file : mediaDirFile.listFiles()) {
                if (!file.isFile()) {
                    continue;
                }
                long mediaFileLastModified = file.lastModified();
                // Delete files older than one hour
                if ((System.currentTimeMillis() - mediaFileLastModified) > 3600000L) {
                    // The delete result is ignored; a file that fails to delete is tried again on
                    // the next broadcast.
                    file.delete();
                }
            }
            return null;
        }
    }
}
