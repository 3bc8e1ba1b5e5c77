/*
 * Drives a screen that edits the signees of a signature document. In creating mode it first copies
 * a source document into a freshly created temporary board and edits the copy. initialize builds
 * the board creator and group interactor and registers for bus events. attachView then opens
 * either the workspace binder or, once fetched, the temporary root folder. showFields diffs the
 * view's user list against the document's signees, clears the fields of removed signees, adds and
 * removes signees, reorders them when signing goes by order, and redraws through refreshView. The
 * fields binder, sourceBinder, rootFolder and selectedItems are read later by callbacks, so their
 * setters must run before the flows that use them.
 */
package app.signature;

import app.page.BasePresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.InteractorFactory;

import app.interactor.BoardCreator;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.GroupInteractor;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;

import app.model.Payload;

import app.model2.BoardCollaborator;
import app.model2.PageElement;
import app.model2.SignDocument;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.SigneeElements;
import app.model2.Submission;
import app.model2.User;
import app.model2.UserBinder;

public class BinderPresenter extends BasePresenter<BinderView, app.model2.Board> implements DocumentContract, BoardFlowApi.FlowChangeListener {
    /**
     * Tag for the debug logs written by the listener callbacks that do nothing but log.
     */
    private static final String TAG = "v";
    /**
     * Board given to initialize; getBinderId takes its binder id whenever creating mode is off.
     */
    private app.model2.Board workspace;

    /**
     * Created lazily by copyBinder and reused by updateObjects, which only runs after a successful
     * copy.
     */
    private SignatureInteractorImpl api;

    private GroupInteractor fileRepo;
    /**
     * Temporary board created by loadRootFolder in creating mode; it stays null until that call
     * succeeds, yet getBinderId in creating mode, copyBinder and showEmptyState dereference it.
     */
    private UserBinder rootFolder;

    private BoardCreator binderRepo;
    /**
     * Document being copied in creating mode; copyBinder takes its binder and document ids, and
     * updateObjects matches its signees by position against the copy.
     */
    private SignDocument sourceBinder;
    /**
     * Document whose signees are edited; set through showDocument or replaced by the copy, and
     * read by every save, reset and refresh.
     */
    private SignDocument binder;

    /**
     * Read in attachView and getBinderId, so setReadOnly must run before the view attaches for
     * the choice to apply there.
     */
    private boolean isCreating = false;
    /**
     * Signees chosen for the copy; copyBinder applies them through updateObjects only when the
     * list is non-null and non-empty.
     */
    private List<Submission> selectedItems;

    @Override
    public void showEditDocument(SignDocument sourceBinder) {
        this.sourceBinder = sourceBinder;
    }

    @Override
    public void showDocument(SignDocument binder) {
        this.binder = binder;
    }

    @Override
    public void showItems(List<Submission> items) {
        this.selectedItems = items;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Unregistering balances the register call in initialize, so the bus stops delivering
        // payloads to a discarded presenter.
        EventBus.getDefault().unregister(this);
        if (binderRepo != null) {
            binderRepo.cleanup();
            // Nulling the repos makes the null checks in later callbacks and public methods skip
            // their work after cleanup.
            binderRepo = null;
        }

        if (fileRepo != null) {
            fileRepo.release();
            fileRepo = null;
        }
    }

    @Override
    public void initialize(app.model2.Board workspace) {
        this.workspace = workspace;
        // attachView calls setListener on binderRepo, so initialize must run before the view
        // attaches.
        binderRepo = new BoardCreator();
        fileRepo = new BizGroupInteractorImpl();
        // From here until cleanup, bus payloads reach onSubscribeEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(BinderView view) {
        super.attachView(view);
        // Routes the board creator's load, collaborator and flow callbacks to this presenter.
        binderRepo.setListener(this);
        // Creating mode opens the root folder once it is fetched. Otherwise the workspace binder,
        // or the already fetched root folder, opens directly.
        if (isCreating && rootFolder == null) {
            loadBinder();
        } else {
            binderRepo.openBinder(getBinderId(), null);
        }
    }

