/*
 * Reads common values from a Feed: its first action log or flow step, which is null when the list
 * is null or empty, the actor's display name, and one shared ActorInfo.
 */
package app.feed.action

import app.binder2.MepCoreManager
import app.media2.DisplayNames
import app.model2.Feed
import app.model2.Transaction

fun Feed.actionLog(): Transaction.FeedActionLog? =
    transactionStepLogs?.firstOrNull()

private val actorInfoHolder by lazy {
    ActorInfoImpl()
}

fun actorInfo(): ActorInfo = actorInfoHolder

/**
 * Uses the current group's name only when the actor represents a group and userRef also allows
 * showing the group name.
 */
fun Feed.actorName(): String =
    if (actor2.representsGroup() && userRef.showsGroupName()) {
        MepCoreManager.getInstance().sessionManager.currentGroup
            .name
    } else {
        DisplayNames.actorFullNameFromFeed(this)
    }

fun Feed.firstStep(): Transaction.TransactionStep? =
    flowTransactionSteps?.firstOrNull()
