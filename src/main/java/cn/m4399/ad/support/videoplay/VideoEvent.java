package cn.m4399.ad.support.videoplay;

/**
 * Marker type of what a VideoListener hears about. It declares no methods.
 */
public interface VideoEvent {
}
