/*
 * A Cordova plugin that turns the captureAudio, captureImage and captureVideo calls into
 * activities started for a result, then hands an OK result to a task on Cordova's thread pool.
 * execute resets the per-call state (callback, results, duration, quality) from an optional first
 * argument. If the camera or microphone permission is missing, it stores the action in
 * pendingAction and onRequestPermissionResult replays it. Request codes 0, 1 and 2 link each start
 * method to its branch in onActivityResult. Image and video captures write to a prepared file
 * whose Uri travels as EXTRA_OUTPUT.
 */
package org.fenberex.dialmyapp.plugins.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import capture.AudioResultTask;
import capture.ErrorMessages;
import capture.ImageResultTask;
import capture.VideoResultTask;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.plugins.MediaPluginsUtils;
import org.fenberex.dialmyapp.util.PermissionUtils;

public class Capture extends CordovaPlugin
{
	/**
	 * Checked in onRequestPermissionResult so that only this plugin's own request replays the
	 * pending action.
	 */
	public final int permissionRequestCode = 125; //Request code for the camera and microphone permissions
	public CallbackContext callbackContext;
	/**
	 * Emptied on every execute call; when an activity returns a non-OK result, a non-empty array
	 * is still sent back as success.
	 */
	public JSONArray results;
	/**
	 * Action deferred until permissions are granted; an empty string means nothing is pending.
	 */
	public String pendingAction = "";
	public double duration = 0;
	public String quality = "low";


	public Capture()
	{
	}

	public void sendError(JSONObject error)
	{
		callbackContext.error(error);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{
		// Each call overwrites the shared callback, so a second call made before the first
		// finishes redirects every later answer to the new caller.
		this.callbackContext = callbackContext;
		results = new JSONArray();
		duration = 0;
		quality = "low";

		// optJSONObject gives null when the first argument is missing or not an object, and the
		// defaults of 0 and "low" then stay.
		JSONObject options = args.optJSONObject(0);

		if (options != null)
		{
			duration = options.optDouble("duration", 0);
			quality = options.optString("quality", "low");
		}

		// Both permissions are requested even when only one is missing; returning true keeps the
		// JavaScript call open until onRequestPermissionResult answers it.
		if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO) ||
				!cordova.hasPermission(Manifest.permission.CAMERA))
		{
			pendingAction = action;
			cordova.requestPermissions(this, permissionRequestCode, new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO
			});
			return true;
		}

		if (action.equals("captureAudio"))
		{
			startAudioCapture();
		}
		else if (action.equals("captureImage"))
		{
			startImageCapture(quality);
		}
		else if (action.equals("captureVideo"))
		{
			startVideoCapture(quality, duration);
		}
		else
		{
			// Returning false tells Cordova the action is not handled, and no delete is scheduled.
			return false;
		}

		MediaPluginsUtils.scheduleMediaFilesDelete(cordova.getActivity());

		return true;
	}

	public final void startAudioCapture()
	{
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

		// Request code 0 selects the audio branch in onActivityResult, and passing this plugin
		// routes the result back here.
		cordova.startActivityForResult(Capture.this, intent, 0);
	}

	public final void startImageCapture(String quality)
	{
		Intent intent = new Intent(cordova.getActivity(), CaptureImageActivity.class);

		intent.putExtra("EXTRA_QUALITY", quality);

		// The file exists before the activity starts so that the activity can write to the Uri.
		File mediaFile = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.jpg");

		try
		{
			prepareFile(mediaFile);
		}
		catch(IOException e)
		{
			sendError(ErrorMessages.get(0));
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));

		try
		{
			cordova.startActivityForResult(Capture.this, intent, 1);
		}
		catch(ActivityNotFoundException e)
		{
			// A missing activity is reported only by a toast and a log line.
			Toast.makeText(cordova.getActivity(), "CaptureImageActivity is not declared. Cannot start it", Toast.LENGTH_SHORT).show();
			BaseApplication.i("CaptureImageActivity is not in Manifest, cannot start it");
		}
	}

	public final void startVideoCapture(String quality, double duration)
	{
		Intent intent = new Intent(cordova.getActivity(), CaptureVideoActivity.class);

		// Seconds, read back by CaptureVideoActivity; 0 leaves the recording without a time limit.
		intent.putExtra("EXTRA_DURATION", duration);
		intent.putExtra("EXTRA_QUALITY", quality);

		File mediaFile = MediaPluginsUtils.getMediaFile(cordova.getActivity(), "Capture.mp4");

		try
		{
			// Deleting first means createNewFile makes a fresh empty file; the image path keeps
			// any existing file, because createNewFile then returns false without throwing.
			if (mediaFile.exists())
			{
				mediaFile.delete();
			}

			prepareFile(mediaFile);
		}
		catch (IOException e)
		{
			sendError(ErrorMessages.get(0));
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));

		try
		{
			cordova.startActivityForResult(Capture.this, intent, 2);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(cordova.getActivity(), "CaptureVideoActivity is not declared. Cannot start it", Toast.LENGTH_SHORT).show();
			BaseApplication.i("CaptureVideoActivity is not in Manifest, cannot start it");
		}
	}

	/**
	 * The return values are ignored; setWritable(true, true) grants write access to the owner
	 * only.
	 */
	public static void prepareFile(File f) throws IOException
	{
		f.createNewFile();
		f.setWritable(true, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A canceled capture, for example, succeeds with any results already gathered, and
		// otherwise fails with error 3.
		if (resultCode != Activity.RESULT_OK)
		{
			if (results.length() > 0)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
			}
			else
			{
				sendError(ErrorMessages.get(3));
			}
		}
		else
		{
			switch(requestCode)
			{
				// Each branch rechecks its permission, then processes the result off the calling
				// thread; only the audio task receives the returned intent.
				case 0:
				{
					if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.RECORD_AUDIO))
					{
						cordova.getThreadPool().execute(new AudioResultTask(this, callbackContext, intent));
					}
					else
					{
						sendError(ErrorMessages.get(2));
					}
				}
				break;
				case 1:
				{
					if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA))
					{
						cordova.getThreadPool().execute(new ImageResultTask(this, callbackContext));
					}
					else
					{
						sendError(ErrorMessages.get(1));
					}
				}
				break;
				case 2:
				{
					if (PermissionUtils.checkPermissionGranted(webView.getContext(), Manifest.permission.CAMERA))
					{

						cordova.getThreadPool().execute(new VideoResultTask(this, callbackContext));
					}
					else
					{
						sendError(ErrorMessages.get(1));
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == permissionRequestCode)
		{
			// A single denied permission drops the pending action and answers with its error.
			for(int i = 0; i < grantResults.length; i++)
			{
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					pendingAction = "";
					// A camera denial maps to error 1 and any other denial to error 2, the same
					// codes that onActivityResult uses.
					sendError(ErrorMessages.get(Manifest.permission.CAMERA.equals(permissions[i]) ? 1 : 2));
					return;
				}
			}

			// Replays with the quality and duration stored by execute; unlike execute, this path
			// does not schedule the media file delete.
			if (pendingAction.equals("captureAudio"))
			{
				startAudioCapture();
			}
			else if (pendingAction.equals("captureImage"))
			{
				startImageCapture(quality);
			}
			else if (pendingAction.equals("captureVideo"))
			{
				startVideoCapture(quality, duration);
			}

			pendingAction = "";
		}
	}
}
