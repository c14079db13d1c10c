/*
 * Loads ad material and pre-checks requests. loadMaterial hands the request to AdLoader and routes
 * its result: a success with material goes to the callback, while a failure, or a success without
 * material, goes to the listener's onAdLoadFailed with a message. validateRequest checks, in
 * order, that the SDK is initialised, the ad unit id is not empty and the network is available. It
 * returns the first failure or Result.OK.
 */
package cn.m4399.ad.control.display;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.control.SdkChecks;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.model.AdLoader;
import cn.m4399.ad.model.AdRequestBuilder;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.ResultCallback;

public class MaterialLoader {

    public void loadMaterial(AdRequestBuilder requestBuilder, final AdListener listener, final LoadCallback<AdMaterial> callback) {
        new AdLoader().loadAd(requestBuilder, new ResultCallback<AdMaterial>() {

            @Override
            public void onResult(Result<AdMaterial> result) {
                if (result.isSuccess()) {
                    final AdMaterial material = result.getData();
                    // A successful result can still carry no material; that case is reported as a
                    // load failure using a resource string.
                    if (null == material) {
                        listener.onAdLoadFailed(MaterialLoader.this.getContext().getString(
                                ResourceIds.stringId("m4399ad_error_no_valid_material")));
                    } else {
                        callback.onLoaded(material);
                    }
                } else {
                    listener.onAdLoadFailed(result.getMessage());
                }
            }
        });
    }

    public interface LoadCallback<T> {
        void onLoaded(T data);
    }

    public Result<Void> validateRequest(String adUnitId) {
        Result<Void> result = Result.OK;
        if (!SdkManager.getInstance().isInited()) {
            result = new Result<>(Result.ERROR_NOT_INITED, false,
                    ResourceIds.stringId("m4399ad_error_not_initialed"));
        } else if (TextUtils.isEmpty(adUnitId)) {
            result = new Result<>(Result.ERROR_ARGS, false,
                    ResourceIds.stringId("m4399ad_error_ad_unit_null"));
        } else if (!SdkChecks.isNetworkAvailable()) {
            result = new Result<>(Result.NETWORK_ERROR, false,
                    ResourceIds.stringId("m4399ad_error_no_network"));
        }
        return result;
    }

    private Context getContext() {
        return SdkManager.getInstance().getContext();
    }
}
