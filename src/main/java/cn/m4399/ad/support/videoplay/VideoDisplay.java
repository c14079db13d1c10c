/*
 * A video listener that also supplies the view and SurfaceHolder to draw into.
 */
package cn.m4399.ad.support.videoplay;

import android.view.SurfaceHolder;
import android.view.View;

public interface VideoDisplay extends VideoListener {

    View getView();

    SurfaceHolder getHolder();

}
