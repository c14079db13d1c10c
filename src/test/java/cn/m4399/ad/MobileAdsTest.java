/*
 * Initialises the SDK against the Robolectric test application and checks that MobileAds then
 * reports itself initialised, meaning its startup checks passed.
 */
package cn.m4399.ad;

import cn.m4399.ad.api.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileAdsTest {
    @Test
    public void initializePassesTheSdkChecksWithTheOwnManifest() {
        MobileAds.initialize(RuntimeEnvironment.getApplication(),
                new MobileAds.Settings.Builder().setAppId("app-1").build());

        assertTrue(MobileAds.isInited());
    }
}
