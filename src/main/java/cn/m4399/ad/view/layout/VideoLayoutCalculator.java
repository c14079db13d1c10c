package cn.m4399.ad.view.layout;

/**
 * A video plays on the same full screen as a canvas ad.
 */
public class VideoLayoutCalculator extends CanvasLayoutCalculator {
}
