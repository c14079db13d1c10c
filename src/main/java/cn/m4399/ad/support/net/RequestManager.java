/*
 * Holds one process-wide Volley queue using HurlStack; init creates and starts it and must run
 * before any request calls getQueue.
 */
package cn.m4399.ad.support.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Request queue initialization and access.
 */
public class RequestManager {
    private static RequestQueue queue;

    public static void init(Context context) {
        queue = Volley.newRequestQueue(context, new HurlStack());
        queue.start();
    }

    static RequestQueue getQueue() {
        return queue;
    }
}
