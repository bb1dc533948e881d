/*
 * An immutable description of one camera stream request. A nested builder starts from the required
 * size and takes the spec, use-case config and fps range through chained setters. build() copies
 * those values into a new CaptureRequest, which only has getters.
 */
package camera;

import android.util.Range;
import android.util.Size;

/**
 * What one camera stream is asked for: its size, spec, use-case options and optional fps range.
 */
public final class CaptureRequest {

    private final Size size;
    private final core.CameraSpec cameraSpec;
    private final UseCaseConfig useCaseConfig;
    private final Range fpsRange;

    /**
     * Fields are copied at build time, so setting the builder again later does not change requests
     * that were already built.
     */
    private CaptureRequest(CaptureRequestBuilder builder) {
        size = builder.size;
        cameraSpec = builder.cameraSpec;
        useCaseConfig = builder.useCaseConfig;
        fpsRange = builder.fpsRange;
    }

    /**
     * Size is the one value the builder demands up front. The spec, config and range stay null
     * unless set.
     */
    public static CaptureRequestBuilder builder(Size size) {
        return new CaptureRequestBuilder(size);
    }

    public Size getSize() {
        return size;
    }

    public core.CameraSpec getCameraSpec() {
        return cameraSpec;
    }

    public UseCaseConfig getUseCaseConfig() {
        return useCaseConfig;
    }

    public Range getFpsRange() {
        return fpsRange;
    }

    public static final class CaptureRequestBuilder {

        private final Size size;
        private core.CameraSpec cameraSpec;
        private UseCaseConfig useCaseConfig;
        private Range fpsRange;

        private CaptureRequestBuilder(Size size) {
            this.size = size;
        }

        public CaptureRequestBuilder setCameraSpec(core.CameraSpec cameraSpec) {
            this.cameraSpec = cameraSpec;
            return this;
        }

        public CaptureRequestBuilder setUseCaseConfig(UseCaseConfig useCaseConfig) {
            this.useCaseConfig = useCaseConfig;
            return this;
        }

        public CaptureRequestBuilder setFpsRange(Range fpsRange) {
            this.fpsRange = fpsRange;
            return this;
        }

        /**
         * Every call makes a new request from the builder's current values, so one builder can
         * produce several requests.
         */
        public CaptureRequest build() {
            return new CaptureRequest(this);
        }
    }
}
