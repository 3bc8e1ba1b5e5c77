/*
 * Handles the result of one mentions page request: it joins the page's feed lists, stores the
 * paging cursor and a has-more flag on the view model, and hands the list to a background
 * MentionsListTask. Errors post FAILED to the mentions stream.
 */
package app.mentions;

import resource.Resource;
import resource.Resource.ResourceStatus;

import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.Feed;

import app.interactor.ResultCallback;

class MentionsListCallback implements ResultCallback<HashMap<Long, List<Feed>>> {
    private static final String TAG = "MentionsViewModel";

    final MentionsViewModel viewModel;

    final boolean loadMore;

    MentionsListCallback(MentionsViewModel viewModel, boolean fetchMore) {
        this.viewModel = viewModel;
        loadMore = fetchMore;
    }

    @Override
    public void onSuccess(HashMap<Long, List<Feed>> data) {
        Log.d(TAG, "fetchMentionsList() onCompleted");
        List<Feed> result = new ArrayList<>(0);
        for (Map.Entry<Long, List<Feed>> entry : data.entrySet()) {
            // The last entry visited sets nextBeforeTime. hasMore is true once there are 200 or
            // more feeds, the requested page size; for example, lists of 120 and 90 give 210.
            viewModel.nextBeforeTime = entry.getKey();
            result.addAll(entry.getValue());
            viewModel.hasMore.set(result.size() >= 200);
        }
        ThreadHelper.executeByCpu(new MentionsListTask(this, result));
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TAG, "fetchMentionsList() onError, errorCode={}, message={}", errorCode, message);
        viewModel.mentions.postValue(new Resource<>(ResourceStatus.FAILED, errorCode, message));
    }
}
