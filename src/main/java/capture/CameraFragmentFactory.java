package capture;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import camera.ExecutorHandlerPair;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Makes the camera fragment of the photo screen (CaptureImageActivity).
 */
public final class CameraFragmentFactory {

    private CameraFragmentFactory() {
    }

    public static Fragment create() {
        return new CameraFragment();
    }

    /**
     * Shows the camera preview and, on the picture button, takes one photo and writes the JPEG to
     * the "uri" argument; the host screen then finishes with RESULT_OK, or without it when the
     * file cannot be written. The picture size follows the "quality" argument like the capture
     * screens' sizes: "high" the first supported size, "medium" the middle one, else the last.
     * The JPEG is written on the executor and the screen finished on the main thread's handler.
     */
    public static class CameraFragment extends Fragment
            implements TextureView.SurfaceTextureListener, View.OnClickListener {

        private final ExecutorHandlerPair threads =
                ExecutorHandlerPair.create(AsyncTask.SERIAL_EXECUTOR, new Handler(Looper.getMainLooper()));
        private Camera camera;
        private TextureView textureView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(LayoutIds.fragment_camera2_basic, container, false);
            textureView = view.findViewById(ViewIds.texture);
            textureView.setSurfaceTextureListener(this);
            view.findViewById(ViewIds.picture).setOnClickListener(this);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                BaseApplication.logError(e);
            }
            if (camera == null) {
                getActivity().finish();
                return;
            }
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            String quality = getArguments().getString("quality");
            int index = "high".equals(quality) ? 0 : "medium".equals(quality) ? sizes.size() / 2 : sizes.size() - 1;
            parameters.setPictureSize(sizes.get(index).width, sizes.get(index).height);
            parameters.setRotation(90);
            camera.setParameters(parameters);
            if (textureView.isAvailable())
                startPreview(textureView.getSurfaceTexture());
        }

        @Override
        public void onPause() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            super.onPause();
        }

        private void startPreview(SurfaceTexture surface) {
            if (camera == null)
                return;
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (IOException e) {
                BaseApplication.logError(e);
            }
        }

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;
            final Activity activity = getActivity();
            final Uri uri = getArguments().getParcelable("uri");
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera c) {
                    threads.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean written = false;
                            try (OutputStream out = new FileOutputStream(uri.getPath())) {
                                out.write(data);
                                written = true;
                            } catch (IOException e) {
                                BaseApplication.logError(e);
                            }
                            final boolean ok = written;
                            threads.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ok)
                                        activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                        }
                    });
                }
            });
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
