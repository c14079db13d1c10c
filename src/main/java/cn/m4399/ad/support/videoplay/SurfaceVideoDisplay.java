package cn.m4399.ad.support.videoplay;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Wraps an existing SurfaceView. The listener methods do nothing, so events are never stored or
 * delivered.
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
    public void addListener(VideoEvent e) {

    }

    @Override
    public void removeListener(VideoEvent e) {

    }

    @Override
    public void notifyListener(VideoEvent s) {

    }
}
