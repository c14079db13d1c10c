/*
 * Fires notification requests to URLs listed by the server and only logs the outcome, so no caller
 * learns whether a request succeeded.
 */
package cn.m4399.ad.model;

import android.text.TextUtils;

import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.net.ApiRequest;
import cn.m4399.ad.support.net.ResponseParser;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastNotifier {

    public static void notifyCallbacks(JSONArray urls) {
        if (urls == null) {
            SdkLog.logFormatted("callbacks is null");
        } else {
            // optString yields an empty string for a missing entry, and sendBroadcast skips those.
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i);
                sendBroadcast(url);
            }
        }
    }

    public static void sendBroadcast(final String url) {
        if (TextUtils.isEmpty(url)) {
            SdkLog.logFormatted("broadcast url is empty");
            return;
        }
        // Each run of whitespace becomes a single %20, so "a b  c" is sent as a%20b%20c.
        new ApiRequest<>(url.replaceAll("\\s+", "%20"), new ResponseParser<String>() {
            @Override
            public boolean isSuccess(int statusCode, int resultCode, boolean resultIsNull) {
                // Success depends only on an HTTP 200 status. The response body is just rendered
                // as text for the debug log.
                return statusCode == HttpURLConnection.HTTP_OK;
            }

            @Override
            public String parse(JSONObject response) {
                return toText(response);
            }

            public String toText(JSONObject jsonResponse) {
                return jsonResponse.toString();
            }

        }, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                SdkLog.logIfDebug("%s, %s, notify success?: %s", url, result, result.isSuccess());
            }
        }).send();
    }
}
