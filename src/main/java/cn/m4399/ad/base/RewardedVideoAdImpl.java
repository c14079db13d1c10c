/*
 * Narrows AdImpl to rewarded video: it accepts only video close modes and rewarded-video
 * listeners, and after a successful load also tells the listener the material's reward.
 */
package cn.m4399.ad.base;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.RewardedVideoAdListener;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.model.material.VideoMaterial;

public abstract class RewardedVideoAdImpl extends AdImpl {
    @Override
    public void setCloseMode(AdCloseMode closeMode) {
        // null passes this check and is stored as is; any other type throws before the mode
        // changes.
        if (closeMode != null && !(closeMode instanceof AdCloseMode.VideoCloseMode)) {
            throw new IllegalArgumentException("Only AdCloseMode.VideoCloseMode acceptable for Rewarded video here");
        }
        super.setCloseMode(closeMode);
    }

    @Override
    public void loadAd(AdRequest request, AdListener listener) {
        if (listener != null && !(listener instanceof RewardedVideoAdListener)) {
            throw new IllegalArgumentException("Only RewardedVideoAdListener acceptable for Rewarded video here");
        }
        super.loadAd(request, listener);
    }

    @Override
    protected void onMaterialLoaded(AdListener listener, AdMaterial material) {
        // The base call fires onAdLoaded first, so the reward arrives afterwards; the material
        // cast throws ClassCastException if the loaded material is not a VideoMaterial.
        super.onMaterialLoaded(listener, material);
        if (listener != null) {
            ((RewardedVideoAdListener) listener).showReward(((VideoMaterial) material).getReward());
        }
    }
}
