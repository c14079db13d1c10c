/*
 * Shows an ad as a bottom sheet through the dialog flow of DialogAdController. It uses a themed
 * dialog, a sub-canvas view factory fed with the caller's BottomSheet, and its own layout
 * calculator. The close control is a text view defined by the bottom sheet layout and shows either
 * a skip countdown or a plain skip label. The base unit-id check is tightened: the request is
 * refused when an orientation resource equals 3, or when the bottom sheet has no brand drawable.
 */
package cn.m4399.ad.control.display;

import android.widget.TextView;

import cn.m4399.ad.api.BottomSheet;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.control.layout.SubCanvasViewFactory;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.layout.BottomSheetLayoutCalculator;

public class BottomSheetAdController extends DialogAdController {

    private final BottomSheet bottomSheet;

    public BottomSheetAdController(BottomSheet bottomSheet) {
        adType = 7;

        this.bottomSheet = bottomSheet;
    }

    @Override
    protected int getThemeResId() {
        return SdkManager.getInstance().isShowStatusBar()
                ? ResourceIds.styleId("m4399ad.Canvas.WithTitleBar")
                : ResourceIds.styleId("m4399ad.Canvas.NoTitleBar");
    }

    @Override
    protected void setupCloseButton() {
        // Closed button is pre-defined by bottom sheet view.
        TextView closeTextView = (TextView) adView.findViewById(ResourceIds.viewId("m4399ad_id_view_close_ad"));
        // With auto close, the countdown fills the skip text with the remaining seconds and
        // destroys this controller when it runs out. Calling update() shows the first value at
        // once rather than after one second.
        if (closeMode.isAutoClosable()) {
            this.countdown = new CountdownTimer(this, closeTextView, closeMode.getDelaySeconds(),
                    getContext().getString(ResourceIds.stringId("m4399ad_fmt_skip_ad_delayed")));
            countdown.update();
        } else {
            closeTextView.setText(ResourceIds.stringId("m4399ad_skip_ad"));
        }
    }

    @Override
    protected AdLayoutCalculator createLayoutCalculator() {
        return new BottomSheetLayoutCalculator();
    }

    @Override
    protected ViewFactory createViewFactory() {
        return new SubCanvasViewFactory(bottomSheet);
    }

    @Override
    public Result<Void> validateAdUnitId() {
        Result<Void> result = super.validateAdUnitId();
        if (result.isSuccess()) {
            // The checks run in order, so an orientation restriction is reported even when the
            // brand drawable is also missing.
            if (isOrientationRestricted()) {
                result = new Result<>(Result.ERROR_AD_NOT_SUPPORT, false,
                        ResourceIds.stringId("m4399ad_error_no_landscape_support"));
            } else if (bottomSheet.getBrandDrawable() == null) {
                result = new Result<>(Result.ERROR_ARGS, false,
                        ResourceIds.stringId("m4399ad_error_no_brand_drawable"));
            } else {
                result = Result.OK;
            }
        }
        return result;
    }

    private boolean isOrientationRestricted() {
        return getContext().getResources().getInteger(ResourceIds.integerId("m4399ad_test_app_orientation"))
                == 3;
    }
}
