/*
 * Collects each ad callback as a string in arrival order, so a test can compare the whole sequence
 * with a list or check one event with has. The copy-on-write list lets a test read it while
 * callbacks are still being added.
 */
package cn.m4399.ad;

import cn.m4399.ad.api.RewardedVideoAdListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each callback an ad makes, in order, as an app's listener would see them. */
class Events extends RewardedVideoAdListener {
    final List<String> seen = new CopyOnWriteArrayList<>();

    boolean has(String event) {
        return seen.contains(event);
    }

    @Override
    public void onAdLoaded() {
        seen.add("loaded");
    }

    @Override
    public void onAdLoadFailed(String message) {
        // The failure text is kept in the entry, so a test can match it exactly, e.g. "failed: The
        // ad unit id is empty".
        seen.add("failed: " + message);
    }

    @Override
    public void onAdClicked() {
        seen.add("clicked");
    }

    @Override
    public void onAdImpressed() {
        seen.add("impressed");
    }

    @Override
    public void onAdClosed() {
        seen.add("closed");
    }

    @Override
    public void onVideoPlayStart() {
        seen.add("play start");
    }

    @Override
    public void onVideoPlayCompleted() {
        seen.add("play completed");
    }

    @Override
    public void showReward(double reward) {
        // The reward is a double, so a reward of 10.5 is recorded as "reward 10.5".
        seen.add("reward " + reward);
    }
}
