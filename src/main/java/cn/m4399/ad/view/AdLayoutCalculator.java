/*
 * Scales an image or video material into a container sized by subclasses, keeping its aspect
 * ratio. calculateRect compares the height the material needs at full container width with the
 * container height to choose width or height filling, and returns an AdRect of the container size
 * and the scaled material size.
 */
package cn.m4399.ad.view;

import android.content.res.Resources;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.support.SdkLog;

public abstract class AdLayoutCalculator {

    public abstract float getContainerWidth();

    protected abstract float getContainerHeight();

    /**
     * ad width
     */
    public abstract int getAdWidth();

    /**
     * ad height
     */
    public abstract int getAdHeight();

    /**
     * Looks up the platform's status bar height dimension by name; 0 when the resource is not
     * found.
     */
    protected static float getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimension(resourceId) : 0;
    }

    protected static Resources getResources() {
        return SdkManager.getInstance().getContext().getResources();
    }

    public AdRect calculateImageRect(ImageMaterial material) {
        return calculateRect(material.getImage().getWidth(),
                material.getImage().getHeight());
    }

    public AdRect calculateVideoRect(VideoMaterial material) {
        return calculateRect(material.getVideoWidth(),
                material.getVideoHeight());
    }

    /**
     * Example: a 1080x600 container with a 640x360 video gives ratio 1.78 and needed height 607.5,
     * above 600, so height fills: 1.78*600 = 1066.7, giving AdRect(1080, 600, 1066, 600). In a
     * 1080x1920 container the same video fills width: AdRect(1080, 1920, 1080, 607). A 0x0
     * material gives a NaN ratio, both tests fail, and its own size is used.
     */
    private AdRect calculateRect(int materialWidth, int materialHeight) {
        AdRect rect;
        float containerWidth = getContainerWidth();
        float containerHeight = getContainerHeight();
        float materialRatio = (float) materialWidth / (float) materialHeight;

        SdkLog.logIfDebug("%s, %s, %s, %s, %s",
                containerWidth,
                containerHeight,
                materialWidth,
                materialHeight,
                materialRatio);


        float imageRequireHeight = containerWidth / materialRatio;

        if ((imageRequireHeight - containerHeight) < 0.0000001) {
            // Using width to fill.
            rect = new AdRect(containerWidth,
                    containerHeight,
                    containerWidth,
                    imageRequireHeight);

        } else if ((materialRatio * containerHeight - containerWidth) < 0.0000001) {
            // Using height to fill.
            rect = new AdRect(containerWidth,
                    containerHeight,
                    materialRatio * containerHeight,
                    containerHeight);

        } else {
            // the same size with material.
            rect = new AdRect(containerWidth,
                    containerHeight,
                    materialWidth,
                    materialHeight);

        }

        return rect;
    }
}
