/*
 * Sends global search requests for the current session and turns the server's reply into a
 * SearchResultPage for a ResultCallback. search and searchAggregated differ only in how the
 * criteria are written into the request. Both route the reply through handleSearchResults, which
 * copies sequence, count and each result's fields into SearchItem objects. cancelRequest asks the
 * server to clear a cached result set and ignores the reply.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Entity;
import app.model2.FileItem;
import app.model2.UserBinder;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class GlobalSearchInteractorImpl implements SearchInteractor {

    private SdkClient requestClient;
    private Map<String, UserBinder> searchCache = new HashMap<>();

    public GlobalSearchInteractorImpl() {
        requestClient = ServiceLocator.getSdkClient();
    }

    /**
     * A null response is reported as error 500 with a fixed message, so the callback hears back
     * even then. A non-success status passes on the server's own code and message.
     */
    private void handleSearchResults(final ApiResponse response, ResultCallback<SearchResultPage> callback) {
        if (response == null) {
            Log.w("GlobalSearchInteractor", "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError2(500, "search failed");
            }
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            SearchResultPage page = new SearchResultPage();
            ResponseData data = response.getData();
            if (data != null) {
                // The server's sequence value is kept on the page. cancelRequest sends a value
                // back under the same "sequence" key.
                page.setSequence(data.getString("sequence"));
                // totalCount is the server's count as given. It is not reduced for items skipped
                // below, so it can exceed the number of items on the page.
                page.setTotalCount(data.getInt("count"));

                List<ResponseData> items = data.getList("result");
                if (items != null) {
                    for (ResponseData it : items) {
                        SearchItem item = new SearchItem();
                        // Optional keys are copied only when present. item_type is always read,
                        // present or not.
                        if (it.has("board_id")) {
                            item.setBoardId(it.getString("board_id"));
                        }
                        if (it.has("userboard_id")) {
                            item.setUserBoardId(it.getString("userboard_id"));
                        }
                        if (it.has("item_object_id")) {
                            item.setEntityId(it.getString("item_object_id"));
                        }
                        if (it.has("item_id")) {
                            item.setEntityTitle(it.getString("item_id"));
                        }
                        if (it.has("feed_sequence")) {
                            item.setFeedSequence(it.getLong("feed_sequence"));
                        }
                        item.setType(it.getString("item_type"));
                        Entity entity = item.getEntity();
                        // Results whose entity is a FileItem reporting an original signature are
                        // left out of the page.
                        if (entity instanceof FileItem && ((FileItem)entity).hasOriginalSignature()) {
                            continue;
                        }
                        page.addItem(item);
                    }
                }
            }
            // A successful reply with no data still yields an empty page rather than an error.
            if (callback != null) {
                callback.onSuccess(page);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void search(final SearchCriteria criteria, final ResultCallback<SearchResultPage> callback) {
        Log.d("GlobalSearchInteractor", "search: criteria={}", criteria);
        Request req = new Request("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        // Searches are addressed to the session id, not to any single board.
        req.setObjectId(requestClient.getSessionId());
        // The whole criteria object travels as JSON under the "data" key.
        req.put("data", criteria.toJson());
        Log.d("GlobalSearchInteractor", "search: req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String error) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void searchAggregated(AggregatedCriteria criteria, final ResultCallback<SearchResultPage> callback) {
        Log.d("GlobalSearchInteractor", "searchAggregated: criteria={}", criteria);
        Request req = new Request("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(requestClient.getSessionId());
        // Aggregated criteria write their own fields onto the request instead of one JSON blob.
        criteria.applyTo(req);
        Log.d("GlobalSearchInteractor", "searchAggregated: req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String error) {
                handleSearchResults(response, callback);
            }
        });
    }

    @Override
    public void cancelRequest(final String criteriaId) {
        // A null or empty criteriaId sends the clear request with no sequence. The reply is
        // received and discarded.
        Log.d("GlobalSearchInteractor", "clearCache: criteriaId={}", criteriaId);
        Request req = new Request("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(criteriaId)) {
            req.put("sequence", criteriaId);
        }
        Log.d("GlobalSearchInteractor", "clearCache: req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String error) {
            }
        });
    }
}
