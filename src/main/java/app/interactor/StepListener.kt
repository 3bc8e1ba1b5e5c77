/*
 * Loads a workflow step into a FeedListener, lists step feeds, and clears state.
 */
package app.interactor

import app.model2.Feed
import app.model2.WorkflowStep

interface StepListener {
    fun loadStep(step: WorkflowStep, callback: FeedListener)

    fun retrieveStepList(callback: ResultCallback<List<Feed>>)

    fun clear()
}
