package camera;

import android.util.Range;
import android.util.Size;

import java.util.List;

/**
 * The value class behind CaptureConfig.create(); callbacks and fps range may be null.
 */
final class ImmutableCaptureConfig extends CaptureConfig {

    private final CameraInput input;
    private final int templateType;
    private final Size size;
    private final core.CameraSpec cameraSpec;
    private final List captures;
    private final UseCaseConfig callbacks;
    private final Range fpsRange;

    ImmutableCaptureConfig(CameraInput input, int templateType, Size size, core.CameraSpec cameraSpec,
                           List captures, UseCaseConfig callbacks, Range fpsRange) {
        this.input = input;
        this.templateType = templateType;
        this.size = size;
        this.cameraSpec = cameraSpec;
        this.captures = captures;
        this.callbacks = callbacks;
        this.fpsRange = fpsRange;
    }

    @Override
    public CameraInput getInput() {
        return input;
    }

    @Override
    public int getTemplateType() {
        return templateType;
    }

    @Override
    public Size getSize() {
        return size;
    }

    @Override
    public core.CameraSpec getCameraSpec() {
        return cameraSpec;
    }

    @Override
    public List getCaptures() {
        return captures;
    }

    @Override
    public UseCaseConfig getCallbacks() {
        return callbacks;
    }

    @Override
    public Range getFpsRange() {
        return fpsRange;
    }
}
