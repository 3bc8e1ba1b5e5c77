/*
 * Hosts the frame into which the live meet's shared video view is placed. attachVideoFrame, or
 * onViewCreated when autoAttach is set, makes the MXVideoFrame the video view's owner once video
 * is joined, and onDestroyView releases it again. Frame clicks are forwarded to a
 * VideoActionListener, which must be the host activity or the parent fragment; otherwise onAttach
 * throws.
 */
package com.belrazo.binder.ui.meet;

import app.res.R;

import app.page.BaseFragment;

import app.av.VideoWindowMode;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class VideoFragment extends BaseFragment implements MXVideoFrame.FrameClickListener {
    private MXVideoFrame videoFrame;
    /**
     * Read only in onViewCreated, so it must be set before the view is created. Auto-attaching
     * also switches the view to normal window mode, which attachVideoFrame does not do.
     */
    private boolean autoAttach = false;
    private VideoActionListener listener;

    /**
     * Does nothing while video is not joined, while there is no video view, or while videoFrame is
     * null, that is before onViewCreated and after onDestroyView.
     */
    public void attachVideoFrame() {
        if(LiveMeetManager.getInstance().isVideoJoined()
                && LiveMeetManager.getInstance().getVideoView() != null
                && videoFrame != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(videoFrame);
        }
    }

    public void setAutoAttach(boolean autoAttach) {
        this.autoAttach = autoAttach;
    }

    public interface VideoActionListener {
        void onVideoAction();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // When both the activity and the parent fragment implement the interface, the activity
        // wins.
        if (activity instanceof VideoActionListener) {
            listener = (VideoActionListener) activity;
        } else if (getParentFragment() instanceof VideoActionListener) {
            listener = (VideoActionListener) getParentFragment();
        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the owner only when the frame holds a child view, so a frame that never received
        // the video view leaves the current owner untouched.
        if(videoFrame.getChildCount() != 0 && LiveMeetManager.getInstance().getVideoView() != null)
            LiveMeetManager.getInstance().getVideoView().setOwnerView(null);
        videoFrame = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFrame = (MXVideoFrame) view.findViewById(R.id.video_frame);
        videoFrame.setOnEventListener(this);

        if(autoAttach && LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setOwnerView(videoFrame);
            LiveMeetManager.getInstance().getVideoView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    @Override
    public void onFrameClick(MXVideoFrame frame) {
        // Null after onDetach, so clicks arriving after detaching are dropped.
        if (listener != null) {
            listener.onVideoAction();
        }
    }
}
