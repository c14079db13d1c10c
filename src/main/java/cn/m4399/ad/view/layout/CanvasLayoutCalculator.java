/*
 * Sizes the ad from the display metrics, so the requested ad size equals the container in whole
 * pixels.
 */
package cn.m4399.ad.view.layout;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.view.AdLayoutCalculator;

/**
 * A full-screen ad: the screen, less the status bar when the settings show it.
 */
public class CanvasLayoutCalculator extends AdLayoutCalculator {
    @Override
    public float getContainerWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected float getContainerHeight() {
        float height = getResources().getDisplayMetrics().heightPixels;
        // For example, a height of 1920 with a 60-pixel status bar gives 1860 while the bar shows,
        // and 1920 otherwise.
        return SdkManager.getInstance().isShowStatusBar() ? height - getStatusBarHeight() : height;
    }

    @Override
    public int getAdWidth() {
        // The cast drops any fractional pixel.
        return (int) getContainerWidth();
    }

    @Override
    public int getAdHeight() {
        return (int) getContainerHeight();
    }
}
