/*
 * Drives an ad shown in the app's own views: loadAd validates the unit id, builds a request from
 * adType and a subclass's layout calculator, and fetches material; the callbacks set the load
 * flags and notify the listener. show does nothing until loaded, then reports an impression. As
 * the touch listener of the ad views, the class turns taps into click reports and close requests.
 * hide and destroy both fire onAdClosed and drop the listener, so the next loadAd must supply it
 * again.
 */
package cn.m4399.ad.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.control.display.MaterialLoader;
import cn.m4399.ad.model.AdRequestBuilder;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.view.AdLayoutCalculator;

/**
 * Control ad window's life cycle, show, close, hide and setting close mode.
 */
public abstract class AdControl implements View.OnTouchListener {
  /**
   * Passed as the type of each request; stays 0 unless a subclass or setAdType changes it.
   */
  protected int adType = 0;
  protected AdCloseMode closeMode;

  private String adUnitId;
  private AdMaterial material;
  private boolean loaded;
  private boolean loading;
  private AdListener listener;
  private MaterialLoader loader = new MaterialLoader();
  private float downX;
  private float downY;

  public void loadAd(AdRequest request, AdListener listener) {
    // Stored before validation, so even a failed validation reaches this listener.
    this.listener = listener;

    // Loading status.
    loading = true;
    loaded = false;

    Result<Void> result = validateAdUnitId();
    if (!result.isSuccess()) {
      onAdLoadFailed(result.getMessage());
      return;
    }

    // Prepare request, the layout calculator is supplied by subclasses.
    AdRequestBuilder model = request.transform(adUnitId, createLayoutCalculator(), adType);

    // Fetch materials.
    loader.loadMaterial(model, new AdListener() {
      @Override
      public void onAdLoadFailed(String msg) {
        AdControl.this.onAdLoadFailed(msg);
      }
    }, new MaterialLoader.LoadCallback<AdMaterial>() {
      @Override
      public void onLoaded(AdMaterial material) {
        onMaterialLoaded(material);
      }
    });
  }

  public void show(Activity activity) {
    if (!loaded) {
      return;
    }

    // The material gets event code 1 with an empty bundle before the listener hears of the
    // impression; each call to show repeats both.
    material.onAdEvent(1, new Bundle());

    onAdImpressed();
  }

  public void hide() {
    SdkLog.logObject("ad is hidden");
    closeAd();
  }

  public void destroy() {
    SdkLog.logObject("ad is destroyed");
    // State is cleared before closeAd, so isLoaded is already false by the time onAdClosed runs.
    this.loading = this.loaded = false;
    this.material = null;
    closeAd();
  }

  public final boolean isLoaded() {
    return this.loaded;
  }

  public final boolean isLoading() {
    return this.loading;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int viewId = v.getId();
    int action = event.getAction();

    // A release on the close view destroys the ad; on the content view a press records the
    // coordinates, and a release reports a click and sends event code 2 with press and release
    // coordinates as strings, e.g. "120.5".
    if (viewId == ResourceIds.viewId("m4399ad_id_view_close_ad")
        && action == MotionEvent.ACTION_UP) {
      destroy();
    } else if (viewId == ResourceIds.viewId("m4399ad_id_view_ad_content")) {
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getX();
          downY = event.getY();
          break;
        case MotionEvent.ACTION_UP:
          onAdClicked();
          Bundle opts = new Bundle();
          opts.putString("KEY_MOTION_ACTION_DOWN_X", String.valueOf(downX));
          opts.putString("KEY_MOTION_ACTION_DOWN_Y", String.valueOf(downY));
          opts.putString("KEY_MOTION_ACTION_UP_X", String.valueOf(event.getX()));
          opts.putString("KEY_MOTION_ACTION_UP_Y", String.valueOf(event.getY()));
          if (material != null) {
            material.onAdEvent(2, opts);
          }
          break;
        default:
          break;
      }
    }
    // Every touch on any view using this listener is consumed, including views with other ids.
    return true;
  }

  public void onMaterialLoaded(AdMaterial material) {
    SdkLog.logObject("load ad data success");
    this.material = material;

    loading = false;
    loaded = true;

    if (null != listener) {
      listener.onAdLoaded();
    }
  }

  protected void onAdLoadFailed(String msg) {
    SdkLog.logObject("onAdLoadFailed:" + msg);

    loading = false;
    loaded = false;

    if (null != listener) {
      listener.onAdLoadFailed(msg);
    }
  }

  private void onAdClicked() {
    SdkLog.logObject("onAdClicked");
    if (null != listener) {
      listener.onAdClicked();
    }
  }

  private void onAdImpressed() {
    SdkLog.logObject("onAdImpressed");
    if (null != listener) {
      listener.onAdImpressed();
    }
  }

  private void closeAd() {
    SdkLog.logObject("onCloseAd");
    if (null != listener) {
      listener.onAdClosed();
      // Clearing the listener makes a second hide or destroy silent; later clicks and impressions
      // are not reported until loadAd sets a listener again.
      listener = null;
    }
  }

  public String getAdUnitId() {
    return this.adUnitId;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setCloseMode(AdCloseMode closeMode) {
    this.closeMode = closeMode;
  }

  public void setAdType(int adType) {
    this.adType = adType;
  }

  protected final Context getContext() {
    return SdkManager.getInstance().getContext();
  }

  protected Result<Void> validateAdUnitId() {
    return loader.validateRequest(this.adUnitId);
  }

  protected boolean isActivityAvailable(Activity activity) {
    return activity != null && !activity.isFinishing();
  }

  protected abstract ViewFactory createViewFactory();

  protected abstract AdLayoutCalculator createLayoutCalculator();

  protected abstract boolean isFullScreen();
}
