/*
 * Exercises sign-in, binder creation and to-do handling through the app's interactors, with
 * Captured holding each answer. A wrong password fails with 400 and the seeded one succeeds. A
 * to-do created in a new binder reads back with its name, its note and the same id through the
 * list. A subscribed list's listener hears of a later to-do once the main looper runs. Without a
 * sign-in, a binder request leaves no value.
 */
package app.interactor;

import testing.Captured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.UserBinder;

/** The SDK stand-in of stubs/, reached through the app's own interactors and models. */
@RunWith(RobolectricTestRunner.class)
public class StubSdkThroughInteractorsTest {

    /** Calls the interactors answer on the caller's thread: the last answer is kept here. */
    private static Captured<Void> signIn(String email, String password) {
        Captured<Void> result = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2(email, null, password, null, null, false, null, null, result);
        return result;
    }

    @Test
    public void wrongPasswordFailsAndTheSeedPasswordSignsIn() {
        Captured<Void> wrong = signIn("alice@example.com", "not-her-password");
        // A refused sign-in answers code 400 through the error path.
        assertEquals(Integer.valueOf(400), wrong.errorCode);
        Captured<Void> right = signIn("alice@example.com", "alice-pass");
        // A null errorCode means the error path was never called.
        assertNull(right.errorCode);
    }

    @Test
    public void createdTodoReadsBackThroughTheModelAndTheList() {
        assertNull(signIn("bob@example.com", "bob-pass").errorCode);
        Captured<UserBinder> binder = new Captured<>();
        // A non-null value means the binder was made; its board id is what the to-do interactor
        // below is bound to.
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        assertNotNull(binder.value);

        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        // The interactor works on the new binder's board; no listener is needed, since this test
        // only reads answers.
        todos.init(new Board(binder.value.getBoardId()), null);
        Captured<Todo> created = new Captured<>();
        todos.createTodo("Call the bank", "before noon", null, -1, -1, false, created);
        assertNotNull(created.value);
        assertEquals("Call the bank", created.value.getName());
        assertEquals("before noon", created.value.getNote());

        Captured<List<Todo>> listed = new Captured<>();
        todos.retrieveAllTodoList(listed);
        // A fresh binder holds only the to-do just made, so the list has exactly one entry, with
        // the created id.
        assertEquals(1, listed.value.size());
        assertEquals(created.value.getId(), listed.value.get(0).getId());
    }

    @Test
    public void subscribedListHearsTheTodoAddedLater() {
        assertNull(signIn("alice@example.com", "alice-pass").errorCode);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Errands", false, false, binder);
        final List<TaskEntity> added = new java.util.ArrayList<>();
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(new Board(binder.value.getBoardId()), new TodoListInteractor.TodoListListener() {
            @Override
            public void onTodosAdded(List<? extends TaskEntity> items) {
                // Records every to-do the subscription reports as added; deletions and updates are
                // ignored.
                added.addAll(items);
            }

            @Override
            public void onTodosDeleted(List<? extends TaskEntity> items) {
            }

            @Override
            public void onTodosUpdated(List<? extends TaskEntity> items) {
            }
        });
        Captured<List<Todo>> first = new Captured<>();
        // The first answer is the binder's current list, empty because the binder is new.
        todos.subscribe(first);
        assertEquals(0, first.value.size());

        Captured<Todo> created = new Captured<>();
        todos.createTodo("Post the letter", null, null, -1, -1, false, created);
        // the subscription hears of the to-do in the push that follows the request's answer
        ShadowLooper.idleMainLooper();
        // Exactly one addition was pushed, and it is the to-do that createTodo answered.
        assertEquals(1, added.size());
        assertEquals(created.value.getId(), added.get(0).getId());
        // The listener receives TaskEntity items, so a cast is needed to read the name.
        assertEquals("Post the letter", ((Todo) added.get(0)).getName());
    }

    @Test
    public void requestsBeforeSignInAreRefused() {
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Nobody's", false, false, binder);
        // With no session, the request fails and the captured value is never set.
        assertTrue(binder.value == null);
    }
}
