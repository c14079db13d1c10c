/*
 * Plays a video ad from the VideoMaterial in the fragment arguments and reports its progress both
 * to the material's events and to the SDK's registered listener. onCreateView inflates the layout
 * through the material, builds a VideoPlayer on the SurfaceView and starts playback. The player
 * calls back into this fragment, which drives a CloseCountdown on the close label, and the
 * lifecycle methods pause, resume and release the player and the countdown. Completion is handled
 * once: it may show a download button or replace this fragment with AdBrowserFragment. Closing
 * always ends with onAdClosed, clearing the listener and finishing the activity.
 */
package cn.m4399.ad.control.page;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.ad.base.AdImpl;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.RewardedVideoAdListener;
import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.control.activity.BackPressInterceptor;
import cn.m4399.ad.control.layout.VideoAdViewFactory;
import cn.m4399.ad.model.material.VideoMaterial;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.videoplay.MPlayerException;
import cn.m4399.ad.support.videoplay.VideoPlayer;
import cn.m4399.ad.support.videoplay.SurfaceVideoDisplay;
import cn.m4399.ad.support.videoplay.VideoListener;
import cn.m4399.ad.support.videoplay.VideoEvent;
import cn.m4399.ad.view.layout.VideoLayoutCalculator;

/**
 * Plays a video ad with a close countdown, a sound control and, for some action types,
 * an end page opened after the video.
 * */
