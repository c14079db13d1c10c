/*
 * Shows an interstitial ad through the dialog flow of DialogAdController. It uses its own view
 * factory, a layout calculator sized from interstitial resources, and a theme chosen by the SDK's
 * status bar setting.
 */
package cn.m4399.ad.control.display;

import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.layout.InterstitialViewFactory;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.layout.InterstitialLayoutCalculator;

public class InterstitialAdController extends DialogAdController {
    @Override
    protected int getThemeResId() {
        return SdkManager.getInstance().isShowStatusBar()
                ? ResourceIds.styleId("m4399ad.Canvas.WithTitleBar")
                : ResourceIds.styleId("m4399ad.Canvas.NoTitleBar");
    }

    @Override
    protected AdLayoutCalculator createLayoutCalculator() {
        // The calculator receives resource ids: two dimension ids for the ad's size and two
        // integer ids for its spec size.
        return new InterstitialLayoutCalculator(ResourceIds.dimenId("m4399ad_interstitial_ad_width"),
                ResourceIds.dimenId("m4399ad_interstitial_ad_height"),
                ResourceIds.integerId("m4399ad_interstitial_ad_spec_width"),
                ResourceIds.integerId("m4399ad_interstitial_ad_spec_height"));
    }

    @Override
    protected ViewFactory createViewFactory() {
        return new InterstitialViewFactory();
    }
}
