/*
 * Records microphone audio into an m4a file under the app-named folder in external storage, lets
 * the user play it back, and returns the file's Uri to the calling activity. The record button
 * toggles a MediaRecorder on and off. Stopping it prepares a fresh MediaPlayer on the same file,
 * and only then is the play button enabled. Playing disables recording until playback is paused or
 * completes. The result is RESULT_OK with the Uri once any recording was started, otherwise
 * RESULT_CANCELED.
 */
package com.torbevio.Other;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.torbevio.R;
import com.torbevio.Utilities;

import java.io.File;
import java.io.IOException;

public class AudioRecorder extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {

	private String LOG_TAG = "AudioRecorder";

	private ImageButton startRecording;
	private ImageButton playRecording;
	private ImageButton finishButton;

	private ProgressBar progressBar;

	private MediaRecorder recorder;
	private MediaPlayer player;

	/**
	 * The path ends in a slash, so "audio" can be appended directly to form the recordings
	 * subfolder.
	 */
	private String mediaStorageDir;
	private File audioFile;

	private boolean isRecording;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);

		setTitle(getResources().getString(R.string.app_name)
				+ " Audio Recorder");

		mediaStorageDir = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.app_name) + "/";

		startRecording = (ImageButton) findViewById(R.id.StartRecording);
		playRecording = (ImageButton) findViewById(R.id.PlayRecording);
		finishButton = (ImageButton) findViewById(R.id.FinishButton);

		progressBar = (ProgressBar) findViewById(android.R.id.progress);

		startRecording.setOnClickListener(this);
		playRecording.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		// Play stays disabled until a recording has been stopped and a player prepared, so the
		// play branch of onClick always has a player to work with.
		playRecording.setEnabled(false);
		isRecording = false;

		Utilities.setLayoutLoading(this, findViewById(android.R.id.content),
				R.id.bg, 0);

	}

	public void onClick(View v) {

		if (v == finishButton) {
			Intent returnIntent = new Intent();

			// audioFile is set as soon as a recording starts, so finishing during a recording, or
			// after a failed prepare, still returns OK with that Uri.
			if (audioFile != null) {
				returnIntent.setData(Uri.fromFile(audioFile));
				setResult(RESULT_OK, returnIntent);
			} else {
				setResult(RESULT_CANCELED, returnIntent);
			}

			finish();
		} else if (v == startRecording) {

			if (isRecording == false) {

				try {
					isRecording = true;
					progressBar.setVisibility(View.VISIBLE);
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

					File path = new File(mediaStorageDir + "audio");
					if (! path.exists()) {
						path.mkdirs();
					}
					
					// The file name is chosen only once, so later recordings in the same activity
					// write to the same path as the first.
					if (audioFile == null) {
						audioFile = new File(path, "Captured_"
								+ System.currentTimeMillis() + ".m4a");
					}

					recorder.setOutputFile(audioFile.getAbsolutePath());
					recorder.prepare();
					recorder.start();
					playRecording.setEnabled(false);

				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "IllegalStateException on MediaRecorder.prepare");
					// isRecording is reset so the next click tries to start again instead of
					// calling stop on a released recorder.
					recorder.release();
					isRecording = false;
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException on MediaRecorder.prepare");
					recorder.release();
					isRecording = false;
				}
			} else {
				progressBar.setVisibility(View.GONE);
				isRecording = false;
				try {
					recorder.stop();
					recorder.release();

					// Any earlier player is released before a new one is prepared for the file
					// just written.
					if (player != null)
						player.release();
					player = new MediaPlayer();
					
					player.setOnCompletionListener(this);
					
					player.setDataSource(audioFile.getAbsolutePath());
					player.prepare();

					playRecording.setEnabled(true);

				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG,
							"Illegal Argument to MediaPlayer.setDataSource");
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Illegal State in MediaPlayer.setDataSource");
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException in MediaPalyer.setDataSource");
				}
			}
		} else if (v == playRecording) {

			// The icon shows the action the next click performs: pause while playing, play while
			// paused.
			if (player.isPlaying() == false) {
				playRecording.setImageResource(android.R.drawable.ic_media_pause);
				player.start();
				startRecording.setEnabled(false);
			} else {
				playRecording.setImageResource(android.R.drawable.ic_media_play);
				player.pause();
				startRecording.setEnabled(true);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null)
			player.release();
		// The recorder is released here only while recording, because stopping a recording already
		// released it.
		if (isRecording)
			recorder.release();
	}

	public void onCompletion(MediaPlayer mp) {
		playRecording.setEnabled(true);
		startRecording.setEnabled(true);
		playRecording.setImageResource(android.R.drawable.ic_media_play);
	}

}
