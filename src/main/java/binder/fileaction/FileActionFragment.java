/*
 * Shows the details of one file item: a header holder, a toolbar and a context menu whose entries
 * depend on permissions, configuration and the presenter's answers. The presenter comes from
 * createSessionController and calls back through FileActionView, for example openFileViewer once a
 * public URL is ready. Delete uses a confirmation dialog that carries the file's ids in its
 * extras, and onDialogResult reads them back. Share first requests storage permission, then runs
 * FileActionHelper.share with a FileListCallback that sends link requests back to the presenter.
 * The presenter is released and cleared in onDestroy, so every later callback checks it for null.
 */
package binder.fileaction;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.action2.AbsFlowDetailsFragment;
import app.action2.FileSharePresenter;
import app.annotation.AnnotationStore;
import app.binder.SelectBinderFragment;
import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.interactor.AppContext;
import app.media2.BinderUtil;
import app.media2.FileActionHelper;
import app.media2.MediaUtils;
import app.media2.PagePreviewHelper;
import app.media2.PostActivityUtil;
import app.meet.MeetRoleChecker;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.SignDocument;
import parcel.ParcelUtils;
import app.res.R;
import app.share.ShareDialogLauncher;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

import selectfolder.SelectFolderFragment;

/**
 * The type arguments are the presenter type, the item type (FileItem) and the header holder built
 * in createPresenter.
 */
