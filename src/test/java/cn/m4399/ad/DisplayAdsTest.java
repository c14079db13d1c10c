/*
 * Drives the public MobileAds ad types through load, show, click and close on Robolectric, against
 * the local AdServer. The types are banner, interstitial, and canvas with and without a bottom
 * sheet. setUp registers units with different action types: 2 for banner and dialog, 3 for geo, 4
 * for dial and 6 for apk. The click test maps these to a geo view, a dial and an APK download. One
 * Events listener per test collects callback names in order in seen. Time moves through Sdk.idle,
 * and frames are held by pausing Robolectric's choreographer, so countdowns and fade-outs can be
 * checked at chosen moments.
 */
package cn.m4399.ad;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.BannerPosition;
import cn.m4399.ad.api.BottomSheet;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.base.DelegatingAd;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.stubs.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static cn.m4399.ad.support.ResourceIds.viewId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayAdsTest {
    private Application application;
    private Activity activity;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        application = Sdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.server.image("banner", 2).image("dialog", 2).image("geo", 3).image("dial", 4).image("apk", 6);
    }

    private static void touch(View view, int action) {
        // One event at x 10, y 20, with down time and event time both zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0));
    }

    /**
     * The unit id must be set before loadAd. The wait ends when loading stops, whether the load
     * succeeded or failed.
     */
    private void load(DelegatingAd ad, String unit) {
        ad.setAdUnitId(unit);
        ad.loadAd(new AdRequest.Builder().build(), events);
        Sdk.await(() -> !ad.isLoading());
    }

    @Test
    public void bannerLoadsShowsReportsClicksAndCloses() {
        MobileAds.BannerAd banner = new MobileAds.BannerAd(application);
        banner.setAdUnitId("banner");
        banner.setAdPosition(BannerPosition.Bottom);
        banner.loadAd(new AdRequest.Builder().build(), events);
        Sdk.await(banner::isLoaded);
        // Each request is recorded as "unit pos"; a Bottom banner sends position 2.
        assertEquals("banner 2", Sdk.server.requests.get(Sdk.server.requests.size() - 1));
        View content = banner.findViewById(viewId("m4399ad_id_view_ad_content"));
        assertEquals(640, ((BitmapDrawable) ((ImageView) content).getDrawable()).getBitmap().getWidth());
        // The layout width is an int and the dimension a float, so they are compared within one
        // pixel.
        assertEquals(application.getResources().getDimension(cn.m4399.ad.R.dimen.m4399ad_banner_ad_width),
                content.getLayoutParams().width, 1);

        // Showing makes the banner visible and fires its impression tracker once.
        banner.show(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Sdk.await(() -> Sdk.server.hits("imp/banner") == 1);

        // A click needs both the down and the up event on the content.
        touch(content, MotionEvent.ACTION_DOWN);
        touch(content, MotionEvent.ACTION_UP);
        Sdk.await(() -> Sdk.server.hits("click/banner") == 1);
        // Action type 2 opens the landing URL with ACTION_VIEW.
        Intent view = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AdServer.HOST + "/landing/banner", view.getDataString());

        View close = banner.findViewById(viewId("m4399ad_id_view_close_ad"));
        touch(close, MotionEvent.ACTION_DOWN);
        touch(close, MotionEvent.ACTION_UP);
        // A second up on the close view adds no second "closed" to the recorded events.
        touch(close, MotionEvent.ACTION_UP);
        assertEquals(Arrays.asList("loaded", "impressed", "clicked", "closed"), events.seen);
        // Closing clears the loaded state.
        assertFalse(banner.isLoaded());
    }

    @Test
    public void bannerReloadedWhileShowingKeepsTheAdThatArrivesBeforeTheFadeOutEnds() {
        MobileAds.BannerAd banner = new MobileAds.BannerAd(application);
        banner.setAdUnitId("banner");
        banner.loadAd(new AdRequest.Builder().build(), events);
        Sdk.await(banner::isLoaded);
        banner.show(activity);

        // The clock stays, frames too, while the stand-in answers, until the image batch is due.
        ShadowChoreographer.setPaused(true);
        // This reloads while the first ad is still showing.
        banner.loadAd(new AdRequest.Builder().build(), events);
        // Getting the new image is due 100 ms from now. The wait ends once the main looper holds a
        // task at or after that time, so the next step can deliver it.
        Duration batch = Duration.ofMillis(SystemClock.uptimeMillis() + 100);
        Sdk.await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().compareTo(batch) >= 0,
                Duration.ZERO);
        // Running those 100 ms delivers the new ad while frames are held, so the old ad's fade-out
        // has not ended yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new ad counts as loaded even though the old one is still fading.
        assertTrue(banner.isLoaded());
        // Frames go on again, and the fade-out ends.
        ShadowChoreographer.setPaused(false);
        Sdk.idle(1);
        // After the fade-out, only one ad view remains, so the new ad was not removed along with
        // the old one.
        assertEquals(1, banner.getChildCount());
        banner.show(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The replaced ad reports closed, and the new one then reports loaded and, once shown,
        // impressed.
        assertEquals(Arrays.asList("loaded", "impressed", "closed", "loaded", "impressed"), events.seen);
    }

    @Test
    public void interstitialCountsDownAndClosesByItself() {
        MobileAds.InterstitialAd ad = new MobileAds.InterstitialAd();
        load(ad, "dialog");
        // An interstitial requests position 0.
        assertEquals("dialog 0", Sdk.server.requests.get(Sdk.server.requests.size() - 1));

        ad.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView countdown = dialog.findViewById(viewId("m4399ad_id_view_close_ad"));
        // The countdown starts at 5, reads 3 after two seconds, and the dialog is gone once five
        // more have passed.
        assertEquals("Close in 5 s", countdown.getText().toString());
        Sdk.idle(2);
        assertEquals("Close in 3 s", countdown.getText().toString());
        Sdk.idle(5);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("loaded", "impressed", "closed"), events.seen);
    }

    @Test
    public void canvasWithManualCloseShowsTheCloseButtonAndRefusesAFinishedActivity() {
        MobileAds.CanvasAd ad = new MobileAds.CanvasAd();
        // In Manual mode the ad waits for the user instead of counting down.
        ad.setCloseMode(AdCloseMode.Manual);
        load(ad, "dialog");
        // A canvas requests position 7.
        assertEquals("dialog 7", Sdk.server.requests.get(Sdk.server.requests.size() - 1));

        ad.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View close = dialog.findViewById(viewId("m4399ad_id_view_close_ad"));
        // In Manual mode the close view is an ImageButton rather than countdown text.
        assertTrue(close instanceof ImageButton);
        // Seventy seconds pass and the dialog still shows, so nothing closes it on a timer.
        Sdk.idle(70);
        assertTrue(dialog.isShowing());
        // An up event alone on the close button closes the dialog.
        touch(close, MotionEvent.ACTION_UP);
        assertFalse(dialog.isShowing());

        load(ad, "dialog");
        // After a fresh load, showing in a finished activity reports a failure instead of opening
        // a dialog.
        activity.finish();
        ad.show(activity);
        assertEquals(Arrays.asList("loaded", "impressed", "closed", "loaded",
                "failed: The activity to show the ad in is unavailable"), events.seen);
    }

    @Test
    public void bottomSheetBindsItsBrandAndTextsAndCountsDownToSkip() {
        // A bottom sheet without a brand drawable fails at load time, before anything is shown.
        MobileAds.CanvasAd missing = new MobileAds.CanvasAd(new BottomSheet.Builder().build());
        load(missing, "dialog");
        assertEquals(Collections.singletonList("failed: The bottom sheet has no brand drawable"), events.seen);
        events.seen.clear();

        MobileAds.CanvasAd ad = new MobileAds.CanvasAd(new BottomSheet.Builder()
                .setBrandDrawable(new ColorDrawable(0xFF3366CC))
                .setPrimaryText("A primary text over fifteen")
                .setSecondaryText("A secondary text longer than twenty").build());
        load(ad, "dialog");
        ad.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The primary text is cut to 15 characters and the secondary to 20. For example, "A
        // primary text over fifteen" becomes "A primary text ", whose fifteenth character is the
        // space.
        assertEquals("A primary text ", ((TextView) dialog.findViewById(
                viewId("m4399ad_id_sub_canvas_primary_text"))).getText().toString());
        assertEquals("A secondary text lon", ((TextView) dialog.findViewById(
                viewId("m4399ad_id_sub_canvas_secondary_text"))).getText().toString());
        TextView skip = dialog.findViewById(viewId("m4399ad_id_view_close_ad"));
        // The skip countdown starts at 5, and after seven seconds the dialog has closed by itself.
        assertEquals("Skip in 5 s", skip.getText().toString());
        Sdk.idle(7);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("loaded", "impressed", "closed"), events.seen);
    }

    /**
     * Manual close keeps the dialog up while the content receives the down and up of a click.
     */
    private void click(String unit) {
        MobileAds.InterstitialAd ad = new MobileAds.InterstitialAd();
        ad.setCloseMode(AdCloseMode.Manual);
        load(ad, unit);
        ad.show(activity);
        View content = ShadowDialog.getLatestDialog().findViewById(viewId("m4399ad_id_view_ad_content"));
        touch(content, MotionEvent.ACTION_DOWN);
        touch(content, MotionEvent.ACTION_UP);
    }

    @Test
    public void clickActionsOpenTheirIntentsOrDownloadAndInstall() throws Exception {
        // Action type 3 opens a geo URI with ACTION_VIEW, and type 4 opens a tel URI with
        // ACTION_DIAL.
        click("geo");
        Intent geo = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo", geo.getData().getScheme());
        click("dial");
        Intent dial = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());

        // Action type 6 downloads the APK, hitting the start and complete trackers once each. It
        // then starts an install intent for the APK type through a content URI under download/.
        click("apk");
        Sdk.await(() -> Sdk.server.hits("download-complete/apk") == 1);
        assertEquals(1, Sdk.server.hits("download-start/apk"));
        Sdk.await(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The trailing file name varies, so it is cut off before comparing.
        assertEquals("content://cn.m4399.ad.FileProvider/download/", install.getDataString().replaceAll("[^/]+$", ""));

        // The package-added broadcast leads to the install-complete tracker, saved earlier for
        // that package.
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adapp")));
        Sdk.await(() -> Sdk.server.hits("install-complete/apk") == 1);

        // Resuming half a file from a server that ignores Range: the whole file comes anew.
        File apk = new File(SdkManager.getInstance().getDownloadDir()).listFiles()[0];
        // The file is cut to half its size, and the server is set to ignore Range.
        long size = apk.length();
        Files.write(apk.toPath(), Arrays.copyOf(Files.readAllBytes(apk.toPath()), (int) size / 2));
        Sdk.server.ranges = false;
        // Clicking again resumes the download from the half file.
        click("apk");
        Sdk.await(() -> Sdk.server.hits("download-complete/apk") == 2);
        // The file is whole again at its original size, so the full response replaced the partial
        // bytes rather than being appended to them.
        assertEquals(size, apk.length());
    }
}
