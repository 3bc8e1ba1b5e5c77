/*
 * View contract for the meeting chat presenter: it receives the full message list, added, updated
 * or removed messages, share URLs to open, errors and host-mode changes.
 */
package meet.chat;

import app.page.BaseView;

import com.belrazo.meetsdk.ChatMessage;

import java.util.List;

import app.model2.FileItem;

public interface ShareView extends BaseView {
    void setListItems(List<ChatMessage> items);

    void onElementsAdded(List<ChatMessage> items);

    void onElementsUpdated(List<ChatMessage> items);

    void onElementsRemoved(List<ChatMessage> items);

    void openShareUrl(String url, String name, FileItem resource);

    void showError(int errorCode, String message);

    void setHostMode(boolean isHost);
}
