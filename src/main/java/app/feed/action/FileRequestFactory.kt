/*
 * Builds the display strings for file-request feed entries as a FeedHandler, returning each string
 * wrapped in a small FeedActionResult whose label exposes it. The card, header and footer builders
 * each switch on feed.type and pick short, brief or full resource strings respectively. For types
 * 1220 and 1232 they all go through buildAssigneeText. The action and notification builders choose
 * text from the action type, the module variant or a notification key. No state is shared between
 * calls; any unmatched case yields an empty string.
 */
package app.feed.action

import android.content.Context
import app.media2.DateTimeUtils
import app.media2.DisplayNames
import app.media2.RelativeDateFormatter
import app.media2.StatusMessages
import app.model2.Feed
import app.model2.Transaction
import app.model2.UserNotification
import app.res.R
import com.belrazo.binder.ui.action.isUploaderStep
import com.belrazo.util.Log
import steps.ui.TransactionStepViews

class FileRequestFactory : FeedHandler {
    /**
     * Reads the steps of activityTransaction and formats the assignees of the group sharing the
     * first step's orderNumber. It passes feed.transaction, not activityTransaction, to
     * StatusMessages. It returns an empty string when activityTransaction is null, and it needs at
     * least one step because steps[0] is read.
     */
    private fun buildAssigneeText(feed: Feed, type: Int): String {
        var text = ""
        val transaction = feed.activityTransaction
        if (transaction != null) {
            val steps = transaction.steps
            // groupBy keeps every step under its orderNumber, so the lookup below picks the first
            // step's group, not the lowest number. For steps numbered [2, 1, 2], the group is the
            // two steps numbered 2.
            val stepGroups = steps.groupBy { it.orderNumber }
            val firstGroup = stepGroups[steps[0].orderNumber]
            // containsMe becomes true as soon as any step in the group is assigned to the current
            // user; the loop stops at that first match.
            var containsMe = false
            firstGroup?.let {
                for (step in it) {
                    if (step.assignee.isMyself2) {
                        containsMe = true
                        break
                    }
                }
            }
            // firstGroup can't be null here, since groupBy always creates a key for steps[0], so
            // the !! assertions hold. A size of 1 passes the single assignee and a size of 2
            // passes only the first assignee plus containsMe. Every larger size passes all
            // assignees, e.g. three steps give formatGroup a list of three.
            when (firstGroup?.size) {
                1 -> {
                    text = StatusMessages.formatSingle(feed.transaction, firstGroup!![0].assignee, type)
                }
                2 -> text = StatusMessages.formatPair(feed.transaction, containsMe, firstGroup!![0].assignee, type)
                else -> text = StatusMessages.formatGroup(feed.transaction, containsMe, firstGroup!!.map { step -> step.assignee }, type)
            }
        }
        return text
    }

    /**
     * The text is not computed here; NotificationText builds it each time its label is read.
     */
    override fun buildNotification(ctx: Context, userNotification: UserNotification): FeedActionResult {
        return NotificationText(userNotification, ctx)
    }

    /**
     * Checks in priority order: expiry by today, then any step of type 50, then the current user's
     * first unfinished step. If none applies, the message stays empty.
     */
    override fun buildTransactionView(
        context: Context,
        txn: Transaction
    ): FeedActionResult {
        var strMsg = ""
        // An expirationDate of 0 or less counts as unset and skips the expiry check. This applies
        // even if DateTimeUtils would report it as before tomorrow.
        if (txn.expirationDate > 0 && (DateTimeUtils.isBeforeTomorrow(txn.expirationDate))) {
            strMsg = context.getString(R.string.activity_update_message__file_request__expires_today)
        } else {
            // A step of type 50 anywhere in the list takes precedence over the user's own pending
            // step.
            val confirmStep = txn.steps.find {
                it.type == 50
            }
            if (confirmStep != null) {
                strMsg = context.getString(R.string.file_request_step__unmask)
            } else {
                // find returns the first matching step in list order. An uploader step gets the
                // upload prompt; any other pending step gets the confirmation title.
                val fileStep = txn.steps.find {
                    TransactionStepViews.isAssigneeMe(it.assignee) && !it.isDone
                }
                if (fileStep != null) {
                    strMsg = if (fileStep.isUploaderStep()) {
                        context.getString(R.string.feed_message__file_request_step__upload)
                    } else {
                        context.getString(R.string.transaction_step_title__file_request__confirmation)
                    }
                }
            }
        }
        return ExpiryFeedMessage(strMsg)
    }

