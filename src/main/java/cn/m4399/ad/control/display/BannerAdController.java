/*
 * Drives a banner ad shown inside a BannerAdView. A loaded material is inflated with banner-sized
 * layout rules and added as the view's child; show fades the banner in, and hide or destroy fade
 * it out. Whether the banner counts as on screen is read only from the view's visibility, which
 * show, hide, destroy and a reload all change. In auto-close modes, show schedules destroy on the
 * view after the mode's delay. Destroy removes the children only when its fade ends and no newer
 * material has been loaded by then.
 */
package cn.m4399.ad.control.display;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.AdControl;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.control.layout.BannerViewFactory;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.BannerAdView;
import cn.m4399.ad.view.layout.BannerLayoutCalculator;

public class BannerAdController extends AdControl {

    private BannerAdView bannerView;


    public BannerAdController(BannerAdView bannerView) {
        this.bannerView = bannerView;

        // Default close mode of banner ad.
        this.closeMode = AdCloseMode.Manual;
    }

    @Override
    public void onMaterialLoaded(AdMaterial material) {
        View adView = material.inflate(this, createViewFactory(), createLayoutCalculator(), closeMode);

        // An old ad still here means that the fade-out of the destroy() before this load has not
        // ended. Its work is done now, and its end leaves the loaded banner alone.
        if (bannerView.getChildCount() > 0) {
            bannerView.setVisibility(View.INVISIBLE);
            bannerView.removeAllViews();
        }
        bannerView.addView(adView);
        super.onMaterialLoaded(material);
    }

    @Override
    public void destroy() {
        // The fade-out starts now, but the children are removed only when the animation ends,
        // unless a later load has ended it first. super.destroy() runs at once and does not wait
        // for the fade.
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        bannerView.startAnimation(fadeOutAnim);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLoaded()) {
                    return;
                }
                bannerView.setVisibility(View.INVISIBLE);
                bannerView.removeAllViews();
                SdkLog.logError("banner ad is destroyed");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        super.destroy();
    }

    @Override
    protected AdLayoutCalculator createLayoutCalculator() {
        // Passes resource ids, not resolved values: two dimension ids for the banner size and two
        // integer ids for its spec size.
        return new BannerLayoutCalculator(ResourceIds.dimenId("m4399ad_banner_ad_width"),
                ResourceIds.dimenId("m4399ad_banner_ad_height"),
                ResourceIds.integerId("m4399ad_banner_ad_spec_width"),
                ResourceIds.integerId("m4399ad_banner_ad_spec_height"));
    }

    @Override
    protected ViewFactory createViewFactory() {
        return new BannerViewFactory();
    }

    @Override
    public void show(Activity activity) {
        // Here isFullScreen means the banner view is visible. A second show on a visible banner
        // therefore does nothing: no second fade-in and no second auto-close timer.
        if (!isFullScreen()) {
            super.show(activity);
            bannerView.setVisibility(View.VISIBLE);

            Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            bannerView.startAnimation(fadeInAnim);
            // The delay is converted from seconds to milliseconds, so 5 seconds posts destroy 5000
            // ms later. It is posted on the banner view, so it runs on the UI thread.
            if (closeMode.isAutoClosable()) {
                bannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                }, closeMode.getDelaySeconds() * 1000);
            }
        }
    }

    @Override
    public void hide() {
        // Unlike destroy, hide keeps the children, so a later show can fade the same banner back
        // in.
        if (isFullScreen()) {
            bannerView.setVisibility(View.INVISIBLE);
            Animation fadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            bannerView.startAnimation(fadeOutAnim);
            super.hide();
        }
    }

    @Override
    protected boolean isFullScreen() {
        // A null view counts as not shown.
        return null != bannerView && bannerView.getVisibility() == View.VISIBLE;
    }
}
