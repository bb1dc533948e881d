/*
 * Takes a still picture on each shutter tap, writes the JPEG bytes to the output path, and
 * finishes with RESULT_OK.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureImageActivity extends CaptureBaseActivity
{
	@Override
	public int getRotation()
	{
		return 90;
	}

	@Override
	public int getCaptureMode()
	{
		return 1;
	}

	@Override
	public void onClick(View v)
	{
		// Only the JPEG callback is given, so data holds the encoded image; on a write error the
		// activity stays open with no result set.
		getCamera().takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				try
				{
					File pictureFile = new File(getOutputUri().getPath());
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));

					bos.write(data);
					bos.flush();
					bos.close();

					setResult(RESULT_OK);
					finish();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}
}
