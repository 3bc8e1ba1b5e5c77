/*
 * Builds one timeline row per transaction step inside a parent ViewGroup, plus a few lookups that
 * decide assignment, references and action labels. bindStepView handles live TransactionStep
 * values and lets an AssigneeItemFactory fill the assignee views. bindOrderStep handles
 * StepTemplate values and fills those views itself. Both inflate either the current-step layout or
 * the regular one, pick a status text and colours through a chain of branches and the private text
 * helpers, draw the label through TransactionItemViews, and append the row. Because rows are
 * appended, callers must bind steps in display order. isSingleUploaderStep, getActionLabel and
 * getReferencesForStep read the transaction model without touching views.
 */
package steps.ui

import app.interactor.AppContext
import theme.ColorUtils
import app.res.R
import app.util.AppLifecycle
import app.chat2.TransactionItemViews
import app.binder2.TeamUtils
import app.media2.BinderActionUtil
import app.media2.BinderUtil
import app.media2.DisplayNames
import app.workflow.AssigneeType
import app.action2.FeedItemHolder.ItemActionListener
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.belrazo.binder.ui.action.AssigneeItemFactory
import com.belrazo.binder.ui.action.getStepGroupFor
import com.belrazo.binder.ui.action.getUploaderSteps
import com.belrazo.binder.ui.action.isUploaderStep
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView
import app.model2.BoardCollaborator
import app.model2.Board as Binder
import app.model2.Folder
import app.model2.Team
import app.model2.Transaction
import app.model2.Transaction.TransactionStep
import app.model2.User
import app.model2.WorkflowRole
import app.step.StepTemplate

