package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.asceports13.R;

/**
 * Plays the video named by the intent data (a stream URL, a file Uri or a bare file path) full
 * screen with playback controls.
 */
public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		VideoView video = (VideoView) findViewById(R.id.videoview);
		video.setMediaController(new MediaController(this));
		// A Uri without a scheme is read by the media player as a file path.
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
