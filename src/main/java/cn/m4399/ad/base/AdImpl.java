/*
 * Base for ads shown in a separate Activity: loadAd validates the unit id, builds a request with a
 * video layout and fetches material through MaterialLoader. On success it stores the material and
 * listener and publishes the listener as the SDK's shared listener. show then packs the close-mode
 * flag and the material into a bundle and starts activityClass, which subclasses must set. destroy
 * releases the shared listener only if it is still this ad's.
 */
package cn.m4399.ad.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.display.MaterialLoader;
import cn.m4399.ad.model.AdRequestBuilder;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.view.layout.VideoLayoutCalculator;

public abstract class AdImpl implements AdPrototype {
    // Ad data (material) and activity.
    public static final String KEY_AD_CLOSE_MODE = "ad_close_mode";
    public static final String KEY_AD_DATA_BUNDLE = "ad_data_bundle";
    public static final String KEY_AD_MATERIAL = "ad_material";

    private String adUnitId;
    private AdMaterial material;
    private AdListener listener;
    private boolean loaded;
    private boolean loading;
    /**
     * Defaults to manual closing; only its immediateClosable value reaches the started Activity.
     */
    protected AdCloseMode closeMode = AdCloseMode.Manual;
    protected Class<? extends Activity> activityClass;

    AdImpl() {
    }

    @Override
    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void setCloseMode(AdCloseMode closeMode) {
        this.closeMode = closeMode;
    }

    @Override
    public void loadAd(AdRequest request, AdListener listener) {
        // isLoading reports true from here until a load callback or a failed validation clears it.
        loading = true;
        loaded = false;

        MaterialLoader loader = new MaterialLoader();
        Result<Void> result = loader.validateRequest(adUnitId);
        if (!result.isSuccess()) {
            notifyLoadFailed(listener, result.getMessage());
            return;
        }

        // 7 is the ad type requested for rewarded videos.
        AdRequestBuilder model = request.transform(
            adUnitId, new VideoLayoutCalculator(), 7
        );

        loader.loadMaterial(model, new AdListener() {
            @Override
            public void onAdLoadFailed(String msg) {
                // The failure goes to the listener passed to this call; this.listener is only
                // stored on success.
                notifyLoadFailed(listener, msg);
            }
        }, new MaterialLoader.LoadCallback<AdMaterial>() {
            @Override
            public void onLoaded(AdMaterial material) {
                onMaterialLoaded(listener, material);
            }
        });
    }

    protected void onMaterialLoaded(AdListener listener, AdMaterial material) {
        this.material = material;
        this.listener = listener;
        loading = false;
        loaded = true;

        // Stored globally so that show can report an invalid Activity through it, and so destroy
        // can tell whether this ad still owns it.
        SdkManager.getInstance().setListener(listener);
        if (null != listener) {
            listener.onAdLoaded();
        }
    }

    private void notifyLoadFailed(AdListener listener, String msg) {
        SdkLog.logObject("onAdLoadFailed:" + msg);

        loading = false;
        loaded = false;

        if (null != listener) {
            listener.onAdLoadFailed(msg);
        }
    }

    @Override
    public final void show(Activity activity) {
        // A null or finishing Activity is reported as a load failure to the shared listener, with
        // a message from the SDK's string resources, which also resets both load flags.
        if (activity == null || activity.isFinishing()) {
            notifyLoadFailed(SdkManager.getInstance().getListener(),
                getContext().getString(
                    ResourceIds.stringId("m4399ad_error_invalid_context")
                ));
            return;
        }
        Intent intent = new Intent(activity, activityClass);
        Bundle bundle = new Bundle();
        // Only a boolean crosses to the Activity: for the default Manual mode immediateClosable is
        // true.
        bundle.putBoolean(KEY_AD_CLOSE_MODE, closeMode.immediateClosable());
        // The material travels as a Serializable extra; before any successful load it is null.
        bundle.putSerializable(KEY_AD_MATERIAL, material);
        intent.putExtra(KEY_AD_DATA_BUNDLE, bundle);
        activity.startActivity(intent);
    }

    @Override
    public final void hide() throws IllegalAccessException {
        throw new IllegalAccessException("Ad present in Activity cannot be hide");
    }

    @Override
    public void destroy() {
        // The listener is shared: only this ad's own is dropped, not one another ad stored since.
        if (SdkManager.getInstance().getListener() == listener) {
            SdkManager.getInstance().setListener(null);
        }
    }

    @Override
    public final boolean isLoaded() {
        return loaded;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    protected final Context getContext() {
        return SdkManager.getInstance().getContext();
    }
}
