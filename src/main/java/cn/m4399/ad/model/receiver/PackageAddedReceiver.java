/*
 * Reports install trackers once a package is installed, reading them from preferences by package
 * name.
 */
package cn.m4399.ad.model.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.m4399.ad.model.BroadcastNotifier;
import cn.m4399.ad.support.serialize.SerializableJSONArray;

/**
 * Reports the install trackers that event 7 saved under a package name once that package is added.
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent data is "package:<name>", so getSchemeSpecificPart yields the name used as
        // the key under "m4399ad". For example, DisplayAdsTest sends package:com.example.adapp.
        SerializableJSONArray trackers = SerializableJSONArray.fromPref(context, "m4399ad",
                intent.getData().getSchemeSpecificPart());
        // Null when no trackers were saved for that package, in which case nothing is reported.
        if (trackers != null) {
            BroadcastNotifier.notifyCallbacks(trackers);
        }
    }
}
