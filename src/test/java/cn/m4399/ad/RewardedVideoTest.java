/*
 * Exercises the rewarded video ad from start to finish. The SDK loads the ad, show sends an intent
 * for VideoPlayActivity, and the test then drives that activity with Robolectric's controller,
 * main looper clock and shadow media player. setUp registers four videos on AdServer but metadata
 * for only three, so "broken" cannot be read. The create listener keeps the newest MediaPlayer
 * shadow in media so the test can check volume. The shared Events instance records every callback,
 * and the server's hit counts confirm which trackers each step fires.
 */
package cn.m4399.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.control.activity.VideoPlayActivity;
import cn.m4399.ad.stubs.AdServer;
import cn.m4399.ad.view.AdWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import static cn.m4399.ad.support.ResourceIds.viewId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    private Activity activity;
    private final Events events = new Events();
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        Sdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk.server.video("clip", 6).video("card", 2).video("quit", 6).video("broken", 6);
        Sdk.registerVideo("clip");
        Sdk.registerVideo("card");
        Sdk.registerVideo("quit");
        // This runs for each MediaPlayer Robolectric creates, so media always points at the most
        // recent one, which the sound check reads.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    }

    private MobileAds.RewardedVideoAd load(String unit) {
        MobileAds.RewardedVideoAd ad = new MobileAds.RewardedVideoAd();
        ad.setAdUnitId(unit);
        ad.loadAd(new AdRequest.Builder().build(), events);
        // Waiting for loading to end, rather than for loaded, lets failed loads such as "broken"
        // return too.
        Sdk.await(() -> !ad.isLoading());
        return ad;
    }

    /** Shows the ad and starts the activity from the intent it sent, as Android would. */
    private ActivityController<VideoPlayActivity> play(String unit) {
        // show only sends an intent, which Robolectric records without starting the activity, so
        // the test builds the activity from that intent itself.
        load(unit).show(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayActivity> player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        // setup runs create, start and resume, but playback begins through the main looper, so the
        // looper is run until the play start callback arrives.
        Sdk.await(() -> events.has("play start"));
        return player;
    }

    @Test
    public void loadSendsTheServersRewardAfterLoaded() {
        load("clip");

        // The reward comes after loaded, carrying the value AdServer serves for this unit.
        assertEquals(Arrays.asList("loaded", "reward 10.5"), events.seen);
        // The test sets no position, so the 7 in the last request comes from the SDK for this ad
        // type.
        assertEquals("clip 7", Sdk.server.requests.get(Sdk.server.requests.size() - 1));
    }

    @Test
    public void videoPlaysToCompletionWithTrackersCallbacksAndDownload() {
        ActivityController<VideoPlayActivity> controller = play("clip");
        VideoPlayActivity player = controller.get();
        assertEquals(View.VISIBLE, player.findViewById(viewId("m4399ad_id_tv_ad_label")).getVisibility());
        TextView close = player.findViewById(viewId("m4399ad_id_view_close_ad"));
        // The countdown starts from the registered 3 s duration; one second of looper time brings
        // it to 2.
        assertEquals("3 s | Close", close.getText().toString());
        Sdk.idle(1);
        assertEquals("2 s | Close", close.getText().toString());
        // While the activity is paused, 5 s pass with no change to the countdown or playback, so
        // both follow the activity's lifecycle.
        controller.pause();
        Sdk.idle(5);
        assertEquals("2 s | Close", close.getText().toString());
        assertFalse(events.has("play completed"));
        controller.resume();
        CheckBox sound = player.findViewById(viewId("m4399ad_id_check_sound_control"));
        // Clicking the sound CheckBox mutes the player, so its left volume becomes 0.
        sound.performClick();
        assertEquals(0, media.getLeftVolume(), 0);

        // These 3 s cover the 2 s left in the clip; at the end the label drops its count and reads
        // "Close".
        Sdk.idle(3);
        assertTrue(events.has("play completed"));
        assertEquals("Close", close.getText().toString());
        View download = player.findViewById(viewId("m4399ad_id_btn_start_download"));
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The test polls because the hits are counted only once the requests reach the server.
        Sdk.await(() -> Sdk.server.hits("click/clip") == 1 && Sdk.server.hits("download-start/clip") == 1);
        // Each tracker fired exactly once, so neither pause and resume nor muting repeated the
        // impression or the start.
        for (String tracker : new String[]{"imp/clip", "player-start/clip", "player-end/clip"}) {
            assertEquals(tracker, 1, Sdk.server.hits(tracker));
        }

        close.performClick();
        assertTrue(player.isFinishing());
        // There is no "clicked" entry even though download was clicked, so the download button
        // reports to the server but not through onAdClicked.
        assertEquals(Arrays.asList("loaded", "reward 10.5", "impressed", "play start", "play completed", "closed"),
                events.seen);
    }

    @Test
    public void closingWhileCountingAsksFirst() {
        // Close is pressed right after play start, while the countdown still runs, so a
        // confirmation dialog appears instead of the activity finishing.
        VideoPlayActivity player = play("quit").get();
        View close = player.findViewById(viewId("m4399ad_id_view_close_ad"));

        close.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel dismisses the dialog and keeps the activity open; only confirming finishes it and
        // reports closed.
        dialog.findViewById(viewId("m4399ad_id_alert_cancel")).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(player.isFinishing());

        close.performClick();
        ShadowDialog.getLatestDialog().findViewById(viewId("m4399ad_id_alert_sure")).performClick();
        assertTrue(player.isFinishing());
        assertTrue(events.has("closed"));
    }

    @Test
    public void completionOpensTheLandingPage() {
        VideoPlayActivity player = play("card").get();
        // Four seconds is past the end of the 3 s clip; afterwards the content id holds an
        // AdWebView showing the landing page.
        Sdk.idle(4);
        assertTrue(events.has("play completed"));

        AdWebView web = player.findViewById(viewId("m4399ad_id_view_ad_content"));
        assertEquals(AdServer.HOST + "/landing/card", shadowOf(web).getLastLoadedUrl());
        Sdk.await(() -> Sdk.server.hits("target-show/card") == 1);
        // A down and an up at (5, 5) make one tap, which must count both as a landing-page click
        // and as an ad click.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Sdk.await(() -> Sdk.server.hits("target-click/card") == 1 && Sdk.server.hits("click/card") == 1);

        // Two history entries give the web view a page to go back to, so Back goes back in the
        // page instead of finishing the activity.
        shadowOf(web).pushEntryToHistory(AdServer.HOST + "/landing/card");
        shadowOf(web).pushEntryToHistory(AdServer.HOST + "/landing/next");
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // After completion the close control finishes the activity at once, with no dialog.
        player.findViewById(viewId("m4399ad_id_view_close_ad")).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void refusesOtherListenersAndCloseModesAndUnreadableOrMissingVideos() {
        MobileAds.RewardedVideoAd ad = new MobileAds.RewardedVideoAd();
        ad.setAdUnitId("clip");
        // A plain AdListener is refused with IllegalArgumentException before loading starts, so
        // isLoading stays false.
        try {
            ad.loadAd(new AdRequest.Builder().build(), new AdListener());
            fail();
        } catch (IllegalArgumentException expected) {
            assertFalse(ad.isLoading());
        }
        try {
            // Manual is refused as well, while a VideoCloseMode is accepted.
            ad.setCloseMode(AdCloseMode.Manual);
            fail();
        } catch (IllegalArgumentException expected) {
            ad.setCloseMode(new AdCloseMode.VideoCloseMode(false));
        }

        // "broken" is on the server but has no registered metadata, so reading the video fails and
        // no loaded callback comes before the failure.
        load("broken");
        assertEquals(Arrays.asList("failed: Failed to read the video"), events.seen);

        // An intent with no ad data makes the activity finish during setup; pausing it afterwards
        // must not throw.
        ActivityController<VideoPlayActivity> missing = Robolectric.buildActivity(VideoPlayActivity.class, new Intent()).setup();
        assertTrue(missing.get().isFinishing());
        missing.pause();
    }
}
