/*
 * Plays one video in a dialog-style layout and closes when the user taps outside the video's
 * container. onCreate reads the URL and optional forced width and height (given in dp, stored in
 * pixels) from the intent, then hands the URI to the YMVideoView. Once the player is prepared, the
 * listener gives the view either the forced size or the video's own size, which YMVideoView uses
 * when it measures itself. It then seeks to any saved position and starts playback.
 * onSaveInstanceState writes the playback position under "video_position", and the prepared
 * listener reads it back from the Bundle that onCreate received.
 */
package com.prirelix.tablisto.classes.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.prirelix.tablisto.reader.epub.EpubContentProvider;

import unnamed.DimensionUtils;
import unnamed.R;
import unnamed.ManualLauncher;

public class VideoActivity extends AppCompatActivity {

    private YMVideoView videoView;
    private ViewGroup videoContainer;
    /**
     * Stays null unless the intent carries "video_url"; with no URL, onCreate sets up no playback
     * at all.
     */
    private String videoUrl = null;
    /**
     * Pixel sizes converted from the dp extras; 0 means not forced. Both must be above zero before
     * either is used.
     */
    private int forceWidth = 0;
    private int forceHeight = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_video);

        final Intent intent = getIntent();
        if (intent.hasExtra("video_url")) {
            videoUrl = intent.getStringExtra("video_url");
        }
        if (intent.hasExtra("video_force_width")) {
            // The extra is read in dp, and the converted value is cast to int, which truncates any
            // fraction of a pixel.
            forceWidth = (int) DimensionUtils.dpToPixels(
                    this,
                    intent.getIntExtra("video_force_width", 0)
            );
        }
        if (intent.hasExtra("video_force_height")) {
            forceHeight = (int) DimensionUtils.dpToPixels(
                    this,
                    intent.getIntExtra("video_force_height", 0)
            );
        }
        videoContainer = (ViewGroup) findViewById(R.id.MyVideoViewContainer);
        // The view is looked up inside the container, and onTouchEvent also uses that container's
        // screen bounds to decide whether a tap counts as outside.
        videoView = (YMVideoView) videoContainer.findViewById(R.id.MyVideoView);

        // Playback is configured only when a URL was given and EpubContentProvider.authority has
        // been set; otherwise the view stays empty.
        if (videoUrl != null && EpubContentProvider.authority != null) {
            String cleanedVideoUrl = videoUrl;

            videoView.setVideoURI(Uri.parse(cleanedVideoUrl));
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();

            // Sizing happens here because the video's own dimensions are only known once the
            // player is prepared, and start() comes last so the view has been sized before
            // playback begins.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @SuppressLint("NewApi")
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    //layout the video view here
                    if (forceWidth > 0 && forceHeight > 0) {
                        videoView.setVideoDimensions(forceWidth, forceHeight);
                    }
                    else {
                        videoView.setVideoDimensions(
                                mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()
                        );
                    }
                    //restore video playback position
                    if (savedInstanceState != null) {
                        final int videoPlaybackPosition =
                                savedInstanceState.getInt("video_position", 0);
                        if (videoPlaybackPosition > 0) {
                            videoView.seekTo(videoPlaybackPosition);
                        }
                    }

                    videoView.start();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mediaPlayer, final int what,
                        final int extra) {
                    // Returning false reports the error as unhandled, so the platform's default
                    // error handling still runs after the toast.
                    ManualLauncher.showToastText(getApplicationContext(),
                            "Error loading video");
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoView != null) {
            // Position in milliseconds; the prepared listener in onCreate seeks back to it after
            // recreation.
            outState.putInt("video_position", videoView.getCurrentPosition());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the finger-up event is checked, so a single tap finishes the activity once rather
        // than on every move.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //dismiss when tapped outside of video view
            final int[] location = new int[2];
            // Raw event coordinates are screen-relative, so the container is measured on screen as
            // well. Example: a container at (100, 200) sized 400x300 spans x 100..500 and y
            // 200..500, so a tap at raw (50, 250) is outside and closes the activity.
            videoContainer.getLocationOnScreen(location);
            Rect viewRect = new Rect(location[0], location[1],
                    location[0] + videoContainer.getWidth(),
                    location[1] + videoContainer.getHeight());

            if (!viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                finish();
                return true;
            }
        }
        // Taps inside the container, and every action other than ACTION_UP, are left unconsumed.
        return false;
    }
}
