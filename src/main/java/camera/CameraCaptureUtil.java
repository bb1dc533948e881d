package camera;

/**
 * Hands a capture's listener its result.
 */
public final class CameraCaptureUtil {

    private CameraCaptureUtil() {
    }

    /**
     * A capture info holds its final result, so the listener is told at once.
     */
    public static void addCallback(CaptureInfo info, capture.CaptureCallbacks.CaptureCallback listener) {
        listener.onCaptureCompleted(info);
    }
}
