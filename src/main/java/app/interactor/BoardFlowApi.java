/*
 * Declares the operations on a board that screens call: loading and releasing it, and working with
 * its members, teams, files, signature files, tags, waiting room and invitations. It also holds
 * the listener interfaces and adapters through which changes come back. Results arrive
 * asynchronously through ResultCallback or Listener, and live changes through the listeners handed
 * to the set...Callback and add...Listener methods. The default methods keep no state; most hand
 * their arguments straight to one abstract operation, so the many alternative names for joining a
 * board, setting a listener or reading members all end in the same implementation. A few, such as
 * updateDetails, fetchGuests, markAsRead and isOwner, add steps of their own.
 */
package app.interactor;

import java.util.List;
import java.util.Map;

import app.binder2.ObjectListener;
import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.GroupMember;
import app.model2.KeyValue;
import app.model2.SessionParticipant;
import app.model2.SignDocument;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.Feed;
import app.request.ChatSearchRequest;
import app.workflow.MeetLoadResult;

public interface BoardFlowApi {
   boolean isLoaded();

   /**
    * cleanup, destroy, cancel and onDone all end here and add nothing, so any teardown put in an
    * implementation of release applies to all four.
    */
   void release();

   void fetchBoardUrl(String url, ResultCallback<String> cb);

   void syncBoard();

   Board getBoardInfo();

   FileResource getFileResource(long fileId);

   List<BoardCollaborator> getCollaborators();

   List<FileResource> getFileResources();

   void loadEntry(Entity entity, int log_entry_type, ResultCallback<FeedEntry> cb);

   void loadEntity(String id, long entityType, ResultCallback<Entity> cb);

   String getBoardId();

   void addRefreshListener(FlowRefreshListener listener);

   void loadMember(BoardCollaborator collaborator, boolean update, ResultCallback<GroupMember> cb);

   void updateResource(FileResource item, List<String> tags, String id, ResultCallback<Void> cb);

   void updateBoardOptions(List<String> emails, List<String> guestEmails, List<String> members, List<String> guests, List<Map<String, Object>> newCrops, int maxMembers, String permission, boolean isVerified, boolean isMobile, boolean allowGuest, ResultCallback<Void> cb);

   void updateFeedEntry(FeedEntry item, ResultCallback<Void> t);

   /**
    * Reached by addUpToDateListener. The other change-listener forms go to setCallback instead, so
    * which form a screen calls decides which of the two operations receives its listener.
    */
   void addFlowChangeListener(FlowChangeListener listener);

   void addFlowUpdateListener(FlowUpdateListener listener);

   void addFlowDeleteListener(FlowDeleteListener listener);

   void removeCollaborator(BoardCollaborator collaborator, ResultCallback<Void> cb);

   void loadCollaborators(ResultCallback<List<BoardCollaborator>> cb);

   void reset(ResultCallback<Void> cb);

   void deleteFile(String id, ResultCallback<Void> cb);

   void updateMemberFlags(List<String> ids, boolean isUrl, boolean isGuest, boolean isNew, ResultCallback<Void> cb);

   void addFlowEventListener(FlowEventListener listener);

   void moveResource(FileResource src, UserBinder dest, FolderItem type, String access, ResultCallback<Void> cb);

   void updateSettings(Map<String, String> options, ResultCallback<Void> cb);

   void loadSettingsMap(ResultCallback<Map<String, Object>> cb);

   void getBoardLink(ResultCallback<String> cb);

   void loadTags(ResultCallback<List<FeedTag>> cb);

   void setAutoRefresh(boolean autoRefresh);

   void updateCollaborator(BoardCollaborator collaborator, int state, boolean reload, ResultCallback<Void> cb);

   void searchChatWithFlags(ChatSearchRequest request, int roomId, String state, boolean reverse, boolean loadMore, boolean refresh, ResultCallback<Void> cb);

   void loadMeetResult(String id, ResultCallback<MeetLoadResult> cb);

   /**
    * Returns the list at once; the getMembers overload that takes a callback answers
    * asynchronously instead.
    */
   List<BoardCollaborator> getMembers();

   void addListeners(FlowChangeListener changeListener, FlowMoveListener moveListener);

   void getMeetInfo(UserBinder recipient, ResultCallback<MeetLoadResult> cb);

   void updateMember(String binderId, String provider, String name, ResultCallback<Void> cb);

   /**
    * Takes an id; deleteMember uses the overload taking a BoardCollaborator.
    */
   void removeMember(String id, ResultCallback<Void> cb);

   void addMemberListener(ObjectListener<BoardCollaborator> listener);

   void loadActiveMembers(ResultCallback<List<BoardCollaborator>> cb);

   void searchChatPage(ChatSearchRequest request, int limit, String state, boolean loadMore, ResultCallback<Void> cb);

   void updateMetadata(Map<String, String> updates, ResultCallback<Void> cb);

   void uploadResource(FileResource item, Listener listener);

   void deleteFeed(Feed feed, ResultCallback<Void> cb);

   void loadKeyValues(ResultCallback<List<KeyValue>> cb);

   void loadFeedHolders(Feed feed, ResultCallback<List<FlowHolder>> cb);

   void clearCache(ResultCallback<Void> cb);

