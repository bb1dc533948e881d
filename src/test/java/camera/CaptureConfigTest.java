package camera;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Range;
import android.util.Size;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureConfigTest {

    @Test
    public void buildRequestCarriesSizeSpecConfigAndFpsRange() {
        Size size = new Size(1280, 720);
        core.CameraSpec spec = new core.CameraSpec();
        UseCaseConfig config = new UseCaseConfig();
        Range<Integer> fps = new Range<>(15, 30);

        CaptureRequest request = CaptureConfig.create(new CameraInput(), 1, size, spec,
                Collections.emptyList(), null, fps).buildRequest(config);

        assertSame(size, request.getSize());
        assertSame(spec, request.getCameraSpec());
        assertSame(config, request.getUseCaseConfig());
        assertSame(fps, request.getFpsRange());
        assertNull(CaptureConfig.create(new CameraInput(), 1, size, spec, Collections.emptyList(),
                null, null).buildRequest(config).getFpsRange());
    }
}
