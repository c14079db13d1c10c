/*
 * A plain ImageView subclass with the three standard view constructors. It can be created in code
 * or inflated from layout XML, optionally with a default style attribute.
 */
package cn.m4399.ad.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view that shows an ad's material.
 */
public class AdImageView extends ImageView {
    public AdImageView(Context context) {
        super(context);
    }

    public AdImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
