package capture;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.plugins.mediacapture.Capture;

/**
 * Base of the capture result tasks: adds the captured file (by default the one named in the media
 * directory) to the plugin's results as a MediaFile (name, fullPath, type, lastModifiedDate, size)
 * and answers the call with the whole array.
 */
class MediaResultTask implements Runnable {

    final Capture capture;
    final CallbackContext callbackContext;
    private final String name;
    private final String type;

    MediaResultTask(Capture capture, CallbackContext callbackContext, String name, String type) {
        this.capture = capture;
        this.callbackContext = callbackContext;
        this.name = name;
        this.type = type;
    }

    @Override
    public void run() {
        answer(MediaPluginsUtils.getMediaFile(capture.cordova.getActivity(), name), type);
    }

    final void answer(File file, String type) {
        JSONObject mediaFile = new JSONObject();
        try {
            mediaFile.put("name", file.getName());
            mediaFile.put("fullPath", Uri.fromFile(file).toString());
            mediaFile.put("type", type);
            mediaFile.put("lastModifiedDate", file.lastModified());
            mediaFile.put("size", file.length());
        } catch (JSONException e) {
            BaseApplication.logError(e);
            callbackContext.error(ErrorMessages.get(0));
            return;
        }
        capture.results.put(mediaFile);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, capture.results));
    }
}
