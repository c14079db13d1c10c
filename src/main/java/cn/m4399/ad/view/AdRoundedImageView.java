/*
 * An ad image view that shows bitmaps with rounded, anti-aliased corners, sizing the corner radius
 * so it looks the same after the bitmap is scaled to the view's width.
 */
package cn.m4399.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;

public class AdRoundedImageView extends AdImageView {
    public AdRoundedImageView(Context context) {
        super(context);
    }

    public AdRoundedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdRoundedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                .create(getResources(), bitmap);
        // scale the rounded corner together.
        float radius = getResources().getDimension(ResourceIds.dimenId("m4399ad_rounded_image_corner_radius"));

        // The radius applies in bitmap pixels, so it is scaled by bitmap width over layout width:
        // a 16px dimen, 640px bitmap and 320px-wide view give 32, drawn at half size as 16. Layout
        // params with an exact width must be set before this call.
        drawable.setCornerRadius(radius * bitmap.getWidth() / getLayoutParams().width);
        drawable.setAntiAlias(true);
        drawable.setDither(true);
        setImageDrawable(drawable);
    }

    @Override
    public boolean performClick() {
        SdkLog.logInfo("performClick");
        return super.performClick();
    }
}
