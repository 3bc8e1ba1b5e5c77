/*
 * Keeps a map from activity id to Feed for one workflow step and tells a FeedListener which feeds
 * were added, updated or removed. loadStep must run first, because it sets the step, the listener
 * and a fresh map, and both reply handlers read and write these. retrieveStepList swaps any
 * earlier SDK registration for one under a new random request id and builds a subscribe request
 * for the step's activities. Its onError callback feeds handleActivitiesUpdates, and its onFailure
 * callback feeds handleActivitiesResponse. clear drops the registration.
 */
package app.interactor

import android.text.TextUtils
import app.model2.Feed
import app.model2.WorkflowStep
import app.network.SdkClient
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.UUID
import protocol.ApiResponse
import protocol.ApiResponse.ResponseStatus
import protocol.Request
import protocol.ResponseData

/**
 * Workflow step interactor, keeps the activity feeds of a step and reports their changes to a [FeedListener]
 */

class BinderWorkflowStepInteractor : StepListener {
    /**
     * Keyed by activity id. It is lateinit, so any access before loadStep throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFeeds: MutableMap<String, Feed>
    private var listener: FeedListener? = null
    private var step: WorkflowStep? = null

    /**
     * Id the current SDK listener is registered under, and also the requestId of the outgoing
     * request; null when nothing is registered.
     */
    private var pendingRequestId: String? = null

    /**
     * Fetched from ServiceLocator on first use only.
     */
    private val binderSdk: SdkClient by lazy { ServiceLocator.getSdkClient() }

    /**
     * Applies incremental changes; null or non-SUCCESS replies change nothing and notify no one.
     */
    private fun handleActivitiesUpdates(response: ApiResponse?) {
        val res = response ?: let {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleActivitiesUpdates: $res")

        if (res.status != ResponseStatus.SUCCESS) {
            return
        }

        val updated = ArrayList<Feed>()
        val added = ArrayList<Feed>()
        val removed = ArrayList<Feed>()

        // Example: entries ADD a (unknown), UPDATE b (unknown) and DELETE c (known) give
        // added=[new feed a], updated=[] and removed=[c], so only onFeedsAdded and onFeedsRemoved
        // fire.
        val activities = res.data.getList("activities")
        activities?.forEach{data ->
            val id = data.getString("id")
            val operation = data.getString("operation")

            if ("ADD" == operation) {

                // An ADD for an id already in the map reuses that Feed and still reports it as
                // added.
                var feed = mFeeds[id]
                if (feed == null) {
                    feed = Feed.create(id, step?.objectId)
                    mFeeds[id] = feed
                }

                if (feed != null) {
                    added.add(feed)
                }
            } else if ("UPDATE" == operation) {
                mFeeds[id]?.let {
                    updated.add(it)
                }
            } else if ("DELETE" == operation) {
                mFeeds.remove(id)?.let {
                    removed.add(it)
                }
            }
        }

        // Notifications go out per kind, in the order added, updated, removed, and only for
        // non-empty lists.
        if (!added.isEmpty()) {
            listener?.onFeedsAdded(added)
        }

        if (!updated.isEmpty()) {
            listener?.onFeedsUpdated(updated)
        }

        if (!removed.isEmpty()) {
            listener?.onFeedsRemoved(removed)
        }
    }

    /**
     * Full-list reply: each listed id gets a new Feed that replaces any existing one, while map
     * entries missing from the reply are kept.
     */
    private fun handleActivitiesResponse(response: ApiResponse?, callback: ResultCallback<List<Feed>>?) {
        val res = response ?: let {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }

        if (res.status == ResponseStatus.SUCCESS) {
            val activities: List<ResponseData>? = res.data.getList("activities")
            activities?.forEach{ data ->
                val id = data.getString("id")

                var feed: Feed = Feed.create(id, step?.objectId)
                mFeeds.put(id, feed)
            }

            // The callback receives a copy of all map values, not only those in this reply.
            callback?.onSuccess(ArrayList(mFeeds.values))
        } else {
            callback?.onError2(res.errorCode, res.errorMessage)
        }
    }

    private fun cancelPendingRequest() {
        // TextUtils.isEmpty treats both null and "" as no registration.
        if (!TextUtils.isEmpty(pendingRequestId)) {
            binderSdk.unregisterListener(pendingRequestId)

            pendingRequestId = null
        }
    }

    override fun clear() {
        cancelPendingRequest()
    }

    override fun loadStep(step: WorkflowStep, listener: FeedListener) {
        this.step = step
        this.listener = listener

        // A new map per loadStep keeps feeds of an earlier step out of this one.
        this.mFeeds =  mutableMapOf<String, Feed>()
    }

    override fun retrieveStepList(callback: ResultCallback<List<Feed>>) {
        Log.d(TAG, "subscribeActivities: ")

        // Only one registration exists at a time, so the old id is unregistered before a new one
        // is made.
        cancelPendingRequest()

        val request = Request("RETRIEVE_LIST")

        val uuid = UUID.randomUUID()
        pendingRequestId = uuid.toString()

        // The listener is registered before the request is built, under the same id set as
        // request.requestId below.
        binderSdk.registerListener(pendingRequestId, object : SdkClient.FailureCallback {
            override fun onError(response: ApiResponse, requestId: String) {
                handleActivitiesUpdates(response)
            }

            override fun onFailure(response: ApiResponse, requestId: String) {
                handleActivitiesResponse(response, callback)
            }
        })

        request.requestId = pendingRequestId
        request.objectId = step?.objectId

        request.itemId = step?.id
        request.isSubscribe = true

        request.put("property", "activities");

        Log.i(TAG, "subscribeActivities(), req={}", request);

        binderSdk.cancelRequest(request)
    }

    companion object {
        private const val TAG = "BinderWorkflowStepInteractor"
    }
}
