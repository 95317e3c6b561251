package com.dradato.utils;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dradato.baselibrary.R;

/**
 * Plays a video a link names (a book file from file://...?playVideo, or an http(s) .mp4 link),
 * started by CustomWebClient with the path or URL as "videopath" in "BundleExtra". The video plays
 * in a window with the standard media controls and the window closes when it ends.
 */
public class VideoDialog extends Activity {

    private static final String TAG = "VideoDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        // The starting intent must carry the "BundleExtra" bundle, or this line throws.
        final String videoPath = bundle.getString("videopath");

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        // Full width, wrapped height and centred, so the picture keeps its proportions on the
        // black background.
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.Loge(TAG, "cannot play " + videoPath + ": " + what + "/" + extra);
                Utils.showToast(VideoDialog.this, getString(R.string.str_some_error_occurred_msg));
                finish();
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own and the completion listener does not also run.
                return true;
            }
        });
        videoView.setVideoPath(videoPath);
        // This is called before the player is prepared; VideoView keeps the request and starts
        // playback once preparing ends.
        videoView.start();
    }
}
