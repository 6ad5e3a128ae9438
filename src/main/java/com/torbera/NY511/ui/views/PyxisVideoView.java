/*
 * Plays a video in an activity, with a progress dialog shown while the media loads. The
 * constructor attaches a media controller and registers this view as its own prepared and error
 * listener. setUrl sets the source and raises the dialog; onPrepared dismisses it and starts
 * playback, while onError shows a toast and finishes the activity.
 */
package com.torbera.NY511.ui.views;

import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;

public class PyxisVideoView extends VideoView
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private BaseActivity activity;
	
	public PyxisVideoView(BaseActivity activity) {
		super(activity);
		this.activity = activity;
		this.setUpVideoView();
	}
	
	public void setUpVideoView() {
		MediaController mediaController = new MediaController(activity);
		mediaController.setAnchorView(this);
		this.setMediaController(mediaController);
		this.setOnPreparedListener(this);
		this.setOnErrorListener(this);
	}
	
	public void setUrl(String url, String msg) {
		this.setVideoPath(url);
		// A null or empty message falls back to the loading string resource.
		if (msg == null || msg.equals("")) {
			msg = activity.getString(R.string.video_view_loading);
		}
		this.activity.showProgressDialog(msg, true);
	}
	
	// Implements MediaPlayer.OnPreparedListener //////////////////////////
	@Override
	public void onPrepared(MediaPlayer mp) {
		this.activity.dismissProgressDialog();
		this.start();
	}
	///////////////////////////////////////////////////////////////////////

	// Implements MediaPlayer.OnErrorListener /////////////////////////////
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.activity.showToast(this.activity.getString(android.R.string.VideoView_error_text_unknown));
		this.activity.finish();
		// Returning true marks the error as handled, so the player does not go on to call a
		// completion listener.
		return true;
	}
	///////////////////////////////////////////////////////////////////////
	
}
