/*
 * Models a text ad whose text comes from the payload's "text_attr"."first" field. It needs nothing
 * loaded, so fillContent reports success at once. inflate passes the material to the text view
 * factory.
 */
package cn.m4399.ad.model.material;

import android.view.View;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.view.AdLayoutCalculator;

import org.json.JSONObject;

/**
 * Description : the text ad
 * <br><br>
 */

public class TextMaterial extends AdMaterial<ViewFactory.TextViewFactory, View.OnTouchListener> {

    // From 'first' field of server side json response
    private final String mPrimary;

    public TextMaterial(JSONObject payload) {
        super(payload);
        JSONObject textAttr = payload.optJSONObject("text_attr");
        // The result is never null: a missing "text_attr" gives an empty string, as does a missing
        // "first" key through optString.
        mPrimary = textAttr == null ? "" : textAttr.optString("first");
    }

    @Override
    public void fillContent(ResultCallback<AdMaterial> callback) {
        // Success is reported synchronously on the calling thread, before fillContent returns.
        callback.onResult(new Result<AdMaterial>(Result.SUCCESS, true, "success", this));
    }


    @Override
    public View inflate(View.OnTouchListener onAreaClickListener,
                        ViewFactory.TextViewFactory viewFactory,
                        AdLayoutCalculator calculator,
                        AdCloseMode closeMode) {
        return viewFactory.createTextView(onAreaClickListener, this, calculator, closeMode);
    }

    @Override
    public String toString() {
        return "TextMaterial{" +
                "mPrimary='" + mPrimary + '\'' +
                '}';
    }
}
