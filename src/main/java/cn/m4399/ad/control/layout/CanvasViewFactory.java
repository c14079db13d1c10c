/*
 * Builds the canvas-style image ad. Like the banner, it sizes the image from the calculated
 * rectangle and centres the container at the ad size. Here, though, the close control is chosen at
 * runtime: a ViewStub is inflated with either a delayed auto-close text layout or a manual close
 * button layout. createContentLayout is protected so a subclass can supply another content layout
 * while reusing this assembly.
 */
package cn.m4399.ad.control.layout;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdImageView;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.AdRect;

public class CanvasViewFactory implements ViewFactory.ImageViewFactory {

    @Override
    public View createImageView(
            View.OnTouchListener listener, ImageMaterial material,
            AdLayoutCalculator calculator, AdCloseMode closeMode) {
        AdRect rect = calculator.calculateImageRect(material);
        View adView = createContentLayout();
        AdImageView imageView = (AdImageView) adView
                .findViewById(ResourceIds.viewId("m4399ad_id_view_ad_content"));
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = rect.materialWidth;
        params.height = rect.materialHeight;
        imageView.setImageBitmap(material.getImage());
        imageView.setOnTouchListener(listener);
        ViewStub closeViewStub = (ViewStub) adView
                .findViewById(ResourceIds.viewId("m4399ad_id_close_view_stub"));
        // Auto-closable mode keeps the stub's own size, and the manual button switches to wrap
        // content. A ViewStub hands its layout params to the view it inflates.
        if (closeMode.isAutoClosable()) {
            closeViewStub.setLayoutResource(ResourceIds.layoutId("m4399ad_tv_delay_auto_close"));
        } else {
            closeViewStub.setLayoutResource(ResourceIds.layoutId("m4399ad_img_btn_manual_close"));
            closeViewStub.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            closeViewStub.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Must follow setLayoutResource. A ViewStub can be inflated only once, which holds here
        // because each call inflates a fresh content layout.
        closeViewStub.inflate();

        // Looked up only after the stub is inflated, so views added by the stub's layout can be
        // found.
        adView.findViewById(ResourceIds.viewId("m4399ad_id_view_close_ad"))
                .setOnTouchListener(listener);
        FrameLayout.LayoutParams adViewLayoutParams =
                new FrameLayout.LayoutParams(rect.adWidth, rect.adHeight);
        adViewLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(adViewLayoutParams);
        return adView;
    }

    @SuppressLint("InflateParams")
    protected RelativeLayout createContentLayout() {
        return (RelativeLayout) LayoutInflater.from(SdkManager.getInstance().getContext())
                .inflate(ResourceIds.layoutId("m4399ad_canvas_content"), null);
    }

}
