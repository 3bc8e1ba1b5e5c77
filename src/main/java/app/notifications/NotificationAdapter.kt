package app.notifications

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binder2.MepCoreManager
import app.feed.action.HandlerProvider
import app.interactor.MyProfileInteractorImpl
import app.media2.BinderUtil
import app.media2.DateTimeUtils
import app.media2.PreferenceStore
import app.media2.RelativeDateFormatter
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.UserNotification
import app.model2.UserRelation
import app.res.R
import app.text.StringUtils
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

/**
 * Shows notifications sorted newest first, with an optional dismissible guide row at the top, and
 * passes row taps to mListener.
 */
class NotificationAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val notifications = ArrayList<UserNotification>()
    private val workspaces = ArrayList<UserBinder>()
    /**
     * Must be assigned before any row is clicked; the click lambdas read it only when they run,
     * and an unset lateinit throws at that point.
     */
    lateinit var mListener: NotificationListener
    private val comparator = Comparator<UserNotification> { left, right -> compareNotifications(left, right) }
    /**
     * 0 until replaceNotifications reads the current user's read time, so rows bound before that
     * are all treated as unread.
     */
    private var lastReadTime: Long? = 0L

    companion object

    interface NotificationListener {
        fun openWorkspace(notification: UserNotification)
        fun openRelation(relation: UserRelation, notification: UserNotification)
        fun openTeam(teamId: String, notification: UserNotification)
        fun openNotificationDetail(notification: UserNotification)
        fun deleteNotification(notification: UserNotification)
        fun openSignatureFile(signDoc: SignDocument, notification: UserNotification)
        fun openTransaction(transaction: Transaction, notification: UserNotification)
        fun openTodo(todo: Todo, notification: UserNotification)
    }

    /**
     * Holds the views of a regular notification row; the guide row uses DeleteViewHolder instead.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(R.id.unread_indicator)!!
        val coverImage: MXCoverView = itemView.findViewById(R.id.action_item_image)!!
        val flowImage: MXCoverView = itemView.findViewById(R.id.action_item_flow_image)!!
        /**
         * The only optional view; every access goes through ?. so a layout without it still binds.
         */
        val flowIndicator: WorkFlowIndicator? = itemView.findViewById(R.id.workflow_indicator)
        val actionText: TextView = itemView.findViewById(R.id.tv_action_item_action)!!
        val titleText: TextView = itemView.findViewById(R.id.tv_action_item_title)!!
        val timeText: TextView = itemView.findViewById(R.id.tv_action_item_time)!!
        val divider: View = itemView.findViewById(R.id.divider_view)!!
        val workspaceText: TextView = itemView.findViewById(R.id.tv_action_item_workspace)!!
    }

    class DeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteButton: ImageView = itemView.findViewById(R.id.action_item_delete)!!
    }

    fun replaceNotifications(notifications: List<UserNotification>, workspaces: List<UserBinder>) {
        // The read time is refreshed only on a full replace; addNotifications keeps the value from
        // the last replace.
        lastReadTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getNotificationAccessedTime()
        this.notifications.clear()
        this.workspaces.clear()
        this.workspaces.addAll(workspaces)
        // Defaults to true, so the guide row shows until the user dismisses it once.
        val showGuideMessage = PreferenceStore.get(context,
                GuideKeys.guideMessageKey, true) as Boolean
        if (showGuideMessage) {
            // Placeholder with an empty loc key stands for the dismissible guide row.
            // getItemViewType maps it to type 1 and the comparator pins it to index 0, which
            // bindDeleteButton relies on when it removes that index. Only this method adds it, and
            // the list is cleared first, so at most one exists.
            this.notifications.add(0, UserNotification("", ""))
        }
        this.notifications.addAll(notifications)
        // Sorting after the insert moves the guide to the front and orders the rest newest first.
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    fun addNotifications(notifications: List<UserNotification>, workspaces: List<UserBinder>) {
        // Appends without removing duplicates and never inserts the guide row; the read time is
        // left unchanged.
        this.notifications.addAll(notifications)
        this.workspaces.addAll(workspaces)
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    fun removeNotifications(notifications: List<UserNotification>) {
        // Removes every entry equal to one in the given list; entries that are absent are ignored.
        this.notifications.removeAll(notifications)
        notifyDataSetChanged()
    }

    fun getNotifications(): List<UserNotification> {
        // Returns the backing list itself, not a copy. Changes made through it reach the adapter
        // only after notifyDataSetChanged or resortNotifications.
        return notifications
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is the guide row (empty loc key) and type 2 every real notification;
        // onCreateViewHolder must use the same numbers.
        return if (StringUtils.isEmpty(notifications[position].getLocKey())) {
            1
        } else {
            2
        }
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_notification_guide, parent, false)
            DeleteViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
            ItemViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val item = notifications[position]
            if (item.isWorkflow) {
                holder.flowIndicator?.visibility = View.VISIBLE
            } else {
                holder.flowIndicator?.visibility = View.GONE
            }
            // Holders are recycled, and the workspace binders hide coverImage and show flowImage;
            // this reset restores the default before each bind so a reused row does not keep the
            // previous item's images.
            holder.coverImage.visibility = View.VISIBLE
            holder.flowImage.visibility = View.GONE
            // Dispatch on the loc key. A key not listed here gets no type-specific binding; only
            // bindCommonFields runs for it.
            if ("TASM" == item.getLocKey()) {
                bindTaskAssignItem(holder, item)
            } else if ("TRPM" == item.getLocKey()) {
                bindTodoItem(holder, item)
            } else if ("TDAM" == item.getLocKey()) {
                bindTaskDueItem(holder, item)
            } else if ("TBDM" == item.getLocKey()) {
                bindTaskBoardItem(holder, item)
            } else if ("TADM" == item.getLocKey()) {
                bindTodoAdminItem(holder, item)
            } else if ("SAM" == item.getLocKey() || "SHM" == item.getLocKey()) {
                bindSignatureItem(holder, item)
            } else if ("SDAM" == item.getLocKey()) {
                bindSignatureDeclineItem(holder, item)
            } else if ("SBDM" == item.getLocKey()) {
                bindSignatureBoardItem(holder, item)
            } else if ("SADM" == item.getLocKey()) {
                bindSignatureAdminItem(holder, item)
            } else if ("TREM" == item.getLocKey()) {
                bindTransactionItem(item, holder)
            } else if ("TRBDM" == item.getLocKey()) {
                bindTransactionBoardItem(item, holder)
            } else if ("TRADM" == item.getLocKey()) {
                bindTransactionAdminItem(item, holder)
            } else if ("TRROM" == item.getLocKey()) {
                bindRoleRequestItem(item, holder)
            } else if ("TRAM" == item.getLocKey()) {
                bindTransactionRequestItem(item, holder)
            } else if ("UCASM" == item.getLocKey()) {
                bindRelationCard(item, holder)
            } else if ("UCAIM" == item.getLocKey()) {
                bindRelationItem(item, holder)
            } else if ("GIM" == item.getLocKey()) {
                CoverLoader.setCoverText(holder.coverImage, item.getGroupId())
                holder.actionText.setText(R.string.team_invitation)
                // locArgs must hold at least two entries; index 1 is the title for most keys, and
                // a shorter array throws here.
                holder.titleText.text = item.getLocArgs()[1]
                holder.itemView.setOnClickListener {
                    mListener.openTeam(item.getGroupId(), item)
                }
            } else if ("GAMM" == item.getLocKey() || "GMGM" == item.getLocKey()) {
                bindGroupMessageItem(item, holder)
            } else if ("BTOM" == item.getLocKey()) {
                bindBoardTodoItem(item, holder)
            } else if ("BIRMM" == item.getLocKey()) {
                bindInvitationItem(item, holder)
            } else if ("BORMM" == item.getLocKey()) {
                bindBoardRequestItem(item, holder)
            } else if ("BARM" == item.getLocKey()) {
                bindWorkspaceItem(item, holder)
            } else if ("MTOM" == item.getLocKey()) {
                bindTaskMessageItem(holder, item)
            } else if ("MBM" == item.getLocKey()) {
                bindMentionItem(holder, item)
            }
            // Runs after the type-specific binder so the shared fields (time, workspace label,
            // unread dot, divider, context menu) are set the same way for every real row.
            bindCommonFields(holder, item, position)
        } else if (holder is DeleteViewHolder) {
            bindDeleteButton(holder)
        }
    }

    private fun bindTransactionAdminItem(item: UserNotification, holder: ItemViewHolder) {
        val transaction = Transaction()
        transaction.setBoardId(item.getBoardId())
        // The transaction is addressed by board id plus a uuid built from the transaction
        // sequence; the click opens that pair.
        transaction.setId(item.buildUuid(item.getTransactionSequence()))
        val d = item.getTransactionExpirationDate()
        // The expiration date is formatted into the after-due string, for example as the argument
        // of docusign_after_due.
        val dateStr: String = RelativeDateFormatter.formatDateShortYear(d)
        val covers: IntArray
        when (item.getTransactionType()) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                holder.actionText.text = context.getString(R.string.docusign_after_due, dateStr)
                covers = intArrayOf(R.drawable.ic_docusign)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                holder.actionText.text = context.getString(R.string.approval_after_due, dateStr)
                covers = intArrayOf(R.drawable.ic_approval)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                holder.actionText.text = context.getString(R.string.acknowledge_after_due, dateStr)
                covers = intArrayOf(R.drawable.ic_acknowledge)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                holder.actionText.text = context.getString(R.string.web_app_after_due, dateStr)
                covers = intArrayOf(R.drawable.ic_web_app)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                holder.actionText.text = context.getString(R.string.form_request_after_due, dateStr)
                covers = intArrayOf(R.drawable.ic_form_request)
            }
            else -> {
                // Types not listed above get their icon from the handler for the type name and
                // subtype, and their label from the same type's handler.
                val type = HandlerProvider.forTypeName(item.getTransactionType()).forKind(
                    item.getTransactionSubType()).getIconRes()
                holder.actionText.text = HandlerProvider.forTypeName(
                    item.getTransactionType()).buildActionLabel(context, item).getText()
                covers = intArrayOf(type)
            }
        }
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(transaction, item)
        }
    }

    private fun bindSignatureItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_signature)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.signature_requested)
        holder.titleText.text = item.getLocArgs()[1]
        val doc = SignDocument()
        doc.setBoardId(item.getBoardId())
        doc.setObjectId(item.buildUuid(item.getBoardSequence()))
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(doc, item)
        }
    }

    private fun bindSignatureAdminItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_signature)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        val dueDate = item.getBoardDueDate()
        // Only the admin variant shows a date: the board due date formatted into
        // signature_after_due.
        val dateStr: String = RelativeDateFormatter.formatDateShortYear(dueDate)
        holder.actionText.text = context.getString(R.string.signature_after_due, dateStr)
        holder.titleText.text = item.getLocArgs()[1]
        val doc = SignDocument()
        doc.setBoardId(item.getBoardId())
        doc.setObjectId(item.buildUuid(item.getBoardSequence()))
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(doc, item)
        }
    }

    private fun bindSignatureBoardItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_signature)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.signature_before_due)
        holder.titleText.text = item.getLocArgs()[1]
        val doc = SignDocument()
        doc.setBoardId(item.getBoardId())
        doc.setObjectId(item.buildUuid(item.getBoardSequence()))
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(doc, item)
        }
    }

    private fun bindSignatureDeclineItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_signature)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.signature_due)
        holder.titleText.text = item.getLocArgs()[1]
        val doc = SignDocument()
        doc.setBoardId(item.getBoardId())
        doc.setObjectId(item.buildUuid(item.getBoardSequence()))
        holder.itemView.setOnClickListener {
            mListener.openSignatureFile(doc, item)
        }
    }

    private fun bindRoleRequestItem(item: UserNotification, holder: ItemViewHolder) {
        val transaction = Transaction()
        transaction.setBoardId(item.getBoardId())
        transaction.setId(item.buildUuid(item.getTransactionSequence()))
        holder.actionText.setText(R.string.role_requested)
        CoverLoader.setCoverColors(holder.coverImage, intArrayOf(R.drawable.ic_role_request))
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(transaction, item)
        }
    }

    private fun bindTransactionBoardItem(item: UserNotification, holder: ItemViewHolder) {
        val transaction = Transaction()
        transaction.setBoardId(item.getBoardId())
        transaction.setId(item.buildUuid(item.getTransactionSequence()))
        val covers: IntArray
        when (item.getTransactionType()) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                holder.actionText.setText(R.string.docusign_before_due)
                covers = intArrayOf(R.drawable.ic_docusign)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                holder.actionText.setText(R.string.approval_before_due)
                covers = intArrayOf(R.drawable.ic_approval)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                holder.actionText.setText(R.string.acknowledge_before_due)
                covers = intArrayOf(R.drawable.ic_acknowledge)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                holder.actionText.setText(R.string.web_app_before_due)
                covers = intArrayOf(R.drawable.ic_web_app)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                holder.actionText.setText(R.string.form_request_before_due)
                covers = intArrayOf(R.drawable.ic_form_request)
            }
            else -> {
                val type = HandlerProvider.forTypeName(item.getTransactionType()).forKind(
                    item.getTransactionSubType()).getIconRes()
                holder.actionText.text = HandlerProvider.forTypeName(
                    item.getTransactionType()).buildActionLabel(context, item).getText()
                covers = intArrayOf(type)
            }
        }
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(transaction, item)
        }
    }

    private fun bindTransactionRequestItem(item: UserNotification, holder: ItemViewHolder) {
        val transaction = Transaction()
        transaction.setBoardId(item.getBoardId())
        transaction.setId(item.buildUuid(item.getTransactionSequence()))
        val covers: IntArray
        when (item.getTransactionType()) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                holder.actionText.setText(
                    if (item.isCcRecipient()) R.string.docusign_cc else R.string.signature_requested)
                covers = intArrayOf(R.drawable.ic_docusign)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                holder.actionText.setText(R.string.approval_requested)
                covers = intArrayOf(R.drawable.ic_approval)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                holder.actionText.setText(R.string.acknowledge_requested)
                covers = intArrayOf(R.drawable.ic_acknowledge)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                holder.actionText.setText(R.string.web_app_requested)
                covers = intArrayOf(R.drawable.ic_web_app)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                holder.actionText.setText(R.string.form_requested)
                covers = intArrayOf(R.drawable.ic_form_request)
            }
            else -> {
                val type = HandlerProvider.forTypeName(item.getTransactionType()).forKind(
                    item.getTransactionSubType()).getIconRes()
                holder.actionText.text = HandlerProvider.forTypeName(
                    item.getTransactionType()).buildActionLabel(context, item).getText()
                covers = intArrayOf(type)
            }
        }
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(transaction, item)
        }
    }

    private fun bindTransactionItem(item: UserNotification, holder: ItemViewHolder) {
        val transaction = Transaction()
        transaction.setBoardId(item.getBoardId())
        transaction.setId(item.buildUuid(item.getTransactionSequence()))
        val covers: IntArray
        when (item.getTransactionType()) {
            "TRANSACTION_TYPE_DOCUSIGN" -> {
                holder.actionText.setText(R.string.docusign_due)
                covers = intArrayOf(R.drawable.ic_docusign)
            }
            "TRANSACTION_TYPE_APPROVAL" -> {
                holder.actionText.setText(R.string.approval_due)
                covers = intArrayOf(R.drawable.ic_approval)
            }
            "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                holder.actionText.setText(R.string.acknowledge_due)
                covers = intArrayOf(R.drawable.ic_acknowledge)
            }
            "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                holder.actionText.setText(R.string.web_app_due)
                covers = intArrayOf(R.drawable.ic_web_app)
            }
            "TRANSACTION_TYPE_FORM_REQUEST" -> {
                holder.actionText.setText(R.string.form_request_due)
                covers = intArrayOf(R.drawable.ic_form_request)
            }
            else -> {
                val type = HandlerProvider.forTypeName(item.getTransactionType()).forKind(
                    item.getTransactionSubType()).getIconRes()
                holder.actionText.text = HandlerProvider.forTypeName(
                    item.getTransactionType()).buildActionLabel(context, item).getText()
                covers = intArrayOf(type)
            }
        }
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTransaction(transaction, item)
        }
    }

    private fun bindTodoItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_todo)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.todo_reminder)
        holder.titleText.text = item.getLocArgs()[1]
        val todo = Todo()
        todo.setBoardId(item.getBoardId())
        todo.setId(item.buildUuid(item.getTodoSequence()))
        holder.itemView.setOnClickListener {
            mListener.openTodo(todo, item)
        }
    }

    private fun bindTaskAssignItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_todo)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.todo_assigned)
        holder.titleText.text = item.getLocArgs()[1]
        val todo = Todo()
        todo.setBoardId(item.getBoardId())
        todo.setId(item.buildUuid(item.getTodoSequence()))
        holder.itemView.setOnClickListener {
            mListener.openTodo(todo, item)
        }
    }

    private fun bindTaskBoardItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_todo)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.todo_before_due)
        holder.titleText.text = item.getLocArgs()[1]
        val todo = Todo()
        todo.setBoardId(item.getBoardId())
        todo.setId(item.buildUuid(item.getTodoSequence()))
        holder.itemView.setOnClickListener {
            mListener.openTodo(todo, item)
        }
    }

    private fun bindTaskDueItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_todo)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.todo_due)
        holder.titleText.text = item.getLocArgs()[1]
        val todo = Todo()
        todo.setBoardId(item.getBoardId())
        todo.setId(item.buildUuid(item.getTodoSequence()))
        holder.itemView.setOnClickListener {
            mListener.openTodo(todo, item)
        }
    }

    private fun bindTodoAdminItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_todo)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        val dueDate = item.getTodoDueDate()
        val dateStr: String = RelativeDateFormatter.formatDateShortYear(dueDate)
        holder.actionText.text = context.getString(R.string.todo_after_due, dateStr)
        holder.titleText.text = item.getLocArgs()[1]
        val todo = Todo()
        todo.setBoardId(item.getBoardId())
        todo.setId(item.buildUuid(item.getTodoSequence()))
        holder.itemView.setOnClickListener {
            mListener.openTodo(todo, item)
        }
    }

    private fun bindTaskMessageItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_task_message)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        holder.actionText.setText(R.string.task_message)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openNotificationDetail(item)
        }
    }

    private fun bindMentionItem(holder: ItemViewHolder, item: UserNotification) {
        val covers = intArrayOf(R.drawable.ic_mention)
        CoverLoader.setCoverColors(holder.coverImage, covers)
        // Index 0 fills the mentioned_by placeholder, and index 1 is the title, so this key needs
        // both.
        holder.actionText.text = holder.actionText.resources.getString(
            R.string.mentioned_by, item.getLocArgs()[0])
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openNotificationDetail(item)
        }
    }

    private fun bindGroupMessageItem(item: UserNotification, holder: ItemViewHolder) {
        // GMGM rows load the cover through loadTextCover, while GAMM rows set the cover text
        // directly.
        if ("GMGM" == item.getLocKey()) {
            CoverLoader.loadTextCover(
                holder.coverImage,
                item.getGroupId())
        } else {
            CoverLoader.setCoverText(
                holder.coverImage,
                item.getGroupId())
        }
        holder.actionText.setText(R.string.team_update)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openTeam(item.getGroupId(), item)
        }
    }

    private fun bindWorkspaceItem(item: UserNotification, holder: ItemViewHolder) {
        val isWorkflow = item.isWorkflow()
        // Looks the binder up through the message manager, not the workspaces list the other
        // workspace binders search. When none is found, the title falls back to locArgs index 1.
        val binder = MepCoreManager.getInstance().messageManager.getUserBinder(item.getBoardId())
        holder.actionText.setText(R.string.workspace_access)
        if (isWorkflow) {
            holder.coverImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.loadBinderIcon(holder.flowImage, binder)
        } else {
            if (binder != null) {
                CoverLoader.loadBinderCoverSimple(holder.coverImage, binder)
            } else {
                CoverLoader.loadItemCover(holder.coverImage, MyProfileInteractorImpl.getInstance().getCurrentUser(), false);
            }
        }
        // Hides the indicator that onBindViewHolder may have shown; for these rows a workflow is
        // marked by flowImage instead.
        holder.flowIndicator?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(binder)
        } else {
            holder.titleText.text = item.getLocArgs()[1]
        }
        holder.itemView.setOnClickListener {
            mListener.openWorkspace(item)
        }
    }

    private fun bindInvitationItem(item: UserNotification, holder: ItemViewHolder) {
        var binder: UserBinder? = null
        val isWorkflow = item.isWorkflow()
        // The first workspace whose board id matches wins; this is a linear scan on every bind.
        for (it in workspaces) {
            if (it.getBoardId() == item.getBoardId()) {
                binder = it
                break
            }
        }
        holder.actionText.setText(R.string.workspace_invitation)
        if (isWorkflow) {
            holder.coverImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.loadBinderIcon(holder.flowImage, binder)
        } else {
            if (binder != null) {
                CoverLoader.loadBinderCoverSimple(holder.coverImage, binder)
            } else {
                CoverLoader.loadItemCover(holder.coverImage, MyProfileInteractorImpl.getInstance().getCurrentUser(), false);
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(binder)
        } else {
            holder.titleText.text = item.getLocArgs()[1]
        }
        holder.itemView.setOnClickListener {
            mListener.openWorkspace(item)
        }
    }

    private fun bindBoardTodoItem(item: UserNotification, holder: ItemViewHolder) {
        var binder: UserBinder? = null
        val isWorkflow = item.isWorkflow()
        for (it in workspaces) {
            if (it.getBoardId() == item.getBoardId()) {
                binder = it
                break
            }
        }
        if (isWorkflow) {
            holder.actionText.setText(R.string.workflow_todo)
            holder.coverImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.loadBinderIcon(holder.flowImage, binder)
        } else {
            holder.actionText.setText(R.string.workspace_todo)
            if (binder != null) {
                CoverLoader.loadBinderCoverSimple(holder.coverImage, binder)
            } else {
                CoverLoader.loadItemCover(holder.coverImage, MyProfileInteractorImpl.getInstance().getCurrentUser(), false);
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(binder)
        } else {
            holder.titleText.text = item.getLocArgs()[1]
        }
        holder.itemView.setOnClickListener {
            mListener.openWorkspace(item)
        }
    }

    private fun bindBoardRequestItem(item: UserNotification, holder: ItemViewHolder) {
        var binder: UserBinder? = null
        val isWorkflow = item.isWorkflow()
        for (it in workspaces) {
            if (it.getBoardId() == item.getBoardId()) {
                binder = it
                break
            }
        }
        holder.actionText.setText(R.string.workspace_request)
        if (isWorkflow) {
            holder.coverImage.visibility = View.INVISIBLE
            holder.flowImage.visibility = View.VISIBLE
            CoverLoader.loadBinderIcon(holder.flowImage, binder)
        } else {
            if (binder != null) {
                CoverLoader.loadBinderCoverSimple(holder.coverImage, binder)
            } else {
                CoverLoader.loadItemCover(holder.coverImage, MyProfileInteractorImpl.getInstance().getCurrentUser(), false);
            }
        }
        holder.flowIndicator?.visibility = View.GONE
        if (binder != null) {
            holder.titleText.text = BinderUtil.getMeetTitle(binder)
        } else {
            holder.titleText.text = item.getLocArgs()[1]
        }
        holder.itemView.setOnClickListener {
            mListener.openWorkspace(item)
        }
    }

    private fun bindRelationCard(item: UserNotification, holder: ItemViewHolder) {
        // The relation is keyed by the current user's id plus a uuid built from the notification's
        // relation sequence.
        val relation = UserRelation(
            MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
            item.buildUuid(item.getRelationSequence())
        )
        CoverLoader.loadItemCover(holder.coverImage, relation, false)
        holder.actionText.setText(R.string.relation_update)
        holder.titleText.text = item.getLocArgs()[1]
        holder.itemView.setOnClickListener {
            mListener.openRelation(relation, item)
        }
    }

    private fun bindRelationItem(item: UserNotification, holder: ItemViewHolder) {
        val relation = UserRelation(
            MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
            item.buildUuid(item.getRelationSequence()))
        CoverLoader.loadItemCover(holder.coverImage, relation, false)
        holder.actionText.setText(R.string.relation_request)
        // Unlike the other keys, the relation request uses locArgs index 0 as its title.
        holder.titleText.text = item.getLocArgs()[0]
        holder.itemView.setOnClickListener {
            mListener.openRelation(relation, item)
        }
    }

    private fun bindCommonFields(holder: ItemViewHolder, item: UserNotification, position: Int) {
        holder.timeText.text = DateTimeUtils.formatElapsedYearsMonths(item.getCreatedTime())
        // The label is shown only when the item has a board id and that id matches a workspace
        // passed in, and that workspace has a non-empty title; otherwise it is hidden.
        if (!StringUtils.isEmpty(item.getBoardId())) {
            var binder: UserBinder? = null
            for (it in workspaces) {
                if (it.getBoardId() == item.getBoardId()) {
                    binder = it
                    break
                }
            }
            val title = if (binder != null) {
                BinderUtil.getMeetTitle(binder)
            } else {
                null
            }
            if (StringUtils.isEmpty(title)) {
                holder.workspaceText.visibility = View.GONE
            } else {
                holder.workspaceText.visibility = View.VISIBLE
                // Prefixed with a middle-dot separator (U+30FB) so the workspace name follows the
                // other row text as a trailing label.
                holder.workspaceText.text = "\u30FB" + holder.workspaceText.context.getString(R.string.in_workspace, title)
            }
        } else {
            holder.workspaceText.visibility = View.GONE
        }
        // Uses >=, so an item created exactly at the read time still counts as unread. Until
        // replaceNotifications runs, lastReadTime stays 0, so every item with a non-negative
        // created time shows the indicator.
        if (item.getCreatedTime() >= lastReadTime!!) {
            holder.unreadIndicator.visibility = View.VISIBLE
        } else {
            holder.unreadIndicator.visibility = View.INVISIBLE
        }
        // The last row has no divider. Every list change calls notifyDataSetChanged, so the row
        // that used to be last is rebound and gets its divider back.
        if (position == itemCount - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
        // The listener is set again on every bind so that the menu deletes the item currently
        // shown in this recycled row, not an earlier one.
        holder.itemView.setOnCreateContextMenuListener { menu, _, _ ->
            val deleteItem = menu.add(R.string.delete_notification)
            deleteItem.setOnMenuItemClickListener { _ ->
                mListener.deleteNotification(item)
                true
            }
        }
    }

    private fun bindDeleteButton(holder: DeleteViewHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(context)) {
            // -0x1 is 0xFFFFFFFF as an ARGB int, opaque white, applied only in dark mode on API 29
            // and above.
            holder.deleteButton.setColorFilter(-0x1)
        } else {
            // The filter is cleared explicitly because a recycled holder may still carry the white
            // tint from an earlier bind.
            holder.deleteButton.setColorFilter(null)
        }
        holder.deleteButton.setOnClickListener {
            PreferenceStore.put(context, GuideKeys.guideMessageKey, false)
            // Index 0 is always the guide row while it exists, because compareNotifications sorts
            // an empty loc key ahead of everything; the click removes that row from the list and
            // persists the dismissal first, so a later replaceNotifications will not add it back.
            notifications.removeAt(0)
            notifyDataSetChanged()
        }
    }

    /**
     * Re-applies the same order in place, for use after items were changed through
     * getNotifications.
     */
    fun resortNotifications() {
        Collections.sort(notifications, comparator)
        notifyDataSetChanged()
    }

    // The guide row (empty loc key) sorts first; the rest are ordered newest first.
    private fun compareNotifications(left: UserNotification,
                                     right: UserNotification): Int {
        // Example: created times 100 and 300 give 1 here, so the 300 item comes first. Equal times
        // give 0, and because Collections.sort is stable they keep their current relative order.
        return if (StringUtils.isEmpty(left.getLocKey())) {
            -1
        } else if (StringUtils.isEmpty(right.getLocKey())) {
            1
        } else if (left.getCreatedTime() > right.getCreatedTime()) {
            -1
        } else if (left.getCreatedTime() < right.getCreatedTime()) {
            1
        } else {
            0
        }
    }

    /**
     * One preference key shared by replaceNotifications, which reads it, and the guide's delete
     * button, which writes false to it.
     */
    object GuideKeys {
        var guideMessageKey = "show_guide_message_for_notification"
            private set
    }
}
