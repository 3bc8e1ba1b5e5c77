/*
 * Builds its only view in code: a screen-filling VideoView with a MediaController anchored to it,
 * and playback starts at once. allowsLandscape lets this screen rotate.
 */
package com.belrazo.binder.ui.player;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import app.page.BaseActivity;

/**
 * Plays the audio or video at the intent's data uri, with the platform's media controls.
 */
public class PlayerActivity extends BaseActivity {

    @Override
    protected boolean allowsLandscape() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without a data uri there is nothing to play, so the activity closes before any view is
        // set.
        if (uri == null) {
            finish();
            return;
        }
        VideoView videoView = new VideoView(this);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        setContentView(videoView);
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
