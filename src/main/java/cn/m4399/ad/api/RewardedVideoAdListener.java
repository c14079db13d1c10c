/*
 * Adds playback start, playback completion and a server-given reward to the general ad callbacks,
 * each a no-op until overridden.
 */
package cn.m4399.ad.api;

/**
 * Listener of {@link MobileAds.RewardedVideoAd}, with the video's own callbacks.
 */
public class RewardedVideoAdListener extends AdListener {
    public void onVideoPlayStart() {
    }

    public void onVideoPlayCompleted() {
    }

    /**
     * @param reward the reward that the server gives for watching the video.
     */
    public void showReward(double reward) {
    }
}
