/*
 * Shows a canvas ad through the dialog flow of DialogAdController. It supplies a theme that keeps
 * or hides the status bar per the SDK setting, plus the canvas layout calculator and canvas view
 * factory; show, hide, close and destroy handling are all inherited.
 */
package cn.m4399.ad.control.display;

import cn.m4399.ad.control.ViewFactory;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.layout.CanvasViewFactory;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.view.AdLayoutCalculator;
import cn.m4399.ad.view.layout.CanvasLayoutCalculator;

public class CanvasAdController extends DialogAdController {

    public CanvasAdController() {
        adType = 7;
    }

    @Override
    protected int getThemeResId() {
        return SdkManager.getInstance().isShowStatusBar()
                ? ResourceIds.styleId("m4399ad.Canvas.WithTitleBar")
                : ResourceIds.styleId("m4399ad.Canvas.NoTitleBar");
    }

    @Override
    protected AdLayoutCalculator createLayoutCalculator() {
        return new CanvasLayoutCalculator();
    }

    @Override
    protected ViewFactory createViewFactory() {
        return new CanvasViewFactory();
    }
}
