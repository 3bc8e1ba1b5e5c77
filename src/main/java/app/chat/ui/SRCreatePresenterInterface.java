/*
 * Declares the presenter contract for a screen that shows a binder's feeds and files. It holds
 * upload entry points for paths, URIs, picked images or a picked video going into a target folder,
 * plus display and error hooks.
 */
package app.chat.ui;

import app.page.Presenter;

import app.image.ImageProcessor;

import android.net.Uri;

import java.util.List;

import app.model2.Feed;
import app.model2.FolderItem;
import app.model2.UserBinder;

public interface SRCreatePresenterInterface extends Presenter<SRCreateView, UserBinder> {
    void showFileResult(Feed page, String ownerId);

    void showErrorCode(int code);

    void addLinkedItem(ImageProcessor.PickedVideo result, FolderItem parent);

    void addAttachments(List<ImageProcessor.BitmapInfo> bitmapInfos, FolderItem parent);

    /**
     * uploadFilePaths and uploadUris take the target folder first, while addAttachment,
     * addAttachments and addLinkedItem take it last.
     */
    void uploadFilePaths(FolderItem parent, List<String> paths);

    void addAttachment(ImageProcessor.BitmapInfo bitmapInfo, FolderItem parent);

    void uploadUris(FolderItem parent, List<Uri> uris);

    void showResource(Feed page);

    void showMessage(String message);

    /** Subscribes to the binder's feeds and loads the first page and the file list. */
    void subscribeFeeds(boolean refresh);
}
