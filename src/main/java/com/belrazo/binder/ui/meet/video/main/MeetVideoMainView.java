/*
 * Hosts a full-size active video area with a strip of video thumbnails over it, and keeps both in
 * step with meeting and video events. SDK video callbacks (track added, removed, resized, blocked,
 * spotlight, active speaker) look up or create a VideoRoster in videoRosters, keyed by participant
 * id. Participant join and leave calls maintain participantRosters, and both maps feed thumbsView
 * and activeView. Which roster fills the active area is decided by rosterLockMode: following the
 * active speaker, held by a user switch-back, or held by a spotlight, with lastActiveSpeakerRoster
 * as the fallback when the held roster goes away. Video is shown by creating a RenderViewGroup on
 * a surface container and adding it to the participant's VideoTrack, HD for the active area and
 * Low for thumbnails, and hidden by removing it again. The window mode switches between a full
 * black view and a transparent, thumbnail-only presenting layout that also changes how the view is
 * measured and placed.
 */
package com.belrazo.binder.ui.meet.video.main;

import app.res.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import branding.OrgBranding;

import app.model2.SessionParticipant;

import rosters.VideoRoster;
import rosters.VideoWindowMode;

import provider.VideoProvider;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipantInfo;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MeetVideoMainView extends FrameLayout
        implements VideoComponent.Listener, MXVideoThumbsContainerView.OnItemChangedListener,
        MXVideoActiveView.SwitchBackToActiveSpeakerListener {

    private static final String TAG = "a";
    private MXVideoThumbsContainerView thumbsView;
    private MXVideoActiveView activeView;
    private ViewGroup ownerView;
    private int deviceRotation;
    /**
     * Pixels kept free below the thumbnail strip in onLayout; onUIContainerChanged replaces the
     * value, and presenting mode uses 0 instead.
     */
    private int thumbsBottomMargin = 20;
    /**
     * Starts in normal mode; setVideoWindowMode changes it and passes it on to thumbsView, and
     * onMeasure, onLayout and the visibility rules all branch on it.
     */
    private VideoWindowMode videoWindowMode = VideoWindowMode.kAVVideoWindowModeNormal;

    // 0: switched back by the user, 1: follows the active speaker, 2: locked to the spotlight roster
    private int rosterLockMode = 1;

    private int layoutCounter;
    /**
     * Last active speaker, used as fallback when the active roster goes away.
     */
    private VideoRoster lastActiveSpeakerRoster = null;
    /**
     * Rosters of participants that currently have a video track, keyed by participant id. Entries
     * are created in onVideoTrackAdded and dropped in onVideoTrackRemoved, and the other video
     * callbacks ignore ids that are not found here.
     */
    private HashMap<String, VideoRoster> videoRosters = new HashMap<>();
    /**
     * Rosters of joined participants keyed by participant id, filled by addJoinedParticipant and
     * onParticipantJoined and emptied by onParticipantRemoved; its size decides whether the strip
     * shows and whether a screen share may stay in the active area.
     */
    private HashMap<String, VideoRoster> participantRosters = new HashMap<>();

    /**
     * Only a Context constructor exists; initView inflates the layout and adds the participants
     * who have already joined at once.
     */
    public MeetVideoMainView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Remove the rosterView from the participant list.
     *
     * @param rosterView the rosterView would be removed from the list
     */
    private void removeVideoRoster(final VideoRoster rosterView) {
        Log.d(TAG, "removeVideoRoster roster=" + rosterView.toString());

        // The fallback speaker is cleared only when the removed roster no longer belongs to a
        // joined participant, so a participant who merely stopped video stays eligible.
        if (lastActiveSpeakerRoster != null && lastActiveSpeakerRoster.equals(rosterView)) {
            if (!participantRosters.containsKey(rosterView.getId())) {
                lastActiveSpeakerRoster = null;
            }
        }

        // Handing the removed roster back to activeView refreshes the active area with its new
        // state, for example hasVideo false after a track is removed.
        if(activeView.isActiveRoster(rosterView)) {
            activeView.setActiveRoster(rosterView);
        }

        thumbsView.updateRoster(rosterView);
        VideoRoster activeRosterView = activeView.getActiveRoster();
        // The lock is reconsidered only when the removed roster was the one in the active area or
        // nothing is shown there.
        if (activeRosterView == null || activeRosterView.equals(rosterView)) {
            // A user switch-back is ended here, and then the else branch below applies, so the
            // active area returns to the fallback in mode 1.
            if (rosterLockMode == 0) {
                activeView.exitSwitchBackMode();
            }

            // A spotlight survives the spotlighted participant's video track going away; only when
            // the participant has left is the spotlight exited and the view set to follow the
            // active speaker again.
            if (rosterLockMode == 2) {
                if (!participantRosters.containsKey(rosterView.getId())) {
                    activeView.exitSpotlightMode();
                    activateFallbackRoster();
                    rosterLockMode = 1;
                }
            } else {
                activateFallbackRoster();
                rosterLockMode = 1;
            }
        }

        // Outside presenting mode the strip is hidden once it holds one roster or none, since the
        // active area already shows that one; in presenting mode it is hidden only when it is
        // empty.
        if (thumbsView.getRosterCount() <= 1
                && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }

        if (thumbsView.getRosterCount() < 1 && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }

        // Finishes by checking that the render state of the active area still matches its roster.
        refreshActiveRoster();
    }

    /**
     * Attaches a new render view to the participant's track at the given quality. If no track
     * matches the roster id, nothing is attached and the surface keeps a null render view, which
     * later calls test for.
     */
    private void requestSourceVideo(final VideoRoster roster, final VideoTrack.Quality videoresolution,
                                    final MXVideoSurfaceContainerView videoSurface) {
        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            RenderViewGroup renderHandle = new RenderViewGroup(getContext());
            videoSurface.setRenderView(renderHandle);
            videoTrack.addRenderView(renderHandle, videoresolution);
            videoSurface.showRenderView();
            Log.d(TAG, "requestSourceVideo, rosterID=" + roster.getId() + " name=" + roster.getName());
        }
    }

    /**
     * Applies a change in block state to the roster and redraws it; the same value as before
     * returns early, so the views are not touched again.
     */
    private void setRosterVideo(VideoRoster rosterView, boolean isBlocked) {
        Log.d(TAG, "setRosterVideo roster=" + rosterView.toString() + " isBlocked=" + isBlocked);
        if (rosterView.isBlocked() == isBlocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }

        rosterView.setBlocked(isBlocked);
        if(this.activeView != null && this.activeView.isActiveRoster(rosterView)) {
            this.activeView.updateVideoStatus(isBlocked);
        }

        thumbsView.updateRoster(rosterView);
    }

    /**
     * Ignores null and the roster already shown, so repeated speaker events for the same person do
     * not drop and re-request its HD video.
     */
    private void switchActiveVideo(VideoRoster rosterView) {
        if (rosterView == null)
            return;

        Log.d(TAG, "switchActiveVideo tap roster=" + rosterView.toString() + " mVideoWindowMode="
                + videoWindowMode);

        if (!activeView.isActiveRoster(rosterView)) {
            switchActiveRoster(rosterView);
        } else
            Log.d(TAG, "switchActiveVideo Same roster, skip");
    }

    /**
     * Prefers the last active speaker who was not screen sharing, otherwise whichever roster
     * thumbsView reports as active; switchActiveVideo ignores a null result.
     */
    private void activateFallbackRoster() {
        if (lastActiveSpeakerRoster != null) {
            switchActiveVideo(lastActiveSpeakerRoster);
        } else {
            VideoRoster activeRoster = thumbsView.getActiveRoster();
            switchActiveVideo(activeRoster);
        }
    }

    /**
     * Requests HD video only when the active area has a roster but no render view yet, which keeps
     * repeated calls from attaching a second render view; a roster without video only switches the
     * area to its no-video state.
     */
    private void requestActiveVideo() {
        MXVideoSurfaceContainerView activeVideo = activeView.getSurfaceContainer();
        VideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster != null && activeVideo.getRenderView() == null) {
            if (activeRoster.hasVideo()) {
                activeView.updateVideoStatus(true);
                Log.d(TAG, "requestActiveVideo, request new active view");
                requestSourceVideo(activeRoster, VideoTrack.Quality.HD, activeVideo);
                Log.d(TAG, "Request HD video");
            } else {
                activeView.updateVideoStatus(false);
                Log.d(TAG, "requestActiveVideo, video isn't start for new active");
            }
        }
    }

    /**
     * Detaches HD rendering from the active roster only if a render view is attached, so it can be
     * called before anything has been requested.
     */
    private void unrequestActiveVideo() {
        VideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }
        MXVideoSurfaceContainerView activeVideo = activeView.getSurfaceContainer();
        if (activeVideo.getRenderView() != null) {
            Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
            unRequestSourceVideo(activeRoster, activeVideo);
        }
    }

    /**
     * Removes the render view from the participant's track if one is found.
     */
    private void unRequestSourceVideo(VideoRoster roster, MXVideoSurfaceContainerView videoSurface) {
        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            videoTrack.removeRenderView(videoSurface.getRenderView());
            Log.d(TAG, "unRequestSourceVideo, rosterID=" + roster.getId() + " name="
                    + roster.getName());
        }
        // The surface is reset even when no track matches, so it ends up empty whether or not the
        // track still exists.
        videoSurface.clearRenderView();
    }

    /**
     * Order matters: the old roster's HD render view is detached while activeView still reports
     * that roster as active, then the new roster is installed and its video requested. Passing the
     * roster already shown re-runs the detach and request, which refreshActiveRoster relies on.
     */
    private void switchActiveRoster(VideoRoster roster) {
        unrequestActiveVideo();
        VideoRoster oldActiveRoster = activeView.getActiveRoster();
        activeView.setActiveRoster(roster);
        if (oldActiveRoster != null) {
            oldActiveRoster.setActive(false);
        }
        //The old roster and the new active roster need to be redrawn when the active roster switch happens.
        thumbsView.updateRoster(oldActiveRoster);
        thumbsView.updateRoster(roster);
        // The status is reset to no-video first; requestActiveVideo then turns it back on only for
        // a roster that has video.
        activeView.updateVideoStatus(false);
        requestActiveVideo();
    }

    /**
     * Passes an updated roster to the active area if it is the one shown there, re-checks the
     * active area and redraws its thumbnail.
     */
    private void updateVideoRoster(final VideoRoster rosterView) {
        Log.d(TAG, "updateVideoRoster roster=" + rosterView);
        if (activeView.isActiveRoster(rosterView)) {
            activeView.setActiveRoster(rosterView);
        }
        refreshActiveRoster();
        thumbsView.updateRoster(rosterView);
    }

    /**
     * A null roster ends a spotlight only if one is on. A non-null roster ends any switch-back,
     * locks the area in mode 2 and shows that roster, so active-speaker changes are ignored until
     * the spotlight ends.
     */
    private void applySpotlightRoster(VideoRoster roster) {
        if (roster == null) {
            if (rosterLockMode == 2) {
                activeView.exitSpotlightMode();
                rosterLockMode = 1;
                Log.d(TAG, "OnSetSpotlightRoster unlock spotlightroster");
            }
        } else {
            if (rosterLockMode == 0) {
                activeView.exitSwitchBackMode();
            }
            activeView.enterSpotlightMode();
            rosterLockMode = 2;
            switchActiveVideo(roster);
            Log.d(TAG, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    private void addVideoRoster(final VideoRoster rosterView) {
        Log.d(TAG, "addVideoRoster roster=" + rosterView);
        // In presenting mode the active area stays hidden, and the strip is shown at once because
        // it is the only video on screen.
        if (activeView.getVisibility()==View.GONE&& videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            activeView.setVisibility(View.VISIBLE);
        }

        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }

        // If the roster that gained video is already in the active area, switching to it again
        // drops any stale render view and requests its HD video.
        if (activeView.isActiveRoster(rosterView)) {
            switchActiveRoster(rosterView);
        }

        refreshActiveRoster();
        // A joined participant already has a thumbnail, which is only redrawn; a roster with no
        // entry in participantRosters gets a new thumbnail.
        if (participantRosters.containsKey(rosterView.getId())) {
            thumbsView.updateRoster(rosterView);
        } else {
            Log.d(TAG, "addVideoRoster: how did a non-participant start video?");
            thumbsView.addRoster(rosterView);
        }

        // Outside presenting mode the strip appears only from two rosters on, the counterpart of
        // the hiding rule in removeVideoRoster.
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting && thumbsView.getRosterCount() > 1) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the active area consistent, with each case ending in switchActiveRoster: with no
     * active roster, thumbsView's choice is taken; a screen share shown while following the
     * speaker with more than one participant is replaced by thumbsView's choice; and a render
     * state that does not match the roster's video flag is corrected.
     */
    private void refreshActiveRoster() {
        VideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            switchActiveRoster(thumbsView.getActiveRoster());
            return;
        }

        boolean isScreenSharing = activeRoster.isScreenSharing();
        if (isScreenSharing && participantRosters.size() > 1 && rosterLockMode == 1) {
            switchActiveRoster(thumbsView.getActiveRoster());
            return;
        }

        // For example, a render view still attached while hasVideo is false gives true != false,
        // so the roster is switched to itself: its render view is detached and requestActiveVideo
        // then shows it without video.
        if ((activeView.getSurfaceContainer().getRenderView() != null) != activeRoster.hasVideo()) {
            switchActiveRoster(activeView.getActiveRoster());
        }

    }

    /**
     * Finds the track by a linear search for the first one whose participant id equals the roster
     * id; returns null when video is not joined, the provider returns no collection, or no id
     * matches.
     */
    private VideoTrack getVideoTrack(final VideoRoster roster) {
        VideoProvider mVideoProvider = LiveMeetManager.getInstance().getVideoProvider();
        if (mVideoProvider == null) {
            Log.e(TAG, "Video not joined, get video track failed!");
            return null;
        }

        VideoTrack videoTrack = null;
        Iterator<VideoTrack> iterator;
        if (LiveMeetManager.getInstance().getVideoProvider() != null) {
            // Retrieves all video tracks of the session
            Collection<VideoTrack> videos = LiveMeetManager.getInstance().getVideoProvider().getVideoTracks();
            if (videos == null) {
                return null;
            }
            iterator = videos.iterator();
            while (iterator.hasNext()) {
                VideoTrack vt = iterator.next();
                if (vt.getParticipant().getId().equals(roster.getId())) {
                    videoTrack = vt;
                    break;
                }
            }
        }
        if (videoTrack == null)
            Log.w(TAG, "getVideoTrack, can not get the video track!");

        return videoTrack;
    }

    private void initActiveView() {
        activeView = (MXVideoActiveView) findViewById(R.id.activeVideoContainer);
        activeView.setSwitchBackToActiveSpeakerListener(this);
        // The active area starts hidden until a roster gains video or normal mode shows it.
        activeView.setVisibility(View.GONE);

        // thumbsView is still null when initView calls this, so is1On1Mode returns false here; the
        // flag is set again each time participants join or leave.
        activeView.set1On1Mode(is1On1Mode());
        MeetVideoMainView.this.requestLayout();
    }

    /**
     * Inflates the layout with the organisation theme, wires both child views and adds every
     * participant who has already joined, so the view reflects the meeting as soon as it is built.
     */
    private void initView(final Context context) {
        int themeResId = OrgBranding.getInstance().getThemeRes(context);
        Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeResId);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, themeResId));
        inflater.inflate(R.layout.f_meet_video_main, this);

        MeetVideoMainView.this.setBackgroundColor(Color.BLACK);

        // initActiveView must run first so that setActiveView below receives a non-null
        // activeView.
        initActiveView();
        thumbsView = (MXVideoThumbsContainerView) findViewById(R.id.thumbnailContainer);
        thumbsView.setVideoWindowMode(videoWindowMode);
        thumbsView.setOnItemChangedListener(this);
        thumbsView.setVisibility(View.GONE);
        thumbsView.setActiveView(activeView);

        // Each participant is cast to SessionParticipant, and only those with JOINED status are
        // added.
        for (MeetParticipantInfo participantInfo : LiveMeetManager.getInstance().getParticipants()) {
            SessionParticipant participant = (SessionParticipant) participantInfo;
            if (participant.getStatus() == SessionParticipant.InviteResponse.JOINED) {
                this.addJoinedParticipant(participant);
            }
        }

        layoutCounter = 0;
    }

    public void onActiveSpeaker(VideoRoster roster) {
        if (roster == null) {
            Log.d(TAG, "onActiveSpeaker roster=null");
            return;
        }
        Log.d(TAG, "onActiveSpeaker roster=" + roster.toString());

        // The fallback is recorded before the lock check, so while a switch-back or spotlight
        // holds the area the latest speaker who is not screen sharing is still remembered for when
        // the lock ends.
        if (!roster.isScreenSharing()) {
            lastActiveSpeakerRoster = roster;
        }

        if (rosterLockMode != 1) {
            return;
        }

        // Speaker changes never put a screen-share roster into the active area, but the strip is
        // still told that the speaker changed.
        if (!roster.isScreenSharing()) {
            switchActiveVideo(roster);
        }

        thumbsView.onActiveSpeakerChanged();
    }

    public void onUIContainerChanged(int UIContainerHeight) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + UIContainerHeight);
        // onLayout uses this value as the strip's bottom margin.
        this.thumbsBottomMargin = UIContainerHeight;
        thumbsView.requestLayout();
    }

    private boolean is1On1Mode() {
        if (thumbsView == null) return false;
        return thumbsView.is1On1Mode();
    }

    /**
     * The id is removed from participantRosters first, so removeVideoRoster treats the participant
     * as gone and can clear the fallback speaker or end a spotlight on them. The roster is rebuilt
     * from the participant rather than looked up.
     */
    public void onParticipantRemoved(SessionParticipant participant) {
        this.participantRosters.remove(participant.getId());

        VideoRoster roster = new VideoRoster(participant);
        thumbsView.removeRoster(roster);
        removeVideoRoster(roster);

        thumbsView.refreshLayout();

        activeView.set1On1Mode(is1On1Mode());
    }

    /**
     * Handles a status change: a JOINED participant is stored, replacing any earlier roster under
     * the same id, and drawn; any other status removes a stored entry and its thumbnail.
     */
    public void onParticipantJoined(SessionParticipant participant) {
        VideoRoster roster = new VideoRoster(participant);

        if (participant.getStatus() == SessionParticipant.InviteResponse.JOINED) {
            participantRosters.put(participant.getId(), roster);
            // Participants with a video roster have their thumbnail driven by the video callbacks,
            // so only those without one are drawn here.
            if (!videoRosters.containsKey(participant.getId())) {
                // let the paticipants show immediately
                thumbsView.updateRoster(roster);
            }
            if (roster.isScreenSharing()) {
                activeView.refreshScreenShare();
            }
        } else {
            if (participantRosters.remove(participant.getId()) != null) {
                thumbsView.removeRoster(roster);
            }
        }

    }

    /**
     * Only participants with a video roster are handled; the stored roster is updated in place
     * from the participant and then redrawn.
     */
    public void onParticipantUpdated(SessionParticipant participant) {
        String id = participant.getId();
        VideoRoster videoRoster = null;
        if (!videoRosters.containsKey(id)) {
            Log.w(TAG, "updateParticipant, does not contain this video roster(id={})", id);
            return;
        }

        videoRoster = videoRosters.get(id);
        if (videoRoster != null) {
            videoRoster.update(participant);
            updateVideoRoster(videoRoster);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout changed=" + changed + " left=" + l + " top=" + t + " right=" + r + " bottom=" + b);
        // The active area fills the whole view. Outside presenting mode, the strip is pinned to
        // the bottom-right corner when it is not in expand mode or has zero width; otherwise it is
        // centred horizontally at the bottom.
        int w = r - l;

        int newthumbsWidth = thumbsView.calculateWidth(w);
        if (activeView != null) {
            activeView.layout(l, t, r, b);
        }


        int thumbsH = thumbsView.getExpectedHeight();
        int thumbsW = newthumbsWidth;

        if ((thumbsW == 0 || thumbsView.getViewMode() != MXVideoThumbsContainerView.ViewMode.EXPAND_MODE)
                && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.layout(r - thumbsW, b - thumbsH - thumbsBottomMargin, r, b - thumbsBottomMargin);
        } else {
            // For example, w = 1080, thumbsW = 600 and a margin of 20 centre the strip from x =
            // 240 to 840, ending 20 px above the bottom; presenting mode uses a margin of 0.
            int offsetX = (w - thumbsW) / 2;
            int margin = thumbsBottomMargin;
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                margin = 0;
            }
            thumbsView.layout(offsetX, b - thumbsH - margin, offsetX + thumbsW, b - margin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outside normal mode the view shrinks to the strip: its width is calculateWidth of the
        // offered width and its height is the strip's expected height, so a presenting window
        // takes up only the thumbnail area.
        if(videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int newthumbsWidth = thumbsView.calculateWidth(w);
            setMeasuredDimension(newthumbsWidth, thumbsView.getExpectedHeight());
            thumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    /**
     * Moves this view into a new parent or none. It first detaches from the previous parent if it
     * is still a child, then attaches to the new one, restarting active video and the strip; with
     * null, HD rendering is released and both child views are hidden.
     */
    public void setOwnerView(Object ov) {
        Log.d(TAG, "setOwnerView ownerView=" + ov + " mywidth=" + getWidth() + " mOwnerView=" + ownerView);

        if (ownerView != null) {
            if (ownerView.indexOfChild(MeetVideoMainView.this) != -1) {
                ownerView.removeView(MeetVideoMainView.this);
                final int cnt = ownerView.getChildCount();
                Log.d(TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt=" + cnt);
            }
            ownerView = null;
        }

        // The argument is cast to ViewGroup, so any non-null value that is not a ViewGroup throws
        // ClassCastException.
        ownerView = (ViewGroup) ov;

        if (ownerView != null) {
            ownerView.addView(MeetVideoMainView.this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity=" + getVisibility()
                    + " thumbsViewVisibility=" + thumbsView.getVisibility());
            if (activeView != null) {
                requestActiveVideo();
            }

            // Presenting mode shows the strip from one roster on, and normal mode from two.
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                if (thumbsView.getRosterCount() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            } else if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
                if (thumbsView.getRosterCount() > 1 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if (activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(View.GONE);
            }

            if (thumbsView != null) {
                thumbsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Normal mode shows the active area when any roster exists, shows the strip only from two
     * rosters, requests HD video and paints black. Presenting mode hides the active area, releases
     * its HD video and turns transparent, keeping the strip visible while it has rosters. Any
     * other mode value changes only the stored mode and thumbsView's copy.
     */
    public void setVideoWindowMode(VideoWindowMode mode) {
        videoWindowMode = mode;
        thumbsView.setVideoWindowMode(mode);
        switch (videoWindowMode) {
            case kAVVideoWindowModeNormal:
                if (thumbsView.getRosterCount() > 0) {
                    activeView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() > 1) {
                    if (thumbsView.getVisibility() != View.VISIBLE) {
                        thumbsView.setVisibility(View.VISIBLE);
                    }
                }

                if (thumbsView.getRosterCount() < 2) {
                    if (thumbsView.getVisibility() == View.VISIBLE) {
                        thumbsView.setVisibility(View.GONE);
                    }
                }
                requestActiveVideo();
                MeetVideoMainView.this.setBackgroundColor(Color.BLACK);
                break;
            case kAVVideoWindowModePresenting:
                activeView.setVisibility(View.GONE);
                MeetVideoMainView.this.setBackgroundColor(Color.TRANSPARENT);
                unrequestActiveVideo();
                if (thumbsView.getRosterCount() > 0 && thumbsView.getVisibility() != View.VISIBLE) {
                    thumbsView.setVisibility(View.VISIBLE);
                }
                if (thumbsView.getRosterCount() == 0 && thumbsView.getVisibility() == View.VISIBLE) {
                    thumbsView.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void setViewMode(MXVideoThumbsContainerView.ViewMode mode) {
        if (thumbsView != null) {
            thumbsView.setViewMode(mode);
        }
    }

    /**
     * Handles a user request to show a roster in the active area. It is ignored for a roster
     * without video unless the meeting is one-on-one, while a spotlight holds the area, and in
     * presenting mode. Otherwise the roster is shown, and mode 0 holds it against speaker changes
     * until onRosterLockReleased.
     */
    @Override
    public void onSwitchBack(VideoRoster roster) {
        if (!roster.hasVideo() && !is1On1Mode()) {
            return;
        }
        if (rosterLockMode == 2) return;
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            switchActiveVideo(roster);
            if (activeView != null) {
                activeView.enterSwitchBackMode();
            }
            rosterLockMode = 0;
        }
    }

    /**
     * Unlike onParticipantJoined, this always adds a new thumbnail and refreshes the layout and
     * the one-on-one flag. The visibility check runs for any status and shows the strip once more
     * than one participant has joined.
     */
    public void addJoinedParticipant(SessionParticipant participant) {
        if (participant.getStatus() == SessionParticipant.InviteResponse.JOINED) {
            VideoRoster rosterView = new VideoRoster(participant);
            participantRosters.put(participant.getId(), rosterView);
            thumbsView.addRoster(rosterView);
            thumbsView.refreshLayout();
            activeView.set1On1Mode(is1On1Mode());
            refreshActiveRoster();
        }

        if (participantRosters.size() > 1) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onVideoLoaded(VideoComponent component) {
    }

    @Override
    public void onVideoTrackAdded(VideoComponent component, VideoTrack videoTrack) {
        // A second track for an id already in videoRosters is ignored, so each participant has at
        // most one video roster; a new roster is marked as having video before addVideoRoster
        // shows it.
        SessionParticipant biz = (SessionParticipant) videoTrack.getParticipant();
        String id = biz.getId();
        Log.d(TAG, "onVideoTrackAdded, rosterID=" + id + " name=" + biz.getDisplayName());
        VideoRoster roster;
        if (videoRosters.containsKey(id)) {
            Log.w(TAG, "onVideoTrackAdded, already has this video roster");
            return;
        } else {
            roster = new VideoRoster(biz);
            roster.setVideoInfo(videoTrack.getVideoInfo());
            roster.setHasVideo(true);
            videoRosters.put(id, roster);
        }

        addVideoRoster(roster);
    }

    @Override
    public void onVideoTrackRemoved(VideoComponent component, VideoTrack videoTrack) {
        SessionParticipant biz = (SessionParticipant) videoTrack.getParticipant();
        String id = biz.getId();
        Log.d(TAG, "onVideoTrackRemoved, rosterID=" + id + " name=" + biz.getDisplayName());

        VideoRoster roster = null;
        if (videoRosters.containsKey(biz.getId())) {
            roster = videoRosters.get(id);
        } else {
            Log.w(TAG, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }

        if (roster != null) {
            // A copy marked as having no video is passed on, so the views redraw the participant
            // without video while the stored roster stays unchanged; the map entry is dropped
            // afterwards.
            VideoRoster copyRoster = new VideoRoster(roster);
            copyRoster.setHasVideo(false);
            removeVideoRoster(copyRoster);
            videoRosters.remove(id);
        }
    }

    @Override
    public void onVideoDimensionChanged(VideoComponent component, VideoTrack videoTrack, VideoTrack.Size size) {
        SessionParticipant biz = (SessionParticipant) videoTrack.getParticipant();
        String id = biz.getId();
        Log.d(TAG, "onVideoDimensionChanged, rosterID=" + id + " width=" + size.width + " height=" + size.height
                + " name=" + biz.getDisplayName());


        VideoRoster roster = null;
        if (videoRosters.containsKey(biz.getId())) {
            roster = videoRosters.get(id);
        } else {
            Log.w(TAG, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }

        if (roster != null) {
            // The roster keeps the track's new video info; the new size goes to the active area
            // only if it shows this roster, and always to the strip.
            roster.setVideoInfo(videoTrack.getVideoInfo());
            if (activeView.isActiveRoster(roster)) {
                this.activeView.onVideoSizeChanged(size.width, size.height);
            }
            thumbsView.onVideoSizeChanged(roster, size.width, size.height);
        }
    }

    @Override
    public void onVideoBlockStatusChanged(VideoComponent component, VideoTrack videoTrack, boolean isBlocked) {
        SessionParticipant biz = (SessionParticipant) videoTrack.getParticipant();
        String id = biz.getId();
        Log.d(TAG, "onVideoBlockStatusChanged, rosterID=" + id + " isBlocked=" + isBlocked + " name="
                + biz.getDisplayName());
        VideoRoster roster = null;
        if (videoRosters.containsKey(biz.getId())) {
            roster = videoRosters.get(id);
        } else {
            Log.w(TAG, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }

        if (roster != null) {
            setRosterVideo(roster, isBlocked);
        }
    }

    /**
     * @param videoTrack null for deactivate
     */
    @Override
    public void onSpotlightTrackChanged(VideoComponent component, VideoTrack videoTrack) {
        // A null track ends the spotlight. A track whose participant has no video roster is
        // ignored, so neither the lock nor the strip changes.
        String id;
        SessionParticipant biz = null;
        VideoRoster roster = null;
        if (videoTrack != null) {
            biz = (SessionParticipant) videoTrack.getParticipant();
            id = biz.getId();
        } else
            id = null;
        Log.d(TAG, "onSpotlightTrackChanged, rosterID=" + (biz != null ? biz.getId() : "null") + " name=" + (biz != null ? biz.getDisplayName() : "null"));

        if (id != null) {
            if (videoRosters.containsKey(id)) {
                roster = videoRosters.get(id);
            } else {
                Log.w(TAG, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }
        }

        applySpotlightRoster(roster);

        if (thumbsView != null) {
            thumbsView.setSpotlight(roster);
        }
    }

    /**
     * @param videoTrack may be null
     */
    @Override
    public void onActiveSpeakerTrackChanged(VideoComponent component, VideoTrack videoTrack, String id) {
        // Looks the speaker up in this order: the stored video roster, then a temporary roster
        // built from the given track, then the joined participant's roster. An unknown id with no
        // track is ignored.
        Log.d(TAG, "onActiveSpeakerTrackChanged, rosterID=" + id);
        VideoRoster activeRoster = null;
        if (videoRosters.containsKey(id)) {
            activeRoster = videoRosters.get(id);
        } else if (videoTrack != null) {
            activeRoster = new VideoRoster((SessionParticipant) videoTrack.getParticipant());
        } else {
            if(participantRosters.containsKey(id)) {
                activeRoster = participantRosters.get(id);
            } else {
                Log.w(TAG, "onActiveSpeakerTrackChanged, does not contain this video roster");
                return;
            }
        }

        onActiveSpeaker(activeRoster);
    }

    @Override
    public void onVideoNotAllowed(VideoComponent component) {
        // Video errors are handed to LiveMeetManager and change nothing in this view.
        LiveMeetManager.getInstance().showNotAllowedToast();
    }

    @Override
    public void onVideoError(VideoComponent component, MeetError error) {
        LiveMeetManager.getInstance().onVideoDisconnected(error);
    }


    @Override
    public void onRosterLockReleased() {
        // Ends only a user switch-back; a spotlight lock in mode 2 is not released here.
        if (rosterLockMode == 0) {
            activateFallbackRoster();
            rosterLockMode = 1;
        }
    }

    @Override
    public void onItemHidden(VideoThumbItem thumbItem) {
        Log.d(TAG, "onItemHidden item=" + thumbItem);
        if (thumbItem == null)
            return;

        RenderViewGroup renderHandle = thumbItem.getSurfaceContainer().getRenderView();
        if (renderHandle == null) {
            Log.w(TAG, "onItemHidden No render");
            return;
        }

        VideoRoster roster = thumbItem.getRoster();
        Log.d(TAG, "onItemHidden renderHandle=" + renderHandle + " roster=" + roster);
        if (roster != null && roster.getId() != null) {
            Log.d(TAG, "onItemHidden unrequest sourceVideo");
            unRequestSourceVideo(roster, thumbItem.getSurfaceContainer());
        }
        Log.d(TAG, "onItemHidden end");
    }

    @Override
    public void onItemDisplay(VideoThumbItem thumbItem) {
        if (thumbItem == null)
            return;

        RenderViewGroup renderHandle = thumbItem.getSurfaceContainer().getRenderView();
        VideoRoster roster = thumbItem.getRoster();
        VideoRoster lastRoster = thumbItem.getLastRoster();
        Log.d(TAG, "onItemDisplay renderView=" + renderHandle);
        if (roster != null) {
            if (roster.hasVideo()) {
                // If the item has a render view but no previous roster, that view is kept, and the
                // request below is skipped because getRenderView is not null.
                if (renderHandle != null && lastRoster != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unRequestSourceVideo(lastRoster, thumbItem.getSurfaceContainer());
                    thumbItem.clearLastRoster();
                }

                if (thumbItem.getSurfaceContainer().getRenderView() == null) {
                    Log.d(TAG, "onItemDisplay, need request video,rosterId=" + roster.getId());
                    requestSourceVideo(roster, VideoTrack.Quality.Low,
                            thumbItem.getSurfaceContainer());
                    thumbItem.getSurfaceContainer().setZOrderOnTop(true);
                }

                thumbItem.setBlocked(roster.isBlocked());
            } else {
                if (renderHandle != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unRequestSourceVideo(roster, thumbItem.getSurfaceContainer());
                }

                thumbItem.setBlocked(false);
            }
        }
    }

    public MXVideoThumbsContainerView.ViewMode getViewMode() {
        return thumbsView != null ? thumbsView.getViewMode() : null;
    }

    @Override
    public void requestSpotlight(VideoRoster roster, boolean isSpotlight) {
        LiveMeetManager.getInstance() .getVideoProvider().setSpotlightVideoTrack(isSpotlight ? getVideoTrack(roster) : null, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                applySpotlightRoster(isSpotlight ? roster : null);
                if (thumbsView != null) {
                    thumbsView.setSpotlight(isSpotlight ? roster : null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "setSpotlightVideoTrack errorCode={}", error.getErrorCode());
            }
        });

    }

    @Override
    public void onPresenterStatusChanged() {
        // Going through requestSpotlight means the lock is released only after the provider
        // confirms.
        if (rosterLockMode == 2 && LiveMeetManager.getInstance().getMyRoster().isPresenter()) {
            // cancel the spotlight once this user becomes presenter
            requestSpotlight(null, false);
        }
    }
}
