/*
 * The activity reads the file path from its intent, builds a one-row layout in code, then creates
 * a MediaPlayer, prepares the file synchronously and starts it at once. The player is shared by
 * both button handlers and the completion listener, and it is released in onDestroy. If setup or
 * start throws, the error is logged, a toast is shown and the activity finishes.
 */
package com.dradato.customviews;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradato.baselibrary.R;
import com.dradato.utils.Utils;

import java.io.File;

/**
 * Plays an audio file a book's web content links to (file://...?playAudio, started by
 * CustomWebClient with the file's path in "audioFileName"), in a small window with a play/pause
 * and a stop button. The window closes when the audio ends or is stopped.
 */
public class PAudioPlayer extends Activity {

    private static final String TAG = "PAudioPlayer";

    private MediaPlayer mediaPlayer;
    private ImageButton btnPlayPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String audioFileName = getIntent().getStringExtra("audioFileName");
        // The view is built before the player exists. Its handlers read mediaPlayer only when
        // clicked, by which time it is assigned.
        setContentView(createPlayerView(audioFileName));

        mediaPlayer = new MediaPlayer();
        // The completion listener is set before start so that the natural end of the audio
        // finishes the activity.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // prepare() blocks the main thread until the file is loaded. Any exception, such as a
        // missing file, leads to finish(), and onDestroy still releases the player.
        try {
            mediaPlayer.setDataSource(audioFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Until this call the play/pause button has no image; playback has just started, so it
            // shows the pause icon.
            showPlayState();
        } catch (Exception e) {
            Utils.Loge(TAG, "cannot play " + audioFileName + ": " + e.getMessage());
            Utils.showToast(this, getString(R.string.str_some_error_occurred_msg));
            finish();
        }
    }

    private View createPlayerView(String audioFileName) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setSingleLine(true);
        // A null path shows an empty name; otherwise only the last path segment appears.
        tvName.setText(audioFileName == null ? "" : new File(audioFileName).getName());
        // These are raw pixels, not dp, so the gap looks smaller on denser screens.
        tvName.setPadding(16, 0, 16, 0);
        // Width 0 with weight 1 lets the name take the space the two buttons leave over.
        layout.addView(tvName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        btnPlayPause = new ImageButton(this);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                // The icon is read back from isPlaying after the toggle, not assumed from the
                // branch taken.
                showPlayState();
            }
        });
        layout.addView(btnPlayPause);

        ImageButton btnStop = new ImageButton(this);
        btnStop.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.stop();
                finish();
            }
        });
        layout.addView(btnStop);
        return layout;
    }

    private void showPlayState() {
        btnPlayPause.setImageResource(mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released once and the field is cleared, so no reference to a released
        // player remains.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
