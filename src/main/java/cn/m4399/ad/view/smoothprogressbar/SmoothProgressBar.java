/*
 * A ProgressBar subclass that only forwards the three standard view constructors. It can be built
 * from code or inflated from layout XML with a style attribute.
 */
package cn.m4399.ad.view.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The landing page's loading progress.
 */
public class SmoothProgressBar extends ProgressBar {
    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
