/*
 * Callback through which an ad event's code and data bundle are reported.
 */
package cn.m4399.ad.model;

import android.os.Bundle;

public interface AdEventListener {
    void onAdEvent(final int eventCode, final Bundle eventData);
}
