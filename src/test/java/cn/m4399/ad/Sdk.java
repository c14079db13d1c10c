/*
 * Provides shared helpers for the tests. start brings up one AdServer for the whole JVM and
 * initialises MobileAds again on every call. await and idle move Robolectric's main looper clock
 * forward. load runs the SDK's AdLoader directly, with no ad object. registerVideo tells
 * Robolectric's media shadows what a served video contains. Tests must call start before load or
 * anything that builds a request, and they use the static server field for registrations, request
 * logs and tracker hits.
 */
package cn.m4399.ad;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.model.AdLoader;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.stubs.AdServer;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.layout.BannerLayoutCalculator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the ad server stand-in once per JVM and initialises the SDK for each test, as an app does.
 */
final class Sdk {
    static AdServer server;

    static Application start() throws IOException {
        if (server == null) {
            // The server is started only on the first call and never stopped here, so its logs
            // build up across tests; tests therefore read the newest entries or compare against
            // counts taken beforehand.
            server = AdServer.start(0);
        }
        Application application = RuntimeEnvironment.getApplication();
        // This runs again on every start, which lets SdkServicesTest repeat startup work such as
        // the crash upload and the device id lookup.
        MobileAds.initialize(application, new MobileAds.Settings.Builder().setAppId("app-1").build());
        return application;
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    static void await(BooleanSupplier condition) {
        await(condition, Duration.ofMillis(10));
    }

    /** Runs the main looper, its clock going on by the given step, until the condition holds. */
    static void await(BooleanSupplier condition, Duration step) {
        // A 10 s wall-clock limit, separate from the looper's fake clock, turns a hang into a test
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the fake clock forward by step and runs any delayed main-thread work
            // that falls due; the real 10 ms sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given seconds pass on the main looper. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Loads the unit's material through the SDK's own AdLoader. */
    @SuppressWarnings("unchecked")
    static Result<AdMaterial> load(String unit, AdLayoutCalculator calculator, int pos) {
        // A one-element array lets the lambda store the result; await then loops until it is set,
        // so a load that never calls back times out after 10 s.
        final Result<AdMaterial>[] result = new Result[1];
        new AdLoader().loadAd(new AdRequest.Builder().build().transform(unit, calculator, pos),
                r -> result[0] = r);
        await(() -> result[0] != null);
        return result[0];
    }

    static AdLayoutCalculator banner() {
        // Uses the SDK's own banner dimension and spec resources, so sizes match what the library
        // defines.
        return new BannerLayoutCalculator(ResourceIds.dimenId("m4399ad_banner_ad_width"),
                ResourceIds.dimenId("m4399ad_banner_ad_height"),
                ResourceIds.integerId("m4399ad_banner_ad_spec_width"),
                ResourceIds.integerId("m4399ad_banner_ad_spec_height"));
    }

    /** What the device decodes from the stand-in video: 3 s of 640x360. */
    static void registerVideo(String unit) {
        String url = AdServer.HOST + "/video/" + unit + ".mp4";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // The player gets the same 3000 ms with no preparation delay, so playback ends 3 s of
        // looper time after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
}
