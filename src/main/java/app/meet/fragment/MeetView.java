/*
 * Callbacks the presenter uses to report join outcomes. In AnonymousJoinFragment each one
 * navigates onward or shows a dialog that finishes the activity.
 */
package app.meet.fragment;

import app.page.BaseView;

import android.os.Bundle;

import feed.FeedContract;

public interface MeetView extends BaseView {
    void onJoinSuccess(FeedContract meetParticipant, Bundle args);

    void onJoinError(int errorCode, String errorMessage);

    void onJoinFinished(String sessionId);

    void showError(String error);

    void onAutoJoinTimeout();
}
