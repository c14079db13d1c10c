/*
 * Gives AdLayoutCalculator fixed sizes read from the four resource ids passed at construction. The
 * container width and height are dimension resources, which getDimension returns in pixels for the
 * current density. The requested ad width and height are plain integers, used unscaled. Values are
 * read on every call rather than cached, so they always follow the current resources.
 */
package cn.m4399.ad.view.layout;

import cn.m4399.ad.view.AdLayoutCalculator;

/**
 * A fixed-size ad: the container from two dimension resources, the size sent to the server from
 * two integer resources.
 */
public class BannerLayoutCalculator extends AdLayoutCalculator {
    private final int widthDimenId;
    private final int heightDimenId;
    /**
     * These two are integer resources, not dimensions, so their values reach the server as
     * written, without density scaling.
     */
    private final int specWidthIntegerId;
    private final int specHeightIntegerId;

    public BannerLayoutCalculator(int widthDimenId, int heightDimenId,
                                  int specWidthIntegerId, int specHeightIntegerId) {
        this.widthDimenId = widthDimenId;
        this.heightDimenId = heightDimenId;
        this.specWidthIntegerId = specWidthIntegerId;
        this.specHeightIntegerId = specHeightIntegerId;
    }

    @Override
    public float getContainerWidth() {
        return getResources().getDimension(widthDimenId);
    }

    @Override
    protected float getContainerHeight() {
        return getResources().getDimension(heightDimenId);
    }

    @Override
    public int getAdWidth() {
        return getResources().getInteger(specWidthIntegerId);
    }

    @Override
    public int getAdHeight() {
        return getResources().getInteger(specHeightIntegerId);
    }
}
