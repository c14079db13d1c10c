/*
 * Forwards every AdPrototype call to an AdControl that a subclass constructor assigns to delegate;
 * any call made before that assignment throws NullPointerException.
 */
package cn.m4399.ad.base;

import android.app.Activity;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.control.AdControl;

public abstract class DelegatingAd implements AdPrototype {
    /**
     * Set once by subclasses such as the interstitial and canvas ads.
     */
    protected AdControl delegate;

    @Override
    public final void setAdUnitId(String adUnitId) {
        delegate.setAdUnitId(adUnitId);
    }

    @Override
    public void setCloseMode(AdCloseMode closeMode) {
        delegate.setCloseMode(closeMode);
    }

    @Override
    public void loadAd(AdRequest request, AdListener listener) {
        delegate.loadAd(request, listener);
    }

    @Override
    public final void show(Activity activity) {
        delegate.show(activity);
    }

    @Override
    public final void hide() {
        // Unlike the Activity-based ads, hide here closes the ad through the controller and
        // declares no checked exception.
        delegate.hide();
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @Override
    public final boolean isLoaded() {
        return delegate.isLoaded();
    }

    @Override
    public final boolean isLoading() {
        return delegate.isLoading();
    }
}
