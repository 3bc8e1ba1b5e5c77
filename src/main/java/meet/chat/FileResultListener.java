/*
 * MeetChatFragment.sendItem creates one for each file it shares and hands it to
 * FileActionHelper.share. Public-URL callbacks go to the presenter's onSearchResults with their
 * arguments unchanged, and file-link callbacks go to onFileResult together with the stored file
 * item.
 */
package meet.chat;

import app.media2.FileActionHelper;

import java.util.List;

import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FileResource;

/**
 * Forwards the share requests for one file to the fragment's presenter, skipping them once onDestroy
 * has released it.
 */
class FileResultListener implements FileActionHelper.ShareCallback {
    final MeetChatFragment chatFragment;
    /**
     * The file being shared, passed along with every file-link result.
     */
    final FileItem item;

    FileResultListener(MeetChatFragment fragment, FileItem fileItem) {
        chatFragment = fragment;
        item = fileItem;
    }

    @Override
    public void onPublicUrlRequested(String query, List<BinderPage> pages, boolean hasMore) {
        if(chatFragment.presenter != null) {
            chatFragment.presenter.onSearchResults(query, pages, hasMore);
        }
    }

    @Override
    public void onFileLinkRequested(String url, FileResource resource) {
        if(chatFragment.presenter != null) {
            chatFragment.presenter.onFileResult(url, resource, item);
        }
    }
}