class TransactionStepViews {
	companion object {

		/**
		 * Anchors a popup with a single file entry to the quick button. A click is routed to
		 * onActionMenuItemClick with the step captured when this row was bound, so the listener
		 * always receives that row's step.
		 */
		private fun showActionMenu(
			context: Context, view: ImageView, listener: ItemActionListener?,
			step: TransactionStep, v: View
		) {
			val popupMenu = PopupMenu(context, view)
			popupMenu.menu.add(
				0, MENU_ITEM_FILE, 0,
					R.string.collaborator_file
			)
			popupMenu.setOnMenuItemClickListener { item: MenuItem ->
				onActionMenuItemClick(
					listener,
					step,
					item
				)
			}
			popupMenu.show()
		}

		/**
		 * Returns true for every item, so the popup treats the click as consumed. onFileSelected
		 * is called only for the file entry, and only when a listener was supplied.
		 */
		private fun onActionMenuItemClick(
			listener: ItemActionListener?,
			step: TransactionStep, item: MenuItem
		): Boolean {
			val id = item.itemId
			if (id == MENU_ITEM_FILE) {
				if (listener != null) {
					listener.onFileSelected(step)
				}
			}
			return true
		}

		/**
		 * The cast holds for the only caller shown, because bindOrderStep passes a collaborator it
		 * has already matched as a BoardCollaborator owner. The team member list is opened from
		 * that collaborator's permissions.
		 */
		private fun onOpenTeamMembers(context: Context, collaborator: User, view: View) {
			val intent = TeamMemberListActivity.createIntent(
				context,
				(collaborator as BoardCollaborator).permissions
			)
			context.startActivity(intent)
		}

		/**
		 * Used when a step's own status is 30. Transaction statuses 10, 75 and 78 give the
		 * sent-bullet text, and any other status gives Canceled.
		 */
		private fun getStatusText(transaction: Transaction, step: TransactionStep): String {
			val textResId: Int =
						if (transaction.status == 10
				|| transaction.status == 75
				|| transaction.status == 78
			) {
				R.string.sign_step_sent_bullet
			} else {
				R.string.Canceled
			}
			return AppContext.getResourceString(textResId)
		}

		/**
		 * Used when the step status is 20 or the transaction type is 30. Statuses 10, 20 and 40
		 * map to fixed words. For status 75 only a progress of exactly 100 counts as complete, so
		 * a progress of 99 still shows the upcoming title.
		 */
		private fun getCompletionStatusText(transaction: Transaction, step: TransactionStep): String {
			return when (transaction.status) {
				10 ->                     AppContext.getResourceString(
					R.string.Approved
				)

				20 ->                     AppContext.getResourceString(
					R.string.Acknowledged
				)

				40 ->                     AppContext.getResourceString(
					R.string.Booked
				)

				75 -> {
					if (step.progress == 100) {
						AppContext.getResourceString(R.string.kyc_step_complete_title)
					} else {
						AppContext.getResourceString(R.string.kyc_step_upcoming_title)
					}
				}

				else ->                     AppContext.getResourceString(R.string.Completed)
			}
		}

		/**
		 * Used only for the highlighted current step. With transaction status 75 the text follows
		 * step progress, and every other status asks the user to act.
		 */
		private fun getFallbackStatusText(transaction: Transaction, step: TransactionStep): String {
			return if (transaction.status == 75) {
				if (step.progress == 100) {
					AppContext.getResourceString(R.string.kyc_step_complete_my_step_title)
				} else {
					AppContext.getResourceString(R.string.kyc_step_initiated_my_step_title)
				}
			} else {
				AppContext.getResourceString(R.string.kyc_you_action_required)
			}
		}

		/**
		 * Used for rows that are neither highlighted nor otherwise resolved. Status 30 chooses
		 * upload or signature wording through isUploaderStep, status 75 follows progress, and any
		 * other status shows Waiting.
		 */
		private fun getWaitingStatusText(transaction: Transaction, step: TransactionStep): String {
			return when (transaction.status) {
				30 -> {
					if (step.isUploaderStep()) {
						AppContext.getResourceString(R.string.WAITING_FOR_UPLOAD)
					} else {
						AppContext.getResourceString(R.string.WAITING_FOR_SIGNATURE)
					}
				}

				75 -> {
					if (step.progress == 100) {
						AppContext.getResourceString(R.string.kyc_step_complete_my_step_title)
					} else {
						AppContext.getResourceString(R.string.kyc_step_initiated_title)
					}
				}

				else -> AppContext.getResourceString(R.string.Waiting)
			}
		}

		/**
		 * In bindOrderStep, with action type 75, a template at the current order number is
		 * highlighted only when its status is not one of these three.
		 */
		private fun isActiveStatus(status: Int): Boolean {
			return status == 20
				|| status == 30
				|| status == 40
		}

		/**
		 * showIndex is only the displayed number, while curOrderNum is compared with step.orderNum
		 * to decide highlighting. onlyOneOrderNum hides the timeline dot for single-group
		 * timelines.
		 */
		fun bindStepView(
			context: Context, parent: ViewGroup,
			transaction: Transaction, curOrderNum: Int,
			showIndex: Int, onlyOneOrderNum: Boolean,
			step: TransactionStep, stepInterface: AssigneeItemFactory,
			actionListener: ItemActionListener?
		) {
			val transactionType = transaction.transactionType
			// The highlighted layout is used only when this order number is current, the step is
			// unfinished, the transaction is not locked and the factory reports none of me,
			// external or team.
			val currentStep = (curOrderNum == step.orderNum
				&& !step.isDone()
				&& !transaction.isLocked
				&& !stepInterface.isMeVisible
				&& !stepInterface.isExternalVisible
				&& !stepInterface.isTeamVisible)
			// The layout is inflated without a root, so it gets its layout params only when
			// addView attaches it at the end.
			val itemView = if (currentStep) {
				LayoutInflater.from(context).inflate(R.layout.tx_transaction_status_current_step, null, false)
			} else {
				LayoutInflater.from(context).inflate(R.layout.tx_transaction_status_step, null, false)
			}
			// Each lookup uses !!, so both layouts must contain every one of these ids, otherwise
			// binding throws a NullPointerException.
			val timelineDot = itemView.findViewById<View>(R.id.timeline_dot)!!
			val sequence = itemView.findViewById<TextView>(R.id.sequence)!!
			val avatarView = itemView.findViewById<MXCoverView>(R.id.avatar_view)!!
			val assigneeNameTv = itemView.findViewById<TextView>(R.id.name)!!
			val labelMeTv = itemView.findViewById<TextView>(R.id.me)!!
			val externalIv = itemView.findViewById<ImageView>(R.id.external)!!
			val teamButton = itemView.findViewById<ImageView>(R.id.team)!!
			val statusTv = itemView.findViewById<TextView>(R.id.status)!!
			val statusVW = itemView.findViewById<TextView>(R.id.status_vw)!!
			val btnQuick = itemView.findViewById<ImageView>(R.id.btn_quick)!!
			timelineDot.setVisibility(if (onlyOneOrderNum) View.GONE else View.VISIBLE)
			if (currentStep) {
				sequence.setTextColor(ColorUtils.getColor(sequence, R.attr.stepHighlightColor))
			}
			sequence.setText(showIndex.toString())
			val stepAssignee = step.assignee
			// The factory is handed the avatar, name, me, external and team views. Its return
			// value is then tested as a BoardCollaborator or a Team to choose the status text.
			val orderContext = stepInterface.createAssigneeItem(
				stepAssignee, avatarView, assigneeNameTv, labelMeTv,
				externalIv, teamButton
			)
			var statusText: String? = null
			// false only for the highlighted current step; dims the avatar otherwise
			var doneStatus = true
			var signerDisabled = false
			// Defaults are the muted theme colour (0 if the attribute does not resolve) and white
			// text. Any branch that sets statusTextColor to 0 switches the drawing at the end to a
			// tinted label.
			var statusBGColor = ColorUtils.resolveColor(
				context, R.attr.stepMutedColor,
				0
			)
			var statusTextColor = context.getResources().getColor(R.color.white)
			val collaborator = orderContext as? BoardCollaborator
			// The count comes from the step assignee's team member count, not the collaborator's.
			// For example, 3 members select the plural form for 3 and format the 3 into the
			// text.
			if (collaborator != null && collaborator.isOwner() && collaborator.permissions.totalMembers == 0) {
				val isGroup = collaborator.permissions.isExternal
				val statusResId = if (isGroup) R.plurals.waiting_for_signatures else R.plurals.waiting_for_signature
				val count = stepAssignee.permissions.totalMembers
				statusText = context.getResources().getQuantityString(statusResId, count, count)
			} else{
				// Same plural wording for a Team result with no members. The external flag is read
				// from the collaborator when the result is also one, otherwise from the team.
				if (orderContext is Team && orderContext.totalMembers == 0) {
					val isGroup =
						if (collaborator != null) collaborator.permissions.isExternal else if (orderContext is Team) orderContext.isExternal else false
					val statusResId = if (isGroup) R.plurals.waiting_for_signatures else R.plurals.waiting_for_signature
					val count = stepAssignee.permissions.totalMembers
					statusText = context.getResources()
						.getQuantityString(statusResId, count, count)
				} else {
					// The first matching case wins, in this order: step status 20, 30 and 40, then
					// transaction type 30, 50 and 40, then external, then team, then current
					// versus waiting. For example, a step with status 0 in a type-50 transaction
					// shows Expired.
					if (!stepInterface.isMeVisible) {
						if (step.getStatus() == 20) {
							statusText = getCompletionStatusText(transaction, step)
							statusBGColor = AppContext.getColor(R.color.waiting_for_signature)
							statusTextColor = 0
						} else if (step.getStatus() == 30) {
							statusText = getStatusText(transaction, step)
						} else if (step.getStatus() == 40) {
							statusText = context.getString(R.string.Skipped)
						} else if (transactionType == 30) {
							statusText = getCompletionStatusText(transaction, step)
							statusBGColor = AppContext.getColor(R.color.waiting_for_signature)
							statusTextColor = 0
						} else if (transactionType == 50) {
							statusText = context.getString(R.string.Expired)
						} else if (transactionType == 40) {
							statusText = context.getString(R.string.Canceled)
						} else if (stepInterface.isExternalVisible) {
							statusText = context.getString(R.string.Canceled)
						} else if (stepInterface.isTeamVisible) {
							statusText = context.getString(R.string.Skipped)
						} else {
							// This is the only place doneStatus becomes false. Only the
							// highlighted current step with an enabled signer therefore keeps a
							// full-opacity avatar.
							if (currentStep) {
								statusText = getFallbackStatusText(transaction, step)
								statusBGColor = ColorUtils.getColorOrDefault(
									statusTv, R.attr.stepHighlightColor,
									0
								)
								doneStatus = false
								statusTextColor = 0
							} else {
								statusText = getWaitingStatusText(transaction, step)
							}
						}
					} else {
						// The progress text survives only when the transaction status is 75. Any
						// other status overwrites it with Not Started.
						statusText = if (step.progress == 100) {
							context.getString(R.string.kyc_step_complete_my_step_title)
						} else {
							context.getString(R.string.kyc_step_initiated_title)
						}
						if (transaction.status != 75) {
							statusText = AppContext.getResourceString(R.string.Not_Started)
						}
					}
				}
			}
			// A text colour of 0 acts as the switch. A nonzero colour draws a filled label with
			// both colours, and 0 draws a label tinted from the background colour alone.
			if (statusTextColor != 0) {
				TransactionItemViews.applyFilledLabel(statusTv, statusText, statusBGColor, statusTextColor)
			} else {
				TransactionItemViews.applyTintedLabel(statusTv, statusText, statusBGColor)
			}
			// Assignee state overrides the status label. A deleted owner, or a disabled or
			// not-signed-up assignee, hides statusTv, shows muted text in statusVW and greys the
			// name. signerDisabled then dims the row below.
			if (stepAssignee.isOwner && stepAssignee.isOwnerDeleted) {
				statusTv.setVisibility(View.GONE)
				statusVW.setVisibility(View.VISIBLE)
				statusVW.setText(AppContext.getResourceString(if (stepAssignee.permissions.isExternal) R.string.owner_deleted else R.string.collaborator_deleted))
				statusVW.setTextColor(ColorUtils.getColor(statusVW, R.attr.stepMutedColor))
				assigneeNameTv.setTextColor(ColorUtils.getColor(statusVW, R.attr.stepMutedColor))
				signerDisabled = true
			} else if (!stepAssignee.isDisabled && !stepAssignee.isExternalAccount) {
				statusTv.setVisibility(View.VISIBLE)
				statusVW.setVisibility(View.GONE)
			} else {
				statusTv.setVisibility(View.GONE)
				statusVW.setVisibility(View.VISIBLE)
				var info = AppContext.getResourceString(R.string.disabled)
				// A not-signed-up external account takes precedence over the disabled text when
				// both flags are set.
				if (stepAssignee.isExternalAccount) {
					info = AppContext.getResourceString(R.string.not_signed_up)
				}
				statusVW.setText(info)
				statusVW.setTextColor(ColorUtils.getColor(statusVW, R.attr.stepMutedColor))
				assigneeNameTv.setTextColor(ColorUtils.getColor(statusVW, R.attr.stepMutedColor))
				signerDisabled = true
			}
			avatarView.setVisibility(View.VISIBLE)
			// Example: a highlighted current step with an enabled signer gets alpha 1.0. Every
			// other row, or any disabled signer, gets 0.6.
			avatarView.setAlpha(if (!doneStatus && !signerDisabled) 1.0f else 0.6f)
			teamButton.setEnabled(!signerDisabled)
			externalIv.setAlpha(if (signerDisabled) 0.6f else 1.0f)
			// A fresh Binder carrying only the transaction's binder id supplies the invite check
			// and the owner that is passed to canReassignAction.
			val binder = Binder()
			binder.setBinderId(transaction.getBinderId())
			val owner = binder.getOwner()
			// Despite its name, binderType holds the transaction status, and the gate below
			// compares it with 78, 75 and 77.
			val binderType = transaction.status
			// The ellipsis button appears only when every condition holds. Status 78 is allowed
			// only with the literal subtype shown, and 75 and 77 are never allowed. Even then
			// canReassignAction must agree, otherwise the button keeps its layout default.
			if (BinderUtil.isInviteRequired(binder)
				&& stepInterface.layoutId == 102
				&& !transaction.isLocked()
				&& (binderType != 78
					|| TextUtils.equals(transaction.getSubtype(), "Jumio"))
				&& binderType != 75
				&& binderType != 77
				&& !step.isDone()
				&& !TransactionItemViews.isJumioPending(transaction)
			) {
				val canReassign = BinderActionUtil.canReassignAction(
					owner,
					transaction.getCreator(),
					stepAssignee, true
				)
				if (canReassign) {
					btnQuick.setVisibility(View.VISIBLE)
					btnQuick.setImageResource(R.drawable.mox_view_ic_ellipsis)
					btnQuick.setOnClickListener { v: View ->
						showActionMenu(
							context, btnQuick, actionListener,
							step, v
						)
					}
				}
			}
			// Rows are appended, so the caller's loop order is the on-screen order.
			parent.addView(itemView)
		}

		/**
		 * Binds a template row where highlighting depends on actionType and isNotStarted rather
		 * than on a factory. When isNotStarted is true, no row is highlighted.
		 */
		fun bindOrderStep(
			context: Context, parent: ViewGroup?,
			step: StepTemplate, actionType: Int, curOrderNum: Int,
			showIndex: Int, onlyOneOrderNum: Boolean,
			isNotStarted: Boolean
		) {
			// Example: with action type 75 and curOrderNum 2, a template at order 2 with status 30
			// is not highlighted because that status is active, while status 10 is highlighted.
			// Other action types highlight on an order match alone.
			val currentStep = (!isNotStarted
				&& (if (actionType == 75) {
					curOrderNum == step.orderNum && !isActiveStatus(step.status)
				} else {
					curOrderNum == step.orderNum
				}))
			val itemView = if (currentStep) {
				LayoutInflater.from(context)
					.inflate(R.layout.tx_transaction_status_current_step, null, false)
			} else {
				LayoutInflater.from(context).inflate(R.layout.tx_transaction_status_step, null, false)
			}
			val timelineDot = itemView.findViewById<View>(R.id.timeline_dot)!!
			val sequence =itemView.findViewById<TextView>(R.id.sequence)!!
			val avatarView =itemView.findViewById<MXCoverView>(R.id.avatar_view)!!
			val nameTv = itemView.findViewById<TextView>(R.id.name)!!
			val meTv =itemView.findViewById<TextView>(R.id.me)!!
			val externalTv =itemView.findViewById<ImageView>(R.id.external)!!
			val teamButton =itemView.findViewById<ImageView>(R.id.team)!!
			val statusTv =itemView.findViewById<TextView>(R.id.status)
			// All three badges are hidden first, and the assignee branches below re-show only
			// those that apply.
			meTv.setVisibility(View.GONE)
			externalTv.setVisibility(View.GONE)
			teamButton.setVisibility(View.GONE)
			timelineDot.setVisibility(if (onlyOneOrderNum) View.GONE else View.VISIBLE)
			sequence?.let {
				it.setText(showIndex.toString())
			}
			if (currentStep) {
				sequence.setTextColor(ColorUtils.getColor(sequence, R.attr.stepHighlightColor))
			}
			val assignee = step.assignee
			nameTv.setText(
				if (assignee != null) DisplayNames.userFullName(assignee) else context.getString(
					R.string.role_collaborator
				)
			)
			avatarView.setVisibility(View.VISIBLE)
			val collaborator = assignee as? BoardCollaborator
			// An owner collaborator gets a user cover, a team button that opens its members, and
			// the external badge when its team is external. A null assignee falls through to the
			// last branch and shows the role placeholder name.
			if (collaborator != null && collaborator.isOwner) {
				CoverLoader.loadUserCover(avatarView, collaborator)
				teamButton.setVisibility(View.VISIBLE)
				val visibility = if (AppLifecycle.isExternalTeam(collaborator.permissions)) View.VISIBLE else View.GONE
				externalTv.setVisibility(visibility)
				teamButton.setOnClickListener { v: View ->
					onOpenTeamMembers(
						context, collaborator, v
					)
				}
			} else if (assignee is WorkflowRole) {
				CoverLoader.loadResourceCover(avatarView, assignee as WorkflowRole?)
			} else {
				val visibility = if (assignee != null && assignee.isMyself2()) View.VISIBLE else View.GONE
				meTv.setVisibility(visibility)
				val visibilityExternal = if(AppLifecycle.isExternalUser(assignee)) View.VISIBLE else View.GONE
				externalTv.setVisibility(visibilityExternal)
				CoverLoader.loadItemCover(avatarView, assignee, false)
			}
			var statusText: String?
			var statusBGColor = ColorUtils.resolveColor(
				context, R.attr.stepMutedColor,
				0
			)
			var statusTextColor = context.getResources().getColor(R.color.white)
			// This branch requires a team of 0 members, so the count passed to getQuantityString
			// below is always 0.
			if (collaborator != null && collaborator.isOwner
				&& collaborator.permissions.totalMembers == 0
			) {
				val isGroup = collaborator.permissions.isExternal
				val signatureRes = if (isGroup) R.plurals.waiting_for_signatures else R.plurals.waiting_for_signature
				val count = collaborator.permissions.totalMembers
				statusText = context.getResources()
					.getQuantityString(signatureRes, count, count)
			} else if (isNotStarted) {
				// For a not-started row the background stays muted with white text, so a filled
				// label is drawn. Only action type 75 shows progress wording.
				statusText = if (actionType == 75) {
					if (step.progress == 100) {
						context.getString(R.string.kyc_step_complete_my_step_title)
					} else {
						context.getString(R.string.kyc_step_initiated_title)
					}
				} else {
					context.getString(R.string.Not_Started)
				}
			} else if (currentStep) {
				// A highlighted row uses the highlight background with text colour 0, giving a
				// tinted label.
				statusBGColor = ColorUtils.getColor(statusTv, R.attr.stepHighlightColor)
				statusText = if (actionType == 75) {
					if (step.progress == 100) {
						context.getString(R.string.kyc_step_complete_my_step_title)
					} else {
						context.getString(R.string.kyc_step_initiated_my_step_title)
					}
				} else {
					context.getString(R.string.kyc_you_action_required)
				}
				statusTextColor = 0
			} else if (actionType == 75 && step.status == 20) {
				// For action type 75 with step status 20, progress exactly 100 shows complete and
				// any lower value shows upcoming, on the waiting-for-signature colour.
				statusText = if (step.progress == 100) {
					context.getString(R.string.kyc_step_complete_title)
				} else {
					context.getString(R.string.kyc_step_upcoming_title)
				}
				statusBGColor = context.getResources().getColor(R.color.waiting_for_signature)
				statusTextColor = 0
			} else {
				statusText = when (actionType) {
					30 -> {
						// any is false for an empty action list, so a template with no actions
						// shows signature wording.
						val hasUploader = step.actions.any { it.type == "ACTION_TYPE_UPLOAD" }
						if (hasUploader) {
							AppContext.getResourceString(R.string.WAITING_FOR_UPLOAD)
						} else {
							AppContext.getResourceString(R.string.WAITING_FOR_SIGNATURE)
						}
					}

					75 -> {
						if (step.progress == 100) {
							context.getString(R.string.kyc_step_complete_my_step_title)
						} else {
							context.getString(R.string.kyc_step_initiated_title)
						}
					}

					else -> context.getString(R.string.Waiting)
				}
			}
			if (statusTextColor != 0) {
				TransactionItemViews.applyFilledLabel(statusTv, statusText, statusBGColor, statusTextColor)
			} else {
				TransactionItemViews.applyTintedLabel(statusTv, statusText, statusBGColor)
			}
			// With a null parent the row is still built but never attached.
			parent?.addView(itemView)
		}

		/** Whether the task or step is assigned to me: the same test as [isAssigneeMe]. */
		@JvmStatic
		fun isMyAssignment(assignee: BoardCollaborator?): Boolean = isAssigneeMe(assignee)

		@JvmStatic
		fun isAssigneeMe(assignee: BoardCollaborator?): Boolean {
			// A null assignee is never me.
			if (assignee == null) return false

			// An owner-flagged assignee counts as me when team access is granted for its groupId.
			// Without access the check falls back to isMyself2, as it does for every other
			// assignee.
			if (assignee.isOwner) {
				val teamId = assignee.groupId
				if (TeamUtils.hasTeamAccess(teamId)) {
					return true
				}
			}
			return assignee.isMyself2()
		}

		/**
		 * A reference tied to a step is kept when its step equals this step's sequence, not its
		 * order number. An untied reference is kept only when the current user created it. Source
		 * order is preserved, and the result is an empty list when nothing matches.
		 */
		fun getReferencesForStep(
			transaction: Transaction,
			step: TransactionStep
		): MutableList<Folder> {
			val result: MutableList<Folder> = ArrayList<Folder>()
			val references: MutableList<Folder> = transaction.getReferences(null)
			for (ref in references) {
				val matchesStep = if (ref.getStep() != null) {
					val sameStepId = step.getSequence() == ref.getStep()
					sameStepId
				} else {
					val myRef = ref.getCreator().isMyself2()
					myRef
				}
				if (matchesStep) {
					result.add(ref)
				}
			}
			return result
		}

		/**
		 * Completion type 10 gives the present-tense action and 20 the past-tense one. Any other
		 * combination returns null, for example completion 20 with transaction type 30. The
		 * assignee type matters only for type 30 with completion 10.
		 */
		fun getActionLabel(
			context: Context, transactionType: Int, completionType: Int,
			assigneeType: AssigneeType
		): String? {
			var label: String? = null
			if (completionType == 10) {
				when (transactionType) {
					10 -> label = context.getString(R.string.BM_ACTION_REVIEW)
					20 -> label = context.getString(R.string.sign_approve)
					30 -> {
						val resId = if (assigneeType === AssigneeType.UPLOADER) R.string.sign_upload else R.string.sign_complete
						label = context.getString(resId)
					}

					50 -> label = context.getString(R.string.sign_acknowledge)
					79 -> label = context.getString(R.string.sign_verify)
				}
			} else if (completionType == 20) {
				when (transactionType) {
					10 -> label = context.getString(R.string.BM_ACTION_REVIEWED)
					20 -> label = context.getString(R.string.sign_approved)
					79 -> label = context.getString(R.string.sign_verified)
				}
			}
			return label
		}

		/**
		 * Groups uploader steps by order number. Returns true only when they share exactly one
		 * order number and the uploader group has completion type 10. Order numbers 1, 1 form one group; 1,
		 * 2 form two and give false; no uploader steps give false.
		 */
		@JvmStatic
		fun isSingleUploaderStep(transaction: Transaction): Boolean {
			// Only the number of distinct order numbers is used. For example, uploader steps at
			// orders 1 and 1 leave one key and pass on to the group check.
			val groups: MutableMap<Int?, MutableList<TransactionStep>?> =
				LinkedHashMap<Int?, MutableList<TransactionStep>?>()
			for (step in transaction.getUploaderSteps()) {
				var list = groups[step.getOrderNum()]
				if (list == null) {
					list = ArrayList<TransactionStep>()
					groups[step.getOrderNum()] = list
				}
				list.add(step)
			}
			if (groups.size == 1) {
				val uploaderGroup = transaction.getStepGroupFor(AssigneeType.UPLOADER)
				if (uploaderGroup != null && uploaderGroup.completionType == 10) {
					return true
				}
			}
			return false
		}

		/**
		 * Both the item added in showActionMenu and the click test in onActionMenuItemClick read
		 * this id, so they always agree.
		 */
		private val MENU_ITEM_FILE = 10 + 2012
	}
}