    /**
     * Upload actions choose singular or plural text from myStepsCount; every other action,
     * including a null action, gives the confirmed-file text. A module other than the three
     * variants leaves the message empty. Example: myStepsCount 3 with VARIANT_BRIEF formats
     * update_msg_brief__actor_uploaded_files with the actor name and 3.
     */
    override fun buildActionView(
        ctx: Context,
        feed: Feed,
        action: Transaction.Action?,
        module: Int
    ): FeedActionResult {
        val transaction = feed.transaction
        // When feed.isActorAvailable is true the localized "myself" string replaces the actor's
        // name. The other builders use the same rule.
        val actorName = if (feed.isActorAvailable) ctx.getString(R.string.myself) else feed.actorName()
        val myStepsCount = StatusMessages.countMatchingEntries(feed, transaction)
        var strMsg = ""

        // With a null action the safe call gives null, which never equals the string, so control
        // falls to the confirmed branch.
        if(action?.actionType == "ACTION_TYPE_UPLOAD") {
            // Only exactly 1 takes the singular form; a count of 0 also uses the plural strings.
            if (myStepsCount == 1) {
                if (module == StatusMessages.VARIANT_FULL) {
                    strMsg = ctx.getString(R.string.update_msg__actor_uploaded_file, actorName, transaction.title)
                } else if (module == StatusMessages.VARIANT_BRIEF) {
                    strMsg = ctx.getString(R.string.update_msg_brief__actor_uploaded_file, actorName)
                } else if (module == StatusMessages.VARIANT_SHORT) {
                    strMsg = ctx.getString(R.string.update_msg_short__action_uploaded_file, actorName)
                }
            } else {
                if (module == StatusMessages.VARIANT_FULL) {
                    strMsg = ctx.getString(R.string.update_msg__actor_uploaded_files, actorName, myStepsCount, transaction.title)
                } else if (module == StatusMessages.VARIANT_BRIEF) {
                    strMsg = ctx.getString(R.string.update_msg_brief__actor_uploaded_files, actorName, myStepsCount)
                } else if (module == StatusMessages.VARIANT_SHORT) {
                    strMsg = ctx.getString(R.string.update_msg_short__action_uploaded_files, actorName, myStepsCount)
                }
            }
        } else {
            if (module == StatusMessages.VARIANT_FULL) {
                strMsg = ctx.getString(R.string.update_msg__actor_confirmed_file, actorName, transaction.title)
            } else if (module == StatusMessages.VARIANT_BRIEF) {
                strMsg = ctx.getString(R.string.update_msg_brief__actor_confirmed_file, actorName)
            } else if (module == StatusMessages.VARIANT_SHORT) {
                strMsg = ctx.getString(R.string.update_msg_short__action_confirmed_file, actorName)
            }
        }
        Log.d("FileRequestFactory", "takenActionFeed msg = $strMsg")
        return TakenActionFeedMessage(strMsg)
    }


    /**
     * The subtype is ignored; each call returns a new FileRequestTypeInfo bound to the given
     * module.
     */
    override fun createForSubtype(ctx: Context, subtype: String?, module: Int): SubtypeView {
        return FileRequestTypeInfo(ctx, module)
    }

    /**
     * The subtype is ignored and the same transparent badge is always returned.
     */
    override fun getSubtypeInfo(subtype: String?): ActorInfo {
        return DefaultBadgeInfo()
    }