   void findEntry(Entity entity, ResultCallback<FeedEntry> cb);

   void removeMemberListener(ObjectListener<BoardCollaborator> listener);

   void loadParticipants(ResultCallback<List<SessionParticipant>> cb);

   void loadParticipantsFor(String group_id, ResultCallback<List<SessionParticipant>> cb);

   void reorderParticipants(List<SessionParticipant> participants, app.workflow.WaitingUserStatus status, ResultCallback<Void> cb);

   void loadDocument(FileItem item, boolean save_draft, String recipient, ResultCallback<SignDocument> cb);

   void setDescription(String description, ResultCallback<Void> cb);

   void updateBoardDetails(String description, String label, String binderIds, String attachment, ResultCallback<Void> cb);

   void renameFile(FileItem item, String offset, ResultCallback<Void> cb);

   void searchChat(ChatSearchRequest request, int limit, String state, boolean loadMore, boolean refresh, ResultCallback<Void> cb);

   void setBoardOwner(String provider, String binderId, ResultCallback<Void> cb);

   void updateRole(int state, String name, String type, boolean reload, ResultCallback<Void> cb);

   void renameBoard(String provider, String binderId, ResultCallback<Void> cb);

   void updateMembers(List<String> newFlags, List<String> repeatedFlags, ResultCallback<Void> cb);

   void removeFile(FileItem item, ResultCallback<Void> cb);

   void loadBoardMembers(ResultCallback<List<BoardCollaborator>> cb);

   void addMember(BoardCollaborator collaborator, ResultCallback<Void> cb);

   UserBinder getCurrentBoard();

   void refreshMembers(ResultCallback<Void> cb);

   void loadMembersFiltered(boolean update, ResultCallback<List<BoardCollaborator>> cb);

   void loadMembers(ResultCallback<List<BoardCollaborator>> cb);

   void setMemberRoles(UserBinder binder, List<String> binderList, boolean keepRepeated, ResultCallback<Map<String, Integer>> cb);

   void setFileTag(FileItem item, String tag, ResultCallback<Void> cb);

   void updateMemberProfile(String binderId, String provider, String name, ResultCallback<Void> cb);

   void loadWorkflow(String newId1, String actionItemId, ResultCallback<Workflow> cb);

   void updateFileMeta(FileItem item, String rules, String url, boolean reset, ResultCallback<Void> cb);

   void loadTransactions(ResultCallback<List<Transaction>> cb);

   void loadMembersByState(boolean loadMore, ResultCallback<List<BoardCollaborator>> cb);

   /**
    * Implemented by TeamCallback. addFlowEventListener, setTeamsCallback and setTeamsCallback's
    * default forms take it.
    */
   public interface FlowEventListener {
      void onAdded(List<BoardCollaborator> added);
      void onRemoved(List<BoardCollaborator> removed);
      void onChanged(List<BoardCollaborator> changed);
   }

   /**
    * Gives an empty body to every FlowChangeListener method except onOnlineChanged, which stays
    * abstract. A concrete subclass such as BoardCallback must therefore define onOnlineChanged,
    * and may override only the other calls it needs.
    */
   public abstract static class FlowChangeAdapterBase implements FlowChangeListener {
      public void onCollaboratorUpdated(BoardCollaborator item, long state) {
      }

      public void onPaused() {
      }

      public void onCollaboratorsAdded(List<BoardCollaborator> items) {
      }

      public void onCancelled() {
      }

      public void onCompleted() {
      }

      public void onStarted() {
      }

      public void onCollaboratorsUpdated(List<BoardCollaborator> items) {
      }

      public void onSynced() {
      }

      public void onError(int code, String message) {
      }

      public void onRequestFailed(int reason, String title) {
      }

      public void onCollaboratorsRemoved(List<BoardCollaborator> items) {
      }

      public void onLoadStarted() {
      }

      public void onCountChanged(int count) {
      }

      public void onRefreshed() {
      }

      public void onFlowChanged(FlowHolder events) {
      }

      public void onFailure(int code, String message) {
      }
   }

   /**
    * Concrete adapter that turns listener calls into named hooks; the calls it does not forward
    * (onCollaboratorUpdated, onPaused, onCompleted, onSynced, onLoadStarted, onCountChanged,
    * onFlowChanged) do nothing. A subclass that overrides a forwarding method such as
    * onCollaboratorsAdded, instead of its hook, stops that hook from being called unless it calls
    * super.
    */
   public static class FlowChangeAdapter implements FlowChangeListener {
      public void onCollaboratorUpdated(BoardCollaborator item, long state) {
      }

      public void onPaused() {
      }

      public void onCollaboratorsAdded(List<BoardCollaborator> items) {
         onMembersAdded(items);
      }

      public void onCancelled() {
         onFlowDeleted();
      }

      public void onCompleted() {
      }

      public void onStarted() {
         onStart();
      }

      public void onCollaboratorsUpdated(List<BoardCollaborator> items) {
         onMembersChanged(items);
      }

      public void onSynced() {
      }

      public void onError(int code, String message) {
         onLoadError(code, message);
      }

      public void onRequestFailed(int reason, String message) {
         onLoadFailed(reason, message);
      }

      public void onCollaboratorsRemoved(List<BoardCollaborator> items) {
         onMembersRemoved(items);
      }

