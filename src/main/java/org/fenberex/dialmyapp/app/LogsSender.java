/*
 * Uploads logs to the logs.upload endpoint of the configured API host, with the network package
 * name and the device pid as query parameters. Before sending, it recreates an empty
 * dma_attachement.xml in the app's files directory and sends it together with the attachment
 * source; when no source is given, one built over the files directory is used.
 */
package org.fenberex.dialmyapp.app;

import upload.ApiRequest;
import upload.AttachmentSource;

import device.DeviceIdProvider;

import java.io.File;
import java.io.IOException;

import org.fenberex.dialmyapp.api.RestClientConfiguration;

public class LogsSender {

    public static void send(BaseApplication context, AttachmentSource source) {

        String apiHost = RestClientConfiguration.getAPIServerHost(context);

        String url = "https://" + apiHost +
                "/logs.upload?android=" + BaseApplication.getPackageForNetwork(context) +
                "&pid=" + DeviceIdProvider.getPid(context);


        ApiRequest request = new ApiRequest(context, url);

        File dir = context.getFilesDir();
        File attachLogfile = new File(dir, "dma_attachement.xml");
        try {
            // Any existing file is deleted and recreated, so the upload starts from an empty file;
            // if creation fails, the stack trace is printed and the exists check below skips the
            // upload.
            if (!attachLogfile.exists()) {
                attachLogfile.createNewFile();
            } else {
                attachLogfile.delete();
                attachLogfile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (attachLogfile.exists() && attachLogfile.canRead()) {
            if (source == null) {
                try {
                    request.send(new AttachmentSource(context.getFilesDir()), attachLogfile);
                } catch (IOException ignore) {
                }
            } else {
                request.send(source, attachLogfile);
            }
        }
    }
}