public class VideoAdFragment extends Fragment implements View.OnClickListener,
        BackPressInterceptor, VideoListener {
    private View contentView;

    private CloseCountdown countdown;
    private Dialog warnDialog;

    private VideoMaterial material;
    private VideoPlayer player;

    /**
     * Read from the close-mode argument. It selects the countdown's warning style and decides
     * whether back presses reach the host.
     */
    private boolean manualClose;
    /**
     * Makes the impression events fire only on the first playback start, not again after each
     * resume.
     */
    private boolean impressed;
    // If played to completion
    private boolean completed;

    /**
     * Returns true for any arguments bundle that reads without an exception. A missing material
     * key gives a null material and still returns true.
     */
    private boolean loadArguments() {
        if (getArguments() == null) {
            return false;
        }
        try {
            material = (VideoMaterial) getArguments().getSerializable(AdImpl.KEY_AD_MATERIAL);
            manualClose = getArguments().getBoolean(AdImpl.KEY_AD_CLOSE_MODE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logError("Retrieve data from intent failed: %s", e.getMessage());
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // On failure the listener receives onAdLoadFailed, then onAdClosed through finishAd,
        // before the activity finishes.
        if (!loadArguments()) {
            getListener().onAdLoadFailed(getString(ResourceIds.stringId("m4399ad_error_video_data")));
            finishAd();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Passes this fragment to inflate, and onClick below tells the views apart by id. The
        // close mode passed here is always Manual, whatever the manualClose argument says.
        contentView = material.inflate(this, new VideoAdViewFactory(), new VideoLayoutCalculator(),
                AdCloseMode.Manual);
        setupPlayer((SurfaceView) contentView.findViewById(ResourceIds.viewId("m4399ad_id_view_ad_content")));
        startPlayback();

        return contentView;
    }

    private void setupPlayer(SurfaceView surface) {
        TextView closeView = (TextView) contentView.findViewById(ResourceIds.viewId("m4399ad_id_view_close_ad"));
        countdown = new CloseCountdown(material.getPlayDuration(), closeView, manualClose);

        player = new VideoPlayer();
        player.setDisplay(new SurfaceVideoDisplay(surface));
        // Operate player. Attach listeners that listen to onStart or onCompletion.
        player.setVideoListener(this);
        // Do not loop
        player.setLooping(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // Before completion the player resumes and, if already prepared, the countdown
            // restarts from the current position: a 15000 ms ad at 9400 ms gives ceil(5.6) = 6
            // seconds. After completion the player gets resumeAfterCompletion and the label keeps
            // its close prompt.
            if (!completed) {
                player.onResume();
                if (player.isPrepared()) {
                    countdown.restart(player.getCurrentPosition());
                }
            } else {
                player.resumeAfterCompletion();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
            countdown.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player stays null when onCreateView returned early, and countdown is created alongside
        // it, so one check covers both.
        if (player != null) {
            player.onDestroy();
            countdown.onDestroy();
        }
        // The dialog is dismissed and the listener cleared even on the early-exit path.
        dismissDialog();
        clearAdListener();
    }

    private void startPlayback() {
        try {
            // If setting the source or starting playback throws MPlayerException, the fragment
            // stays open with a toast and no listener callback is made.
            player.setDataSource(material.getVideoUrl());
            player.play();
            player.setVolume(1, 1);
        } catch (MPlayerException e) {
            SdkLog.logError("Play video error: %s", e.getMessage());
            Toast.makeText(SdkManager.getInstance().getContext(),
                    ResourceIds.stringId("m4399ad_error_play_video"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onVideoPlayStart() {
        SdkLog.logError("onVideoPlayStart");
        contentView.findViewById(ResourceIds.viewId("m4399ad_id_tv_ad_label")).setVisibility(View.VISIBLE);

        // Events 1 and 20 go to the material, then onAdImpressed and onVideoPlayStart go to the
        // listener, all at most once per fragment instance.
        if (!impressed) {
            impressed = true;

            material.onAdEvent(1, new Bundle());
            material.onAdEvent(20, new Bundle());

            getListener().onAdImpressed();
            getListener().onVideoPlayStart();
        }
    }

    private void onVideoPlayCompleted() {
        SdkLog.logError("onVideoPlayCompleted");
        // Dismiss dialog if necessary
        dismissDialog();

        if (!completed) {
            // Notify that the video play completed
            completed = true;
            Bundle nofiyBundle = new Bundle();
            material.onAdEvent(21, nofiyBundle);

            // Do different action by action type
            int actionType = material.getActionType();
            // Action type 6 shows the download button and makes the whole video container
            // clickable, and both report event 22 in onClick. Types 1 and 2 swap in the landing
            // page; other types do neither.
            if (actionType == 6) {
                contentView.findViewById(ResourceIds.viewId("m4399ad_id_btn_start_download")).setVisibility(View.VISIBLE);
                contentView.findViewById(ResourceIds.viewId("m4399ad_video_container")).setOnClickListener(this);
            } else if (actionType == 1
                    || actionType == 2) {
                openEndCard();
            }

            getListener().onVideoPlayCompleted();
        }
    }

    private void finishAd() {
        // onAdClosed must reach the listener before clearAdListener removes it.
        getListener().onAdClosed();
        clearAdListener();

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onPlaybackStarted(VideoEvent event) {
        onVideoPlayStart();
        countdown.start(player.getCurrentPosition());
    }

    @Override
    public void onPlaybackPaused(VideoEvent event) {
        countdown.onPause();
    }

    @Override
    public void onPlaybackCompleted(VideoEvent event) {
        // Completion counts only when the player is prepared. The countdown switches to the close
        // prompt before the end actions run.
        if (player.isPrepared()) {
            countdown.onVideoPlayCompleted();
            onVideoPlayCompleted();
        }
    }

    private void toggleSound() {
        CheckBox soundCheck = (CheckBox) contentView.findViewById(ResourceIds.viewId("m4399ad_id_check_sound_control"));
        // A CheckBox toggles before its click listener runs, so checked here means sound on, which
        // gives volume 1; unchecked gives 0.
        float soundVolume = soundCheck.isChecked() ? 1 : 0;
        player.setVolume(soundVolume, soundVolume);
    }

    private void showQuitDialog() {
        // No dialog is shown once the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(ResourceIds.layoutId("m4399ad_dialog_quit_video_alert"), null);
        int width = getActivity().getResources().getDimensionPixelOffset(
                ResourceIds.dimenId("m4399ad_video_dialog_width"));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Playback is not paused while the dialog shows. Confirming closes the ad through
        // finishAd, while cancelling only dismisses the dialog and leaves playback and the
        // countdown running.
        warnDialog = new Dialog(getActivity(), ResourceIds.styleId("m4399ad.alert.dialog"));
        warnDialog.setContentView(view, layoutParams);
        warnDialog.show();

        view.findViewById(ResourceIds.viewId("m4399ad_id_alert_sure")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAd();
            }
        });
        view.findViewById(ResourceIds.viewId("m4399ad_id_alert_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
            }
        });
    }

    private void dismissDialog() {
        if (warnDialog != null && warnDialog.isShowing()) {
            warnDialog.dismiss();
        }
        warnDialog = null;
    }

    /**
     * Replaces the activity's video container with an AdBrowserFragment given the same material.
     * commitAllowingStateLoss lets the swap go through even if completion arrives after the state
     * was saved.
     */
    private void openEndCard() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(AdImpl.KEY_AD_MATERIAL, material);
            Fragment target = new AdBrowserFragment();
            target.setArguments(bundle);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.replace(ResourceIds.viewId("m4399ad_id_activity_video_main"), target)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Falls back to a new RewardedVideoAdListener when none is registered, so callers never get
     * null. A registered listener of another type fails the cast.
     */
    private RewardedVideoAdListener getListener() {
        AdListener listener = SdkManager.getInstance().getListener();

        return listener == null ? new RewardedVideoAdListener()
                : (RewardedVideoAdListener) listener;
    }

    private void clearAdListener() {
        SdkManager.getInstance().setListener(null);
    }

    @Override
    public boolean consumesBackPress() {
        // Returns true, swallowing the back press, unless the close-mode argument was true; in
        // that case the host handles back normally.
        return !manualClose;
    }

    @Override
    public void onClick(View view) {
        // Closing before the count ends asks for confirmation through the quit dialog; after that,
        // the ad closes at once.
        if (view.getId() == ResourceIds.viewId("m4399ad_id_view_close_ad")) {
            // Close the ad manually
            if (countdown.isCounting()) {
                showQuitDialog();
            } else {
                finishAd();
            }
        } else if (view.getId() == ResourceIds.viewId("m4399ad_id_btn_start_download")
                || view.getId() == ResourceIds.viewId("m4399ad_video_container")) {
            material.onAdEvent(22, new Bundle());
        } else if (view.getId() == ResourceIds.viewId("m4399ad_id_check_sound_control")) {
            toggleSound();
        }
    }
}
