/*
 * Lets the user build an ordered list of signers for a signature document and then hand it on to
 * the next signing step. onCreate reads the arguments into a Board and a presenter. onViewCreated
 * builds the list, asks the presenter to show the document and attaches this fragment, and the
 * presenter answers through BinderView methods such as showItems, setEditable and setBinderRoot.
 * New signers come from a contact chooser through the registered launcher, may pass verification
 * and member checks, and land in the adapter. Next saves when needed and passes the list to
 * presenter.showFields, and setBinderRoot then opens the next step.
 */
package app.signature;

import app.res.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.SignNextPageFragment;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.util.Log;

import contract.StartIntentSenderForResultContract;

import java.util.ArrayList;
import java.util.List;

import app.contact.ContactInfo;
import app.core.EditSession;
import app.interactor.ResultCallback;
import app.media2.BinderActionUtil;
import app.model2.Board;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.User;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import app.page.BaseFragment;
import app.swipemenu.SwipeMenu;
import app.swipemenu.SwipeMenuItem;
import app.dialog.AlertDialogBuilder;
import app.interactor.AppContext;
import theme.ColorUtils;
import parcel.ParcelUtils;
import app.text.StringUtils;

/**
 * Fragment to select a user to sign/approve a document
 */
public class SelectSignersFragment extends BaseFragment implements BinderView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String TAG = "SelectSignersFragment";
    private String binderId;
    private Board binder;
    private SignDocument signatureFile;
    /**
     * When true, the presenter is made read-only, showEditDocument is used instead of
     * showDocument, and Next and setBinderRoot take their edit paths.
     */
    private boolean isEdit = false;
    private SelectedSignerAdapter adapter;
    private TextView hintView;
    private TextView emptyHintView;
    private AppCompatTextView placeholderView;
    private SwitchCompat enableSwitch;
    private MaterialButton sendButton;
    private MenuItem nextMenuItem;
    private DragableRecyclerView recyclerView;
    private DocumentContract presenter;
    private TextView errorView;
    /**
     * Signees passed in through the workflow arguments and converted to Submissions in onCreate;
     * stays null when none are given or the list is empty.
     */
    private List<Submission> preselectedSigners;

    private final ActivityResultLauncher<Intent> contactPickerLauncher;

    public SelectSignersFragment() {
        // Registered in the constructor because AndroidX requires result launchers to be
        // registered before the fragment is created; every chooser result goes to onContactPicked.
        contactPickerLauncher = registerForActivityResult(new StartIntentSenderForResultContract(), this::onContactPicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the Next action never appears.
        setHasOptionsMenu(true);
        // Workflow launches carry their own binder id key and may carry preselected signees; other
        // launches use the plain binderId key.
        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> realSignees = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (realSignees != null && !realSignees.isEmpty()) {
                preselectedSigners = new ArrayList<>(realSignees.size());
                for (BinderSigneeVO signeeVO : realSignees) {
                    Submission signee = signeeVO.toBinderSignee();
                    preselectedSigners.add(signee);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        // Read in onCreate so setupRecyclerView and onViewCreated, which run later, already know
        // which mode applies.
        isEdit = getArguments().getBoolean("e_sign_is_edit", false);
        BinderFileVO file = ParcelUtils.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (file != null) {
            signatureFile = file.toSignatureFile();
        }
        // The same Board instance goes to the presenter here and later to the adapter as its
        // session, so both work on one object that holds only the id at this point.
        binder = new Board();
        binder.setObjectId(binderId);
        presenter = new BinderPresenter();
        presenter.initialize(binder);
        if (preselectedSigners != null) {
            // Called after initialize so the presenter already holds the board when it receives
            // the preselected signers.
            presenter.showItems(preselectedSigners);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_select_signers, menu);
        nextMenuItem = menu.findItem(R.id.menu_next);
        MenuButton nextMenuBtn = new MenuButton(requireContext());
        nextMenuBtn.setText(getString(R.string.next));
        // An item with an action view does not deliver its own clicks, so the button forwards to
        // onOptionsItemSelected through onNextClicked.
        nextMenuBtn.setOnClickListener(this::onNextClicked);
        nextMenuItem.setActionView(nextMenuBtn);
        // signers loaded before the menu (an edited document's) leave Next enabled
        setNextEnabled(adapter != null && !adapter.getItems().isEmpty());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next) {
            // Signers the adapter has marked block progress: the error text is shown and nothing
            // is saved until removeSignerAt clears the last marked item.
            if (adapter != null && adapter.hasMarkedItems()) {
                errorView.setVisibility(View.VISIBLE);
            } else if (presenter != null) {
                // In edit mode with a list, the signers go straight to showFields without a save;
                // otherwise a progress indicator is shown and saveSigners decides whether a save
                // comes first.
                if (isEdit) {
                    if (adapter != null) {
                        presenter.showFields(adapter.getItems());
                    } else {
                        showProgress();
                        saveSigners();
                    }
                } else {
                    showProgress();
                    saveSigners();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_signers, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        // The host is cast to AppCompatActivity so the toolbar can act as its action bar with an
        // up arrow.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(this::onNavigationClicked);
        // The list, switch, placeholder, button and error views are set up before the presenter is
        // asked to show the document, so the views it updates already exist.
        setupRecyclerView();
        findSwitchViews();
        placeholderView = rootView.findViewById(R.id.tv_placeholder);
        sendButton = rootView.findViewById(R.id.btn_add_signer);
        sendButton.setOnClickListener(this);
        errorView = rootView.findViewById(R.id.tv_error);
        // Read-only mode is set before either show call so the presenter applies it to the
        // document it loads.
        presenter.setReadOnly(isEdit);
        if (isEdit) {
            presenter.showEditDocument(signatureFile);
        } else {
            presenter.showDocument(signatureFile);
        }
        // Attaching last means the view callbacks start only after every field above is assigned.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // The presenter is nulled after cleanup, and the null checks in the menu, switch and
            // Next handlers skip it from then on.
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Only the view is released here; the presenter lives until onDestroy, and a recreated
            // view attaches it again in onViewCreated.
            presenter.detachView();
        }
    }

    @Override
    public void setPermissionError(boolean isAdmin) {
        // The flag picks both the title and the message, so one dialog covers the admin and the
        // general case.
        String title = AppContext.getResourceString(isAdmin ? R.string.admin_error_title : R.string.error_title);
        String message = AppContext.getResourceString(isAdmin ? R.string.admin_error_message : R.string.error_message);
        new AlertDialogBuilder(requireActivity())
                .setTitle(title)
                .withMessage(message)
                .setNegativeButton(R.string.dialog_dismiss, null)
                .setPositiveButton(R.string.dialog_positive_reset, this::onResetConfirmed)
                .show();
    }

    @Override
    public void setEditable(boolean editable) {
        // Checking the switch fires onCheckedChanged when the state changes, which also updates
        // selection mode, dragging and the presenter's loading flag; onSwitchClick does not run,
        // so the edit session is not marked modified.
        updateViewVisibility(true);
        if (enableSwitch != null) {
            enableSwitch.setChecked(editable);
        }
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void setSaveResult(boolean isReset) {

    }

    @Override
    public void showItems(List<User> contacts) {
        // The adapter exists only after onViewCreated, so contacts delivered earlier are dropped
        // here.
        if (adapter != null) {
            adapter.setItems(contacts);
        }
    }

    @Override
    public void showRetry() {

    }

    @Override
    public void closeView() {
        requireActivity().finish();
    }

    @Override
    public void setBinderRoot(String rootBinderId, SignDocument signDoc) {
        // Edit mode stays in this activity: it pushes SignNextPageFragment onto the back stack
        // with the workflow and skip-order arguments forwarded unchanged.
        if (isEdit) {
            Bundle bundle = new Bundle();
            if (getArguments().containsKey("workflow_binder_id")) {
                bundle.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            }
            bundle.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            bundle.putString("mock_signature_id", getArguments().getString("mock_signature_id"));
            bundle.putString("work_flow_binder_id_for_skip_sequential_order", getArguments().getString("work_flow_binder_id_for_skip_sequential_order"));
            bundle.putString("work_flow_step_id_for_skip_sequential_order", getArguments().getString("work_flow_step_id_for_skip_sequential_order"));

            // The new root binder and document describe the copy being edited, while the edit_org
            // keys keep the original binder id and signature id.
            bundle.putString("binderId", rootBinderId);
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.copyFrom(signDoc);
            bundle.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO));
            bundle.putString("edit_org_binder_id", binderId);
            bundle.putString("edit_org_signature_id", signatureFile.getId());
            bundle.putBoolean("e_sign_is_edit", true);
            bundle.putBoolean("esign_action_reopen", getArguments().getBoolean("esign_action_reopen", false));
            SignNextPageFragment pageFragment = SignNextPageFragment.create(bundle);
            getParentFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, pageFragment, "edit_esign")
                    .addToBackStack(null)
                    .commit();
        } else {
            // Outside edit mode the next step runs in a new ESignActivity for the root binder and
            // document.
            Intent intent = ESignActivity.createIntent(requireActivity(), rootBinderId, signDoc, 3);
            startActivity(intent);
        }
    }

    @Override
    public void refreshItems() {
        requireActivity().finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter != null) {
            // The switch drives three things at once: adapter selection mode with a full rebind,
            // drag reordering, and the presenter's loading flag.
            adapter.setSelectionMode(isChecked);
            adapter.notifyDataSetChanged();
        }
        if (recyclerView != null) {
            recyclerView.setLongPressDragEnabled(isChecked);
        }
        if (presenter != null) {
            presenter.setLoading(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_signer) {
            // The chooser's result comes back through contactPickerLauncher to onContactPicked.
            contactPickerLauncher.launch(createReassignIntent());
        }
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recycler_signers);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()) {
            // Wraps the standard layout pass so a thrown exception is logged under TAG and the
            // pass returns normally.
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Layout errors from inconsistent adapter data are logged instead of crashing
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });
        // Each row gets a swipe menu built by createSwipeMenu, and its clicks go to
        // onSwipeMenuItemClick.
        recyclerView.setMenuCreator(this::createSwipeMenu);
        recyclerView.setSwipeEnable(true);
        recyclerView.setLongPressDragEnabled(true);

        adapter = new SelectedSignerAdapter();
        adapter.setSession(binder);
        // Only an edited type-one-hundred board hands its last workflow to the adapter, and only
        // when that workflow is not null.
        if (isEdit && binder.isTypeOneHundred()) {
            Workflow workflow = binder.getLastWorkflow();
            if (workflow != null) {
                adapter.setCallback(workflow);
            }
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @Override
            public void onDragStarted(RecyclerView.ViewHolder viewHolder, int pos) {
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.bg_drag_item);
                }
            }

            @Override
            public boolean isDragBlocked() {
                // Dragging is never blocked here; setLongPressDragEnabled alone turns it on and
                // off.
                return false;
            }

            @Override
            public void onItemMoved(RecyclerView parent, RecyclerView.ViewHolder source, int fromPosition, RecyclerView.ViewHolder target, int toPosition, int x, int y) {
                // Each step of a drag moves the item in the adapter at once, so the list order
                // follows the finger.
                dragFromPosition = fromPosition;
                dragToPosition = toPosition;
                adapter.moveItem(dragFromPosition, dragToPosition);
            }

            @Override
            public void onDragFinished(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                // Both positions are reset to 0 after the drop, and the background becomes color
                // 0, which is fully transparent.
                dragFromPosition = dragToPosition = 0;
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(0);
                }
                // A finished drag counts as a change to the edit session even if the row ends
                // where it started.
                EditSession.getInstance().setModified(true);
                // Every row is rebound after the drop, not only the moved ones.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        });
        recyclerView.setOnSwipedMenuItemClickListener(this::onSwipeMenuItemClick);
    }

    private void onSwipeMenuItemClick(int direction, RecyclerView.ViewHolder vh, SwipeMenu menu, int index) {
        // The swipe direction and the menu item index are passed on as removeSignerAt's two
        // arguments in that order.
        removeSignerAt(direction, index);
    }

    /**
     * Written by the drag listener during a move and reset to 0 when the drag ends.
     */
    int dragFromPosition;
    private int dragToPosition;

    private void findSwitchViews() {
        hintView = rootView.findViewById(R.id.tv_signer_hint);
        emptyHintView = rootView.findViewById(R.id.tv_signer_empty_hint);
        enableSwitch = rootView.findViewById(R.id.switch_enable);
        enableSwitch.setOnCheckedChangeListener(this);
        // Only a real click marks the session modified; changes made by setChecked reach
        // onCheckedChanged without a click.
        enableSwitch.setOnClickListener(SelectSignersFragment::onSwitchClick);
    }

    private static void onSwitchClick(View view) {
        EditSession.getInstance().setModified(true);
    }

    private boolean isSkipSequentialOrder() {
        // Returns true only for a type-one-hundred board whose arguments hold a non-empty
        // skip-order step id and whose step status reads 0; the result is sent as is_role_support.
        boolean isSequential = false;
        if (binder != null && binder.isTypeOneHundred()) {
            String stepId = getArguments().getString("work_flow_step_id_for_skip_sequential_order");
            if (!StringUtils.isEmpty(stepId)) {
                WorkflowStep tmp = new WorkflowStep();
                tmp.setObjectId(binder.getObjectId());
                tmp.setId(stepId);
                if (tmp.getStatus() == 0) {
                    isSequential = true;
                }
            }
        }
        return isSequential;
    }

    private void removeSignerAt(int index, int navPosition) {
        // Acts only when the second argument is 0 and the adapter exists; the first argument is
        // the position removed from the adapter.
        if (navPosition == 0 && adapter != null) {
            EditSession.getInstance().setModified(true);
            adapter.removeItem(index);
            if (!adapter.hasMarkedItems()) {
                // The error from onOptionsItemSelected is hidden once no marked item is left.
                errorView.setVisibility(View.GONE);
            }
            if (adapter.getItems().size() == 0) {
                // Removing the last signer brings back the placeholder and disables Next.
                updateViewVisibility(false);
            }
        }
    }

    private Intent createReassignIntent() {
        // The chooser gets a fresh Board built from the id alone, wrapped as a BinderObjectVO,
        // together with the invite type and role flags.
        Board bd = new Board(binderId);
        Intent chooserIntent = new Intent(requireActivity(), ReassignMemberActivity.class);
        Bundle params = new Bundle();
        int type = 28;
        params.putInt("invite_type", type);
        BinderObjectVO binderObjectVo = BinderObjectVO.from(bd);
        params.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVo));
        params.putBoolean("is_create_edit", true);
        params.putBoolean("is_role_support", isSkipSequentialOrder());
        params.putBoolean("is_role_enable", true);

        chooserIntent.putExtras(params);
        return chooserIntent;
    }

    /**
     * Used as the confirm action of the non-member dialog, so the contact is added only after the
     * user accepts.
     */
    private void addSignerAfterConfirm(User contactVO, DialogInterface dialog, int which) {
        adapter.addItem(contactVO);
        updateViewVisibility(true);
    }

    final void addSigner(ActivityResult activityResult, User contactVO) {
        EditSession.getInstance().setModified(true);
        // The chooser reports membership in its result data; a missing extra counts as not a
        // member.
        boolean isBinderMember = activityResult.getData().getBooleanExtra("is_board_member", false);
        boolean isTeamBinderMember = activityResult.getData().getBooleanExtra("is_team_board_member", false);

        List<User> signers = adapter.getItems();

        // A contact whose user id is already listed goes straight to the adapter
        if (signers != null) {
            for (User signer : signers) {
                if (contactVO.getUserId().equals(signer.getUserId())) {
                    adapter.addItem(contactVO);
                    updateViewVisibility(true);
                    return;
                }
            }
        }

        // Placeholder contacts are added without any check. A real contact who is not a member
        // waits for confirmation, and a member is added at once, after a team-member alert when
        // the team flag is set.
        if (!contactVO.isPlaceholder()) {
            if (!isBinderMember) {
                DialogUtils.showNonMemberConfirmDialog(requireActivity(), (dialog, which) ->
                        addSignerAfterConfirm(contactVO, dialog, which));
            } else {
                if (isTeamBinderMember) {
                    DialogUtils.showTeamMemberAlert(requireContext(), contactVO.isGuestUser());
                }
                adapter.addItem(contactVO);
                updateViewVisibility(true);
            }
        } else {
            adapter.addItem(contactVO);
            updateViewVisibility(true);
        }
    }

    private void createSwipeMenu(SwipeMenu menu) {
        // Builds the single delete action shown behind each swiped row, with fixed width, label,
        // text size and a text color from the theme attribute.
        SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
        deleteItem.setBackgroundColorRes(R.color.color_delete);
        deleteItem.setWidth(AppContext.getDimensionPixelSize(R.dimen.swipe_menu_width));
        deleteItem.setText(AppContext.getResourceString(R.string.delete));
        deleteItem.setTextSize(18);
        int color = ColorUtils.getColor(requireContext(), R.attr.deleteTextColor, 0);
        deleteItem.setTextColor(color);
        menu.addMenuItem(deleteItem);
    }

    private void onContactPicked(ActivityResult result) {
        // Cancelled results and results without data are ignored.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ContactInfo<User> contactVO = result.getData().getParcelableExtra("contact");
            User user = contactVO.getItem();
            // The description is cleared before the user enters the list.
            user.setDescription(null);
            // Only non-type-one-hundred boards verify a user without a group id; ContactCallback
            // then calls addSigner or setPermissionError. Every other pick is added directly.
            if (!binder.isTypeOneHundred() && StringUtils.isEmpty(user.getGroupId())) {
                BinderActionUtil.verifyUser(requireActivity(), user, new ContactCallback(this, result, user));
            } else {
                addSigner(result, user);
            }
        }
    }

    private void onNextClicked(View view) {
        // Gives the action view the same behavior as selecting the menu item.
        onOptionsItemSelected(nextMenuItem);
    }

    private void onNavigationClicked(View view) {
        // Up navigation asks for confirmation before leaving instead of finishing at once.
        showConfirmDialog();
    }

    private void setNextEnabled(Boolean enabled) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled");
        // The action view is set in onCreateOptionsMenu, so this call expects that method to have
        // run.
        if (nextMenuItem.getActionView() != null) {
            nextMenuItem.getActionView().setEnabled(enabled);
        }
    }

    private void saveSigners() {
        // With the switch off, confirmSave(false) runs first and showFields follows only on
        // success; with it on, the signers go straight to showFields.
        if (!enableSwitch.isChecked()) {
            presenter.confirmSave(false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    presenter.showFields(adapter.getItems());
                }

                @Override
                public void onError2(int code, String message) {
                    // On failure the progress is hidden and the permission dialog appears, in its
                    // admin variant for code 3000.
                    hideProgress();
                    setPermissionError(code == 3000);
                }
            });
        } else {
            presenter.showFields(adapter.getItems());
        }
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        // The permission dialog's reset button hands control to the presenter's finish.
        presenter.finish();
    }

    private void onSubmitConfirmed(DialogInterface dialog, int which) {
        if (isEdit) {
            // Confirming exit clears the edit state when editing and reloads everything otherwise.
            presenter.showEmptyState();
        } else {
            presenter.reloadAll();
        }
    }

    private void updateViewVisibility(boolean show) {
        // The boolean is true when signers exist: it hides the placeholder, shows the hints and
        // switch, and enables Next; false reverses each of these.
        if (placeholderView != null) {
            placeholderView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (hintView != null) {
            hintView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (emptyHintView != null) {
            emptyHintView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (enableSwitch != null) {
            enableSwitch.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        // Before the menu exists this is skipped, and onCreateOptionsMenu later sets Next from the
        // adapter's items.
        if (nextMenuItem != null) {
            setNextEnabled(show);
        }
    }

    private void showConfirmDialog() {
        // Exit confirmation dialog; only the exit button runs onSubmitConfirmed, while cancel just
        // dismisses it.
        new AlertDialogBuilder(requireActivity())
                .title(R.string.confirm_exit_title)
                .setMessageRes(R.string.confirm_exit_message)
                .setPositiveButton(R.string.exit, this::onSubmitConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static SelectSignersFragment newInstance(Bundle bundle) {
        Bundle args = new Bundle();
        // The caller's bundle is copied into a new Bundle, so the fragment's arguments are
        // separate from the bundle passed in.
        args.putAll(bundle);
        SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
