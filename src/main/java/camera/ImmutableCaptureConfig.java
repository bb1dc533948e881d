/*
 * An immutable capture configuration with value semantics. The constructor checks the required
 * parts for null and stores all seven values. The getters return them as given, and the captures
 * list is not copied. equals, hashCode and toString all cover the same seven fields, so two
 * configs built from equal parts compare equal and hash alike.
 */
package camera;

import android.util.Range;
import android.util.Size;

import java.util.List;
import java.util.Objects;

/**
 * The value class behind CaptureConfig.create(): input, size, spec and captures are required,
 * callbacks and fps range may be null.
 */
final class ImmutableCaptureConfig extends CaptureConfig {

    private final CameraInput input;
    private final int templateType;
    private final Size size;
    private final core.CameraSpec cameraSpec;
    private final List captures;
    private final UseCaseConfig callbacks;
    private final Range fpsRange;

    /**
     * templateType is taken unchecked. A null callbacks or fpsRange is allowed, and a null
     * anywhere else throws a NullPointerException naming the field.
     */
    ImmutableCaptureConfig(CameraInput input, int templateType, Size size, core.CameraSpec cameraSpec,
                           List captures, UseCaseConfig callbacks, Range fpsRange) {
        this.input = Objects.requireNonNull(input, "Null input");
        this.templateType = templateType;
        this.size = Objects.requireNonNull(size, "Null size");
        this.cameraSpec = Objects.requireNonNull(cameraSpec, "Null cameraSpec");
        this.captures = Objects.requireNonNull(captures, "Null captures");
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

    /**
     * The instanceof test makes null and any other CaptureConfig implementation unequal. The two
     * nullable fields are compared with Objects.equals, and the required ones with equals
     * directly.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImmutableCaptureConfig)) {
            return false;
        }
        ImmutableCaptureConfig that = (ImmutableCaptureConfig) o;
        return input.equals(that.input) && templateType == that.templateType && size.equals(that.size)
                && cameraSpec.equals(that.cameraSpec) && captures.equals(that.captures)
                && Objects.equals(callbacks, that.callbacks) && Objects.equals(fpsRange, that.fpsRange);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal configs always share a hash. A
        // null callbacks or range hashes as 0.
        return Objects.hash(input, templateType, size, cameraSpec, captures, callbacks, fpsRange);
    }

    @Override
    public String toString() {
        // Prints the abstract type's name, CaptureConfig, followed by every field, including the
        // nullable ones as "null".
        return "CaptureConfig{input=" + input + ", templateType=" + templateType + ", size=" + size
                + ", cameraSpec=" + cameraSpec + ", captures=" + captures + ", callbacks=" + callbacks
                + ", fpsRange=" + fpsRange + "}";
    }
}
