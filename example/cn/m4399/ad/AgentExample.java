/*
 * Runs every ad form the agent offers, one after another on a single activity: splash,
 * interstitial, banner and rewarded video. It works against a local AdServer whose unit names come
 * from system properties. Each step loads through the agent, waits for the ADParam status or a
 * server tracker count to change, then opens the ad. Sdk.idle moves time on so that timed closes
 * and reloads take place. The last lines print what the server received.
 */
package cn.m4399.ad;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.ad.control.activity.VideoPlayActivity;
import cn.m4399.ad.stubs.AdServer;
import cn.m4399.ad.stubs.GameCenterService;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.ADAgents.Ad4399Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the mediation framework's part for Ad4399Agent, under Robolectric as the Android host:
 * {@code mvn -B -q test -Dtest=AgentExample [-Dappid=… -Dsplash=… -Dinterstitial=… -Dbanner=… -Dvideo=…]}.
 * It prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {
    @Test
    public void run() throws Exception {
        // Each unit name has a default, so the run needs no -D options.
        String splash = System.getProperty("splash", "splash-unit");
        String interstitial = System.getProperty("interstitial", "interstitial-unit");
        String banner = System.getProperty("banner", "banner-unit");
        String video = System.getProperty("video", "video-unit");
        // The number after a unit is the action type the server hands back with it; AdLoaderTest
        // checks this for 2.
        Sdk.server = AdServer.start(0).image(splash, 2).image(interstitial, 2).image(banner, 2).video(video, 6);
        Sdk.registerVideo(video);
        new GameCenterService().install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Ad4399Agent agent = new Ad4399Agent();
        agent.init(activity);
        agent.loadAdSource(new ADSourceParam(System.getProperty("appid", "demo-app")));
        // These are whatever permissions init or loadAdSource asked the activity for.
        System.out.println("permissions asked: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        ADParam splashParam = new ADParam(1, splash);
        agent.loadSplash(splashParam);
        // Loading is asynchronous. Opening waits only for the status to leave None, so a failed
        // load is opened too and reports its failure.
        Sdk.await(() -> splashParam.getStatus() != ADParam.ADItemStaus_None);
        agent.openSplash(splashParam);
        // Seven seconds outlast the splash, which AgentTest shows closing by itself after five.
        Sdk.idle(7);

        ADParam interstitialParam = new ADParam(2, interstitial);
        agent.loadIntersitial(interstitialParam);
        Sdk.await(() -> interstitialParam.getStatus() != ADParam.ADItemStaus_None);
        agent.openIntersitial(interstitialParam);
        Sdk.idle(7);
        // Id 3 was never loaded, so this open fails even though the unit has a loaded ad.
        agent.openIntersitial(new ADParam(3, interstitial));

        ADParam bannerParam = new ADParam(4, banner);
        agent.loadBanner(bannerParam);
        agent.openBanner(bannerParam);
        // There is one impression hit when the banner first shows, and a second after the
        // thirty-second reload.
        Sdk.await(() -> Sdk.server.hits("imp/" + banner) == 1);
        Sdk.idle(30);
        Sdk.await(() -> Sdk.server.hits("imp/" + banner) == 2);
        agent.closeBanner(bannerParam);

        ADParam videoParam = new ADParam(5, video);
        agent.loadVideo(videoParam);
        Sdk.await(() -> videoParam.getStatus() != ADParam.ADItemStaus_None);
        agent.openVideo(videoParam);
        // openVideo only starts an intent, and Robolectric does not launch activities, so the
        // player activity is built here from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        Sdk.await(() -> videoParam.getStatus() == ADParam.ADItemStaus_Opened);

        // This gives tracker requests sent off the main thread time to reach the server before the
        // summary prints.
        Thread.sleep(500);
        Sdk.idle(1);
        System.out.println("server saw requests (unit pos): " + Sdk.server.requests);
        // The TreeMap sorts the hits by name so the output reads in a stable order.
        System.out.println("server saw tracker hits: " + new TreeMap<>(Sdk.server.allHits()));
        Sdk.server.stop();
    }
}