    /**
     * Holds the message from buildActionView unchanged.
     */
    class TakenActionFeedMessage(private val text: String) : FeedActionResult {
        override val label: String get() = text
    }

    /**
     * Resolves the file-request labels from resources on each call, using the context and module
     * fixed at construction.
     */
    class FileRequestTypeInfo(private val ctx: Context, private val module: Int) : SubtypeView {
        private var txn: Transaction? = null
        override fun getTypeName(): String = ctx.getString(R.string.file_request__full)
        override fun getEditLabel(): String = ctx.getString(R.string.file_request_label__edit)
        override fun getDetailsLabel(): String = ctx.getString(R.string.file_request_details)
        /**
         * The display type is the same string as the type name.
         */
        override fun getDisplayType(): String {
            return getTypeName()
        }
        override fun getHintText(): String = ctx.getString(R.string.file_request_message_hint__file_request)
        override fun getNewLabel(): String = ctx.getString(R.string.feed_new_label__file_request)
        override fun setTxn(txn: Transaction?) {
            this.txn = txn
        }

        /**
         * The values returned are string resource ids chosen by module, not drawables. Any module
         * other than the three variants gives 0.
         */
        override fun getIconRes(): Int {
            return when(module) {
                StatusMessages.VARIANT_FULL -> R.string.feed_msg_full__step_request_file
                StatusMessages.VARIANT_BRIEF -> R.string.feed_msg_inline__step_request_file
                StatusMessages.VARIANT_SHORT -> R.string.feed_msg_card__step_request_file
                else -> 0
            }
        }
    }

    /**
     * This wrapper and the three after it hold their text unchanged. They differ only in type,
     * which records the builder that produced the text: the transaction view, card, header or
     * footer.
     */
    class ExpiryFeedMessage(private val text: String) : FeedActionResult {
        override val label: String get() = text
    }

    class ActivityFeedMessage(private val text: String) : FeedActionResult {
        override val label: String get() = text
    }

    class ChatFeedMessage(private val text: String) : FeedActionResult {
        override val label: String get() = text
    }

    class LastFeedMessage(private val text: String) : FeedActionResult {
        override val label: String get() = text
    }

    /**
     * Its label is always the empty string.
     */
    class EmptyFeedMessage: FeedActionResult {
        private val text = ""
        override val label: String get() = text
    }


    /**
     * The label is rebuilt on every read from the notification's locKey. A null or unrecognized
     * key gives an empty string.
     */
    class NotificationText(private val userNotification: UserNotification, private val ctx: Context): FeedActionResult {
        override val label: String get() {
            var strMsg = ""
            val locKey = userNotification.locKey
            if(locKey != null) {
                when(locKey) {
                    "TRADM" -> {
                        // The transaction's expiration date is formatted with a short year and
                        // inserted into the message.
                        val dateText = RelativeDateFormatter.formatDateShortYear(userNotification.transactionExpirationDate)
                        strMsg = ctx.getString(R.string.feed_message_short__file_request__txn_expires, dateText)
                    }
                    "TRBDM" -> {
                        strMsg = ctx.getString(R.string.activity_update_message__file_request__matures_tomorrow)
                    }
                    "TREM" -> {
                        strMsg = ctx.getString(R.string.File_Request_due_today)
                    }
                    "TRAM" -> {
                        // For "TRAM", only these two extended keys produce text; any other
                        // extended key leaves the message empty.
                        if(userNotification.extendedLocKey == "TRAM_FILE_REQUEST") {
                            strMsg = ctx.getString(R.string.feed_message__file_request_step__upload)
                        } else if(userNotification.extendedLocKey == "TRAM_FILE_REQUEST_REVIEW") {
                            strMsg = ctx.getString(R.string.transaction_step_title__file_request__confirmation)
                        }
                    }
                }
            }
            return strMsg
        }
    }

