/*
 * Abstract value type describing one camera capture setup: its input, template type, size, camera
 * spec, capture list, callback config and optional frame-rate range. create returns an
 * ImmutableCaptureConfig built from those seven values. buildRequest turns the stored settings
 * into a CaptureRequest.
 */
package camera;

import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class CaptureConfig {

    public static CaptureConfig create(
            CameraInput camera,
            int templateType,
            Size size,
            core.CameraSpec cameraSpec,
            List captures,
            UseCaseConfig callbacks,
            Range fpsRange){
        return new ImmutableCaptureConfig(
                camera,
                templateType,
                size,
                cameraSpec,
                captures,
                callbacks,
                fpsRange
        );
    }

    public CaptureRequest buildRequest(@NonNull UseCaseConfig useCaseConfig) {
        // Only size, camera spec and the passed-in use-case config feed the request; template
        // type, input, captures and getCallbacks() are not read here.
        CaptureRequest.CaptureRequestBuilder builder = CaptureRequest.builder(getSize()).setCameraSpec(getCameraSpec());

        builder.setUseCaseConfig(useCaseConfig);
        // A null range leaves the builder's frame-rate setting untouched.
        if(getFpsRange() != null){
            builder.setFpsRange(getFpsRange());
        }

        return builder.build();
    }

    public abstract CameraInput getInput();

    public abstract int getTemplateType();

    public abstract Size getSize();

    public abstract core.CameraSpec getCameraSpec();

    public abstract List getCaptures();

    public abstract UseCaseConfig getCallbacks();

    public abstract Range getFpsRange();

}
