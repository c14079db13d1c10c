/*
 * Exercises Ad4399Agent's mediation calls with ADParam objects on a Robolectric activity. It runs
 * against the local AdServer, which setUp fills with four image units and one video unit. Tests
 * read what the agent reported from each param's history list and status, and count server
 * requests per unit. Loads finish asynchronously, so every test waits on status or history before
 * opening.
 */
package cn.m4399.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.activity.VideoPlayActivity;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.ADAgents.Ad4399Agent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private Activity activity;
    private Ad4399Agent agent;

    @Before
    public void setUp() throws Exception {
        Sdk.start();
        Sdk.server.image("splash", 2).image("inter", 2).image("banner", 2).image("closing", 2).video("vid", 6);
        Sdk.registerVideo("vid");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        agent = new Ad4399Agent();
        agent.init(activity);
        agent.loadAdSource(new ADSourceParam("app-1"));
    }

    /**
     * Waits for this exact status, not just any change from None.
     */
    private static void awaitStatus(ADParam param, int status) {
        Sdk.await(() -> param.getStatus() == status);
    }

    /**
     * Requests are stored as "unit pos", so the trailing space keeps a unit such as "banner" from
     * also matching "banner2".
     */
    private long requests(String unit) {
        return Sdk.server.requests.stream().filter(r -> r.startsWith(unit + " ")).count();
    }

    /** The banner container that the agent adds over the activity's content. */
    private ViewGroup bannerContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The agent's layer is the last child of the content view, and its first child is the
        // container that holds the banner.
        return (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void interstitialOpensByParamIdElseFails() {
        ADParam loaded = new ADParam(1, "inter");
        ADParam later = new ADParam(9, "inter");
        // Two params for the same unit both load, so the open that follows has to pick one by id.
        agent.loadIntersitial(loaded);
        agent.loadIntersitial(later);
        awaitStatus(loaded, ADParam.ADItemStaus_LoadSuccess);
        awaitStatus(later, ADParam.ADItemStaus_LoadSuccess);

        agent.openIntersitial(loaded);
        ADParam other = new ADParam(2, "inter");
        // Id 2 was never loaded, so this open fails even though the unit has a loaded ad.
        agent.openIntersitial(other);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("load success", "openSuccess"), loaded.history);
        // This param was loaded but not opened, so its history stops at the load.
        assertEquals(Arrays.asList("load success"), later.history);
        assertEquals(Arrays.asList("openFail"), other.history);
    }

    @Test
    public void splashClosesByItselfAfterFiveSeconds() {
        ADParam splash = new ADParam(3, "splash");
        agent.loadSplash(splash);
        awaitStatus(splash, ADParam.ADItemStaus_LoadSuccess);
        agent.openSplash(splash);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // At five seconds the splash is still showing; two seconds later it has closed by itself
        // and reported closed.
        Sdk.idle(5);
        assertTrue(dialog.isShowing());
        Sdk.idle(2);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("load success", "openSuccess", "closed"), splash.history);
    }

    @Test
    public void bannerReloadsEveryThirtySecondsUntilClosed() {
        ADParam banner = new ADParam(4, "banner");
        agent.loadBanner(banner);
        agent.openBanner(banner);
        // Each round waits for one new banner view to replace the previous one and checks one more
        // request. It then moves thirty seconds on to trigger the next reload; the third round
        // adds no time.
        for (int shown = 1; shown <= 3; shown++) {
            View before = bannerContainer().getChildAt(0);
            Sdk.await(() -> bannerContainer().getChildCount() == 1 && bannerContainer().getChildAt(0) != before);
            assertEquals(shown, requests("banner"));
            Sdk.idle(shown < 3 ? 30 : 0);
        }

        agent.closeBanner(banner);
        // Ninety seconds, three reload periods, bring no further request once closed, and the
        // container is emptied.
        Sdk.idle(90);
        assertEquals(3, requests("banner"));
        assertEquals(0, bannerContainer().getChildCount());

        ADParam closing = new ADParam(5, "closing");
        agent.loadBanner(closing);
        // A param already marked closed still causes a request, yet nothing is added to the
        // container.
        closing.setStatusClosed();
        agent.openBanner(closing);
        Sdk.await(() -> requests("closing") == 1);
        Sdk.idle(1);
        assertEquals(0, bannerContainer().getChildCount());
        agent.closeBanner(closing);
    }

    @Test
    public void videoCompletionMarksOnlyTheOpeningParamAndRemovesIt() {
        ADParam first = new ADParam(6, "vid");
        ADParam opening = new ADParam(7, "vid");
        agent.loadVideo(first);
        agent.loadVideo(opening);
        // Waits until the later param has its load outcome before opening it.
        Sdk.await(() -> opening.history.size() == 1);

        agent.openVideo(opening);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        Sdk.await(() -> opening.getStatus() == ADParam.ADItemStaus_Opened);
        // Only the opened param's status moves; the other loaded param stays at LoadSuccess.
        assertEquals(ADParam.ADItemStaus_LoadSuccess, first.getStatus());

        // A later load reaches the first param's history, while the opened param keeps exactly the
        // three entries checked next.
        agent.loadVideo(new ADParam(8, "vid"));
        Sdk.await(() -> first.history.size() > 1);
        assertEquals(Arrays.asList("load success", "opened", "openSuccess"), opening.history);
    }

    @Test
    public void videoParamsFollowTheLatestVideoAndOpenFailsUnlessItLoaded() {
        // Clearing the manager's listener means the wait below can only end once this test's load
        // sets it again.
        SdkManager.getInstance().setListener(null);
        ADParam older = new ADParam(10, "vid");
        ADParam failing = new ADParam(11, "nope");
        agent.loadVideo(older);
        agent.loadVideo(failing);
        // The older video's listener is stored once its load ends; the later one fails.
        Sdk.await(() -> SdkManager.getInstance().getListener() != null
                && failing.getStatus() == ADParam.ADItemStaus_LoadFail);

        // Earlier started intents are dropped, so the check at the end sees only what openVideo
        // started.
        shadowOf(activity).clearNextStartedActivities();
        agent.openVideo(failing);
        // The older param received nothing even though its load ended; only the latest param gets
        // reports.
        assertEquals(Arrays.asList(), older.history);
        assertEquals(Arrays.asList("load fail", "openFail"), failing.history);
        // No player activity starts, because the latest video failed to load.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndSpRoundToTheNearestPixel() {
        // At xhdpi, 1 dp is 2 px. So 10.25 dp is 20.5 px and rounds up to 21, while 10.2 dp is
        // 20.4 px and rounds down to 20. Truncating would give 20 for both. With the default font
        // scale, sp converts the same way.
        assertEquals(21, Ad4399Agent.dpToPx(10.25f));
        assertEquals(20, Ad4399Agent.dpToPx(10.2f));
        assertEquals(21, Ad4399Agent.sp2px(10.25f));
        assertEquals(20, Ad4399Agent.sp2px(10.2f));
    }
}