    /**
     * Both methods return the same transparent drawable id, so the badge has no visible icon or
     * label.
     */
    class DefaultBadgeInfo : ActorInfo {
        override fun getIconRes(): Int {
            return R.drawable.ic_circle_transparent
        }

        override fun getLabelRes(): Int {
            return R.drawable.ic_circle_transparent
        }
    }

    /**
     * Builds the short card text; feed types not listed here produce an empty message. For type
     * 1222, a draft wins over everything else. Otherwise the first flow step decides the text, and
     * when there are no steps only a transaction status of 30 yields the completed text.
     */
    override fun buildFeedCard(context: Context, feed: Feed): FeedActionResult {
        val actorName = if (feed.isActorAvailable) context.getString(R.string.myself) else feed.actorName()
        var msg = ""

        when (feed.type) {
            1222 -> {
                if (feed.isTransactionDraft) {
                    msg = context.getString(R.string.draft_file_request_msg, actorName)
                } else {
                    // Only the first step is inspected; later steps don't affect the message.
                    val steps = feed.flowTransactionSteps
                    if (steps != null && steps.isNotEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        // The current user is shown as "you"; others by their full name from
                        // DisplayNames.
                        val name = if (assignee.isMyself2) context.getString(R.string.you) else DisplayNames.userFullName(assignee)
                        val actions = step.actions
                        // A step with null or no actions gets the confirm text, as does a
                        // non-uploader step. An uploader step prompts the current user to upload,
                        // or names the assignee.
                        msg = if (actions != null && actions.isNotEmpty()) {
                            if (step.isUploaderStep()) {
                                if (step.assignee.isMyself2) {
                                    context.getString(R.string.feed_msg_card__file_request_step__upload)
                                } else {
                                    context.getString(R.string.feed_msg_card__step_request_file, name)
                                }
                            } else {
                                context.getString(R.string.feed_msg_card__file_request__confirm_file_upload)
                            }
                        } else {
                            context.getString(R.string.feed_msg_card__file_request__confirm_file_upload)
                        }
                    } else if (feed.transactionStatus == 30) {
                        msg = context.getString(R.string.feed_msg_card__file_request__transaction_completed)
                    }
                }
            }

            // Both types delegate to buildAssigneeText, which formats the first step group with
            // the short variant.
            1220, 1232 -> {
                msg = buildAssigneeText(feed, StatusMessages.VARIANT_SHORT)
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // An expiration date falling today gets the due-today text; any other date is
                // formatted as date or time by RelativeDateFormatter.
                msg = if (DateTimeUtils.isToday(expirationDate)) {
                    context.getString(R.string.feed_msg_card__file_request__due_today)
                } else {
                    val strDateTime = RelativeDateFormatter.formatDateOrTime(expirationDate, false)
                    context.getString(R.string.feed_msg_card__file_request__req_assignees, strDateTime)
                }
            }
        }
        Log.d("FileRequestFactory", "activity msg = $msg")
        return ActivityFeedMessage(msg)
    }

