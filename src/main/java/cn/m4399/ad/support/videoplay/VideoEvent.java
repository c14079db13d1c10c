package cn.m4399.ad.support.videoplay;

/**
 * Marker type passed through VideoListener. It declares no methods.
 */
public interface VideoEvent {
}
