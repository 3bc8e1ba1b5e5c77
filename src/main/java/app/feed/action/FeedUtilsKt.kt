package app.feed.action

import app.binder2.CoreManager
import app.media2.StatusMessages
import app.model2.Feed
import app.model2.Transaction

/**
 * Null when the log list is null or empty; later entries are ignored.
 */
fun Feed.actionLog(): Transaction.FeedActionLog? =
    transactionStepLogs?.firstOrNull()

private val actorInfoHolder by lazy {
    ActorInfoImpl()
}

fun actorInfo(): ActorInfo = actorInfoHolder

fun Feed.actorName(): String =
    if (actor2.representsGroup() && userboardRef.showsGroupName()) {
        CoreManager.getInstance().groupManager.groupObject
            .name
    } else {
        StatusMessages.getActorFullName(this)
    }

fun Feed.firstStep(): Transaction.TransactionStep? =
    flowTransactionSteps?.firstOrNull()
