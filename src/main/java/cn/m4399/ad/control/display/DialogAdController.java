/*
 * Base for ads shown in a dialog over an activity. onMaterialLoaded inflates the ad view with the
 * subclass's factory and layout calculator, show wraps that view in a new Dialog using the
 * subclass theme, and destroy dismisses the dialog and drops the view, dialog and countdown.
 * Subclasses share the adView, dialog and countdown fields and may replace setupCloseButton. Show
 * needs onMaterialLoaded first, since adView is set only there. In auto-close modes, a
 * CountdownTimer updates the close button text every second and destroys the controller when it
 * ends.
 */
package cn.m4399.ad.control.display;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.AdControl;
import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;

public abstract class DialogAdController extends AdControl {

    CountdownTimer countdown;
    // The view contains both ad image and the close button.
    View adView;

    private Dialog dialog;

    DialogAdController() {
        // Default close mode for dialog ad: auto close after 5 seconds.
        this.closeMode = new AdCloseMode.DelayedAuto(AdCloseMode.DELAY_DEFAULT);
    }

    @Override
    public void destroy() {
        super.destroy();
        // isFullScreen is checked after super.destroy but before dialog is cleared, so a dialog
        // that is still showing gets dismissed.
        if (isFullScreen()) {
            dialog.dismiss();
        }

        if (null != countdown) {
            countdown.destroy();
            countdown = null;
        }

        adView = null;
        dialog = null;

        SdkLog.logFormatted("%s: canvas or interstitial ad is destroyed",
                getClass().getSimpleName());
    }

    @Override
    public void onMaterialLoaded(AdMaterial material) {
        adView = material.inflate(this, createViewFactory(), createLayoutCalculator(), closeMode);
        super.onMaterialLoaded(material);
    }

    @Override
    public void show(Activity activity) {
        if (isFullScreen()) {
            dialog.dismiss();
            dialog = null;
        }
        // The earlier dialog's countdown would close this one.
        if (null != countdown) {
            countdown.destroy();
            countdown = null;
        }

        if (isActivityAvailable(activity)) {
            // Show the ad view in a dialog attached to the activity.
            try {
                dialog = new Dialog(activity, getThemeResId());
                dialog.setContentView(adView, adView.getLayoutParams());

                dialog.show();

                // The close button is set up only after the dialog shows. Any failure in this
                // block is reported through onAdLoadFailed, and super.show still runs afterwards.
                setupCloseButton();
            } catch (Exception e) {
                SdkLog.logError("ERROR: show ad dialog failed: %s", e.getMessage());
                onAdLoadFailed(getContext().getString(
                        ResourceIds.stringId("m4399ad_error_show_dialog_exception")));
            }
            super.show(activity);
        } else {
            onAdLoadFailed(getContext().getString(ResourceIds.stringId("m4399ad_error_invalid_context")));
        }
    }

    protected void setupCloseButton() {
        // Auto-close modes expect a TextView under the close id, and other modes expect an
        // ImageButton; the cast fails if the layout holds the other kind.
        if (closeMode.isAutoClosable()) {
            TextView closeButton = (TextView) adView.findViewById(
                    ResourceIds.viewId("m4399ad_id_view_close_ad"));
            countdown = new CountdownTimer(this, closeButton, closeMode.getDelaySeconds(),
                    getContext().getString(ResourceIds.stringId("m4399ad_fmt_close_ad_delayed")));
            countdown.update();
        } else {
            ImageButton closeButton = (ImageButton) adView.findViewById(
                    ResourceIds.viewId("m4399ad_id_view_close_ad"));
            closeButton.setImageResource(ResourceIds.mipmapId("m4399ad_ic_close_ad"));
        }
    }

    @Override
    public final void hide() {
        if (isFullScreen()) {
            dialog.hide();
            super.hide();
        }
    }

    @Override
    public boolean isFullScreen() {
        return null != dialog && dialog.isShowing();
    }

    protected abstract int getThemeResId();
}
