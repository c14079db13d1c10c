package cn.m4399.ad.control.display;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.control.AdControl;

/**
 * Counts down once per second on the main looper, writing the remaining seconds into the view
 * through formatText.
 */
public class CountdownTimer implements Runnable {

    private TextView textView;
    private final String formatText;
    private int remaining;
    private Handler mHandler;
    private AdControl owner;

    CountdownTimer(AdControl owner, TextView textView, int seconds, String formatText) {
        this.owner = owner;
        this.textView = textView;
        this.remaining = seconds;
        this.formatText = formatText;

        this.mHandler = new Handler(Looper.getMainLooper());
    }

    void update() {
        // The text is written before the decrement. With 5 seconds the view shows 5, 4, 3, 2, 1,
        // 0, and the next tick closes the owner.
        textView.setText(String.format(formatText, remaining));

        remaining--;
        mHandler.postDelayed(this, 1000);
    }

    protected void destroy() {
        if (null != mHandler) {
            // Clears every pending tick so run() cannot fire after the references below are
            // released.
            mHandler.removeCallbacksAndMessages(null);
        }

        // Stop the countdown and release the view, owner and handler.
        remaining = AdCloseMode.NO_LEFT_SECS;
        textView = null;
        owner = null;
        mHandler = null;
    }

    @Override
    public void run() {
        // NO_LEFT_SECS marks the end, whether reached by counting down or set by destroy().
        if (remaining > AdCloseMode.NO_LEFT_SECS) {
            update();
        } else {
            // Countdown finished: close the ad, then release the timer.
            if (null != owner) {
                owner.destroy();
            }
            destroy();
        }
    }
}
