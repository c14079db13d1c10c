/*
 * Reads SDK settings from the app's default SharedPreferences, using the context held by
 * SdkManager. getAdSources turns a stored set of strings into integers, which AdRequestBuilder
 * consults while building a request. getServerEnvironment answers with the caller's default
 * environment when no stored value applies.
 */
package cn.m4399.ad.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.support.SdkLog;

import java.util.HashSet;
import java.util.Set;

public class PrefsHelper {

    public static String getServerEnvironment(String defaultEnviron) {
        if ("debug".equalsIgnoreCase("release")) {
            try {
                Context context = SdkManager.getInstance().getContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                return prefs.getString("key_server_environ", defaultEnviron);
            } catch (NumberFormatException e) {
                SdkLog.logError("Check server environment failed: %s", e);
            }
        }
        return defaultEnviron;
    }

    public static Set<Integer> getAdSources() {
        Set<Integer> result = new HashSet<>();
        Context context = SdkManager.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields the empty default set, and the method then returns a new empty set
        // without parsing.
        Set<String> sourcesSet = prefs.getStringSet("key_ad_sources", new HashSet<String>());
        if (sourcesSet.isEmpty()) {
            return result;
        }
        // Entries that do not parse are logged and skipped, not treated as fatal. For example, the
        // stored set "3", "7", "abc" gives 3 and 7.
        for (String source : sourcesSet) {
            try {
                result.add(Integer.parseInt(source));
            } catch (NumberFormatException ex) {
                SdkLog.logError("Format ad source failed: %s", ex.getMessage());
            }
        }

        return result;
    }
}
