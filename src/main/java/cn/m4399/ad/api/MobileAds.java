package cn.m4399.ad.api;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import cn.m4399.ad.base.DelegatingAd;
import cn.m4399.ad.base.RewardedVideoAdImpl;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.activity.VideoPlayActivity;
import cn.m4399.ad.control.display.BottomSheetAdController;
import cn.m4399.ad.control.display.CanvasAdController;
import cn.m4399.ad.control.display.InterstitialAdController;
import cn.m4399.ad.view.BannerAdView;

/**
 * For initializing an app with settings. Gets SDK version.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * App's settings for general configuration.
     */
    public static final class Settings {
        private String appId;
        private boolean debuggable;
        private boolean showStatusBar;

        public String getAppId() {
            return appId;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        public boolean isShowStatusBar() {
            return showStatusBar;
        }

        /**
         * Builder for {@link Settings}.
         */
        public static class Builder {
            private Settings settings;

            public Builder() {
                settings = new Settings();
            }

            /**
             * Sets the app id of your app.
             */
            public Builder setAppId(String appId) {
                settings.appId = appId;
                return this;
            }

            /**
             * Enables debug mode if sets to TRUE.
             */
            public Builder setDebuggable(boolean debuggable) {
                settings.debuggable = debuggable;
                return this;
            }

            /**
             * Sets whether the status bar is shown.
             */
            public Builder setShowStatusBar(boolean visible) {
                settings.showStatusBar = visible;
                return this;
            }

            public Settings build() {
                // Returns the same Settings instance, so calling setters after build changes the
                // settings already passed to initialize.
                return settings;
            }
        }

        @Override
        public String toString() {
            return "Settings{" +
                    "mAppId='" + appId + '\'' +
                    ", mDebuggable=" + debuggable +
                    ", mShowStatusBar=" + showStatusBar +
                    '}';
        }
    }

    /**
     * Initializes the Mobile Ads SDK with an app id.
     *
     * @param application the <b>Application</b> context of your app.
     * @param settings    the general configuration of ads for this app.
     */
    public static void initialize(Context application, Settings settings) {
        // Must run before any ad loads. Context, app id and debug flag are all read from
        // SdkManager afterwards.
        SdkManager.getInstance().initialize(application, settings);
    }

    /**
     * @return the SDK version.
     */
    public static String getVersion() {
        return SdkManager.getVersion();
    }

    /**
     * Is the Mobile Ads SDK been initialized.
     *
     * @return TRUE if init successfully, others will return FALSE.
     */
    public static boolean isInited() {
        return SdkManager.getInstance().isInited();
    }

    /**
     * Banner ad.
     */
    public static final class BannerAd extends BannerAdView {

        public BannerAd(Context context) {
            super(context);
        }

        public BannerAd(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public static final class InterstitialAd extends DelegatingAd {
        public InterstitialAd() {
            // The delegate is assigned here, as DelegatingAd requires before any call.
            delegate = new InterstitialAdController();
        }
    }

    public static final class CanvasAd extends DelegatingAd {
        public CanvasAd() {
            delegate = new CanvasAdController();
        }

        public CanvasAd(BottomSheet sheet) {
            // With a sheet, the ad uses BottomSheetAdController instead of CanvasAdController.
            delegate = new BottomSheetAdController(sheet);
        }
    }

    public static final class RewardedVideoAd extends RewardedVideoAdImpl {
        public RewardedVideoAd() {
            // Assigned directly, so the setCloseMode check is bypassed. The default lets the video
            // be closed immediately.
            closeMode = new AdCloseMode.VideoCloseMode(true);
            // Required by AdImpl.show, which builds its intent from this class.
            activityClass = VideoPlayActivity.class;
        }
    }
}
