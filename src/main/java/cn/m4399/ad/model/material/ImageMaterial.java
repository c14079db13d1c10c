/*
 * Models an image ad whose picture address is read from the payload's "pic_attr" object.
 * fillContent downloads that picture through a Volley-style image loader and reports success or
 * failure through the callback. On success it stores the bitmap that getImage later returns;
 * getImage gives null until then, so views built by inflate depend on fillContent having succeeded
 * first. For click events (code 2), the base class reports the click trackers, then the target URL
 * is added to the bundle and the configured action type is run.
 */
package cn.m4399.ad.model.material;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.model.AdActionHandler;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.net.BitmapImageLoader;
import cn.m4399.ad.view.AdLayoutCalculator;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONObject;

/**
 * Description : the single or slide image ad.
 * <br><br>
 */

public class ImageMaterial extends AdMaterial<ViewFactory.ImageViewFactory, View.OnTouchListener> {

    private String mUrl;

    private Bitmap mBitmap;

    /**
     * If "pic_attr" is absent, mUrl stays null; if it has no "image" key, optString yields an
     * empty string. Either way checkArgs fails, and fillContent reports incomplete content without
     * any request.
     */
    public ImageMaterial(JSONObject payload) {
        super(payload);

        JSONObject bitmapAttr = payload.optJSONObject("pic_attr");
        if (bitmapAttr != null) {
            mUrl = bitmapAttr.optString("image");
        }
    }

    @Override
    public void fillContent(final ResultCallback<AdMaterial> callback) {
        // Not report error
        if (!checkArgs()) {
            // No network request is made on this path; the callback is invoked synchronously with
            // ERROR_INCOMPLETE_CONTENT.
            callback.onResult(new Result<AdMaterial>(
                    Result.ERROR_INCOMPLETE_CONTENT,
                    false,
                    ResourceIds.stringId("m4399ad_error_fill_img_content"),
                    this));
        } else {
            BitmapImageLoader imageLoader = new BitmapImageLoader();
            imageLoader.get(mUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                    // A response without a bitmap is ignored, so success is reported only once the
                    // bitmap is actually present.
                    if (response.getBitmap() != null) {
                        mBitmap = response.getBitmap();
                        callback.onResult(new Result<AdMaterial>(
                                Result.SUCCESS, true, "success", ImageMaterial.this)
                        );
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    callback.onResult(new Result<AdMaterial>(
                            Result.ERROR_FILL_CONTENT,
                            false,
                            ResourceIds.stringId("m4399ad_error_fill_img_content"),
                            ImageMaterial.this)
                    );
                }
            });
        }
    }

    @Override
    public View inflate(View.OnTouchListener onAreaClickListener,
                        ViewFactory.ImageViewFactory viewFactory,
                        AdLayoutCalculator calculator,
                        AdCloseMode closeMode) {
        return viewFactory.createImageView(onAreaClickListener, this, calculator, closeMode);
    }

    @Override
    public void onAdEvent(int what, Bundle args) {
        super.onAdEvent(what, args);
        // super runs first, so for code 2 the click trackers are reported before the action
        // handler runs.
        switch (what) {
            case 2:
                // args must not be null here, since the target URL is passed to the action handler
                // through this bundle key.
                args.putString("KEY_BUNDLE_NORMAL_URL", getTargetUrl());
                new AdActionHandler().onAction(mActionType, args, this);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "AdMaterialImg{" +
                "mUrl='" + mUrl + '\'' +
                ", mBitmap.size=" + (mBitmap == null ? 0 : mBitmap.getByteCount()) +
                '}';
    }

    public Bitmap getImage() {
        return mBitmap;
    }

    /**
     * True only when mUrl is neither null nor empty.
     */
    private boolean checkArgs() {
        return !TextUtils.isEmpty(mUrl);
    }
}
