package capture;

import org.apache.cordova.CallbackContext;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Answers captureVideo with the clip CaptureVideoActivity recorded to the media directory.
 */
public class VideoResultTask extends MediaResultTask {

    public VideoResultTask(Capture capture, CallbackContext callbackContext) {
        super(capture, callbackContext, "Capture.mp4", "video/mp4");
    }
}
