package cn.m4399.ad.control.activity;

/**
 * Lets a fragment in VideoPlayActivity keep the activity open on back by returning true.
 */
public interface BackPressInterceptor {
	/**
	 * Determine whether the back press event should be consumed.
	 *
	 * @return <b>true</b> if the back press event is consumed, otherwise <b>false</b>.
	 */
	boolean consumesBackPress();
}
