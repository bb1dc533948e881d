package camera;

/**
 * The surface a camera stream is drawn on; callers only hand it on.
 */
public final class CameraInput {
}