      public void onLoadStarted() {
      }

      public void onCountChanged(int count) {
      }

      public void onRefreshed() {
         onFlowUpdated();
      }

      /** The board's subscription started (onStarted). */
      public void onStart() {
      }

      /** Members joined the board (onCollaboratorsAdded). */
      public void onMembersAdded(List<BoardCollaborator> members) {
      }

      /** Members of the board changed (onCollaboratorsUpdated). */
      public void onMembersChanged(List<BoardCollaborator> members) {
      }

      /** Members left the board (onCollaboratorsRemoved). */
      public void onMembersRemoved(List<BoardCollaborator> members) {
      }

      /** The board was deleted (onCancelled). */
      public void onFlowDeleted() {
      }

      /** The board was updated (onRefreshed). */
      public void onFlowUpdated() {
      }

      public void onFlowChanged(FlowHolder events) {
      }

      public void onFailure(int reason, String message) {
         // Example: reason 404 calls onTeamRequired and then onFailed(404, message); reason 500
         // calls only onFailed. onFailed runs for every reason, and it runs after onTeamRequired
         // when both run.
         if (reason == 403 || reason == 404 || reason == 406) {
            onTeamRequired();
         }
         onFailed(reason, message);
      }

      /** The board refused the user (onFailure). */
      public void onFailed(int code, String message) {
      }

      /** The board refused the user (onFailure: 403, 404 or 406): the user is no longer in it. */
      public void onTeamRequired() {
      }

      /**
       * Both hooks get the same flag, onReady first and onLoaded second.
       */
      public void onOnlineChanged(boolean online) {
         onReady(online);
         onLoaded(online);
      }

      /** The board's load ended (onOnlineChanged). */
      public void onReady(boolean ready) {
      }

      /** The board's subscription answered (onOnlineChanged): true when it is up to date. */
      public void onLoaded(boolean upToDate) {
      }

      /** The subscription failed with 1001 (onError). */
      public void onLoadError(int code, String message) {
      }

      /** The subscription failed with 1002 or 3000 (onRequestFailed). */
      public void onLoadFailed(int code, String message) {
      }
   }

   /**
    * Plain mutable holder with public fields and no constructor, so its fields start as null,
    * false and 0. onFlowChanged, loadFeedHolders and fetchFeedStatus carry it.
    */
   public static class FlowHolder {
      public BoardCollaborator flow;
      public boolean changed;
      public long version;
   }

   /**
    * Carries SessionParticipant lists. addFlowUpdateListener, setUpdateListener and the default
    * setWaitingRoomUsersListener take it.
    */
   public interface FlowUpdateListener {
      void onRoomUsersCreated(List<SessionParticipant> items);
      void onRoomUsersUpdated(List<SessionParticipant> items);
      void onRoomUsersDeleted(List<SessionParticipant> items);
   }

   /**
    * Carries Transaction lists. addFlowDeleteListener, setTransactionsCallback and
    * removeFlowCallback take it.
    */
   public interface FlowDeleteListener {
      void onTransactionsAdded(List<Transaction> items);
      void onTransactionsUpdated(List<Transaction> items);
      void onTransactionsDeleted(List<Transaction> items);
   }

   /**
    * The second listener passed to setCallbacks and addListeners; it carries KeyValue lists.
    */
   public interface FlowMoveListener {
      void onMoved(List<KeyValue> items);
      void onMoveStarted(List<KeyValue> items);
      void onMoveFailed(List<KeyValue> items);
   }

   /**
    * It has seventeen calls; FlowChangeAdapterBase and FlowChangeAdapter supply bodies, so
    * implementers need not write every one.
    */
   public interface FlowChangeListener {
      void onCollaboratorUpdated(BoardCollaborator item, long state);
      void onPaused();
      void onCollaboratorsAdded(List<BoardCollaborator> items);
      void onCancelled();
      void onCompleted();
      void onStarted();
      void onCollaboratorsUpdated(List<BoardCollaborator> items);
      void onSynced();
      void onError(int code, String message);
      void onRequestFailed(int reason, String message);
      void onCollaboratorsRemoved(List<BoardCollaborator> items);
      void onLoadStarted();
      void onCountChanged(int count);
      void onRefreshed();
      void onFlowChanged(FlowHolder events);
      void onFailure(int code, String message);
      void onOnlineChanged(boolean online);
   }

   /**
    * Taken by addRefreshListener and by setWorkflowCallback, which the defaults
    * addChangeListener(FlowRefreshListener) and setRefreshListener reach.
    */
   public interface FlowRefreshListener {
      void onRefreshStart();
      void onRefreshComplete();
      void onRefreshError();
   }

