/*
 * Logs in locally and creates a binder to obtain a board, attaches that board and a stub view to
 * the presenter, adds a to-do with a note and due time, then reads the board's to-dos back through
 * a separate interactor to check the fields stuck. A second add with no details and no callback
 * checks the view still closes. Every callback writes into one shared two-slot array, and each
 * assertion reads a slot right after the call, so the test assumes callbacks have run before those
 * calls return.
 */
package app.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.interactor.BinderTodoListInteractor;
import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.Todo;
import app.model2.UserBinder;

/** A to-do created through the new-to-do presenter: created, its details sent after it, the view closed. */
@RunWith(RobolectricTestRunner.class)
public class AddTodoPresenterTest {
    /**
     * Slot 0 is reused for the login result, the binder and then the to-do list; slot 1 holds the
     * created to-do.
     */
    private final Object[] out = new Object[2];

    /**
     * Stores a success in the given slot and turns any error into an AssertionError carrying its
     * code and message.
     */
    private <T> ResultCallback<T> into(final int slot) {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                out[slot] = result;
            }

            @Override
            public void onError2(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        };
    }

    @Test
    public void theTodoCarriesItsNoteAndDueTimeAndTheViewCloses() {
        // Its result is overwritten by the next call; only the absence of an error matters here.
        new LoginInteractorImpl().loginWithLocal2("bob@example.com", null, "bob-pass", null, null, false, null, null, into(0));
        new UserBindersInteractorImpl().createBinder2("Home", false, false, this.<UserBinder>into(0));
        // Slot 0 now holds the binder from createBinder2, whose board id names the board under
        // test.
        Board board = new Board(((UserBinder) out[0]).getBoardId());

        // One-element array so the anonymous view can set the flag from inside.
        final boolean[] closed = new boolean[1];
        AddTodoPresenter presenter = new AddTodoPresenter();
        presenter.attachTodo(board);
        presenter.attachView(new TodoView() {
            @Override
            public void close() {
                closed[0] = true;
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }
        });
        // A fixed epoch-millisecond value, so the due time read back can be compared exactly.
        long due = 1_900_000_000_000L;
        presenter.addTodo("Fix the gate", "the latch is loose", false, due, null, 0, null, 0, 0, false, this.<Todo>into(1));
        assertTrue(closed[0]);
        assertNotNull(out[1]);

        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.init(board, null);
        todos.retrieveAllTodoList(this.<List<Todo>>into(0));
        @SuppressWarnings("unchecked") List<Todo> listed = (List<Todo>) out[0];
        // Exactly one, because the board was just created and the second to-do is only added
        // afterwards.
        assertEquals(1, listed.size());
        assertEquals("Fix the gate", listed.get(0).getName());
        assertEquals("the latch is loose", listed.get(0).getNote());
        assertEquals(due, listed.get(0).getDueTime());

        // one with no details and no one to report to closes the view all the same
        closed[0] = false;
        // A null callback: no result is reported, only the closing of the view is checked.
        presenter.addTodo("Oil the hinge", null, false, 0, null, 0, null, 0, 0, false, null);
        assertTrue(closed[0]);
        presenter.cleanup();
    }
}
