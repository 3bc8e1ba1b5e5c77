package com.belrazo.binder.ui.files;

import testing.Captured;
import testing.Session;
import static testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.interactor.UserBindersInteractorImpl;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.binder.ui.webnote.WebNoteActivity;

/** A binder's files tab, the page viewer and notes, opened as the app opens them, through the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    /** Opens the binder's chat as the timeline does. */
    private static FragmentActivity openChat(UserBinder binder) {
        FragmentActivity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.newIntent(RuntimeEnvironment.getApplication(), binder)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static FragmentActivity openFilesTab(UserBinder binder) {
        FragmentActivity activity = openChat(binder);
        Fragment binderPage = activity.getSupportFragmentManager().getFragments().get(0);
        ((TabLayout) binderPage.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static UserBinder signInWithBinder() {
        Session.signIn("alice@example.com", "alice-pass");
        Captured<UserBinder> binder = new Captured<>();
        new UserBindersInteractorImpl().createBinder2("Plans", false, false, binder);
        return binder.value;
    }

    /** The files tab's list of rows. */
    private static RecyclerView filesList(FragmentActivity activity) {
        return find(activity.findViewById(R.id.fragment_container), RecyclerView.class, null);
    }

    /** The titles of the files tab's rows, laid out. */
    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    private static View row(RecyclerView list, int position) {
        rows(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aFolderAddedOnTheFilesTabIsListedAndOpensAndToldOfInTheChatAndIsRenamedDeletedAndSharedFromItsRow() throws Exception {
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(Arrays.asList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(signInWithBinder(), bob, 200, null, false, false, new Captured<Void>());
        FragmentActivity activity = filesTabOfPlansFromHome();
        View tab = activity.findViewById(R.id.fragment_container);
        RecyclerView list = find(tab, RecyclerView.class, null);
        assertEquals(0, list.getAdapter().getItemCount());

        find(tab, Button.class, activity.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        View addList = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(addList, TextView.class, activity.getString(R.string.import_new_folder)).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(activity).getNextStartedActivity();
        FragmentActivity folderScreen = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        View content = folderScreen.findViewById(android.R.id.content);
        find(content, EditText.class, null).setText("Reports");
        find(content, Button.class, null).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(folderScreen.isFinishing());

        assertEquals(Arrays.asList("Reports"), rows(list));
        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        // files added inside the open folder are listed there at once
        java.io.File minutes = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Minutes.txt");
        java.nio.file.Files.write(minutes.toPath(), "Agenda".getBytes());
        addFromDevice(activity, list, minutes);
        addFromDevice(activity, list, reportPdf());
        assertEquals(Arrays.asList("Minutes.txt", "Report.pdf"), rows(list));
        // the viewer counts the pages of the file opened, not those of the folder
        FragmentActivity viewer = openInViewer(activity, list, 1);
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        com.belrazo.binder.ui.pager.BinderPager pages = viewer.findViewById(R.id.PAGER);
        pages.setCurrentItem(pages.getCurrentItem() + 1);
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        viewer.finish();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Reports"), rows(list));

        // its row's more menu: Rename (a blank name keeps the old one), Delete confirmed, and Share, which offers its link
        addFolder(activity, "Colour rods");
        renameFromRow(list, 0, " ");
        renameFromRow(list, 0, "Annealing notes");
        pickFromRowsMenu(list, 1, 5);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Annealing notes"), rows(list));
        pickFromRowsMenu(list, 0, 3);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/view/"));
        testing.Screens.assertNoAlertLeft();

        // the chat tells of the new folder in words, on either side; bob's files tab lists it as renamed
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        testing.Screens.chatRow(activity, "Alice Adams created the folder Reports");
        Session.switchTo("bob@example.com", "bob-pass");
        testing.Screens.chatRow(chatFromHome(), "Alice Adams created the folder Reports");
        RecyclerView bobsList = filesList(filesTabOfPlansFromHome());
        assertEquals(Arrays.asList("Annealing notes"), rows(bobsList));
        row(bobsList, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Minutes.txt", "Report.pdf"), rows(bobsList));
    }

    /** A tap on the more button of the files tab's row, and the item of its menu picked. */
    private static void pickFromRowsMenu(RecyclerView list, int position, int itemId) throws Exception {
        View more = row(list, position).findViewById(R.id.iv_icon);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        ShadowLooper.idleMainLooper();
        pickPopupItem(itemId);
    }

    /** The row's Rename, the name typed and confirmed. */
    private static void renameFromRow(RecyclerView list, int position, String name) throws Exception {
        pickFromRowsMenu(list, position, 4);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_input)).setText(name);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static FragmentActivity startNext(android.content.ContextWrapper from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (FragmentActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
    }

    private static void addFromFilesTab(FragmentActivity activity, int entry) {
        View tab = activity.findViewById(R.id.fragment_container);
        find(tab, Button.class, activity.getString(R.string.Add)).performClick();
        ShadowLooper.idleMainLooper();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, activity.getString(entry)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds the folder through the files tab's add list and the new-folder screen. */
    private static void addFolder(FragmentActivity activity, String name) throws Exception {
        addFromFilesTab(activity, R.string.import_new_folder);
        View folderScreen = startNext(activity).findViewById(android.R.id.content);
        find(folderScreen, EditText.class, null).setText(name);
        find(folderScreen, Button.class, null).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFilesTabFilteredToFilesListsOnlyTheFiles() throws Exception {
        UserBinder binder = signInWithBinder();
        addImage(binder, "Photo");
        FragmentActivity activity = openFilesTab(binder);
        View tab = activity.findViewById(R.id.fragment_container);
        RecyclerView list = find(tab, RecyclerView.class, null);
        addFolder(activity, "Reports");
        assertEquals(Arrays.asList("Reports", "Photo"), rows(list));

        find(tab, Button.class, activity.getString(R.string.Filters)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        FragmentActivity filters = Robolectric.buildActivity(MXStackActivity.class, picker).setup().get();
        RecyclerView kinds = filters.findViewById(R.id.filter_list);
        kinds.measure(0, 0);
        kinds.layout(0, 0, 320, 400);
        assertEquals(activity.getString(R.string.files_filter_files),
                ((TextView) kinds.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_label)).getText().toString());
        kinds.findViewHolderForAdapterPosition(1).itemView.performClick();
        filters.findViewById(R.id.filter_confirm).performClick();
        shadowOf(activity).receiveResult(picker, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Photo"), rows(list));
    }

    @Test
    public void aNoteWrittenFromTheFilesTabIsListed() throws Exception {
        FragmentActivity activity = openFilesTab(signInWithBinder());
        RecyclerView list = filesList(activity);
        addFromFilesTab(activity, R.string.import_note);

        FragmentActivity editor = startNext(activity);
        android.webkit.WebView page = find(editor.getWindow().getDecorView(), android.webkit.WebView.class, null);
        // what the editor page reports as the user types
        Object bridge = shadowOf(page).getJavascriptInterface("WebNote");
        java.lang.reflect.Method onInput = bridge.getClass().getDeclaredMethod("onInput", String.class);
        onInput.setAccessible(true);
        onInput.invoke(bridge, "<p>Agenda</p>");
        find(editor.getWindow().getDecorView(), Button.class, editor.getString(R.string.save)).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList(activity.getString(R.string.note)), rows(list));
    }

    @Test
    public void aWebPageBookmarkedFromTheFilesTabIsListed() throws Exception {
        FragmentActivity activity = openFilesTab(signInWithBinder());
        RecyclerView list = filesList(activity);
        addFromFilesTab(activity, R.string.import_web_clip);

        FragmentActivity clip = startNext(RuntimeEnvironment.getApplication());
        // a web view fetches its pages only for an app that holds the network permission
        assertTrue(Arrays.asList(clip.getPackageManager().getPackageInfo(clip.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions).contains(android.Manifest.permission.INTERNET));
        android.webkit.WebView web = clip.findViewById(R.id.web_view);
        EditText url = clip.findViewById(R.id.et_url);
        url.setText("example.com");
        url.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        // the page has loaded
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        clip.findViewById(R.id.btn_bookmark).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(clip.isFinishing());
        assertEquals(Arrays.asList(activity.getString(R.string.bookmark_title)), rows(list));
    }

    private static void addImage(UserBinder binder, String name) throws Exception {
        java.io.File png = java.io.File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        app.model2.Board board = new app.model2.Board();
        board.setId(binder.getBoardId());
        files.setBoard(board);
        files.init2(null, null);
        files.createImageFile4(null, null, png.getPath(), name, 40, 30, null, null, false, null, new Captured<>());
    }

    /** Uploads a file of the name from the device to the binder. */
    private static java.io.File uploadFile(UserBinder binder, String name) throws Exception {
        java.io.File doc = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(doc.toPath(), "Agenda".getBytes());
        app.interactor.FileImportInteractorImpl files = new app.interactor.FileImportInteractorImpl();
        files.setBoard(new app.model2.Board(binder.getBoardId()));
        files.init2(null, null);
        files.uploadResourceFile2(null, null, doc.getPath(), doc.getName(), false, null, new Captured<>());
        return doc;
    }

    /** Taps the row of the files tab's list and returns the page viewer it opens. */
    private static FragmentActivity openInViewer(FragmentActivity activity, RecyclerView list, int row) throws Exception {
        row(list, row).performClick();
        ShadowLooper.idleMainLooper();
        FragmentActivity viewer = startNext(activity);
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    /** The binder and the files tab's list of the last openPhotoInViewer. */
    private UserBinder binder;
    private RecyclerView list;

    /** Signs in, adds the image "Photo" to a new binder and opens it from the files tab in the page viewer. */
    private FragmentActivity openPhotoInViewer() throws Exception {
        binder = signInWithBinder();
        addImage(binder, "Photo");
        FragmentActivity activity = openFilesTab(binder);
        list = filesList(activity);
        return openInViewer(activity, list, 0);
    }

    /** Picks the item of the page viewer's "more" menu (a popup window of its own). */
    private static void pickMoreAction(FragmentActivity viewer, int itemId) throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.menu_more);
        ShadowLooper.idleMainLooper();
        pickPopupItem(itemId);
    }

    /** The chat's first feed, long-pressed: the item of its menu picked. */
    private static void pickFromTheFirstFeedsMenu(FragmentActivity activity, int itemId) throws Exception {
        Fragment chat = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        ListView feeds = chat.getView().findViewById(R.id.list_chat);
        View feed = ((android.widget.HeaderViewListAdapter) feeds.getAdapter()).getWrappedAdapter().getView(0, null, new ListView(activity));
        feed.findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        pickPopupItem(itemId);
    }

    /** Picks the item of the popup menu shown last (a window of its own). */
    @SuppressWarnings("unchecked")
    private static void pickPopupItem(int itemId) throws Exception {
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(windows);
        ListView menu = find(roots.get(roots.size() - 1), ListView.class, null);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void anImageTappedOnTheFilesTabShowsItsPageInThePageViewer() throws Exception {
        FragmentActivity viewer = openPhotoInViewer();

        assertEquals(Arrays.asList("Photo"), rows(list));
        assertTrue(viewer instanceof com.belrazo.binder.ui.pageview.PagerActivity);
        android.widget.ImageView page = find(viewer.getWindow().getDecorView(), com.belrazo.binder.ui.page.image.ImagePageView.class, null);
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFileRenamedInThePageViewerIsListedUnderItsNewName() throws Exception {
        FragmentActivity viewer = openPhotoInViewer();

        pickMoreAction(viewer, 4);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_input);
        assertEquals("Photo", name.getText().toString());
        name.setText("Holiday");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Holiday"), rows(list));
    }

    @Test
    public void aFileMovedFromThePageViewerIntoAFolderLeavesTheTopLevelAndTheFolderIsNotDeleted() throws Exception {
        UserBinder binder = signInWithBinder();
        addImage(binder, "Photo");
        FragmentActivity activity = openFilesTab(binder);
        RecyclerView list = filesList(activity);
        addFolder(activity, "Reports");
        assertEquals(Arrays.asList("Reports", "Photo"), rows(list));
        FragmentActivity viewer = openInViewer(activity, list, 1);

        pickMoreAction(viewer, 15);
        FragmentActivity picker = startNext(viewer);
        androidx.recyclerview.widget.RecyclerView folders = picker.findViewById(R.id.select_folder_list);
        folders.measure(0, 0);
        folders.layout(0, 0, 320, 400);
        folders.getLayoutManager().findViewByPosition(0).performClick();
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.select_folder_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Reports"), rows(list));
        // the folder that holds it, deleted from its row's menu: refused with the not-empty message
        pickFromRowsMenu(list, 0, 5);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, activity.getString(R.string.folder_not_empty)) != null);
        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Photo"), rows(list));
    }

    @Test
    public void aFileRenamedFromItsRowsMoreMenuKeepsItsExtension() throws Exception {
        FragmentActivity activity = filesTabFromHome();
        RecyclerView list = filesList(activity);
        // added from the device: the file keeps the upload as its original resource
        addFromDevice(activity, list, reportPdf());

        row(list, 0).findViewById(R.id.iv_icon).performClick();
        ShadowLooper.idleMainLooper();
        pickPopupItem(4);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_input);
        assertEquals("Report", name.getText().toString());
        name.setText("Budget");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Budget.pdf"), rows(list));
    }

    @Test
    public void aFileSharedFromItsRowsMoreMenuGoesToTheSystemShareSheet() throws Exception {
        UserBinder binder = signInWithBinder();
        java.io.File doc = uploadFile(binder, "Minutes.txt");
        FragmentActivity activity = openFilesTab(binder);
        RecyclerView list = filesList(activity);

        row(list, 0).findViewById(R.id.iv_icon).performClick();
        ShadowLooper.idleMainLooper();
        pickPopupItem(3);
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the file uploaded, through the app's file provider
        assertEquals(androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", doc),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theFileDetailsOpenedFromThePageViewerNameTheFileAndItsCreator() throws Exception {
        FragmentActivity viewer = openPhotoInViewer();

        pickMoreAction(viewer, -10);
        View details = startNext(viewer).findViewById(android.R.id.content);

        assertTrue(find(details, TextView.class, "Photo") != null);
        assertTrue(find(details, TextView.class, "Alice Adams") != null);
    }

    @Test
    public void aFileDeletedFromThePageViewerIsGoneFromTheFilesTabAndLeavesNoEmptyRowInTheChat() throws Exception {
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(Arrays.asList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(signInWithBinder(), bob, 200, null, false, false, new Captured<Void>());
        FragmentActivity activity = filesTabOfPlansFromHome();
        RecyclerView list = filesList(activity);
        addFromDevice(activity, list, reportPdf());
        FragmentActivity viewer = openInViewer(activity, list, 0);

        pickMoreAction(viewer, 5);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, list.getAdapter().getItemCount());
        // its upload's row in the chat still names it, on either side, not a time alone
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        testing.Screens.chatRow(activity, "Report.pdf");
        Session.switchTo("bob@example.com", "bob-pass");
        FragmentActivity bobChat = chatFromHome();
        testing.Screens.chatRow(bobChat, "Report.pdf");
    }

    /** The page viewer's image page, laid out at twice the size of the 40 x 30 photo. */
    private static com.belrazo.binder.ui.page.image.ImagePageView layOutPage(FragmentActivity viewer) {
        com.belrazo.binder.ui.page.image.ImagePageView page = find(viewer.getWindow().getDecorView(), com.belrazo.binder.ui.page.image.ImagePageView.class, null);
        page.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 80, 60);
        return page;
    }

    private static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the page at (20, 30), where the photo's point (10, 15) is shown, and sends the comment there. */
    private static void placeComment(FragmentActivity viewer, String text) {
        placeCommentAt(viewer, text, 20, 30);
    }

    /** Taps the page at the point and sends the comment there. */
    private static void placeCommentAt(FragmentActivity viewer, String text, float x, float y) {
        tap(layOutPage(viewer), x, y);
        EditText comment = viewer.findViewById(R.id.comment_input);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.comment_input_container).getVisibility());
        comment.setText(text);
        comment.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCommentPlacedOnAPageIsKeptAtItsPoint() throws Exception {
        FragmentActivity viewer = openPhotoInViewer();
        placeComment(viewer, "Crop here");

        app.network.SdkClient sdk = app.workflow.ServiceLocator.getSdkClient();
        String boardId = binder.getBoardId();
        String pageId = null;
        for (String file : sdk.getStringList(boardId, "", "files")) {
            pageId = sdk.getStringList(boardId, file, "pages").get(0);
        }
        List<String> comments = sdk.getStringList(boardId, pageId, "page_position_comments");
        assertEquals(1, comments.size());
        assertEquals("Crop here", sdk.getConfigValue(boardId, comments.get(0), "text"));
        assertEquals(10, sdk.getConfigInt(boardId, comments.get(0), "x"));
        assertEquals(15, sdk.getConfigInt(boardId, comments.get(0), "y"));
    }

    @Test
    public void aCommentTappedOnItsPageOpensItsThreadWhereItIsAnswered() throws Exception {
        FragmentActivity viewer = openPhotoInViewer();
        placeComment(viewer, "Crop here");

        // a tap on the comment's marker, shown where the comment was placed
        tap(layOutPage(viewer), 21, 29);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(pagecomment.PositionCommentFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));
        FragmentActivity thread = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) thread.findViewById(R.id.edit_note_input)).setText("Done");
        thread.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();

        app.network.SdkClient sdk = app.workflow.ServiceLocator.getSdkClient();
        String boardId = binder.getBoardId();
        String page = sdk.getStringList(boardId, sdk.getStringList(boardId, "", "files").get(0), "pages").get(0);
        String comment = sdk.getStringList(boardId, page, "page_position_comments").get(0);
        List<String> answers = sdk.getStringList(boardId, page, "comments");
        assertEquals(1, answers.size());
        assertEquals("Done", sdk.getConfigValue(boardId, answers.get(0), "text"));
        assertEquals(comment, sdk.getConfigValue(boardId, answers.get(0), "original_comment"));
    }

    /** Adds the document through the files tab's add list, as the device's document picker answers with it, and waits for its row. */
    private static void addFromDevice(FragmentActivity activity, RecyclerView list, java.io.File doc) throws Exception {
        int listed = list.getAdapter().getItemCount();
        addFromFilesTab(activity, R.string.import_files);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(doc)));
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == listed; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aFileAddedFromTheDeviceIsListed() throws Exception {
        FragmentActivity activity = openFilesTab(signInWithBinder());
        RecyclerView list = filesList(activity);
        java.io.File doc = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Minutes.txt");
        java.nio.file.Files.write(doc.toPath(), "Agenda".getBytes());
        addFromDevice(activity, list, doc);

        assertEquals(Arrays.asList("Minutes.txt"), rows(list));
    }

    /** Signs in, adds "Report.pdf" (two blank pages of 60 x 80 points) from the device on the files tab and opens it in the page viewer. */
    private FragmentActivity openPdfInViewer() throws Exception {
        FragmentActivity activity = openFilesTab(signInWithBinder());
        RecyclerView list = filesList(activity);
        addFromDevice(activity, list, reportPdf());
        return openInViewer(activity, list, 0);
    }

    /** "Report.pdf" on the device: two blank pages of 60 x 80 points. */
    private static java.io.File reportPdf() throws java.io.IOException {
        java.io.File pdf = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "Report.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(60, 80)));
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(60, 80)));
            doc.save(pdf);
        }
        return pdf;
    }

    @Test
    public void aPdfAddedFromTheDeviceShowsItsPagesInThePageViewer() throws Exception {
        FragmentActivity viewer = openPdfInViewer();

        assertEquals(2, ((com.belrazo.binder.ui.pager.BinderPager) viewer.findViewById(R.id.PAGER)).getAdapter().getCount());
        android.widget.ImageView page = find(viewer.getWindow().getDecorView(), com.belrazo.binder.ui.page.image.ImagePageView.class, null);
        android.graphics.Bitmap image = ((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap();
        assertEquals(Arrays.asList(60, 80), Arrays.asList(image.getWidth(), image.getHeight()));
    }

    @Test
    public void thePageIndicatorOfAPdfInTheViewerListsTheFilesPages() throws Exception {
        FragmentActivity viewer = openPdfInViewer();

        View indicator = viewer.findViewById(R.id.page_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.performClick();
        ShadowLooper.idleMainLooper();
        FragmentActivity pages = startNext(viewer);
        ShadowLooper.idleMainLooper();

        assertTrue(pages.getSupportFragmentManager().getFragments().get(0) instanceof app.pager.FileViewFragment);
        RecyclerView grid = pages.findViewById(R.id.pages_container);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aFilesThreadOpenedFromItsFeedInTheChatShowsTheFileWithItsActions() throws Exception {
        UserBinder binder = signInWithBinder();
        uploadFile(binder, "Minutes.zip");
        // the file's feed, long-pressed: its menu opens the file's thread
        pickFromTheFirstFeedsMenu(openChat(binder), 102);
        // the page viewer opens on the file, and the file's thread in the half view over it
        FragmentActivity viewer = startNext(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        Intent half = testing.Screens.nextStarted();
        assertEquals(com.belrazo.binder.ui.flow.HalfFlowDetailActivity.class.getName(), half.getComponent().getClassName());
        FragmentActivity thread = Robolectric.buildActivity(com.belrazo.binder.ui.flow.HalfFlowDetailActivity.class, half).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(thread.getSupportFragmentManager().getFragments().get(0) instanceof binder.fileaction.FileActionFragment);
        RecyclerView rows = thread.findViewById(R.id.feed_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 2000);
        View header = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Minutes.zip", ((TextView) header.findViewById(R.id.tv_file_title)).getText().toString());

        // its actions: the header's menu, whose Delete (confirmed) deletes the file
        header.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView actions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            labels.add(actions.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList(thread.getString(R.string.copy_to), thread.getString(R.string.open_original),
                thread.getString(R.string.share), thread.getString(R.string.delete)), labels);
        actions.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, new app.model2.Board(binder.getBoardId()).getStringListProperty("files").size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFilesShareFromItsChatRowOffersToOpenOrShareItsLink() throws Exception {
        UserBinder binder = signInWithBinder();
        uploadFile(binder, "Minutes.zip");
        FragmentActivity activity = chatFromHome();

        // the file's row, long-pressed: its menu's Share fetches the file's link and offers it
        pickFromTheFirstFeedsMenu(activity, 113);
        sharesTheOfferedLink();
    }

    /** The offer that a row's Share opens lists Open and Share; Share hands the link to the system's share sheet, and no alert is left. */
    private static void sharesTheOfferedLink() {
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(app.getString(R.string.open), app.getString(R.string.share)),
                Arrays.asList(choices.getAdapter().getItem(0).toString(), choices.getAdapter().getItem(1).toString()));
        choices.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/view/"));
        testing.Screens.assertNoAlertLeft();
    }

    // ---- a binder's files from the home screen: a comment answered, a note opened ----

    /** Signs in with the binder "Plans", opens it from the home screen's timeline, on its Files tab. */
    private static FragmentActivity filesTabFromHome() {
        signInWithBinder();
        return filesTabOfPlansFromHome();
    }

    /** The binder "Plans" opened from the home screen's timeline, on its Files tab. */
    private static FragmentActivity filesTabOfPlansFromHome() {
        FragmentActivity chat = chatFromHome();
        ((TabLayout) chat.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** The binder "Plans" opened from the home screen's timeline: its chat. */
    private static FragmentActivity chatFromHome() {
        FragmentActivity home = testing.Screens.home();
        View title = find(home.getWindow().getDecorView(), TextView.class, "Plans");
        while (!(title.getParent() instanceof RecyclerView)) {
            title = (View) title.getParent();
        }
        title.performClick();
        FragmentActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class, testing.Screens.nextStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** From home, the files tab's PDF "Report.pdf" (added from the device) opened in the viewer. */
    private static FragmentActivity pdfFromHomeInViewer() throws Exception {
        FragmentActivity activity = filesTabFromHome();
        RecyclerView list = filesList(activity);
        addFromDevice(activity, list, reportPdf());
        return openInViewer(activity, list, 0);
    }

    @Test
    public void aCommentsAnswerIsShownUnderItAndAPdfsSecondPageCountsInItsIndicator() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // a comment placed on the first page, its marker tapped: its thread, where it is answered
        placeComment(viewer, "Crop here");
        FragmentActivity thread = threadOfTheCommentPlaced(viewer);
        answer(thread, "Done");

        assertTrue(find(answersOf(thread), TextView.class, "Done") != null);

        // the second page of the two
        ((com.belrazo.binder.ui.pager.BinderPager) viewer.findViewById(R.id.PAGER)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());

        // the chat, opened again from the home screen: the answer's row shows it and its file
        View row = lastRowOf(chatFromHomeAgain());
        assertEquals("Done", ((TextView) row.findViewById(R.id.quote_text)).getText().toString());
        assertEquals("Report.pdf", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        sharesItsFileFromTheLastRowsMenu(chatFromHomeAgain());
    }

    /** The chat's last row, a comment's answer, held: its menu's Share offers its file's link, as the file's own row does, and shares it. */
    private static void sharesItsFileFromTheLastRowsMenu(ListView chat) throws Exception {
        lastRowOf(chat).findViewById(R.id.messageContentLayout).performLongClick();
        ShadowLooper.idleMainLooper();
        pickPopupItem(113);
        sharesTheOfferedLink();
    }

    /** The chat of "Plans" opened again from the home screen (the screens started before let go): its list. */
    private static ListView chatFromHomeAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return chatFromHome().findViewById(R.id.list_chat);
    }

    /** The chat list's last row, its latest feed, as the list shows it now. */
    private static View lastRowOf(ListView chat) {
        android.widget.ListAdapter feeds = ((android.widget.HeaderViewListAdapter) chat.getAdapter()).getWrappedAdapter();
        return feeds.getView(feeds.getCount() - 1, null, chat);
    }

    /** The chat of "Plans", opened again from the home screen, shows the comment placed as its row: the comment over its page. */
    private static View assertPlacedCommentRow(String text) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        View row = testing.Screens.chatRow(chatFromHome(), text);
        assertEquals(text, ((TextView) row.findViewById(R.id.body_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.position_comment_preview).getVisibility());
        return row;
    }

    /** A tap on the marker of the comment placed at (10, 15) of the page: its thread. */
    private static FragmentActivity threadOfTheCommentPlaced(FragmentActivity viewer) {
        tap(layOutPage(viewer), 21, 29);
        FragmentActivity thread = Robolectric.buildActivity(MXStackActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return thread;
    }

    /** The text sent as an answer in the comment's thread. */
    private static void answer(FragmentActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.edit_note_input)).setText(text);
        thread.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The comment thread's answers, laid out, as the screen shows them. */
    private static RecyclerView answersOf(FragmentActivity thread) {
        RecyclerView answers = thread.findViewById(R.id.feed_list);
        answers.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        answers.layout(0, 0, 320, 2000);
        return answers;
    }

    /** The thread, its answers laid out, shows the text once: the comment as its header, not again among its answers. */
    private static void assertShownOnce(FragmentActivity thread, String text) {
        answersOf(thread);
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        thread.findViewById(android.R.id.content).findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /** A long press on the thread's answer of the text, and the item of its menu picked. */
    private static void pickOnAnswer(FragmentActivity thread, String text, int item) {
        ListView menu = menuOfAnswer(thread, text);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (thread.getString(item).contentEquals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The menu that a long press on the thread's answer of the text opens. */
    private static ListView menuOfAnswer(FragmentActivity thread, String text) {
        View row = find(answersOf(thread), TextView.class, text);
        while (row.getParent() != thread.findViewById(R.id.feed_list)) {
            row = (View) row.getParent();
        }
        assertTrue(row.performLongClick());
        ShadowLooper.idleMainLooper();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
    }

    @Test
    public void aCommentOfAlicePlacedOnAPageIsARowOfTheChatForBothAndHerAnswerHeldByBobInItsThreadOffersHimItsCopyAlone() throws Exception {
        UserBinder binder = signInWithBinder();
        app.request.ChatSearchRequest bob = new app.request.ChatSearchRequest();
        bob.setEmails(Arrays.asList("bob@example.com"));
        new UserBindersInteractorImpl().inviteMembers(binder, bob, 200, null, false, false, new Captured<Void>());
        addImage(binder, "Photo");
        FragmentActivity files = filesTabOfPlansFromHome();
        FragmentActivity viewer = openInViewer(files, filesList(files), 0);
        placeComment(viewer, "Crop here");
        FragmentActivity thread = threadOfTheCommentPlaced(viewer);
        answer(thread, "Call the mason about mortar and a trowel");
        assertShownOnce(thread, "Crop here");
        assertPlacedCommentRow("Crop here");

        Session.switchTo("bob@example.com", "bob-pass");
        // bob's row names its commenter
        assertTrue(((TextView) assertPlacedCommentRow("Crop here").findViewById(R.id.name_n_time)).getText().toString().startsWith("Alice Adams"));
        sharesItsFileFromTheLastRowsMenu(chatFromHomeAgain());
        files = filesTabOfPlansFromHome();
        thread = threadOfTheCommentPlaced(openInViewer(files, filesList(files), 0));
        assertShownOnce(thread, "Crop here");
        ListView menu = menuOfAnswer(thread, "Call the mason about mortar and a trowel");
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(thread.getString(R.string.copy), menu.getAdapter().getItem(0).toString());
    }

    @Test
    public void aCommentsAnswerEditedInItsThreadShowsItsNewTextAndOneDeletedIsGone() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        placeComment(viewer, "Crop here");
        FragmentActivity thread = threadOfTheCommentPlaced(viewer);
        answer(thread, "Done");
        answer(thread, "Later");

        // Edit on the first answer, its new text sent; Delete on the second, confirmed: the thread left open shows so, and so does the thread opened again
        pickOnAnswer(thread, "Done", R.string.edit);
        ((EditText) thread.findViewById(R.id.message_input)).setText("Done today");
        thread.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        pickOnAnswer(thread, "Later", R.string.delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(find(answersOf(thread), TextView.class, "Done today (edited)") != null);
        assertTrue(find(answersOf(thread), TextView.class, "Later") == null);
        FragmentActivity again = threadOfTheCommentPlaced(viewer);
        assertTrue(find(answersOf(again), TextView.class, "Done today (edited)") != null);
        assertTrue(find(answersOf(again), TextView.class, "Later") == null);
    }

    /** From home, the files tab's PDF "Report.pdf" in the viewer, two comments placed on its first page. */
    private static FragmentActivity viewerWithTwoCommentsPlaced() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        placeComment(viewer, "Crop here");
        placeCommentAt(viewer, "Sign here", 55, 50);
        return viewer;
    }

    @Test
    public void theViewersCommentsButtonShowsTheCommentsOfThePageShown() throws Exception {
        FragmentActivity viewer = viewerWithTwoCommentsPlaced();
        View button = viewer.findViewById(R.id.action_comment);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        FragmentActivity comments = Robolectric.buildActivity(MXStackActivity.class, testing.Screens.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View page = comments.findViewById(R.id.content_fragment_container);
        assertTrue(find(page, TextView.class, "2 comments") != null);
        assertTrue(find(page, TextView.class, "2 comments placed on the page") != null);
    }

    @Test
    public void thePagesCommentThreadsAreNumberedAsTheCommentsArePlaced() throws Exception {
        FragmentActivity viewer = viewerWithTwoCommentsPlaced();
        String[] titles = new String[2];
        float[][] markers = {{21, 29}, {56, 49}};
        // the screens started before (the device's document picker) let go: a tap on each comment's marker opens its thread
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (int i = 0; i < 2; i++) {
            // a second apart (not a double tap)
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            tap(layOutPage(viewer), markers[i][0], markers[i][1]);
            FragmentActivity thread = Robolectric.buildActivity(MXStackActivity.class, testing.Screens.nextStarted()).setup().visible().get();
            ShadowLooper.idleMainLooper();
            titles[i] = String.valueOf(find(thread.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class, null).getTitle());
        }
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(titles));
    }

    @Test
    public void aNoteWrittenOnTheFilesTabOpensFromItsRowOnItsContentInTheWebNoteEditor() throws Exception {
        FragmentActivity activity = filesTabFromHome();
        RecyclerView list = filesList(activity);
        addFromFilesTab(activity, R.string.import_note);
        FragmentActivity editor = startNext(activity);
        Object bridge = shadowOf(find(editor.getWindow().getDecorView(), android.webkit.WebView.class, null)).getJavascriptInterface("WebNote");
        java.lang.reflect.Method onInput = bridge.getClass().getDeclaredMethod("onInput", String.class);
        onInput.setAccessible(true);
        onInput.invoke(bridge, "<p>Agenda</p>");
        find(editor.getWindow().getDecorView(), Button.class, editor.getString(R.string.save)).performClick();
        ShadowLooper.idleMainLooper();

        // the note, opened from its row: the viewer's Annotate edits it in the web note editor, on its content
        FragmentActivity viewer = openInViewer(activity, list, 0);
        assertTrue(viewer.findViewById(R.id.action_annotate).isEnabled());
        viewer.findViewById(R.id.action_annotate).performClick();
        FragmentActivity noteEditor = startNext(viewer);
        android.webkit.WebView page = find(noteEditor.getWindow().getDecorView(), android.webkit.WebView.class, null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Agenda</p>"));
    }

    /** Types the html into the web note editor (as its page reports it) and saves. */
    private static void writeNote(FragmentActivity editor, String html) throws Exception {
        Object bridge = shadowOf(find(editor.getWindow().getDecorView(), android.webkit.WebView.class, null)).getJavascriptInterface("WebNote");
        java.lang.reflect.Method onInput = bridge.getClass().getDeclaredMethod("onInput", String.class);
        onInput.setAccessible(true);
        onInput.invoke(bridge, html);
        find(editor.getWindow().getDecorView(), Button.class, editor.getString(R.string.save)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aNoteEditedFromTheViewerShowsItsNewTextThereAndLeavesTheTools() throws Exception {
        FragmentActivity activity = filesTabFromHome();
        RecyclerView list = filesList(activity);
        addFromFilesTab(activity, R.string.import_note);
        writeNote(startNext(activity), "<p>Agenda</p>");
        // opened from its row, the viewer's Annotate: the note is edited and saved, and the editor's result goes back to the viewer
        FragmentActivity viewer = openInViewer(activity, list, 0);
        viewer.findViewById(R.id.action_annotate).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(viewer).getNextStartedActivityForResult();
        FragmentActivity editor = Robolectric.buildActivity(WebNoteActivity.class, opened.intent).setup().get();
        writeNote(editor, "<p>Minutes</p>");
        shadowOf(viewer).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the viewer's note shows the new text, with the page's actions back instead of the tools
        String shown = shadowOf(find(viewer.findViewById(R.id.PAGER), android.webkit.WebView.class, null)).getLastLoadedUrl();
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(shown).getPath()).toPath())).contains("<p>Minutes</p>"));
        assertTrue(viewer.findViewById(R.id.action_annotate).isShown());
        assertTrue(!viewer.findViewById(R.id.action_points).isShown());
    }

    /** The page that the viewer's pager shows now (its current page fragment's page view). */
    private static View currentPage(FragmentActivity viewer) {
        com.belrazo.binder.ui.pager.BinderPager pager = viewer.findViewById(R.id.PAGER);
        return ((com.belrazo.binder.ui.pager.BinderPagerAdapter) pager.getAdapter()).getCurrentFragment().getPageView();
    }

    @Test
    public void aPageReachedByASwipeOpensTheCommentBoxWhereItIsTapped() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // swiped to the second page, which a tap then places a comment on
        testing.Screens.swipeToNextPage(viewer.findViewById(R.id.PAGER));
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        tap(currentPage(viewer), 20, 30);

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.comment_input_container).getVisibility());
    }

    @Test
    public void aDragShorterThanASwipeOnAPageLeavesTheViewerOnThatPage() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // a finger moved less than the pager's swipe takes, with no comment being placed
        View pager = viewer.findViewById(R.id.PAGER);
        int step = android.view.ViewConfiguration.get(viewer).getScaledPagingTouchSlop() - 2;
        long now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_MOVE, 100 + step, 100, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_UP, 100 + step, 100, 0));
        ShadowLooper.idleMainLooper();

        assertTrue(!viewer.isFinishing() && currentPage(viewer).isShown());
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPageAnnotatedByTapsKeepsTheStrokeDrawnOnItAndDoneEndsAnnotating() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // a stroke across the page, where a finger sends it (to the pager): the page stays, the stroke is kept as its element, and drawn on it
        drawAcrossThePage(viewer, R.id.action_points);
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        List<String> elements = elementsOfThePageShown(viewer);
        assertEquals(1, elements.size());
        app.model2.Entity shown = ((com.belrazo.binder.ui.pager.BinderPagerAdapter) ((com.belrazo.binder.ui.pager.BinderPager) viewer.findViewById(R.id.PAGER)).getAdapter()).getCurrentFragment().getEntity();
        assertTrue(app.workflow.ServiceLocator.getSdkClient().getConfigValue(shown.getObjectId(), elements.get(0), "svg_tag").startsWith("<polyline"));
        assertTrue(middleOfThePageShown(viewer) != android.graphics.Color.WHITE);

        // Done ends annotating: the page's actions and the title bar are back
        View done = viewer.findViewById(R.id.action_confirm);
        assertTrue(done.isShown());
        done.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.findViewById(R.id.action_annotate).isShown());
        assertTrue(viewer.findViewById(R.id.toolbar).isShown());
    }

    @Test
    public void theViewerShowsNoUndoRowUntilAnnotateIsTapped() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        View undo = viewer.findViewById(R.id.option_undo);

        // left alone past the tools' old two-second timer: no tools' panel, then Annotate shows it
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!undo.isShown());
        viewer.findViewById(R.id.action_annotate).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(undo.isShown());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theToolsOpenedByAnnotateLeaveThePageInViewWhereThePenTappedInThemDraws() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        viewer.findViewById(R.id.action_annotate).performClick();
        ShadowLooper.idleMainLooper();

        // the tools in a strip: the page keeps over half the screen, Done shows, and the pen is tapped where it shows
        View pager = viewer.findViewById(R.id.PAGER);
        assertTrue("the page is " + pager.getHeight() + " high", pager.getHeight() > pager.getRootView().getHeight() / 2);
        assertTrue(viewer.findViewById(R.id.action_confirm).getGlobalVisibleRect(new android.graphics.Rect()));
        View pen = viewer.findViewById(R.id.action_points);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(pen.getGlobalVisibleRect(shown) && shown.width() == pen.getWidth());
        tap(viewer.getWindow().getDecorView(), shown.exactCenterX(), shown.exactCenterY());
        testing.Screens.swipeToNextPage(pager);
        assertEquals(1, elementsOfThePageShown(viewer).size());
        assertTrue(middleOfThePageShown(viewer) != android.graphics.Color.WHITE);
    }

    /** Annotate shows the tool list, where the tool (the pen, a shape) is picked; then a stroke across the page shown, where a finger sends it (to the pager). */
    private static void drawAcrossThePage(FragmentActivity viewer, int tool) {
        viewer.findViewById(R.id.action_annotate).performClick();
        ShadowLooper.idleMainLooper();
        drawAcrossThePageWith(viewer, tool);
    }

    /** The tool picked in the tool list shown, then a stroke across the page shown, from its right to its left. */
    private static void drawAcrossThePageWith(FragmentActivity viewer, int tool) {
        View picked = viewer.findViewById(tool);
        assertTrue(picked.isShown());
        picked.performClick();
        ShadowLooper.idleMainLooper();
        testing.Screens.swipeToNextPage(viewer.findViewById(R.id.PAGER));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLineDraggedAcrossAPageIsDrawnAndKeptThereAndTheViewerStaysOnThePage() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // a right-to-left drag with the Line, which turned the page before: the line from its start to its end
        drawAcrossThePage(viewer, R.id.action_line);
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        List<String> elements = elementsOfThePageShown(viewer);
        assertEquals(1, elements.size());
        app.model2.Entity shown = ((com.belrazo.binder.ui.pager.BinderPagerAdapter) ((com.belrazo.binder.ui.pager.BinderPager) viewer.findViewById(R.id.PAGER)).getAdapter()).getCurrentFragment().getEntity();
        String tag = app.workflow.ServiceLocator.getSdkClient().getConfigValue(shown.getObjectId(), elements.get(0), "svg_tag");
        assertEquals(2, tag.replaceFirst(".*points=\"([^\"]*)\".*", "$1").split(" ").length);
        assertTrue(middleOfThePageShown(viewer) != android.graphics.Color.WHITE);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPenStrokeOnAPageTurnedToWhileAnnotatingIsDrawnThere() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();

        // Annotate with Select, which draws nothing: a swipe turns the page; then the tool list again, and the pen: its stroke stays on the second page
        drawAcrossThePage(viewer, R.id.action_select);
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        viewer.findViewById(R.id.action_more_toggle).performClick();
        ShadowLooper.idleMainLooper();
        drawAcrossThePageWith(viewer, R.id.action_points);
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        assertEquals(1, elementsOfThePageShown(viewer).size());
        assertTrue(middleOfThePageShown(viewer) != android.graphics.Color.WHITE);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theEraserDraggedOverAStrokeErasesItAndTheViewerStaysOnThePage() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        drawAcrossThePage(viewer, R.id.action_points);
        assertEquals(1, elementsOfThePageShown(viewer).size());

        // the tool list again, and the eraser dragged along the stroke: the stroke is gone, and the page was not turned
        viewer.findViewById(R.id.action_more_toggle).performClick();
        ShadowLooper.idleMainLooper();
        drawAcrossThePageWith(viewer, R.id.action_eraser);
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.page_indicator)).getText().toString());
        assertEquals(0, elementsOfThePageShown(viewer).size());
        assertEquals(android.graphics.Color.WHITE, middleOfThePageShown(viewer));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPressOnAPageWithTheAudioToolPostsItsVoiceClipToThePagesComments() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        viewer.findViewById(R.id.action_annotate).performClick();
        ShadowLooper.idleMainLooper();
        View audio = viewer.findViewById(R.id.action_audio);
        assertTrue(audio.isShown());
        audio.performClick();
        ShadowLooper.idleMainLooper();

        // a press of three seconds on the page, where a finger sends it (to the pager): no comment box, a voice comment of the page
        View pager = viewer.findViewById(R.id.PAGER);
        long now = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 3000, android.view.MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.findViewById(R.id.comment_input_container).getVisibility() != View.VISIBLE);
        app.model2.Entity shown = ((com.belrazo.binder.ui.pager.BinderPagerAdapter) ((com.belrazo.binder.ui.pager.BinderPager) pager).getAdapter()).getCurrentFragment().getEntity();
        List<String> comments = app.workflow.ServiceLocator.getSdkClient().getStringList(shown.getObjectId(), shown.getId(), "comments");
        assertEquals(1, comments.size());
        assertEquals(3000, app.workflow.ServiceLocator.getSdkClient().getConfigInt(shown.getObjectId(), comments.get(0), "media_duration"));

        // Done, and the viewer's comments button: the page's comments hold it
        viewer.findViewById(R.id.action_confirm).performClick();
        ShadowLooper.idleMainLooper();
        viewer.findViewById(R.id.action_comment).performClick();
        FragmentActivity list = Robolectric.buildActivity(MXStackActivity.class, testing.Screens.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(find(list.findViewById(R.id.content_fragment_container), TextView.class, "1 comment") != null);

        // the chat, opened again from the home screen: the comment's row shows its length and its file, and plays from its play button
        String clip = app.workflow.ServiceLocator.getSdkClient().getConfigValue(shown.getObjectId(), comments.get(0), "media_path");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ListView chat = chatFromHomeAgain();
        View row = lastRowOf(chat);
        assertEquals("0:03", ((TextView) row.findViewById(R.id.audio_time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.label_text)).getText().toString().contains("Report.pdf"));
        testing.Screens.assertNoAlertLeft();
        row.findViewById(R.id.audioPlayButton).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // 2 s of the 3 s left
        assertEquals("0:02", ((TextView) lastRowOf(chat).findViewById(R.id.audio_time)).getText().toString());
    }

    /** The elements that the stand-in keeps for the page shown. */
    private static List<String> elementsOfThePageShown(FragmentActivity viewer) {
        app.model2.Entity shown = ((com.belrazo.binder.ui.pager.BinderPagerAdapter) ((com.belrazo.binder.ui.pager.BinderPager) viewer.findViewById(R.id.PAGER)).getAdapter()).getCurrentFragment().getEntity();
        return app.workflow.ServiceLocator.getSdkClient().getStringList(shown.getObjectId(), shown.getId(), "elements");
    }

    /** The colour that the page shown draws at its middle, where the stroke across it goes. */
    private static int middleOfThePageShown(FragmentActivity viewer) {
        View page = currentPage(viewer);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void undoAfterAStrokeOnAPageTakesTheStrokeBack() throws Exception {
        FragmentActivity viewer = pdfFromHomeInViewer();
        View undo = viewer.findViewById(R.id.option_undo);

        drawAcrossThePage(viewer, R.id.action_points);
        assertEquals(1, elementsOfThePageShown(viewer).size());
        assertTrue(undo.isShown());
        assertTrue(undo.isEnabled());

        // Undo: the stroke is gone from the page and from what it keeps, and there is nothing more to undo
        undo.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, elementsOfThePageShown(viewer).size());
        assertEquals(android.graphics.Color.WHITE, middleOfThePageShown(viewer));
        assertTrue(!undo.isEnabled());
    }
}
