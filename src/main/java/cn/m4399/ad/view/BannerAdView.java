/*
 * A banner ad view that forwards its AdPrototype calls to a BannerAdController created on
 * construction, and starts out invisible. When inflated from XML, the adUnitId and adPosition
 * attributes are read by reflection from the app package's R$styleable class, falling back to the
 * SDK's own, and applied through setAdUnitId and setAdPosition. The controller must exist before
 * attributes are read because both setters use it.
 */
package cn.m4399.ad.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.BannerPosition;
import cn.m4399.ad.control.AdControl;
import cn.m4399.ad.control.display.BannerAdController;
import cn.m4399.ad.support.SdkLog;

import java.lang.reflect.Field;

public class BannerAdView extends FrameLayout implements AdPrototype {
    private AdControl controller;

    public BannerAdView(Context context) {
        super(context);
        refresh();
    }

    public BannerAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        refresh();
        readAttributes(attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refresh();
        readAttributes(attrs);
    }

    /**
     * Each call builds a fresh controller, dropping any settings held by the old one.
     */
    private void refresh() {
        setVisibility(View.INVISIBLE);
        controller = new BannerAdController(this);
    }

    /**
     * The unit ID is applied only when non-empty; position matches Bottom or Top ignoring case, so
     * "bottom" works and any other value leaves the controller's position unchanged. A reflection
     * failure is logged and the remaining attributes are skipped.
     */
    private void readAttributes(@Nullable AttributeSet attrs) {
        try {
            TypedArray layoutParams = getContext().obtainStyledAttributes(attrs, getStyleableArray());

            String adMark = layoutParams.getString(getStyleableId("BannerAd_adUnitId"));
            if (!TextUtils.isEmpty(adMark)) {
                setAdUnitId(adMark);
            }

            String adPosition = layoutParams.getString(getStyleableId("BannerAd_adPosition"));
            if (BannerPosition.Bottom.name().equalsIgnoreCase(adPosition)
                    || BannerPosition.Top.name().equalsIgnoreCase(adPosition)) {
                setAdPosition(BannerPosition.Bottom.name().equalsIgnoreCase(adPosition)
                        ? BannerPosition.Bottom : BannerPosition.Top);
            }

            layoutParams.recycle();
        } catch (ClassNotFoundException e) {
            SdkLog.logError("Get R$Styleable class field failed: %s", e.getMessage());
        } catch (NoSuchFieldException e) {
            SdkLog.logError("Get R$Styleable class field failed: %s", e.getMessage());
        } catch (IllegalAccessException e) {
            SdkLog.logError("Get R$Styleable class field failed: %s", e.getMessage());
        }
    }

    /**
     * Tries the field in <package name>.R$styleable and, if that lookup fails, in
     * cn.m4399.ad.R$styleable; failures there propagate to readAttributes. The field is static,
     * hence getInt(null).
     */
    private int getStyleableId(String name)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        final String clazz = "R$styleable";
        Field ret;

        try {
            ret = Class.forName(getContext().getPackageName() + "." + clazz).getField(name);
        } catch (Exception e) {
            SdkLog.logWtf("No styleable class with package name: %s", getContext().getPackageName());
            ret = Class.forName("cn.m4399.ad.R$styleable").getField(name);
        }

        return ret.getInt(null);
    }

    /**
     * Returns the BannerAd array from the app's R$styleable, or from the SDK's when the app class
     * or its field cannot be read. If the app class loads but lacks BannerAd, the loop finds
     * nothing and an empty array is returned without trying the SDK class.
     */
    private int[] getStyleableArray() throws ClassNotFoundException, IllegalAccessException {
        Field[] fields;

        try {
            fields = Class.forName(getContext().getPackageName() + ".R$styleable").getFields();
            for (Field field : fields) {
                if (field.getName().equals("BannerAd")) {
                    return (int[]) field.get(null);
                }
            }
        } catch (Exception e) {
            SdkLog.logWtf("No styleable class with package name: %s", getContext().getPackageName());
            fields = Class.forName("cn.m4399.ad.R$styleable").getFields();
            for (Field field : fields) {
                if (field.getName().equals("BannerAd")) {
                    return (int[]) field.get(null);
                }
            }
        }

        return new int[]{};
    }

    public void setAdPosition(BannerPosition position) {
        controller.setAdType(position.getValue());
    }

    @Override
    public final void setAdUnitId(String adUnitId) {
        // Throws if an ID is already set, e.g. one from the XML adUnitId attribute followed by a
        // call from code.
        if (controller.getAdUnitId() != null) {
            throw new IllegalStateException("The ad unit ID can only be set once");
        }

        controller.setAdUnitId(adUnitId);
    }

    @Override
    public void setCloseMode(AdCloseMode mode) {
        controller.setCloseMode(mode);
    }

    @Override
    public void loadAd(AdRequest request, AdListener adListener) {
        // Each load is preceded by destroy on the same controller, which is then reused for the
        // new load.
        controller.destroy();
        controller.loadAd(request, adListener);
    }

    @Override
    public void show(Activity container) {
        controller.show(container);
    }

    @Override
    public void hide() {
        controller.hide();
    }

    @Override
    public final void destroy() {
        controller.destroy();
    }

    @Override
    public final boolean isLoading() {
        return controller.isLoading();
    }

    @Override
    public boolean isLoaded() {
        return controller.isLoaded();
    }
}