    /**
     * Builds the same decisions as buildFeedCard but with the inline and brief strings. It also
     * handles type 1221, which the card doesn't.
     */
    override fun buildFeedHeader(context: Context, feed: Feed): FeedActionResult {
        val actorName = if (feed.isActorAvailable) context.getString(R.string.myself) else feed.actorName()
        var msg = ""
        when (feed.type) {
            1222 -> {
                if (feed.isTransactionDraft) {
                    msg = context.getString(R.string.draft_file_request_msg, actorName)
                } else {
                    val steps = feed.flowTransactionSteps
                    if (steps != null && steps.isNotEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        val name = if (assignee.isMyself2) context.getString(R.string.you) else DisplayNames.userFullName(assignee)
                        val actions = step.actions
                        msg = if (actions != null && actions.isNotEmpty()) {
                            if (step.isUploaderStep()) {
                                if (step.assignee.isMyself2) {
                                    context.getString(R.string.feed_message__file_request_step__upload)
                                } else {
                                    context.getString(R.string.feed_msg_inline__step_request_file, name)
                                }
                            } else {
                                context.getString(R.string.feed_msg_inline__file_request__confirm_file_upload)
                            }
                        } else {
                            context.getString(R.string.feed_msg_inline__file_request__confirm_file_upload)
                        }
                    } else if (feed.transactionStatus == 30) {
                        msg = context.getString(R.string.feed_msg_inline__file_request__transaction_completed)
                    }
                }
            }
            1220, 1232 -> {
                msg = buildAssigneeText(feed, StatusMessages.VARIANT_BRIEF)
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                msg = if (DateTimeUtils.isToday(expirationDate)) {
                    context.getString(R.string.File_Request_due_today)
                } else {
                    val strDateTime = RelativeDateFormatter.formatDateOrTime(expirationDate, false)
                    context.getString(R.string.feed_msg_brief__file_request__req_assignees, strDateTime)
                }
            }
            // Type 1221 shows an actor-update message, identical in header and footer.
            1221 -> {
                msg = context.getString(R.string.feed_msg__file_request__actor_update, actorName)
            }
        }
        Log.d("FileRequestFactory", "chatFeed msg = $msg")
        return ChatFeedMessage(msg)
    }

    /**
     * Builds the full text, mirroring buildFeedHeader. Most messages take transaction.title as an
     * extra format argument, and the assignee text uses the full variant.
     */
    override fun buildFeedFooter(context: Context, feed: Feed): FeedActionResult {
        val transaction = feed.transaction
        val actorName = if (feed.isActorAvailable) context.getString(R.string.myself) else feed.actorName()
        var msg = ""
        when (feed.type) {
            1222 -> {
                if (feed.isTransactionDraft) {
                    msg = context.getString(R.string.draft_file_request_msg, actorName)
                } else {
                    val steps = feed.flowTransactionSteps
                    if (steps != null && steps.isNotEmpty()) {
                        val step = steps[0]
                        val assignee = step.assignee
                        val name = if (assignee.isMyself2) context.getString(R.string.you) else DisplayNames.userFullName(assignee)
                        val actions = step.actions
                        msg = if (actions != null && actions.isNotEmpty()) {
                            if (step.isUploaderStep()) {
                                if (step.assignee.isMyself2) {
                                    // Uses the upload-now string with the transaction title,
                                    // unlike the header and card prompts.
                                    context.getString(R.string.feed_message__file_request_step__upload_now, transaction.title)
                                } else {
                                    context.getString(R.string.feed_msg_full__step_request_file,name,  transaction.title)
                                }
                            } else {
                                context.getString(R.string.feed_msg_full__file_request__confirm_file_upload,  transaction.title)
                            }
                        } else {
                            context.getString(R.string.feed_msg_full__file_request__confirm_file_upload,  transaction.title)
                        }
                    } else if (feed.transactionStatus == 30) {
                        msg = context.getString(R.string.feed_msg_full__file_request__transaction_completed, transaction.title)
                    }

                }
            }

            1220, 1232 -> {
                msg = buildAssigneeText(feed, StatusMessages.VARIANT_FULL)
            }
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                msg = if (DateTimeUtils.isToday(expirationDate)) {
                    context.getString(R.string.feed_msg_full__file_request__due_today, transaction.title)
                } else {
                    val strDateTime = RelativeDateFormatter.formatDateOrTime(expirationDate, false)
                    context.getString(R.string.feed_msg_full__file_request__req_assignees, strDateTime, transaction.title)
                }
            }
            1221 -> {
                msg = context.getString(R.string.feed_msg__file_request__actor_update, actorName)
            }
        }
        Log.d("FileRequestFactory", "lastFeed msg = $msg")
        return LastFeedMessage(msg)
    }


    /**
     * All inputs are ignored; the result is always an empty message.
     */
    override fun buildFeedItem(context: Context, feed: Feed, module: Int): FeedActionResult {
        return EmptyFeedMessage()
    }
}
