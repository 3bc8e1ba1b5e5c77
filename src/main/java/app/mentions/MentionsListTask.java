/*
 * Runs off the main thread to turn a merged feed page into mention entries. It then posts them as
 * COMPLETED for a first load or LOAD_MORE_COMPLETED for a load-more, and updates the view model's
 * cached mentions.
 */
package app.mentions;

import resource.Resource;
import resource.Resource.ResourceStatus;

import com.belrazo.util.ThreadHelper;

import java.util.List;

class MentionsListTask extends ThreadHelper.Task<List<MentionFeed>> {
    final MentionsListCallback callback;

    final List feeds;

    MentionsListTask(MentionsListCallback callback, List feeds) {
        this.callback = callback;
        this.feeds = feeds;
    }

    @Override
    public List<MentionFeed> doInBackground() throws Throwable {
        return callback.viewModel.toMentionFeeds(feeds);
    }

    @Override
    public void onSuccess(List<MentionFeed> result) {
        if (callback.loadMore) {
            callback.viewModel.mentions.postValue(new Resource<>(result, ResourceStatus.LOAD_MORE_COMPLETED));
        } else {
            callback.viewModel.mentions.postValue(new Resource<>(result, ResourceStatus.COMPLETED));
            // A first load replaces the cache, while a load-more appends to it below.
            callback.viewModel.cachedMentions.clear();
        }
        // toMentionFeeds returns null for an empty page, so the add is skipped.
        if (result != null) {
            callback.viewModel.cachedMentions.addAll(result);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFail(Throwable error) {
        callback.viewModel.mentions.postValue(new Resource<>(ResourceStatus.FAILED, error));
    }
}
