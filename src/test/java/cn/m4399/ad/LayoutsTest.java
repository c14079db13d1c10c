/*
 * Checks that each view factory inflates a usable ad view from material fetched through the SDK's
 * own loader, and that a banner declared in layout XML reads its unit and position from
 * attributes. setUp initialises the SDK and registers materials on the shared AdServer before any
 * load. Image materials come from Sdk.load with a layout calculator and then go to a factory
 * together with a touch listener and a close mode. The tests find child views by resource name
 * through viewId.
 */
package cn.m4399.ad;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.BottomSheet;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.control.layout.BannerViewFactory;
import cn.m4399.ad.control.layout.CanvasViewFactory;
import cn.m4399.ad.control.layout.InterstitialViewFactory;
import cn.m4399.ad.control.layout.SubCanvasViewFactory;
import cn.m4399.ad.control.layout.VideoAdViewFactory;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.view.AdImageView;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.layout.BottomSheetLayoutCalculator;
import cn.m4399.ad.view.layout.CanvasLayoutCalculator;
import cn.m4399.ad.view.layout.VideoLayoutCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.m4399.ad.support.ResourceIds.viewId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = Sdk.start();
        // This runs in every setUp, but Sdk keeps one server across tests, so these registrations
        // repeat on the same instance.
        Sdk.server.image("wide", 2).image("tall", 2).video("clip", 2);
    }

    private static ImageMaterial image(String unit, AdLayoutCalculator calculator) {
        // The cast assumes the unit served an image; a unit that serves video would fail here with
        // ClassCastException.
        return (ImageMaterial) Sdk.load(unit, calculator, 0).getData();
    }

    private static View content(View ad) {
        // Every factory must put the material in an AdImageView under this id with its drawable
        // already set, so the image has to be in place as soon as the factory returns.
        AdImageView content = ad.findViewById(viewId("m4399ad_id_view_ad_content"));
        assertNotNull(content.getDrawable());
        return content;
    }

    @Test
    public void imageAdsInflateTheirContentThroughTheirFactories() {
        View.OnTouchListener touch = (v, e) -> true;
        ImageMaterial banner = image("wide", Sdk.banner());
        // The content width must equal the materialWidth that the same calculator computes for the
        // same material, which ties the factory's sizing to calculateImageRect.
        View bannerView = new BannerViewFactory().createImageView(touch, banner, Sdk.banner(), AdCloseMode.Manual);
        assertEquals(Sdk.banner().calculateImageRect(banner).materialWidth,
                content(bannerView).getLayoutParams().width);
        assertNotNull(bannerView.findViewById(viewId("m4399ad_id_view_close_ad")));

        AdLayoutCalculator canvas = new CanvasLayoutCalculator();
        ImageMaterial full = image("wide", canvas);
        // InterstitialViewFactory is held to the CanvasViewFactory rules: a DelayedAuto close mode
        // gives a TextView close control, and Manual gives an ImageButton.
        for (CanvasViewFactory factory : new CanvasViewFactory[]{new CanvasViewFactory(), new InterstitialViewFactory()}) {
            View auto = factory.createImageView(touch, full, canvas, new AdCloseMode.DelayedAuto());
            content(auto);
            assertTrue(auto.findViewById(viewId("m4399ad_id_view_close_ad")) instanceof TextView);
            View manual = factory.createImageView(touch, full, canvas, AdCloseMode.Manual);
            assertTrue(manual.findViewById(viewId("m4399ad_id_view_close_ad")) instanceof ImageButton);
        }

        // 0xFF0000FF is opaque blue in ARGB; the check is only that the sheet's brand image view
        // shows the drawable.
        BottomSheet sheet = new BottomSheet.Builder().setBrandDrawable(new ColorDrawable(0xFF0000FF))
                .setPrimaryText("primary").setSecondaryText("secondary").build();
        AdLayoutCalculator sheetLayout = new BottomSheetLayoutCalculator();
        // A material as wide as the sheet fills its width (adaptive), a tall one its height.
        AdLayoutCalculator tall = new CanvasLayoutCalculator() {
            @Override
            public int getAdWidth() {
                return 100;
            }

            @Override
            public int getAdHeight() {
                return 1000;
            }
        };
        for (ImageMaterial material : new ImageMaterial[]{image("wide", sheetLayout), image("tall", tall)}) {
            View sub = new SubCanvasViewFactory(sheet).createImageView(touch, material, sheetLayout, AdCloseMode.Manual);
            content(sub);
            assertNotNull(((ImageView) sub.findViewById(viewId("m4399ad_id_sub_canvas_brand_drawable"))).getDrawable());
            TextView primary = sub.findViewById(viewId("m4399ad_id_sub_canvas_primary_text"));
            assertEquals("primary", primary.getText().toString());
            // The primary text must be visible for both shapes, so neither layout branch may hide
            // it.
            assertEquals(View.VISIBLE, primary.getVisibility());
        }
    }

    @Test
    public void videoAdInflatesItsContentThroughItsFactory() {
        // The metadata must be registered first: an unregistered clip, like "broken" in
        // RewardedVideoTest, fails to load with "Failed to read the video".
        Sdk.registerVideo("clip");
        VideoMaterial video = (VideoMaterial) Sdk.load("clip", new VideoLayoutCalculator(), 7).getData();

        // The click listener does nothing; only the inflated structure is checked.
        View view = new VideoAdViewFactory().createVideoView(v -> { }, video, new VideoLayoutCalculator(), AdCloseMode.Manual);

        assertTrue(view.findViewById(viewId("m4399ad_id_view_ad_content")) instanceof SurfaceView);
        assertTrue(view.findViewById(viewId("m4399ad_id_check_sound_control")) instanceof CheckBox);
        assertNotNull(view.findViewById(viewId("m4399ad_id_btn_start_download")));
        assertNotNull(view.findViewById(viewId("m4399ad_id_tv_ad_label")));
    }

    @Test
    public void bannerAdTakesUnitAndPositionFromItsLayoutAttributes() {
        // The position is written "Top" here and "bottom" below, and both loads succeed, so the
        // attribute is read without regard to case.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUnitId, "wide").addAttribute(R.attr.adPosition, "Top").build();
        MobileAds.BannerAd banner = new MobileAds.BannerAd(application, attributes);

        // A null listener is accepted; completion is found by polling isLoaded instead of waiting
        // for a callback.
        banner.loadAd(new AdRequest.Builder().build(), null);
        Sdk.await(banner::isLoaded);

        // The server's last request entry pairs the unit with a number: "wide 1" for Top here, and
        // "wide 2" for bottom below.
        assertEquals("wide 1", Sdk.server.requests.get(Sdk.server.requests.size() - 1));

        MobileAds.BannerAd lower = new MobileAds.BannerAd(application, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUnitId, "wide").addAttribute(R.attr.adPosition, "bottom").build());
        lower.loadAd(new AdRequest.Builder().build(), null);
        Sdk.await(lower::isLoaded);
        assertEquals("wide 2", Sdk.server.requests.get(Sdk.server.requests.size() - 1));
    }
}
