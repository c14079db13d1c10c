package cn.m4399.ad.model.material;

import android.os.Bundle;
import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.AdEventListener;
import cn.m4399.ad.model.BroadcastNotifier;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.serialize.SerializableJSONArray;
import cn.m4399.ad.view.AdLayoutCalculator;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description : the model that's the base class of all ad type
 */

public abstract class AdMaterial<T extends ViewFactory, I> implements AdEventListener, Serializable {

    // From 'source' field of server side json response.
    private int mSourceId;

    // From 'adp_key' field of server side json response.
    private String mAdpKey;

    // From 'title' field of server side json response.
    private String mTitle;

    // From 'format_type' field of server side json response.
    private int mFormType;

    // From 'redirect' field of server side json response.
    private String mTargetUrl;

    // From 'w' field of server side json response.
    private int mWidth;

    // From 'h' field of server side json response.
    private int mHeight;

    // From 'imp_trackers' field of server side json response
    private SerializableJSONArray mImpCallbacks;

    // From 'click_trackers' field of server side json response
    private SerializableJSONArray mClickCallbacks;

    // From 'action' field of server side json response
    int mActionType;

    // From 'download_trackers'->'complete' field of server side json response
    private SerializableJSONArray mDownCompleteCallbacks;

    // From 'download_trackers'->'start' field of server side json response
    private SerializableJSONArray mDownStartCallbacks;

    // From 'download_trackers'->'install_complete' field of server side json response
    private SerializableJSONArray mInstallCompleteCallbacks;


    /**
     * Missing scalar fields default to 0 and missing strings to "". Tracker parsing shares one try
     * block, so an exception there leaves every later tracker array null and mActionType at 0.
     */
    AdMaterial(JSONObject payload) {
        mSourceId = payload.optInt("source");
        mAdpKey = payload.optString("adp_key");
        mTitle = payload.optString("title");
        mFormType = payload.optInt("format_type");
        mTargetUrl = payload.optString("redirect");
        mWidth = payload.optInt("w");
        mHeight = payload.optInt("h");
        // mActionType is read inside the try, so it stays 0 if the impression or click trackers
        // fail to build.
        try {
            mImpCallbacks = new SerializableJSONArray(payload.optJSONArray("imp_trackers"));
            mClickCallbacks = new SerializableJSONArray(payload.optJSONArray("click_trackers"));
            mActionType = payload.optInt("action");
            JSONObject downloadTrackers = payload.optJSONObject("download_trackers");
            // Without "download_trackers" the three download and install arrays stay null.
            if (downloadTrackers != null) {
                mDownCompleteCallbacks = new SerializableJSONArray(downloadTrackers.optJSONArray("complete"));
                mDownStartCallbacks = new SerializableJSONArray(downloadTrackers.optJSONArray("start"));
                mInstallCompleteCallbacks = new SerializableJSONArray(downloadTrackers.optJSONArray("install_complete"));
            }
        } catch (Exception e) {
            // Swallowed on purpose. The material is still usable with whatever fields were set
            // before the failure.
            e.printStackTrace();
        }

    }

    /**
     * Protected so that subclasses can fire the click trackers from their own events, as
     * VideoMaterial does for event 22.
     */
    protected JSONArray getClickCallbacks() {
        return mClickCallbacks;
    }

    public int getActionType() {
        return mActionType;
    }

    /**
     * the method is used for resolving the content of the material model.
     * <br><br>
     *
     * @param callback the callback to notify caller the resolving progress or result.
     */
    public abstract void fillContent(ResultCallback<AdMaterial> callback);

    public abstract View inflate(I onAreaClickListener, T viewFactory, AdLayoutCalculator calculator, AdCloseMode closeMode);

    public String getTargetUrl() {
        return mTargetUrl;
    }

    /**
     * Maps event codes to tracker reports. Subclasses call this first and then handle their own
     * codes, so codes 1 to 8 always reach this switch.
     */
    @Override
    public void onAdEvent(int what, Bundle args) {
        SdkLog.logIfDebug("%s, %s", what, args);

        switch (what) {
            case 1:
                BroadcastNotifier.notifyCallbacks(mImpCallbacks);
                break;
            case 2:
                processClickEvent(args);
                break;
            case 4:
                BroadcastNotifier.notifyCallbacks(mDownCompleteCallbacks);
                break;
            case 3:
                SdkLog.logObjectIfDebug("start download report:" + mDownStartCallbacks);
                BroadcastNotifier.notifyCallbacks(mDownStartCallbacks);
                break;
            case 7:
                // This is the only download event here that checks for null.
                if (mInstallCompleteCallbacks != null) {
                    // Event 7 only saves these trackers, keyed by the package name in args. They
                    // are sent on event 8.
                    mInstallCompleteCallbacks.save(SdkManager.getInstance().getContext(), "m4399ad", args.getString("KEY_BUNDLE_PACKAGE_NAME"));
                }
                break;
            case 8:
                SdkLog.logObjectIfDebug("installed report:" + mInstallCompleteCallbacks);
                BroadcastNotifier.notifyCallbacks(mInstallCompleteCallbacks);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // The download and install trackers are left out of this string.
        return "AdMaterial{" +
                "mSourceId=" + mSourceId +
                ", mAdpKey='" + mAdpKey + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mFormType=" + mFormType +
                ", mTargetUrl='" + mTargetUrl + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mImpCallbacks=" + mImpCallbacks +
                ", mClickCallbacks=" + mClickCallbacks +
                ", mActionType=" + mActionType +
                '}';
    }


    /**
     * Hook for subclasses. The base version only fires the click trackers, and it runs before any
     * subclass handling of event 2.
     */
    protected void processClickEvent(Bundle args) {
        BroadcastNotifier.notifyCallbacks(mClickCallbacks);
    }
}
