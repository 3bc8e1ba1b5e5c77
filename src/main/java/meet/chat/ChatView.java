/*
 * Presenter contract for the meeting chat, held by MeetChatFragment as a SharePresenter; it gates
 * sending, takes text and files, and receives share results from FileResultListener.
 */
package meet.chat;

import app.page.Presenter;

import java.util.List;

import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FileResource;

import app.file.FileInfo;

public interface ChatView extends Presenter<ShareView, String> {
    boolean canSend();
    void attachFile(FileInfo file);
    void sendText(String text);
    void onSearchResults(String query, List<BinderPage> pages, boolean hasMore);
    void onFileResult(String url, FileResource resource, FileItem item);
}
