/*
 * Read-only view of one capture's metadata, with a way to attach a capture callback. The metadata
 * covers the timestamp, tags, 3A, flash and torch states, flash mode, lens facing and the raw
 * CaptureResult. DefaultCaptureInfo is a placeholder that reports no real data, so callers can
 * hold a non-null CaptureInfo before any result exists.
 */
package camera;

import android.hardware.camera2.CaptureResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CaptureInfo {

    long getTimestamp();

    @NonNull
    TagBundle getTags();

    void addCallback(@NonNull capture.CaptureCallbacks.CaptureCallback listener);

    @NonNull
    AeState getAeState();

    @NonNull
    AfState getAfState();

    @NonNull
    AwbState getAwbState();

    @NonNull
    FlashState getFlashState();

    @NonNull
    TorchState getTorchState();

    @Nullable
    CaptureResult getCaptureResult();

    @NonNull
    FlashMode getFlashMode();

    @NonNull
    LensFacing getLensFacing();

    /**
     * Each createDefault call returns a new instance, and every state getter answers UNKNOWN.
     */
    final class DefaultCaptureInfo implements CaptureInfo{

        public static CaptureInfo createDefault(){
            return new DefaultCaptureInfo();
        }

        @Override
        public long getTimestamp() {
            // -1 marks that no real sensor timestamp is available.
            return -1;
        }

        @Override
        public TagBundle getTags() {
            return TagBundle.empty();
        }

        @Override
        public void addCallback(capture.CaptureCallbacks.CaptureCallback listener) {
            // Delegates to CameraCaptureUtil, passing this instance as the capture info the
            // listener is attached to.
            CameraCaptureUtil.addCallback(this, listener);
        }

        @Override
        public AeState getAeState() {
            return AeState.UNKNOWN;
        }

        @Override
        public AfState getAfState() {
            return AfState.UNKNOWN;
        }

        @Override
        public AwbState getAwbState() {
            return AwbState.UNKNOWN;
        }

        @Override
        public FlashState getFlashState() {
            return FlashState.UNKNOWN;
        }

        @Override
        public TorchState getTorchState() {
            return TorchState.UNKNOWN;
        }

        @Override
        public CaptureResult getCaptureResult() {
            // Nullable by contract, so callers must check before reading the raw result.
            return null;
        }

        @Override
        public FlashMode getFlashMode() {
            return FlashMode.UNKNOWN;
        }

        @Override
        public LensFacing getLensFacing() {
            return LensFacing.UNKNOWN;
        }
    }
}
