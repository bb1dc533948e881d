package capture;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaResourceApi;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Answers captureAudio with the file the sound recorder returned: a file: URI, or a content: URI
 * whose provider gives the file's path.
 */
public class AudioResultTask extends MediaResultTask {

    private final Intent intent;

    public AudioResultTask(Capture capture, CallbackContext callbackContext, Intent intent) {
        super(capture, callbackContext, null, null);
        this.intent = intent;
    }

    @Override
    public void run() {
        CordovaResourceApi resourceApi = capture.webView.getResourceApi();
        File file = resourceApi.mapUriToFile(intent.getData());
        if (file == null) {
            callbackContext.error(ErrorMessages.get(0));
            return;
        }
        answer(file, resourceApi.getMimeType(Uri.fromFile(file)));
    }
}
