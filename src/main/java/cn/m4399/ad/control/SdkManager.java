/*
 * Process-wide singleton holding the application context, settings, device-id provider and the
 * shared ad listener. initialize must run first: it stores the context and settings, which the
 * environment checks and later getters read, then sets up logging, resources, networking, the
 * device id, crash reporting and a receiver for newly installed packages. Getters that read
 * settings throw NullPointerException before initialize.
 */
package cn.m4399.ad.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.model.receiver.PackageAddedReceiver;
import cn.m4399.ad.model.settings.UdidProvider;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.exception.ExceptionFormatter;
import cn.m4399.ad.support.exception.ExceptionInterceptor;
import cn.m4399.ad.support.net.RequestManager;

import java.io.File;

/**
 * Mobile Ads Sdk global agent.
 */
public final class SdkManager {
    private Context appContext;
    private MobileAds.Settings settings;
    private AdListener listener;
    private UdidProvider udidProvider;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static String getVersion() {
        return "1.1.1";
    }

    /**
     * Init with application's context.
     */
    public void initialize(Context context, MobileAds.Settings settings) {
        // Must be set before SdkChecks runs, since the checks read it; keeping the application
        // context means the singleton holds no Activity.
        appContext = context.getApplicationContext();
        this.settings = settings;

        // Check environment.
        SdkChecks.checkEnvironment();
        // Reached only when the checks pass; a check failure leaves initialize with context and
        // settings already set.
        SdkLog.setLevel(settings.isDebuggable());
        ResourceIds.setContext(context);
        RequestManager.init(appContext);

        udidProvider = new UdidProvider();
        udidProvider.init(appContext);

        // Exception handler cfg.
        ExceptionFormatter formatter = new ExceptionFormatter()
            .appendKey("appKey")
            .appendValue(getAppId())
            .appendKey("appPkg")
            .appendValue(appContext.getPackageName())
            .appendKey("sdk_version")
            .appendValue(getVersion())
            .appendKey("sdk_name")
            .appendValue("SampleAdSDK");
        // Crash reports are written under the cache's exception directory, tagged with app id,
        // package, SDK version and name, and scoped by this SDK's own package prefix.
        ExceptionInterceptor.install(getExceptionDir(),
            "cn.m4399.ad",
            "http://crash-report.example/openapiv2/report-index.html",
            formatter);

        // Register package added receiver.
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would not
        // match them.
        filter.addDataScheme("package");
        appContext.registerReceiver(receiver, filter);
    }

    public Context getContext() {
        return this.appContext;
    }

    public String getAppId() {
        return settings.getAppId();
    }

    public boolean isShowStatusBar() {
        return settings.isShowStatusBar();
    }

    boolean isDebuggable() {
        return settings.isDebuggable();
    }

    public String getDownloadDir() {
        return appContext.getCacheDir().getAbsolutePath() + File.separator + "download";
    }

    private String getExceptionDir() {
        return appContext.getCacheDir().getAbsolutePath() + File.separator + "exception";
    }

    public String getDeviceId() {
        return udidProvider != null ? udidProvider.getUdid() : "";
    }

    public boolean isInited() {
        return this.appContext != null && this.settings != null;
    }

    public AdListener getListener() {
        return listener;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    private static final class InstanceHolder {
        /**
         * The holder class is loaded on first getInstance, giving lazy creation that the JVM makes
         * thread-safe; the static field keeps only the application context.
         */
        @SuppressLint("StaticFieldLeak")
        private static final SdkManager INSTANCE = new SdkManager();
    }
}
