/*
 * Reuses the canvas ad assembly, including the runtime choice of close control. It only swaps the
 * inflated content layout for the interstitial one, inflated with a null root like its parent's.
 */
package cn.m4399.ad.control.layout;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.support.ResourceIds;

public class InterstitialViewFactory extends CanvasViewFactory {

	@Override
	@SuppressLint("InflateParams")
	protected RelativeLayout createContentLayout() {
		return (RelativeLayout) LayoutInflater
				.from(SdkManager.getInstance().getContext())
				.inflate(ResourceIds.layoutId("m4399ad_interstitial_content"), null);
	}

}
