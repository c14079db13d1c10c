/*
 * Connects the cn.m4399 MobileAds SDK to the BaseADAgent contract. Each load or open call builds
 * an SDK ad object, and that ad's listener reports load, show, click and close back to the ADParam
 * that asked for it. loadAdSource must run before any ad is loaded: it initialises the SDK once
 * with the app id and asks for any missing phone-state and location permissions. Interstitials are
 * kept per param id once loaded, rewarded videos share one current ad and a list of waiting
 * params, and banners live in one bottom-centred container that reloads every 30 seconds until
 * closeBanner stops it.
 */
package com.norneVio.ADAgents;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.BannerPosition;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.api.RewardedVideoAdListener;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements Runnable so this same instance can be posted to mHandler as the banner reload task.
 */
public class Ad4399Agent extends BaseADAgent implements Runnable {
    static final String TAG = "Ad4399Agent";
    public static final String AGENTNAME = "Ad4399";
    /**
     * Request code sent with the permission request made in requestPermissionIfNeed.
     */
    public static final int REQUEST_PERMISSION_CODE = 0x00000001;

    String mAppid = "";
    private FrameLayout mBannerAdContainer = null;
    private MobileAds.BannerAd mBanner;
    private MobileAds.CanvasAd mSplash;
    private MobileAds.InterstitialAd mInterstialAd;
    private MobileAds.RewardedVideoAd mVideo;
    /**
     * Loaded interstitials keyed by ADParam id. A later load with the same id replaces the entry,
     * and openIntersitial reads entries without removing them.
     */
    private HashMap<Integer, MobileAds.InterstitialAd> mInterstitialAdMap = new HashMap<>();

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the agent, so reload
     * posts run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Param of the latest openBanner. It is set to null on cancel, so a run that still fires then
     * does nothing.
     */
    private ADParam mReloadParam;
    @Override
    public void run() {
        // openBanner schedules the next run itself, so each run keeps the 30-second reload cycle
        // going.
        if (mReloadParam!=null)
            openBanner(mReloadParam);
    }

    private void reloadBannerDelay(ADParam param, long delay) {
        mReloadParam = param;
        mHandler.postDelayed(this, delay);
    }

    private void cancleReloadBanner() {
        // removeCallbacks drops every pending post of this runnable, not just the latest.
        mHandler.removeCallbacks(this);
        mReloadParam = null;
    }

    public Ad4399Agent() {

    }





    @Override
    public String getAgentName(){return AGENTNAME;}


    @Override
    public boolean init(Activity activity) {
        super.init(activity);
        // Reports init as finished at once; the SDK itself is only set up later in loadAdSource.
        onInitFinish();
        Log.d(TAG, "init end");
        return true;
    }

    @Override
    public void loadAdSource(ADSourceParam adSourceParam) {
        Log.d(TAG, "loadAdSource");
        mAppid = adSourceParam.getAppId();
        MobileAds.Settings settings = new MobileAds.Settings.Builder().setAppId(mAppid).setDebuggable(false).setShowStatusBar(false).build();
        Log.d(TAG, "loadAdSource 1, mAppid:"+mAppid);
        Log.d(TAG, "1 MobileAds.isInited:" + MobileAds.isInited());
        // The SDK is initialised only once. If loadAdSource is called again with another app id,
        // mAppid changes but the new settings are not passed to the SDK.
        if(!MobileAds.isInited()){
            MobileAds.initialize(mActivity.getApplicationContext(), settings);
        }
        Log.d(TAG, "2 MobileAds.isInited:" + MobileAds.isInited());
        requestPermissionIfNeed();
        Log.d(TAG, "loadAdSource end");
    }

