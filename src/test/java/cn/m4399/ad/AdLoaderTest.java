/*
 * Checks loading against the local AdServer: a served image unit, an unknown or empty unit, and
 * tracker arrays passing through Java serialization. Before each test, setUp restarts Sdk and
 * registers image unit u1 with action type 2, which the first test reads back.
 */
package cn.m4399.ad;

import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.stubs.AdServer;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.serialize.SerializableJSONArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    @Before
    public void setUp() throws Exception {
        Sdk.start();
        // The second argument comes back as the material's action type, asserted further down.
        Sdk.server.image("u1", 2);
    }

    @Test
    public void imageUnitLoadsTheServersMaterial() throws Exception {
        // The last argument, 2, travels in the request as the ad's pos.
        Result<AdMaterial> result = Sdk.load("u1", Sdk.banner(), 2);

        assertTrue(result.getMessage(), result.isSuccess());
        // The request must arrive over HTTPS.
        assertEquals("https", Sdk.server.lastScheme);
        ImageMaterial material = (ImageMaterial) result.getData();
        assertEquals(AdServer.HOST + "/landing/u1", material.getTargetUrl());
        assertEquals(2, material.getActionType());
        assertEquals(640, material.getImage().getWidth());
        assertEquals(100, material.getImage().getHeight());
        // Compared as sets, so only the names of the top-level request fields matter, not their
        // order.
        assertEquals(new TreeSet<>(Arrays.asList("user", "app", "ads", "device", "extra",
                "api_version", "sdk_version")), new TreeSet<>(Sdk.server.lastFields.keySet()));
        // The ads field is a JSON array text; its first entry describes the requested unit and
        // position.
        JSONObject ad = new JSONArray(Sdk.server.lastFields.get("ads")).getJSONObject(0);
        assertEquals("u1", ad.getString("adp_key"));
        assertEquals(2, ad.getInt("pos"));
    }

    @Test
    public void unknownUnitOrNoAdFailsWithTheServersMessage() {
        Result<AdMaterial> result = Sdk.load("nope", Sdk.banner(), 2);

        assertFalse(result.isSuccess());
        // The server's message is passed through unchanged as the result's message.
        assertEquals("unknown ad unit: nope", result.getMessage());

        // A unit that exists but has no ad fails with a different server message than an unknown
        // unit.
        Sdk.server.empty("none");
        result = Sdk.load("none", Sdk.banner(), 2);
        assertFalse(result.isSuccess());
        assertEquals("no ad for: none", result.getMessage());
    }

    @Test
    public void trackerArraysKeepTheirValuesThroughSerialization() throws Exception {
        // Mixes a string, a double, a boolean and a nested object, so each kind must survive
        // writeObject and readObject.
        SerializableJSONArray array = new SerializableJSONArray("[\"url\",1.5,true,{\"a\":[2]}]");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(array);

        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Compared through toString, since JSONArray does not override equals.
        assertEquals(array.toString(), copy.toString());
    }
}
