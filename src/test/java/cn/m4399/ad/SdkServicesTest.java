/*
 * Checks three services that run when the SDK starts or requests ads. These are the user, app,
 * slot and device fields of a request, crash recording and upload, and device id lookup through
 * GameCenterService. Each test calls Sdk.start, sometimes several times, to repeat startup against
 * state it has changed: an installed service, the server's crash status, or records already in the
 * cache. Fields are read from the server's record of the last request, where nested values are
 * JSON strings.
 */
package cn.m4399.ad;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.stubs.GameCenterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
    private static JSONObject field(String name) throws Exception {
        // lastFields keeps the last request's form fields as strings, and nested ones are JSON
        // text, so each read parses them again.
        return new JSONObject(Sdk.server.lastFields.get(name));
    }

    private static void load(AdRequest request) {
        MobileAds.InterstitialAd ad = new MobileAds.InterstitialAd();
        ad.setAdUnitId("fields");
        // Taking the count first lets the wait end as soon as this load's request arrives, whether
        // or not the load succeeds.
        int before = Sdk.server.requests.size();
        ad.loadAd(request, new AdListener());
        Sdk.await(() -> Sdk.server.requests.size() > before);
    }

    @Test
    public void adRequestPostsTheUserAppSlotAndDeviceFields() throws Exception {
        // The service is installed before start, and the test then waits for the device id, so the
        // id lookup sees the service.
        new GameCenterService("udid-7").install(RuntimeEnvironment.getApplication());
        ShadowBuild.setBrand("brand-x");
        Sdk.start();
        Sdk.await(() -> SdkManager.getInstance().getDeviceId() != null);

        // Male is sent as gender 1, and the keyword set is sent as a JSON array.
        load(new AdRequest.Builder().setBirthday(1990).setGender(AdRequest.Gender.Male)
                .setKeyWords(new HashSet<>(Arrays.asList("game"))).setUserId("player-1").build());

        JSONObject user = field("user");
        assertEquals("player-1", user.getString("id"));
        assertEquals(1, user.getInt("gender"));
        assertEquals(1990, user.getInt("yob"));
        assertEquals("game", user.getJSONArray("keywords").getString(0));
        JSONObject app = field("app");
        assertEquals("app-1", app.getString("app_key"));
        assertEquals("cn.m4399.ad", app.getString("pkg"));
        assertEquals("1.1.1", app.getString("version"));
        JSONObject ad = new JSONArray(Sdk.server.lastFields.get("ads")).getJSONObject(0);
        assertEquals("fields", ad.getString("adp_key"));
        assertEquals(600, ad.getInt("w"));
        assertEquals(500, ad.getInt("h"));
        assertEquals(0, ad.getInt("pos"));
        assertEquals(1, ad.getInt("ad_num"));
        JSONObject device = field("device");
        assertEquals(1, device.getInt("orientation"));
        assertEquals("brand-x", device.getString("brand"));
        assertTrue(device.getJSONObject("screen").getInt("w") > 0);
        assertNotNull(device.getString("network_type"));
        // With no location known, latitude is sent as -1.
        assertEquals(-1, device.getJSONObject("geo").getDouble("lat"), 0);
        assertEquals("udid-7", field("extra").getString("udid"));
        assertEquals("1.1", Sdk.server.lastFields.get("api_version"));
        assertEquals("1.1.1", Sdk.server.lastFields.get("sdk_version"));

        // Values out of range are clamped: birth year 1899 is sent as 1900, and gender 4 as 3.
        load(new AdRequest.Builder().setBirthday(1899).setGender(4).build());

        assertEquals(1900, field("user").getInt("yob"));
        assertEquals(3, field("user").getInt("gender"));
    }

    @Test
    public void crashesOfTheSdkAreWrittenThenUploadedAndDeleted() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before start, and after start the default handler passes both
        // crashes on to it, so every crash still reaches the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        Application application = Sdk.start();
        // Refused from here on, so that a late upload by this start's own task keeps the record too.
        Sdk.server.crashStatus = 500;
        File dir = new File(application.getCacheDir(), "exception");

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash whose frame is in an SDK class is written to disk; one from game code is only
        // passed on, so exactly one record appears.
        handler.uncaughtException(Thread.currentThread(), crash("cn.m4399.ad.model.AdLoader"));
        handler.uncaughtException(Thread.currentThread(), crash("com.example.game.Level"));

        assertEquals(2, passedOn.size());
        File[] records = dir.listFiles();
        assertEquals(1, records.length);
        String record = new String(Files.readAllBytes(records[0].toPath()), "UTF-8");
        // Each key must begin a line, hence the leading newline; only the key and its equals sign
        // are checked, not the values.
        for (String key : new String[]{"appKey=app-1", "appPkg=cn.m4399.ad", "sdk_version=1.1.1", "sdk_name=",
                "brand=", "model=", "system_version=", "error_time=", "error_msg=java.lang.IllegalStateException"}) {
            assertTrue(key, record.contains("\n" + key));
        }

        int posts = Sdk.server.crashReports.size();
        // This start uploads the stored record, but the server answers 500, so the file must
        // remain.
        Sdk.start();
        Sdk.await(() -> Sdk.server.crashReports.size() > posts);
        // The sleep and the idle let the upload's result be handled before the test checks that
        // the file was not deleted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records[0].exists());

        Sdk.server.crashStatus = 200;
        // With status 200 the next upload succeeds and the file is deleted, and the server holds
        // the record unchanged.
        Sdk.start();
        Sdk.await(() -> !records[0].exists());
        assertEquals(record, Sdk.server.crashReports.get(Sdk.server.crashReports.size() - 1));
    }

    private static Throwable crash(String className) {
        Throwable crash = new IllegalStateException("boom");
        // The single frame's class name is all that separates the SDK crash from the game crash.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "X.java", 1)});
        return crash;
    }

    @Test
    public void udidComesFromTheGameCenterAndIsCachedUnlessProvisional() throws Exception {
        Application application = Sdk.start();
        Sdk.await(() -> SdkManager.getInstance().getDeviceId() != null);
        // With no service installed, the id settles as the empty string rather than staying null.
        assertEquals("", SdkManager.getInstance().getDeviceId());

        // From "1000abc" the SDK uses "1000" and writes nothing under the UDID preference key.
        new GameCenterService("1000abc").install(application);
        Sdk.start();
        Sdk.await(() -> SdkManager.getInstance().getDeviceId() != null);
        assertEquals("1000", SdkManager.getInstance().getDeviceId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).contains("com.m4399.game.center.UDID"));

        // The no-argument service supplies its own udid, which the test reads back from
        // service.udid.
        GameCenterService service = new GameCenterService().install(application);
        Sdk.start();
        Sdk.await(() -> SdkManager.getInstance().getDeviceId() != null);
        assertEquals(service.udid, SdkManager.getInstance().getDeviceId());

        // There is no wait here: right after start the id must still equal the earlier udid, even
        // though a service with another id is now installed.
        new GameCenterService("other").install(application);
        Sdk.start();
        assertEquals(service.udid, SdkManager.getInstance().getDeviceId());
    }
}
