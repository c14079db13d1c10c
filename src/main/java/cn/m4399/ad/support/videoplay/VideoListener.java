package cn.m4399.ad.support.videoplay;

/**
 * Registration and dispatch of VideoEvent callbacks for a video component.
 */
public interface VideoListener {

    void addListener(VideoEvent e);

    void removeListener(VideoEvent e);

    void notifyListener(VideoEvent s);
}
