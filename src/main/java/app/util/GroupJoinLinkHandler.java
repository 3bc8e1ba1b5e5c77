/*
 * Handles group join links and resolves invite tokens into chats. As a UriHandler, canHandle
 * accepts URIs whose action query is invite, qr_invite or rm_invite and that carry a non-empty
 * token. handle then looks up the group by the URI host and retrieves the group member behind the
 * token. From that it drives the LinkView to an invalid-link state, a removal prompt, a join
 * confirmation or a sign-in request. The static handleInviteToken path instead uses LinkResolver
 * to find or create a chat with the member behind the token and reports it through InviteCallback.
 * The other static helpers build and classify invite URLs and show the related dialogs.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.interactor.MyProfileInteractorImpl;
import app.binder2.MepCoreManager;
import app.interactor.GroupInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.EntityInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import app.model2.CurrentUser;
import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.request.ChatSearchRequest;
import app.interactor.AppContext;
import app.res.MEPClient;
import app.res.R;
import app.workflow.ServiceLocator;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import pending.AccountHelper;
import pending.UriHandler;

public final class GroupJoinLinkHandler extends UriHandler {
    static final String TAG = "k";
    /**
     * Receives every progress, error and routing call made by handle and its callbacks, which
     * reach it through MemberLookupCallback.handler.
     */
    final LinkView view;

    /**
     * Callbacks for handleInviteToken. showProgress runs once before the lookup, and every path
     * that ends in onSelf, onChatReady or onFailed calls hideProgress just before it. onFailed
     * receives 200 when the failing call reported error code 3000, and 100 for any other code or
     * when no member is found for the token.
     */
    public interface InviteCallback {
        void onSelf();

        void onChatReady(String chatId);

        void onFailed(int reason);

        void showProgress();

        void hideProgress();
    }

    /**
     * Driven by handle; besides its own methods, it also receives showProgress, hideProgress,
     * showError and onInvalidLink.
     */
    public interface LinkView extends UriHandler.UriHandlerCallback {
        void onRemoveInvite(String domain, Group2 group2, String token);

        /**
         * token and groupMember are null when confirmation is reached through routeJoin, where no
         * member was resolved.
         */
        void showJoinConfirm(String domain, String token, GroupMember groupMember);

        void showSignInRequired();
    }

    public GroupJoinLinkHandler(Uri uri, LinkView linkView) {
        super(uri);
        this.view = linkView;
    }

    /**
     * Looks up the member by token alone, with a null domain, and passes the result to
     * LinkResolver, which continues the chain and reports the outcome on inviteCallback. With a
     * null inviteCallback, the lookup and some follow-up calls still run, but nothing is reported.
     */
    public static void handleInviteToken(String token, InviteCallback inviteCallback) {
        GroupInteractor bizGroupInteractor = new BizGroupInteractorImpl();
        if (inviteCallback != null) {
            inviteCallback.showProgress();
        }
        bizGroupInteractor.retrieveGroupMember(null, token, new LinkResolver(inviteCallback, token));
    }

    /**
     * Starts from the app's base URL. With universal true, the path gains a /universal prefix and
     * the query a universal=true parameter: token T gives the base URL followed by
     * /universal/groupjoin?action=invite&token=T&universal=true.
     */
    public static String buildInviteUrl(String token, boolean universal) {
        return String.format(Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=invite&token=%s&universal=true"
                        : "%s/groupjoin?action=invite&token=%s",
                AppContext.getInstance().getBaseUrl(), token);
    }

    /**
     * Same shape as buildInviteUrl with action qr_invite, which isQrInviteLink recognises.
     */
    public static String buildQrInviteUrl(String token, boolean universal) {
        return String.format(Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true"
                        : "%s/groupjoin?action=qr_invite&token=%s",
                AppContext.getInstance().getBaseUrl(), token);
    }

    /**
     * Same shape with action rm_invite; handle treats such links as removal requests when no
     * member is found.
     */
    public static String buildRemoveInviteUrl(String token, boolean universal) {
        return String.format(Locale.getDefault(),
                universal ? "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true"
                        : "%s/groupjoin?action=rm_invite&token=%s",
                AppContext.getInstance().getBaseUrl(), token);
    }

    /**
     * Delegates to the client's registered URL handler; if none is registered, the link is
     * ignored.
     */
    public static void openInviteLink(Activity activity, Uri uri) {
        MEPClient.UrlHandler urlHandler = MEPClient.getUrlHandler();
        if (urlHandler != null) {
            urlHandler.handleUrl(activity, uri);
        }
    }

    /**
     * Accepts /groupjoin with or without a /universal prefix. The prefix test is case-sensitive
     * but the final match is not. /universal/GroupJoin passes, because the 10-character prefix is
     * cut to leave /GroupJoin. /Universal/groupjoin stays whole and fails.
     */
    public static boolean isGroupJoinLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("/universal")) {
            path = path.substring(10);
        }
        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }
        return true;
    }

    public static boolean isQrInviteLink(Uri uri) {
        return "qr_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isRemoveInviteLink(Uri uri) {
        return "rm_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    /**
     * Needs both a recognised action, compared case-insensitively, and a non-empty token.
     * canHandle relies on this, so a link with an action but no token is not handled.
     */
    public static boolean isInviteLink(Uri uri) {
        String queryParameter = uri.getQueryParameter("action");
        if (!"qr_invite".equalsIgnoreCase(queryParameter) && !"invite".equalsIgnoreCase(queryParameter) && !"rm_invite".equalsIgnoreCase(queryParameter)) {
            return false;
        }
        return !TextUtils.isEmpty(uri.getQueryParameter("token"));
    }

    public static void showErrorDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        DialogUtils.showAlertDialog(context, R.string.invite_error_title, R.string.invite_error_message, R.string.ok, onClickListener, 0, null, false);
    }

    /**
     * Uses the generic join message in multi-account mode or when the current group has no org
     * domain; otherwise it uses the message naming that domain.
     */
    public static void showJoinDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        String orgDomain = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getOrgDomain();
        String string = (AccountHelper.isMultiAccount() || TextUtils.isEmpty(orgDomain)) ? context.getResources().getString(R.string.join_message) : context.getResources().getString(R.string.join_message_with_org, orgDomain);
        DialogUtils.showConfirmDialog(context, context.getResources().getString(R.string.join_title), string, R.string.ok, onClickListener, 0, null);
    }

    @Override
    public void handle(Group2 group2) {
        // Progress is shown before the asynchronous group lookup by URI host, and
        // MemberLookupCallback hides it on every outcome. The host is also reused as the domain
        // for the member lookup.
        String queryParameter = this.uri.getQueryParameter("token");
        this.view.showProgress();
        String host = this.uri.getHost();
        MepCoreManager.getInstance().getSessionManager().getGroupByDomain(host, new MemberLookupCallback(this, host, queryParameter));
    }

    @Override
    public boolean canHandle() {
        return isInviteLink(this.uri);
    }

    /**
     * Second step of handleInviteToken: receives the member behind the token and picks a route
     * based on the signed-in user. Internal users go straight to a direct conversation lookup that
     * can create one. Everyone else first needs a user relation, taken from the connection cache
     * or fetched by the token.
     */
    static class LinkResolver implements ResultCallback<GroupMember> {
        final InviteCallback callback;
        final String token;

        /**
         * Ends the relation path: the string delivered by the relation update is passed to
         * onChatReady as the chat id.
         */
        class ConversationNameCallback implements ResultCallback<String> {
            final InviteCallback callback;
            final LinkResolver resolver;

            ConversationNameCallback(LinkResolver linkResolver, InviteCallback inviteCallback) {
                this.resolver = linkResolver;
                this.callback = inviteCallback;
            }

            @Override
            public void onSuccess(String str) {
                InviteCallback inviteCallback = this.callback;
                if (inviteCallback != null) {
                    inviteCallback.hideProgress();
                    this.callback.onChatReady(str);
                }
            }

            @Override
            public void onError2(int i, String str) {
                InviteCallback inviteCallback = this.callback;
                if (inviteCallback != null) {
                    inviteCallback.hideProgress();
                    this.callback.onFailed(i == 3000 ? 200 : 100);
                }
            }
        }

        /**
         * Ends the internal-user path: the board id of the started conversation becomes the chat
         * id.
         */
        class GroupRelationCallback implements ResultCallback<UserBinder> {
            final InviteCallback callback;
            final LinkResolver resolver;

            GroupRelationCallback(LinkResolver linkResolver, InviteCallback inviteCallback) {
                this.resolver = linkResolver;
                this.callback = inviteCallback;
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                InviteCallback inviteCallback = this.callback;
                if (inviteCallback != null) {
                    inviteCallback.hideProgress();
                    this.callback.onChatReady(userBinder.getBoardId());
                }
            }

            @Override
            public void onError2(int i, String str) {
                InviteCallback inviteCallback = this.callback;
                if (inviteCallback != null) {
                    inviteCallback.hideProgress();
                    this.callback.onFailed(i == 3000 ? 200 : 100);
                }
            }
        }

        LinkResolver(InviteCallback inviteCallback, String token) {
            this.callback = inviteCallback;
            this.token = token;
        }

        @Override
        public void onSuccess(GroupMember groupMember) {
            // currentUser is used only on the internal-user path, where its id joins the member's
            // id in a new conversation.
            CurrentUser currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (groupMember == null) {
                InviteCallback inviteCallback = this.callback;
                if (inviteCallback != null) {
                    inviteCallback.hideProgress();
                    this.callback.onFailed(100);
                }
            } else if (groupMember.isMyself2()) {
                InviteCallback inviteCallback2 = this.callback;
                if (inviteCallback2 != null) {
                    inviteCallback2.hideProgress();
                    this.callback.onSelf();
                }
            } else if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
                findDirectConversation(groupMember, currentUser);
            } else {
                findOrFetchConversation(groupMember);
            }
        }

        /**
         * Queries for an existing conversation with the member, passing argument 1. A found board
         * id finishes the flow; a null result or any error falls back to creating a conversation
         * through the runnable. With a null callback, a null result stops here, but an error still
         * creates the conversation.
         */
        private void findDirectConversation(final GroupMember groupMember, final User user) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    createConversation(groupMember, user, callback);
                }
            };
            MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(groupMember.getUserId(), 1, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    InviteCallback inviteCallback2 = callback;
                    if (inviteCallback2 != null) {
                        if (userBinder != null) {
                            inviteCallback2.hideProgress();
                            callback.onChatReady(userBinder.getBoardId());
                            return;
                        }
                        runnable.run();
                    }
                }

                @Override
                public void onError2(int i, String str) {
                    runnable.run();
                }
            });
        }

        /**
         * Prefers the relation already held by the connection manager. Only when it has none is
         * the relation fetched by the invite token, using the key of the returned entry. Both
         * routes continue in ensureRelation.
         */
        private void findOrFetchConversation(final GroupMember groupMember) {
            final UserRelation findRelation = MepCoreManager.getInstance().getConnectionManager().findUser(groupMember.getUserId());
            if (findRelation != null) {
                ensureRelation(findRelation);
                return;
            }
            EntityInteractor entityInteractor = new UserRelationInteractorImpl();
            // sendRequest hands the interactor the SDK client before any other call on it, the
            // same order joinConversation uses.
            entityInteractor.sendRequest(ServiceLocator.getSdkClient(), null);
            entityInteractor.fetchEntryById(this.token, new ResultCallback<Map.Entry<UserRelation, String>>() {
                @Override
                public void onSuccess(Map.Entry<UserRelation, String> entry) {
                    LinkResolver.this.ensureRelation(entry.getKey());
                }

                @Override
                public void onError2(int i, String str) {
                    InviteCallback inviteCallback = LinkResolver.this.callback;
                    if (inviteCallback != null) {
                        inviteCallback.hideProgress();
                        LinkResolver.this.callback.onFailed(i == 3000 ? 200 : 100);
                    }
                }
            });
        }

        /**
         * The new conversation's user ids are the invited member's id followed by the current
         * user's id; the outcome goes to GroupRelationCallback.
         */
        private void createConversation(GroupMember groupMember, User user, InviteCallback inviteCallback) {
            ChatSearchRequest chatSearchRequest = new ChatSearchRequest();
            chatSearchRequest.setUserIds(Arrays.asList(new String[]{groupMember.getUserId(), user.getUserId()}));
            new UserBindersInteractorImpl().startConversation(chatSearchRequest, false, new GroupRelationCallback(this, inviteCallback));
        }

        @Override
        public void onError2(int i, String str) {
            InviteCallback inviteCallback = this.callback;
            if (inviteCallback != null) {
                inviteCallback.hideProgress();
                this.callback.onFailed(i == 3000 ? 200 : 100);
            }
        }

        /**
         * Queries for an existing conversation with the related user, passing argument 7. A found
         * board id finishes the flow; a null result or a logged error falls back to
         * joinConversation. Unlike findDirectConversation, a null result still runs the fallback
         * even when the callback is null.
         */
        private void ensureRelation(final UserRelation userRelation) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    joinConversation(userRelation, callback);
                }
            };
            MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(userRelation.getUserId(), 7, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (userBinder != null) {
                        InviteCallback inviteCallback = callback;
                        if (inviteCallback != null) {
                            inviteCallback.hideProgress();
                            callback.onChatReady(userBinder.getBoardId());
                        }
                        return;
                    }
                    runnable.run();
                }

                @Override
                public void onError2(int i, String str) {
                    Log.e(GroupJoinLinkHandler.TAG, "queryMyRelationConversations: errorCode={}, message={}", Integer.valueOf(i), str);
                    runnable.run();
                }
            });
        }

        /**
         * Sends the relation update carrying the app's invitation message, after giving the
         * interactor the SDK client. ConversationNameCallback turns the returned string into
         * onChatReady.
         */
        private void joinConversation(final UserRelation userRelation, final InviteCallback inviteCallback) {
            EntityInteractor entityInteractor = new UserRelationInteractorImpl();
            entityInteractor.sendRequest(ServiceLocator.getSdkClient(), null);
            entityInteractor.updateFlag(userRelation, AppUtils.getInvitationMessage(), false, new ConversationNameCallback(this, inviteCallback));
        }
    }

    /**
     * Second step of handle: on success it looks up the member behind the token within the URI
     * host's domain. A failed group lookup hides progress and shows the generic error. It keeps
     * the handler, domain and token so JoinCheckCallback can reach the view and the URI.
     */
    static class MemberLookupCallback implements ResultCallback<Group2> {
        final GroupJoinLinkHandler handler;
        final String domain;
        final String token;

        MemberLookupCallback(GroupJoinLinkHandler groupJoinLinkHandler, String domain, String token) {
            this.handler = groupJoinLinkHandler;
            this.domain = domain;
            this.token = token;
        }

        @Override
        public void onSuccess(Group2 group2) {
            new BizGroupInteractorImpl().retrieveGroupMember(this.domain, this.token, new JoinCheckCallback(this, group2));
        }

        @Override
        public void onError2(int i, String str) {
            this.handler.view.hideProgress();
            this.handler.view.showError();
        }

        /**
         * Final step of handle, which chooses the view outcome. A resolved member leads to a join
         * confirmation carrying the token and member, unless the member marks the link as
         * unsupported, which gives onInvalidLink. No member gives onRemoveInvite for rm_invite
         * links and routeJoin otherwise. A lookup error gives onInvalidLink for rm_invite links
         * and routeJoin otherwise.
         */
        static class JoinCheckCallback implements ResultCallback<GroupMember> {
            final MemberLookupCallback lookup;
            final Group2 group;

            JoinCheckCallback(MemberLookupCallback memberLookupCallback, Group2 group2) {
                this.lookup = memberLookupCallback;
                this.group = group2;
            }

            /**
             * The first matching check wins. Sign-in is required when multi-account mode already
             * has an account for the URI host, when single-account mode has an internal user, or
             * when the group disallows client self sign-up. Only if none applies is the
             * confirmation shown, with null token and member. For example, a multi-account user
             * with no account for the host, in a group allowing self sign-up, reaches the
             * confirmation.
             */
            private void routeJoin() {
                boolean selfSignupDisabled = !this.group.isClientSelfSignupEnabled();
                if (AccountHelper.isMultiAccount() && AccountManager.getInstance().findAccountByDomainOrAlias(this.lookup.handler.uri.getHost()) != null) {
                    this.lookup.handler.view.showSignInRequired();
                } else if (!AccountHelper.isMultiAccount() && AppContext.isInternalUser()) {
                    this.lookup.handler.view.showSignInRequired();
                } else if (selfSignupDisabled) {
                    this.lookup.handler.view.showSignInRequired();
                } else {
                    MemberLookupCallback memberLookupCallback = this.lookup;
                    memberLookupCallback.handler.view.showJoinConfirm(memberLookupCallback.domain, null, null);
                }
            }

            @Override
            public void onSuccess(GroupMember groupMember) {
                LinkView linkView = this.lookup.handler.view;
                // Progress is hidden before branching, so every outcome below leaves it hidden.
                linkView.hideProgress();
                if (groupMember == null) {
                    if (GroupJoinLinkHandler.isRemoveInviteLink(this.lookup.handler.uri)) {
                        MemberLookupCallback memberLookupCallback = this.lookup;
                        linkView.onRemoveInvite(memberLookupCallback.domain, this.group, memberLookupCallback.token);
                        return;
                    }
                    routeJoin();
                } else if (groupMember.isLinkUnsupported()) {
                    Log.d(GroupJoinLinkHandler.TAG, "handleLink failed, client link/QR code is NOT supported!");
                    linkView.onInvalidLink();
                } else {
                    MemberLookupCallback memberLookupCallback2 = this.lookup;
                    linkView.showJoinConfirm(memberLookupCallback2.domain, memberLookupCallback2.token, groupMember);
                }
            }

            @Override
            public void onError2(int i, String str) {
                Log.i(GroupJoinLinkHandler.TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", Integer.valueOf(i), str);
                if (GroupJoinLinkHandler.isRemoveInviteLink(this.lookup.handler.uri)) {
                    this.lookup.handler.view.hideProgress();
                    this.lookup.handler.view.onInvalidLink();
                    return;
                }
                this.lookup.handler.view.hideProgress();
                routeJoin();
            }
        }
    }
}
