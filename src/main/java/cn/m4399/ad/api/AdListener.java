/*
 * Defines the callbacks an ad reports to its caller, as a base class whose empty methods are
 * overridden one at a time.
 */
package cn.m4399.ad.api;

/**
 * Callbacks of an ad's life cycle. Every method does nothing by default, so a listener overrides
 * only what it needs.
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdLoadFailed(String message) {
    }

    public void onAdClicked() {
    }

    public void onAdImpressed() {
    }

    public void onAdClosed() {
    }
}