    /**
     * Each collaborator change reruns loadBinder, which in creating mode fetches the root folder
     * if it is still missing.
     */
    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> members) {
        loadBinder();
    }

    @Override
    public void reloadAll() {
        loadBinder();
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> members2) {
        loadBinder();
    }

    /**
     * Like the other logging callbacks here, this changes no state.
     */
    @Override
    public void onCountChanged(int type) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
        loadBinder();
    }

    @Override
    public void onCancelled() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onError(int code, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onRequestFailed(int code, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onFailure(int code, String errorMsg) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator member, long time) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    /**
     * In creating mode, while no root folder has been fetched yet, the progress stays up until it
     * is fetched and opened. Otherwise it is hidden straight away.
     */
    private void loadBinder() {
        if (view != null) {
            view.showProgress();
        }

        if (isCreating && rootFolder == null) {
            loadRootFolder();
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    /**
     * Runs once the signee edits are stored: hands the current binder id and document to the view,
     * then redraws the list from binder.
     */
    private void onSaveDone() {
        if (view != null) {
            view.hideProgress();
            view.setBinderRoot(getBinderId(), binder);
            refreshView();
        }
    }

    /**
     * Failure path of every save step started by showFields; the view offers a retry instead of
     * closing.
     */
    private void onSaveFailed() {
        if (view != null) {
            view.hideProgress();
            view.showRetry();
        }
    }

    /**
     * Last step of showFields, given the caller's full list in display order, new users included.
     * When signing goes by order, the order built by buildNewObjects is sent first; otherwise
     * nothing is sent and the save counts as done.
     */
    private void saveItems(final List<User> items) {

        if (binder.isSignByOrder()) {
            List<Submission> newObjects = buildNewObjects(items);
            if (binderRepo != null) {
                binderRepo.updateSigneeOrder(newObjects, binder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onSaveDone();
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        onSaveFailed();
                    }
                });
            }
        } else {
            onSaveDone();
        }
    }

    // Keeps only the current signees that none of the given items refers to.
    private List<Submission> getRemovedObjects(List<User> items) {
        // Iterator removal drops each signee referenced by an item's description, the marker
        // refreshView wrote. What remains are the signees the user took out. Example: signees s1,
        // s2 with items carrying s1 leave [s2].
        List<Submission> objects = binder.getSignees();
        if (objects.size() > 0) {
            Iterator<Submission> it = objects.iterator();
            while (it.hasNext()) {
                Submission object = it.next();

                for (User collaborator : items) {
                    if (object.getId().equals(collaborator.getDescription())) {
                        it.remove();
                    }
                }
            }
        }

        return objects;
    }

    /**
     * Builds the signee order from the items' order. An item with a description is an existing
     * signee and becomes a bare Submission with that id and the binder id. An item without one was
     * added in this edit and is matched by user id to a signee of binder. Its description is then
     * set to that signee id and the map entry removed, so a second item for the same user matches
     * nothing. Example: items [A with s1, B with no description and user u2] and a signee s2 acted
     * by u2 give [Submission s1, s2].
     */
    private List<Submission> buildNewObjects(List<User> items) {
        List<Submission> newObjects = new ArrayList<>();
        List<Submission> objects = binder.getSignees();
        Map<String, Submission> objectMap = new HashMap<>();
        for (Submission object : objects) {
            objectMap.put(object.getActor().getUserId(), object);
        }

        String docId = getBinderId();

        for (User collaborator : items) {
            String id = collaborator.getDescription();
            if (TextUtils.isEmpty(id)) {
                Submission object = objectMap.get(collaborator.getUserId());
                if (object != null) {
                    if (!newObjects.contains(object)) {
                        collaborator.setDescription(object.getId());
                        newObjects.add(object);
                        objectMap.remove(collaborator.getUserId());
                    }

                }
            } else {
                Submission object = new Submission();
                object.setBinderId(docId);
                object.setId(id);
                newObjects.add(object);
            }
        }

        return newObjects;
    }

    /**
     * Splits the list in place: users with an empty description, who are not signees yet, move to
     * the returned list, so items keeps only existing signees.
     */
    private static List<User> extractNewItems(List<User> items) {
        List<User> newUsers = new ArrayList<>();
        Iterator<User> it = items.iterator();
        while (it.hasNext()) {
            User user = it.next();
            String id = user.getDescription();
            if (TextUtils.isEmpty(id)) {
                newUsers.add(user);
                it.remove();
            }
        }

        return newUsers;
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder flowHolder) {
        Log.d(TAG, "onUserEnterBinder");
    }

    /**
     * Deletes the temporary root folder and closes the view on success; rootFolder must already be
     * fetched, so this fits creating mode only.
     */
    @Override
    public void showEmptyState() {
        if (view != null) {
            view.showProgress();
        }

        InteractorFactory.getInstance().createBinderInteractor().deleteBinderById(rootFolder.getId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.closeView();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                showError(errorCode);
            }
        });
    }

    @Override
    public void finish() {
        if (binderRepo != null) {
            if (view != null) {
                view.showProgress();
            }

            new SignatureInteractorImpl().resetSignatureStatus(binder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.closeView();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    showError(errorCode);
                }
            });
        }
    }

    @Override
    public void confirmSave(boolean updateModified, ResultCallback<Void> callback) {
        if (binderRepo != null) {
            binderRepo.saveDocument(binder, binder.getName(), binder.getOrderNumber(), updateModified, callback);
        }
    }

    @Override
    public void setLoading(boolean isChecked) {
        if (binderRepo != null) {
            binderRepo.saveDocument(binder, binder.getName(), binder.getOrderNumber(), isChecked, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.setSaveResult(true);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.setSaveResult(false);
                    }
                }
            });
        }
    }

    /**
     * Only error code 3000 sets the permission error flag; every other code passes false.
     */
    private void showError(int errorCode) {
        if (view != null) {
            view.hideProgress();
            view.setPermissionError(errorCode == 3000);
        }
    }

    /**
     * Applies the edited user list in up to four server steps chained by callbacks: clear the
     * fields of removed signees, add new users and drop removed signees, reorder when signing goes
     * by order, then redraw. Example: items [A carrying s1, new user B] against signees s1, s2
     * give newItems [B] and removedItems [s2].
     */
    @Override
    public void showFields(final List<User> items) {
        // Working on a copy keeps the caller's list whole, because extractNewItems shrinks its
        // argument while saveItems still needs every user in order.
        final List<User> currentItems = new ArrayList<>(items);
        final List<User> newItems = extractNewItems(currentItems);

        final List<Submission> removedItems = getRemovedObjects(currentItems);
        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                saveItems(items);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                onSaveFailed();
            }
        };

        // Removed signees first have their fields cleared, and only then are signees added or
        // removed; with nothing removed that step is skipped.
        if (removedItems.size() > 0) {
            submitPermissions(removedItems, new ResultCallback<List<PageElement>>() {
                @Override
                public void onSuccess(List<PageElement> pageElements) {
                    if (newItems.size() > 0 || removedItems.size() > 0) {
                        submitObjects(newItems, removedItems, callback);
                    } else {
                        saveItems(items);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    onSaveFailed();
                }
            });
        } else {
            // With no signee changes at all the flow goes straight to saveItems.
            if (newItems.size() > 0) {
                submitObjects(newItems, null, callback);
            } else {
                saveItems(items);
            }
        }
    }


    /**
     * Collects the signature fields of every removed signee and sends one PageElement per field,
     * holding its current signature page and id, in a single updatePageElements call. The raw list
     * is cast to SignatureField, so fetchElements must yield that type.
     */
    private void submitPermissions(List<Submission> removedUsers, ResultCallback<List<PageElement>> callback) {
        List elements = new ArrayList<>();
        for (Submission object : removedUsers) {
            elements.addAll(object.fetchElements());
        }

        List<PageElement> pageElements = new ArrayList<>();
        for (SignatureField element : (List<SignatureField>) elements) {
            PageElement pageElement = new PageElement();
            pageElement.setPageId(element.getElementCurrentSignaturePage());
            pageElement.setElementId(element.getId());
            pageElements.add(pageElement);
        }

        new SignatureInteractorImpl().updatePageElements(binder, null, null, pageElements, callback);
    }

    /**
     * Builds one add request per new user and one remove request per removed signee and sends both
     * in one updateSigneeElements call. The slot that updateObjects fills stays null here, and a
     * null list adds no requests.
     */
    private void submitObjects(List<User> newUsers, List<Submission> removedUsers, ResultCallback<Void> callback) {

        List<SigneeElements> signeeElements = new ArrayList<>();
        if (newUsers != null) {
            for (User user : newUsers) {
                SigneeElements elements = new SigneeElements();
                // An owner collaborator is added as a team by its group id; any other user by its
                // user id.
                if (user instanceof BoardCollaborator && ((BoardCollaborator) user).isOwner()) {
                    elements.setTeamId(user.getGroupId());
                } else {
                    elements.setUser_id(user.getUserId());
                }

                signeeElements.add(elements);
            }
        }

        List<SigneeElements> removedSignees = new ArrayList<>();
        if (removedUsers != null) {
            for (Submission object : removedUsers) {
                SigneeElements elements = new SigneeElements();
                elements.setSignee_id(object.getId());
                removedSignees.add(elements);
            }
        }

        new SignatureInteractorImpl().updateSigneeElements(binder, signeeElements, null, removedSignees, callback);
    }

    @Override
    public void onOnlineChanged(boolean isCreating) {
        // The stored creation flag decides the flow, not the argument.
        if (this.isCreating) {
            copyBinder();
        } else {
            loadBinder();
        }
    }

    /**
     * Copies sourceBinder into rootFolder, stores the copy as binder and resets its signature
     * status. Then it applies selectedItems through updateObjects or redraws directly. Both
     * sourceBinder and rootFolder must be set before the call.
     */
    private void copyBinder() {
        if (api == null) {
            api = new SignatureInteractorImpl();
        }

        api.copySignatureFile(sourceBinder.getBinderId(), rootFolder.getId(), sourceBinder.getId(), true, new ResultCallback<SignDocument>() {
            @Override
            public void onSuccess(SignDocument binder) {
                // From here on every save and refresh acts on the copy.
                BinderPresenter.this.binder = binder;
                api.resetSignatureStatus(binder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (selectedItems == null) {
                            refreshView();
                        } else {
                            if (selectedItems.size() > 0) {
                                updateObjects();
                            } else {
                                refreshView();
                            }
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        showError(errorCode);
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                showError(errorCode);
            }
        });
    }

    /**
     * Maps each chosen signee onto the copy. A source signee whose sequence equals a selection's
     * gives an index, and the copy's signee at that index gets the selection's user or team, its
     * own order number and its element ids. This expects the copy to list its signees in the
     * source's order, with at least as many. Example: source sequences [1, 2] and a selection with
     * sequence 2 update the copy's signee at index 1.
     */
    private void updateObjects() {
        List<Submission> targetOrders = binder.getSignees();
        List<Submission> sourceOrders = sourceBinder.getSignees();
        List<SigneeElements> updateSignees = new ArrayList<>();
        for (int i = 0; i < sourceOrders.size(); i++) {
            for (Submission selection : selectedItems) {
                Submission sourceOrder = sourceOrders.get(i);
                Submission targetOrder = targetOrders.get(i);
                if (sourceOrder.getSequence() == selection.getSequence()) {
                    SigneeElements elements = new SigneeElements();
                    elements.setSignee_id(targetOrder.getId());
                    // A selection without an actor yields no request for that signee.
                    if (selection.getActor() != null) {
                        String userId = selection.getActor().getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            elements.setUser_id(userId);
                        }

                        String teamId = selection.getActor().getGroupId();
                        if (!TextUtils.isEmpty(teamId)) {
                            elements.setTeamId(teamId);
                        }

                        elements.setOrderNumber(targetOrder.getOrderNumber());

                        List<String> elementIds = new ArrayList<>();
                        for (SignatureElement element : targetOrder.fetchElements()) {
                            elementIds.add(element.getId());
                        }
                        elements.setElements(elementIds);

                        updateSignees.add(elements);
                    }
                }
            }
        }

        // The view is redrawn whether or not the update succeeds.
        api.updateSigneeElements(binder, null, updateSignees, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                refreshView();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                refreshView();
            }
        });
    }

    /**
     * On success the new board becomes rootFolder, which getBinderId then returns, and is opened
     * through binderRepo; a failure goes to showError.
     */
    private void loadRootFolder() {
        InteractorFactory.getInstance().createBinderInteractor().createTempBoard(new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder rootFolder) {
                BinderPresenter.this.rootFolder = rootFolder;
                if (binderRepo != null) {
                    binderRepo.openBinder(BinderPresenter.this.rootFolder.getId(), null);
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                showError(errorCode);
            }
        });
    }

    @Override
    public void setReadOnly(boolean creating) {
        isCreating = creating;
    }

    /**
     * Writes each signee id into its actor's description. showFields relies on this marker
     * to tell existing signees from new users. A signee without an actor still adds a null entry,
     * which keeps positions aligned with the signees.
     */
    private void refreshView() {
        if (binder != null) {
            List<Submission> objects = binder.getSignees();
            List<User> users = new ArrayList<>();
            for (Submission object : objects) {
                User user = object.getActor();
                if (user != null) {
                    user.setDescription(object.getId());
                }
                users.add(user);
            }

            if (view != null) {
                view.showItems(users);
                // Reordering is offered only when the document signs by order, the same case in
                // which saveItems sends an order.
                view.setEditable(binder.isSignByOrder());
                view.hideProgress();
            }
        }
    }

    /**
     * In creating mode this needs rootFolder, so it may only be called once loadRootFolder has
     * succeeded.
     */
    public String getBinderId() {
        return isCreating ? this.rootFolder.getId() : this.workspace.getBinderId();
    }

    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        // Only payload code 213 is handled, by asking the view to reload its items; other codes
        // are ignored.
        switch (payload.getCode()) {
            case 213:
                if (view != null) {
                    view.refreshItems();
                }
                break;
        }
    }
}
