/*
 * Builds an image ad with a brand area filled from a BottomSheet. The calculated rectangle picks
 * one of two content layouts and sizes the image, and the close control's width follows the close
 * mode. The sheet given at construction supplies the brand image and optional texts. Unlike the
 * other image factories, the returned view wraps its content instead of taking the ad rectangle's
 * size.
 */
package cn.m4399.ad.control.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.BottomSheet;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdImageView;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.AdRect;

public class SubCanvasViewFactory implements ViewFactory.ImageViewFactory {
    /**
     * Supplied once and read on every createImageView call, so all views from one factory share
     * the same brand and texts.
     */
    private final BottomSheet sheet;

    public SubCanvasViewFactory(BottomSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public View createImageView(
            View.OnTouchListener touchListener, ImageMaterial material,
            AdLayoutCalculator calculator, AdCloseMode closeMode) {
        AdRect rect = calculator.calculateImageRect(material);
        // When the ad is exactly as wide as the material, the adaptive layout is used; for
        // example, adWidth 720 and materialWidth 720 gives true. Any difference, such as 720
        // against 600, picks the inadaptive layout.
        View adView = createSubCanvas(rect.adWidth == rect.materialWidth);
        AdImageView imageView = adView.findViewById(ResourceIds.viewId("m4399ad_id_view_ad_content"));
        // The cast requires the image's parent in both layouts to be a RelativeLayout; otherwise
        // it throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = rect.materialWidth;
        params.height = rect.materialHeight;
        imageView.setImageBitmap(material.getImage());
        imageView.setOnTouchListener(touchListener);
        View closeView = adView.findViewById(ResourceIds.viewId("m4399ad_id_view_close_ad"));
        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeView.getLayoutParams();
        // Auto-closable mode takes the long close-text width from dimension resources and manual
        // mode the short one. Only the width changes; the height stays as the layout defines it.
        if (closeMode.isAutoClosable()) {
            closeParams.width = getContext().getResources()
                    .getDimensionPixelOffset(ResourceIds.dimenId("m4399ad_close_text_long_width"));
        } else {
            closeParams.width = getContext().getResources()
                    .getDimensionPixelOffset(ResourceIds.dimenId("m4399ad_close_text_short_width"));
        }
        closeView.setOnTouchListener(touchListener);
        bindBrandAndText(adView);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        return adView;
    }

    @SuppressLint("InflateParams")
    private View createSubCanvas(boolean isContentFullWidth) {
        int layoutId = isContentFullWidth ?
                ResourceIds.layoutId("m4399ad_sub_canvas_content_adaptive") :
                ResourceIds.layoutId("m4399ad_sub_canvas_content_inadaptive");
        return LayoutInflater.from(getContext())
                .inflate(layoutId, null);
    }

    /**
     * The brand drawable is always set, whatever the sheet returns, while each text is handled
     * separately below.
     */
    private void bindBrandAndText(View adView) {
        ImageView brand = adView.findViewById(ResourceIds.viewId("m4399ad_id_sub_canvas_brand_drawable"));
        brand.setImageDrawable(sheet.getBrandDrawable());

        // A text is filled and made visible only when non-empty. An empty or null text leaves its
        // view at whatever visibility the layout declares.
        if (!TextUtils.isEmpty(sheet.getPrimaryText())) {
            TextView primary = adView.findViewById(ResourceIds.viewId("m4399ad_id_sub_canvas_primary_text"));
            primary.setText(sheet.getPrimaryText());
            primary.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(sheet.getSecondaryText())) {
            TextView secondary = adView.findViewById(ResourceIds.viewId("m4399ad_id_sub_canvas_secondary_text"));
            secondary.setText(sheet.getSecondaryText());
            secondary.setVisibility(View.VISIBLE);
        }
    }

    private Context getContext() {
        return SdkManager.getInstance().getContext();
    }
}
