package cn.m4399.ad.support.videoplay;

/**
 * Hears a video's playback start, pause and completion.
 */
public interface VideoListener {

    void onPlaybackStarted(VideoEvent e);

    void onPlaybackPaused(VideoEvent e);

    void onPlaybackCompleted(VideoEvent e);
}
