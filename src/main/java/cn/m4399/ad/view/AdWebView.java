/*
 * A WebView for ad content that adds no behaviour of its own: the constructors forward to
 * WebView's and performClick only delegates to super.
 */
package cn.m4399.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdWebView extends WebView {

    public AdWebView(Context context) {super(context);}

    public AdWebView(Context context, AttributeSet attrs) {super(context, attrs);}

    public AdWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
