package com.belrazo.binder.ui.action;

import testing.Captured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.contact.ContactInfo;
import app.interactor.BinderTodoListInteractor;
import app.interactor.LoginInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.Todo;
import app.model2.UserBinder;
import app.res.R;

/** The actions part: to-dos, actions, transactions, flows and forms, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobsTest {

    private static UserBinder signInWithBinder() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        return binder.value;
    }

    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static void dump(android.view.View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v instanceof TextView ? ((TextView) v).getText() : "") + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /** The row of the list, bound as the list binds it, that shows the text; null if none does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static android.view.View rowShowing(androidx.recyclerview.widget.RecyclerView list, String text) {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            holder.itemView.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
            dump(holder.itemView, "ROW" + i + " ");
            if (!found.isEmpty()) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** A tap on an item of the screen's options menu. */
    private static void menu(FragmentActivity activity, int itemId) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** The picker of assignees answers with the binder's owner. */
    private static void pickOwner(FragmentActivity activity, Board board) {
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        System.out.println("USERS " + board.getUsers(true).size() + " " + (board.getUsers(true).isEmpty() ? "" : board.getUsers(true).get(0).getUserId()));
        answer.putExtra("contact", new ContactInfo<>(board.getUsers(true).get(0)));
        answer.putExtra("is_board_member", true);
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newTodoIsAssignedAndCopiedIntoTheBinder() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        FragmentActivity activity = Robolectric.buildActivity(NewActionActivity.class,
                NewActionActivity.Companion.createTypedIntent(RuntimeEnvironment.getApplication(), binder.getBoardId(), 200)).setup().get();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container);
        ((TextView) details.requireView().findViewById(R.id.et_action_title)).setText("Fix the gate");
        ((TextView) details.requireView().findViewById(R.id.et_action_description)).setText("the latch is loose");
        menu(activity, R.id.menu_next);
        ShadowLooper.idleMainLooper();

        Fragment assignees = top(activity);
        assertTrue(String.valueOf(assignees), assignees instanceof ActionMultipleAssigneesFragment);
        assignees.requireView().findViewById(R.id.multiple_assignees_add).performClick();
        pickOwner(activity, board);
        menu(activity, 832);
        ShadowLooper.idleMainLooper();

        Fragment preview = top(activity);
        assertTrue(String.valueOf(preview), preview instanceof ActionPreviewFragment);
        menu(activity, R.id.item_send);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(board, null);
        Captured<List<Todo>> listed = new Captured<>();
        todos.retrieveAllTodoList(listed);
        assertEquals(1, listed.value.size());
        assertEquals("Fix the gate", listed.value.get(0).getName());
        assertEquals("the latch is loose", listed.value.get(0).getNote());
        assertEquals(board.getUsers(true).get(0).getUserId(), listed.value.get(0).getAssignee().getUserId());
    }

    @Test
    public void todoListedInTheActionsTabIsCompletedFromItsPage() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UserBinder binder = signInWithBinder();
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(new Board(binder.getBoardId()), null);
        Captured<Todo> created = new Captured<>();
        todos.createTodo("Call the bank", "before noon", null, -1, -1, false, created);

        FragmentActivity activity = Robolectric.buildActivity(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class,
                com.belrazo.mepsdk.domain.OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        app.binder.presenter.BinderFragment binderPage = (app.binder.presenter.BinderFragment) activity.getSupportFragmentManager().getFragments().get(0);
        binderPage.showActionsTab();
        ShadowLooper.idleMainLooper();
        Fragment actions = null;
        for (Fragment f : binderPage.getChildFragmentManager().getFragments()) {
            System.out.println("CHILD " + f);
            if (f instanceof com.belrazo.mepsdk.actions.ActionsFragment) actions = f;
        }
        assertTrue(actions != null);
        androidx.recyclerview.widget.RecyclerView list = actions.requireView().findViewById(R.id.recyclerview_actions);
        android.view.View row = rowShowing(list, "Call the bank");
        assertTrue(row != null);

        // the row opens the to-do's details, whose action button completes it
        row.performClick();
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        FragmentActivity detailsPage = (FragmentActivity) Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, details).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment todoPage = top(detailsPage);
        System.out.println("TODOPAGE " + todoPage);
        dump(todoPage.requireView(), "TP ");
        todoPage.requireView().findViewById(R.id.btn_action).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.model2.Todo.class.cast(created.value).isCompleted());
    }

    @Test
    public void newApprovalIsSentToTheBinder() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        FragmentActivity activity = Robolectric.buildActivity(NewActionActivity.class,
                NewActionActivity.Companion.createTypedIntent(RuntimeEnvironment.getApplication(), binder.getBoardId(), 10)).setup().get();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container);
        ((TextView) details.requireView().findViewById(R.id.et_action_title)).setText("Sign off the budget");
        menu(activity, R.id.menu_next);
        Fragment assignees = top(activity);
        System.out.println("TOP1 " + assignees);
        androidx.recyclerview.widget.RecyclerView roles = assignees.requireView().findViewById(R.id.M);
        roles.measure(0, 0);
        roles.layout(0, 0, 1000, 2000);
        System.out.println("ROLES " + roles.getChildCount());
        android.view.View row = roles.getChildAt(0);
        if (row.findViewById(R.id.c4).getVisibility() == android.view.View.VISIBLE) row.findViewById(R.id.c4).performClick();
        else row.findViewById(R.id.Ek).performClick();
        pickOwner(activity, board);
        menu(activity, 831);
        System.out.println("TOP2 " + top(activity));
        menu(activity, R.id.item_send);
        System.out.println("FINISHING " + activity.isFinishing());
        assertTrue(activity.isFinishing());
        app.interactor.TransactionListInteractor transactions = new app.interactor.TransactionListInteractor();
        transactions.setBoard(board);
        java.util.List<String> ids = new Board(binder.getBoardId()).getStringListProperty("transactions");
        System.out.println("TX " + ids);
        assertEquals(1, ids.size());
        assertEquals("Sign off the budget", app.model2.Transaction.create(binder.getBoardId(), ids.get(0)).getTitle());
    }

    @Test
    public void newFileRequestIsSentToTheBinder() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        FragmentActivity activity = Robolectric.buildActivity(NewActionActivity.class,
                NewActionActivity.Companion.createTypedIntent(RuntimeEnvironment.getApplication(), binder.getBoardId(), 30)).setup().get();
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container);
        ((TextView) details.requireView().findViewById(R.id.et_action_title)).setText("Upload the receipts");
        menu(activity, R.id.menu_next);

        Fragment assignees = top(activity);
        assertTrue(String.valueOf(assignees), assignees instanceof ActionMultipleAssigneesFragment);
        assignees.requireView().findViewById(R.id.multiple_assignees_add).performClick();
        pickOwner(activity, board);
        menu(activity, 832);
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof ActionPreviewFragment);
        menu(activity, R.id.item_send);
        assertTrue(activity.isFinishing());

        java.util.List<String> ids = new Board(binder.getBoardId()).getStringListProperty("transactions");
        assertEquals(1, ids.size());
        app.model2.Transaction request = app.model2.Transaction.create(binder.getBoardId(), ids.get(0));
        assertEquals("Upload the receipts", request.getTitle());
        System.out.println("FR steps " + request.getSteps().size() + " type " + request.getType());
    }
}
