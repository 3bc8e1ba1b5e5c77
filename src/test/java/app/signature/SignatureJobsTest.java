package app.signature;

import static testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.os.Bundle;
import android.widget.ListView;
import app.signature2.SignStatusFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import parcel.ParcelUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.contact.ContactInfo;
import app.docusign.DocuSignService;
import app.docusign.DocusignManager;
import app.model.Envelope;
import android.widget.EditText;
import app.model2.User;
import app.docusign.NewEnvelopeViewModel;
import app.binder2.UserSignatureStampManager;
import app.interactor.BoardCreator;
import app.interactor.FileImportInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.SignatureInteractorImpl;
import app.interactor.UserBindersInteractorImpl;
import app.media2.SignFlow;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.PageElement;
import app.model2.SignDocument;
import app.model2.SigneeElements;
import app.model2.Submission;
import app.model2.UserBinder;
import app.res.R;
import app.workflow.ServiceLocator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.ESignPreviewDetailFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.central.auth.OAuthActivity;
import com.belrazo.binder.ui.pageview.sign.SignaturePageFragment;
import com.belrazo.binder.ui.pageview.sign.stamp.StampActivity;
import com.talmelor.service.docusign.DSActivity;
import testing.Captured;
import testing.Screens;
import testing.Session;

/** The e-sign jobs, through the SDK stand-in: a signature document made from a file, its signers, sending and signing it; the external e-sign account and its envelope screens. */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest {

    private static UserBinder signInWithBinder() {
        Session.signIn("alice@example.com", "alice-pass");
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
        return documentWithSigner(board, file.value);
    }

    /** A signature document made from the file, with the signed-in user as its signer. */
    private static SignDocument documentWithSigner(Board board, FileItem file) {
        Captured<SignDocument> doc = new Captured<>();
        new BoardCreator(board).createSignatureFile(file, false, null, doc);
        SigneeElements signer = new SigneeElements();
        signer.setUser_id(MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        Captured<Void> added = new Captured<>();
        new SignatureInteractorImpl().updateSigneeElements(doc.value, Collections.singletonList(signer), null, null, added);
        assertNull(added.errorCode);
        return doc.value;
    }

    /** Invites bob into the binder; answers his user id. */
    private static String inviteBob(UserBinder binder) {
        app.request.ChatSearchRequest invite = new app.request.ChatSearchRequest();
        invite.setEmails(Collections.singletonList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(binder, invite, 200, null, false, false, new Captured<Void>());
        for (app.model2.BoardCollaborator member : new Board(binder.getBoardId()).getUsers(true)) {
            if ("bob@example.com".equals(member.getEmail())) {
                return member.getUserId();
            }
        }
        throw new AssertionError("bob is no member");
    }

    /** The document sent, the page view starts signing it (startSigning): the signer's signature screen. */
    private static FragmentActivity signingScreenOfSent(Board board, SignDocument doc) {
        new BoardCreator(board).completeSignatureFile(doc, new Captured<Void>());
        assertEquals(20, doc.getSignStatus());
        FragmentActivity pages = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SignFlow.doSign(board, doc, 0, pages, false);
        return Robolectric.buildActivity(MXSignActivity.class, Shadows.shadowOf(pages).getNextStartedActivity()).setup().get();
    }

    /** The signature screen's editor: a signature typed in the first font, handed back to the screen; answers the editor's result. */
    private static Intent typedSignature(FragmentActivity signing) {
        signing.findViewById(R.id.wv).performClick();
        ShadowActivity.IntentForResult editorIntent = Shadows.shadowOf(signing).getNextStartedActivityForResult();
        FragmentActivity editor = Robolectric.buildActivity(MXStackActivity.class, editorIntent.intent).setup().get();
        editor.findViewById(R.id.fontOne).performClick();
        editor.findViewById(R.id.done).performClick();
        assertTrue(editor.isFinishing());
        ShadowActivity editorShadow = Shadows.shadowOf(editor);
        Shadows.shadowOf(signing).receiveResult(editorIntent.intent, editorShadow.getResultCode(), editorShadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        return editorShadow.getResultIntent();
    }

    @Test
    public void documentReviewedInItsSummaryIsPreviewedAndSentToItsSigner() {
        Board board = new Board(signInWithBinder().getBoardId());
        SignDocument doc = documentWithSigner(board);
        // the page view hands a document ready for signing to its summary (openCreateSign)
        FragmentActivity activity = Robolectric.buildActivity(CreateSignActivity.class,
                CreateSignActivity.createFromIntent(0, RuntimeEnvironment.getApplication(), board.getBoardId(), doc.getId(), null)).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // the summary shows the document's title, which the view model commits
        assertEquals("Lease", ((TextView) activity.findViewById(R.id.et_action_title)).getText().toString());

        toolbar.getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ESignPreviewDetailFragment);
        assertEquals(0, doc.getSignStatus());

        toolbar.getMenu().findItem(R.id.menu_send).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(20, doc.getSignStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signerPicksAFontSignatureAndInitialsAndGoesOnToSignThePages() {
        Board board = new Board(signInWithBinder().getBoardId());
        // the page view starts signing (startSigning): the signer's signature screen opens
        FragmentActivity signing = signingScreenOfSent(board, documentWithSigner(board));
        ((TextView) signing.findViewById(R.id.mo)).setText("Alice Adams");
        ((TextView) signing.findViewById(R.id.m)).setText("AA");
        View save = signing.findViewById(R.id.p);

        // the signature editor: a typed signature in the first font
        Intent typed = typedSignature(signing);
        assertTrue(save.isEnabled());

        save.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Alice Adams", MyProfileInteractorImpl.getInstance().getCurrentUser().getLegalName());
        assertEquals("AA", MyProfileInteractorImpl.getInstance().getCurrentUser().getInitialsText());
        assertEquals(typed.getStringExtra("KEY_SIGN_FILE_PATH"), MyProfileInteractorImpl.getInstance().getFlowDescription());
        // the document's pages open for signing, in place of the signature screen
        Intent next = Shadows.shadowOf(signing).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PagerActivity.Mode.SIGN.name(), next.getStringExtra("mode"));
        assertTrue(signing.isFinishing());
        FragmentActivity pagesScreen = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        assertTrue(pagesScreen.findViewById(R.id.menu_sign).isShown());
    }

    @Test
    public void signerPicksOneOfTheirStampsAndItsImageGoesBackToThePage() {
        String path = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "stamp.png").getPath();
        FragmentActivity activity = stampPickerOfAStamp(path);
        RecyclerView stamps = activity.findViewById(R.id.rc_select_stamp);
        assertEquals(2, stamps.getAdapter().getItemCount());
        View apply = activity.findViewById(R.id.btn_apply);
        assertFalse(apply.isEnabled());

        View row = stamps.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Approved", ((TextView) row.findViewById(R.id.title_view)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(apply.isEnabled());
        apply.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(path, Shadows.shadowOf(activity).getResultIntent().getStringExtra("extra_arg_stamp_path"));
    }

    /** The user's stamp of the image (uploaded as the stamp screen's add step does) and the stamp picker, which the page view's stamp element opens (onPickStamp). */
    private static FragmentActivity stampPickerOfAStamp(String path) {
        signInWithBinder();
        Captured<Void> uploaded = new Captured<>();
        new UserSignatureStampManager(ServiceLocator.getSdkClient(), MyProfileInteractorImpl.getInstance().getCurrentUser())
                .uploadStamp(path, "Approved", uploaded);
        assertNull(uploaded.errorCode);
        FragmentActivity activity = Robolectric.buildActivity(StampActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void stampTrashedFromItsRowMenuIsGoneFromThePicker() {
        FragmentActivity activity = stampPickerOfAStamp(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "stamp.png").getPath());
        RecyclerView stamps = activity.findViewById(R.id.rc_select_stamp);
        stamps.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_menu).performClick();
        ListView menu = find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, null);
        assertEquals(activity.getString(R.string.stamp_delete), String.valueOf(menu.getAdapter().getItem(0)));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowLooper.idleMainLooper();
        // only the add row is left, and the user has no stamp
        assertEquals(1, stamps.getAdapter().getItemCount());
        assertTrue(MyProfileInteractorImpl.getInstance().getCurrentUser().getStringListProperty("signature_stamps").isEmpty());
    }

    /** The files tab's e-sign entry of the binder "Contract", opened from home, where the user links their account of the e-sign service: the envelope screen it opens. */
    private static Intent linkAccountFromTheFilesTab() {
        FragmentActivity chat = chatFromTimeline("Contract");
        Fragment binderPage = chat.getSupportFragmentManager().getFragments().get(0);
        ((TabLayout) binderPage.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        find(chat.findViewById(R.id.fragment_container), Button.class, chat.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, chat.getString(R.string.import_esign)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DocusignManager.getInstance().isLoggedIn());

        // not linked yet: the user signs in to the e-sign service
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(OAuthActivity.class, signIn.intent).setup().get();
        Shadows.shadowOf(chat).receiveResult(signIn.intent, Shadows.shadowOf(page).getResultCode(), Shadows.shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(DocusignManager.getInstance().isLoggedIn());

        return Shadows.shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void eSignEntryOfTheFilesTabLinksTheAccountAndOpensTheEnvelopeTabs() {
        UserBinder binder = signInWithBinder();
        Intent envelope = linkAccountFromTheFilesTab();
        FragmentActivity activity = Robolectric.buildActivity(DSActivity.class, envelope).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("File", tabs.getTabAt(0).getText().toString());
        assertEquals("Signers", tabs.getTabAt(1).getText().toString());
        // the file tab hands the binder to the envelope that the tabs share
        NewEnvelopeViewModel model = new ViewModelProvider(activity).get(NewEnvelopeViewModel.class);
        assertEquals(binder.getBoardId(), model.getBinderId2());
    }

    @Test
    public void fieldDraggedOntoAPageForTheSigneePickedThereIsInTheDocumentSent() {
        Board board = new Board(signInWithBinder().getBoardId());
        SignDocument doc = documentWithSigner(board);
        // the signature step hands the document's pages on to be signed now (finishUpload)
        FragmentActivity pages = Robolectric.buildActivity(ESignActivity.class,
                ESignActivity.createIntent(RuntimeEnvironment.getApplication(), board.getBoardId(), doc, 3)).setup().get();
        ShadowLooper.idleMainLooper();
        // the document's summary, left to place fields on its pages
        Robolectric.buildActivity(CreateSignActivity.class, CreateSignActivity.createFromIntent(0,
                RuntimeEnvironment.getApplication(), board.getBoardId(), doc.getId(), null)).setup().get().onBackPressed();
        ShadowLooper.idleMainLooper();
        placeSignatureFieldAndSend(pages, 0, 1);
        assertEquals(20, doc.getSignStatus());
        assertEquals(1, doc.getSignees().get(0).getElementsCount());
    }

    @Test
    public void fieldTappedOnThePreparersPageIsReassignedToTheOtherSigneePickedForIt() throws java.io.IOException {
        UserBinder binder = signInWithBinder();
        String bobId = inviteBob(binder);
        Board board = new Board(binder.getBoardId());
        // a document made from a photo of 200 x 120, with alice and bob its signees
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "lease.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(200, 120, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init2(board, null);
        files.setBoard(board);
        Captured<FileItem> file = new Captured<>();
        files.createImageFile4(null, null, png.getPath(), "Lease", 200, 120, null, null, false, null, file);
        Captured<SignDocument> made = new Captured<>();
        new BoardCreator(board).createSignatureFile(file.value, false, null, made);
        SignDocument doc = made.value;
        SigneeElements alice = new SigneeElements();
        alice.setUser_id(MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        new SignatureInteractorImpl().updateSigneeElements(doc, Collections.singletonList(alice), null, null, new Captured<Void>());
        SigneeElements bob = new SigneeElements();
        bob.setUser_id(bobId);
        new SignatureInteractorImpl().updateSigneeElements(doc, Collections.singletonList(bob), null, null, new Captured<Void>());
        String fieldId = signatureFieldFor(doc, MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        FragmentActivity pages = Robolectric.buildActivity(ESignActivity.class,
                ESignActivity.createIntent(RuntimeEnvironment.getApplication(), board.getBoardId(), doc, 3)).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // a tap on the field placed for alice selects it
        com.belrazo.binder.ui.pageview.PageViewFragment pageView = (com.belrazo.binder.ui.pageview.PageViewFragment)
                pages.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.widget.ImageView page = (android.widget.ImageView) pageView.getPrimaryFragment().getPageView();
        float[] at = {100f, 60f};
        page.getImageMatrix().mapPoints(at);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertEquals(fieldId, pageView.getPrimaryFragment().selectedElementId());

        // reassign: the picker lists both signees
        pages.findViewById(R.id.btn_reassign_signee).performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(pages).getNextStartedActivityForResult();
        FragmentActivity select = Robolectric.buildActivity(MXStackActivity.class, picker.intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView signees = select.findViewById(R.id.signees_recyclerview);
        assertEquals(2, signees.getAdapter().getItemCount());

        // bob, picked and confirmed: the field is his now
        signees.findViewHolderForAdapterPosition(1).itemView.performClick();
        select.findViewById(R.id.btn_action).performClick();
        assertTrue(select.isFinishing());
        Shadows.shadowOf(pages).receiveResult(picker.intent, Shadows.shadowOf(select).getResultCode(), Shadows.shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
        app.model2.SignatureField field = new app.model2.SignatureField();
        field.setObjectId(board.getBoardId());
        field.setId(fieldId);
        assertEquals(doc.getSignees().get(1).getId(), field.getSignee().getId());
        assertEquals(0, doc.getSignees().get(0).getElementsCount());
        assertEquals(1, doc.getSignees().get(1).getElementsCount());
    }

    /** A signature field on the document's first page, given to its signer (the user) as the page view saves a dropped field; answers the field's id. */
    private static String signatureFieldFor(SignDocument doc, String userId) {
        PageElement field = new PageElement();
        field.setPageId(doc.getPages().get(0).getId());
        field.setType(60);
        field.setSvgTag("<rect x=\"40.0\" y=\"40.0\" width=\"120.0\" height=\"40.0\"/>");
        field.setClientUuid("field-1");
        Captured<List<PageElement>> placed = new Captured<>();
        new SignatureInteractorImpl().updatePageElements(doc, Collections.singletonList(field), null, null, placed);
        SigneeElements signer = new SigneeElements();
        signer.setSignee_id(doc.getSignees().get(0).getId());
        signer.setUser_id(userId);
        signer.setElements(Collections.singletonList(placed.value.get(0).getElementId()));
        Captured<Void> given = new Captured<>();
        new SignatureInteractorImpl().updateSigneeElements(doc, null, Collections.singletonList(signer), null, given);
        assertNull(given.errorCode);
        return placed.value.get(0).getElementId();
    }

    @Test
    public void signDetailsOfASentDocumentListItsSignerAsStarted() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        SignDocument doc = documentWithSigner(board);
        signatureFieldFor(doc, MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        Captured<Void> sent = new Captured<>();
        new BoardCreator(board).completeSignatureFile(doc, sent);
        // the page view's sign menu opens the details of its document (SIGN_DETAILS)
        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(doc);
        vo.setSignFile(true);
        Bundle args = new Bundle();
        args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo));
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
        FragmentActivity pages = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UiUtils.startStackWithFragmentClass(pages, Navigator.getActivityClass(8), SignStatusFragment.class, args);
        FragmentActivity status = Robolectric.buildActivity(MXStackActivity.class, Shadows.shadowOf(pages).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = find(status.getWindow().getDecorView(), ListView.class, null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName(),
                ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        // a signee with fields: not "not started"
        assertNotEquals(status.getString(R.string.SR_Status_Editor_Align_Not_Started), ((TextView) row.findViewById(R.id.cancel_tv)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signerDrawsTheirSignatureWhichIsSavedAsTheirsAndClearsIt() throws InterruptedException {
        Board board = new Board(signInWithBinder().getBoardId());
        FragmentActivity signing = signingScreenOfSent(board, documentWithSigner(board));
        FragmentActivity editor = signatureEditorOf(signing);

        // one stroke on the signature pad
        View pad = editor.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 30, 0));
        editor.findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        String path = Shadows.shadowOf(editor).getResultIntent().getStringExtra("KEY_SIGN_FILE_PATH");
        assertTrue(new java.io.File(path).isFile());
        // the drawing is the user's signature now
        assertEquals(path, MyProfileInteractorImpl.getInstance().getFlowDescription());

        // the editor again (the signature screen opens it once in 2 s, by the wall clock): Clear, then Done takes the saved signature away
        Thread.sleep(2100);
        editor = signatureEditorOf(signing);
        editor.findViewById(R.id.clear).performClick();
        editor.findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals("", Shadows.shadowOf(editor).getResultIntent().getStringExtra("KEY_SIGN_FILE_PATH"));
        assertEquals("", MyProfileInteractorImpl.getInstance().getFlowDescription());
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasSignature());
    }

    /** The signature screen's signature, tapped: its editor. */
    private static FragmentActivity signatureEditorOf(FragmentActivity signing) {
        signing.findViewById(R.id.wv).performClick();
        Intent editor = Shadows.shadowOf(signing).getNextStartedActivityForResult().intent;
        // (the screens started before it are passed over)
        while (!signature2.SignatureDialog.class.getName().equals(editor.getStringExtra("primary_fragment_clazz"))) {
            editor = Shadows.shadowOf(signing).getNextStartedActivityForResult().intent;
        }
        return Robolectric.buildActivity(MXStackActivity.class, editor).setup().get();
    }

    /** The user made an envelope at the service: a document (Lease.pdf), and a signer's role to fill; answers its id. */
    private static String envelopeMadeAtTheService() throws java.io.IOException {
        java.io.File lease = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "lease-content.pdf");
        java.nio.file.Files.write(lease.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        Envelope.Recipient role = new Envelope.Recipient();
        role.name = "Tenant";
        return DocuSignService.INSTANCE.createEnvelope(DocusignManager.getInstance().accessToken(), "Lease",
                Collections.singletonList("Lease.pdf"), Collections.singletonList(role), Collections.singletonList(lease));
    }

    /**
     * The user made an envelope at the service (a document, and a signer's role to fill); the files tab's
     * e-sign entry sends it to the signed-in user, picked for its signer, as "Lease for signing", and its
     * screen closes; answers the envelope's id.
     */
    private static String envelopeSentToTheUser(UserBinder binder) throws java.io.IOException, InterruptedException {
        Intent tabsIntent = linkAccountFromTheFilesTab();
        String envelopeId = envelopeMadeAtTheService();
        FragmentActivity activity = Robolectric.buildActivity(DSActivity.class, tabsIntent).setup().get();
        ShadowLooper.idleMainLooper();

        // the file tab lists the envelopes not sent yet; the one picked shows its documents
        ListView files = activity.findViewById(R.id.envelope_documents);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Lease.pdf", files.getAdapter().getItem(0));

        // its signer gets a member of the binder
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView signers = activity.findViewById(R.id.docusign_select_signers_recyclerview);
        assertEquals(1, signers.getAdapter().getItemCount());
        signers.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        Intent picked = new Intent()
                .putExtra("contact", new ContactInfo<>(me))
                .putExtra("is_board_member", true)
                .putExtra("signer_id", picker.intent.getStringExtra("signer_id"));
        Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        assertEquals(me.getDisplayName(), ((TextView) signers.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.signer_name)).getText().toString());

        // Next, then the envelope's title and Send
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_content_library_esign_next);
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.envelope_title)).setText("Lease for signing");
        activity.findViewById(R.id.envelope_send).performClick();
        // the envelope's transaction is made in the screen's temp binder and copied into the binder; then the screen closes
        for (int tries = 0; tries < 250 && !activity.isFinishing(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return envelopeId;
    }

    @Test
    public void envelopeMadeAtTheServiceIsSentToTheMemberPickedForItsSignerAndItsScreenCloses() throws Exception {
        UserBinder binder = signInWithBinder();
        String envelopeId = envelopeSentToTheUser(binder);

        DocuSignService.StoredEnvelope sent = DocuSignService.INSTANCE.getEnvelope(envelopeId);
        assertEquals("sent", sent.getStatus());
        assertEquals("Lease for signing", sent.getTitle());
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail(), sent.getRecipients().get(0).email);
        // the binder holds the envelope's transaction
        List<String> transactions = new Board(binder.getBoardId()).getStringListProperty("transactions");
        assertEquals(1, transactions.size());
        assertEquals("Lease for signing", app.model2.Transaction.create(binder.getBoardId(), transactions.get(0)).getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void envelopeSentFromTheBarsNextOfTheEnvelopeScreensIsListedUnderPending() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        Intent tabsIntent = linkAccountFromTheFilesTab();
        envelopeMadeAtTheService();
        FragmentActivity activity = Robolectric.buildActivity(DSActivity.class, tabsIntent).setup().visible().get();
        idleAWhile();
        ListView files = activity.findViewById(R.id.envelope_documents);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        ShadowLooper.idleMainLooper();

        // the signers page: its signer picked from the binder's members (bob), then the bar's Next
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idleAWhile();
        RecyclerView signers = activity.findViewById(R.id.docusign_select_signers_recyclerview);
        signers.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        FragmentActivity picker = Robolectric.buildActivity(com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity.class, pick.intent).setup().get();
        idleAWhile();
        rowShowing(picker.findViewById(R.id.recyclerView), "Bob Brown").performClick();
        Shadows.shadowOf(activity).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        idleAWhile();
        Button next = (Button) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_content_library_esign_next).getActionView().findViewById(R.id.btn_menu);
        assertTrue(next.isShown());
        assertEquals(activity.getString(R.string.Next), next.getText().toString());
        next.performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.envelope_title)).setText("Lease for signing");
        activity.findViewById(R.id.envelope_send).performClick();
        for (int tries = 0; tries < 250 && !activity.isFinishing(); tries++) {
            idleAWhile();
        }
        assertTrue(activity.isFinishing());

        // alice's binder's Actions tab lists it under Pending (bob's turn)
        FragmentActivity chat = chatFromTimeline("Contract");
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idleAWhile();
        RecyclerView actions = chat.findViewById(R.id.recyclerview_actions);
        actions.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        actions.layout(0, 0, 320, 2000);
        int pending = -1;
        int sent = -1;
        for (int i = 0; i < actions.getChildCount(); i++) {
            pending = find(actions.getChildAt(i), TextView.class, chat.getString(R.string.pending_actions_header)) != null ? i : pending;
            sent = find(actions.getChildAt(i), TextView.class, "Lease for signing") != null ? i : sent;
        }
        assertTrue(pending + " " + sent, pending >= 0 && sent > pending);
    }

    /** The binder's chat, opened as the timeline opens it: its envelope's feed, whose menu's entry with the id is picked. */
    private static void pickFromTheEnvelopeFeedsMenu(UserBinder binder, int itemId) {
        pickFromTheFeedsMenu(binder, R.id.message_text, itemId, feed -> feed.getTransaction() != null);
    }

    /** The binder's chat, opened as the timeline opens it: its last feed of the kind, whose view's menu's entry with the id is picked. */
    private static void pickFromTheFeedsMenu(UserBinder binder, int viewId, int itemId, java.util.function.Predicate<app.model2.Feed> kind) {
        lastFeedRowOf(binder, kind).findViewById(viewId).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemId);
    }

    /** The binder's chat, opened as the timeline opens it: the row of its last feed of the kind. */
    private static View lastFeedRowOf(UserBinder binder, java.util.function.Predicate<app.model2.Feed> kind) {
        FragmentActivity chatScreen = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment chat = chatScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) ((ListView) chat.getView()
                .findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        View row = null;
        for (int i = 0; i < feeds.getCount(); i++) {
            if (kind.test(((app.contact.ChatItem) feeds.getItem(i)).getFeed())) {
                row = feeds.getView(i, null, new ListView(chatScreen));
            }
        }
        return row;
    }

    @Test
    public void sentEnvelopeEditedFromItsChatFeedPreviewsItsDocument() throws Exception {
        UserBinder binder = signInWithBinder();
        envelopeSentToTheUser(binder);
        // the envelope's feed in the binder's chat: Edit opens the envelope's preview
        pickFromTheEnvelopeFeedsMenu(binder, 162);
        FragmentActivity edit = Robolectric.buildActivity(com.belrazo.binder.ui.action.NewActionActivity.class, Screens.nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.getSupportFragmentManager().findFragmentById(R.id.new_action_fragment_container)
                instanceof com.talmelor.service.docusign.EnvelopePreviewFragment);

        // its documents, as the envelope's transaction names them (the page renderer, which a tap opens, is not here)
        RecyclerView documents = edit.findViewById(R.id.rv_attachments);
        assertEquals(1, documents.getAdapter().getItemCount());
        assertNotNull(rowShowing(documents, "Lease.pdf"));
    }

    @Test
    public void cancellingTheTransactionOfASentEnvelopeVoidsTheEnvelopeAtTheService() throws Exception {
        UserBinder binder = signInWithBinder();
        String envelopeId = envelopeSentToTheUser(binder);
        List<String> transactions = new Board(binder.getBoardId()).getStringListProperty("transactions");
        // the envelope's id is the one its transaction's e-sign data names
        app.docusign.DocusignHelper.cancelEnvelope(null, app.model2.Transaction.create(binder.getBoardId(), transactions.get(0)));
        assertEquals("voided", DocuSignService.INSTANCE.getEnvelope(envelopeId).getStatus());
    }

    /** The document's summary, Next, and its preview's document row (onItemOpened): the pages it opens. */
    private static FragmentActivity pagesFromThePreview(Board board, SignDocument doc) {
        FragmentActivity summary = Robolectric.buildActivity(CreateSignActivity.class,
                CreateSignActivity.createFromIntent(0, RuntimeEnvironment.getApplication(), board.getBoardId(), doc.getId(), null)).setup().get();
        ((Toolbar) summary.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        ((ESignPreviewDetailFragment) summary.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onItemOpened(doc);
        Intent opened = Shadows.shadowOf(summary).getNextStartedActivity();
        assertEquals(board.getBoardId(), opened.getStringExtra("binderId"));
        FragmentActivity pages = Robolectric.buildActivity(ESignActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        return pages;
    }

    @Test
    public void documentOpenedFromItsPreviewShowsItsPages() {
        Board board = new Board(signInWithBinder().getBoardId());
        SignDocument doc = documentWithSigner(board);
        FragmentActivity pages = pagesFromThePreview(board, doc);

        com.belrazo.binder.ui.pager.BinderPager pager = pages.findViewById(R.id.PAGER);
        assertEquals(1, pager.getAdapter().getCount());
        Entity page = ((com.belrazo.binder.ui.pager.BinderPagerAdapter) pager.getAdapter()).getEntityAt(0);
        assertEquals(doc.getPages().get(0).getId(), page.getId());
    }

    /** The row of the list, bound as the list binds it, that shows the text. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View rowShowing(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder;
            try {
                holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            } catch (IllegalStateException sharedHeader) {
                continue;
            }
            adapter.bindViewHolder(holder, i);
            if (find(holder.itemView, TextView.class, text) != null) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The binder's chat, opened from its row in the home screen's timeline. */
    private static FragmentActivity chatFromTimeline(String name) {
        FragmentActivity home = Screens.home();
        View title = find(home.getWindow().getDecorView(), TextView.class, name);
        while (!(title.getParent() instanceof RecyclerView)) {
            title = (View) title.getParent();
        }
        title.performClick();
        return Robolectric.buildActivity(OpenChat.ChatActivity.class, Screens.nextStarted()).setup().get();
    }

    /** The row of the list showing the text, once the list's content has come. */
    private static View rowShownSoon(RecyclerView list, String text) {
        for (int tries = 0; tries < 250; tries++) {
            ShadowLooper.idleMainLooper();
            try {
                return rowShowing(list, text);
            } catch (AssertionError | NullPointerException notYet) {
                SystemClock.sleep(20);
            }
        }
        return rowShowing(list, text);
    }

    /** The screen's top fragment. */
    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void eSignTemplateOfTheContentLibraryOpensItsSignerSelectionFromTheActionsTab() {
        FragmentActivity signers = signerSelectionOfTheLibrarysTemplate(signInWithBinder()).get();
        assertTrue(String.valueOf(top(signers)), top(signers) instanceof com.belrazo.binder.ui.pageview.sign.SignerSelectionFragment);
    }

    @Test
    public void signerSelectionRecreatedAsOnARotationIsClosedFromItsToolbar() {
        org.robolectric.android.controller.ActivityController<CreateSignActivity> signers = signerSelectionOfTheLibrarysTemplate(signInWithBinder());
        signers.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(top(signers.get())), top(signers.get()) instanceof com.belrazo.binder.ui.pageview.sign.SignerSelectionFragment);
        androidx.appcompat.widget.Toolbar toolbar = signers.get().findViewById(R.id.toolbar);
        assertEquals(signers.get().getString(R.string.Close), String.valueOf(toolbar.getNavigationContentDescription()));
        find(signers.get().findViewById(R.id.toolbar), android.widget.ImageButton.class, null).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(signers.get().isFinishing());
    }

    /** The org's content library holds an e-sign template; the binder's Actions tab: Add, from the content library, its template, whose Sign opens its signer selection. */
    private static org.robolectric.android.controller.ActivityController<CreateSignActivity> signerSelectionOfTheLibrarysTemplate(UserBinder binder) {
        // the org's content library holds an e-sign template
        Captured<List<Board>> libraries = new Captured<>();
        new UserBindersInteractorImpl().retrieveContentLibraryBinders(null, null, false, false, libraries);
        documentWithSigner(libraries.value.get(0));

        // the binder's Actions tab: Add, from the content library, its e-sign template
        FragmentActivity chat = chatFromTimeline("Contract");
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        chat.findViewById(R.id.btn_add_actions).performClick();
        find(chat.findViewById(R.id.import_container), TextView.class, chat.getString(R.string.import_content_library)).performClick();
        FragmentActivity library = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
        rowShownSoon(top(library).requireView().findViewById(R.id.recyclerView), "Example Library").performClick();
        FragmentActivity files = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
        rowShownSoon(top(files).requireView().findViewById(R.id.recyclerView), "Lease").performClick();

        // the template's pages: Sign opens the signer selection for a document in the binder
        FragmentActivity pages = Robolectric.buildActivity(PagerActivity.class, Screens.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        pages.findViewById(R.id.menu_sign).performClick();
        Intent create = Screens.nextStarted();
        assertEquals(binder.getBoardId(), create.getStringExtra("extra_args_content_library_dst_binder_id"));
        org.robolectric.android.controller.ActivityController<CreateSignActivity> signers = Robolectric.buildActivity(CreateSignActivity.class, create).setup();
        ShadowLooper.idleMainLooper();
        return signers;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentSentToBobOpensFromHisBindersActionsAndHisSignedFieldCompletesIt() {
        // alice sends a document with a signature field to bob, a member of her binder
        UserBinder binder = signInWithBinder();
        String bobId = inviteBob(binder);
        Board board = new Board(binder.getBoardId());
        SignDocument doc = documentWithSigner(board);
        String fieldId = signatureFieldFor(doc, bobId);
        new BoardCreator(board).completeSignatureFile(doc, new Captured<Void>());

        FragmentActivity pages = signsTheirFieldsFromTheirHome("bob", "Bob Brown", "BB", "Lease", 1, page -> { });
        app.model2.SignatureField field = new app.model2.SignatureField();
        field.setObjectId(board.getBoardId());
        field.setId(fieldId);
        assertTrue(field.isSigned());
        assertEquals(1, ((com.belrazo.binder.ui.pager.BinderPager) pages.findViewById(R.id.PAGER)).getAdapter().getCount());
        // he was the one signer left
        assertEquals(40, doc.getSignStatus());
        assertEquals(3, app.pageedit.PageEditState.getInstance().getSignStage());

        // the page view's more menu: its Sign details list him as submitted, with the time he signed
        View row = signDetailsRowOf(pages, 0);
        assertEquals("Bob Brown", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.info_view).getVisibility());
        assertEquals(pages.getString(R.string.Signed_Status_Old), ((TextView) row.findViewById(R.id.cancel_tv)).getText().toString());
    }

    /** A one-page PDF with one empty text field (72, 600, 200 x 20 points from the page's bottom left). */
    private static java.io.File pdfWithTextField(String name) throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument()) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
            pdf.addPage(page);
            org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm form = new org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm(pdf);
            pdf.getDocumentCatalog().setAcroForm(form);
            org.apache.pdfbox.pdmodel.interactive.form.PDTextField field = new org.apache.pdfbox.pdmodel.interactive.form.PDTextField(form);
            field.setPartialName("tenant");
            form.getFields().add(field);
            field.getWidgets().get(0).setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(72, 600, 200, 20));
            field.getWidgets().get(0).setPage(page);
            page.getAnnotations().add(field.getWidgets().get(0));
            pdf.save(file);
        }
        return file;
    }

    @Test
    public void textFieldOfAnUploadedPdfIsTurnedIntoAFieldOfTheSigneePicked() throws Exception {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        // the files tab's Add, Files: the device's picker answers with a PDF form, which is uploaded
        FragmentActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        ((TabLayout) chat.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        find(chat.findViewById(R.id.fragment_container), Button.class, chat.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, chat.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdfWithTextField("Lease.pdf"))));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int tries = 0; tries < 100 && board.getStringListProperty("files").isEmpty(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        FileItem pdf = new FileItem();
        pdf.setObjectId(board.getBoardId());
        pdf.setId(board.getStringListProperty("files").get(0));

        // a signature document made of it: its pages, opened from its preview, offer to turn its empty form field into a field
        SignDocument doc = documentWithSigner(board, pdf);
        FragmentActivity pages = pagesFromThePreview(board, doc);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && find(shown.getWindow().getDecorView(), TextView.class, pages.getString(R.string.pdf_form_fields_title)) != null) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // the signee picker, started after the preview's start of these pages
        ShadowActivity.IntentForResult signeePicker = Shadows.shadowOf(pages).getNextStartedActivityForResult();
        while (!MXStackActivity.class.getName().equals(signeePicker.intent.getComponent().getClassName())) {
            signeePicker = Shadows.shadowOf(pages).getNextStartedActivityForResult();
        }
        FragmentActivity select = Robolectric.buildActivity(MXStackActivity.class, signeePicker.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) select.findViewById(R.id.signees_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        select.findViewById(R.id.btn_action).performClick();
        Shadows.shadowOf(pages).receiveResult(signeePicker.intent, Shadows.shadowOf(select).getResultCode(), Shadows.shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the signee's one field, a text area on the page where the PDF's field is
        assertEquals(1, doc.getSignees().get(0).getElementsCount());
        String tag = doc.getSignees().get(0).fetchElements().get(0).getSvgTag();
        assertTrue(tag, tag.contains("<textArea") && tag.contains("x=\"72.00\" y=\"172.00\" width=\"200.00\" height=\"20.00\""));
    }

    // ---- a document made in the page viewer, sent to two signers, signed by bob from his home ----

    /** The screen of the class started next (other screens, and other apps' pickers, started before it are passed over). */
    private static Intent nextStartedOf(Class<?> type) {
        for (Intent next = Screens.nextStarted(); next != null; next = Screens.nextStarted()) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Lets the main looper and the stand-in's answers on other threads run a while. */
    private static void idleAWhile() {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    /**
     * The document's pages, where its fields are placed: Reassign picks the signee of the row (of
     * the signees listed), whose signature field is dragged onto the page; the pages' Next saves it
     * and opens the document's summary, whose Next and Send send the document.
     */
    private static void placeSignatureFieldAndSend(FragmentActivity pages, int signeeRow, int signees) {
        placeSignatureField(pages, signeeRow, signees, 0.5f);
        sendPlaced(pages);
    }

    /** Reassign picks the signee of the row, whose signature field is dropped at the share of the page's height; answers the row's name. */
    private static String placeSignatureField(FragmentActivity pages, int signeeRow, int signees, float heightShare) {
        return placeField(pages, signeeRow, signees, heightShare, 0, "signature");
    }

    /** Reassign picks the signee of the row, whose field of the position in the field bar (of the drag's label) is dropped at the share of the page's height; answers the row's name. */
    private static String placeField(FragmentActivity pages, int signeeRow, int signees, float heightShare, int position, String label) {
        View reassign = pages.findViewById(R.id.btn_reassign_signee);
        assertTrue(reassign.isShown());
        reassign.performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(pages).getNextStartedActivityForResult();
        FragmentActivity select = Robolectric.buildActivity(MXStackActivity.class, picker.intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView signeeList = select.findViewById(R.id.signees_recyclerview);
        assertEquals(signees, signeeList.getAdapter().getItemCount());
        // each row names its signee
        String name = ((TextView) signeeList.findViewHolderForAdapterPosition(signeeRow).itemView).getText().toString();
        signeeList.findViewHolderForAdapterPosition(signeeRow).itemView.performClick();
        select.findViewById(R.id.btn_action).performClick();
        assertTrue(select.isFinishing());
        Shadows.shadowOf(pages).receiveResult(picker.intent, Shadows.shadowOf(select).getResultCode(), Shadows.shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the picked signee's fields; the field is dragged onto the page
        ViewGroup fields = pages.findViewById(R.id.toolbar_container);
        assertEquals(7, fields.getChildCount());
        View signature = fields.getChildAt(position);
        assertTrue(signature.performLongClick());
        View pager = pages.findViewById(R.id.PAGER);
        // the page has room of its own: a quarter of the screen at least, below the action panel rather than under it
        View panel = (View) pages.findViewById(R.id.action_panel).getParent();
        assertTrue("the page is " + pager.getHeight() + " high", pager.getHeight() >= pager.getRootView().getHeight() / 4 && ((View) pager.getParent()).getTop() >= panel.getBottom());
        android.view.DragEvent drop = org.robolectric.util.ReflectionHelpers.callConstructor(android.view.DragEvent.class);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mAction", android.view.DragEvent.ACTION_DROP);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mX", pager.getWidth() / 2f);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mY", pages.findViewById(R.id.bottom_panel).getHeight() + pager.getHeight() * heightShare);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mLocalState", signature);
        org.robolectric.util.ReflectionHelpers.setField(drop, "mClipDescription", new android.content.ClipDescription(label, new String[]{"text/plain"}));
        com.belrazo.binder.ui.pageview.PageViewFragment pageView = (com.belrazo.binder.ui.pageview.PageViewFragment)
                pages.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(pageView.onDrag(pager, drop));
        assertTrue(pageView.getPrimaryFragment().hasPendingChanges());
        return name;
    }

    /** Done placing: the pages' Next saves the fields placed and opens the document's summary, whose Next and Send send the document. */
    private static void sendPlaced(FragmentActivity pages) {
        com.belrazo.binder.ui.pageview.PageViewFragment pageView = (com.belrazo.binder.ui.pageview.PageViewFragment)
                pages.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // done placing: the field is saved for the signee and the summary sends the document
        Shadows.shadowOf(pages).clickMenuItem(R.id.menu_sign);
        ShadowLooper.idleMainLooper();
        assertFalse(pageView.getPrimaryFragment().hasPendingChanges());
        FragmentActivity summary = Robolectric.buildActivity(CreateSignActivity.class, nextStartedOf(CreateSignActivity.class)).setup().get();
        Toolbar toolbar = summary.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        toolbar.getMenu().findItem(R.id.menu_send).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(summary.isFinishing());
    }

    /** The user of the name (name@example.com) signs in: the binder "Contract" from their timeline, whose Actions tab's row of the title opens its sign details. */
    private static FragmentActivity signDetailsFromTheirHome(String user, String title) {
        Session.signIn(user + "@example.com", user + "-pass");
        FragmentActivity chat = chatFromTimeline("Contract");
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        rowShowing((RecyclerView) chat.findViewById(R.id.recyclerview_actions), title).performClick();
        FragmentActivity details = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentDeclinedByItsSignerFromItsDetailsWithAReasonShowsDeclinedToBothSides() throws Exception {
        UserBinder binder = signInWithBinder();
        String bobId = inviteBob(binder);
        Board board = new Board(binder.getBoardId());
        SignDocument doc = documentWithSigner(board);
        signatureFieldFor(doc, bobId);
        new BoardCreator(board).completeSignatureFile(doc, new Captured<Void>());

        // bob's sign details of the document: the toolbar's Decline asks the reason, whose Decline declines it
        FragmentActivity details = signDetailsFromTheirHome("bob", "Lease");
        // its card names the document and lists bob, its signer
        assertTrue(details.findViewById(R.id.tv_esign_title).isShown());
        assertEquals("Lease", ((TextView) details.findViewById(R.id.tv_esign_title)).getText().toString());
        ViewGroup signers = details.findViewById(R.id.ll_esign_signees);
        assertEquals("Bob Brown", ((TextView) signers.getChildAt(0).findViewById(R.id.tv_invitee_name)).getText().toString());
        Toolbar bar = details.findViewById(R.id.toolbar);
        find(bar, TextView.class, details.getString(R.string.Decline)).performClick();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        find(reason.getWindow().getDecorView(), EditText.class, null).setText("Wrong amount");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleAWhile();
        testing.Screens.assertNoAlertLeft();
        // his page: the document is closed to him, with no Decline or Sign left
        assertEquals(30, doc.getSignStatus());
        assertNull(bar.getMenu().findItem(R.id.decline_button));
        assertFalse(details.findViewById(R.id.btn_esign_submit).isShown());
        // and his row of its signers says he declined, under the card's status header, which holds for a declined document too
        assertEquals("Signature request", ((TextView) details.findViewById(R.id.tv_thread_status)).getText().toString());
        assertEquals("Bob Brown", ((TextView) signers.getChildAt(0).findViewById(R.id.tv_invitee_name)).getText().toString());
        assertEquals("Declined", ((TextView) signers.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());

        // alice's chat of the binder: its newest feed tells of bob's decline of the document, with his reason
        Session.signIn("alice@example.com", "alice-pass");
        FragmentActivity chatScreen = chatFromTimeline("Contract");
        idleAWhile();
        Fragment chat = chatScreen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) ((ListView) chat.getView()
                .findViewById(R.id.list_chat)).getAdapter()).getWrappedAdapter();
        app.model2.Feed declined = ((app.contact.ChatItem) feeds.getItem(feeds.getCount() - 1)).getFeed();
        assertEquals(1200, declined.getType());
        assertEquals(doc, declined.getFeedSignatureFile());
        assertTrue(signing.FieldValueResolver.isDeclined(declined.getFeedSignatureSignee()));
        assertEquals("Wrong amount", declined.getFeedSignatureSignee().getMessage());
        assertEquals(bobId, declined.getFeedSignatureSignee().getActor().getId());
        // and its row says so
        ListView list = chat.getView().findViewById(R.id.list_chat);
        TextView told = feeds.getView(feeds.getCount() - 1, null, list).findViewById(R.id.sign_message_text);
        assertEquals(View.VISIBLE, told.getVisibility());
        assertTrue(told.getText().toString(), told.getText().toString().endsWith("signature request was declined"));
        // with its time once, in its name-and-time line
        int last = list.getAdapter().getCount() - 1 - list.getFooterViewsCount();
        list.setSelection(last);
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(last - list.getFirstVisiblePosition());
        String time = app.media2.DateTimeUtils.formatTimeWithFlags(declined.getCreatedTime());
        assertTrue(((TextView) row.findViewById(R.id.name_n_time)).getText().toString().endsWith(time));
        assertFalse(row.findViewById(R.id.reply_count_text).isShown());
        // and the file's name right under that line, with no blank band between
        assertEquals(((View) row.findViewById(R.id.name_n_time).getParent()).getBottom(), row.findViewById(R.id.sign_file_text).getTop());
    }


    @Test
    public void commentSentByBobOnTheSignDetailsThatTheDocumentsChatRowOpensShowsThereAndForAlice() {
        UserBinder binder = signInWithBinder();
        Board board = new Board(binder.getBoardId());
        SignDocument doc = documentWithSigner(board);
        signatureFieldFor(doc, inviteBob(binder));
        new BoardCreator(board).completeSignatureFile(doc, new Captured<Void>());

        Session.signIn("bob@example.com", "bob-pass");
        FragmentActivity details = detailsFromChatRow(R.id.content_text, "Lease");
        ((TextView) details.findViewById(R.id.edit_note_input)).setText("Initialled both pages");
        details.findViewById(R.id.button_submit).performClick();
        rowShownSoon(details.findViewById(R.id.feed_list), "Initialled both pages");
        Screens.assertCommentRow(Screens.chatRow(chatFromTimeline("Contract"), "Initialled both pages"), "Lease", "Owner: Alice", "Initialled both pages");
        // held on its words, bob's row opens its menu
        Screens.touchChatRow(chatFromTimeline("Contract"), "Initialled both pages", 1000);
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // alice's chat shows it as a comment on the document: a tap on its words opens the document's details, which list it
        Session.signIn("alice@example.com", "alice-pass");
        Screens.assertCommentRow(Screens.chatRow(chatFromTimeline("Contract"), "Initialled both pages"), "Lease", "Owner: Alice", "Initialled both pages");
        Screens.touchChatRow(chatFromTimeline("Contract"), "Initialled both pages", 10);
        idleAWhile();
        details = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
        assertTrue(top(details) instanceof app.esign.SignFlowDetailsFragment);
        rowShownSoon(details.findViewById(R.id.feed_list), "Initialled both pages");
        Screens.assertNoAlertLeft();
    }

    /** The screen that a tap on the view (of the id) of the newest row of the chat of "Contract" (opened from home) showing the text opens. */
    private static FragmentActivity detailsFromChatRow(int viewId, String text) {
        Screens.chatRow(chatFromTimeline("Contract"), text).findViewById(viewId).performClick();
        idleAWhile();
        return Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentSignedByItsSignerReadsCompletedInTheRowOfTheChatLeftOpen() throws Exception {
        Board board = new Board(signInWithBinder().getBoardId());
        SignDocument doc = documentWithSigner(board);
        signatureFieldFor(doc, MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        new BoardCreator(board).completeSignatureFile(doc, new Captured<Void>());

        // alice's chat of the binder, left open: the document's row offers her Sign
        FragmentActivity chatScreen = chatFromTimeline("Contract");
        idleAWhile();
        ListView list = chatScreen.findViewById(R.id.list_chat);
        assertEquals(View.VISIBLE, documentRowOf(list).findViewById(R.id.sign_button).getVisibility());

        // she signs it from her home: the row on her open chat now reads Completed, with no Sign
        signsTheirFieldsFromTheirHome("alice", "Alice Adams", "AA", "Lease", 1, page -> { });
        idleAWhile();
        assertEquals(40, doc.getSignStatus());
        View row = documentRowOf(list);
        assertEquals(View.GONE, row.findViewById(R.id.sign_button).getVisibility());
        assertEquals("Completed", ((TextView) row.findViewById(R.id.state_text)).getText().toString());
    }

    /** The row that the chat's list shows (laid out as it is on screen) for the feed of the document sent. */
    private static View documentRowOf(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof app.contact.ChatItem && ((app.contact.ChatItem) item).getFeed().getFeedOriginalSignatureFile() != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of the document");
    }

    /**
     * The user of the name (name@example.com) signs in: their home screen's timeline opens the binder
     * "Contract", whose Actions tab lists the document of the title as their turn; its card's Sign
     * opens its pages, where they sign (their legal name's signature typed in the first font) each
     * of their fields and submit, confirmed; answers those pages. The check looks at the signing page before and after their fields are signed.
     */
    private static FragmentActivity signsTheirFieldsFromTheirHome(String user, String legalName, String initials, String title, int fields,
                                                                  java.util.function.Consumer<FragmentActivity> signingPage) {
        // its sign details card: Sign opens the document's pages
        FragmentActivity details = signDetailsFromTheirHome(user, title);
        RecyclerView feed = details.findViewById(R.id.feed_list);
        @SuppressWarnings({"rawtypes", "unchecked"})
        RecyclerView.Adapter<RecyclerView.ViewHolder> feedAdapter = (RecyclerView.Adapter) feed.getAdapter();
        // the card is the list's shared first row, which the laid-out list shows
        RecyclerView.ViewHolder card = feed.findViewHolderForAdapterPosition(0);
        feedAdapter.bindViewHolder(card, 0);
        View signButton = card.itemView.findViewById(R.id.btn_esign_submit);
        assertTrue(signButton.isShown());
        assertTrue(signButton.isEnabled());
        signButton.performClick();
        org.robolectric.android.controller.ActivityController<PagerActivity> viewerScreen =
                Robolectric.buildActivity(PagerActivity.class, Screens.nextStarted()).setup().visible();
        FragmentActivity viewer = viewerScreen.get();
        ShadowLooper.idleMainLooper();
        // his turn: the page view's Sign now starts his signing: his signature, typed in the first font; the page view closes
        assertTrue(viewer.findViewById(R.id.action_sign_now).isShown());
        viewer.findViewById(R.id.action_sign_now).performClick();
        FragmentActivity signing = Robolectric.buildActivity(MXSignActivity.class, Screens.nextStarted()).setup().get();
        assertTrue(viewer.isFinishing());
        viewerScreen.pause().stop().destroy();
        ((TextView) signing.findViewById(R.id.mo)).setText(legalName);
        ((TextView) signing.findViewById(R.id.m)).setText(initials);
        typedSignature(signing);
        signing.findViewById(R.id.p).performClick();

        // the document opens to sign: the page view starts his signing (sign stage 2)
        Intent signMode = Screens.nextStarted();
        assertEquals(PagerActivity.Mode.SIGN.name(), signMode.getStringExtra("mode"));
        FragmentActivity pages = Robolectric.buildActivity(PagerActivity.class, signMode).setup().visible().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, app.pageedit.PageEditState.getInstance().getSignStage());
        assertTrue(pages.findViewById(R.id.menu_sign).isShown());
        assertFalse(pages.findViewById(R.id.option_undo).isShown());
        signingPage.accept(pages);

        // the next-field button selects each of their fields on the page in turn; its menu's Sign puts their signature in
        for (int field = 0; field < fields; field++) {
            pages.findViewById(R.id.sign_action_button).performClick();
            ShadowLooper.idleMainLooper();
            android.widget.PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(R.id.SIGN_ITEM).performClick();
            ShadowLooper.idleMainLooper();
            // a Stamp field opens the stamp picker: the stamp picked in it goes in
            ShadowActivity.IntentForResult stampPicker = Shadows.shadowOf(pages).getNextStartedActivityForResult();
            if (stampPicker != null && StampActivity.class.getName().equals(stampPicker.intent.getComponent().getClassName())) {
                FragmentActivity stamps = Robolectric.buildActivity(StampActivity.class, stampPicker.intent).setup().get();
                ShadowLooper.idleMainLooper();
                ((RecyclerView) stamps.findViewById(R.id.rc_select_stamp)).findViewHolderForAdapterPosition(1).itemView.performClick();
                stamps.findViewById(R.id.btn_apply).performClick();
                Shadows.shadowOf(pages).receiveResult(stampPicker.intent, Shadows.shadowOf(stamps).getResultCode(), Shadows.shadowOf(stamps).getResultIntent());
                ShadowLooper.idleMainLooper();
            }
            // a date field asks for its date: the picker's OK gives it today
            android.app.Dialog datePicker = ShadowDialog.getLatestDialog();
            if (datePicker != null && datePicker.isShowing()) {
                ((AlertDialog) datePicker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            // the progress bar's title counts the fields left after each one signed
            int left = fields - field - 1;
            assertEquals(pages.getResources().getQuantityString(R.plurals.REMAINING_COUNT, left, left), ((TextView) pages.findViewById(R.id.rv)).getText().toString());
        }
        // the progress bar counts each of their fields as completed, of their fields
        assertEquals(pages.getString(R.string.PROGRESS_TEXT, String.valueOf(fields), String.valueOf(fields)), ((TextView) pages.findViewById(R.id.uv)).getText().toString());
        signingPage.accept(pages);

        // Sign, confirmed: his signed field is submitted
        pages.findViewById(R.id.menu_sign).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return pages;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void sentDocumentEditedFromItsChatFeedAndSentAgainKeepsItsNewFields() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        placeSignatureField(pages, 1, 2, 0.3f);
        sendPlaced(pages);
        assertEquals(20, firstSignDocumentOf(binder).getSignStatus());

        // the document's row in the binder's chat names it and its file; a tap opens its sign details
        View row = lastFeedRowOf(binder, feed -> feed.getFeedSignatureFile() != null);
        assertEquals("Report.pdf", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        row.findViewById(R.id.content_text).performClick();
        idleAWhile();
        FragmentActivity details = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
        assertTrue(top(details) instanceof app.esign.SignFlowDetailsFragment);

        // its Edit opens its signers again at once
        pickFromTheFeedsMenu(binder, R.id.content_text, 163, feed -> feed.getFeedSignatureFile() != null);
        ShadowLooper.idleMainLooper();
        FragmentActivity signers = Robolectric.buildActivity(ESignActivity.class, nextStartedOf(ESignActivity.class)).setup().visible().get();
        idleAWhile();
        assertEquals(2, ((RecyclerView) signers.findViewById(R.id.recycler_signers)).getAdapter().getItemCount());
        assertTrue(((Toolbar) signers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().isEnabled());

        // Next: the pages of its copy to edit, holding bob's field, where a field for alice is placed
        ((Toolbar) signers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        idleAWhile();
        SignDocument copy = ((app.signature.SignatureFragment) signers.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getSignatureFile();
        assertNotEquals(binder.getBoardId(), copy.getBoardId());
        assertEquals(0, copy.getSignees().get(0).getElementsCount());
        assertEquals(1, copy.getSignees().get(1).getElementsCount());
        placeSignatureField(signers, 0, 2, 0.7f);

        // Next and Send: the document, still sent, holds alice's new field beside bob's
        sendPlaced(signers);
        SignDocument resent = firstSignDocumentOf(binder);
        assertEquals(20, resent.getSignStatus());
        assertEquals(1, resent.getSignees().get(0).getElementsCount());
        assertEquals(1, resent.getSignees().get(1).getElementsCount());
    }

    /** The pages' more menu: its Sign details, whose row of the signee at the position is answered. */
    private static View signDetailsRowOf(FragmentActivity pages, int position) {
        View more = pages.findViewById(R.id.menu_more);
        assertTrue(more.isShown());
        more.performClick();
        ShadowLooper.idleMainLooper();
        ListView moreMenu = find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, null);
        for (int i = 0; i < moreMenu.getAdapter().getCount(); i++) {
            if (String.valueOf(moreMenu.getAdapter().getItem(i)).equals(pages.getString(R.string.SIGN_DETAILS))) {
                moreMenu.performItemClick(moreMenu.getAdapter().getView(i, null, moreMenu), i, i);
            }
        }
        FragmentActivity status = Robolectric.buildActivity(MXStackActivity.class, Screens.nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView signers = find(status.getWindow().getDecorView(), ListView.class, null);
        return signers.getAdapter().getView(position, null, signers);
    }

    /** Picks the member of the row in the signer screen's member picker (opened by Add signer). */
    private static void addSigner(FragmentActivity signers, int memberRow) {
        signers.findViewById(R.id.btn_add_signer).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(signers).getNextStartedActivityForResult();
        FragmentActivity picker = Robolectric.buildActivity(com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity.class, pick.intent).setup().get();
        idleAWhile();
        RecyclerView members = picker.findViewById(R.id.recyclerView);
        members.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 320, 800);
        // each member of the binder once
        assertEquals(2, members.getAdapter().getItemCount());
        members.findViewHolderForAdapterPosition(memberRow).itemView.performClick();
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(signers).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        idleAWhile();
    }

    /**
     * Alice's home: the binder's Files tab, Add, Files, a PDF of two pages; the viewer's Sign makes its signature
     * document, with alice and bob picked for its signers; Next: the document's pages, where their fields are placed.
     */
    private static FragmentActivity placingPagesFromTheFilesTab() throws Exception {
        FragmentActivity signers = signersScreenFromTheFilesTab();
        addSigner(signers, 0);
        addSigner(signers, 1);
        assertEquals(2, ((RecyclerView) signers.findViewById(R.id.recycler_signers)).getAdapter().getItemCount());

        // Next keeps the two signees and goes on to the document's pages
        ((Toolbar) signers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        idleAWhile();
        FragmentActivity pages = Robolectric.buildActivity(ESignActivity.class, nextStartedOf(ESignActivity.class)).setup().visible().get();
        idleAWhile();
        return pages;
    }

    /** Alice's home: the binder's Files tab, Add, Files, a PDF of two pages; the viewer's Sign makes its signature document and opens its signer screen. */
    private static FragmentActivity signersScreenFromTheFilesTab() throws Exception {
        // alice's home: the binder's Files tab, Add, Files: the device's picker answers with a PDF of two pages
        FragmentActivity chat = chatFromTimeline("Contract");
        ((TabLayout) chat.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        find(chat.findViewById(R.id.fragment_container), Button.class, chat.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, chat.getString(R.string.import_files)).performClick();
        ShadowLooper.idleMainLooper();
        // a PDF of two letter-size pages
        java.io.File pdf = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Report.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(pdf);
        }
        Intent picker = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdf)));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView files = find(chat.findViewById(R.id.fragment_container), RecyclerView.class, null);
        for (int tries = 0; tries < 100 && files.getAdapter().getItemCount() == 0; tries++) {
            idleAWhile();
        }
        rowShowing(files, "Report.pdf").performClick();

        // the page viewer: the panel's Sign makes the signature document and opens its signer screen
        FragmentActivity viewer = Robolectric.buildActivity(PagerActivity.class, nextStartedOf(PagerActivity.class)).setup().visible().get();
        idleAWhile();
        assertTrue(viewer.findViewById(R.id.action_sign).isEnabled());
        viewer.findViewById(R.id.action_sign).performClick();
        Intent signersIntent = nextStartedOf(ESignActivity.class);
        assertEquals(4, signersIntent.getIntExtra("arg_type", 0));
        FragmentActivity signers = Robolectric.buildActivity(ESignActivity.class, signersIntent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return signers;
    }

    /** The binder's first signature document. */
    private static SignDocument firstSignDocumentOf(UserBinder binder) {
        SignDocument doc = new SignDocument();
        doc.setObjectId(binder.getBoardId());
        doc.setId(new Board(binder.getBoardId()).getStringListProperty("signatures").get(0));
        return doc;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fieldsDroppedOnThePlacingPageAreDrawnWhereTheyAreDroppedBeforeTheyAreSaved() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        placeSignatureField(pages, 0, 2, 0.3f);
        placeSignatureField(pages, 1, 2, 0.7f);
        com.belrazo.binder.ui.page.PageContainerFragment placing = ((com.belrazo.binder.ui.pageview.PageViewFragment)
                pages.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPrimaryFragment();
        android.widget.ImageView page = (android.widget.ImageView) placing.getPageView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(drawn));
        // each, not saved yet, drawn on the page where it was dropped
        assertEquals(2, placing.droppedFields().size());
        for (android.graphics.RectF field : placing.droppedFields()) {
            page.getImageMatrix().mapRect(field);
            assertNotEquals(android.graphics.Color.WHITE, drawn.getPixel((int) field.centerX(), (int) field.centerY()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void documentMadeInTheViewerIsSentToTwoSignersPickedWhoEachSignTheirOwnFieldsFromTheirHome() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        SignDocument doc = firstSignDocumentOf(binder);
        assertEquals(2, doc.getSignees().size());
        // one field for alice, two for bob (his signature and, under it, a date), placed in turn; the document sent
        assertEquals("Alice Adams", placeSignatureField(pages, 0, 2, 0.2f));
        assertEquals("Bob Brown", placeSignatureField(pages, 1, 2, 0.5f));
        assertEquals("Bob Brown", placeField(pages, 1, 2, 0.8f, 2, "date"));
        sendPlaced(pages);
        assertEquals(20, doc.getSignStatus());
        assertEquals(1, doc.getSignees().get(0).getElementsCount());
        assertEquals(2, doc.getSignees().get(1).getElementsCount());
        assertFieldsDrawn(pages, doc);

        // alice signs hers from her home, her page showing her field, then her signature in it, and not bob's: bob's fields stay unsigned
        signsTheirFieldsFromTheirHome("alice", "Alice Adams", "AA", doc.getName(), 1, page -> assertOwnFieldsDrawn(page, doc, 0));
        assertTrue(doc.getSignees().get(0).getPending().isEmpty());
        assertEquals(2, doc.getSignees().get(1).getPending().size());
        // bob signs his two, drawn on his page, from his home: the document's sign details show both as signed
        FragmentActivity signed = signsTheirFieldsFromTheirHome("bob", "Bob Brown", "BB", doc.getName(), 2, page -> assertOwnFieldsDrawn(page, doc, 1));
        assertEquals(40, doc.getSignStatus());
        // his signature field holds his signature's image, his date field the date picked (this year's), written in it
        List<String> bobsTags = new java.util.ArrayList<>();
        for (app.model2.SignatureField field : doc.getSignees().get(1).fetchElements()) {
            bobsTags.add(field.getSvgTag());
        }
        assertTrue(bobsTags.toString(), bobsTags.get(0).startsWith("<image") && bobsTags.get(0).contains("href="));
        assertTrue(bobsTags.toString(), bobsTags.get(1).startsWith("<text") && !bobsTags.get(1).contains("href=")
                && bobsTags.get(1).contains(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))));
        for (int row = 0; row < 2; row++) {
            assertEquals(signed.getString(R.string.Signed_Status_Old), ((TextView) signDetailsRowOf(signed, row).findViewById(R.id.cancel_tv)).getText().toString());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void initialsFieldIsSignedWithTheSignersInitialsAndNotTheirSignature() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        // a signature field and, under it, an Initials field for bob; the document sent; bob signs both from his home,
        // where on the default screen his signing page keeps most of the screen's height, the panel's actions in one row above it
        placeSignatureField(pages, 1, 2, 0.3f);
        placeField(pages, 1, 2, 0.6f, 1, "ab");
        sendPlaced(pages);
        SignDocument doc = firstSignDocumentOf(binder);
        signsTheirFieldsFromTheirHome("bob", "Bob Brown", "BB", doc.getName(), 2,
                page -> assertTrue(page.findViewById(R.id.PAGER).getHeight() > page.getWindow().getDecorView().getHeight() / 2));

        // his signature field holds his signature's image, his Initials field his initials' image
        List<app.model2.SignatureField> fields = doc.getSignees().get(1).fetchElements();
        String initials = app.sign.SignatureContext.getInstance().getInitialsPath();
        assertTrue(initials != null && new java.io.File(initials).isFile());
        assertTrue(fields.get(1).getSvgTag(), fields.get(1).getSvgTag().contains("href=\"" + initials + "\""));
        assertFalse(fields.get(0).getSvgTag(), fields.get(0).getSvgTag().contains(initials));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stampFieldIsSignedWithTheStampPickedForItAndNotTheSignature() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        // a Stamp field for bob; the document sent
        placeField(pages, 1, 2, 0.5f, 6, "stamp");
        sendPlaced(pages);
        SignDocument doc = firstSignDocumentOf(binder);
        // bob's stamp, uploaded as the stamp screen's add step does; he signs his field from his home, picking that stamp for it
        Session.signIn("bob@example.com", "bob-pass");
        String stamp = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "stamp.png").getPath();
        new UserSignatureStampManager(ServiceLocator.getSdkClient(), MyProfileInteractorImpl.getInstance().getCurrentUser())
                .uploadStamp(stamp, "Approved", new Captured<Void>());
        signsTheirFieldsFromTheirHome("bob", "Bob Brown", "BB", doc.getName(), 1, page -> { });

        // his Stamp field holds the stamp's image
        String tag = doc.getSignees().get(1).fetchElements().get(0).getSvgTag();
        assertTrue(tag, tag.startsWith("<image") && tag.contains("href=\"" + stamp + "\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentOfTwoPagesIsSentFromItsSecondPageWithTheFieldsPlacedOnBothPages() throws Exception {
        UserBinder binder = signInWithBinder();
        inviteBob(binder);
        FragmentActivity pages = placingPagesFromTheFilesTab();
        // alice's field placed on the first page; a swipe to the second page: Next is still there, and the panel's Sign (of a plain file) is not; bob's field placed on that page, Next sends the document
        placeSignatureField(pages, 0, 2, 0.5f);
        Screens.swipeToNextPage(pages.findViewById(R.id.PAGER));
        assertTrue(pages.findViewById(R.id.menu_sign).isShown());
        assertFalse(pages.findViewById(R.id.action_sign).isShown());
        placeSignatureField(pages, 1, 2, 0.5f);
        sendPlaced(pages);

        SignDocument doc = firstSignDocumentOf(binder);
        assertEquals(20, doc.getSignStatus());
        assertEquals(1, doc.getSignees().get(0).getElementsCount());
        assertEquals(1, doc.getSignees().get(1).getElementsCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signersPickedInTurnForASignInOrderDocumentAreSavedInThatOrder() throws Exception {
        UserBinder binder = signInWithBinder();
        String bobId = inviteBob(binder);
        // bob picked first, then alice; Sign in order turned on; Next saves the order and goes on to the pages
        FragmentActivity signers = signersScreenFromTheFilesTab();
        addSigner(signers, 1);
        addSigner(signers, 0);
        assertEquals("Sign in order", ((TextView) signers.findViewById(R.id.tv_signer_empty_hint)).getText().toString());
        signers.findViewById(R.id.switch_enable).performClick();
        idleAWhile();
        ((Toolbar) signers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_next).getActionView().findViewById(R.id.btn_menu).performClick();
        idleAWhile();
        nextStartedOf(ESignActivity.class);

        SignDocument doc = firstSignDocumentOf(binder);
        assertTrue(doc.isSignByOrder());
        List<Submission> order = doc.getOrderedSignees();
        assertEquals(bobId, order.get(0).getActor().getUserId());
        assertEquals("1", order.get(0).getOrderNumber());
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getId(), order.get(1).getActor().getUserId());
        assertEquals("2", order.get(1).getOrderNumber());
    }

    /** The page shown draws each field of the document's signees where it is, centred on the page's middle, where it was dropped, of its dropped size and inside the page image. */
    private static void assertFieldsDrawn(FragmentActivity pages, SignDocument doc) {
        com.belrazo.binder.ui.pageview.PageViewFragment pageView = (com.belrazo.binder.ui.pageview.PageViewFragment)
                pages.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.widget.ImageView page = (android.widget.ImageView) pageView.getPrimaryFragment().getPageView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(drawn));
        for (Submission signee : doc.getSignees()) {
            for (app.model2.SignatureField field : signee.fetchElements()) {
                android.graphics.RectF box = com.belrazo.binder.ui.page.PageContainerFragment.rectOf(field.getSvgTag());
                // inside the page image, of the size it was dropped with
                assertTrue(box.toString(), new android.graphics.RectF(0, 0, page.getDrawable().getIntrinsicWidth(), page.getDrawable().getIntrinsicHeight()).contains(box));
                assertEquals(pages.getResources().getDimensionPixelSize(R.dimen.DROP_UNIT_SIZE) * 5, box.width(), 0.5f);
                float[] centre = {box.centerX(), box.centerY()};
                page.getImageMatrix().mapPoints(centre);
                assertEquals(page.getWidth() / 2f, centre[0], 2f);
                assertNotEquals(android.graphics.Color.WHITE, drawn.getPixel((int) centre[0], (int) centre[1]));
            }
        }
    }

    /**
     * The signing page of the signee of that row draws that signee's unsigned fields, no other signee's unsigned
     * ones, and a signed field's signature (dark strokes) inside the field.
     */
    private static void assertOwnFieldsDrawn(FragmentActivity pages, SignDocument doc, int own) {
        com.belrazo.binder.ui.pageview.PageViewFragment pageView = null;
        for (Fragment shown : pages.getSupportFragmentManager().getFragments()) {
            pageView = shown instanceof com.belrazo.binder.ui.pageview.PageViewFragment ? (com.belrazo.binder.ui.pageview.PageViewFragment) shown : pageView;
        }
        android.widget.ImageView page = (android.widget.ImageView) pageView.getPrimaryFragment().getPageView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        drawn.eraseColor(android.graphics.Color.WHITE);
        page.draw(new android.graphics.Canvas(drawn));
        for (int row = 0; row < doc.getSignees().size(); row++) {
            for (app.model2.SignatureField field : doc.getSignees().get(row).fetchElements()) {
                // a signed field's tag is its signature's image, or the text of its date, in the field's rect
                android.graphics.RectF box = com.belrazo.binder.ui.page.PageContainerFragment.rectOf(field.getSvgTag().replaceFirst("<(image|text)", "<rect"));
                page.getImageMatrix().mapRect(box);
                assertTrue(box.intersect(0, 0, page.getWidth(), page.getHeight()));
                boolean dark = false;
                for (int x = (int) box.left + 4; x < box.right - 4; x++) {
                    for (int y = (int) box.top + 4; y < box.bottom - 4; y++) {
                        dark |= android.graphics.Color.luminance(drawn.getPixel(x, y)) < 0.3f;
                    }
                }
                if (field.isSigned()) {
                    assertTrue(dark);
                } else {
                    assertEquals(row == own, drawn.getPixel((int) box.centerX(), (int) box.centerY()) != android.graphics.Color.WHITE);
                }
            }
        }
    }
}
