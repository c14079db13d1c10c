/*
 * Wraps one MediaPlayer and ties it to a display surface and a listener. A caller sets the
 * listener, display and data source, then calls play, which only starts asynchronous preparation;
 * onPrepared then starts playback unless onPause came first. The prepared and paused flags let
 * pause, resume and preparation arrive in any order. onDestroy releases the player for good.
 */
package cn.m4399.ad.support.videoplay;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * Plays one video into a {@link VideoDisplay}. The {@link VideoListener} hears when playback
 * starts, pauses and completes.
 */
public class VideoPlayer implements VideoEvent, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private VideoListener listener;
    /**
     * Set when preparation ends and cleared on destroy; every call that needs a ready player
     * checks it.
     */
    private boolean prepared;
    /**
     * Recorded even before preparation ends, so onPrepared won't start a video that was paused in
     * the meantime.
     */
    private boolean paused;

    public VideoPlayer() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * The video is drawn into the display's holder once its surface exists.
     */
    public void setDisplay(VideoDisplay display) {
        SurfaceHolder holder = display.getHolder();
        holder.addCallback(this);
        // An existing surface gets no surfaceCreated call for a newly added callback, so the
        // player is attached to it here.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            mediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Must be set before playback, since start, onPause and onCompletion call it without a null
     * check.
     */
    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void setDataSource(String url) throws MPlayerException {
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            throw new MPlayerException("Set data source failed: " + url, e);
        }
    }

    /**
     * Prepares the video; it starts once prepared, unless paused meanwhile.
     */
    public void play() throws MPlayerException {
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            throw new MPlayerException("Prepare video failed", e);
        }
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void onPause() {
        paused = true;
        // Before preparation, or when nothing is playing, only the flag changes and no paused
        // callback fires.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            listener.onPlaybackPaused(this);
        }
    }

    public void onResume() {
        paused = false;
        if (prepared && !mediaPlayer.isPlaying()) {
            start();
        }
    }

    /**
     * Shows the last frame again once the video has completed.
     */
    public void resumeAfterCompletion() {
        if (prepared) {
            // Seeking to the duration lands on the last frame.
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    public void onDestroy() {
        // Cleared first so that later pause, resume and seek calls skip the released player.
        prepared = false;
        mediaPlayer.release();
    }

    private void start() {
        mediaPlayer.start();
        listener.onPlaybackStarted(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (!paused) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.onPlaybackCompleted(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detached so the player never draws into a surface that no longer exists.
        mediaPlayer.setDisplay(null);
    }
}