public class FileActionFragment extends AbsFlowDetailsFragment<FileSharePresenter<FileItem>, FileItem, FileItemViewHolder>
        implements FileActionView, FileItemViewHolder.ItemMenuListener, View.OnClickListener {

    public static final String TAG = "c";

    @Override
    protected FileSharePresenter<FileItem> createSessionController() {
        return new FileActionPresenter();
    }

    @Override
    protected void initViews() {
        // The toolbar is always shown here; onResume and showRetry may hide it again when
        // showToolbar() is false.
        toolbar = (MaterialToolbar) findView(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        // The host activity can be null once the fragment is detached, and then the click does
        // nothing.
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    protected FileItemViewHolder createPresenter() {
        // The header is inflated with no parent and attachToRoot false, so the holder owns a
        // detached view.
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.file_detail_header, null, false);
        FileItemViewHolder holder = new FileItemViewHolder(getContext(), view, this);
        // With showToolbar() false the holder hides its file info block on every bind.
        holder.setVisible(showToolbar());
        // The fragment is passed twice: as the ItemActionListener in the constructor and as the
        // ItemMenuListener here, so icon clicks reach onItemMenuClick.
        holder.setListener(this);
        return holder;
    }

    @Override
    public void openPageViewer(BinderPage page, String url, String file, String path) {
        // The dialog is set up only when a presenter exists and checkPermission returns false;
        // otherwise the call does nothing. The shared launcher is reset first so no item or
        // presenter from an earlier dialog carries over.
        if (presenter != null && !((FileSharePresenter) presenter).checkPermission(url, file, path)) {
            ShareDialogLauncher.getInstance().reset();
            ShareDialogLauncher.getInstance().setPresenter(presenter);
            ShareDialogLauncher.getInstance().setContext(getHostActivity());
            ShareDialogLauncher.getInstance().setItem(page);
            // The second flag passed to show is true only when the annotation store holds elements
            // for this page.
            boolean hasAnnot = !((AnnotationStore) presenter)
                    .getPageElements(page).isEmpty();
            ShareDialogLauncher.getInstance().show(true, hasAnnot, url, 1);
        }
    }

    @Override
    public void openFileViewer(FileItem file, String url, String name, String path) {
        if (presenter != null && !((FileSharePresenter) presenter).checkPermission(url, name, path)) {
            ShareDialogLauncher.getInstance().reset();
            ShareDialogLauncher.getInstance().setPresenter(presenter);
            ShareDialogLauncher.getInstance().setContext(getHostActivity());
            ShareDialogLauncher.getInstance().setItem(file);
            // Sign documents skip the related-files lookup and always pass false as the second
            // flag, with their own final argument.
            if (file instanceof SignDocument) {
                ShareDialogLauncher.getInstance().show(true, false, url, 2);
                return;
            }
            boolean hasLinks = MediaUtils.hasRelatedFiles(presenter, file);
            ShareDialogLauncher.getInstance().show(true, hasLinks, url, 3);
        }
    }

    @Override
    public void openUri(String url, String path, FileItem file) {
        // The URL string is parsed into a Uri and opened together with the local path; the
        // download is logged after the open call.
        FileActionHelper.openFile(getHostActivity(), Uri.parse(url), path);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    protected void onCreateFlowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the first page is used, and it stays null when the item has no pages.
        BinderPage firstPage = null;
        List firstPages = ((FileItem) flow).getPages();
        if (firstPages != null && !firstPages.isEmpty()) {
            firstPage = (BinderPage) firstPages.get(0);
        }

        String geoAddress = PagePreviewHelper.getGeoAddress(firstPage);

        // A non-empty geo address adds the copy-address entry and, at the share check below, also
        // keeps the share entry out.
        if (!TextUtils.isEmpty(geoAddress)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }

        // Annotation is allowed by default; only a present ACL manager can turn the copy-to entry
        // off.
        boolean hasAnnotation = true;
        AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();
        if (aclManager != null) {
            hasAnnotation = MepCoreManager.getInstance().getNotificationManager().canAnnotate();
        }

        if (hasAnnotation) {
            menu.add(20, 1004, 0, getString(R.string.copy_to));
        }

        // Open original appears only when the presenter reports share enabled, so it is absent
        // without a presenter.
        boolean ret = false;
        if (presenter != null) {
            ret = ((FileSharePresenter) presenter).isShowShareEnabled();
        }

        if (ret) {
            menu.add(20, 1005, 0, getString(R.string.open_original));
        }

        // Same default as for annotation: shareable unless an ACL manager says otherwise.
        boolean isShareable = true;
        if (MepCoreManager.getInstance().getNotificationManager() != null) {
            isShareable = MepCoreManager.getInstance().getNotificationManager().isShareable();
        }

        if (MeetRoleChecker.isFilePresenterAllowed() && TextUtils.isEmpty(geoAddress) && isShareable) {
            menu.add(20, 1006, 0, getString(R.string.share));
        }

        // Delete appears only for an active flow whose item counts as recent against the earliest
        // start taken from chatPermission.
        long endTime = BinderUtil.getEarliestStart(chatPermission);
        if (hasActiveFlow() && canMoveFile(endTime)) {
            menu.add(20, 1002, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items are dispatched here, but super still runs for every item and
        // supplies the return value.
        if (item.getGroupId() == 20) {
            onContextMenuItem(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The ids match those assigned in onCreateFlowContextMenu; ids that no entry uses fall through
     * to default and do nothing.
     */
    private void onContextMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                showDeleteConfirm();
                break;

            case 1004:
                copyToBinder();
                break;

            case 1005:
                openOriginal();
                break;

            case 1006:
                requestStoragePermission();
                break;

            case 1007:
                // Same first-page lookup as in onCreateFlowContextMenu, so the copied address
                // matches the one that made the entry appear.
                BinderPage firstPage = null;
                List firstPages = ((FileItem) flow).getPages();
                if (firstPages != null && !firstPages.isEmpty()) {
                    firstPage = (BinderPage) firstPages.get(0);
                }
                PagePreviewHelper.copyGeoAddress(firstPage);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the arguments for the destination picker. The source board comes from the binder
     * field, only folders are listed, and the current binder is offered only for an active flow.
     */
    private void copyToBinder() {
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        args.putString("action_type", "action_copy_feed_resource");
        // FileActionPresenter.onSubscribeEvent routes payload code 119 to handleCopyResult, which
        // in turn accepts only action_module 4.
        args.putInt("action_id", 119);
        args.putInt("action_module", 4);
        args.putBoolean("only_show_folders", true);

        boolean createBinderEnabled = BooleanResourceCache.getInstance().isEnabled(R.bool.show_create_binder);
        args.putBoolean("show_create_binder", createBinderEnabled);
        args.putBoolean("show_current_binder", hasActiveFlow());
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // When the presenter allows copying to another binder the binder picker opens; otherwise,
        // or with no presenter, the flow jumps straight to folder selection.
        if (presenter != null && ((FileSharePresenter) presenter).canCopyMoveToAnotherBinder()) {
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args,
                    "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args,
                    "SelectFolderFragment");
        }
    }

    private void requestStoragePermission() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // Sharing continues only through the callback, so nothing is shared when the permission is
        // not granted.
        permissionRequester.request(activity, 20160, (requestCode) -> {
            onStoragePermissionGranted(requestCode);
        });
    }

    private void onStoragePermissionGranted(int requestCode) {
        // With no current item there is nothing to share, and the request code is not used.
        if (flow == null) {
            return;
        }

        FileActionHelper.share(getHostActivity(), presenter, flow, new FileListCallback(this));
    }

    /**
     * onFileReady opens the original through its public URL, or shares the first page when the
     * file has no original resource.
     */
    private void openOriginal() {
        FileSharePresenter presenter = (FileSharePresenter) this.presenter;
        if (presenter != null) {
            presenter.onFileReady(flow);
        }
    }

    /**
     * The dialog's extras carry only the item id and object id, and onDialogResult builds the file
     * to delete from them. The tag "delete_file_dlg" links the two methods.
     */
    private void showDeleteConfirm() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        String title = AppContext.getResourceString(R.string.delete_file);
        String message = AppContext.getResourceString(R.string.delete_file_confirm);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.delete, this);
        builder.setNegativeButton(R.string.cancel, this);
        FileItem selectedFile = (FileItem) flow;
        // When there is no current item, no entity is attached to the dialog.
        if (selectedFile != null) {
            Bundle args = new Bundle();
            EntityVO entity = new BinderFileVO();
            entity.setItemId(selectedFile.getId());
            entity.setObjectId(selectedFile.getObjectId());
            args.putParcelable("entity", ParcelUtils.wrap(entity));
            builder.setExtras(args);
        }

        AlertDialogFragment dlgFrag = builder.build();
        super.showDialogFragment(dlgFrag, "delete_file_dlg");
    }

    private boolean canMoveFile(long endTime) {
        return MediaUtils.isRecentItem(flow, endTime);
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        // The delete dialog is fully handled here and returns without calling super; dialogs with
        // other tags go to super.
        if (TextUtils.equals("delete_file_dlg", dialog.getTag())) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object vo = ParcelUtils.unwrap(args.getParcelable("entity"));
                if (vo instanceof BinderFileVO) {
                    // The rebuilt FileItem holds only the two ids taken from the dialog.
                    FileItem selected = new FileItem();
                    selected.setItemId(((BinderFileVO) vo).getItemId());
                    selected.setObjectId(((BinderFileVO) vo).getObjectId());
                    if (presenter != null) {
                        ((FileSharePresenter) presenter).deleteFile(selected);
                    }
                }
            }

            return;
        }

        super.onDialogResult(dialog);
    }

    @Override
    public void onItemMenuClick(View v, FeedEntry feed, FileItem file) {
        // Navigation happens only with a feed entry. The local Board, set up with only the id from
        // binderFlow, hides the binder field used by copyToBinder.
        if (feed != null) {
            Board binder = new Board();
            binder.setBoardId(binderFlow.getObjectId());
            Navigator.navigateToPageViewSimple(getContext(), binder, file);
        }
    }

    /**
     * Progress updates are ignored on this screen.
     */
    @Override
    public void onProgressUpdate(int progress, String status) {
    }

    @Override
    public void onDestroy() {
        // Clearing the presenter after release makes the null checks in the error callbacks and
        // FileListCallback skip any late calls.
        super.onDestroy();
        if (presenter != null) {
            ((FileSharePresenter) presenter).release();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is only detached here and is kept until onDestroy releases it.
        super.onDestroyView();
        if (presenter != null) {
            ((FileSharePresenter) presenter).detachView();
        }
    }

    @Override
    public void onCopyFailed(int errorCode, String message) {
        if (presenter != null) {
            // The toast shows only when the presenter does not handle the error itself. It uses
            // the application context, so it does not need the host activity.
            if (!((FileSharePresenter) presenter).onRequestResult(errorCode, message)) {
                UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.copy_file_failed);
            }
        }
    }

    @Override
    public void onOpenFailed(int errorCode, String message) {
        if (presenter != null) {
            if (!((FileSharePresenter) presenter).onRequestResult(errorCode, message)) {
                UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.open_file_failed);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar stays as is when showToolbar() is true. When it is false, it is visible only
        // if the flow is active and show_file_toolbar is enabled; for example, an active flow with
        // the flag off gets GONE.
        if (toolbar != null && !showToolbar()) {
            toolbar.setVisibility(hasActiveFlow() && BooleanResourceCache.getInstance()
                    .isEnabled(R.bool.show_file_toolbar) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showRetry() {
        // The same rule is applied again after the retry state is shown.
        super.showRetry();
        if (toolbar != null && !showToolbar()) {
            toolbar.setVisibility(hasActiveFlow() && BooleanResourceCache.getInstance()
                    .isEnabled(R.bool.show_file_toolbar) ? View.VISIBLE : View.GONE);
        }
    }
}
