/*
 * Shows an ad's landing page in a WebView inside a fragment, using the VideoMaterial passed in the
 * fragment arguments and loading that material's target URL. onCreateView checks the arguments,
 * inflates the layout and configures the WebView. It wires in an AdWebClient for load timeouts and
 * errors, a chrome client for the progress bar and for known broken page titles, and a download
 * listener that hands files to another app. The fragment is also the touch listener, and it
 * reports taps to the material. Back presses step back through the WebView history before the host
 * activity handles them, and onDestroy cancels any pending load timeout.
 */
package cn.m4399.ad.control.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.ad.base.AdImpl;
import cn.m4399.ad.control.SdkChecks;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.activity.BackPressInterceptor;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.view.AdWebView;
import cn.m4399.ad.view.smoothprogressbar.SmoothProgressBar;

import static cn.m4399.ad.support.ResourceIds.layoutId;
import static cn.m4399.ad.support.ResourceIds.stringId;
import static cn.m4399.ad.support.ResourceIds.viewId;

public class AdBrowserFragment extends Fragment implements View.OnTouchListener, BackPressInterceptor {
    private View contentView;
    private AdWebView adWebView;
    private AdWebClient webClient;

    private VideoMaterial material;
    /**
     * Coordinates of the most recent ACTION_DOWN on the WebView, kept until the next ACTION_UP
     * reports them together with the up position.
     */
    private float downX;
    private float downY;