   // The operations that BoardCreator carries out under its own names.
   void createUniqueTags(Map<String, String> tags, ResultCallback<Void> callback);
   /**
    * fetchWorkspaceId ends here.
    */
   void resetInviteCode(ResultCallback<String> callback);
   /**
    * The two default inviteMembers overloads below go to inviteUsers and sendInvite, not here.
    * Java picks among the three by the number and types of arguments: this one has a List of user
    * ids and three flags.
    */
   void inviteMembers(List<String> userIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, ResultCallback<Void> callback);
   /**
    * markAsRead reads this; when it returns null, markAsRead sends nothing.
    */
   UserBinder getUserBinder();
   /**
    * updateTags, updateProperties, updateExtras and startMeetWithOptions all send their map here;
    * createUniqueTags is a separate operation that none of them use.
    */
   void createTags(Map<String, String> tags, ResultCallback<Void> callback);
   void emailPublicViewUrl(FileResource resource, List<String> emails, String message, ResultCallback<Void> callback);
   /**
    * setWaitingRoomUsersListener ends here. addFlowUpdateListener is a separate operation that
    * takes the same listener type.
    */
   void setUpdateListener(FlowUpdateListener listener);
   FileResource findMeetRecordResource(long seq);
   List<BoardCollaborator> loadMembers();
   void inviteUsers(ChatSearchRequest invitees, int role, String tip, boolean emailOff, boolean inviteDirectly, ResultCallback<Void> callback);
   void reassignActions(String fromUserId, String toUserId, String fromTeamId, String toTeamId, ResultCallback<Void> callback);
   void inviteRequestingUser(BoardCollaborator user, boolean inviteAsClient, ResultCallback<GroupMember> callback);
   void inviteUsersWithoutSms(ChatSearchRequest invitees, int role, String tip, boolean emailOff, ResultCallback<Void> callback);
   /**
    * switchToNewBinder ends here.
    */
   void addBotToAcd(ResultCallback<Void> callback);
   void updateBoard(String title, String description, ResultCallback<Void> callback);
   void setWaitingRoomUserStatus(List<SessionParticipant> users, app.workflow.WaitingUserStatus status, ResultCallback<Void> callback);
   void createSignatureFile(FileItem originalFile, boolean copyAnnotS, String newFileName, ResultCallback<SignDocument> callback);
   List<BoardCollaborator> retrieveRequestingUsers();
   void setWorkflowCallback(FlowRefreshListener listener);
   /**
    * queryMembers ends here.
    */
   void subscribeMembers(ResultCallback<List<BoardCollaborator>> callback);
   void setTransactionsCallback(FlowDeleteListener listener);
   /**
    * fetchJoinUrl, requestPublicViewUrl, fetchPublicViewUrlForShare and getPublicUrl end here; the
    * answer goes to a Listener rather than a ResultCallback.
    */
   void fetchPublicViewUrl(FileResource resource, Listener listener);
   /**
    * fetchInviteCode passes its uri here unchanged.
    */
   void renewWorkspaceId(String uri, ResultCallback<String> callback);
   /**
    * getBoard and getEntity return this unchanged, and getTitle and isOwner read from it; isOwner
    * dereferences it, so a null here makes isOwner throw.
    */
   Board getBinder();
   /**
    * queryTeams ends here; fetchTeams and loadTeams go to retrieveTeams instead.
    */
   void subscribeTeams(ResultCallback<List<BoardCollaborator>> callback);
   boolean isAutoRecording();
   void setMemberAsOwner(BoardCollaborator user, ResultCallback<Void> callback);
   void removeMembers(List<String> userIds, List<String> teamIds, ResultCallback<Void> callback);
   /**
    * retrieveMembers and fetchMembers without a flag end here.
    */
   void getMembers(ResultCallback<List<BoardCollaborator>> callback);
   /**
    * updateDetails calls this first and goes on to updateDescription only when it succeeds.
    */
   void renameBinder(String title, ResultCallback<Void> callback);
   void subscribeRequestingUsers(ObjectListener<BoardCollaborator> listener);
   void retrieveTeams(ResultCallback<List<BoardCollaborator>> callback);
   void queryRsvpStatus(UserBinder invitingBinder, List<String> ids, boolean ignoreDismiss, ResultCallback<Map<String, Integer>> callback);
   void createWaitingRoomUser(String sessionId, String name, String emailAddress, ResultCallback<Void> callback);
   /**
    * setUnfollow passes its flag here unchanged.
    */
   void setRememberMe(boolean remember);
   void createWaitingRoomUserWithSession(String sessionCode, String name, String emailAddress, ResultCallback<Void> callback);
   /**
    * Twelve default forms taking a UserBinder end here: load, loadBinder, bindTo, bindBinder,
    * init, initialize, subscribeBinder, loadMeet, connect, startFlow, fetchBinder and attach. A
    * change to this method changes all of them.
    */
   void joinBoardByUserBinder(UserBinder userBinder, ResultCallback<MeetLoadResult> callback);
   String getBoardKey();
   /**
    * getOwnerCapability, fetchOwnerCapability and getFlowCover end here. loadSettingsMap, which
    * fetchBoardSettings uses, has the same callback type but is a separate operation.
    */
   void fetchOwnerCap(ResultCallback<Map<String, Object>> callback);
   /**
    * declineSignature and decline both end here with the same arguments.
    */
   void declineSignatureFile(FileItem originalFile, String message, ResultCallback<Void> callback);
   void inviteInternal(ChatSearchRequest invitees, int role, String tip, boolean emailOff, boolean inviteDirectly, boolean outOfOfficeBackup, ResultCallback<Void> callback);
   /**
    * deleteMember ends here; it is a separate overload from removeMember(String id).
    */
   void removeMember(BoardCollaborator user, ResultCallback<Void> callback);
   void deleteSignatureFile(FileItem signFile, ResultCallback<Void> callback);
   void deleteBinder(ResultCallback<Void> callback);
   void subscribeMembersInternal(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback);
   void submitSignatureFile(FileItem signedFile, String jwt, ResultCallback<Void> callback);
   /**
    * Six default forms pass exceptGuests straight through: retrieveMembers, fetchMembers,
    * fetchActiveMembers, fetchCollaborators, fetchMembersDetailed and getContacts. fetchGuests
    * always passes false and then filters the answer itself.
    */
   void requestMembers(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback);
   void leaveWaitingRoom(String sessionId, ResultCallback<Void> callback);
   void removeRequestingUsersListener(ObjectListener<BoardCollaborator> listener);
   /**
    * Nine default forms pass their listener here unchanged: load, init, setListener,
    * setChangeAdapter, setChangeListener, setFlowChangeListener, addChangeListener and loadBinder
    * (each with a FlowChangeListener), plus setBoardCallback.
    */
   void setCallback(FlowChangeListener flowCallback);
   void deleteTodo(FeedEntry entry, ResultCallback<Void> callback);
   /**
    * addListener, addEventListener, setFlowEventListener and setTeamCallback end here;
    * setTeamCallback's TeamCallback fits because it implements FlowEventListener.
    */
   void setTeamsCallback(FlowEventListener teamsCallback);
   void fetchBots(ResultCallback<List<FeedTag>> callback);
   void subscribeTags(ResultCallback<List<KeyValue>> callback);
   /**
    * Ten default forms taking a binder id end here: load, loadById, loadBoard, loadBinder,
    * loadFlowItem, openBinder, subscribeBoard, subscribe, initialize and getPages.
    */
   void joinBoardById(String binderId, ResultCallback<MeetLoadResult> callback);
   List<FileResource> retrieveResources();
   void subscribeTransactions(ResultCallback<List<Transaction>> callback);
   /**
    * init, setListener, setListeners and registerListeners with two listeners pass both here in
    * the same order, change listener first.
    */
   void setCallbacks(FlowChangeListener flowCallback, FlowMoveListener moveCallback);
   /**
    * updateDetails reaches this only after renameBinder has succeeded; setDescription is a
    * separate operation.
    */
   void updateDescription(String description, ResultCallback<Void> callback);
   /**
    * The one-argument default subscribeWaitingRoomUsers ends here without a session id.
    */
   void subscribeWaitingRoom(ResultCallback<List<SessionParticipant>> callback);
   void sendInvite(List<String> emails, List<String> userIds, List<String> uIds, List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds, int role, String tip, boolean emailOff, boolean inviteDirectly, boolean isMeet, ResultCallback<Void> callback);
   void fetchFlowEntity(Entity entity, ResultCallback<FeedEntry> callback);
   void resendInvitation(String userId, String type, ResultCallback<Void> callback);
   void fetchEntityBySequence(String type, long seq, ResultCallback<Entity> callback);
   /**
    * fetchWaitingRoomUsers passes its session id here. The overload chosen therefore decides
    * whether a session id is sent at all.
    */
   void subscribeWaitingRoomUsers(String sessionId, ResultCallback<List<SessionParticipant>> callback);
   /**
    * updateRoomStatus passes its arguments here in the same order.
    */
   void updateAcdRequest(int status, String title, String description, boolean needFeed, ResultCallback<Void> callback);
   void copyResource(FileResource resource, UserBinder targetBinder, FolderItem dropFolder, String newFileName, ResultCallback<Void> callback);
   void updateSignatureFile(FileItem signFile, String name, String orderNumber, boolean ordered, ResultCallback<Void> callback);
   void createWorkflow(String title, String description, ResultCallback<Workflow> callback);
   void fetchFlow(Entity entity, int base, ResultCallback<FeedEntry> callback);
   void fetchFeedStatus(Feed feed, ResultCallback<List<FlowHolder>> callback);
   void subscribeWorkflows();
   void sendTypingIndication(ResultCallback<Void> callback);
   void setFeedUnread(Feed feed, ResultCallback<Void> callback);
   void updateRequestingUserStatus(BoardCollaborator requestingUser, int status, boolean supressFeed, ResultCallback<Void> callback);
   void leaveBinder(ResultCallback<Void> callback);

