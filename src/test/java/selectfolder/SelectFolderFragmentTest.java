/*
 * Signs in, creates an empty binder, and opens the folder screen for it inside MXStackActivity the
 * way the file screens do, by fragment class name and a bundle. The test then adds a folder
 * through the screen's dialog and idles the main looper so the list updates. It lays out the list
 * so its row exists, and taps the row to step into the new folder. Interactor calls go through
 * answer, which hands back their result directly.
 */
package selectfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import parcel.ParcelUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.interactor.LoginInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.R;

/** A binder's folders listed, created and entered on the folder screen, as the file screens open it. */
@RunWith(RobolectricTestRunner.class)
public class SelectFolderFragmentTest {

    /**
     * Runs the call with a callback that stores the success value and turns any error into an
     * AssertionError carrying the code and message; it returns null if the callback did not run
     * before the call returned.
     */
    private static <T> T answer(java.util.function.Consumer<ResultCallback<T>> call) {
        final Object[] out = new Object[1];
        call.accept(new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                out[0] = result;
            }

            @Override
            public void onError2(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /**
     * Searches depth-first, visiting children in order, and returns the first EditText found, or
     * null if the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aFolderCreatedOnTheScreenIsListedAndOpens() {
        // The explicit <Void> gives answer its type, since nothing else on this line fixes T.
        SelectFolderFragmentTest.<Void>answer(cb -> new LoginInteractorImpl().loginWithLocal2("bob@example.com", null, "bob-pass", null, null, false, null, null, cb));
        UserBinder binder = answer(cb -> new UserBindersInteractorImpl().createBinder2("Plans", false, false, cb));

        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class)
                .putExtra("primary_fragment_clazz", SelectFolderFragment.class.getName())
                .putExtra("primary_fragment_args", args);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.select_folder_list);
        assertEquals(0, list.getAdapter().getItemCount());

        activity.findViewById(R.id.select_folder_new).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Reports");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the create reaches the list before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The RecyclerView only binds rows after a measure and layout pass; without these,
        // findViewByPosition would return null for row 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertNotNull(row);
        assertEquals("Reports", ((TextView) row.findViewById(R.id.select_folder_item_name)).getText().toString());
        // Tapping the row enters the folder: the title becomes the folder's name, and the list
        // then holds no rows.
        row.performClick();
        assertEquals("Reports", ((TextView) activity.findViewById(R.id.select_folder_title)).getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
