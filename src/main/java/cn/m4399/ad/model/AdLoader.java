/*
 * Requests one ad from the ad server and turns the response into an AdMaterial. The request
 * parameters come from the builder, and MaterialParser parses the first entry of the response's
 * result array. A successful material then fills its own content and receives the caller's
 * callback. Failures reach the callback as Result objects.
 */
package cn.m4399.ad.model;

import android.text.TextUtils;

import cn.m4399.ad.model.settings.PrefsHelper;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.net.ApiRequest;
import cn.m4399.ad.support.net.ResponseParser;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {

    public void loadAd(AdRequestBuilder builder, final ResultCallback<AdMaterial> callback) {
        ResponseParser<AdMaterial> responseParser = new ResponseParser<AdMaterial>() {
            @Override
            public boolean isSuccess(int statusCode, int resultCode, boolean resultIsNull) {
                // A null result is no ad.
                return resultCode == Result.NETWORK_SUCCESS && !resultIsNull;
            }

            @Override
            public AdMaterial parse(JSONObject response) {
                return parseResult(response);
            }

            public AdMaterial parseResult(JSONObject response) {
                JSONArray result = response.optJSONArray("result");
                // An empty result array, or one whose first entry is not an object, yields null.
                // Later entries are ignored.
                return result.optJSONObject(0) == null ? null : new MaterialParser()
                        .parseMaterial(result.optJSONObject(0));
            }
        };

        requestAd(builder, responseParser, new ResultCallback<AdMaterial>() {
            @Override
            public void onResult(Result<AdMaterial> result) {
                if (result.isSuccess()) {
                    // The caller's callback is passed on to the material's fillContent rather than
                    // called here.
                    result.getData().fillContent(callback);
                } else {
                    reportFailure(callback, result);
                }
            }
        });
    }

    private <T> void requestAd(AdRequestBuilder builder, ResponseParser<T> parser,ResultCallback<T> callback) {
        SdkLog.logError("begin to loadAd...");
        try {
            // An exception while building the parameters becomes an ERROR_ARGS result delivered
            // synchronously to the callback, and no request is sent.
            Map<String, String> params = builder.buildParams();
            new ApiRequest<>(getUrl(), params, parser, callback).send();
        } catch (Exception e) {
            SdkLog.logError("Join args error: %s", e.getMessage());
            callback.onResult(new Result<T>(Result.ERROR_ARGS, false,
                    ResourceIds.stringId("m4399ad_error_join_args")));
        }
    }

    private <T> void reportFailure(ResultCallback<T> callback, Result<T> result) {
        // A failure without a message gets a generic abnormal-response error, so the caller has
        // text to show. A failure with a message passes through unchanged.
        if (TextUtils.isEmpty(result.getMessage())) {
            callback.onResult(new Result<T>(Result.NETWORK_ERROR,
                    false, ResourceIds.stringId("m4399ad_error_abnormal_response")));
        } else {
            callback.onResult(result);
        }
    }

    private String getUrl() {
        return PrefsHelper.getServerEnvironment("https://m.adserver.example/adapi/ad-index.html");
    }

}
