package app.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.contact.ContactInfo;
import app.docusign.NewEnvelopeViewModel;
import app.interactor.BoardCreator;
import app.interactor.FileImportInteractorImpl;
import app.interactor.LoginInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.SignatureInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.SigneeElements;
import app.model2.Submission;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignPreviewDetailFragment;
import com.belrazo.binder.ui.pageview.sign.SignaturePageFragment;
import com.talmelor.service.docusign.DSActivity;
import testing.Captured;

/** The e-sign jobs, through the SDK stand-in: a signature document made from a file and its signers; an envelope's screens. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest {

    private static UserBinder signInWithBinder() {
        Captured<Void> signedIn = new Captured<>();
        new LoginInteractorImpl().loginWithLocal2("alice@example.com", null, "alice-pass", null, null, false, null, null, signedIn);
        assertNull(signedIn.errorCode);
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Contract", false, false, binder);
        return binder.value;
    }

    /** A signature document made from a new file of the binder, with the signed-in user as its signer. */
    private static SignDocument documentWithSigner(Board board) {
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init2(board, null);
        files.setBoard(board);
        Captured<FileItem> file = new Captured<>();
        files.createWhiteboardFile2(null, 0, 0, "Lease", true, null, file);
        Captured<SignDocument> doc = new Captured<>();
        new BoardCreator(board).createSignatureFile(file.value, false, null, doc);
        SigneeElements signer = new SigneeElements();
        signer.setUser_id(MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        Captured<Void> added = new Captured<>();
        new SignatureInteractorImpl().updateSigneeElements(doc.value, Collections.singletonList(signer), null, null, added);
        assertNull(added.errorCode);
        return doc.value;
    }

    @Test
    public void documentReviewedInItsSummaryIsPreviewedAndSentToItsSigner() {
        Board board = new Board(signInWithBinder().getBoardId());
        SignDocument doc = documentWithSigner(board);
        // the page view hands a document ready for signing to its summary (openCreateSign)
        FragmentActivity activity = Robolectric.buildActivity(CreateSignActivity.class,
                CreateSignActivity.createFromIntent(0, RuntimeEnvironment.getApplication(), board.getBoardId(), doc.getId(), null)).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Lease", ((android.widget.TextView) activity.findViewById(R.id.et_action_title)).getText().toString());

        toolbar.getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ESignPreviewDetailFragment);
        assertTrue(doc.isNotCompleted() && !doc.isSigning());

        toolbar.getMenu().findItem(R.id.menu_send).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(doc.isSigning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signerPickedForADocumentMadeFromAFileIsSavedAndItsPagesOpenForSigning() {
        Board board = new Board(signInWithBinder().getBoardId());
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init2(board, null);
        files.setBoard(board);
        Captured<FileItem> file = new Captured<>();
        files.createWhiteboardFile2(null, 0, 0, "Lease", true, null, file);
        // the file's page view makes the signature document and opens the signer screen with it
        Captured<SignDocument> doc = new Captured<>();
        new BoardCreator(board).createSignatureFile(file.value, false, null, doc);
        Intent intent = ESignActivity.createIntent(RuntimeEnvironment.getApplication(), board.getBoardId(), doc.value, 4);
        FragmentActivity activity = Robolectric.buildActivity(ESignActivity.class, intent).setup().get();

        // add a signer: the member picker answers with the signed-in user, a member of the binder
        ShadowActivity shadow = Shadows.shadowOf(activity);
        activity.findViewById(R.id.btn_add_signer).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        Intent picked = new Intent()
                .putExtra("contact", new ContactInfo<>(MyProfileInteractorImpl.getInstance().getCurrentUser()))
                .putExtra("is_board_member", true);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_signers)).getAdapter().getItemCount());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next)
                .getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();

        List<Submission> signees = doc.value.getSignees();
        assertEquals(1, signees.size());
        Intent pages = null;
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            if (next.getComponent().getClassName().equals(ESignActivity.class.getName())) {
                pages = next;
            }
        }
        assertNotNull(pages);
        assertEquals(1, pages.getIntExtra("arg_type", 0));
        assertEquals(board.getBoardId(), pages.getStringExtra("binderId"));
        // the document's pages, where the signer's elements are placed
        FragmentActivity pageActivity = Robolectric.buildActivity(ESignActivity.class, pages).setup().get();
        assertTrue(pageActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SignaturePageFragment);
    }

    @Test
    public void envelopeScreensShowFileAndSignersTabsForTheBinder() {
        UserBinder binder = signInWithBinder();
        FragmentActivity activity = Robolectric.buildActivity(DSActivity.class,
                DSActivity.newInstance(RuntimeEnvironment.getApplication(), binder)).setup().get();
        ShadowLooper.idleMainLooper();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("File", tabs.getTabAt(0).getText().toString());
        assertEquals("Signers", tabs.getTabAt(1).getText().toString());
        // the file tab hands the binder to the envelope that the tabs share
        NewEnvelopeViewModel envelope = new ViewModelProvider(activity).get(NewEnvelopeViewModel.class);
        assertEquals(binder.getBoardId(), envelope.getBinderId2());
    }
}
