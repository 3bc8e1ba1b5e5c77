package app.datepicker;

import app.res.R;
import app.interactor.AppContext;

import app.action2.AbsFlowDetailsFragment;
import app.action2.SignFlowController;

import app.binder.ForwardBinderFragment;

import app.config.BooleanResourceCache;

import app.contact.ChatItem;
import app.contact.ContactInfo;

import app.binder2.MepCoreManager;

import app.chat3.ChatController;

import app.core.ValueCache;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.media2.MessageUtils;
import app.media2.SnackbarUtils;
import app.media2.ErrorDialogUtil;
import app.media2.DisplayNames;
import app.media2.BinderActionUtil;
import app.media2.CommentUtil;
import app.media2.WorkflowUtil;
import app.media2.RelativeDateFormatter;

import app.model2.Todo;
import app.model2.Entity;
import app.model2.Note;
import app.model2.Feed;
import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Workflow;
import app.model2.Folder;
import app.model2.User;

import app.reminder.ReminderDateTimePicker;

import parcel.ParcelUtils;

import broadcast.BroadcastSender;

import app.dialog.AlertDialogBuilder;

import contract.StartIntentSenderForResultContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.util.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoDetailPresenter, Todo, TodoFlowViewHolder> implements TodoDetailView {

    /**
     * Registered while the fragment is being constructed, as registerForActivityResult requires it
     * before the fragment is created; launchBinderView launches it, and every result goes to
     * onPickResult.
     */
    private final ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(
            new StartIntentSenderForResultContract(),
            result -> {
                onPickResult(result);
            }
    );

    private static final String TAG = "TodoDetailsFragment";

    /**
     * Options-menu item ids; onCreateOptionsMenu adds items with these ids and
     * onOptionsItemSelected switches on the same values, so both must stay in step.
     */
    private static final int MENU_ID_DELETE = 1002;
    private static final int MENU_ID_COPY_TO = 1004;
    private static final int MENU_ID_MOVE_TO = 1008;
    private static final int MENU_BINDER_DETAIL = 1023;
    private static final int MENU_RECORD_ACTION = 1026;
    private static final int MENU_ID_EDIT_DUE_DATE = 1027;

    private static final int MENU_ID_EDIT = 1030;
    private static final int MENU_ID_EDIT_CONTENT = 1034;
    private static final int MENU_ID_REOPEN = 1029;
    private static final int MENU_ID_SHOW_CREATOR = 1031;
    private static final int MENU_ID_DELETE_STEP = 1035;

    /**
     * Ids handled by onExtraMenuAction for actions on an attachment or reply feed in the chat
     * list.
     */
    private static final int MENU_ID_DELETE_ATTACHMENT = 1013;
    private static final int MENU_ID_COPY_REPLY = 1020;
    private static final int MENU_ID_EDIT_REPLY = 1021;
    private static final int MENU_ID_DELETE_REPLY = 1022;

    private static final int REPLY_MODE_EDIT_COMMENT = 5;
    /**
     * Fallback for workflow_preview_type. Any other preview type leaves only the base class's
     * options menu items and titles a step with the sign strings instead of the approve strings.
     */
    private static final int PREVIEW_TYPE_DEFAULT = 102;

    /**
     * Index of this to-do's step in the binder workflow, or -1 when it is not a step. It comes
     * from the arguments or is looked up in onViewCreated, and it picks the toolbar title and
     * whether taps on the toolbar children open the assignee profile.
     */
    private int workflowStepPosition = -1;
    private int previewType;
    /**
     * Passed to AppContext.openBinder from the open-binder menu item; it is 0 when the arguments
     * carry no feed_sequence.
     */
    private long feedSequence;
    /**
     * Header view inflated in createPresenter and used as the anchor for this page's snackbars.
     */
    private View contentView;
    // Removes the flow step at the given position of the board's last workflow, once confirmed.
    private void showDeleteFeedDialog(int position, Board board) {
        // A null board or one without a workflow has nothing to remove. The bounds check also
        // rejects -1, so a plain to-do does nothing here; for example, position 2 in a three-step
        // workflow performs steps.get(2).
        Workflow workflow = board != null ? board.getLastWorkflow() : null;
        if (workflow != null && position >= 0 && position < workflow.getSteps().size()) {
            performStep(position, workflow.getSteps().get(position));
        }
    }

    private void clickOnDelete() {
        // Only a loaded, not yet deleted to-do gets the confirmation dialog; any other state just
        // logs a warning.
        if (flow != null && !flow.isDeleted()) {
            BinderActionUtil.showDeleteConfirmDialog(requireContext(), flow.getTitle(), (dialog, which) -> {
                onDeleteConfirmed(dialog, which);
            });
        } else {
            Log.w(TAG, "clickOnDelete: invalid to-do object!");
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Checked again at click time because showTodo can replace flow while the dialog is open.
        if (flow == null || flow.isDeleted()) {
            Log.w(TAG, "clickOnDelete: click positive button, invalid to-do object!");
            return;
        }

        if (presenter != null) {
            presenter.delete();
        }
    }

    @Override
    public void onTodoCopied() {
        Toast.makeText(getActivity(), R.string.copied_to_other_place, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTodoMoved() {
        Toast.makeText(getActivity(), R.string.moved_to_other_place, Toast.LENGTH_LONG).show();
    }

    /**
     * false selects copy; clickOnMove passes true for a move.
     */
    private void clickOnCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (presenter != null) {
            presenter.copyOrMoveTo(false);
        }
    }

    private void clickOnMove() {
        Log.i(TAG, "clickOnMove");
        if (presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    @Override
    public void showCopyOrMove(boolean isMove) {
        // open the new select binder view.
        Bundle args = new Bundle();
        // When copying, the current binder stays offered as a target; a move hides it
        // (show_current_binder is !isMove). The source binder id is added only when a to-do is
        // loaded.
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isMove);
        args.putBoolean("show_flow_conversation", false);
        if (flow != null) {
            args.putString("sourceBoardId", flow.getBinderId());
        }
        UiUtils.startStackWithFragmentClass(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class, args);
    }

    @Override
    public void onItemOpened(Entity entity) {
        // A step that has not started uses the binder and to-do the presenter loaded by view
        // token; otherwise the fragment's own binder and flow are used with different flags. Each
        // branch is skipped while its binder or to-do is still null.
        if (isFlowClosed()) {
            if (presenter.getBinder() != null && presenter.getTodo() != null) {
                Navigator.navigateToAttachmentsPageViewFull(getActivity(), presenter.getBinder(), presenter.getTodo(), entity, true, true, false, isStartedFromTag(), false, false);
            }
        } else if (binder != null && flow != null) {
            Navigator.navigateToAttachmentsPageViewFull(getActivity(), binder, flow, entity, true, false, false, isStartedFromTag(), true, true);
        }
    }

    @Override
    public void showEmpty() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = ", flow);
        super.showEmpty();
        // Rebuilding the menu makes onCreateOptionsMenu match the items to the current to-do
        // state.
        requireActivity().invalidateOptionsMenu();
        if (isFlowClosed()) {
            // For a closed flow the binder is loaded with the view token from the arguments, as
            // in onViewCreated.
            presenter.loadBinder(getArguments().getString("workflow_step_temp_binder_view_token"));
        }
    }

    private boolean isStartedFromTag() {
        // True only for arg_start_from_tag 4, and false when the key is missing. onCreate also
        // counts 4 (together with 1) as opened from the to-do list.
        return getArguments().containsKey("arg_start_from_tag") && getArguments().getInt("arg_start_from_tag") == 4;
    }

    /**
     * Opened on a flow step that has not started (the chat marks it workflow_step_object_mock): the
     * to-do is a stand-in read through the step's temporary binder.
     */
    private boolean isFlowClosed() {
        return getArguments() != null && getArguments().getBoolean("workflow_step_object_mock", false);
    }

    @Override
    protected void onExtraMenuAction(MenuItem item, ChatItem chatItem) {
        // Both the attachment case and the reply cases read from this one feed: the attachment
        // case uses its to-do reference, and the reply cases use its comment note.
        if (chatItem == null) {
            return;
        }
        Feed feed = chatItem.getFeed();
        Note comment = feed.getTodoComment();
        switch (item.getItemId()) {
            case MENU_ID_DELETE_ATTACHMENT:
                deleteAttachment(feed.getTodoReference());
                break;
            case MENU_ID_COPY_REPLY:
                final String comment_output = CommentUtil.getTitle(comment);
                MessageUtils.show(getActivity(), comment_output);
                break;
            case MENU_ID_EDIT_REPLY:
                // The reply fields and mode are set before prepareEditReply so the input is
                // prepared for this feed; submitReply later sends the edited text for replyFeed.
                replyFeed = feed;
                replyNote = comment;
                replyMode = REPLY_MODE_EDIT_COMMENT;
                prepareEditReply();
                break;
            case MENU_ID_DELETE_REPLY:
                // A boolean resource decides whether deleting a reply asks for confirmation first
                // or deletes at once.
                if (BooleanResourceCache.getInstance().isEnabled(R.bool.confirm_reply_deletion)) {
                    showDeleteReplyDialog(feed);
                } else {
                    deleteReply(feed);
                }
                break;

        }

    }

    /**
     * Also reached from onDialogResult with a Folder built from the dialog's ids; nothing happens
     * before a presenter exists.
     */
    public void deleteAttachment(Folder folder) {
        if (presenter != null) {
            presenter.deleteTodoAttachment(folder);
        }
    }

    @Override
    protected void onCreateFlowContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    @Override
    protected TodoDetailPresenter createSessionController() {
        return new TodoDetailPresenter();
    }

    @Override
    protected TodoFlowViewHolder createPresenter() {
        // Inflated with attachToRoot false, so recyclerView supplies only layout parameters and
        // the holder owns contentView, the header view the snackbars show on.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.todo_detail_layout, recyclerView, false);
        // The holder also gets the fragment arguments and this fragment as its listener.
        return new TodoFlowViewHolder(getContext(), contentView, this, getArguments());
    }

    @Override
    public void refreshAttachments() {
        Log.i(TAG, "updateUI");
        // Rebinds the header with the current flow through setItem and then bindTask; skipped
        // while inputPanel is null.
        TodoFlowViewHolder pSessionVH = (TodoFlowViewHolder) inputPanel;
        if (pSessionVH != null) {
            pSessionVH.setItem(flow);
            pSessionVH.bindTask(flow);
        }
    }

    @Override
    public void refreshTodo() {
        Log.i(TAG, "closeView");
        // A to-do refresh closes this page through the base close().
        super.close();
    }

    @Override
    public void setCompleted(boolean completed) {
        TodoFlowViewHolder viewHolder = (TodoFlowViewHolder) inputPanel;
        if (viewHolder != null) {
            viewHolder.setCompleted(completed);
        }
    }

    @Override
    public void showRetry() {
        // getActivity is null once the fragment is detached; only the menu is rebuilt here.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Finishes the host activity when an action_kill_activity broadcast arrives. It is registered
     * in onCreate and unregistered in onDestroy, so it is active for the fragment's whole
     * lifetime.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_kill_activity");
        BroadcastSender.getInstance(getContext()).registerReceiver(killReceiver, filter);
        // A to-do passed as a wrapped BinderTodoVO becomes flow; without it, flow may stay null
        // and the controller setup below is skipped.
        if (getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO binderTodoVO = (BinderTodoVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderTodoVO"));
            flow = binderTodoVO.toBinderTodo();
        }

        if (getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }

        if (flow != null) {
            // The sign-flow controller and the cached ChatController are both keyed on the to-do's
            // binder id. The chat permission helper is taken only when a ChatController was cached
            // for that binder.
            attachmentHelper = new SignFlowController(this, this.permissionRequester, this, this, flow.getBinderId());
            chatController = (ChatController) ValueCache.getInstance().get(flow.getBinderId(), "ChatController");
            if (chatController != null) {
                this.chatPermission = chatController.getChatHelper();
            }
        }
        if (getArguments() != null) {
            // A missing preview type falls back to PREVIEW_TYPE_DEFAULT, which keeps this
            // fragment's options menu items.
            previewType = getArguments().getInt("workflow_preview_type", PREVIEW_TYPE_DEFAULT);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);
        // The presenter receives the to-do, possibly null, before any view exists.
        presenter.setBaseObject(flow);
        if (getArguments().containsKey("arg_start_from_tag")) {
            // Start values 1 and 4 mark an opening from the to-do list; any other value passes
            // false.
            int startFrom = getArguments().getInt("arg_start_from_tag");
            presenter.setFromMytodoList(startFrom == 1 || startFrom == 4);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Non-default preview types and a page without a to-do keep only the items the base class
        // added.
        if (previewType != PREVIEW_TYPE_DEFAULT || flow == null) {
            return;
        }
        // A to-do with a board is handled as a workflow step. Reopen and edit-content need both a
        // WorkflowUtil check and an active flow, remove-step also needs a non-tag opening, and a
        // tag-4 opening gets open-binder instead.
        if (flow.getBoard() != null) {
            if (WorkflowUtil.canReopenContent(flow) && hasActiveFlow()) {
                menu.add(Menu.NONE, MENU_ID_REOPEN, Menu.NONE, R.string.reopen);
            }

            if (WorkflowUtil.canEditContent(flow) && hasActiveFlow()) {
                menu.add(Menu.NONE, MENU_ID_EDIT_CONTENT, Menu.NONE, R.string.txt_edit);
            }

            if (!isStartedFromTag()) {
                if (WorkflowUtil.canRemoveStep(flow.getWorkflowStep()) && hasActiveFlow()) {
                    menu.add(Menu.NONE, MENU_ID_DELETE_STEP, Menu.NONE, R.string.title_option_remove_from_flow);
                }
            } else {
                menu.add(Menu.NONE, MENU_BINDER_DETAIL, Menu.NONE, R.string.title_option_open_binder);
            }
        } else {
            // Records whether the edit item was added; this local is separate from the
            // canEdit() method called next.
            boolean canSendInput = false;
            if (previewType == PREVIEW_TYPE_DEFAULT && canEdit()) {
                menu.add(Menu.NONE, MENU_ID_EDIT, Menu.NONE, R.string.txt_edit);
                canSendInput = true;
            }

            // The reminder item is added only when the edit item was not, and it is titled edit
            // when a remind date above 0 is set, add otherwise.
            if (previewType == PREVIEW_TYPE_DEFAULT && canEditRemind() && !canSendInput) {
                if (flow.getRemindDate() > 0) {
                    menu.add(Menu.NONE, MENU_ID_SHOW_CREATOR, Menu.NONE, R.string.menu_edit_reminder);
                } else {
                    menu.add(Menu.NONE, MENU_ID_SHOW_CREATOR, Menu.NONE, R.string.menu_add_reminder);
                }
            }
            if (previewType == PREVIEW_TYPE_DEFAULT && flow != null && flow.isCompleted() && hasActiveFlow() && !isReadOnlyTodo()) {
                menu.add(Menu.NONE, MENU_ID_REOPEN, Menu.NONE, R.string.reopen);
            }
            // Without a notification manager, closing counts as allowed. The mark-as-complete
            // entry uses the MENU_ID_COPY_TO id and needs an incomplete to-do.
            boolean canClose = MepCoreManager.getInstance().getNotificationManager() != null ? MepCoreManager.getInstance().getNotificationManager().isEnabled() : true;
            if (flow != null && !flow.isCompleted() && canClose) {
                menu.add(Menu.NONE, MENU_ID_COPY_TO, Menu.NONE, R.string.menu_task_mark_as_complete);
            }

            // The record-action title is add-comment when the to-do has no text and edit-comment
            // otherwise; a tag-4 opening also gets the open-binder item.
            if (isStartedFromTag()) {
                if (canShowRecordAction()) {
                    menu.add(Menu.NONE, MENU_RECORD_ACTION, Menu.NONE, getString(TextUtils.isEmpty(flow.getText()) ? R.string.add_comment : R.string.edit_comment));
                }
                menu.add(Menu.NONE, MENU_BINDER_DETAIL, Menu.NONE, R.string.title_option_open_binder);
            } else {
                if (canShowRecordAction()) {
                    menu.add(Menu.NONE, MENU_RECORD_ACTION, Menu.NONE, getString(TextUtils.isEmpty(flow.getText()) ? R.string.add_comment : R.string.edit_comment));
                }
            }

            // only workflow admins may delete a to-do that is no longer active
            if (!isStartedFromTag() && canShowMenuItems() && (MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser() || (flow != null && flow.getStepStatus() == 0))) {
                // The delete title is tinted delete_red by one colour span over its whole length.
                MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE, R.string.delete);
                SpannableString spanString = new SpannableString(menuItem.getTitle());
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.delete_red)), 0, spanString.length(), 0);
                menuItem.setTitle(spanString);
            }
        }
        // A menu left without items is closed instead of being shown empty.
        if (menu.size() == 0) getActivity().closeOptionsMenu();
    }

    private boolean canShowMenuItems() {
        // Items are hidden for a step that has not started, for read-only to-dos, and for
        // completed to-dos whose flow is no longer active. flow must be non-null, which the only
        // caller has already ensured.
        return !isFlowClosed() && (!flow.isCompleted() || hasActiveFlow()) && !isReadOnlyTodo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastSender.getInstance(getContext()).unregisterReceiver(killReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to super.onOptionsItemSelected, whose result is returned for
        // all items.
        switch (item.getItemId()) {
            case MENU_BINDER_DETAIL:
                AppContext.openBinder(flow.getBinderId(), feedSequence, null);
                break;
            case MENU_ID_EDIT_DUE_DATE:
                // The due-date picker opens only for an incomplete to-do.
                if (!flow.isCompleted()) {
                    showDueDatePicker(flow.getDueDate());
                }
                break;
            case MENU_ID_COPY_TO:
                clickOnCopyTo();
                break;
            case MENU_ID_MOVE_TO:
                clickOnMove();
                break;
            case MENU_ID_REOPEN:
                showReopenDialog();
                break;
            case MENU_ID_EDIT:
                showEditDialog();
                break;
            case MENU_ID_SHOW_CREATOR:
                // The reminder picker opens only for an incomplete to-do, and the chosen time goes
                // through onReminderDatePicked to presenter.setRemindMe.
                if (!flow.isCompleted()) {
                    ReminderDateTimePicker.showReminderPicker(getContext(), TodoDetailsFragment.this, flow.getRemindDate(), "REMIND_DATE_PICKER", TodoDetailsFragment.this, date -> onReminderDatePicked(date));
                }
                break;
            case MENU_RECORD_ACTION:
                // composePost is true when the to-do has no text yet, which matches the
                // add-comment title chosen in the menu.
                boolean composePost = TextUtils.isEmpty(flow.getText());
                presenter.shareItem("todo", flow.getId(), composePost);
                break;
            case MENU_ID_DELETE_STEP:
                // Uses the position from the arguments or from onViewCreated; -1 makes
                // showDeleteFeedDialog do nothing.
                showDeleteFeedDialog(workflowStepPosition, flow.getBoard());
                break;
            case MENU_ID_EDIT_CONTENT:
                // A step that has not started is edited in NewActionActivity against its board id;
                // any other to-do gets the edit dialog.
                if (isFlowClosed()) {
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", flow);
                    startActivity(NewActionActivity.createTodoActionIntent(requireContext(), flow.getBoard().getBoardId(), flow, false));
                } else {
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showEditDialog();
                }
                break;
            case MENU_ID_DELETE:
                clickOnDelete();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The binder is opened for the to-do once the page is the presenter's view; its load
        // reaches onBinderReady, which shows the to-do.
        if (flow != null) {
            presenter.setBinderId(flow.getBinderId());
        }
        super.onViewCreated(view, savedInstanceState);
        // The layout's own toolbar becomes the support action bar only under an AppCompatActivity.
        // setHasOptionsMenu is called only there too, so other hosts get no options menu from this
        // fragment.
        Toolbar toolBar = view.findViewById(R.id.navigation_action_bar);
        toolBar.setVisibility(View.VISIBLE);
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity) activity);
            appCompatActivity.setSupportActionBar(toolBar);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A position missing from the arguments is looked up in the binder workflow. If it
                // is still -1, the to-do is plain and is titled with its assignee's preferred name
                // and its creation time.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepIndex(binder, flow);
                }
                if (workflowStepPosition == -1) {
                    if (flow != null) {
                        String title;
                        BoardCollaborator user = flow.getAssignee();
                        long subTitleWhen = flow.getCreatedTime();
                        title = DisplayNames.preferredName(user);
                        actionBar.setTitle(title);
                        actionBar.setSubtitle(RelativeDateFormatter.formatTodayOrDateTime(subTitleWhen));
                    }

                } else {
                    if (previewType == PREVIEW_TYPE_DEFAULT) {
                        // Position 0 gets the original-step title; any other position, such as 2,
                        // gets the step title formatted with that number.
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.binder_flow_task_original_approve_title));
                        } else {
                            actionBar.setTitle(getString(R.string.binder_flow_task_step_approve_title, workflowStepPosition));
                        }
                    } else {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.binder_flow_task_original_sign_title));
                        } else {
                            actionBar.setTitle(getString(R.string.binder_flow_task_step_sign_title, workflowStepPosition));
                        }
                    }

                }
            }
            setHasOptionsMenu(true);
        }
        toolBar.setNavigationIcon(R.drawable.ic_event_back_button);
        toolBar.setNavigationOnClickListener(this::onNavigationClicked);
        // The toolbar children at index 1 and 2 are found by position and get click handlers that
        // open the assignee profile for a plain to-do.
        View childViewAt = toolBar.getChildAt(1);
        if (childViewAt != null) {
            childViewAt.setOnClickListener(this::onToolbarChildOneClicked);
        }
        View childView = toolBar.getChildAt(2);
        if (childView != null) {
            childView.setOnClickListener(this::onToolbarChildTwoClicked);
        }
        if (attachmentHelper != null) {
            attachmentHelper.refresh();
        }
        // For a step that has not started, the header is bound at once with the to-do from the
        // arguments, and then the binder is loaded by its view token.
        if (flow != null && inputPanel != null && isFlowClosed()) {
            ((TodoFlowViewHolder) inputPanel).bindTask(flow);
        }

        if (isFlowClosed()) {
            String token = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.loadBinder(token);
        }
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        // Only the attachment-delete dialog is handled here: its arguments carry the board and
        // item ids, and a Folder built from them is passed to deleteAttachment. Every other dialog
        // goes to the base class.
        if ("delete_todo_attachment_dlg".equals(dialog.getTag())) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Folder folder = new Folder();
                folder.setBoardId(objectId);
                folder.setItemId(itemId);
                deleteAttachment(folder);
            }
            return;
        }
        super.onDialogResult(dialog);
    }

    @Override
    public void showAttachments(List<Folder> folders) {
        TodoFlowViewHolder pSessionVH = (TodoFlowViewHolder) inputPanel;
        if (pSessionVH != null) {
            pSessionVH.showMembers(folders);
        }
    }


    private void onReminderDatePicked(long timeStamp) {
        if (presenter != null) {
            presenter.setRemindMe(timeStamp);
        }
    }

    @Override
    public void showDueDate(long dueDate) {
        // The holder shows the new time, and the menu is rebuilt so the reminder items match it.
        Log.i(TAG, "setReminderDate: time={}", dueDate);
        if (inputPanel != null) {
            ((TodoFlowViewHolder) inputPanel).showReminder(dueDate);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void showAssignee() {

        SnackbarUtils.showSnackbarFromResId(contentView, R.string.assign_to_me_task_alert, Snackbar.LENGTH_SHORT);

    }

    @Override
    public void onRegularObjectEdited() {
        if (contentView != null) {
            SnackbarUtils.showSnackbarFromResId(contentView, R.string.posted_message_label, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onFlowStepEdited() {
        if (contentView != null) {
            SnackbarUtils.showSnackbarFromResId(contentView, R.string.posted_flow_step_label, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onFlowStepAdded() {
        if (contentView != null) {
            SnackbarUtils.showSnackbarFromResId(contentView, R.string.object_updated_label, Snackbar.LENGTH_SHORT);
        }
    }

    private void onNavigationClicked(View view) {
        close();
    }

    /**
     * Both toolbar children open the assignee profile, but only for a loaded to-do that is not a
     * workflow step.
     */
    private void onToolbarChildOneClicked(View view) {
        if (flow != null && workflowStepPosition == -1) {
            openProfile(flow.getAssignee());
        }
    }

    private void onToolbarChildTwoClicked(View view) {
        if (flow != null && workflowStepPosition == -1) {
            openProfile(flow.getAssignee());
        }
    }

    /**
     * Reached from the edit dialog's positive button with false; onActionDialogYes is reached from
     * the reopen dialog with true.
     */
    private void onActionDialogNo(DialogInterface dialog, int which) {
        startNewAction(false);
    }

    private void onActionDialogYes(DialogInterface dialog, int which) {
        startNewAction(true);
    }

    private void startNewAction(boolean isEdit) {
        // A type-100 binder takes its id from flow through getBinderId; otherwise the id comes
        // from binder, or is empty when binder is null.
        if (binder != null && binder.isTypeOneHundred()) {
            startActivity(NewActionActivity.createTodoActionIntent(requireContext(), getBinderId(), flow, isEdit));
        } else {
            startActivity(NewActionActivity.createTodoActionIntent(requireContext(), binder != null ? binder.getBoardId() : "", flow, isEdit));
        }
    }

    @Override
    protected String getBinderId() {
        // Returns an empty id when no to-do is loaded.
        return flow != null ? flow.getBinderId() : "";
    }

    @Override
    protected Feed getFlowFeed() {
        // Dereferences flow, so a to-do must be loaded before this is called.
        return flow.getFeed();
    }

    @Override
    public void onRefresh() {
        new Board().setBoardId(flow.getBinderId());
        // A refresh starts the reassign picker through launchBinderView.
        launchBinderView();
    }

    /**
     * Builds the reassign intent for the to-do's binder and creator and launches it, so the result
     * reaches ContactSelectCallback through onPickResult; the retry dialog calls this again. For a
     * type-10 to-do, the internal-only flag goes into the primary fragment args when the intent
     * carries them, otherwise onto the intent itself.
     */
    final void launchBinderView() {
        final Board binder = new Board();
        binder.setBoardId(flow.getBinderId());
        boolean isClone = binder.isTypeOneHundred() && flow.getBoard().getClientUuid() == null;
        final Intent intent = BinderActionUtil.createReassignIntentForAssignee(requireActivity(), flow.getBinderId(), flow.getCreator(), isClone, true, true, null);
        if (flow.getType() == 10) {
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            if (args != null) {
                args.putBoolean("arg_is_internal_only", true);
            } else {
                intent.putExtra("arg_is_internal_only", true);
            }
        }
        intentLauncher.launch(intent);
    }

    private void onPickResult(ActivityResult result) {
        // Results that arrive while flow is null are dropped. The callback keeps the raw result so
        // it can read the picked contact extra later.
        if (flow == null) {
            return;
        }
        BinderActionUtil.handleContactPickResult(result, flow.getBoardId(), new ContactSelectCallback(result));
    }


    private void showEditDialog() {
        // The title and positive label depend on whether the binder is type 100, and only the
        // positive button acts, starting a new action with isEdit false. binder is dereferenced,
        // so it must be set; showTodo creates one when it is missing.
        new AlertDialogBuilder(requireContext())
                .setTitle(binder.isTypeOneHundred() ? R.string.action_edit_dlg_title : R.string.edit)
                .setMessage(R.string.msg_binder_edit_tips)
                .setNegativeButton(R.string.text_continue, null)
                .setPositiveButton(binder.isTypeOneHundred() ? R.string.binder_action_edit_with_chat : R.string.btn_edit, (dialog, which) -> onActionDialogNo(dialog, which))
                .show();
    }

    private void showReopenDialog() {
        // Confirming calls startNewAction(true); the negative button just dismisses the dialog.
        new AlertDialogBuilder(requireActivity())
                .setTitle(R.string.reopen_dialog_title)
                .setMessage(R.string.reopen_dialog_message)
                .setPositiveButton(R.string.reopen_dialog_confirm, (dialog, which) -> onActionDialogYes(dialog, which))
                .setNegativeButton(R.string.text_continue, null)
                .show();
    }

    private void refreshAfterDelay() {
        // Runs one second after showTodo and only shows the keyboard.
        setKeyboardVisible(true);
    }

    @Override
    public void showTodo(Todo todo) {
        // Replaces flow, and when no binder is set, creates a Board holding only the to-do's
        // binder id so later binder checks have an object. The holder is rebound and expanded only
        // while the flow is active, and showEmpty then rebuilds the menu and, for a step that has
        // not started, reloads the binder.
        flow = todo;
        if (binder == null) {
            binder = new Board();
            binder.setBoardId(todo.getBinderId());
        }
        if (inputPanel != null) {
            inputPanel.setItem(flow);
            ((TodoFlowViewHolder) inputPanel).bindTask(flow);
            inputPanel.setExpanded(hasActiveFlow());
            inputPanel.setActivity(getActivity());

        }
        showEmpty();
        updateInputVisibility();
        if (hasActiveFlow() && showKeyboardOnOpen()) {
            // When the flow is active and the page should open with the keyboard, the keyboard is
            // shown 1000 ms later through the base handler.
            handler.postDelayed(() -> {
                refreshAfterDelay();
            }, 1000);
        }
    }

    protected boolean canEditRemind() {
        // A step that has not started never allows reminders. Otherwise the to-do must exist, be
        // incomplete and have an active flow; unlike canEdit, read-only status is not checked.
        if (isFlowClosed()) {
            return false;
        }
        Log.d(TAG, "canEditRemind() binderTodo={}, isCompleted={}", flow, flow != null && flow.isCompleted());
        return flow != null && !flow.isCompleted() && super.hasActiveFlow();
    }

    protected boolean isReadOnlyTodo() {
        // Read-only applies only when the session marks to-dos read-only and the step status is
        // 10; any other status stays editable.
        if (MyProfileInteractorImpl.getInstance().getSession().isTodoReadOnly()) {
            if (flow != null && flow.getStepStatus() == 10) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNotifyFailed() {
        // The dialog is not cancelable, so it closes only through its OK button.
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.notification_failed)
                .setMessage(R.string.notification_failed_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, null);
        builder.show();
    }

    @Override
    protected boolean showAttachButton() {
        // A step that has not started never shows the attach button; otherwise the base
        // hasAddFileControl decides.
        if (isFlowClosed()) {
            return false;
        }
        return hasAddFileControl();
    }

    @Override
    protected void sendEditedComment() {
        // Does nothing without an input field; otherwise the typed text goes to submitReply.
        if (messageInput == null) {
            return;
        }
        String message = messageInput.getText().toString();
        submitReply(message);
    }

    public void submitReply(String message) {
        ((TodoDetailPresenter) presenter).updateTodoComment(replyFeed, message, null);
        // replyFeed, set by the edit-reply action, is cleared once the update has been handed to
        // the presenter.
        replyFeed = null;
    }

    @Override
    protected boolean canEdit() {
        // A step that has not started is never editable. Otherwise the to-do must exist, be
        // incomplete, have an active flow and not be read-only.
        if (isFlowClosed()) {
            return false;
        }
        Log.d(TAG, "canEdit() binderTodo={}, isCompleted={}", flow, flow != null && flow.isCompleted());
        return flow != null && !flow.isCompleted() && super.hasActiveFlow() && !isReadOnlyTodo();
    }

    public boolean canShowRecordAction() {
        // Type-100 binders never show the record action. Otherwise pin editor type 0 allows every
        // user, while any other type, or a null binder, allows only admin users.
        if (binder != null && binder.isTypeOneHundred()) {
            return false;
        }

        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        } else {
            return MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser();
        }
    }

    /**
     * Reply deletion is handed to the presenter's deleteComment.
     */
    @Override
    protected void deleteReply(Feed feed) {
        ((TodoDetailPresenter) presenter).deleteComment(feed);
    }

    // Handles the contact picked for reassigning this to-do or its workflow step.
    private class ContactSelectCallback implements ResultCallback<User> {
        /**
         * Kept because the no-board branch of onSuccess reads the picked contact from this
         * result's data.
         */
        private final ActivityResult result;

        ContactSelectCallback(ActivityResult result) {
            this.result = result;
        }

        /**
         * Retrying reopens the reassign picker.
         */
        private void onRetryClicked(DialogInterface dialog, int which) {
            launchBinderView();
        }

        final void showError(boolean isTimeout) {
            DialogUtils.showRetryDialog(requireActivity(), isTimeout, (dialog, which) -> onRetryClicked(dialog, which), null);
        }

        @Override
        public void onError2(int errorCode, String message) {
            // Code 120 shows a permission-denied dialog; every other code shows the retry dialog,
            // with isTimeout true only for 3000.
            if (errorCode == 120) {
                ErrorDialogUtil.showPermissionDeniedDialog(requireActivity());
            } else {
                showError(errorCode == 3000);
            }
        }

        @Override
        public void onSuccess(User user) {
            // For a to-do with a board, the user is assigned by id with a team id: the group id
            // for an owning BoardCollaborator, empty otherwise. Without a board, an empty id
            // clears the assignee (group id for an owner, user id for anyone else).
            if (flow.getBoard() != null) {
                String teamId = user instanceof BoardCollaborator && ((BoardCollaborator) user).isOwner() ? ((BoardCollaborator) user).getGroupId() : "";
                ((TodoDetailPresenter) presenter).assignToUserId(user.getUserId(), teamId, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        SnackbarUtils.showSnackbarFromResId(contentView, R.string.assign_to_me_task_alert, Snackbar.LENGTH_SHORT);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        showError(errorCode == 3000);
                    }
                });
            } else if (TextUtils.isEmpty(user instanceof BoardCollaborator && ((BoardCollaborator) user).isOwner() ? ((BoardCollaborator) user).getGroupId() : user.getUserId())) {
                ((TodoDetailPresenter) presenter).assignTo(null);
            } else {
                // Reads the contact from the result's contact extra rather than the user argument;
                // a null item leaves the assignee unchanged.
                User contact = (User) ((ContactInfo) result.getData().getParcelableExtra("contact")).getItem();
                if (contact != null) {
                    ((TodoDetailPresenter) presenter).assignTo(contact);
                }
            }
        }
    }
}