   // The forms the screens call, each handed on to the operation above that carries it out.

   /** Binds to the user binder's board and subscribes to it. */
   default void load(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void loadBinder(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void bindTo(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void bindBinder(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void init(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void initialize(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void subscribeBinder(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void loadMeet(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void connect(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void addUpToDateListener(FlowChangeListener listener) {
      addFlowChangeListener(listener);
   }

   default void startFlow(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   default void fetchBinder(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   /** Binds to the board of this id and subscribes to it. */
   default void load(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void loadById(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void loadBoard(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void loadBinder(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void loadFlowItem(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void openBinder(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void subscribeBoard(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void subscribe(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   default void initialize(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   /** Subscribes to the board's workflows (after setRefreshListener). */
   default void subscribe() {
      subscribeWorkflows();
   }

   /** Drops the subscriptions and the board's listeners. */
   default void cleanup() {
      release();
   }

   default void destroy() {
      release();
   }

   /** Sets the board's change listener; attach then binds to the board. */
   default void load(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void attach(UserBinder userBinder, ResultCallback<MeetLoadResult> callback) {
      joinBoardByUserBinder(userBinder, callback);
   }

   /** Renames the board, then sets its description. */
   default void updateDetails(String title, String description, ResultCallback<Void> callback) {
      // Chains the two calls. updateDescription runs only after renameBinder succeeds, and it then
      // answers the caller's callback. If renameBinder fails, its error code and message go to
      // callback and no updateDescription call is made.
      renameBinder(title, new ResultCallback<Void>() {
         @Override
         public void onSuccess(Void result) {
            updateDescription(description, callback);
         }

         @Override
         public void onError2(int errorCode, String message) {
            // A null callback is allowed on this error path; on the success path it is handed to
            // updateDescription as it is.
            if (callback != null) {
               callback.onError2(errorCode, message);
            }
         }
      });
   }

   /** The board's change listener. */
   default void init(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void setListener(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void setChangeAdapter(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void setChangeListener(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void setFlowChangeListener(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void addChangeListener(FlowChangeListener listener) {
      setCallback(listener);
   }

   default void loadBinder(FlowChangeListener listener) {
      setCallback(listener);
   }

   /** The board's change listener and its file-move listener. */
   default void init(FlowChangeListener listener, FlowMoveListener moveListener) {
      setCallbacks(listener, moveListener);
   }

   /** The board's change listener and its file-move listener. */
   default void setListener(FlowChangeListener listener, FlowMoveListener moveListener) {
      setCallbacks(listener, moveListener);
   }

   default void setListeners(FlowChangeListener listener, FlowMoveListener moveListener) {
      setCallbacks(listener, moveListener);
   }

   default void registerListeners(FlowChangeListener listener, FlowMoveListener moveListener) {
      setCallbacks(listener, moveListener);
   }

   /** The listener of the board's teams. */
   default void addListener(FlowEventListener listener) {
      setTeamsCallback(listener);
   }

   default void addEventListener(FlowEventListener listener) {
      setTeamsCallback(listener);
   }

   default void setFlowEventListener(FlowEventListener listener) {
      setTeamsCallback(listener);
   }

   /**
    * Overloads addChangeListener(FlowChangeListener): the parameter type decides whether the
    * listener goes to setWorkflowCallback or to setCallback. A bare null argument matches both, so
    * such a call does not compile without a cast.
    */
   default void addChangeListener(FlowRefreshListener listener) {
      setWorkflowCallback(listener);
   }

   default void setRefreshListener(FlowRefreshListener listener) {
      setWorkflowCallback(listener);
   }

   default void setWaitingRoomUsersListener(FlowUpdateListener listener) {
      setUpdateListener(listener);
   }

   /** Stops telling this listener of transaction changes. */
   default void removeFlowCallback(FlowDeleteListener listener) {
      setTransactionsCallback(null);
   }

   /** The board's members, guests left out. */
   default void retrieveMembers(ResultCallback<List<BoardCollaborator>> callback) {
      getMembers(callback);
   }

   default void fetchMembers(ResultCallback<List<BoardCollaborator>> callback) {
      getMembers(callback);
   }

   /** The board's members, guests left out when exceptGuests is set. */
   default void retrieveMembers(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   default void fetchMembers(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   default void fetchActiveMembers(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   default void fetchCollaborators(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   default void fetchMembersDetailed(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   default void getContacts(boolean exceptGuests, ResultCallback<List<BoardCollaborator>> callback) {
      requestMembers(exceptGuests, callback);
   }

   /** The board's teams. */
   default void fetchTeams(ResultCallback<List<BoardCollaborator>> callback) {
      retrieveTeams(callback);
   }

   default void loadTeams(ResultCallback<List<BoardCollaborator>> callback) {
      retrieveTeams(callback);
   }

   default void getOwnerCapability(ResultCallback<Map<String, Object>> callback) {
      fetchOwnerCap(callback);
   }

   default void fetchOwnerCapability(ResultCallback<Map<String, Object>> callback) {
      fetchOwnerCap(callback);
   }

   default void fetchBoardSettings(ResultCallback<Map<String, Object>> callback) {
      loadSettingsMap(callback);
   }

   /**
    * Goes to the BoardCollaborator overload of removeMember, not the one taking an id.
    */
   default void deleteMember(BoardCollaborator member, ResultCallback<Void> callback) {
      removeMember(member, callback);
   }

   default void promote(BoardCollaborator member, ResultCallback<Void> callback) {
      setMemberAsOwner(member, callback);
   }

   default Board getBoard() {
      return getBinder();
   }

   default Board getEntity() {
      return getBinder();
   }

   /** The title the chat is shown under: a conversation's peer, else the board's name. */
   default String getTitle() {
      return app.media2.BinderUtil.getChatTitle(getBinder());
   }

   default List<FileResource> getResources() {
      return retrieveResources();
   }

   default boolean isAutoRecordEnabled() {
      return isAutoRecording();
   }

   /** The public view url of the file. */
   default void fetchJoinUrl(FileResource resource, Listener listener) {
      fetchPublicViewUrl(resource, listener);
   }

   default void requestPublicViewUrl(FileResource resource, Listener listener) {
      fetchPublicViewUrl(resource, listener);
   }

   default void fetchPublicViewUrlForShare(FileResource resource, Listener listener) {
      fetchPublicViewUrl(resource, listener);
   }

   default void getPublicUrl(FileResource resource, Listener listener) {
      fetchPublicViewUrl(resource, listener);
   }

   default void switchToNewBinder(ResultCallback<Void> callback) {
      addBotToAcd(callback);
   }

   default void setUnfollow(boolean unfollow) {
      setRememberMe(unfollow);
   }

   default void copyFile(FileResource resource, UserBinder targetBinder, FolderItem dropFolder, String newFileName, ResultCallback<Void> callback) {
      copyResource(resource, targetBinder, dropFolder, newFileName, callback);
   }

   default void sendEmail(FileResource resource, List<String> emails, String message, ResultCallback<Void> callback) {
      emailPublicViewUrl(resource, emails, message, callback);
   }

   default void deleteSignature(FileItem signFile, ResultCallback<Void> callback) {
      deleteSignatureFile(signFile, callback);
   }

   default void declineSignature(FileItem signFile, String message, ResultCallback<Void> callback) {
      declineSignatureFile(signFile, message, callback);
   }

   default void decline(FileItem signFile, String message, ResultCallback<Void> callback) {
      declineSignatureFile(signFile, message, callback);
   }

   default void saveDocument(FileItem signFile, String name, String orderNumber, boolean ordered, ResultCallback<Void> callback) {
      updateSignatureFile(signFile, name, orderNumber, ordered, callback);
   }

   default void deletePureTodo(FeedEntry entry, ResultCallback<Void> callback) {
      deleteTodo(entry, callback);
   }

   default void updateRoomStatus(int status, String title, String description, boolean needFeed, ResultCallback<Void> callback) {
      updateAcdRequest(status, title, description, needFeed, callback);
   }

   default void retrieveMembersRSVPStatus(UserBinder invitingBinder, List<String> ids, boolean ignoreDismiss, ResultCallback<Map<String, Integer>> callback) {
      queryRsvpStatus(invitingBinder, ids, ignoreDismiss, callback);
   }

   default void loadFeedEntry(Entity entity, ResultCallback<FeedEntry> callback) {
      fetchFlowEntity(entity, callback);
   }

   default void fetchReply(Entity entity, int base, ResultCallback<FeedEntry> callback) {
      fetchFlow(entity, base, callback);
   }

   default void reassignMember(String fromUserId, String toUserId, String fromTeamId, String toTeamId, ResultCallback<Void> callback) {
      reassignActions(fromUserId, toUserId, fromTeamId, toTeamId, callback);
   }

   default void updateTags(Map<String, String> tags, ResultCallback<Void> callback) {
      createTags(tags, callback);
   }

   default void updateProperties(Map<String, String> tags, ResultCallback<Void> callback) {
      createTags(tags, callback);
   }

   default void updateExtras(Map<String, String> tags, ResultCallback<Void> callback) {
      createTags(tags, callback);
   }

   default void sendInvitation(String userId, String type, ResultCallback<Void> callback) {
      resendInvitation(userId, type, callback);
   }

   default void createWaitingRoomUserWithSessionCode(String sessionCode, String name, String emailAddress, ResultCallback<Void> callback) {
      createWaitingRoomUserWithSession(sessionCode, name, emailAddress, callback);
   }

   default void subscribeWaitingRoomUsers(ResultCallback<List<SessionParticipant>> callback) {
      subscribeWaitingRoom(callback);
   }

   default void fetchWaitingRoomUsers(String sessionId, ResultCallback<List<SessionParticipant>> callback) {
      subscribeWaitingRoomUsers(sessionId, callback);
   }

   default void getPages(String binderId, ResultCallback<MeetLoadResult> callback) {
      joinBoardById(binderId, callback);
   }

   /** Drops the subscriptions, as release does. */
   default void cancel() {
      release();
   }

   /** Whether the signed-in user owns the board. */
   default boolean isOwner() {
      // getBinder() and its owner must both be non-null; either being null throws a
      // NullPointerException rather than giving false.
      return getBinder().getOwner().isMyself2();
   }

   /** The capabilities of the board owner's org. */
   default void getFlowCover(ResultCallback<Map<String, Object>> callback) {
      fetchOwnerCap(callback);
   }

   /** The board's tags. */
   default void fetchBinderStatus(ResultCallback<List<KeyValue>> callback) {
      loadKeyValues(callback);
   }
   /** The board's share links (its tags, as loadTags answers them). */
   default void fetchShareLinks(ResultCallback<List<FeedTag>> callback) {
      loadTags(callback);
   }
   /** The board's guests: its members of the guest type. */
   default void fetchGuests(final ResultCallback<List<BoardCollaborator>> callback) {
      // Asks with exceptGuests set to false, then keeps the members whose isGuestUser() is true,
      // in the order received; with no guests the callback gets an empty list.
      requestMembers(false, new ResultCallback<List<BoardCollaborator>>() {
         @Override
         public void onSuccess(List<BoardCollaborator> members) {
            List<BoardCollaborator> guests = new java.util.ArrayList<>();
            // The member list from requestMembers must not be null here, or the loop throws.
            for (BoardCollaborator member : members) {
               if (member.isGuestUser()) {
                  guests.add(member);
               }
            }
            // Unlike updateDetails, neither path checks callback for null, so a null callback
            // throws when the answer arrives.
            callback.onSuccess(guests);
         }

         @Override
         public void onError2(int errorCode, String message) {
            callback.onError2(errorCode, message);
         }
      });
   }

   default void fetchSocialStatus(ResultCallback<List<KeyValue>> callback) {
      loadKeyValues(callback);
   }

   default void updateMember(BoardCollaborator member, ResultCallback<Void> callback) {
      removeMember(member, callback);
   }

   default void fetchInviteCode(String uri, ResultCallback<String> callback) {
      renewWorkspaceId(uri, callback);
   }

   default void fetchWorkspaceId(ResultCallback<String> callback) {
      resetInviteCode(callback);
   }

   default void inviteMembers(ChatSearchRequest invitees, int role, String tip, boolean emailOff, boolean inviteDirectly, ResultCallback<Void> callback) {
      inviteUsers(invitees, role, tip, emailOff, inviteDirectly, callback);
   }

   default void inviteMembers(List<String> emails, List<String> userIds, List<String> uIds, List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds, int role, String tip, boolean emailOff, boolean inviteDirectly, boolean isMeet, ResultCallback<Void> callback) {
      sendInvite(emails, userIds, uIds, teamIds, crossOrgUniqueIds, role, tip, emailOff, inviteDirectly, isMeet, callback);
   }

   /** Marks the user's binder of this board read (UserBinder.markAsReadWithTimestamp). */
   default void markAsRead(ResultCallback<Void> callback) {
      UserBinder userBinder = getUserBinder();
      // When getUserBinder() returns null, nothing is sent and callback is never called, so a
      // caller waiting on it gets no answer.
      if (userBinder != null) {
         userBinder.markAsReadWithTimestamp(false, callback);
      }
   }

   /** Ends the flow: drops the subscriptions, as release does. */
   default void onDone() {
      release();
   }

   /** Writes the start options onto the board (as createTags); the callback then starts the meet. */
   default void startMeetWithOptions(Map<String, String> options, ResultCallback<Void> callback) {
      createTags(options, callback);
   }

   /** The board's members, subscribed: subscribeMembers. */
   default void queryMembers(ResultCallback<List<BoardCollaborator>> callback) {
      subscribeMembers(callback);
   }

   /** The board's teams, subscribed: subscribeTeams. */
   default void queryTeams(ResultCallback<List<BoardCollaborator>> callback) {
      subscribeTeams(callback);
   }

   /** The board's change listener, told of its load and of its members. */
   default void setBoardCallback(BoardCallback callback) {
      // A BoardCallback is a FlowChangeListener through FlowChangeAdapterBase, so it takes the
      // same setCallback path as setListener.
      setCallback(callback);
   }

   /** The listener of the board's teams. */
   default void setTeamCallback(TeamCallback callback) {
      setTeamsCallback(callback);
   }

   /**
    * A change listener told when the board is loaded (up to date) and when its members are added,
    * updated or deleted; the other changes are no-ops.
    */
   public static class BoardCallback extends FlowChangeAdapterBase {
      /**
       * Required, because FlowChangeAdapterBase leaves onOnlineChanged abstract; the flag goes on
       * to onLoadCompleted.
       */
      @Override
      public void onOnlineChanged(boolean upToDate) {
         onLoadCompleted(upToDate);
      }

      /**
       * Each of the three member calls is turned into its hook; every other change keeps the empty
       * body inherited from FlowChangeAdapterBase.
       */
      @Override
      public void onCollaboratorsAdded(List<BoardCollaborator> items) {
         onMembersAdded(items);
      }

      @Override
      public void onCollaboratorsUpdated(List<BoardCollaborator> items) {
         onMembersUpdated(items);
      }

      @Override
      public void onCollaboratorsRemoved(List<BoardCollaborator> items) {
         onMembersDeleted(items);
      }

      public void onLoadCompleted(boolean upToDate) {
      }

      public void onMembersAdded(List<BoardCollaborator> members) {
      }

      public void onMembersUpdated(List<BoardCollaborator> members) {
      }

      public void onMembersDeleted(List<BoardCollaborator> members) {
      }
   }

   /** A listener of the board's teams: created, updated or deleted. */
   public static class TeamCallback implements FlowEventListener {
      /**
       * onAdded maps to onTeamsCreated, onRemoved to onTeamsDeleted and onChanged to
       * onTeamsUpdated. Subclasses override the hooks; overriding these methods without calling
       * super stops the hooks from being called.
       */
      @Override
      public void onAdded(List<BoardCollaborator> added) {
         onTeamsCreated(added);
      }

      @Override
      public void onRemoved(List<BoardCollaborator> removed) {
         onTeamsDeleted(removed);
      }

      @Override
      public void onChanged(List<BoardCollaborator> changed) {
         onTeamsUpdated(changed);
      }

      public void onTeamsCreated(List<BoardCollaborator> teams) {
      }

      public void onTeamsUpdated(List<BoardCollaborator> teams) {
      }

      public void onTeamsDeleted(List<BoardCollaborator> teams) {
      }
   }
}
