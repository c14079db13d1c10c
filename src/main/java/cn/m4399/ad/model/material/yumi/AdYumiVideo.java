/*
 * Video material from a JSON payload that also reports landing page clicks to their own trackers.
 */
package cn.m4399.ad.model.material.yumi;

import android.os.Bundle;

import cn.m4399.ad.model.BroadcastNotifier;
import cn.m4399.ad.model.material.VideoMaterial;

import org.json.JSONObject;

public class AdYumiVideo extends VideoMaterial {
    public AdYumiVideo(JSONObject payload) {
        super(payload);
    }

    /**
     * Event 10 is a click on the landing page, reported to the target page click trackers.
     */
    @Override
    public void onAdEvent(int what, Bundle args) {
        // The base class handles every event first; this class only adds the extra report for
        // event 10.
        super.onAdEvent(what, args);
        if (what == 10) {
            BroadcastNotifier.notifyCallbacks(getTargetClickCallbacks());
        }
    }
}
