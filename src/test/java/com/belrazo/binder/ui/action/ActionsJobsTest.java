package com.belrazo.binder.ui.action;

import testing.Captured;
import testing.Session;
import static testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.binder.presenter.BinderFragment;
import app.contact.ContactInfo;
import app.interactor.BinderTodoListInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.TodoProfileInteractor;
import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.Workflow;
import app.model2.WorkflowStep;
import app.model2.UserBinder;
import app.res.R;
import app.todo.AddTodoPresenter;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.mitalio.MitaLioActivity;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * The actions part, driven through its screens as a binder opens them: a new action (to-do,
 * approval, file request) from the binder's add menu (NewActionActivity with the menu's type), and
 * the binder's Actions tab; the SDK stand-in of stubs/ holds what they make.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobsTest {

    private static UserBinder signInWithBinder() {
        Session.signIn("alice@example.com", "alice-pass");
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        return binder.value;
    }

    /** The new-action screen of the type, for the binder, with the title typed in. */
    private static FragmentActivity newAction(UserBinder binder, int type, String title) {
        FragmentActivity activity = Robolectric.buildActivity(NewActionActivity.class,
                NewActionActivity.Companion.createTypedIntent(RuntimeEnvironment.getApplication(), binder.getBoardId(), type)).setup().get();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container);
        ((TextView) details.requireView().findViewById(R.id.et_action_title)).setText(title);
        return activity;
    }

    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** A tap on an item of the screen's options menu. */
    private static void menu(FragmentActivity activity, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    /** The member picker that the screen started answers with the binder's member. */
    private static void pick(FragmentActivity activity, BoardCollaborator member) {
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        answer.putExtra("contact", new ContactInfo<>(member));
        answer.putExtra("is_board_member", true);
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    /** The row of the list, bound as the list binds it, that shows the text; null if none does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View rowShowing(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holderAt(list, i);
            ArrayList<View> found = new ArrayList<>();
            holder.itemView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The row's holder at the position, bound as the list binds it; a shared header that the list shows is its own. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        try {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            return holder;
        } catch (IllegalStateException shownAlready) {
            return list.findViewHolderForAdapterPosition(position);
        }
    }

    /** The row, once a list that its screen fills from a background thread shows it (waits a while). */
    private static View rowShownSoon(RecyclerView list, String text) {
        for (int tries = 0; tries < 1000; tries++) {
            ShadowLooper.idleMainLooper();
            View row = list.getAdapter() == null ? null : rowShowing(list, text);
            if (row != null) {
                return row;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The binder's chat, opened as the app opens it, on its Actions tab. */
    private static Fragment actionsTab(UserBinder binder) {
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        BinderFragment binderPage = (BinderFragment) activity.getSupportFragmentManager().getFragments().get(0);
        binderPage.showActionsTab();
        ShadowLooper.idleMainLooper();
        return actionsPageOf(binderPage);
    }

    /** The Actions tab's page of the binder's page, once the tab is shown. */
    private static Fragment actionsPageOf(Fragment binderPage) {
        Fragment actions = null;
        for (Fragment f : binderPage.getChildFragmentManager().getFragments()) {
            if (f instanceof ActionsFragment) {
                actions = f;
            }
        }
        assertNotNull(actions);
        return actions;
    }

    /** The page of the to-do, opened from its row in the binder's Actions tab. */
    private static FragmentActivity todoPage(UserBinder binder, String title) {
        Fragment actions = actionsTab(binder);
        rowShowing((RecyclerView) actions.requireView().findViewById(R.id.recyclerview_actions), title).performClick();
        FragmentActivity todoPage = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(actions.requireActivity()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return todoPage;
    }

    /** The one transaction of the binder. */
    private static Transaction onlyTransaction(UserBinder binder) {
        List<String> ids = new Board(binder.getBoardId()).getStringListProperty("transactions");
        assertEquals(1, ids.size());
        return Transaction.create(binder.getBoardId(), ids.get(0));
    }

    @Test
    public void newTodoIsAssignedAndCopiedIntoTheBinder() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        FragmentActivity activity = newAction(binder, 200, "Fix the gate");
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container);
        ((TextView) details.requireView().findViewById(R.id.et_action_description)).setText("the latch is loose");
        BoardCollaborator alice = board.getUsers(true).get(0);
        assignAndSend(activity, alice);

        List<Todo> listed = todosOf(board);
        assertEquals(1, listed.size());
        assertEquals("Fix the gate", listed.get(0).getName());
        assertEquals("the latch is loose", listed.get(0).getNote());
        assertEquals(alice.getUserId(), listed.get(0).getAssignee().getUserId());
    }

    /** The binder's to-dos, as its to-do list reads them. */
    private static List<Todo> todosOf(Board board) {
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(board, null);
        Captured<List<Todo>> listed = new Captured<>();
        todos.retrieveAllTodoList(listed);
        return listed.value;
    }

    @Test
    public void todoListedInTheActionsTabOpensItsPage() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Call the bank");

        FragmentActivity todoPage = todoPage(binder, "Call the bank");
        assertTrue(String.valueOf(top(todoPage)), top(todoPage) instanceof app.datepicker.TodoDetailsFragment);
    }

    @Test
    public void newApprovalIsSentToTheBinder() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Sign off the budget");

        Transaction approval = onlyTransaction(binder);
        assertEquals("Sign off the budget", approval.getTitle());
        assertEquals(1, approval.getSteps().size());
    }

    /** A new approval of the binder's first member, made and sent on the new-approval screen. */
    private static void sendApproval(UserBinder binder, String title) {
        approveAndSend(newAction(binder, 10, title), new Board(binder.getBoardId()).getUsers(true).get(0));
    }

    /** Next, the member as the one approver, Next, and Send from the preview. */
    private static void approveAndSend(FragmentActivity activity, BoardCollaborator member) {
        nextAndPickForTheFirstSlot(activity, member);
        menu(activity, 831);
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof ActionPreviewFragment);
        tapShown(activity, R.id.item_send);
        assertTrue(activity.isFinishing());
    }

    /** Next, and the member picked for the first slot of the slots page (the one approver, invitee ...): its button opens the member picker. */
    private static void nextAndPickForTheFirstSlot(FragmentActivity activity, BoardCollaborator member) {
        tapShown(activity, R.id.menu_next);
        RecyclerView slots = top(activity).requireView().findViewById(R.id.M);
        layOut(slots);
        View slot = slots.getChildAt(0);
        View reassign = slot.findViewById(R.id.c4);
        (reassign.getVisibility() == View.VISIBLE ? reassign : slot.findViewById(R.id.Ek)).performClick();
        pick(activity, member);
    }

    @Test
    public void newFileRequestIsSentToTheBinder() {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = newAction(binder, 30, "Upload the receipts");
        assignAndSend(activity, new Board(binder.getBoardId()).getUsers(true).get(0));

        assertEquals("Upload the receipts", onlyTransaction(binder).getTitle());
    }

    @Test
    public void todoIsCompletedOnItsPage() {
        Board board = completedTodo("Pay the rent");
        assertTrue(todosOf(board).get(0).isCompleted());
    }

    @Test
    public void completedTodoIsReopenedWithADueDateAndAReminder() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        Todo created = addTodo(board, "Renew the lease");
        FragmentActivity page = todoPage(binder, "Renew the lease");
        TodoProfileInteractor todo = new TodoProfileInteractor();
        todo.openBoard(created, null);
        todo.setMuted(true, new Captured<>());
        ShadowLooper.idleMainLooper();

        FragmentActivity editor = reopened(page);
        View details = editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView();
        assertEquals("Renew the lease", ((TextView) details.findViewById(R.id.et_action_title)).getText().toString());

        // due in three days
        Calendar dueDay = Calendar.getInstance();
        dueDay.add(Calendar.DAY_OF_MONTH, 3);
        details.findViewById(R.id.et_action_due_date).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog duePicker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        duePicker.getDatePicker().updateDate(dueDay.get(Calendar.YEAR), dueDay.get(Calendar.MONTH), dueDay.get(Calendar.DAY_OF_MONTH));
        duePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // a reminder the day before at 10:30, from the additional options
        Calendar remindAt = (Calendar) dueDay.clone();
        remindAt.add(Calendar.DAY_OF_MONTH, -1);
        remindAt.set(Calendar.HOUR_OF_DAY, 10);
        remindAt.set(Calendar.MINUTE, 30);
        details.findViewById(R.id.additional_options).performClick();
        ShadowLooper.idleMainLooper();
        top(editor).requireView().findViewById(R.id.et_remind_me).performClick();
        ShadowLooper.idleMainLooper();
        pickReminder(editor.getSupportFragmentManager(), remindAt);
        editor.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();

        menu(editor, R.id.menu_next);
        menu(editor, 832);
        menu(editor, R.id.item_send);
        assertTrue(editor.isFinishing());

        Todo reopened = todosOf(board).get(0);
        assertFalse(reopened.isCompleted());
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(reopened.getDueDate());
        assertEquals(dueDay.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(remindAt.getTimeInMillis() / 60000, reopened.getReminderTime() / 60000);
    }

    /** The to-do page's Reopen item, once confirmed: the to-do's editor that it opens. */
    private static FragmentActivity reopened(FragmentActivity page) {
        menu(page, 1029);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        FragmentActivity editor = Robolectric.buildActivity(NewActionActivity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void fileOfACompletedTodoIsRemovedFromItsEditorOnceReopened() throws Exception {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        addTodo(board, "Renew the lease");
        FragmentActivity page = todoPage(binder, "Renew the lease");
        attachDocument(page, "Lease.txt");
        for (int i = 0; i < 100 && todosOf(board).get(0).getAttachments().isEmpty(); i++) {
            rest();
        }
        complete(page);
        FragmentActivity editor = reopened(page);

        // the editor lists the to-do's file; its remove button takes it off the list and opens nothing
        RecyclerView files = editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container)
                .requireView().findViewById(R.id.rv_attachments);
        View remove = rowShownSoon(files, "Lease.txt").findViewById(R.id.action_file_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(editor).getNextStartedActivity());
        assertNull(rowShowing(files, "Lease.txt"));
    }

    /** The reminder's date picker, then its time picker (shown in the manager), answered with the calendar's day and time. */
    private static void pickReminder(androidx.fragment.app.FragmentManager manager, Calendar at) {
        DatePickerDialog datePicker = (DatePickerDialog) manager.findFragmentByTag("REMIND_DATE_PICKER");
        datePicker.getOnDateSetListener().onDateSet(datePicker, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        datePicker.dismiss();
        ShadowLooper.idleMainLooper();
        TimePickerDialog timePicker = (TimePickerDialog) manager.findFragmentByTag("REMIND_TIME_PICKER_DLG");
        timePicker.getOnTimeSetListener().onTimeSet(timePicker, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0);
        timePicker.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void actionsOverviewListsTheTodoUntilFilteredToApprovals() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        addTodo(board, "Book the venue");
        String longTitle = "Haul the three dinghies above the spring tide line before the winter gales";
        addTodo(board, longTitle);

        FragmentActivity overview = overviewFromTheHome();
        RecyclerView list = actionsList(overview);
        assertNotNull(rowShownSoon(list, "Book the venue"));
        // a long title is cut short and leaves the type label in view, as a short one does
        rowShownSoon(list, longTitle);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.name_text), label = row.findViewById(R.id.detail_text);
            if (label != null) {
                rows++;
                assertEquals(View.VISIBLE, label.getVisibility());
                assertEquals("To-Do", label.getText().toString());
                assertTrue(label.getWidth() > 0 && label.getRight() <= ((View) label.getParent()).getWidth());
                assertEquals(name.getText().toString(), longTitle.equals(name.getText().toString()), name.getLayout().getEllipsisCount(0) > 0);
            }
        }
        assertEquals(2, rows);
        assertNoOverflow(overview.findViewById(R.id.tb_actions_overview));

        // the Filters button opens the filter page; approvals only
        Shadows.shadowOf(overview).getOptionsMenu().findItem(R.id.menu_filter).getActionView()
                .findViewById(R.id.btn_filter).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = Shadows.shadowOf(overview).getNextStartedActivityForResult().intent;
        FragmentActivity filters = Robolectric.buildActivity(MXStackActivity.class, picker).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(top(filters)), top(filters) instanceof app.action.ActionsFilterFragment);
        // the page's toolbar holds Clear all alone, and its Apply has its word
        testing.Screens.assertNoEmptyButton(filters.findViewById(R.id.action_filter_toolbar));
        assertNoOverflow(filters.findViewById(R.id.action_filter_toolbar));
        assertEquals(filters.getString(R.string.filter_apply), ((TextView) filters.findViewById(R.id.actions_filter_apply)).getText().toString());
        // the types read as type names under a worded heading
        assertEquals("Action type", ((TextView) filters.findViewById(R.id.filter_type_title)).getText().toString());
        assertNotNull(find(filters.findViewById(R.id.item_file_request), TextView.class, "File request"));
        assertNotNull(find(filters.findViewById(R.id.item_form_request), TextView.class, "Form"));
        testing.Screens.assertNoAlertLeft();
        top(filters).requireView().findViewById(R.id.item_approval).performClick();
        top(filters).requireView().findViewById(R.id.actions_filter_apply).performClick();
        assertTrue(filters.isFinishing());
        Shadows.shadowOf(overview).receiveResult(picker, Shadows.shadowOf(filters).getResultCode(), Shadows.shadowOf(filters).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertNull(rowShowing(list, "Book the venue"));
    }

    /** The toolbar shows its menu's items as its buttons, with no overflow (⋮) button. */
    private static void assertNoOverflow(View toolbar) {
        androidx.appcompat.widget.ActionMenuView items = find(toolbar, androidx.appcompat.widget.ActionMenuView.class, null);
        for (int i = 0; items != null && i < items.getChildCount(); i++) {
            assertFalse(((androidx.appcompat.widget.ActionMenuView.LayoutParams) items.getChildAt(i).getLayoutParams()).isOverflowButton);
        }
    }

    /** The next screen that the activity started, set up. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextScreen(from, type).get();
    }

    /** As next, with the screen's controller, which can recreate it as a rotation does. */
    private static <T extends Activity> org.robolectric.android.controller.ActivityController<T> nextScreen(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** A tap on the button that an options menu item shows. */
    private static void tapMenuButton(android.view.Menu menu, int itemId) {
        menu.findItem(itemId).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Carol's org (Open Org) has its flow template library on: the home's new button opens it; its
     * Tenant move-in, with Carol as its Tenant, named Flat 4 move-in and previewed.
     */
    private static com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity previewOfTenantMoveIn() {
        com.belrazo.binder.ui.mitalio.UseFlowTemplateActivity use = usePageOfTenantMoveIn();
        tapMenuButton(((com.google.android.material.appbar.MaterialToolbar) use.findViewById(R.id.toolbar)).getMenu(), 1001);
        com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity create =
                next(use, com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity.class);

        // the Tenant role goes to Carol
        RecyclerView roles = top(create).requireView().findViewById(R.id.rv_roles);
        rowShowing(roles, "Tenant").findViewById(R.id.layout_select).performClick();
        Intent picker = Shadows.shadowOf(create).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        answer.putExtra("arg_contact_info", new ContactInfo<>(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        answer.putExtra("role_name", "Tenant");
        Shadows.shadowOf(create).receiveResult(picker, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        tapMenuButton(Shadows.shadowOf(create).getOptionsMenu(), 1000);

        // named and previewed
        ((TextView) top(create).requireView().findViewById(R.id.et_flow_name)).setText("Flat 4 move-in");
        tapMenuButton(Shadows.shadowOf(create).getOptionsMenu(), 1002);
        return create;
    }

    /** Carol's home's new button opens the library, whose Tenant move-in opens its Use page. */
    private static com.belrazo.binder.ui.mitalio.UseFlowTemplateActivity usePageOfTenantMoveIn() {
        Session.signIn("carol@open.example.com", "carol-pass");
        testing.Screens.home().findViewById(R.id.fab).performClick();
        FragmentActivity library = started(MitaLioActivity.class);
        RecyclerView templates = top(library).requireView().findViewById(R.id.rv_templates);
        rowShowing(templates, "Tenant move-in").performClick();
        return next(library, com.belrazo.binder.ui.mitalio.UseFlowTemplateActivity.class);
    }

    @Test
    public void templatesStepLongPressedOnItsUsePageOffersNoEdit() {
        com.belrazo.binder.ui.mitalio.UseFlowTemplateActivity use = usePageOfTenantMoveIn();
        android.widget.ListView steps = (android.widget.ListView) top(use).requireView();
        assertEquals("Hand over the keys", steps.getItemAtPosition(1));
        steps.getOnItemLongClickListener().onItemLongClick(steps, null, 1, 1);
        ShadowLooper.idleMainLooper();
        testing.Screens.assertNoDialogShowing();
    }

    @Test
    public void stepOnANewFlowsWorkflowTabLongPressedOffersNoEdit() {
        com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity create = previewOfTenantMoveIn();
        ((TabLayout) create.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Fragment workflowTab = null;
        for (Fragment page : top(create).getChildFragmentManager().getFragments()) {
            workflowTab = page instanceof app.mitalio.WorkflowTab ? page : workflowTab;
        }
        android.widget.ListView steps = (android.widget.ListView) workflowTab.requireView();
        assertEquals("Hand over the keys", steps.getItemAtPosition(1));
        steps.getOnItemLongClickListener().onItemLongClick(steps, null, 1, 1);
        ShadowLooper.idleMainLooper();
        testing.Screens.assertNoDialogShowing();
    }

    @Test
    public void newTodosEditorLeftWithBackLeavesNoBinderOnTheHome() {
        signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        editor.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // the timeline's search bar, and Plans alone
        assertEquals(2, ((RecyclerView) testing.Screens.home().findViewById(R.id.timeline_list)).getAdapter().getItemCount());
    }

    @Test
    public void flowPreviewNamesItsCreator() {
        com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity create = previewOfTenantMoveIn();
        assertEquals("Created by Carol Clark", String.valueOf(((TextView) create.findViewById(R.id.project_header_subtitle)).getText()));
    }

    @Test
    public void templatePageAndFlowPreviewHaveNoSpinnerLeftOverThemOnceLoaded() {
        com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity create = previewOfTenantMoveIn();
        testing.Screens.assertNoDialogShowing();
        // the Preview / Workflow tabs over the page, which fills the screen under them
        View tabs = create.findViewById(R.id.tab_layout);
        View page = create.findViewById(R.id.vp_pager);
        assertTrue(page.getTop() > 0 && tabs.getBottom() <= page.getTop());
        assertEquals(((View) page.getParent()).getHeight(), page.getBottom());
    }

    @Test
    public void flowIsMadeFromATemplateWithItsSteps() {
        com.belrazo.binder.ui.mitalio.CreateFlowConversationActivity create = previewOfTenantMoveIn();
        tapMenuButton(Shadows.shadowOf(create).getOptionsMenu(), 1001);
        assertTrue(create.isFinishing());

        Board flow = new Board(ShadowToast.getTextOfLatestToast());
        assertEquals("Flat 4 move-in", flow.getName());
        Workflow workflow = flow.getLastWorkflow();
        List<String> steps = new ArrayList<>();
        for (WorkflowStep step : workflow.getSteps()) {
            steps.add(step.getName());
        }
        assertEquals(java.util.Arrays.asList("Sign the lease", "Hand over the keys"), steps);
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), workflow.getRoleValues().get("Tenant"));
    }


    @Test
    public void fileOfTheOrgsContentLibraryIsPickedFromTheFilesTabsAddSheet() {
        UserBinder binder = signInWithBinder();
        FragmentActivity library = contentLibraries(binder);
        RecyclerView libraries = top(library).requireView().findViewById(R.id.recyclerView);
        rowShownSoon(libraries, "Example Library").performClick();
        ShadowLooper.idleMainLooper();

        FragmentActivity files = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(library).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView fileList = top(files).requireView().findViewById(R.id.recyclerView);
        rowShownSoon(fileList, "Price list.pdf").performClick();
        ShadowLooper.idleMainLooper();

        // the picked file opens view-only in the page viewer, with the binder to add it to
        Intent viewer = Shadows.shadowOf(files).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.pageview.PagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(binder.getBoardId(), viewer.getStringExtra("folderClipId"));
        assertTrue(viewer.getBooleanExtra("extra_is_view_only", false));
    }

    @Test
    public void contentLibraryRemovedWhileListedSaysSoOnceOpened() {
        FragmentActivity library = contentLibraries(signInWithBinder());
        View row = rowShownSoon((RecyclerView) top(library).requireView().findViewById(R.id.recyclerView), "Example Library");

        // the library is removed while its row is listed; its row then opens a screen that says it can't be shown
        Captured<List<Board>> libraries = new Captured<>();
        new UserBindersInteractorImpl().retrieveContentLibraryBinders(null, null, false, false, libraries);
        protocol.Request remove = new protocol.Request("DELETE_BOARD");
        remove.setObjectId(libraries.value.get(0).getBoardId());
        assertEquals(protocol.ApiResponse.ResponseStatus.SUCCESS, app.workflow.ServiceLocator.getSdkClient().sendRequest(remove, null).getStatus());
        row.performClick();
        ShadowLooper.idleMainLooper();
        FragmentActivity files = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(library).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();

        android.app.Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(find(error.getWindow().getDecorView(), TextView.class, files.getString(R.string.alert_message)));
    }

    /** The org's content libraries, as the Add sheet of the binder's files tab opens them. */
    private static FragmentActivity contentLibraries(UserBinder binder) {
        FragmentActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        Fragment binderPage = chat.getSupportFragmentManager().getFragments().get(0);
        ((TabLayout) binderPage.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        find(chat.findViewById(R.id.fragment_container), android.widget.Button.class, chat.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, chat.getString(R.string.import_content_library)).performClick();
        ShadowLooper.idleMainLooper();
        FragmentActivity library = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return library;
    }

    /** Add file, Files on the upload screen: the device's document picker answers with Receipts.txt, saved as it is. */
    private static void addReceipts(MXStackActivity upload) throws Exception {
        Fragment uploadFiles = top(upload);
        uploadFiles.requireView().findViewById(R.id.tv_add_file).performClick();
        find(uploadFiles.requireView(), TextView.class, upload.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        java.io.File doc = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Receipts.txt");
        java.nio.file.Files.write(doc.toPath(), "Taxi 12.50".getBytes());
        Intent picker = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The due date picked on the details page, days from today; the picked day. */
    private static Calendar pickDueDate(FragmentActivity activity, int days) {
        Calendar dueDay = Calendar.getInstance();
        dueDay.add(Calendar.DAY_OF_MONTH, days);
        activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView()
                .findViewById(R.id.et_action_due_date).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(dueDay.get(Calendar.YEAR), dueDay.get(Calendar.MONTH), dueDay.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dueDay;
    }

    /** Next, the member as the one assignee, Next, and Send from the preview. */
    private static void assignAndSend(FragmentActivity activity, BoardCollaborator member) {
        tapShown(activity, R.id.menu_next);
        Fragment assignees = top(activity);
        assertTrue(String.valueOf(assignees), assignees instanceof ActionMultipleAssigneesFragment);
        assignees.requireView().findViewById(R.id.multiple_assignees_add).performClick();
        pick(activity, member);
        menu(activity, 832);
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof ActionPreviewFragment);
        tapShown(activity, R.id.item_send);
        assertTrue(activity.isFinishing());
    }

    private static void assertSameDay(Calendar expected, long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        assertEquals(expected.get(Calendar.YEAR), day.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void newAcknowledgementWithADueDateIsSentToTheBinder() {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = newAction(binder, 20, "Read the policy");
        Calendar dueDay = pickDueDate(activity, 5);
        BoardCollaborator alice = new Board(binder.getBoardId()).getUsers(true).get(0);
        assignAndSend(activity, alice);

        Transaction ack = onlyTransaction(binder);
        assertEquals("Read the policy", ack.getTitle());
        assertEquals(20, ack.getTransactionType());
        assertSameDay(dueDay, ack.getDueDate());
        assertEquals(alice.getUserId(), ack.getSteps().get(0).getAssignee().getUserId());
    }

    @Test
    public void newFormRequestWithADueDateIsSentToTheBinder() {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = newAction(binder, 50, "Fill in the intake form");
        Calendar dueDay = pickDueDate(activity, 9);
        BoardCollaborator alice = new Board(binder.getBoardId()).getUsers(true).get(0);
        assignAndSend(activity, alice);

        Transaction form = onlyTransaction(binder);
        assertEquals("Fill in the intake form", form.getTitle());
        assertEquals(50, form.getTransactionType());
        assertSameDay(dueDay, form.getDueDate());
        assertEquals(alice.getUserId(), form.getSteps().get(0).getAssignee().getUserId());
    }

    @Test
    public void acknowledgementDueTomorrowReadsTomorrowInTheChat() {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = newAction(binder, 20, "Read the policy");
        pickDueDate(activity, 1);
        assignAndSend(activity, new Board(binder.getBoardId()).getUsers(true).get(0));

        String due = String.valueOf(((TextView) chatRow("Read the policy").findViewById(R.id.extra_text)).getText());
        assertTrue(due, due.startsWith(activity.getString(R.string.dueDateFormat, activity.getString(R.string.tomorrow))));
    }

    @Test
    public void pendingApprovalIsListedInTheUsersTransactionsAndOpensItsPage() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the invoice");
        MXStackActivity page = transactionPage("Approve the invoice");
        assertTrue(String.valueOf(top(page)), top(page) instanceof app.binder.transaction.TransactionPagerFragment);
        assertEquals("Approve the invoice", String.valueOf(((androidx.appcompat.widget.Toolbar) top(page).requireView().findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void transactionPagerShowsANewerApprovalOnItsOwnPageOnceBack() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the invoice");
        org.robolectric.android.controller.ActivityController<MXStackActivity> page = transactionPageScreen("Approve the invoice");
        // she leaves the page, sends another approval and comes back: it reloads, the newer one first
        page.pause();
        invite(binder, "bob@example.com");
        approveAndSend(newAction(binder, 10, "Approve the lease"), member(binder, "bob@example.com"));
        page.resume();
        ShadowLooper.idleMainLooper();
        androidx.viewpager.widget.ViewPager pager = top(page.get()).requireView().findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Approve the lease", String.valueOf(((androidx.appcompat.widget.Toolbar) top(page.get()).requireView().findViewById(R.id.toolbar)).getTitle()));
        layOut(top(page.get()).requireView());
        ShadowLooper.idleMainLooper();
        // its page is the lease's, assigned to bob, not the invoice's page kept from before
        assertNotNull(find(shownPage(top(page.get())), TextView.class, "Bob Brown"));
    }

    /** The page of the transaction, opened from its row in the user's transactions (the dashboard's transactions row). */
    private static MXStackActivity transactionPage(String title) {
        return transactionPageScreen(title).get();
    }

    /** As transactionPage, with the page's controller. */
    private static org.robolectric.android.controller.ActivityController<MXStackActivity> transactionPageScreen(String title) {
        FragmentActivity dashboard = Robolectric.buildActivity(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View row = dashboard.findViewById(R.id.attachment);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        com.belrazo.mepsdk.transaction.TransactionListActivity list =
                next(dashboard, com.belrazo.mepsdk.transaction.TransactionListActivity.class);

        View listed = rowShowing((RecyclerView) list.findViewById(R.id.transaction_list), title);
        assertNotNull(listed);
        listed.performClick();
        return nextScreen(list, MXStackActivity.class);
    }

    /** The header of the transaction's page (its steps, status and step buttons), laid out; the page may be in a pager. */
    private static View headerOf(MXStackActivity page) {
        layOut(top(page).requireView());
        ShadowLooper.idleMainLooper();
        Fragment details = top(page) instanceof app.chat2.FlowDetailFragment ? top(page) : top(page).getChildFragmentManager().getFragments().get(0);
        return ((app.chat2.FlowDetailFragment) details).transactionAdapter.itemView;
    }

    @Test
    public void pendingApprovalIsApprovedOnItsPage() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the lease");
        MXStackActivity page = transactionPage("Approve the lease");
        View header = headerOf(page);

        find(header, android.widget.Button.class, "Approve").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, onlyTransaction(binder).getSteps().get(0).getStepStatus());
        assertEquals(page.getString(R.string.status_completed), String.valueOf(((TextView) header.findViewById(R.id.tv_transaction_status)).getText()));
    }

    @Test
    public void fileAttachedToAnApprovalFromItsPageIsShownOnIt() throws Exception {
        sendApproval(signInWithBinder(), "Approve the lease");
        rowShowing(actionRows(actionsTabFromHome("Plans")), "Approve the lease").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        View header = headerOf(page);

        attachDocument(page, "Lease.txt");
        ViewGroup attached = header.findViewById(R.id.attachment_list);
        for (int i = 0; i < 100 && attached.getChildCount() == 0; i++) {
            rest();
        }
        assertNotNull(find(attached, TextView.class, "Lease.txt"));
    }

    /** The page's attach control opens the device's document picker, which answers with one document of the name. */
    private static void attachDocument(FragmentActivity page, String name) throws Exception {
        page.findViewById(R.id.button_icon_plus).performClick();
        ShadowLooper.idleMainLooper();
        java.io.File doc = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(doc.toPath(), "lease".getBytes());
        Intent picker = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        while (Shadows.shadowOf(page).getNextStartedActivity() != null) {
            // the document picker, started before
        }
    }

    /** A flow binder, made from the org's "Client onboarding" template as the create-flow screens make it. */
    private static UserBinder flowFromTemplate(String name) {
        Session.signIn("alice@example.com", "alice-pass");
        Captured<List<UserBinder>> templates = new Captured<>();
        new app.interactor.WorkflowLibraryInteractorImpl().retrieveFolderTemplates(null, templates);
        ShadowLooper.idleMainLooper();
        String templateId = null;
        for (UserBinder template : templates.value) {
            if ("Client onboarding".equals(template.getName())) {
                templateId = template.getBoardId();
            }
        }
        Captured<String> flowId = new Captured<>();
        new app.interactor.WorkflowLibraryInteractorImpl().useTemplate(new app.interactor.CreateFlowData(templateId, name, "",
                java.util.Collections.emptyMap(), java.util.Collections.emptyMap(), null, null, false, null, null, null, 0L, true, true, false, null, 0L), flowId);
        ShadowLooper.idleMainLooper();
        Captured<UserBinder> flow = new Captured<>();
        new UserBindersInteractorImpl().queryUserBinders(flowId.value, flow);
        return flow.value;
    }

    @Test
    public void milestoneIsAddedToTheFlowFromItsStepEditor() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        com.belrazo.mepsdk.chat.AddNewStepActivity addStep = addStepAfterTheFirst(5);
        FragmentActivity editor = next(addStep, MXStackActivity.class);
        assertTrue(String.valueOf(top(editor)), top(editor) instanceof app.milestone.WorkflowStepEditFragment);
        ((TextView) top(editor).requireView().findViewById(R.id.et_title)).setText("Kick-off done");
        ((TextView) top(editor).requireView().findViewById(R.id.et_description)).setText("the client is on board");
        tapMenuButton(Shadows.shadowOf(editor).getOptionsMenu(), R.id.menu_save);
        assertTrue(editor.isFinishing());
        assertTrue(addStep.isFinishing());

        Workflow flow = new Board(binder.getBoardId()).getLastWorkflow();
        assertEquals(1, flow.getMilestones().size());
        app.model2.WorkflowMilestone milestone = flow.getMilestones().get(0);
        assertEquals("Kick-off done", milestone.getName());
        assertEquals("the client is on board", milestone.getDescription());
    }

    /**
     * The flow's steps, opened from the workspace's edit menu (the flow "Acme onboarding"), where the
     * kind of step at this place of the chooser is picked to go after the first step.
     */
    private static com.belrazo.mepsdk.chat.AddNewStepActivity addStepAfterTheFirst(int kind) {
        FragmentActivity project = projectFromTimeline("Acme onboarding");
        menu(project, R.id.menu_edit);
        com.belrazo.mepsdk.chat.AddNewStepActivity addStep = next(project, com.belrazo.mepsdk.chat.AddNewStepActivity.class);
        android.widget.ListView steps = (android.widget.ListView) top(addStep).requireView();
        assertEquals(2, steps.getCount());
        steps.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kind, kind);
        ShadowLooper.idleMainLooper();
        return addStep;
    }

    @Test
    public void approvalStepAddedToTheFlowGetsACustomDueDate() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        com.belrazo.mepsdk.chat.AddNewStepActivity addStep = addStepAfterTheFirst(1);
        FragmentActivity editor = customDueDateOfANewApprovalStep(addStep).get();
        dueInTwoWeeks(editor);
        approveAndSend(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
        ShadowLooper.idleMainLooper();

        // the flow's new step, listed after the first, is the approval, due 2 weeks after it starts
        android.widget.ListView listed = (android.widget.ListView) top(addStep).requireView();
        assertEquals(3, listed.getCount());
        assertEquals("Check the papers", listed.getItemAtPosition(1));
        List<WorkflowStep> steps = new Board(binder.getBoardId()).getLastWorkflow().getSteps();
        WorkflowStep added = steps.get(2);
        assertEquals("Check the papers", added.getName());
        assertEquals(14 * 86400000L, ((Transaction) added.getBaseObject()).getDueDate());
    }

    @Test
    public void additionalOptionsOfANewApprovalStepOpenAndTheStepIsSentAfter() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        FragmentActivity editor = newApprovalStep(addStepAfterTheFirst(1)).get();
        View details = editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView();
        details.findViewById(R.id.additional_options).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top(editor).requireView().findViewById(R.id.cl_skip_sequential).isShown());
        editor.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        approveAndSend(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
    }

    @Test
    public void customDueDateOfAnApprovalStepIsSetOnceItsEditorIsRecreated() {
        flowFromTemplate("Acme onboarding");
        org.robolectric.android.controller.ActivityController<NewActionActivity> editor = customDueDateOfANewApprovalStep(addStepAfterTheFirst(1));
        editor.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(top(editor.get())), top(editor.get()) instanceof CustomDueDateFragment);
        dueInTwoWeeks(editor.get());
    }

    /**
     * The approval step's templates, in the content library, whose New button opens the new approval, titled
     * Check the papers; its due date's last choice is a custom one, which opens the custom due date page: its editor.
     */
    private static org.robolectric.android.controller.ActivityController<NewActionActivity> customDueDateOfANewApprovalStep(com.belrazo.mepsdk.chat.AddNewStepActivity addStep) {
        org.robolectric.android.controller.ActivityController<NewActionActivity> editor = newApprovalStep(addStep);
        View details = editor.get().getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView();
        details.findViewById(R.id.et_action_due_date).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, choices.getCount() - 1, choices.getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(top(editor.get())), top(editor.get()) instanceof CustomDueDateFragment);
        return editor;
    }

    /** The approval step's templates, in the content library, whose New button opens the new approval, titled Check the papers: its editor. */
    private static org.robolectric.android.controller.ActivityController<NewActionActivity> newApprovalStep(com.belrazo.mepsdk.chat.AddNewStepActivity addStep) {
        FragmentActivity library = next(addStep, MXStackActivity.class);
        assertTrue(String.valueOf(top(library)), top(library) instanceof app.contentlibrary.ContentLibraryListFragment);
        top(library).requireView().findViewById(R.id.btn_new_action).performClick();
        org.robolectric.android.controller.ActivityController<NewActionActivity> editor = nextScreen(library, NewActionActivity.class);
        View details = editor.get().getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView();
        ((TextView) details.findViewById(R.id.et_action_title)).setText("Check the papers");
        return editor;
    }

    /** On the custom due date page: due in 2 weeks, and Done; the details page reads it. */
    private static void dueInTwoWeeks(FragmentActivity editor) {
        Fragment custom = top(editor);
        ((TextView) custom.requireView().findViewById(R.id.et_number)).setText("2");
        android.widget.AutoCompleteTextView unit = custom.requireView().findViewById(R.id.tv_days_weeks);
        unit.getOnItemClickListener().onItemClick(null, null, 1, 1);
        tapMenuButton(Shadows.shadowOf(editor).getOptionsMenu(), R.id.menu_done);
        View details = editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView();
        assertEquals(editor.getString(R.string.Due_In, app.media2.RelativeDateFormatter.formatElapsedDuration(editor, 14 * 86400000L)),
                String.valueOf(((TextView) details.findViewById(R.id.et_action_due_date)).getText()));
    }

    // ---- workspaces, roles and flow steps ----------------------------------------------------

    /** The workspace's project screen, opened from its row in the home screen's timeline. */
    private static FragmentActivity projectFromTimeline(String name) {
        return fromTimeline(name, com.belrazo.binder.ui.freemium.InternalProjectActivity.class);
    }

    /** The screen that the binder's row in the home screen's timeline opens. */
    private static <T extends Activity> T fromTimeline(String name, Class<T> type) {
        return next(homeWithRowTapped(name).get(), type);
    }

    /** The home screen, whose row of the binder in the timeline is tapped. */
    private static org.robolectric.android.controller.ActivityController<com.belrazo.mepsdk.internal.landing.MainActivity> homeWithRowTapped(String name) {
        android.app.Application application = RuntimeEnvironment.getApplication();
        app.res.MEPClient.showMainWindow(application);
        org.robolectric.android.controller.ActivityController<com.belrazo.mepsdk.internal.landing.MainActivity> home = Robolectric.buildActivity(
                com.belrazo.mepsdk.internal.landing.MainActivity.class, Shadows.shadowOf(application).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        View row = find(home.get().getWindow().getDecorView(), TextView.class, name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        return home;
    }


    /** Invites the user of this email address into the binder. */
    private static void invite(UserBinder binder, String email) {
        app.request.ChatSearchRequest invitee = new app.request.ChatSearchRequest();
        invitee.setEmails(java.util.Collections.singletonList(email));
        new UserBindersInteractorImpl().inviteMembers(binder, invitee, 200, null, false, false, new Captured<Void>());
    }

    @Test
    public void invitedMemberJoinsTheWorkspaceFromItsWelcomePage() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        invite(binder, "bob@example.com");

        // Bob, invited, sees the workspace's welcome page first; accepting it opens the workspace, which he joins
        Session.switchTo("bob@example.com", "bob-pass");
        FragmentActivity welcome = fromTimeline("Acme onboarding", com.belrazo.mepsdk.chat.FlowWelcomeActivity.class);
        assertEquals("Acme onboarding", String.valueOf(((TextView) welcome.findViewById(R.id.title)).getText()));
        welcome.findViewById(R.id.btn_accept).performClick();
        assertTrue(welcome.isFinishing());
        next(welcome, com.belrazo.binder.ui.freemium.InternalProjectActivity.class);

        Captured<UserBinder> joined = new Captured<>();
        new UserBindersInteractorImpl().queryUserBinders(binder.getBoardId(), joined);
        assertEquals(20, joined.value.getStatus());
    }

    @Test
    public void workspaceOpensOnItsProjectScreenWithItsFlow() {
        flowFromTemplate("Acme onboarding");
        FragmentActivity project = projectFromTimeline("Acme onboarding");

        Fragment flow = project.getSupportFragmentManager().findFragmentByTag("fragment_workflow");
        assertTrue(String.valueOf(flow), flow instanceof app.conversation.WorkflowDetailsFragment);
        assertEquals(2, ((android.widget.ListView) flow.requireView()).getCount());
        // each step shows the name of the action it stands for
        assertEquals("Collect the documents", ((android.widget.ListView) flow.requireView()).getItemAtPosition(1));
        assertTrue(project.getSupportFragmentManager().findFragmentById(R.id.fragment_chat) instanceof BinderFragment);
    }

    @Test
    public void meetTabOfTheProjectScreenResetsTheMeetListToToday() {
        flowFromTemplate("Acme onboarding");
        FragmentActivity project = projectFromTimeline("Acme onboarding");
        final int[] resets = new int[1];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(project).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                resets[0]++;
            }
        }, new android.content.IntentFilter("action_reset_today"));
        TabLayout tabs = project.findViewById(R.id.tabs);
        assertEquals(project.getString(R.string.meet), String.valueOf(tabs.getTabAt(2).getText()));
        tabs.getTabAt(2).view.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, resets[0]);
    }

    @Test
    public void projectScreenOpenedOnceTheHomeIsPausedShowsItsFlow() {
        flowFromTemplate("Acme onboarding");
        // as on a phone, the home is paused before the project screen it opened comes up
        org.robolectric.android.controller.ActivityController<com.belrazo.mepsdk.internal.landing.MainActivity> home = homeWithRowTapped("Acme onboarding");
        Intent opened = Shadows.shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        FragmentActivity project = Robolectric.buildActivity(com.belrazo.binder.ui.freemium.InternalProjectActivity.class, opened).setup().get();
        // the screen's clipboard check runs a moment later
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        Fragment flow = project.getSupportFragmentManager().findFragmentByTag("fragment_workflow");
        assertEquals("Collect the documents", ((android.widget.ListView) flow.requireView()).getItemAtPosition(1));
    }

    @Test
    public void notStartedStepOfTheFlowIsEditedFromItsProjectScreenAndShowsItsNewTitle() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        // the file request's step, renamed
        android.widget.ListView steps = secondStepRenamedOnTheProjectScreen("Acme onboarding", "Collect the IDs",
                new Board(binder.getBoardId()).getUsers(true).get(0));

        // the step's row, and the flow's step, read its new title
        assertEquals("Collect the IDs", steps.getItemAtPosition(1));
        assertEquals("Collect the IDs", new Board(binder.getBoardId()).getLastWorkflow().getSteps().get(1).getName());
    }

    @Test
    public void notStartedTodoStepOfTheFlowIsEditedFromItsProjectScreenAndShowsItsNewTitle() {
        tapMenuButton(Shadows.shadowOf(previewOfTenantMoveIn()).getOptionsMenu(), 1001);
        Board flow = new Board(ShadowToast.getTextOfLatestToast());
        // the second to-do's step, renamed
        android.widget.ListView steps = secondStepRenamedOnTheProjectScreen("Flat 4 move-in", "Hand over the fob", flow.getUsers(true).get(0));

        assertEquals("Hand over the fob", steps.getItemAtPosition(1));
    }

    /**
     * The flow's project screen, opened from the timeline: its second step's row, long-pressed, offers Edit, whose
     * editor renames the step, assigns it and saves; the open screen's step list.
     */
    private android.widget.ListView secondStepRenamedOnTheProjectScreen(String flowName, String title, BoardCollaborator assignee) {
        FragmentActivity project = projectFromTimeline(flowName);
        android.widget.ListView steps = (android.widget.ListView) project.getSupportFragmentManager()
                .findFragmentByTag("fragment_workflow").requireView();
        steps.getOnItemLongClickListener().onItemLongClick(steps, null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        FragmentActivity editor = next(project, NewActionActivity.class);
        title(editor, title);
        assignAndSend(editor, assignee);
        ShadowLooper.idleMainLooper();
        return steps;
    }

    @Test
    public void memberIsAssignedToTheWorkspacesOpenRoleFromItsMemberList() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        FragmentActivity project = projectFromTimeline("Acme onboarding");

        // the members, whose menu offers the Client role that no one fills
        menu(project, R.id.menu_members);
        FragmentActivity members = next(project, com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity.class);
        menu(members, R.id.menu_assign_roles);
        Fragment assign = top(members);
        rowShowing((RecyclerView) assign.requireView().findViewById(R.id.recyclerView), "Client")
                .findViewById(R.id.cl_select).performClick();
        Intent picker = Shadows.shadowOf(members).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        answer.putExtra("arg_contact_info", new ContactInfo<>(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        Shadows.shadowOf(members).receiveResult(picker, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        ((com.google.android.material.appbar.MaterialToolbar) assign.requireView().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_button).getActionView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                new Board(binder.getBoardId()).getLastWorkflow().getRoleValues().get("Client"));
        assertFalse(assign.isAdded());
    }

    @Test
    public void formRequestIsFilledFromItsPageAndItsStepIsDone() throws Exception {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = newAction(binder, 50, "Fill in the intake form");
        assignAndSend(activity, new Board(binder.getBoardId()).getUsers(true).get(0));

        // the form's row in the user's transactions opens its page
        MXStackActivity page = transactionPage("Fill in the intake form");
        View header = headerOf(page);

        // the step's button opens the form page on the form to fill
        find(header, android.widget.Button.class, "Fill Out Form").performClick();
        FragmentActivity form = next(page, com.belrazo.binder.ui.form.FormActivity.class);
        android.webkit.WebView web = find(form.getWindow().getDecorView(), android.webkit.WebView.class, null);
        android.net.Uri address = android.net.Uri.parse(Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals("FILL_FORM", address.getQueryParameter("requestType"));
        assertEquals(android.net.Uri.parse(form.getString(R.string.app_domain)).getHost(), address.getHost());
        assertEquals(binder.getBoardId(), address.getQueryParameter("boardId"));

        // what the page does once the form is filled: it sends the answers, then asks the app to close it
        protocol.Request submit = new protocol.Request("FILL_FORM");
        submit.setRequestId("fill-1");
        submit.setObjectId(address.getQueryParameter("boardId"));
        submit.put("transaction_sequence", address.getQueryParameter("transactionSeq"));
        submit.put("form_data", "{\"name\":\"Alice\"}");
        assertEquals(protocol.ApiResponse.ResponseStatus.SUCCESS, app.workflow.ServiceLocator.getSdkClient().sendRequest(submit, null).getStatus());
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("moxo");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "closeWindow");
        assertTrue(form.isFinishing());
        ShadowLooper.idleMainLooper();

        Transaction.TransactionStep step = onlyTransaction(binder).getSteps().get(0);
        assertEquals(20, step.getStepStatus());
        assertEquals("{\"name\":\"Alice\"}", step.getStringProperty("form_data"));
        assertEquals(page.getString(R.string.status_completed), String.valueOf(((TextView) header.findViewById(R.id.tv_transaction_status)).getText()));
    }

    @Test
    public void fileRequestIsUploadedAndSubmittedFromItsPageAndItsStepIsDone() throws Exception {
        UserBinder binder = signInWithBinder();
        MXStackActivity upload = uploadScreenWithReceipts(binder);

        // Submit, once the file is uploaded
        submitOf(upload).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(upload.isFinishing());

        // the step is done, with the file attached to it
        Transaction request = onlyTransaction(binder);
        Transaction.TransactionStep step = request.getSteps().get(0);
        assertEquals(20, step.getStepStatus());
        List<app.model2.Folder> attached = app.reference.ReferenceHelper.getStepReferences(request, step);
        assertEquals(1, attached.size());
        assertEquals("Receipts.txt", ((app.model2.FileItem) attached.get(0).getReferenceFiles().get(0)).getName());
    }

    /**
     * A file request of the binder, assigned and sent: its row in the user's transactions opens its page, whose step
     * button opens the upload screen; Add file, Files: the device's document picker answers with one document, saved
     * as it is; Submit turns on once it is uploaded. The upload screen.
     */
    private static MXStackActivity uploadScreenWithReceipts(UserBinder binder) throws Exception {
        assignAndSend(newAction(binder, 30, "Upload the receipts"), new Board(binder.getBoardId()).getUsers(true).get(0));
        MXStackActivity page = transactionPage("Upload the receipts");
        find(headerOf(page), android.widget.Button.class, "Upload Files").performClick();
        MXStackActivity upload = next(page, MXStackActivity.class);
        Fragment uploadFiles = top(upload);
        assertTrue(String.valueOf(uploadFiles), uploadFiles instanceof app.filerequest.FileRequestUploadFilesFragment);
        addReceipts(upload);
        View submit = submitOf(upload);
        for (int i = 0; i < 100 && !submit.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(submit.isEnabled());
        return upload;
    }

    /** The upload screen's Submit button, in its toolbar. */
    private static View submitOf(MXStackActivity upload) {
        return Shadows.shadowOf(upload).getOptionsMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu);
    }

    @Test
    public void fileUploadedToAFileRequestIsRemovedFromItsUploadScreen() throws Exception {
        UserBinder binder = signInWithBinder();
        MXStackActivity upload = uploadScreenWithReceipts(binder);
        Fragment uploadFiles = top(upload);
        View submit = submitOf(upload);

        // the file's remove button: the file leaves the list and the request, and Submit turns off
        RecyclerView files = uploadFiles.requireView().findViewById(R.id.rv_attachments);
        while (Shadows.shadowOf(upload).getNextStartedActivity() != null) {
            // the document picker, started before
        }
        View remove = rowShowing(files, "Receipts.txt").findViewById(R.id.action_file_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        for (int i = 0; i < 100 && submit.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNull(Shadows.shadowOf(upload).getNextStartedActivity());
        assertEquals(0, files.getAdapter().getItemCount());
        assertFalse(submit.isEnabled());
        Transaction request = onlyTransaction(binder);
        assertTrue(app.reference.ReferenceHelper.getStepReferences(request, request.getSteps().get(0)).isEmpty());
    }

    @Test
    public void completedTodoIsListedInTheCompletedActionsOfTheOverview() {
        Board board = completedTodo("Send the invoice");
        addTodo(board, "Book the venue");

        // the overview lists the open to-do; its Completed row opens the completed actions
        FragmentActivity overview = overviewFromTheHome();
        RecyclerView list = actionsList(overview);
        assertNotNull(rowShowing(list, "Book the venue"));
        assertNull(rowShowing(list, "Send the invoice"));
        rowShowing(list, overview.getString(R.string.Completed)).findViewById(R.id.action_button).performClick();
        MXStackActivity completed = next(overview, MXStackActivity.class);
        assertTrue(String.valueOf(top(completed)), top(completed) instanceof com.belrazo.mepsdk.actions.ActionsCompletedFragment);
        RecyclerView done = top(completed).requireView().findViewById(R.id.recyclerView);
        assertNotNull(rowShownSoon(done, "Send the invoice"));
        assertNull(rowShowing(done, "Book the venue"));
        // the page lists an action, so it does not say that it has none
        assertFalse(top(completed).requireView().findViewById(R.id.completed_empty_textview).isShown());
        testing.Screens.assertNoAlertLeft();
    }

    @Test
    public void userWithOnlyACompletedTodoSeesTheCompletedRowOfTheOverview() {
        completedTodo("File the taxes");

        // nothing is open, yet the overview shows its Completed row, which opens the completed to-do
        FragmentActivity overview = openOverview();
        RecyclerView list = actionsList(overview);
        rowShownSoon(list, overview.getString(R.string.Completed)).findViewById(R.id.action_button).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        MXStackActivity completed = next(overview, MXStackActivity.class);
        assertNotNull(rowShownSoon((RecyclerView) top(completed).requireView().findViewById(R.id.recyclerView), "File the taxes"));
    }

    /** Signs in with a binder, whose to-do of this title is completed on its page; the binder. */
    private Board completedTodo(String title) {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        addTodo(board, title);
        complete(todoPage(binder, title));
        return board;
    }

    /** The to-do page's header button, which marks the to-do completed. */
    private static void complete(FragmentActivity todoPage) {
        RecyclerView feed = top(todoPage).requireView().findViewById(R.id.feed_list);
        RecyclerView.ViewHolder todoHeader = holderAt(feed, 0);
        todoHeader.itemView.findViewById(R.id.btn_action).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** home, Files: the pending card's View all opens the actions overview. */
    private static OverviewActivity overviewFromTheHome() {
        FragmentActivity files = testing.Screens.home();
        files.findViewById(R.id.home_page_files).performClick();
        ShadowLooper.idleMainLooper();
        rowShownSoon(files.findViewById(R.id.files_list), files.getString(R.string.pending_actions_title)).findViewById(R.id.btn_action).performClick();
        OverviewActivity overview = started(OverviewActivity.class);
        ShadowLooper.idleMainLooper();
        return overview;
    }

    /** The actions overview page. */
    private FragmentActivity openOverview() {
        FragmentActivity overview = Robolectric.buildActivity(OverviewActivity.class,
                OverviewActivity.newIntentForOverviewPage(RuntimeEnvironment.getApplication())).setup().get();
        ShadowLooper.idleMainLooper();
        return overview;
    }

    /** A to-do of this title, added to the board and assigned to its first user. */
    private static Todo addTodo(Board board, String title) {
        return addTodo(board, title, 0);
    }

    /** The to-do, due at the time (0: none), assigned to the board's first member. */
    private static Todo addTodo(Board board, String title, long due) {
        AddTodoPresenter todos = new AddTodoPresenter();
        todos.attachTodo(board);
        Captured<Todo> created = new Captured<>();
        todos.addTodo(title, "", false, due, board.getUsers(true).get(0), 0, null, 0, 0, false, created);
        return created.value;
    }

    /** The list of the actions overview page. */
    private static RecyclerView actionsList(FragmentActivity overview) {
        return overview.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .requireView().findViewById(R.id.recyclerview_actions);
    }

    @Test
    public void clientOpensTheWorkspaceOnTheClientProjectScreenWhileHisOrgsOfficeIsOnline() {
        clientProjectScreen();
    }

    /** On a tablet, the client project screen's timeline shows the workspace's chat selected. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void clientProjectScreenOnATabletShowsTheWorkspacesChatSelected() {
        Activity project = clientProjectScreen();
        ShadowLooper.idleMainLooper();
        View row = find(project.findViewById(R.id.drawer_container), TextView.class, "Acme onboarding");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        assertTrue(row.isSelected());
    }

    /** A client's account settings, from the client project screen, open his account's settings. */
    @Test
    public void clientsAccountSettingsFromTheClientProjectScreenOpenHisSettings() {
        Activity project = clientProjectScreen();
        project.findViewById(R.id.account_settings).performClick();
        FragmentActivity details = next(project, com.belrazo.mepsdk.profile.ProfileDetailsActivity.class);
        Fragment account = details.getSupportFragmentManager().findFragmentById(R.id.activity_root);
        assertEquals(com.belrazo.mepsdk.profile.ClientAccountFragment.class, account.getClass());

        account.requireView().findViewById(R.id.settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(com.belrazo.mepsdk.profile.ProfileSettingsFragment.class,
                details.getSupportFragmentManager().findFragmentById(R.id.activity_root).getClass());
    }

    /** Dana, a client invited into a flow's workspace, accepts it and lands on the client project screen. */
    private Activity clientProjectScreen() {
        UserBinder binder = flowFromTemplate("Acme onboarding");
        invite(binder, "dana@client.example.com");

        // Dana's live chat reads the office hours of her org every 5 s: Example Org's are open all week
        Session.switchTo("dana@client.example.com", "dana-pass");
        fromTimeline("Example help", com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        FragmentActivity welcome = fromTimeline("Acme onboarding", com.belrazo.mepsdk.chat.FlowWelcomeActivity.class);
        welcome.findViewById(R.id.btn_accept).performClick();
        return next(welcome, com.belrazo.binder.ui.freemium.ClientProjectActivity.class);
    }

    // ---- actions reached from the home screen: the Actions tab's add panel and rows, the overview's
    // rows, a to-do's comments, the transaction pager ----------------------------------------------

    /** The binder's chat, opened from its row in the home screen's timeline, on its Actions tab. */
    private static Fragment actionsTabFromHome(String name) {
        FragmentActivity chat = fromTimeline(name, OpenChat.ChatActivity.class);
        Fragment binderPage = chat.getSupportFragmentManager().getFragments().get(0);
        ((TabLayout) binderPage.requireView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return actionsPageOf(binderPage);
    }

    /** The screen of the type that the app starts next (some start once a request is answered), set up. */
    private static <T extends Activity> T started(Class<T> type) {
        return startedScreen(type).get();
    }

    /** As started, with the screen's controller, which can recreate it as a rotation does. */
    private static <T extends Activity> org.robolectric.android.controller.ActivityController<T> startedScreen(Class<T> type) {
        Intent intent = testing.Screens.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView actionRows(Fragment actions) {
        return actions.requireView().findViewById(R.id.recyclerview_actions);
    }

    @Test
    public void newTodoFromTheActionsTabsAddPanelIsListedInTheTab() {
        UserBinder binder = signInWithBinder();
        Fragment actions = actionsTabFromHome("Plans");
        actions.requireView().findViewById(R.id.btn_add_actions).performClick();
        ShadowLooper.idleMainLooper();
        find(actions.requireView().findViewById(R.id.import_container), TextView.class, actions.getString(R.string.To_Do_)).performClick();
        FragmentActivity editor = started(NewActionActivity.class);
        ((TextView) editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView()
                .findViewById(R.id.et_action_title)).setText("Fix the gate");
        assignAndSend(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
        ShadowLooper.idleMainLooper();

        // the tab, still open, lists the new to-do
        assertNotNull(rowShowing(actionRows(actions), "Fix the gate"));
    }

    @Test
    public void approvalsRowInTheActionsTabOpensItsStepWhichIsApproved() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the lease");
        Fragment actions = actionsTabFromHome("Plans");
        rowShowing(actionRows(actions), "Approve the lease").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        app.chat2.FlowDetailFragment details = (app.chat2.FlowDetailFragment) top(page);
        layOut(details.requireView());
        ShadowLooper.idleMainLooper();
        View header = details.transactionAdapter.itemView;

        find(header, android.widget.Button.class, "Approve").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, onlyTransaction(binder).getSteps().get(0).getStepStatus());
        assertEquals(page.getString(R.string.status_completed), String.valueOf(((TextView) header.findViewById(R.id.tv_transaction_status)).getText()));
    }

    /** home, Files: the pending card's View all opens the overview, its title whole beside Filters alone, a to-do in a compact row. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void overviewFromTheHomeShowsItsWholeTitleAndATodoInACompactRow() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Book the venue");
        FragmentActivity overview = overviewFromTheHome();
        testing.Screens.assertNoEmptyButton(overview.getWindow().getDecorView());
        TextView title = find(overview.findViewById(R.id.tb_actions_overview), TextView.class, overview.getString(R.string.actions_title));
        assertEquals(0, title.getLayout().getEllipsisCount(0));
        RecyclerView list = actionsList(overview);
        View row = rowShownSoon(list, "Book the venue");
        // the type icon, the title over its status, and the assignee's cover: under 96 dp
        assertTrue(String.valueOf(row.getHeight()), row.getHeight() < 96 * list.getResources().getDisplayMetrics().density);
        testing.Screens.assertNoAlertLeft();
    }

    @Test
    public void emptyActionsTabSaysSoAndShowsItsAddSheetOnlyOnceAsked() {
        signInWithBinder();
        Fragment actions = actionsTabFromHome("Plans");
        TextView empty = actions.requireView().findViewById(R.id.action_empty_title);
        assertTrue(empty.isShown());
        assertEquals(actions.getString(R.string.actions_empty_title), empty.getText().toString());
        View sheet = actions.requireView().findViewById(R.id.import_sheet_layout);
        assertFalse(sheet.isShown());
        actions.requireView().findViewById(R.id.btn_add_actions).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sheet.isShown());
    }

    @Test
    public void todoRowOfTheActionsOverviewOpensTheTodosPage() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Book the venue");
        FragmentActivity overview = openOverview();
        rowShowing(actionsList(overview), "Book the venue").performClick();

        MXStackActivity page = started(MXStackActivity.class);
        assertTrue(String.valueOf(top(page)), top(page) instanceof app.datepicker.TodoDetailsFragment);
        assertNotNull(rowShowing((RecyclerView) page.findViewById(R.id.feed_list), "Book the venue"));
    }

    @Test
    public void commentOnATodoShowsOnItsPage() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Call the bank");
        Fragment actions = actionsTabFromHome("Plans");
        rowShowing(actionRows(actions), "Call the bank").performClick();
        MXStackActivity page = started(MXStackActivity.class);

        ((TextView) page.findViewById(R.id.edit_note_input)).setText("Ask for the new rate");
        page.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
        // under its author's name and, after a gap, its time
        View row = rowShowing((RecyclerView) page.findViewById(R.id.feed_list), "Ask for the new rate");
        String nameAndTime = ((TextView) row.findViewById(R.id.name_and_time)).getText().toString();
        assertTrue(nameAndTime, nameAndTime.matches("Alice Adams\\s+\\S.*"));
        // beside her avatar: with no picture, her initials over the default one
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.avatar)).getDrawable());
        testing.Screens.assertNoAlertLeft();
        // the chat's row names the to-do over it, and a tap on the comment's words opens the to-do's page, which lists it too
        testing.Screens.assertCommentRow(chatRow("Ask for the new rate"), "Call the bank", "Created by Alice Adams", "Ask for the new rate");
        assertEquals(Arrays.asList("Bookmark", "Copy", "Edit", "Delete", "Report"), chatRowMenuOf(chatRow("Ask for the new rate")));
        touchChatWords("Ask for the new rate", 10);
        page = started(MXStackActivity.class);
        assertTrue(String.valueOf(top(page)), top(page) instanceof app.datepicker.TodoDetailsFragment);
        assertNotNull(rowShowing((RecyclerView) page.findViewById(R.id.feed_list), "Ask for the new rate"));
    }

    @Test
    public void transactionPagerPagesThroughTheUsersTransactions() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        approveAndSend(newAction(binder, 10, "Approve the invoice"), member(binder, "bob@example.com"));
        assignAndSend(newAction(binder, 20, "Read the policy"), member(binder, "bob@example.com"));
        comment(pageFromChatRow("Approve the invoice").findViewById(android.R.id.content), "Deposit is two months of rent");
        Session.switchTo("bob@example.com", "bob-pass");
        MXStackActivity page = transactionPage("Approve the invoice");

        // bob's page of the approval in the pager lists alice's comment on it, and his, sent from it, shows there
        androidx.viewpager.widget.ViewPager pager = top(page).requireView().findViewById(R.id.view_pager);
        View shown = shownPage(top(page));
        assertNotNull(rowShownSoon(shown.findViewById(R.id.feed_list), "Deposit is two months of rent"));
        comment(shown, "Deposit paid by card, receipt to follow");
        assertNotNull(rowShownSoon(shown.findViewById(R.id.feed_list), "Deposit paid by card, receipt to follow"));
        assertEquals(2, pager.getAdapter().getCount());
        // he approves it there and, paged on, acknowledges the other
        tapOnShownPage(page, "Approve");
        pager.setCurrentItem(1 - pager.getCurrentItem());
        ShadowLooper.idleMainLooper();
        assertEquals("Read the policy", String.valueOf(((androidx.appcompat.widget.Toolbar) top(page).requireView().findViewById(R.id.toolbar)).getTitle()));
        tapOnShownPage(page, page.getString(R.string.acknowledge));
        testing.Screens.assertNoAlertLeft();
        // tapped again on the list, the approval opens on its page, Completed, with the comments; the pager pages to the other completed one
        page = transactionPage("Approve the invoice");
        shown = shownPage(top(page));
        assertEquals(page.getString(R.string.status_completed), String.valueOf(((TextView) shown.findViewById(R.id.tv_transaction_status)).getText()));
        assertNotNull(rowShownSoon(shown.findViewById(R.id.feed_list), "Deposit paid by card, receipt to follow"));
        pager = top(page).requireView().findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1 - pager.getCurrentItem());
        ShadowLooper.idleMainLooper();
        assertEquals("Read the policy", String.valueOf(((androidx.appcompat.widget.Toolbar) top(page).requireView().findViewById(R.id.toolbar)).getTitle()));
        testing.Screens.assertNoAlertLeft();
        // alice's page of the approval, opened from its chat row, lists it too
        Session.switchTo("alice@example.com", "alice-pass");
        assertNotNull(rowShownSoon(pageFromChatRow("Approve the invoice").findViewById(R.id.feed_list), "Deposit paid by card, receipt to follow"));
    }

    /** The view of the pager's page that is shown. */
    private static View shownPage(Fragment pagerFragment) {
        for (Fragment page : pagerFragment.getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page.requireView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A tap on the button of the word on the pager's page that is shown, laid out. */
    private static void tapOnShownPage(MXStackActivity page, String word) {
        layOut(top(page).requireView());
        ShadowLooper.idleMainLooper();
        find(shownPage(top(page)), android.widget.Button.class, word).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The comment typed into the page's comment bar and sent. */
    private static void comment(View page, String text) {
        ((TextView) page.findViewById(R.id.edit_note_input)).setText(text);
        page.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newApprovalShowsOnTheHomesTransactionsCardWhileItIsOpen() {
        UserBinder binder = signInWithBinder();
        FragmentActivity dashboard = Robolectric.buildActivity(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View card = dashboard.findViewById(R.id.attachment);
        assertEquals(View.GONE, card.getVisibility());

        sendApproval(binder, "Approve the invoice");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    // ---- a new action sent from its preview's shown Send, its pages, another's to-do, drafts -------

    /** The button that the editor's toolbar shows for the menu item (an item in the overflow shows none). */
    private static View shownButton(FragmentActivity activity, int itemId) {
        View button = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView();
        assertTrue("item " + itemId + " is not shown in the toolbar", button != null && button.isShown());
        return button.findViewById(R.id.btn_menu);
    }

    /** A tap on the shown button of the menu item, which must be enabled. */
    private static void tapShown(FragmentActivity activity, int itemId) {
        View button = shownButton(activity, itemId);
        assertTrue(button.isEnabled());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The editor that the entry of the Actions tab's Add panel opens. */
    private static FragmentActivity editorFromAddPanel(Fragment actions, int entry) {
        tapAddPanelEntry(actions, entry);
        return started(NewActionActivity.class);
    }

    /** A tap on the entry of the Actions tab's Add panel, once Add has opened it. */
    private static void tapAddPanelEntry(Fragment actions, int entry) {
        actions.requireView().findViewById(R.id.btn_add_actions).performClick();
        ShadowLooper.idleMainLooper();
        find(actions.requireView().findViewById(R.id.import_container), TextView.class, actions.getString(entry)).performClick();
    }

    private static void title(FragmentActivity editor, String title) {
        ((TextView) editor.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container).requireView()
                .findViewById(R.id.et_action_title)).setText(title);
    }

    @Test
    public void approvalAndAcknowledgementFromTheActionsTabsAddPanelAreSentWithThePreviewsSend() {
        UserBinder binder = signInWithBinder();
        BoardCollaborator alice = new Board(binder.getBoardId()).getUsers(true).get(0);
        Fragment actions = actionsTabFromHome("Plans");
        FragmentActivity approval = editorFromAddPanel(actions, R.string.Approval);
        title(approval, "Approve the lease");
        approveAndSend(approval, alice);
        FragmentActivity ack = editorFromAddPanel(actions, R.string.Acknowledgement);
        title(ack, "Read the policy");
        assignAndSend(ack, alice);
        ShadowLooper.idleMainLooper();

        assertNotNull(rowShowing(actionRows(actions), "Approve the lease"));
        assertNotNull(rowShowing(actionRows(actions), "Read the policy"));
    }

    @Test
    public void newTodosShownNextStaysOffWhileItsTitleIsBlank() {
        signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        View next = shownButton(editor, R.id.menu_next);
        assertFalse(next.isEnabled());
        title(editor, "Fix the gate");
        assertTrue(next.isEnabled());
    }

    @Test
    public void eachPageOfTheNewTodoHidesThePageUnderIt() {
        UserBinder binder = signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        title(editor, "Fix the gate");
        tapShown(editor, R.id.menu_next);
        Fragment assignees = top(editor);
        assertTrue(String.valueOf(assignees), assignees instanceof ActionMultipleAssigneesFragment);
        assertOpaque(assignees.requireView());
        assignees.requireView().findViewById(R.id.multiple_assignees_add).performClick();
        pick(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
        menu(editor, 832);
        assertTrue(String.valueOf(top(editor)), top(editor) instanceof ActionPreviewFragment);
        assertOpaque(top(editor).requireView());
    }

    private static void assertOpaque(View page) {
        android.graphics.drawable.Drawable background = page.getBackground();
        assertTrue(page + " has no opaque background", background != null && background.getOpacity() == android.graphics.PixelFormat.OPAQUE);
    }

    @Test
    public void todoAssignedToBobIsCompletedByAliceOnItsPage() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        Board board = new Board(binder.getBoardId());
        BoardCollaborator bob = null;
        for (BoardCollaborator member : board.getUsers(true)) {
            bob = "bob@example.com".equals(member.getEmail()) ? member : bob;
        }
        AddTodoPresenter todos = new AddTodoPresenter();
        todos.attachTodo(board);
        todos.addTodo("Water the plants", "", false, 0, bob, 0, null, 0, 0, false, new Captured<>());

        Fragment actions = actionsTabFromHome("Plans");
        rowShowing(actionRows(actions), "Water the plants").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        RecyclerView feed = top(page).requireView().findViewById(R.id.feed_list);
        holderAt(feed, 0).itemView.findViewById(R.id.btn_action).performClick();
        ShadowLooper.idleMainLooper();

        Todo done = todosOf(board).get(0);
        assertTrue(done.isCompleted());
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), done.getAssignee().getUserId());
    }

    @Test
    public void overviewListsASentTodoOnceAndNoDraft() {
        UserBinder binder = signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        title(editor, "Fix the gate");
        assignAndSend(editor, new Board(binder.getBoardId()).getUsers(true).get(0));

        RecyclerView list = actionsList(openOverview());
        rowShownSoon(list, "Fix the gate");
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            holderAt(list, i).itemView.findViewsWithText(found, "Fix the gate", View.FIND_VIEWS_WITH_TEXT);
            rows += found.isEmpty() ? 0 : 1;
        }
        assertEquals(1, rows);
    }

    // ---- completion badge, doubled Next, meet request preview, overview, forms ---------

    @Test
    public void todoPageShowsTheTodoCompletedOnceItIsMarked() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Pay the rent");
        View card = markedDoneOnItsPage("Pay the rent");

        // once done, no Cancelled badge: the assignee's badge tells that the to-do is done
        assertFalse(card.findViewById(R.id.processing_view).isShown());
        assertFalse(card.findViewById(R.id.tv_hint).isShown());
        assertNotNull(find(card, TextView.class, card.getContext().getString(R.string.all_child_done_label)));
    }

    @Test
    public void todoDueTomorrowReadsTomorrowOnItsPageOnceDone() {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Pay the rent", System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        View card = markedDoneOnItsPage("Pay the rent");

        String due = String.valueOf(((TextView) card.findViewById(R.id.tv_due_date)).getText());
        android.content.Context context = card.getContext();
        assertTrue(due, due.startsWith(context.getString(R.string.Received_date_with_format, context.getString(R.string.tomorrow))));
    }

    /** The card of the to-do's page, opened from its row in the actions tab of "Plans" (from home), once its button has marked the to-do done. */
    private static View markedDoneOnItsPage(String title) {
        rowShowing(actionRows(actionsTabFromHome("Plans")), title).performClick();
        MXStackActivity page = started(MXStackActivity.class);
        layOut(top(page).requireView());
        View card = ((RecyclerView) page.findViewById(R.id.feed_list)).findViewHolderForAdapterPosition(0).itemView;
        card.findViewById(R.id.btn_action).performClick();
        for (int i = 0; i < 100 && card.findViewById(R.id.processing_view).isShown(); i++) {
            rest();
        }
        return card;
    }

    @Test
    public void assigneesPageShowsOneNext() {
        signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        title(editor, "Fix the gate");
        tapShown(editor, R.id.menu_next);
        assertTrue(String.valueOf(top(editor)), top(editor) instanceof ActionMultipleAssigneesFragment);

        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(832, menu.getItem(0).getItemId());
    }

    @Test
    public void meetRequestsPreviewIsDrawnOverItsTimeSlotsPage() {
        FragmentActivity editor = meetRequestToBobOnItsSlotsPage(signInWithBinder());
        tapShown(editor, 316);

        // of the stacked containers that hold a page, the preview's is the last, drawn on top
        Fragment preview = top(editor);
        assertTrue(String.valueOf(preview), preview instanceof ActionPreviewFragment);
        ViewGroup stack = (ViewGroup) editor.findViewById(R.id.Kc).getParent();
        View drawnOnTop = null;
        for (int i = 0; i < stack.getChildCount(); i++) {
            drawnOnTop = ((ViewGroup) stack.getChildAt(i)).getChildCount() > 0 ? stack.getChildAt(i) : drawnOnTop;
        }
        assertSame(preview.requireView().getParent(), drawnOnTop);
    }

    @Test
    public void aMeetRequestEditedAndSentKeepsItsNewDuration() {
        UserBinder binder = signInWithBinder();
        FragmentActivity editor = meetRequestToBobOnItsSlotsPage(binder);
        tapShown(editor, 316);
        tapShown(editor, R.id.item_send);
        assertEquals(1_800_000L, app.util.MeetRequestJson.parse(onlyTransaction(binder).getDataJson()).getDuration());

        // its feed in the chat, long-pressed: Edit opens its editor at once
        FragmentActivity chat = fromTimeline("Plans", OpenChat.ChatActivity.class);
        Fragment chatPage = chat.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) ((android.widget.ListView) chatPage.requireView()
                .findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        feeds.getView(0, null, new android.widget.ListView(chat)).findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView menu = (android.widget.ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == 162) {
                menu.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        FragmentActivity edit = started(NewActionActivity.class);
        // its slots page finds the times again; an hour long, it is sent
        tapShown(edit, R.id.menu_next);
        menu(edit, 831);
        top(edit).requireView().findViewById(R.id.layout_duration).performClick();
        RecyclerView durations = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        layOut(durations);
        durations.getChildAt(3).performClick();
        slotsFound(edit);
        tapShown(edit, 316);
        tapShown(edit, R.id.item_send);
        assertEquals(3_600_000L, app.util.MeetRequestJson.parse(onlyTransaction(binder).getDataJson()).getDuration());

        // Bob confirms it on its page, from his Actions tab, where its row shows the meet icon
        Session.switchTo("bob@example.com", "bob-pass");
        View row = rowShowing(actionRows(actionsTabFromHome("Plans")), "Kickoff");
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.icon_image)).getDrawable());
        row.performClick();
        MXStackActivity page = started(MXStackActivity.class);
        find(headerOf(page), android.widget.Button.class, "Confirm").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, onlyTransaction(binder).getSteps().get(0).getStepStatus());
    }

    /** A meet request "Kickoff" to Bob, made from the binder's Actions tab's Add panel, on its slots page once the times are found. */
    private static FragmentActivity meetRequestToBobOnItsSlotsPage(UserBinder binder) {
        invite(binder, "bob@example.com");
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.Meeting_Request);
        title(editor, "Kickoff");
        for (BoardCollaborator member : new Board(binder.getBoardId()).getUsers(true)) {
            if ("bob@example.com".equals(member.getEmail())) {
                nextAndPickForTheFirstSlot(editor, member);
            }
        }
        menu(editor, 831);
        slotsFound(editor);
        return editor;
    }

    /** Waits until the slots page has found the times and turned its Next on. */
    private static void slotsFound(FragmentActivity editor) {
        for (int i = 0; i < 50 && !shownButton(editor, 316).isEnabled(); i++) {
            rest();
        }
    }

    private static void rest() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sentApprovalAndAcknowledgementArePendingOnTheFilesTabAndInTheOverviewUntilDone() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the lease");
        addTodo(new Board(binder.getBoardId()), "Book the venue");
        assignAndSend(newAction(binder, 20, "Read the policy"), new Board(binder.getBoardId()).getUsers(true).get(0));

        // home, Files: the card lists both; its View all opens the overview, which lists both too
        FragmentActivity files = testing.Screens.home();
        files.findViewById(R.id.home_page_files).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView card = files.findViewById(R.id.files_list);
        assertNotNull(rowShownSoon(card, "Approve the lease"));
        assertNotNull(rowShowing(card, "Read the policy"));
        rowShowing(card, files.getString(R.string.pending_actions_title)).findViewById(R.id.btn_action).performClick();
        org.robolectric.android.controller.ActivityController<OverviewActivity> shown =
                Robolectric.buildActivity(OverviewActivity.class, testing.Screens.nextStarted()).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = actionsList(shown.get());
        assertNotNull(rowShownSoon(list, "Read the policy"));
        // each type's icon in its own colour
        assertFalse(iconColour(rowShowing(list, "Read the policy")) == iconColour(rowShowing(list, "Approve the lease")));
        int todo = iconColour(rowShowing(list, "Book the venue"));
        assertFalse(todo == iconColour(rowShowing(list, "Approve the lease")) || todo == iconColour(rowShowing(list, "Read the policy")));
        testing.Screens.assertNoAlertLeft();

        // the approval, approved on its page, is gone from the overview once it is shown again
        rowShownSoon(list, "Approve the lease").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        shown.pause();
        find(headerOf(page), android.widget.Button.class, "Approve").performClick();
        ShadowLooper.idleMainLooper();
        page.finish();
        shown.resume();
        rowShownSoon(list, "Read the policy");
        assertNull(rowShowing(list, "Approve the lease"));
    }

    /** The colour of the row's type icon. */
    private static int iconColour(View row) {
        android.graphics.drawable.Drawable icon = ((android.widget.ImageView) row.findViewById(R.id.icon_image)).getDrawable();
        return ((android.graphics.drawable.GradientDrawable) icon).getColor().getDefaultColor();
    }

    @Test
    public void formTemplateOfTheContentLibraryIsPreviewedUsedAndFilledByItsAssignee() {
        UserBinder binder = signInWithBinder();
        Fragment actions = actionsTabFromHome("Plans");
        tapAddPanelEntry(actions, R.string.import_content_library);
        FragmentActivity libraries = started(MXStackActivity.class);
        rowShownSoon((RecyclerView) top(libraries).requireView().findViewById(R.id.recyclerView), "Example Library").performClick();
        FragmentActivity library = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(libraries).getNextStartedActivityForResult().intent).setup().get();
        rowShownSoon((RecyclerView) top(library).requireView().findViewById(R.id.recyclerView), "Client intake form").performClick();

        // the form's preview; its Use makes a form request of the template, sent to Alice
        com.belrazo.binder.ui.form.FormActivity preview = started(com.belrazo.binder.ui.form.FormActivity.class);
        View use = ((androidx.appcompat.widget.Toolbar) preview.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_use).getActionView();
        assertTrue(use.isShown());
        use.findViewById(R.id.btn_menu).performClick();
        FragmentActivity editor = started(NewActionActivity.class);
        assignAndSend(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
        assertEquals(50, onlyTransaction(binder).getTransactionType());

        // Alice opens it from its row in the Actions tab; its step's button opens the form to fill
        rowShownSoon(actionRows(actions), "Client intake form").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        find(headerOf(page), android.widget.Button.class, "Fill Out Form").performClick();
        FragmentActivity form = next(page, com.belrazo.binder.ui.form.FormActivity.class);
        android.webkit.WebView web = find(form.getWindow().getDecorView(), android.webkit.WebView.class, null);
        assertEquals("FILL_FORM", android.net.Uri.parse(Shadows.shadowOf(web).getLastLoadedUrl()).getQueryParameter("requestType"));
    }

    // ---- a to-do's one assignee, the Files tab's "Your turn", a step told through its transaction ----

    /** The binder's member of the email. */
    private static BoardCollaborator member(UserBinder binder, String email) {
        for (BoardCollaborator member : new Board(binder.getBoardId()).getUsers(true)) {
            if (email.equals(member.getEmail())) {
                return member;
            }
        }
        throw new AssertionError("no member " + email);
    }

    /** The editor of the Actions tab's Add panel entry, titled, on its assignees page, where the members are picked in turn. */
    private static FragmentActivity withAssigneesPicked(UserBinder binder, int entry, String title, String... emails) {
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), entry);
        title(editor, title);
        tapShown(editor, R.id.menu_next);
        for (String email : emails) {
            top(editor).requireView().findViewById(R.id.multiple_assignees_add).performClick();
            pick(editor, member(binder, email));
        }
        return editor;
    }

    @Test
    public void todosAssigneesPageKeepsTheLastPickedAssigneeWhichTheTodoIsSavedWith() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        FragmentActivity editor = withAssigneesPicked(binder, R.string.To_Do_, "Sort the seed packets", "alice@example.com", "bob@example.com");
        View page = top(editor).requireView();

        // the page holds bob alone, as the to-do keeps one assignee; it is sent with bob
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.multiple_assignees_list)).getAdapter().getItemCount());
        menu(editor, 832);
        tapShown(editor, R.id.item_send);
        List<Todo> saved = todosOf(new Board(binder.getBoardId()));
        assertEquals("Sort the seed packets", saved.get(0).getName());
        assertEquals(member(binder, "bob@example.com").getUserId(), saved.get(0).getAssignee().getUserId());
    }

    @Test
    public void usersOwnPendingApprovalIsHerTurnOnTheHomesFilesTab() {
        UserBinder binder = signInWithBinder();
        FragmentActivity approval = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.Approval);
        title(approval, "Approve the lease");
        approveAndSend(approval, member(binder, "alice@example.com"));

        FragmentActivity files = testing.Screens.home();
        files.findViewById(R.id.home_page_files).performClick();
        ShadowLooper.idleMainLooper();
        View row = rowShownSoon((RecyclerView) files.findViewById(R.id.files_list), "Approve the lease");
        assertNotNull(find(row, TextView.class, files.getString(R.string.status_highlighted)));
    }

    @Test
    public void acknowledgementStepDoneByBobLeavesHisTurnInHisChatsActionsTab() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        FragmentActivity ack = withAssigneesPicked(binder, R.string.Acknowledgement, "Read the policy", "bob@example.com", "alice@example.com");
        menu(ack, 832);
        tapShown(ack, R.id.item_send);

        // Bob's Actions tab has it in his turn; he acknowledges it on its page, and it leaves his turn
        Session.switchTo("bob@example.com", "bob-pass");
        Fragment actions = actionsTabFromHome("Plans");
        String noTurn = actions.getString(R.string.no_your_turn_actions);
        assertNull(rowShowing(actionRows(actions), noTurn));
        rowShowing(actionRows(actions), "Read the policy").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        find(headerOf(page), android.widget.Button.class, page.getString(R.string.acknowledge)).performClick();
        ShadowLooper.idleMainLooper();
        page.finish();
        assertNotNull(rowShownSoon(actionRows(actions), noTurn));
        assertNotNull(rowShowing(actionRows(actions), "Read the policy"));
    }

    // ---- a new to-do's files, the due date of the Actions tab's rows ----

    @Test
    public void filesPickedForANewTodoAreListedPreviewedAndSavedWithIt() throws Exception {
        UserBinder binder = signInWithBinder();
        FragmentActivity editor = editorFromAddPanel(actionsTabFromHome("Plans"), R.string.To_Do_);
        title(editor, "Sign the lease");
        View details = top(editor).requireView();
        details.findViewById(R.id.btn_add_file).performClick();
        find(details.findViewById(R.id.file_selector_container), TextView.class, editor.getString(R.string.import_files)).performClick();

        // the system's picker answers with three files, and they are saved to this binder
        Intent picker = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        String[] names = {"lease.pdf", "floor plan.pdf", "inventory.pdf"};
        android.content.ClipData picked = null;
        for (String name : names) {
            java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            java.nio.file.Files.write(file.toPath(), name.getBytes());
            android.content.ClipData.Item item = new android.content.ClipData.Item(android.net.Uri.fromFile(file));
            if (picked == null) {
                picked = new android.content.ClipData(name, new String[]{"*/*"}, item);
            } else {
                picked.addItem(item);
            }
        }
        Intent answer = new Intent();
        answer.setClipData(picked);
        Shadows.shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // once uploaded, the editor lists them, and so does the preview
        for (String name : names) {
            rowShownSoon((RecyclerView) details.findViewById(R.id.rv_attachments), name);
        }
        tapShown(editor, R.id.menu_next);
        top(editor).requireView().findViewById(R.id.multiple_assignees_add).performClick();
        pick(editor, new Board(binder.getBoardId()).getUsers(true).get(0));
        menu(editor, 832);
        RecyclerView previewed = top(editor).requireView().findViewById(R.id.rv_attachments);
        for (String name : names) {
            assertNotNull(name, rowShowing(previewed, name));
        }
        tapShown(editor, R.id.item_send);

        // the saved to-do's page shows its three files
        rowShownSoon(actionRows(actionsTabFromHome("Plans")), "Sign the lease").performClick();
        MXStackActivity page = started(MXStackActivity.class);
        layOut(top(page).requireView());
        View card = ((RecyclerView) page.findViewById(R.id.feed_list)).findViewHolderForAdapterPosition(0).itemView;
        for (String name : names) {
            assertNotNull(name, find(card, TextView.class, name));
        }
    }

    @Test
    public void todosRowInTheActionsTabReadsItsDueDate() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        long due = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        addTodo(board, "Renew the lease", due);

        View row = rowShowing(actionRows(actionsTabFromHome("Plans")), "Renew the lease");
        String date = app.media2.RelativeDateFormatter.formatRelativeOrDate(due, false, true, false, true);
        assertNotNull(find(row, TextView.class, "Due " + date));
    }

    // ---- the to-do's preview; to-do comments, attachments, reminders and flow steps ----

    @Test
    public void newTodosPreviewNamesItsAssigneeAndOffersMarkAsDone() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        FragmentActivity editor = withAssigneesPicked(binder, R.string.To_Do_, "Fix the gate", "bob@example.com");
        menu(editor, 832);
        View preview = top(editor).requireView();
        assertNotNull(find(preview, TextView.class, member(binder, "bob@example.com").getName()));
        assertNotNull(find(preview, TextView.class, editor.getString(R.string.uo_step_action_mark_done)));
    }

    @Test
    public void newTodosPreviewDrawsItsMarkAsDoneButton() {
        UserBinder binder = signInWithBinder();
        FragmentActivity editor = withAssigneesPicked(binder, R.string.To_Do_, "Fix the gate", "alice@example.com");
        menu(editor, 832);
        View preview = top(editor).requireView();
        layOut(preview);
        assertTrue(find(preview, TextView.class, editor.getString(R.string.uo_step_action_mark_done)).getWidth() > 0);
    }

    /** The to-do's page, opened from its row in the Actions tab of "Plans" from home. */
    private static MXStackActivity todoPageFromHome(String title) {
        rowShownSoon(actionRows(actionsTabFromHome("Plans")), title).performClick();
        return started(MXStackActivity.class);
    }

    /** The entry of the context menu of the page's feed row (below its header) that shows the text, picked by its label. */
    private static void pickFromFeedMenu(MXStackActivity page, String text, int label) {
        pickFromMenuOf(feedRow(page, text), label);
    }

    /** The comment's Delete, picked from its row's menu on the page and confirmed: its row is gone. */
    private static void deletedFromFeedMenu(MXStackActivity page, String text) {
        pickFromFeedMenu(page, text, R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(rowShowing((RecyclerView) page.findViewById(R.id.feed_list), text));
    }

    /** The page's feed row (below its header), laid out, that shows the text. */
    private static View feedRow(MXStackActivity page, String text) {
        RecyclerView feed = page.findViewById(R.id.feed_list);
        layOut(feed);
        View row = null;
        for (int i = 1; i < feed.getChildCount() && row == null; i++) {
            ArrayList<View> found = new ArrayList<>();
            feed.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            row = found.isEmpty() ? null : feed.getChildAt(i);
        }
        assertNotNull("no row " + text, row);
        return row;
    }

    /** The entry of the row's context menu (a long press) that reads the label. */
    private static void pickFromMenuOf(View row, int label) {
        int at = menuOf(row).indexOf(row.getContext().getString(label));
        assertTrue("no entry " + row.getContext().getString(label), at >= 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class, null).performItemClick(null, at, at);
        ShadowLooper.idleMainLooper();
    }

    /** The labels of the context menu that a long press on the row opens. */
    private static List<String> menuOf(View row) {
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView entries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class, null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            labels.add(entries.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /** The labels of the context menu of the page's feed row (below its header) that shows the text. */
    private static List<String> feedMenuOf(MXStackActivity page, String text) {
        return menuOf(feedRow(page, text));
    }

    /** The page of a new to-do "Call the bank" of "Plans", opened from home, with the comment sent from it. */
    private static MXStackActivity todoPageWithComment(String comment) {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Call the bank");
        MXStackActivity page = todoPageFromHome("Call the bank");
        ((TextView) page.findViewById(R.id.edit_note_input)).setText(comment);
        page.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void commentOnATodoIsEditedAndThenDeletedFromItsMenu() {
        MXStackActivity page = todoPageWithComment("Ask for the new rate");
        RecyclerView feed = page.findViewById(R.id.feed_list);

        pickFromFeedMenu(page, "Ask for the new rate", R.string.edit);
        ((TextView) page.findViewById(R.id.message_input)).setText("Ask for the fixed rate");
        page.findViewById(R.id.send_button).performClick();
        assertNotNull(rowShownSoon(feed, "Ask for the fixed rate"));
        assertNull(rowShowing(feed, "Ask for the new rate"));

        deletedFromFeedMenu(page, "Ask for the fixed rate");
    }

    @Test
    public void commentOnAnApprovalOpenedFromItsChatRowShowsOnItsPageWhereItsEditIsCancelledAndItIsDeleted() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Buoys to be numbered 1-12");
        MXStackActivity page = pageFromChatRow("Buoys to be numbered 1-12");
        RecyclerView feed = page.findViewById(R.id.feed_list);
        // a blank comment is refused: the page keeps its one row
        ((TextView) page.findViewById(R.id.edit_note_input)).setText(" \n ");
        page.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, feed.getAdapter().getItemCount());
        ((TextView) page.findViewById(R.id.edit_note_input)).setText("Two tins of red, one of black");
        page.findViewById(R.id.button_submit).performClick();
        assertNotNull(rowShownSoon(feed, "Two tins of red, one of black"));
        testing.Screens.assertNoAlertLeft();

        // Edit shows the edit box with its Cancel, which ends the edit; Delete, confirmed, takes the comment off
        pickFromFeedMenu(page, "Two tins of red, one of black", R.string.edit);
        assertTrue(page.findViewById(R.id.message_input).isShown());
        page.findViewById(R.id.cancel_reply).performClick();
        assertFalse(page.findViewById(R.id.message_input).isShown());
        deletedFromFeedMenu(page, "Two tins of red, one of black");
    }

    @Test
    public void commentSentByBobOnAMeetRequestsPageShowsThereAndOnTheRequestsPageThatItsChatRowOpensForAlice() {
        FragmentActivity editor = meetRequestToBobOnItsSlotsPage(signInWithBinder());
        tapShown(editor, 316);
        tapShown(editor, R.id.item_send);
        Session.switchTo("bob@example.com", "bob-pass");
        MXStackActivity page = pageFromChatRow("Kickoff");
        ((TextView) page.findViewById(R.id.edit_note_input)).setText("Gate side is shut on Friday");
        page.findViewById(R.id.button_submit).performClick();
        assertNotNull(rowShownSoon(page.findViewById(R.id.feed_list), "Gate side is shut on Friday"));
        testing.Screens.assertCommentRow(chatRow("Gate side is shut on Friday"), "Kickoff", "Owner: Alice Adams", "Gate side is shut on Friday");
        // held, his row's menu reads what its entries do
        assertEquals(Arrays.asList("Copy", "Edit", "Delete", "Report"), chatRowMenuOf(chatRow("Gate side is shut on Friday")));

        // alice's chat shows it as a comment on the request, under his name: a tap on it opens the request's page, which lists it
        Session.switchTo("alice@example.com", "alice-pass");
        View row = chatRow("Gate side is shut on Friday");
        testing.Screens.assertCommentRow(row, "Kickoff", "Owner: Alice Adams", "Gate side is shut on Friday");
        String nameAndTime = ((TextView) row.findViewById(R.id.name_n_time)).getText().toString();
        assertTrue(nameAndTime, nameAndTime.startsWith("Bob Brown - "));
        // held on its words, it opens its menu
        touchChatWords("Gate side is shut on Friday", 1000);
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        touchChatWords("Gate side is shut on Friday", 10);
        page = started(MXStackActivity.class);
        assertTrue(String.valueOf(top(page)), top(page) instanceof app.chat2.FlowDetailFragment);
        assertNotNull(rowShownSoon(page.findViewById(R.id.feed_list), "Gate side is shut on Friday"));
        // held, bob's comment offers her its Copy alone
        assertEquals(Arrays.asList(page.getString(R.string.copy)), feedMenuOf(page, "Gate side is shut on Friday"));
    }

    /** The labels of the menu that a hold on the chat's row opens. */
    private static List<String> chatRowMenuOf(View row) {
        row.findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView menu = (android.widget.ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** The page that a tap on the row of the chat of "Plans" (opened from home) that shows the text opens. */
    private static MXStackActivity pageFromChatRow(String text) {
        chatRow(text).findViewById(R.id.messageContentLayout).performClick();
        return started(MXStackActivity.class);
    }

    /** Touches the comment's words in the chat of "Plans" (opened from home) for the time: a short touch is a tap, a long one a hold. */
    private static void touchChatWords(String text, long millis) {
        testing.Screens.touchChatRow(fromTimeline("Plans", OpenChat.ChatActivity.class), text, millis);
    }

    /** The row of the chat of "Plans" (opened from home) that shows the text. */
    private static View chatRow(String text) {
        return testing.Screens.chatRow(fromTimeline("Plans", OpenChat.ChatActivity.class), text);
    }

    @Test
    public void commentOfAliceHeldOnTheTodosPageOffersBobItsCopyAlone() {
        UserBinder binder = signInWithBinder();
        invite(binder, "bob@example.com");
        addTodo(new Board(binder.getBoardId()), "Call the bank");
        MXStackActivity page = todoPageFromHome("Call the bank");
        ((TextView) page.findViewById(R.id.edit_note_input)).setText("Grout and tiles need replacing");
        page.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();

        Session.switchTo("bob@example.com", "bob-pass");
        page = todoPageFromHome("Call the bank");
        assertEquals(Arrays.asList(page.getString(R.string.copy)), feedMenuOf(page, "Grout and tiles need replacing"));
    }

    @Test
    public void commentsMenuStaysOpenOnALongPressOfItsText() {
        MXStackActivity page = todoPageWithComment("Ask for the new rate");
        find(feedRow(page, "Ask for the new rate"), TextView.class, "Ask for the new rate").performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void todosPageShowsTheCommentEditBoxOnlyWhileACommentIsEdited() {
        MXStackActivity page = todoPageWithComment("Ask for the new rate");
        // the page's first row starts right under its toolbar; the edit's Cancel shows with the edit box
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(page.findViewById(R.id.navigation_action_bar).getBottom(), page.findViewById(R.id.feed_list).getTop());
        View editBox = page.findViewById(R.id.message_input);
        assertFalse(editBox.isShown());
        pickFromFeedMenu(page, "Ask for the new rate", R.string.edit);
        assertTrue(editBox.isShown() && page.findViewById(R.id.cancel_reply).isShown());
        // the text left as it was ends the edit
        page.findViewById(R.id.send_button).performClick();
        assertFalse(editBox.isShown());
    }

    @Test
    public void voiceCommentHeldOnTheMicIsPostedOnceToTheTodo() throws Exception {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        Todo todo = addTodo(board, "Call the bank");
        holdMicForAVoiceComment(todoPageFromHome("Call the bank"));

        // one comment, the voice one, and no file attached
        List<String> comments = todo.getStringListProperty("comments");
        assertEquals(1, comments.size());
        app.model2.Note voice = new app.model2.Note();
        voice.setObjectId(board.getBoardId());
        voice.setId(comments.get(0));
        assertTrue(voice.hasMedia());
        assertTrue(todosOf(board).get(0).getAttachments().isEmpty());
    }

    /** Holds the to-do page's mic down and lets it go: the take is a file at the recorder's path, 3.2 s long. */
    private static void holdMicForAVoiceComment(MXStackActivity page) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View mic = page.findViewById(R.id.button_mic);
        long down = android.os.SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // the microphone's take: a file at the recorder's path, 3.2 s long as its metadata tells
        String take = com.belrazo.binder.ui.chat.VoiceRecorder.getInstance().getOutputPath();
        java.nio.file.Files.write(java.nio.file.Paths.get(take), new byte[64]);
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "todo-voice-take");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata("todo-voice-take",
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3200");
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 4000, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void voiceCommentOfATodoShowsItsLengthOnItsRowAndPlaysFromIt() throws Exception {
        UserBinder binder = signInWithBinder();
        addTodo(new Board(binder.getBoardId()), "Call the bank");
        MXStackActivity page = todoPageFromHome("Call the bank");
        holdMicForAVoiceComment(page);
        // the recording, where the upload put it, plays its 4 s
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(played -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        View row = feedRow(page, "0:04");

        row.findViewById(R.id.menu_button).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // 3 s of the 4 s left
        assertEquals("0:03", ((TextView) feedRow(page, "0:03").findViewById(R.id.audio_time)).getText().toString());
        // played once: past its end the row shows its whole length to play again
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(feedRow(page, "0:04"));
        testing.Screens.assertNoAlertLeft();
    }

    @Test
    public void attachmentOfATodoIsNamedOnItsPageAndDeletedFromItsMenu() throws Exception {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        addTodo(board, "Sign the lease");
        // a file of the phone, picked from the page's (+)
        java.io.File doc = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "lease.pdf");
        java.nio.file.Files.write(doc.toPath(), "lease".getBytes());
        MXStackActivity page = todoPageFromHome("Sign the lease");
        View attach = page.findViewById(R.id.button_icon_plus);
        assertTrue(attach.isShown());
        attach.performClick();
        Intent picker = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Shadows.shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        ShadowLooper.idleMainLooper();
        testing.Screens.assertNoDialogShowing();
        // the card lists the file at once, and the comment bar stays in the window under the list
        RecyclerView feed = page.findViewById(R.id.feed_list);
        assertNotNull(find(holderAt(feed, 0).itemView.findViewById(R.id.ll_assignee), TextView.class, "lease.pdf"));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View bar = page.findViewById(R.id.edit_input_container);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertTrue(at[1] + " of " + page.getWindow().getDecorView().getHeight(), attach.isShown() && at[1] + bar.getHeight() <= page.getWindow().getDecorView().getHeight());
        // the chat's row names the to-do over the file, in a colour that shows
        View told = chatRow("lease.pdf");
        assertEquals("Sign the lease", ((TextView) told.findViewById(R.id.subtitle_text)).getText().toString());
        TextView file = told.findViewById(R.id.sender_name_text);
        assertTrue(file.getCurrentTextColor() + " " + file.getText(), file.getCurrentTextColor() != 0 && "lease.pdf".contentEquals(file.getText()));
        // held, it opens the menu of the to-do's file
        assertEquals(Arrays.asList("Bookmark", "More", "Share", "Report"), chatRowMenuOf(told));
        // from the chat, at its newest rows, the file's row opens the to-do's page: the comment made
        // there gets a row that the chat's list fills in place, with no file's name left on it
        testing.Screens.assertNoAlertLeft();
        android.widget.ListView chat = chatListAtItsEnd();
        MXStackActivity fromChat = pageFromShownRow(chat, "lease.pdf");
        ((TextView) fromChat.findViewById(R.id.edit_note_input)).setText("Grout and tiles need replacing");
        fromChat.findViewById(R.id.button_submit).performClick();
        fromChat.finish();
        ShadowLooper.idleMainLooper();
        assertFalse(showsText(shownRow(chat, "Grout and tiles need replacing"), "lease.pdf"));

        // the attachment's row, under the to-do's card, names the file: a long press on the name
        // opens the row's menu, whose Delete deletes it, and the row tells so
        assertEquals(104, feed.getAdapter().getItemViewType(1));
        // the row ends with the file's line: no spinner and no empty band under it
        View row = feedRow(page, "lease.pdf");
        TextView line = find(row, TextView.class, "lease.pdf");
        android.graphics.Rect lineAt = new android.graphics.Rect(0, 0, 0, line.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(line, lineAt);
        assertTrue(lineAt.bottom + " of " + row.getHeight(), row.getHeight() - lineAt.bottom < line.getHeight());
        pickFromMenuOf(line, R.string.delete);
        assertTrue(todosOf(board).get(0).getAttachments().isEmpty());
        assertEquals(105, feed.getAdapter().getItemViewType(1));
        assertTrue(feedRow(page, "Alice Adams: lease.pdf").getHeight() > 0);
        testing.Screens.assertNoAlertLeft();

        // her comment's row opens the page again: the file attached there gets a row, which shows,
        // scrolled up to, the file's name under what it is on and no comment
        fromChat = pageFromShownRow(chat, "Grout and tiles need replacing");
        java.io.File invoice = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "fence-invoice.txt");
        java.nio.file.Files.write(invoice.toPath(), "fence".getBytes());
        fromChat.findViewById(R.id.button_icon_plus).performClick();
        Shadows.shadowOf(fromChat).receiveResult(Shadows.shadowOf(fromChat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(invoice)));
        fromChat.finish();
        ShadowLooper.idleMainLooper();
        chat.scrollListBy(-chat.getHeight());
        ShadowLooper.idleMainLooper();
        assertFalse(showsText(shownRow(chat, "Sign the lease", "fence-invoice.txt"), "Grout and tiles need replacing"));
    }

    /** The message list of the chat of "Plans" (opened from home), which opens at its newest rows. */
    private static android.widget.ListView chatListAtItsEnd() {
        return fromTimeline("Plans", OpenChat.ChatActivity.class).findViewById(R.id.list_chat);
    }

    /** The newest row that the chat's list shows on screen with all the texts. */
    private static View shownRow(android.widget.ListView list, String... texts) {
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            boolean all = true;
            for (String text : texts) {
                all &= showsText(list.getChildAt(i), text);
            }
            if (all) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + Arrays.toString(texts));
    }

    /** Whether a view under the root shows the text on screen. */
    private static boolean showsText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** The page that a tap on the chat's shown row with the text opens. */
    private static MXStackActivity pageFromShownRow(android.widget.ListView list, String text) {
        shownRow(list, text).findViewById(R.id.messageContentLayout).performClick();
        return started(MXStackActivity.class);
    }

    @Test
    public void reminderIsSetOnAnActionFromItsMessageInTheChat() {
        UserBinder binder = signInWithBinder();
        sendApproval(binder, "Approve the invoice");
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment chat = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        Calendar remindAt = Calendar.getInstance();
        remindAt.add(Calendar.DAY_OF_MONTH, 2);
        remindAt.set(Calendar.HOUR_OF_DAY, 9);
        remindAt.set(Calendar.MINUTE, 30);

        // Set reminder, from the action's message: a day and a time
        pickFromMessageMenu(chat, "Approve the invoice", activity.getString(R.string.setReminder));
        pickReminder(chat.getParentFragmentManager(), remindAt);
        assertEquals(remindAt.getTimeInMillis() / 60000, onlyTransaction(binder).getReminderTime() / 60000);
        // the message offers to change it now
        pickFromMessageMenu(chat, "Approve the invoice", activity.getString(R.string.changeReminder));
    }

    /** Long-presses the chat's message that shows the text and picks the entry of its menu that reads the label. */
    private static void pickFromMessageMenu(Fragment chat, String text, String label) {
        testing.Screens.chatRow(chat.requireActivity(), text).findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView menu = (android.widget.ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int j = 0; j < menu.getAdapter().getCount(); j++) {
            if (label.equals(((android.view.MenuItem) menu.getAdapter().getItem(j)).getTitle().toString())) {
                menu.performItemClick(null, j, j);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }
}
