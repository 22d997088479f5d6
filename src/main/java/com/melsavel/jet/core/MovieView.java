package com.melsavel.jet.core;

import android.content.Context;
import android.widget.VideoView;

/**
 * A view that plays a video inside the activity, for MoviePlaybackTask.
 */
public class MovieView extends VideoView {

	public MovieView(Context context) {
		super(context);
	}

	/**
	 * Plays the video at the path (a file or a URL) from its start.
	 */
	public void playVideo(String path) {
		// Setting a path starts a new player, so playback begins at zero.
		setVideoPath(path);
		// Called before the video is prepared; VideoView begins playing once preparation
		// completes.
		start();
	}
}
