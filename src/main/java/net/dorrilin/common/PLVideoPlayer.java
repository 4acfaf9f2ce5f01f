/*
 * Plays the video whose address arrives in the "url" intent extra in a VideoView, with a loading
 * overlay shown until the media is prepared. onCreate registers this activity as the prepared and
 * completion listener. onPrepared hides the overlay, attaches a MediaController and starts
 * playback, and onCompletion closes the activity. Playback position and playing state are saved
 * into the instance-state bundle and applied again on restore. onPause and onStop pause a running
 * video, and onDestroy stops it.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class PLVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Assigned in onCreate and used by every lifecycle and media callback after that.
	 */
	private VideoView videoView;
	/**
	 * Visible from the layout until onPrepared makes it INVISIBLE.
	 */
	private LinearLayout loadingOverlay;

	/* ************************************************************************* */
	// Completion Listener
	@Override
	public void onCompletion(MediaPlayer mp) {

		PLLog.debug(this, "Video complete. Finishing activity.");
		// Closes the player as soon as playback reaches the end, so control returns to the screen
		// that launched it.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/* ************************************************************************* */
	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_videoplayer);

		videoView = (VideoView) this.findViewById(R.id.video);
		loadingOverlay = (LinearLayout) this.findViewById(R.id.loading_overlay);

		// Get the intent which was used to create this activity and use it to determine what to play.
		Intent intent = getIntent();
		String path = intent.getStringExtra("url");
		PLLog.debug(this, "Video Path: " + path);
		videoView.setVideoPath(path);
		// The listeners are registered right after the path is set. Preparation of that path then
		// drives onPrepared, which is where playback actually starts.
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		PLLog.debug(this, "onDestroy");
		// Releases the playback held by the VideoView when the activity is torn down.
		videoView.stopPlayback();
	}

	@Override
	protected void onPause() {

		super.onPause();
		PLLog.debug(this, "onPause");
		// The isPlaying check means pause runs only on a running video. onStop repeats the same
		// guard, so a video already paused here is left alone.
		if (videoView.isPlaying()) {
			PLLog.debug(this, "pausing video");
			videoView.pause();
		}
	}

	/* ************************************************************************* */
	// MediaListener
	@Override
	public void onPrepared(MediaPlayer mp) {

		loadingOverlay.setVisibility(android.view.View.INVISIBLE);

		final View anchorView = findViewById(android.R.id.content);
		MediaController mediaController = new MediaController(this);

		// The controller is created only once the media is ready, so playback controls never exist
		// before onPrepared.
		videoView.setMediaController(mediaController);
		// Anchored to the activity's root content view.
		mediaController.setAnchorView(anchorView);

		// Make the padding on the media controller match the padding on other rows.
		int padding = PLApplication.getContext().getResources().getDimensionPixelSize(R.dimen.row_padding);
		// Left, right and bottom get the row padding, and the top stays at 0.
		mediaController.setPadding(padding, 0, padding, padding);

		PLLog.debug(this, "Starting video");
		videoView.start();
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Keys and defaults mirror onSaveInstanceState. A bundle without them seeks to 0 and does
		// not resume.
		int position = savedInstanceState.getInt("videoPosition", 0);
		boolean wasPlaying = savedInstanceState.getBoolean("videoPlaying", false);
		if (videoView != null) {
			videoView.seekTo(position);
			if (wasPlaying) {
				videoView.resume();
			}
		}
	}

	/* ************************************************************************* */
	// Saves the playback state so it can be restored after configuration changes (such as screen rotate)
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {

		super.onSaveInstanceState(outState);

		// Stores the position in milliseconds and whether the video was running at save time, read
		// back by onRestoreInstanceState under the same keys.
		outState.putInt("videoPosition", videoView.getCurrentPosition());
		outState.putBoolean("videoPlaying", videoView.isPlaying());
	}

	@Override
	protected void onStop() {

		super.onStop();
		PLLog.debug(this, "onStop");
		if (videoView.isPlaying()) {
			PLLog.debug(this, "pausing video");
			videoView.pause();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}
}