    /**
     * Succeeds only when the arguments hold a material with a non-empty target URL; any exception
     * from reading or casting the serialized value counts as failure instead of crashing.
     */
    private boolean loadArguments() {
        if (getArguments() == null) {
            return false;
        }
        try {
            material = (VideoMaterial) getArguments().getSerializable(AdImpl.KEY_AD_MATERIAL);
            return material != null && !TextUtils.isEmpty(material.getTargetUrl());
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logError("Retrieve data from intent failed: %s", e.getMessage());
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // On bad arguments a toast is shown. On a first creation there is no WebView yet, so
        // consumesBackPress returns false and the host activity is finished. The superclass view
        // is returned, so no ad layout is shown.
        if (!loadArguments()) {
            Toast.makeText(getAppContext(), stringId("m4399ad_error_url_exception"), Toast.LENGTH_SHORT)
                    .show();
            if (!consumesBackPress() && getActivity() != null) {
                getActivity().finish();
            }
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        contentView = inflater.inflate(layoutId("m4399ad_fragment_ad_browser"), container, false);
        setupWebView(material.getTargetUrl());
        bindCloseButton();

        return contentView;
    }

    private void bindCloseButton() {
        // The close label finishes the host activity directly, skipping any WebView history.
        TextView close = (TextView) contentView.findViewById(viewId("m4399ad_id_view_close_ad"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String landingUrl) {
        adWebView = (AdWebView) contentView.findViewById(viewId("m4399ad_id_view_ad_content"));
        WebSettings settings = adWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // setMixedContentMode exists only from API 21, one above KITKAT_WATCH; compatibility mode
        // lets an HTTPS page load some HTTP content.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Add web view client
        webClient = new AdWebClient();
        adWebView.setWebViewClient(webClient);
        // Add web chrome client
        adWebView.setWebChromeClient(chromeClient);
        // For downloading when webview cannot handle
        adWebView.setDownloadListener(downloadListener);
        // Add touch listener
        adWebView.setOnTouchListener(this);
        // Load url
        adWebView.loadUrl(landingUrl);

        // Reports event 9 to the material right after the load is started, not when the page
        // finishes.
        material.onAdEvent(9, new Bundle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the queued timeout so no timeout toast appears after the fragment is gone;
        // webClient is null when onCreateView returned early.
        if (webClient != null) {
            webClient.onDestroy();
        }
        webClient = null;
        chromeClient = null;
    }

    @Override
    public boolean consumesBackPress() {
        // Uses the back press for WebView history when there is a page to return to, otherwise
        // returns false so the host handles it. Calling it also navigates, which is the side
        // effect onReceivedTitle relies on.
        if (adWebView != null && adWebView.canGoBack()) {
            adWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Watches each page load: starting a load arms a 15-second timeout, finishing it disarms the
     * timeout, and failures appear as toasts. The timeout only shows a toast and does not stop the
     * load.
     */
    private class AdWebClient extends WebViewClient {

        private final int timeoutMillis = 15 * 1000;
        private final int timeoutMessage = 4444;

        /**
         * Runs on the main looper and reacts only to the timeout message, by showing a toast.
         * Returning false passes the message on to the handler's own handleMessage, which is not
         * overridden here.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == timeoutMessage) {
                    Toast.makeText(getAppContext(),
                            stringId("m4399ad_error_load_url_timeout"),
                            Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });

        /**
         * Posted when a page starts. When it fires 15 s later, it sends the timeout message
         * through the same handler, so clearTimeout can cancel both the runnable and the message.
         */
        private Runnable timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(timeoutMessage);
                msg.sendToTarget();
            }
        };

        /**
         * removeCallbacksAndMessages(null) drops every pending runnable and message of this
         * handler. Timeouts armed by several onPageStarted calls are therefore all cleared by one
         * page finish.
         */
        private void clearTimeout() {
            mHandler.removeCallbacks(timeoutRunnable);
            mHandler.removeCallbacksAndMessages(null);
        }

        private void onDestroy() {
            clearTimeout();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Load timeout handling
            if (!SdkChecks.isNetworkAvailable()) {
                if (getActivity() != null) {
                    Toast.makeText(getAppContext(),
                            stringId("m4399ad_error_no_network"),
                            Toast.LENGTH_SHORT).show();

                    if (adWebView.canGoBack()) {
                        adWebView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
            } else {
                mHandler.postDelayed(timeoutRunnable, timeoutMillis);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Disarms the timeout armed in onPageStarted, so a page that finishes within 15 s
            // shows no toast.
            clearTimeout();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Shows a load-failed toast and leaves the error page in the WebView.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(getAppContext(),
                    stringId("m4399ad_error_url_load_failed"),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The user decides on a certificate error: Continue calls proceed and the page loads,
            // while Cancel calls cancel and the load stops.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(stringId("m4399ad_ssl_error_dialog_title"))
                    .setMessage(stringId("m4399ad_ssl_error_dialog_message"))
                    .setPositiveButton(stringId("m4399ad_dialog_continue"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(stringId("m4399ad_dialog_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The string resource holds titles of broken pages, and a match is a substring test of
            // this title within that text. On a match the view is blanked, loading stops, and
            // consumesBackPress steps back in history when possible.
            if (getString(stringId("m4399ad_corrupt_page_titles")).contains(title)) {
                view.loadUrl("about:blank");
                Toast.makeText(getAppContext(),
                        stringId("m4399ad_error_url_load_failed"),
                        Toast.LENGTH_LONG).show();
                adWebView.stopLoading();
                consumesBackPress();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Looks up the progress bar on every callback. Progress 100 hides it; any other value
            // shows the bar at that value, for example 40 shows it at 40.
            SmoothProgressBar progressBar = (SmoothProgressBar) contentView
                    .findViewById(viewId("m4399ad_id_smooth_progressbar"));
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
            super.onProgressChanged(view, progress);
        }
    };

    /**
     * Files the WebView cannot show go to whichever activity handles ACTION_VIEW for the URL;
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false for every event, so the WebView still scrolls and clicks normally. Each
        // ACTION_UP, including the end of a scroll, reports event 10 with the down and up
        // coordinates as strings (a down at 120.5, 300.0 gives "120.5" and "300.0"), then reports
        // event 2.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_MOTION_ACTION_DOWN_X", String.valueOf(downX));
            bundle.putString("KEY_MOTION_ACTION_DOWN_Y", String.valueOf(downY));
            bundle.putString("KEY_MOTION_ACTION_UP_X", String.valueOf(motionEvent.getX()));
            bundle.putString("KEY_MOTION_ACTION_UP_Y", String.valueOf(motionEvent.getY()));
            material.onAdEvent(10, bundle);
            material.onAdEvent(2, new Bundle());
        }
        return false;
    }

    /**
     * Toasts use the SDK's stored context instead of getActivity(), which can be null when
     * callbacks arrive after the fragment is detached.
     */
    private Context getAppContext() {
        return SdkManager.getInstance().getContext();
    }
}
