/*
 * Makes a JSON array Java-serializable and storable in SharedPreferences, both times as its JSON
 * text. save writes that text under a preferences file and key, and fromPref reads it back and
 * parses it; writeObject and readObject carry the same text as one string.
 */
package cn.m4399.ad.support.serialize;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.m4399.ad.support.SdkLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class SerializableJSONArray extends JSONArray implements Serializable {
    /**
     * Parses the argument's toString(), so a JSONArray or a string such as "[1,2]" both work; text
     * that is not a JSON array throws JSONException.
     */
    public SerializableJSONArray(Object array) throws JSONException {
        super(array.toString());
    }

    /**
     * Returns null when the key is absent, holds an empty string, or its text fails to parse;
     * failures are logged, not thrown.
     */
    public static SerializableJSONArray fromPref(Context ctx, String prefName, String key) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);

            if (prefs.contains(key)) {
                String jsonStr = prefs.getString(key, "");

                if (!TextUtils.isEmpty(jsonStr)) {
                    return new SerializableJSONArray(jsonStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logError("restore serializable json array failed: %s", e.getMessage());
        }

        return null;
    }

    public void save(Context ctx, String prefName, String key) {
        try {
            ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE)
               .edit()
               .putString(key, toString())
               .apply();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logError("Save serializable json array failed: %s", e.getMessage());
        }
    }

    @SuppressWarnings("all")
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.defaultWriteObject();
        outputStream.writeObject(toString());
    }

    @SuppressWarnings("all")
    private void readObject(ObjectInputStream inputStream)
            throws ClassNotFoundException, IOException, JSONException {
        inputStream.defaultReadObject();

        // JSONArray is not Serializable, so its no-arg constructor runs on deserialization and
        // leaves this array empty; the stored text is parsed and each entry is copied in by index.
        JSONArray array = new JSONArray((String) inputStream.readObject());
        for (int i = 0; i < array.length(); i++) {
            put(i, array.get(i));
        }
    }
}
