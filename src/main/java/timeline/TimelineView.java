package timeline;

import android.os.Bundle;

import com.belrazo.mepsdk.timeline.MeetItem;

import java.util.ArrayList;

import feed.FeedContract;

/**
 * The timeline screen as its presenter and mode handlers see it.
 */
public interface TimelineView {
    void onNavigateAudioCall(FeedContract feed, Bundle data);

    void onTitleChanged(String title);

    void onMeetsLoaded(ArrayList<MeetItem> results);

    void onLiveMeetRequested(String feed);

    void showProgress();

    void hideProgress();

    void showError(String message);

    void hideLoading();

    /** New data of the current mode; dataReady once the chats have come in. */
    void onDataUpdated(TimelineState modeData, boolean dataReady);

    void showSnackbarRes(int strId);
}
