package core;

/**
 * The dynamic range a camera stream is captured in; callers only hand it on.
 */
public final class CameraSpec {
}
