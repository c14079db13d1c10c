/*
 * Maps each banner placement to the ad type it requests; a Bottom banner sends 2, seen as "banner
 * 2" in DisplayAdsTest.
 */
package cn.m4399.ad.api;

/**
 * Where a banner shows; its value is the ad type that the banner requests.
 */
public enum BannerPosition {
    Top(1),
    Bottom(2);

    private final int value;

    BannerPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
