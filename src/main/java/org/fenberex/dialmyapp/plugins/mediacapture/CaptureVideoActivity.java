/*
 * Records video with a MediaRecorder on the camera that the base class opened, switching between
 * stopped and recording on each shutter click. The first click stops the preview, unlocks the
 * camera, prepares the recorder and starts it; the second finishes with RESULT_OK. When
 * EXTRA_DURATION is above 0, a delayed DurationHandler message ends the take automatically. A back
 * press or a destroyed surface also stops a running take.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.resources.DrawableIds;

public class CaptureVideoActivity extends CaptureBaseActivity
{
	private final static int MESSAGE_TIME_ELAPSED = 1;
	private final static int STATE_RECORDING = 1;
	private final static int STATE_STOPPED = 2;
	public MediaRecorder recorder;
	public int state = STATE_STOPPED;
	public DurationHandler durationHandler;
	public double durationSeconds;

	@Override
	public int getCaptureMode()
	{
		// Mode 0 makes the base onCreate build the shutter button, which onCreate here then uses.
		return 0;
	}

	public final void prepareRecorder(Surface preview) throws IOException
	{
		// Kept between takes and reset after each stop; a new one is made only after
		// surfaceDestroyed released the old one.
		if (recorder == null)
		{
			recorder = new MediaRecorder();
		}

		// MediaRecorder needs this order: camera and sources, then the profile, then the size and
		// output, and prepare last; a wrong order throws IllegalStateException.
		recorder.setPreviewDisplay(preview);
		recorder.setCamera(getCamera());
		recorder.setOrientationHint(90);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		recorder.setProfile(profile);

		// For a profile rate of 17,000,000 bps, low gives 566,666, medium 1,133,333 and high
		// 8,500,000 by integer division.
		if (getQuality().equals("low"))
		{
			recorder.setVideoEncodingBitRate(profile.videoBitRate / 30);
			recorder.setAudioEncodingBitRate(64000);
		}
		else if(getQuality().equals("medium"))
		{
			recorder.setVideoEncodingBitRate(profile.videoBitRate / 15);
		}
		else
		{
			recorder.setVideoEncodingBitRate(profile.videoBitRate / 2);
		}

		Camera.Size videoSize = getVideoSize();
		recorder.setVideoSize(videoSize.width, videoSize.height);
		recorder.setOutputFile(getOutputUri().getPath());

		if (durationSeconds > 0)
		{
			// The timer is armed before prepare; 2.5 seconds becomes a delay of 2500 ms.
			durationHandler.sendEmptyMessageDelayed(MESSAGE_TIME_ELAPSED, (int)(durationSeconds * 1000));
		}

		try
		{
			recorder.prepare();
		}
		catch(IllegalStateException e)
		{
			// Wrapped so that callers see one checked exception type.
			throw new IOException(e);
		}
	}

	public final void stopRecorder()
	{
		if (recorder != null)
		{
			// Stop followed by reset leaves the recorder ready for another prepare.
			recorder.stop();
			recorder.reset();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Cancels the timer so that it cannot finish the activity after it has gone back; no
		// result is set, so Capture receives a non-OK code.
		durationHandler.removeMessages(MESSAGE_TIME_ELAPSED);

		// Only a running take can be stopped.
		if (state == STATE_RECORDING)
		{
			state = STATE_STOPPED;
			stopRecorder();
		}

		super.onBackPressed();
	}

	public final void finishCapture()
	{
		state = STATE_STOPPED;

		stopRecorder();

		// RESULT_OK makes Capture run its video result task on the file at the output Uri.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch(state)
		{
			case STATE_STOPPED:
			{
				try
				{
					// The preview stops and the camera is unlocked so that MediaRecorder can take
					// the camera over.
					getCamera().stopPreview();
					getCamera().unlock();

					prepareRecorder(getSurfaceHolder().getSurface());
				}
				catch (Exception e)
				{
					// Recording never started, so the limit armed in prepareRecorder is dropped.
					durationHandler.removeMessages(MESSAGE_TIME_ELAPSED);
					e.printStackTrace();
					return;
				}

				// Reached only after prepare succeeded.
				recorder.start();

				state = STATE_RECORDING;

				getShutterButton().setImageResource(DrawableIds.dma_btn_shutter_video_recording);
			}
			break;
			case STATE_RECORDING:
			{
				durationHandler.removeMessages(MESSAGE_TIME_ELAPSED);

				finishCapture();
			}
			break;
			default:
			{
				throw new IllegalStateException("Unsupported state");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getShutterButton().setImageResource(DrawableIds.dma_btn_shutter_video);


		// The default of 0 arms no timer.
		durationSeconds = getIntent().getDoubleExtra("EXTRA_DURATION", 0);

		// Created on the main thread, so the timer message is handled there too.
		durationHandler = new DurationHandler(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// A running take is finished and answered before the base class releases the camera.
		if (state == STATE_RECORDING)
		{
			finishCapture();
		}

		super.surfaceDestroyed(holder);

		// The recorder is released afterwards and dropped, so a later start makes a new one.
		if (recorder != null)
		{
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Static with a weak reference so that a queued message does not keep the activity alive; once
	 * the activity is collected, the message is ignored.
	 */
	public static final class DurationHandler extends Handler
	{
		public final WeakReference activityRef;

		public DurationHandler(CaptureVideoActivity activity)
		{
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_TIME_ELAPSED:
				{
					CaptureVideoActivity activity = (CaptureVideoActivity)activityRef.get();

					if (activity != null)
					{
						finishFromHandler(activity);
					}
				}
				break;
			}
		}
	}

	public static void finishFromHandler(CaptureVideoActivity activity)
	{
		activity.finishCapture();
	}
}
