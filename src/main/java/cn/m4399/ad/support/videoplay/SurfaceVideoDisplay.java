/*
 * Adapts a caller-supplied SurfaceView to VideoDisplay so a player can place the view and draw
 * into its SurfaceHolder, which getHolder fetches from the view on each call rather than caching.
 */
package cn.m4399.ad.support.videoplay;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Wraps an existing SurfaceView. Its playback callbacks do nothing.
 */
public class SurfaceVideoDisplay implements VideoDisplay {
    private SurfaceView surfaceView;

    public SurfaceVideoDisplay(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    @Override
    public void onPlaybackStarted(VideoEvent e) {

    }

    @Override
    public void onPlaybackPaused(VideoEvent e) {

    }

    @Override
    public void onPlaybackCompleted(VideoEvent e) {

    }
}
