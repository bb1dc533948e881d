/*
 * Shared base for the capture activities. onCreate reads the output Uri and quality from the
 * intent, then either hosts a camera fragment (mode 1) or wires a shutter button and a
 * SurfaceView. On the surface path the SurfaceHolder callbacks own the Camera: they open and
 * configure it in surfaceCreated, with sizes picked by chooseSize, restart the preview in
 * surfaceChanged and release it in surfaceDestroyed. Subclasses supply getCaptureMode and onClick
 * and may override getRotation.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import capture.CameraFragmentFactory;

import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public abstract class CaptureBaseActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener
{
	public Camera camera;
	public SurfaceHolder surfaceHolder;
	public ImageButton shutterButton;
	public Uri outputUri;
	public String quality;
	public List previewSizes;
	/**
	 * Both lists are filled in surfaceCreated; videoSizes is null when the camera reports no
	 * separate video sizes.
	 */
	public List videoSizes;

	public abstract int getCaptureMode();

	public ImageButton getShutterButton()
	{
		return shutterButton;
	}
	public Camera getCamera()
	{
		return camera;
	}
	public int getRotation()
	{
		return 0;
	}

	/**
	 * Picks a size by position: "high" takes the first entry, "medium" the middle one and any
	 * other value the last; with 5 sizes these are indexes 0, 2 and 4. An empty list throws.
	 */
	public final Camera.Size chooseSize(List sizes)
	{
		if(quality.equals("high"))
		{
			return ((Camera.Size) sizes.get(0));
		}
		else if(quality.equals("medium"))
		{
			return ((Camera.Size) sizes.get(sizes.size() / 2));
		}
		else
		{
			return ((Camera.Size) sizes.get(sizes.size() - 1));
		}
	}
	public Camera.Size getPreviewSize()
	{
		return chooseSize(previewSizes);
	}
	public Camera.Size getPictureSize(List sizes)
	{
		return chooseSize(sizes);
	}
	public Uri getOutputUri()
	{
		return outputUri;
	}
	public String getQuality()
	{
		return quality;
	}
	public SurfaceHolder getSurfaceHolder()
	{
		return surfaceHolder;
	}
	/**
	 * Falls back to the preview sizes when the camera gives no video size list.
	 */
	public Camera.Size getVideoSize()
	{
		if (videoSizes != null)
		{
			return chooseSize(videoSizes);
		}

		return getPreviewSize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		quality = getIntent().getStringExtra("EXTRA_QUALITY");

		// Mode 1 hands everything to a fragment; any other mode uses the surface layout. The
		// fragment is added only on a fresh start, because the fragment manager restores it on
		// recreation.
		if(getCaptureMode() == 1)
		{
			setContentView(LayoutIds.activity_camera);

			if (savedInstanceState == null)
			{
				Bundle bundle = new Bundle();
				bundle.putParcelable("uri", outputUri);
				bundle.putString("quality", quality);

				Fragment fragment = CameraFragmentFactory.create();

				fragment.setArguments(bundle);
				getFragmentManager().beginTransaction().replace(ViewIds.camera_container, fragment).commit();
			}
		}
		else
		{
			setContentView(LayoutIds.dma_capture_base_activity);

			shutterButton = findViewById(ViewIds.dma_capture_base_activity_button);
			shutterButton.setOnClickListener(this);

			SurfaceView surfaceView = findViewById(ViewIds.dma_capture_base_activity_surface_view);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			// Push buffers are needed for a camera preview on older Android releases; newer
			// releases ignore the setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Stopping before rebinding lets the preview restart at the new surface size; failures are
		// swallowed, including the one from a null camera after a failed open.
		if (surfaceHolder.getSurface() == null)
		{
			return;
		}

		try
		{
			camera.stopPreview();
		}
		catch (Exception e)
		{

		}

		try
		{
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			// A failed open returns with camera still null, which surfaceDestroyed checks; the
			// display is turned 90 degrees for a portrait screen.
			camera = Camera.open();
			camera.setDisplayOrientation(90);
		}
		catch (RuntimeException e)
		{
			return;
		}

		Camera.Parameters parameters = camera.getParameters();

		previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		videoSizes = parameters.getSupportedVideoSizes();

		Camera.Size previewSize = getPreviewSize();
		Camera.Size pictureSize = getPictureSize(pictureSizes);

		parameters.setPreviewSize(previewSize.width, previewSize.height);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		// Rotation for saved pictures, 0 unless a subclass overrides getRotation.
		parameters.setRotation(getRotation());

		camera.setParameters(parameters);


		try
		{
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// No camera when Camera.open failed in surfaceCreated.
		if (camera == null)
		{
			return;
		}

		camera.stopPreview();
		camera.release();

		camera = null;
	}
}
