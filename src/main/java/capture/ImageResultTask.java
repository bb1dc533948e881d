package capture;

import org.apache.cordova.CallbackContext;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Answers captureImage with the JPEG CaptureImageActivity wrote to the media directory.
 */
public class ImageResultTask extends MediaResultTask {

    public ImageResultTask(Capture capture, CallbackContext callbackContext) {
        super(capture, callbackContext, "Capture.jpg", "image/jpeg");
    }
}
