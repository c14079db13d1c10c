/*
 * Lifecycle shared by each ad kind: configure, load with a listener, show, hide, destroy, and
 * query load state.
 */
package cn.m4399.ad.api;

import android.app.Activity;

public interface AdPrototype {
  void setAdUnitId(String adUnitId);

  void setCloseMode(AdCloseMode mode);

  void loadAd(AdRequest request, AdListener listener);

  void show(Activity activity);

  void hide() throws IllegalAccessException;

  void destroy();

  boolean isLoaded();

  boolean isLoading();
}
