/*
 * Marker type for view builders, with one sub-interface each for image, text and video material;
 * each takes the material, a layout calculator and the close mode and returns the view.
 */
package cn.m4399.ad.control;

import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.model.material.TextMaterial;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.view.AdLayoutCalculator;

public interface ViewFactory {
    interface ImageViewFactory extends ViewFactory {
        View createImageView(View.OnTouchListener listener, ImageMaterial material, AdLayoutCalculator calculator,
                             AdCloseMode closeMode);
    }

    interface TextViewFactory extends ViewFactory {
        View createTextView(View.OnTouchListener listener, TextMaterial material, AdLayoutCalculator calculator,
                            AdCloseMode closeMode);
    }

    interface VideoViewFactory extends ViewFactory {
        /**
         * Video views take a click listener, whereas image and text views take a touch listener
         * such as AdControl.
         */
        View createVideoView(View.OnClickListener listener, VideoMaterial material, AdLayoutCalculator calculator,
                             AdCloseMode closeMode);
    }
}