    private  void requestPermissionIfNeed(){
        String[] permissions={
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // Missing permissions are joined with commas and split back. For example, two missing give
        // "A,B,", which splits to [A, B] because split drops trailing empty strings.
        StringBuilder permissionsPending=new StringBuilder();
        for (String permission :permissions){
            if (!hasPermissions(permission))
                permissionsPending.append(permission + ",");
        }
        // Nothing is requested when every permission is already granted.
        if (permissionsPending.length()>0)
            ActivityCompat.requestPermissions(
                    mActivity,permissionsPending.toString().split(","),REQUEST_PERMISSION_CODE);
    }
    private boolean hasPermissions(final String permission){
        // Below API 23 permissions are granted at install, so they count as held. Otherwise any
        // result other than PERMISSION_DENIED counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(mActivity.getApplicationContext(), permission)
                != PackageManager.PERMISSION_DENIED;
    }

    @Override
    public void loadSplash(final ADParam adParam) {
        Log.i(TAG, "loadSplash, adParam.getId" + adParam.getId());
        mSplash = new MobileAds.CanvasAd();
        mSplash.setAdUnitId(adParam.getCode());
        mSplash.setCloseMode(new AdCloseMode.DelayedAuto(5));
        AdRequest request = new AdRequest.Builder().build();
        // Impression maps to openSuccess, load failure to load fail, load to load success, then
        // click and close. The interstitial listener uses the same mapping.
        mSplash.loadAd(request, new AdListener() {

            @Override
            public void onAdImpressed() {
                Log.i(TAG, "loadSplash:onAdShow");
                adParam.openSuccess();
            }

            @Override
            public void onAdLoadFailed(String message) {
                Log.i(TAG, "loadSplash:onAdFailed:---" + message.toString());
                adParam.setStatusLoadFail();
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "loadSplash:onAdReady");
                adParam.setStatusLoadSuccess();
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "loadSplash:onAdClick");
                adParam.onClicked();
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "loadSplash:onAdClosed");
                adParam.setStatusClosed();
            }
        });
        Log.d(TAG, "loadSplash end");
    }

    @Override
    public void openSplash(ADParam adParam) {
        Log.d(TAG, "openSplash  adParam.getId:" + adParam.getId());
        // Shows the splash from the latest loadSplash. If none was made, nothing happens and the
        // param gets no callback.
        if (mSplash != null)
            mSplash.show(mActivity);
    }

    @Override
    public void loadIntersitial(final ADParam adParam) {
        Log.d(TAG, "loadIntersitial  adParam.getId:" + adParam.getId());
        String code = adParam.getCode();
        AdRequest request = new AdRequest.Builder().build();
        // The final local keeps a reference to this load's ad for the listener, since
        // mInterstialAd may be replaced by a later load before this one finishes.
        final MobileAds.InterstitialAd interstialAd = mInterstialAd = new MobileAds.InterstitialAd();
        mInterstialAd.setAdUnitId(code);
        mInterstialAd.loadAd(request, new AdListener() {

            @Override
            public void onAdImpressed() {
                Log.i(TAG, "mInterstialAd:onAdShow");
                adParam.openSuccess();
            }

            @Override
            public void onAdLoadFailed(String message) {
                Log.i(TAG, "mInterstialAd:onAdFailed:---" + message.toString());
                adParam.setStatusLoadFail();
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "mInterstialAd:onAdReady");
                adParam.setStatusLoadSuccess();
                // Only loaded ads are stored under the param id, each the ad its own load made. An
                // id with no entry makes openIntersitial call openFail.
                mInterstitialAdMap.put(adParam.getId(), interstialAd);
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "mInterstialAd:onAdClick");
                adParam.onClicked();
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "mInterstialAd:onAdClosed");
                adParam.setStatusClosed();
            }
        });
        Log.d(TAG, "loadIntersitial end");
    }

    @Override
    public void openIntersitial(ADParam param) {
        Log.d(TAG, "openIntersitial");
        MobileAds.InterstitialAd interstialAd = mInterstitialAdMap.get(param.getId());
        // A shown ad stays in the map, so opening the same id again calls show on that same
        // object.
        if (interstialAd != null)
            interstialAd.show(mActivity);
        else
            param.openFail();
    }

    @Override
    public void closeIntersitial(ADParam param) {
        Log.d(TAG, "closeIntersitial");
    }

    @Override
    public void loadBanner(ADParam adParam) {
        Log.d(TAG, "loadBanner  adParam.getId:" + adParam.getId());
        // The container is built only on the first loadBanner: a full-screen RelativeLayout
        // overlay added over the activity content, holding a FrameLayout pinned bottom-centre.
        // Later calls reuse it.
        if (mBannerAdContainer == null) {
            RelativeLayout relativeLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams relativeLayoutParam = new
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mBannerAdContainer = new FrameLayout(mActivity);
            RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            flp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            flp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(mBannerAdContainer, flp);
            mActivity.addContentView(relativeLayout, relativeLayoutParam);
        }
        // Success is reported without any network request; the banner ad itself is requested in
        // openBanner.
        adParam.setStatusLoadSuccess();
    }

    @Override
    public void openBanner(final ADParam adParam) {
        Log.d(TAG, "openBanner");
        // The reload is scheduled before the request, so the banner refreshes every 30000 ms
        // whether this load succeeds or fails.
        reloadBannerDelay(adParam, 30000);
        AdRequest request = new AdRequest.Builder().build();
        // Each open builds a fresh BannerAd and stores it in mBanner, which the load listener adds
        // to the container.
        mBanner = new MobileAds.BannerAd(mActivity.getApplicationContext());
        mBanner.setAdUnitId(adParam.getCode());
        mBanner.setAdPosition(BannerPosition.Bottom);
        mBanner.loadAd(request, new AdListener() {
            @Override
            public void onAdImpressed() {
                Log.i(TAG, "VivoBannerAd:onAdShow");
            }

            @Override
            public void onAdLoadFailed(String message) {
                Log.i(TAG, "VivoBannerAd:onAdFailed");
            }


            @Override
            public void onAdLoaded() {
                Log.i(TAG, "VivoBannerAd:onAdReady");
                // Old banner views are cleared first so only one is shown. If the param was closed
                // meanwhile, the container is left empty.
                mBannerAdContainer.removeAllViews();
                if (adParam.getStatus() == ADParam.ADItemStaus_Closed) {
                    Log.d(TAG, "loadBannerAd onBannerAdLoad :ADParam.ADItemStaus_Closed ,return");
                    return;
                }
                mBannerAdContainer.addView(mBanner);
                mBanner.show(mActivity);
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "VivoBannerAd:onAdClick");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "VivoBannerAd:onAdClosed");
            }

        });
    }

    @Override
    public void closeBanner(ADParam adParam) {
        // The reload is cancelled first so a pending run cannot reopen the banner after it is
        // closed.
        cancleReloadBanner();
        mBannerAdContainer.removeAllViews();
        if (mBanner != null) {
            mBanner.destroy();
            mBanner = null;
        }
    }

    /**
     * Static, so it is shared by every agent instance. It holds the id passed to the last
     * openVideo, and onVideoPlayCompleted matches queued params against it.
     */
    private static int oppenningAdParamID;
    /**
     * Params waiting on a video. One is added per loadVideo call and removed on its own load
     * failure or when its video completes.
     */
    private List<ADParam> adParamList = new ArrayList<ADParam>();
    @Override
    public void loadVideo(final ADParam adParam) {
        adParamList.add(adParam);
        // The final local is compared with mVideo in onAdLoaded, to tell this load apart from a
        // newer one.
        final MobileAds.RewardedVideoAd video = mVideo = new MobileAds.RewardedVideoAd();
        mVideo.setAdUnitId(adParam.getCode());
        mVideo.setCloseMode(new AdCloseMode.VideoCloseMode(true));
        AdRequest request = new AdRequest.Builder().build();

        if (!mVideo.isLoading()) {
            mVideo.loadAd(request, new RewardedVideoAdListener() {
                @Override
                public void onAdLoaded(){
                    Log.e(TAG, "loadVideo : onIsReady");
                    // Every param queued through loadVideo is marked loaded once the video that
                    // openVideo shows has loaded, not only the param that started it. An older
                    // video's load marks none.
                    if (video != mVideo)
                        return;
                    for (ADParam adParam1 : adParamList) {
                        adParam1.setStatusLoadSuccess();
                    }
                }

                @Override
                public void onAdLoadFailed(String e) {
                    Log.e(TAG, "loadVideo : onNotReady : " + e);
                    // A failure marks and removes only the param that started this load; other
                    // queued params keep waiting.
                    adParam.setStatusLoadFail();
                    adParamList.remove(adParam);
                }

                @Override
                public void onVideoPlayStart() {

                }

                @Override
                public void onVideoPlayCompleted() {
                    Log.e(TAG, "onVideoComplete");
                    // Every queued param whose id equals the opening id is marked opened and
                    // successful, then removed. Iterator.remove avoids a
                    // ConcurrentModificationException during the loop.
                    Iterator<ADParam> iterator = adParamList.iterator();
                    while (iterator.hasNext()) {
                        ADParam adParam1 = iterator.next();
                        if (adParam1.getId() == oppenningAdParamID) {
                            adParam1.setStatusOpened();
                            adParam1.openSuccess();
                            iterator.remove();
                        }
                    }
                }

                @Override
                public void showReward(double realCoin) {

                }
            });
        }
    }

    @Override
    public void openVideo(ADParam adParam) {
        // The id is recorded before the loaded check, so the completion callback can find the
        // param.
        oppenningAdParamID = adParam.getId();
        if (mVideo != null && mVideo.isLoaded()) {
            Log.d(TAG, "openVideo : showRewardVideoAd");
            mVideo.show(mActivity);
            // Clearing mVideo after show means each loaded video plays once, and a later openVideo
            // fails until loadVideo runs again.
            mVideo = null;
        } else {
            Log.d(TAG, "openVideo : mttRewardVideoAd == null  请先加载广告");
            adParam.openFail();
        }

    }

    @Override
    public void closeVideo(ADParam adParam) {

    }

    @Override
    public void loadOfferWall(ADParam adParam) {

    }

    @Override
    public void openOfferWall(ADParam adParam) {

    }

    public static int dpToPx(float dp) {
        // Uses system display metrics rather than the activity's. For example, density 2.0 turns
        // 24 dp into 48 px, rounded by Math.round.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static int sp2px(float spValue) {
        final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds positive values. For example, scaledDensity 1.5
        // and 15 sp give 22.5 + 0.5, which truncates to 23.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int getScreenHeight(Context c){
        WindowManager wm = (WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Reads metrics of the default display through the WindowManager of the given context.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取屏幕的宽度px
     */
    public static int getScreenWidth(Context c) {
        // Uses the same default-display metrics as getScreenHeight, returning their width instead.
        WindowManager wm = (WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }
}
