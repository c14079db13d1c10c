/*
 * Drives an interstitial ad through three failed loads, one before SDK initialisation and two
 * after, and checks that each failure reaches the shared Events listener with its own message, in
 * order. load waits until isLoading turns false, so each callback is recorded before the next load
 * starts.
 */
package cn.m4399.ad;

import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoadErrorsTest {
    private final Events events = new Events();

    private void load(String unit, AdRequest request) {
        MobileAds.InterstitialAd ad = new MobileAds.InterstitialAd();
        ad.setAdUnitId(unit);
        ad.loadAd(request, events);
        Sdk.await(() -> !ad.isLoading());
    }

    @Test
    public void loadErrorsReachTheListenerWithTheirMessages() throws Exception {
        // No request can be built before initialize (it reads the device), and none is read then.
        load("rejected", null);
        Sdk.start();
        load("", new AdRequest.Builder().build());
        load("rejected", new AdRequest.Builder().build());

        assertEquals(Arrays.asList("failed: Unknown result", "failed: The ad unit id is empty",
                "failed: unknown ad unit: rejected"), events.seen);
    }
}
