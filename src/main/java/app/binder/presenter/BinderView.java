/*
 * Declares what a binder presenter may call on its screen, mostly one-way reports with no return
 * value; because it extends AddFileView, an implementer must also supply that interface's methods.
 */
package app.binder.presenter;

import java.util.ArrayList;

import addfile.AddFileView;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.SignDocument;
import app.model2.TaskEntity;
import app.model2.Todo;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * The binder screen that a BinderPresenterImpl reports to: the binder's state (loaded, up to date,
 * updated, deleted), the items it opens, the members, meets and calls it starts, and its progress.
 */
public interface BinderView extends AddFileView {

    /**
     * Paired with hideProgress; nothing in this interface enforces that each show is matched by a
     * hide.
     */
    void showProgress();

    void hideProgress();

    void onEntitiesLoaded(ArrayList<EntityVO> entityVOs);

    void openFile(FileItem file);

    void openTodo(TaskEntity todo);

    void openPage(BinderPage page);

    /**
     * Opens an item known only by its object type and sequence, for callers that have no loaded
     * model object.
     */
    void openEntity(String objectType, long objectSequence);

    void onFeedChanged(Feed feed);

    void onBoardUpdated(Board board);

    void onFlowSelected(FeedEntry flow);

    void onBindersUpdated(boolean isMe);

    void onQueryChanged(String query);

    void onPageChanged(String newName);

    void onLoadingChanged(boolean loading);

    void onRefresh();

    void showError();

    void showLoadError();

    void showSaveFailure();

    void showDialog();

    void showActionsTab();

    void openLiveMeet(String meetId);

    void onBadgeChanged(int tabId);

    void navigateToAudioCall(BoardCollaborator member);

    void onLibraryAction();

    void scrollToTodo(Todo todo);

    void onVisibilityChanged(boolean visible);

    void onChatEnabledChanged(boolean enabled);

    void onBinderLoaded();

    void onBinderUpdated();

    /**
     * The only member that returns a value, so it is a query the presenter puts to the screen
     * rather than a report.
     */
    boolean shouldFitSystemWindows2();

    void openSignature(SignDocument signDocument);

    void onBackRequested();

    void exitIfPossible();

    void onBindersReady();

    void onBinderUpToDate();

    /**
     * Receives the raw error code and message of the failed invitation, leaving the wording to the
     * screen.
     */
    void onInviteFailed(int errorCode, String errorMessage);

    void switchToTab(int tabId);

    /**
     * Receives only the sequence of the feed that was looked for, since no feed object exists to
     * pass.
     */
    void notifyFeedNotFound(long feedSequence);

    void showBinderDetails();

    void setMemberCount(int count);

    void showOwnerOptions();

    void hideOwnerOptions();
}
