/*
 * Shrinks the canvas height by the bottom sheet's dimension so the ad plus the strip fill the same
 * area; the width stays the same.
 */
package cn.m4399.ad.view.layout;

import cn.m4399.ad.support.ResourceIds;

/**
 * A canvas ad above the bottom sheet's strip of brand and texts.
 */
public class BottomSheetLayoutCalculator extends CanvasLayoutCalculator {
    @Override
    protected float getContainerHeight() {
        return super.getContainerHeight()
                - getResources().getDimension(ResourceIds.dimenId("m4399ad_bottom_sheet_height"));
    }
}
