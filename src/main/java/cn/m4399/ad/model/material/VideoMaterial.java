/*
 * Models a video ad, reading its URL, play duration, reward and four tracker lists from the
 * payload's "video_attr" object. fillContent starts a VideoMetadataTask on the shared thread pool.
 * When that task finishes, it overwrites the duration, stores the video width and height, and
 * reports success or failure. Width and height stay 0 until then. onAdEvent keeps the base
 * dispatch and adds codes 9, 20, 21 and 22, each sending its own tracker list. Code 22 also runs
 * the configured action.
 */
package cn.m4399.ad.model.material;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.AdActionHandler;
import cn.m4399.ad.model.BroadcastNotifier;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.serialize.SerializableJSONArray;
import cn.m4399.ad.support.videoplay.VideoMetadataTask;
import cn.m4399.ad.view.AdLayoutCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : the video ad
 * <br><br>
 */

public class VideoMaterial extends AdMaterial<ViewFactory.VideoViewFactory, View.OnClickListener> {

    // From 'play_duration' field of server side json response
    private int mPlayDuration;

    // From 'player_start_trackers' field of server side json response
    private SerializableJSONArray mPlayerStartCallbacks;

    // From 'player_end_trackers' field of server side json response
    private SerializableJSONArray mPlayerEndCallbacks;

    // From 'target_page_show_trackers' field of server side json response
    private SerializableJSONArray mTargetShowCallbacks;

    // From 'target_page_click_trackers' field of server side json response
    private SerializableJSONArray mTargetClickCallbacks;

    // From 'url' field of server side json response
    private String mVideoUrl;

    // Calculated from 'url' field of server side json response
    private int mVideoHeight;

    // Calculated from 'url' field of server side json response
    private int mVideoWidth;

    // From 'exchange' field of server side json response
    private double mReward;

    /**
     * Without "video_attr", every video field keeps its default: null URL and trackers, zero
     * duration and reward.
     */
    public VideoMaterial(JSONObject payload) {
        super(payload);
        JSONObject videoAttr = payload.optJSONObject("video_attr");
        if (videoAttr != null) {
            mVideoUrl = videoAttr.optString("url");
            mPlayDuration = videoAttr.optInt("play_duration");
            // optDouble returns NaN, not zero, when "exchange" is missing from a present
            // "video_attr".
            mReward = videoAttr.optDouble("exchange");
            // If one array constructor throws, the arrays already assigned keep their values and
            // the later ones stay null.
            try {
                mPlayerStartCallbacks = new SerializableJSONArray(videoAttr.optJSONArray("player_start_trackers"));
                mPlayerEndCallbacks = new SerializableJSONArray(videoAttr.optJSONArray("player_end_trackers"));
                mTargetShowCallbacks = new SerializableJSONArray(videoAttr.optJSONArray("target_page_show_trackers"));
                mTargetClickCallbacks = new SerializableJSONArray(videoAttr.optJSONArray("target_page_click_trackers"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public double getReward() {
        return mReward;
    }

    public int getPlayDuration() {
        return mPlayDuration;
    }

    protected JSONArray getTargetClickCallbacks() {
        return mTargetClickCallbacks;
    }


    @Override
    public void fillContent(ResultCallback<AdMaterial> callback) {
        // The result arrives asynchronously after the metadata task completes, not during this
        // call.
        parseMedia(mVideoUrl, callback, this);
    }

    @Override
    public View inflate(View.OnClickListener onAreaClickListener,
                        ViewFactory.VideoViewFactory viewFactory,
                        AdLayoutCalculator calculator,
                        AdCloseMode closeMode) {
        return viewFactory.createVideoView(onAreaClickListener, this, calculator, closeMode);
    }

    @Override
    public void onAdEvent(int what, Bundle args) {
        // Base codes such as impressions, downloads and code 2 clicks are handled first. The
        // switch below only adds the video-specific codes.
        super.onAdEvent(what, args);
        switch (what) {
            case 9:
                BroadcastNotifier.notifyCallbacks(mTargetShowCallbacks);
                break;
            case 20:
                SdkLog.logObjectIfDebug("start play report:" + mPlayerStartCallbacks + ",model:" + toString());
                BroadcastNotifier.notifyCallbacks(mPlayerStartCallbacks);
                break;
            case 21:
                SdkLog.logObjectIfDebug("end play report:" + mPlayerEndCallbacks);
                BroadcastNotifier.notifyCallbacks(mPlayerEndCallbacks);
                break;
            case 22:
                // args must not be null, because the target URL is passed to the action handler
                // through it.
                args.putString("KEY_BUNDLE_NORMAL_URL", getTargetUrl());
                new AdActionHandler().onAction(mActionType, args, this);
                // Code 22 does not go through the base processClickEvent, so the click trackers
                // are notified here, after the action has been started.
                BroadcastNotifier.notifyCallbacks(getClickCallbacks());
                break;
        }
    }

    @Override
    public String toString() {
        return "VideoMaterial{" +
                "mPlayDuration=" + mPlayDuration +
                ", mPlayerStartCallbacks=" + mPlayerStartCallbacks +
                ", mPlayerEndCallbacks=" + mPlayerEndCallbacks +
                ", mTargetShowCallbacks=" + mTargetShowCallbacks +
                ", mTargetClickCallbacks=" + mTargetClickCallbacks +
                ", mVideoUrl='" + mVideoUrl + '\'' +
                ", mVideoHeight=" + mVideoHeight +
                ", mVideoWidth=" + mVideoWidth +
                ", mReward=" + mReward +
                '}';
    }

    /**
     * Static, so the anonymous task reaches the material and the callback only through the
     * captured parameters.
     */
    private static void parseMedia(String url, final ResultCallback<AdMaterial> callback, final VideoMaterial model) {
        new VideoMetadataTask() {

            // AsyncTask calls this on the main thread, so the field writes and the callback run
            // there.
            @Override
            protected void onPostExecute(Integer[] metadata) {
                // A null result is reported as a failure below.
                parseMetaResult(metadata);
            }

            // metadata holds duration, width and height
            protected void parseMetaResult(Integer[] metadata) {
                // Exactly three entries are required. For example {30, 1280, 720} sets duration
                // 30, width 1280 and height 720, replacing the server's play_duration.
                if (metadata != null && metadata.length == 3) {
                    model.mPlayDuration = metadata[0];
                    model.mVideoWidth = metadata[1];
                    model.mVideoHeight = metadata[2];
                    callback.onResult(new Result<AdMaterial>(
                            Result.SUCCESS, true, "success", model));
                } else {
                    // A null array or one of any other length gives FAILED and leaves all fields
                    // as the constructor set them.
                    callback.onResult(new Result<AdMaterial>(
                            Result.FAILED, false,
                            ResourceIds.stringId("m4399ad_error_parse_video_meta"),
                            model));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
