package cn.m4399.ad.api;

import java.io.Serializable;

/**
 * Ad close modes. {@link #Manual} is closed by the user, {@link DelayedAuto} closes the ad
 * automatically after 5 ~ 60 seconds.
 * <br/>
 * <b>NOTE</b>: Special mode {@link VideoCloseMode} is for {@link MobileAds.RewardedVideoAd} only.
 */
public class AdCloseMode implements Serializable {
  public static final int NO_LEFT_SECS = -1;
  public static final int DELAY_DEFAULT = 5;
  private static final int DELAY_LOWER_LIMIT = 5;
  private static final int DELAY_UPPER_LIMIT = 60;
  /**
   * Manual and VideoCloseMode both carry 1 << 16 = 65536 as their delay seconds.
   */
  private static final int INFINITY = 1 << 16;
  public static final AdCloseMode Manual = new AdCloseMode(INFINITY);

  private final int mDelayedSeconds;

  private AdCloseMode(int delayedSeconds) {
    this.mDelayedSeconds = delayedSeconds;
  }

  /**
   * Is ad a <b>manual</b> closable ad, default is manual closeable.
   *
   * @return Returns <b>false</b> if ad is manual closable, otherwise <b>true</b>.
   */
  public boolean isAutoClosable() {
    return false;
  }

  /**
   * Every mode except VideoCloseMode reports true here.
   */
  public boolean immediateClosable() {
    return true;
  }

  /**
   * Time before closing ad.
   *
   * @return Ad delayed seconds.
   */
  public int getDelaySeconds() {
    return mDelayedSeconds;
  }

  /**
   * Time before closing ad, must be between {@value #DELAY_LOWER_LIMIT} and
   * {@value #DELAY_UPPER_LIMIT} seconds, otherwise {@value #DELAY_LOWER_LIMIT} seconds is used.
   */
  public static final class DelayedAuto extends AdCloseMode {
    /**
     * Out-of-range values fall back to the lower limit, not to the nearest limit. For example, 30
     * stays 30, while 3 and 61 both become 5.
     */
    public DelayedAuto(int delay) {
      super(delay > DELAY_UPPER_LIMIT || delay < DELAY_LOWER_LIMIT
          ? DELAY_LOWER_LIMIT
          : delay);
    }

    public DelayedAuto() {
      super(DELAY_LOWER_LIMIT);
    }

    @Override
    public boolean isAutoClosable() {
      return true;
    }
  }

  /**
   * Close mode for {@link MobileAds.RewardedVideoAd} only, sets whether the ad can be closed
   * immediately.
   */
  public static final class VideoCloseMode extends AdCloseMode {
    private final boolean mClosable;

    /**
     * The delay is fixed at 65536 seconds; only the closable flag varies between instances.
     */
    public VideoCloseMode(boolean closable) {
      super(INFINITY);
      mClosable = closable;
    }

    @Override
    public boolean immediateClosable() {
      return mClosable;
    }
  }
}
