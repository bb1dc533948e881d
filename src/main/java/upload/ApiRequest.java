package upload;

import android.content.Context;

import parser.DefaultResponseHandler;

import java.io.File;
import java.net.URI;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.RESTClient;
import org.fenberex.dialmyapp.netconnection.RestRequest;

/**
 * Posts files to a URL of the API server as multipart/form-data, with the credentials for
 * sending files.
 */
public class ApiRequest {
    private final BaseApplication application;
    private final String url;

    public ApiRequest(Context context, String url) {
        this.application = InjectingRef.getApplicationInstance(context);
        this.url = url;
    }

    /**
     * Sends the files of the source, then the attachment (once, also when it is one of the
     * source's files); the answer is not read.
     */
    public void send(AttachmentSource source, File attachment) {
        RESTClient client = application.get(RESTClient.class);
        RestRequest request = new RestRequest(RestRequest.HttpMethod.POST, URI.create(url), new DefaultResponseHandler(), client);
        request.setCredentials(client.getSendFileCredentials());
        for (File file : source.getFiles()) {
            if (!file.equals(attachment))
                request.addFile(file, file.getName());
        }
        request.addFile(attachment, attachment.getName());
        request.executeSafely();
    }
}
