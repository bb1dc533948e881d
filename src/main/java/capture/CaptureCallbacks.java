package capture;

/**
 * Listeners told of a capture's outcome.
 */
public final class CaptureCallbacks {

    private CaptureCallbacks() {
    }

    public interface CaptureCallback {
        void onCaptureCompleted(camera.CaptureInfo info);
    }
}
