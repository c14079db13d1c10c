/*
 * Behaves exactly as BannerLayoutCalculator; the caller passes the interstitial's four resource
 * ids instead of the banner's.
 */
package cn.m4399.ad.view.layout;

/**
 * Sized like a banner, from the interstitial's own resources.
 */
public class InterstitialLayoutCalculator extends BannerLayoutCalculator {
    public InterstitialLayoutCalculator(int widthDimenId, int heightDimenId,
                                        int specWidthIntegerId, int specHeightIntegerId) {
        super(widthDimenId, heightDimenId, specWidthIntegerId, specHeightIntegerId);
    }
}
