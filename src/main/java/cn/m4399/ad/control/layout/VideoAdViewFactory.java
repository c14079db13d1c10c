/*
 * Builds the container for a video ad. The calculator's video rectangle sizes both the SurfaceView
 * and the outer layout, which is centred in a FrameLayout parent. One click listener receives
 * clicks from the close, download and sound controls and gets the clicked view to tell them apart.
 * No playback is set up here; the SurfaceView is only sized.
 */
package cn.m4399.ad.control.layout;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.AdRect;

public class VideoAdViewFactory implements ViewFactory.VideoViewFactory {
    @SuppressLint("InflateParams")
    private RelativeLayout createContentLayout() {
        return (RelativeLayout) LayoutInflater.from(SdkManager.getInstance().getContext())
                .inflate(ResourceIds.layoutId("m4399ad_fragment_video_ad"), null);
    }

    @Override
    public View createVideoView(
            View.OnClickListener listener, VideoMaterial material,
            AdLayoutCalculator calculator, AdCloseMode closeMode) {
        // Unlike the image factories, this uses calculateVideoRect and takes its sizes from the
        // VideoMaterial.
        AdRect rect = calculator.calculateVideoRect(material);
        View adView = createContentLayout();
        SurfaceView surfaceView = adView
                .findViewById(ResourceIds.viewId("m4399ad_id_view_ad_content"));
        // The cast assumes the SurfaceView's parent in this layout is a RelativeLayout.
        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) surfaceView
                .getLayoutParams();
        videoParams.width = rect.materialWidth;
        videoParams.height = rect.materialHeight;

        View closeView = adView.findViewById(ResourceIds.viewId("m4399ad_id_view_close_ad"));
        closeView.setOnClickListener(listener);

        //下载按钮
        View downloadBtn = adView.findViewById(ResourceIds.viewId("m4399ad_id_btn_start_download"));
        downloadBtn.setOnClickListener(listener);

        //声音控制
        View soundCtrl = adView.findViewById(ResourceIds.viewId("m4399ad_id_check_sound_control"));
        soundCtrl.setOnClickListener(listener);

        // The container takes the ad size while the surface takes the material size, so a smaller
        // surface sits inside the larger container.
        FrameLayout.LayoutParams adViewLayoutParams =
                new FrameLayout.LayoutParams(rect.adWidth, rect.adHeight);
        adViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(adViewLayoutParams);
        return adView;
    }

}
