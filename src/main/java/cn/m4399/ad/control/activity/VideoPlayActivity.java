/*
 * Hosts a video ad fragment in a one-fragment activity. onCreate locks the screen to whatever
 * orientation the device has at launch, picks a title-less theme with or without the status bar
 * from the SDK setting, and inflates the container layout. It then adds the fragment with the ad
 * data bundle taken from the launching intent. Back presses go to the fragment first when it
 * implements BackPressInterceptor, and reach the default handling only when it does not consume
 * them.
 */
package cn.m4399.ad.control.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.ad.base.AdImpl;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.page.VideoAdFragment;
import cn.m4399.ad.support.ResourceIds;

public class VideoPlayActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getResources().getConfiguration().orientation;
		// Only landscape stays landscape; any other reported value, including undefined or square,
		// locks the screen to portrait.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setTheme(resolveTheme());
		setContentView(ResourceIds.layoutId("m4399ad_activity_video_main"));
		addVideoFragment();
	}

	private void addVideoFragment() {
		Fragment videoFragment = new VideoAdFragment();
		// The fragment's arguments come from the KEY_AD_DATA_BUNDLE intent extra and are null when
		// that extra is absent.
		videoFragment.setArguments(getIntent().getBundleExtra(AdImpl.KEY_AD_DATA_BUNDLE));

		getSupportFragmentManager()
				.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(ResourceIds.viewId("m4399ad_id_activity_video_main"),
						videoFragment)
				.commitAllowingStateLoss();
	}

	private int resolveTheme() {
		return SdkManager.getInstance().isShowStatusBar()
				? android.R.style.Theme_NoTitleBar
				: android.R.style.Theme_NoTitleBar_Fullscreen;
	}

	@Override
	public void onBackPressed() {
		// Index 0 is taken to be the video fragment added by addVideoFragment. Default back
		// handling runs unless that fragment implements BackPressInterceptor and returns true.
		Fragment videoFragment = getSupportFragmentManager().getFragments().get(0);
		boolean fromFragment = videoFragment instanceof BackPressInterceptor
				&& ((BackPressInterceptor) videoFragment).consumesBackPress();
		if (!fromFragment) {
			super.onBackPressed();
		}
	}
}
