/*
 * Drives the close label of a video ad on the main thread. start or restart computes the whole
 * seconds left from the video duration and the play position, then posts a runnable that shows the
 * count and reschedules itself each second until the count reaches zero. onPause and onDestroy
 * cancel the runnable, and onVideoPlayCompleted turns the label into a plain close prompt.
 */
package cn.m4399.ad.control.page;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.ResourceIds;

/**
 * Shows the seconds left of a video ad on its close text, once a second.
 */
class CloseCountdown {
    private final int durationMillis;
    /**
     * When true the label stays enabled and uses the longer warning format; when false it is
     * disabled while counting and uses the short format.
     */
    private final boolean closeWarn;

    private TextView closeText;
    private Handler mHandler;

    /**
     * Time left before closing the ad in seconds.
     */
    private int leftSeconds;

    CloseCountdown(final int durationMillis, TextView closeText, boolean closeWarn) {
        this.durationMillis = durationMillis;
        this.closeWarn = closeWarn;
        mHandler = new Handler(Looper.getMainLooper());
        this.closeText = closeText;
    }

    void start(int currentPosition) {
        removeCallbacks();

        // Rounds up: a duration of 15000 and a position of 2300 give 12.7, so 13. updateText shows
        // 13 at once, the runnable posted next shows 13 again and decrements to 12, and 12 appears
        // a second later.
        leftSeconds = (int) Math.ceil((durationMillis - currentPosition) / 1000.0);
        updateText();
        mHandler.post(countdownRunnable);
    }

    void restart(int currentPosition) {
        removeCallbacks();

        // Unlike start, no text is set here; the runnable, posted without delay, updates the label
        // on its first run.
        leftSeconds = (int) Math.ceil((durationMillis - currentPosition) / 1000.0);
        SdkLog.logIfDebug("duration: %d, currentPosition: %d, mLeftSeconds: %s", durationMillis,
                currentPosition, leftSeconds);

        mHandler.post(countdownRunnable);
    }

    void onPause() {
        removeCallbacks();
    }

    void onDestroy() {
        removeCallbacks();
        // start, restart and onPause all use the handler, so none of them may be called after
        // this.
        mHandler = null;
        closeText = null;
    }

    void onVideoPlayCompleted() {
        leftSeconds = 0;
        showCloseText();
    }

    /**
     * True while seconds remain; VideoAdFragment uses it to choose between the quit warning and
     * closing at once.
     */
    boolean isCounting() {
        return leftSeconds > 0;
    }

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the count is zero. The label keeps the last value it showed
            // until onVideoPlayCompleted changes it.
            if (leftSeconds > 0) {
                updateText();

                --leftSeconds;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void removeCallbacks() {
        mHandler.removeCallbacks(countdownRunnable);
        mHandler.removeCallbacksAndMessages(null);
    }

    private void updateText() {
        SdkLog.logFormatted("mLeftSeconds=" + leftSeconds);
        closeText.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = closeText.getLayoutParams();

        if (closeWarn) {
            closeText.setEnabled(true);
            closeText.setText(formatText("m4399ad_fmt_video_duration_with_warn", leftSeconds));
            layoutParams.width = getDimenPixel("m4399ad_video_close_text_long_width");
        } else {
            closeText.setEnabled(false);
            closeText.setText(formatText("m4399ad_fmt_video_duration", leftSeconds));
            layoutParams.width = getDimenPixel("m4399ad_video_close_text_short_width");
        }
    }

    private void showCloseText() {
        ViewGroup.LayoutParams layoutParams = closeText.getLayoutParams();

        closeText.setEnabled(true);
        closeText.setText(ResourceIds.stringId("m4399ad_close_ad"));
        layoutParams.width = getDimenPixel("m4399ad_video_close_text_short_width");
        closeText.setLayoutParams(layoutParams);
    }

    private String formatText(String format, int seconds) {
        return SdkManager.getInstance().getContext()
                .getString(ResourceIds.stringId(format), seconds);
    }

    private int getDimenPixel(String dimen) {
        return SdkManager.getInstance().getContext()
                .getResources().getDimensionPixelOffset(ResourceIds.dimenId(dimen));
    }
}
