/*
 * Drives a transaction flow screen for an attached TransactionView. After bindFlow it owns a
 * TransactionInteractor for step submissions, transaction fetches and attachment lists, plus a
 * file/folder interactor that reloads attachments when the binder's files are updated. Attachment
 * lists are filtered to folder types 0 and 5 whose original file is still present. It also handles
 * event-bus payloads that update or remove items by id, and it posts baseObject with code 244 when
 * a type-one-hundred binder's transactions change. release stops the reference watch and drops
 * both interactors.
 */
package app.meet2;

import app.annotation.AnnotationStore;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.action2.BaseFlowPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.FolderItem;
import app.model2.SignatureElement;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderInteractor;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TransactionInteractor;
import app.interactor.UserMeetsInteractor;
import app.interactor.ViewTokenInteractor;
import app.interactor.WorkspaceService;
import app.interactor.AttachmentSelector;

import app.chat2.ProcessingManager;

import app.model.Payload;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.core.ValueCache;

import steps.ui.TransactionStepViews;

public class TransactionPresenter
	extends BaseFlowPresenter<TransactionView, Transaction>
	implements WorkspaceService.EntryListener, BoardFlowApi.FlowDeleteListener, AnnotationStore {
	private static final String TAG = "TransactionContract";
	/**
	 * Created in bindFlow and nulled in release; guarded methods do nothing outside that window,
	 * while updateStepField, setTimestamp and reloadTransaction need it set.
	 */
	private WorkspaceService transactionApi;
	/**
	 * Its sync listener is set in bindFlow, a full fetch starts when a reference is first
	 * selected, and it is stopped when the reference is cleared.
	 */
	private final BinderListInteractor attachmentObserver = new UserMeetsInteractor();
	/**
	 * Null means no binder board is being watched for authorization changes.
	 */
	private UserBinder selectedReference = null;
	/**
	 * Both this and transactionObject are set only inside findTransactionObject's callbacks.
	 */
	private Board transactionBinder;
	private Transaction transactionObject;
	/**
	 * Created lazily; it stays null when binderObject was null and is nulled again in release.
	 */
	protected BoardInteractor attachmentLoader;
	/**
	 * Refreshed, changed and deleted lists are all handled alike, since only entries matching
	 * selectedReference's board matter.
	 */
	private final BinderListInteractor.BinderSyncListener referenceListener = new BinderListInteractor.BinderSyncListener() {
		@Override
		public void onBindersRefreshed(List<UserBinder> list) {
			onReferencesChanged(list);
		}

		@Override
		public void onBindersChanged(List<UserBinder> list) {
			onReferencesChanged(list);
		}

		@Override
		public void onBindersDeleted(List<UserBinder> list) {
			onReferencesChanged(list);
		}
	};

	/**
	 * Only file updates act, by reloading the attachments; page updates are only logged, and every
	 * other event is ignored.
	 */
	private void initAttachmentLoader() {
		if (binderObject == null) {
			return;
		}
		attachmentLoader = new BinderFileFolderInteractorImpl();
		attachmentLoader.subscribeEvents(binderObject, new BoardInteractor.MemberEventListener() {
			@Override
			public void onMembersAdded(List<FolderItem> list) {

			}

			@Override
			public void onPagesAdded(List<BinderPage> list) {

			}

			@Override
			public void onFilesUpdated(List<FileItem> list) {
				Log.d(TAG, "onBinderFilesUpdated = {}", list);
				fetchFlowAttachments();
			}

			@Override
			public void onPagesUpdated(List<BinderPage> list) {
				Log.d(TAG, "onBinderPagesUpdated = {}", list);
			}

			@Override
			public void onFilesAdded(List<FileItem> list) {

			}

			@Override
			public void onRefresh() {

			}

			@Override
			public void onMembersRemoved(List<FolderItem> folderItems) {

			}

			@Override
			public void onMembersUpdated(List<FolderItem> folderItems) {

			}

			@Override
			public void onMemberChanged(FolderItem item) {

			}

			@Override
			public void onPagesRemoved(List<BinderPage> list) {

			}

			@Override
			public void onFilesRemoved(List<FileItem> list) {

			}
		}, null);
	}

	private void postObjectUpdateEvent() {
		// binderObject must be non-null here; other binder types post nothing.
		if (binderObject.isTypeOneHundred()) {
			Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject);
			final Payload payload = new Payload(baseObject, 244);
			EventBus.getDefault().post(payload);
		}
	}

	/**
	 * @param transaction TransactionObject
	 * @param step        Transaction step
	 * @param action      Transaction action
	 */
	public static void sendCallbackRequest(Transaction transaction, Transaction.TransactionStep step, Transaction.Action action) {
		// Does nothing without a URL or when the built body is empty. Otherwise it requests an
		// access token first: on success the body is forwarded with that token, and on failure it
		// is still sent, without one.
		final String url = transaction.getUrl();
		Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
		if (!TextUtils.isEmpty(url)) {
			String body = ProcessingManager.buildNewRequestBody(transaction, step, action);
			Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
			if (!TextUtils.isEmpty(body)) {
				MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {
					@Override
					public void onSuccess(String apiKey) {
						ProcessingManager.forwardHttpRequest(url, body, apiKey, null);
					}

					@Override
					public void onError2(int errorCode, String errorMessage) {
						ProcessingManager.sendHttpRequest(url, body, null, null);
					}
				});
			}
		}
	}

	private void loadAttachmentFromList(List<Folder> attachments) {
		// Only the first reference file of the first folder is used. For example, folders [A with
		// f1 and f2, B] fetch only f1's parent folder. getReferenceFiles must not return null, and
		// a page needs a file resource.
		if (attachments != null && !attachments.isEmpty()) {
			final Folder firstFolder = attachments.get(0);
			final List<Entity> entityList = firstFolder.getReferenceFiles();
			if (!entityList.isEmpty()) {
				final Entity entity = entityList.get(0);
				FolderItem parent = null;
				if (entity instanceof FileItem) {
					parent = ((FileItem) entity).getParentFolder();
				} else if (entity instanceof BinderPage) {
					parent = ((BinderPage) entity).getFileResource().getParentFolder();
				}
				if (parent != null) {
					if (attachmentLoader == null) {
						initAttachmentLoader(); // Creates a loader only when binderObject is set
					}
					// Still null when binderObject was null, so no members are fetched.
					if (attachmentLoader != null) {
						attachmentLoader.fetchMember(parent, null);
					}
				}
			}
		}
	}

	private void onReferencesChanged(List<UserBinder> list) {
		// Each list entry with the selected board id triggers onAuthorizationChanged, so a
		// duplicated id triggers it twice; views of other types get nothing.
		if (selectedReference == null) {
			return;
		}

		for (final UserBinder attachment : list) {
			if (attachment.getBoardId().equals(selectedReference.getBoardId())) {
				if (view instanceof com.belrazo.binder.ui.action.ActionDetailsFragment) {
					((com.belrazo.binder.ui.action.ActionDetailsFragment)view).onAuthorizationChanged();
				}
			}
		}
	}

	@Override
	public void onEntriesLoaded(List<Folder> list) {
		// Loaded, updated and added entry events all ignore their list and rerun
		// fetchFlowAttachments.
		fetchFlowAttachments();
	}

	@Override
	public void onEntriesUpdated(List<Folder> list) {
		fetchFlowAttachments();
	}

	/**
	 * Delegates to setTimestamp, which needs transactionApi set.
	 */
	public void onTimestampChanged(long l) {
		setTimestamp(l);
	}

	@Override
	public void setRemindMe(long timeStamp) {
		if (transactionApi != null) {
			transactionApi.removeEntry(timeStamp, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					Log.i(TAG, "setMyReminderMe onCompleted");
				}

				@Override
				public void onError2(int errCode, String errMsg) {
					Log.i(TAG, "setMyReminderMe onError message = " + errMsg);
					// Only a 409 surfaces to the view as a conflict; every other outcome is only
					// logged.
					if (errCode == 409 && view != null) {
						view.showConflictError();
					}
				}
			});
		}
	}

	@Override
	public void onEntriesAdded(List<Folder> list) {
		fetchFlowAttachments();
	}

	@Override
	public void onTransactionsUpdated(List<Transaction> list) {
		// The header refreshes once per list item equal to baseObject, and the update event is
		// posted even for a null list.
		if (list != null) {
			for (Transaction item : list) {
				if (baseObject != null && baseObject.equals(item)) {
					if (view != null) {
						view.refreshHeader();
					}
				}
			}
		}
		postObjectUpdateEvent();
	}

	public void deleteAttachment(Folder attachment) {
		Log.i(TAG, "deleteActionAttachment: attachment={}", attachment);
		if (view != null) {
			view.showProgress();
		}
		if (transactionApi != null) {
			// The single attachment is wrapped in a one-element list, and the base class's
			// createCallback handles the result.
			transactionApi.saveEntries(Arrays.asList(attachment), createCallback(Void.class, TAG));
		}
	}

	public void openAttachmentSelector() {
		// A new selector is made on every call, bound to binderObject, and attached to baseObject.
		AttachmentSelector selector = new AttachmentSelector();
		selector.setBinder(binderObject);
		selector.attach(baseObject, null);
	}

	@Override
	public void onItemsLoaded(List<Transaction.TransactionStep> steps) {
		if (view != null) {
			view.showStepsChanged(steps);
		}
	}

	@Override
	protected void onFilesCreated(List<FileItem> fileItems, List<BinderPage> binderPages) {
		Log.d(TAG, "createAttachments()");
		if (transactionApi != null) {
			// Files and pages' file resources are merged, skipping pages without one, and one
			// upload starts per file. Two files and three pages, one of them without a resource,
			// give four uploads.
			final List<FileItem> fileResources = new ArrayList<>();

			if (fileItems != null && !fileItems.isEmpty()) {
				fileResources.addAll(fileItems);
			}

			if (binderPages != null && !binderPages.isEmpty()) {
				for (BinderPage binderPage : binderPages) {
					final FileItem fileItem = binderPage.getFileResource();
					if (fileItem != null) {
						fileResources.add(fileItem);
					}
				}
			}

			// Nothing is uploaded, only logged, when both inputs yield no files.
			if (fileResources.isEmpty()) {
				Log.e(TAG, "Transaction createAttachments refs can not be null");
				return;
			}
			for (final FileItem fileResource : fileResources) {
				transactionApi.uploadFile(fileResource, true, new ResultCallback<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", aVoid);
					}

					@Override
					public void onError2(int errorCode, String errorMessage) {
						Log.e(TAG, "createReference onError errorCode = {}, message = {}", errorCode, errorMessage);
					}
				});
			}
		}
	}

	public void fetchFlowAttachments() {
		// Types [0, 3, deleted 5, 5] keep the first and last. The view receives the kept list even
		// when it is empty, and then the first kept folder drives the member fetch. Errors are
		// only logged and leave the view unchanged.
		if (transactionApi != null) {
			transactionApi.loadEntries(new ResultCallback<List<Folder>>() {
				@Override
				public void onSuccess(List<Folder> attachments) {
					Log.i(TAG, "fetchFlowAttachments: success");
					final List<Folder> availableAttachments = new ArrayList<>();
					if (attachments != null && !attachments.isEmpty()) {
						for (final Folder attachment : attachments) {
							int type = attachment.getType();
							if (type == 0 || type == 5) {
								if (!attachment.isOriginalFileDeleted()) {
									availableAttachments.add(attachment);
								}
							}
						}
					}

					if (view != null) {
						view.showAttachments(availableAttachments);
					}

					loadAttachmentFromList(availableAttachments);
				}

				@Override
				public void onError2(int errorCode, String errorMessage) {
					Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, errorMessage);
				}
			});
		}
	}

	@Override
	public void onBinderReady(boolean shouldInitBody) {
		// After the base setup it fetches baseObject again with this presenter as callback;
		// transactionApi must already exist here.
		super.onBinderReady(shouldInitBody);
		if (baseObject != null) {
			transactionApi.fetchTransaction((Transaction) baseObject, this);
		}
		// The page shows its flow (its header holder gets it) once both the binder and the page are there.
		if (view != null) {
			view.showFeed(flowBinder);
		}
	}

	/**
	 * Two chained reads: the board for the view token, then the transaction by baseObject's source
	 * id, started only after the first succeeds. Either failure is only logged, and baseObject
	 * must be non-null when the board arrives.
	 */
	public void findTransactionObject(String viewToken) {
		final ViewTokenInteractor interactor = new ViewTokenInteractor();
		interactor.setViewToken(viewToken);
		interactor.readBinder(null, new ResultCallback<Board>() {
			@Override
			public void onSuccess(Board binder) {
				transactionBinder = binder;
				interactor.findTransactionObject(baseObject.getSourceId(), new ResultCallback<Transaction>() {
					@Override
					public void onSuccess(Transaction transaction) {
						transactionObject = transaction;
						if (view != null) {
							view.showTransactionObject(transaction);
						}
					}

					@Override
					public void onError2(int errorCode, String errorMessage) {
						Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, errorMessage);
					}
				});
			}

			@Override
			public void onError2(int errorCode, String errorMessage) {
				Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, errorMessage);
			}
		});
	}

	public Board getTransactionBinder() {
		return transactionBinder;
	}

	public Transaction getTransactionObject() {
		return transactionObject;
	}

	/**
	 * Skipped in edit mode. Otherwise the board is marked read and the binder is evicted from
	 * ValueCache.
	 */
	public void clearBinderCallbacks() {
		if (binderObject != null && !previewMode) {
			binderObject.getUserBoard().markAsRead(null);
			ValueCache.getInstance().remove(binderObject.getObjectId(), null);
		}
	}

	@Override
	public void attachView(TransactionView view) {
		// With onBinderReady also calling showFeed, the view gets the feed whether it attaches
		// before or after the binder is ready.
		super.attachView(view);
		if (binderObject != null) {
			view.showFeed(flowBinder);
		}
	}

	@Override
	public void release() {
		// The reference watch stops first; then both interactors are released or cleared and
		// nulled, so later guarded calls become no-ops.
		super.release();
		clearSelectedReference();

		if (transactionApi != null) {
			transactionApi.release();
			transactionApi = null;
		}
		if (attachmentLoader != null) {
			attachmentLoader.clearCache();
			attachmentLoader = null;
		}
	}

	public void submitSteps(List<String> stepIds) {
		if (transactionApi != null) {
			// The step ids go through deleteEntries; a 409 surfaces as a conflict on an attached
			// view, and everything else is only logged.
			transactionApi.deleteEntries(stepIds, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					Log.i(TAG, "submitStep onCompleted");
				}

				@Override
				public void onError2(int errCode, String errMsg) {
					Log.i(TAG, "submitStep onError message = " + errMsg);
					if (errCode == 409 && view != null) {
						view.showConflictError();
					}
				}
			});
		}
	}

	public void updateStepField(Transaction.TransactionStep step, String text, String value, Boolean isDate, ResultCallback<Void> callback) {
		// Not null-checked, so bindFlow must have run and release must not have.
		transactionApi.updateItem(step, text, value, isDate, callback);
	}

	public void setTimestamp(long l) {
		transactionApi.checkExists(l, null);
	}

	public void submitStep(Transaction.TransactionStep step, Transaction.Action action, int actionValue, String actionName, String matchText) {
		if (transactionApi != null) {
			// The conflict shows only when actionValue is not -1, the code is 409 and baseObject's
			// status is not 77. For example, actionValue -1 with a 409 stays silent.
			transactionApi.addComment(step, action, actionValue, actionName, matchText, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					Log.d(TAG, "submitStep onCompleted 1");
				}

				@Override
				public void onError2(int errCode, String errMsg) {
					Log.e(TAG, "submitStep onError message 01 = " + errMsg);
					if (actionValue != -1) {
						if (errCode == 409 && baseObject.getStatus() != 77) {
							if (view != null) {
								view.showConflictError();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onTransactionsAdded(List<Transaction> list) {

	}

	@Override
	public void onTransactionsDeleted(List<Transaction> list) {

	}

	public void submitStepValue(Transaction.TransactionStep step, Transaction.Action action, String actionValue) {
		if (transactionApi != null) {
			// Errors are only logged here, with no conflict handling.
			transactionApi.moveItem(step, action, actionValue, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					Log.d(TAG, "submitStep onCompleted");
				}

				@Override
				public void onError2(int errCode, String errMsg) {
					Log.e(TAG, "submitStep onError message = " + errMsg);
				}
			});
		}
	}

	public void reloadTransaction() {
		// The fetch starts before the cache is cleared; transactionApi must be set even when
		// baseObject is null.
		if (baseObject != null) {
			transactionApi.fetchTransaction((Transaction) baseObject, this);
		}
		transactionApi.clearCache();
	}

	public void onTaskCountChanged(int i) {

	}

	public void detachFromHost() {
		// Called from the fragment's showFeed before the transaction and attachments are reloaded.
		if (binderInteractor != null) {
			binderInteractor.removeFlowCallback(this);
			binderInteractor.setTransactionsCallback(null);
		}
	}

	@Override
	public void bindFlow(FeedEntry feed) {
		// initAttachmentLoader runs after super.bindFlow and creates a loader only if binderObject
		// is set by then.
		super.bindFlow(feed);
		transactionApi = new TransactionInteractor();
		initAttachmentLoader();
		attachmentObserver.setSyncListener(referenceListener);
	}

	protected void setSelectedReference(final UserBinder ref) {
		// A different board replaces the reference without fetching again, and the same board
		// keeps the old object; only the first selection starts fetchAllBinders. ref must be
		// non-null when a reference is already held.
		if (selectedReference != null) {
			if (!selectedReference.getBoardId().equals(ref.getBoardId())) {
				selectedReference = ref;
			}
			return;
		}
		selectedReference = ref;
		attachmentObserver.fetchAllBinders(null);
	}

	protected void clearSelectedReference() {
		if (selectedReference != null) {
			attachmentObserver.stop();
			selectedReference = null;
		}
	}

	public void updateViewTime(final ResultCallback<Void> callback) {
		Log.d(TAG, "updateTransactionViewTime: ");
		// Type-one-hundred binders return here unless the last workflow has type 10. The loop then
		// finds the first step that is not done and is assigned to the current user, and passes
		// its id to loadBoard. With no such step, the callback is never called.
		if (binderObject != null && binderObject.isTypeOneHundred() && binderObject.getLastWorkflow().getType() != 10) {
			return;
		}
		if (baseObject != null && !baseObject.isClosed() && baseObject.getStatus() != 0 && baseObject.getType() == 10) {
			Iterator<Transaction.TransactionStep> iterator = ((Transaction) baseObject).getSteps().iterator();
			Transaction.TransactionStep step;
			do {
				if (!iterator.hasNext()) {
					return;
				}
				step = iterator.next();
			}
			while (step.isDone() || !TransactionStepViews.isAssigneeMe(step.getAssignee()));

			if (transactionApi != null) {
				Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", step.getId());
				transactionApi.loadBoard(step.getId(), callback);
			}
		}
	}

	@Override
	@Subscribe
	public void onSubscribeEvent(final Payload payload) {
		// Codes 210 and 238 pass the payload's id list to the view to update or remove items, or
		// null when there is no target; every payload then goes to the base handler.
		List<Long> listNumber = null;
		switch (payload.getCode()) {
			case 210:
				if (payload.getTarget() != null) {
					listNumber = (List<Long>) payload.getTarget();
				}

				if (view != null) {
					view.showUpdatedIds(listNumber);
				}
				break;
			case 238:
				if (payload.getTarget() != null) {
					listNumber = (List<Long>) payload.getTarget();
				}

				if (view != null) {
					view.showDeletedIds(listNumber);
				}
				break;
			default:
				break;
		}
		super.onSubscribeEvent(payload);
	}

	@Override
	public void onItemsUpdated(List<Transaction.TransactionStep> steps) {
		if (view != null) {
			view.onStepsUpdated(steps);
		}
	}

	@Override
	public void onItemsRemoved(List<Transaction.TransactionStep> steps) {
		if (view != null) {
			view.showStepsAdded(steps);
		}
		// Besides the step refresh, attachments are fetched again.
		fetchFlowAttachments();
	}

	/**
	 * Set by retrieveElements callbacks in getPageElements; an error leaves the previous value in
	 * place.
	 */
	private final AtomicReference<List<SignatureElement>> elementsRef = new AtomicReference<>();

	@Override
	public List<SignatureElement> getPageElements(BinderPage page) {
		final BinderInteractor interactor = new PageInteractorImpl();
		interactor.attachPage(page, null);
		interactor.retrieveElements(new ResultCallback<List<SignatureElement>>() {
			@Override
			public void onSuccess(List<SignatureElement> signatureElements) {
				elementsRef.set(signatureElements);
			}

			@Override
			public void onError2(int errorCode, String errorMessage) {
				Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
			}
		});
		return elementsRef.get();
	}

	public void onRefresh() {

	}
}
