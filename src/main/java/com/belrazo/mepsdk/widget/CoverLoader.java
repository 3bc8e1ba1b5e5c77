/*
 * Fills MXCoverView widgets with cover images for users, teams, binders, boards, plain colours and
 * text, working out from each model's state which kind of cover to build. Public static entry
 * points choose a case, such as one avatar, a group of up to four faces with an optional count
 * tile, a binder or folder icon, or a file or resource image. They hand that case to a CoverTask
 * subclass whose load() sets the view. Each task stamps the view's tag with its own key in its
 * constructor. When a picture is missing locally, load() marks that key pending, asks the model or
 * an interactor to fetch it with the task as callback, and shows a placeholder unless the fetch
 * already finished during the call. A callback reloads only while the view still carries the
 * task's tag, so a view reused for another item ignores late results.
 */
package com.belrazo.mepsdk.widget;

import app.interactor.BrandingInteractorImpl;
import app.interactor.EntityProvider;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserListInteractor;
import app.interactor.UserTeamsInteractor;

import app.media2.BinderUtil;
import app.media2.FeedPresenter;
import app.media2.MepChannelUtil;

import app.model2.BinderEntity;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.CurrentUser;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.Workflow;

import app.binder2.MepCoreManager;
import app.binder2.RelationManager;

import app.res.R;

import app.settings.AppSettings;


import app.interactor.AppContext;
import com.google.android.material.color.MaterialColors;
import app.util.CharUtil;
import collection.CompactSet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holder of static loaders and task classes; the only state outside a task is the log tag, the
 * comparator and the team-type constant, while pending-download keys live inside each task
 * instance.
 */
public final class CoverLoader {

    /**
     * Log tag used by the error callbacks of CoverTask and OrgCover.
     */
    private static final String tag = "l";

    /**
     * Orders collaborators by ascending creation time, so the earliest members come first when a
     * binder or board cover picks its faces.
     */
    private static final Comparator<BoardCollaborator> timeComparator = (source, target) -> {
        return compareByTime(source, target);
    };

    /**
     * Keeps Users as they are and wraps each Team in a ContactWrapper so it is drawn as a team
     * cover; entities of any other type are dropped before the list goes to setCoverList with
     * extend set to false.
     */
    public static void setCoverItems(MXCoverView coverView, List<? extends Entity> items, int maxRow) {
        int resultSize = items.size();
        final List<User> result = new ArrayList<>(resultSize);
        for (Entity item : items) {
            if (item instanceof User) {
                result.add((User) item);
            }else if(item instanceof Team){
                result.add(new ContactWrapper((Team) item));
            }
        }
        setCoverList(coverView,result,false, maxRow);
    }

    /**
     * When the list is longer than maxRow, shows the first maxRow - 1 items and lets GroupCover
     * add a count tile; e.g. 7 users with maxRow 4 give three faces plus "+4". Otherwise every
     * item is passed and no tile appears. maxRow must be at least 1 whenever the list exceeds it,
     * since subList needs a non-negative end.
     */
    public static void setCoverList(MXCoverView coverView, List<? extends User> items, boolean extend, int maxRow) {
        int size = items.size();
        GroupCover task;
        if (size > maxRow) {
            List<? extends User> subList = items.subList(0, maxRow - 1);
            task = GroupCover.createGrouped(coverView, subList, size, true, 99, extend);
        } else {
            task = GroupCover.createGrouped(coverView, items, size, false, 99, true);
        }
        task.load();
    }

    /**
     * Tries cases in a fixed order and stops at the first match: meet binders return before any
     * task is made, so the view keeps its cover and tag; a binder with its own cover loads it;
     * local or multi-party meet binders show one peer, or the current user when none resolves;
     * boards of the current user show the meet peer; everything else becomes a group of up to
     * three members. plusMode decides whether that group gets a count tile.
     */
    public static void loadBinderCover(MXCoverView coverView, UserBinder binder, boolean plusMode) {
        if (binder.isMeet()) {
            return;
        }
        if (binder.hasCover()) {
            new BinderCover(binder, coverView, null).load();
            return;
        }
        if (binder.isLocal() || BinderUtil.isMultiPartyMeet(binder)) {
            User contact = BinderUtil.resolveMeetPeerContact(binder);
            if (contact == null) {
                contact = MyProfileInteractorImpl.getInstance().getCurrentUser();
            }
            SingleCover singleCover = new SingleCover(contact, coverView, null);
            singleCover.load();
            return;
        }
        if (RelationManager.isCurrentUserBoard(binder)) {
            User people = BinderUtil.resolveMeetPeer(binder);
            if (people != null) {
                // A non-zero roleIcon result goes to the SingleCover constructor that takes an
                // int; zero uses the form with no status source.
                int icon = roleIcon(binder.getSocialType());
                if (icon != 0) {
                    new SingleCover(people, coverView, icon).load();
                } else {
                    new SingleCover(people, coverView, null).load();
                }
                return;
            }
        }
        // The returned list is sorted in place by creation time before faces are picked, and its
        // full size is the total, so the tile counts everyone not drawn. For example 14 members
        // with plusMode give three faces and, as 14 - 3 = 11 exceeds 9, a "9+" tile; 12 members
        // give "+9".
        List<BoardCollaborator> users = binder.getRecordingSettings().getUsers(true);
        Collections.sort(users, timeComparator);
        List<User> items = pickThreeItems(users);
        GroupCover task = GroupCover.createGrouped(coverView, items, users.size(), plusMode, 9, false);
        task.load();
    }

    /**
     * A null binder gets the default binder drawable set directly, without a task or a new view
     * tag.
     */
    public static void loadBinderIcon(MXCoverView coverView, UserBinder binder) {
        if (binder != null) {
            new BinderIconCover(coverView, binder).load();
        }else{
            coverView.setBinderCover(new MXCoverView.BinderCoverData(null, R.drawable.binderCover));
        }
    }

    /**
     * Uses at most the first three values, each passed to setResource; one value fills the whole
     * view, two or three go to setCovers with style 0. An empty array leaves the view unchanged.
     */
    public static void setCoverColors(MXCoverView coverView, int[] colors) {
        if (colors.length == 0) {
            return;
        }
        final int maxRow = 3;
        int size = colors.length;
        int resultSize = Math.min(maxRow, size);
        List<MXCoverView.Cover> items = new ArrayList<>(resultSize);
        for (int i = 0; i < resultSize; i++) {
            MXCoverView.CoverBuilder picker = new MXCoverView.CoverBuilder();
            picker.setResource(colors[i]);
            items.add(picker.build());
        }
        if (items.size() == 1) {
            coverView.setCover(items.get(0), 0, 0, false);
        } else {
            coverView.setCovers(items, 0);
        }
    }

    public static void setCoverUri(MXCoverView coverView, Uri uri) {
        setCoverUriWithBadge(coverView, uri, null);
    }

    /**
     * A null uri falls back to the default avatar resource, and a non-null statusId is passed as
     * the builder's placeholder. No task or tag is involved, so the cover is set within this call.
     */
    public static void setCoverUriWithBadge(MXCoverView coverView, Uri uri, Integer statusId) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        if (uri == null) {
            builder.setResource(R.drawable.defaultAvatar);
        } else {
            builder.setUri(uri);
        }
        if (statusId != null) {
            builder.setPlaceholder(statusId);
        }
        coverView.setCover(builder.build(), 0, 0, false);
    }

    /**
     * circleStrokeEnabled becomes CurrentUserCover's circular flag, which ResourceTask passes as
     * the last setCover argument.
     */
    public static void loadCurrentUserCover(MXCoverView coverView, boolean circleStrokeEnabled) {
        CurrentUserCover task = new CurrentUserCover(coverView, circleStrokeEnabled);
        task.load();
    }

    /**
     * Unlike loadBinderIcon, enables BinderIconCover's styling, which adds the workflow border and
     * the progress or status badge.
     */
    public static void loadBinderPreview(MXCoverView coverView, UserBinder binder) {
        BinderIconCover binderIconCover = new BinderIconCover(coverView, binder,true);
        binderIconCover.load();
    }

    /**
     * The background is chosen from the text's last character by letterIcon. Setting the text as
     * the view tag also stops callbacks of earlier tasks on this view from reloading it, because
     * their keys no longer match.
     */
    public static void setCoverText(MXCoverView view, String text) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        var textColor = letterIcon(text);
        builder.setResource(textColor);
        view.setTag(text);
        view.setCover(builder.build(), 0, 0, false);
    }

    /**
     * Uses the collaborator's Team from getPermissions: a team of type TeamTypeCustom gets a
     * FileCover, while any other team, or none, gets a letter background picked from the display
     * name.
     */
    public static void loadUserCover(MXCoverView coverView, BoardCollaborator item) {
        Team user = item.getPermissions();
        if (user != null && user.getTeamType() == TeamTypeCustom) {
            loadFileCover(coverView, user);
        } else {
            setCoverText(coverView, item.getDisplayName());
        }
    }

    /**
     * Same choice as loadUserCover for a Team given directly, with the letter background taken
     * from its name; item must be non-null.
     */
    public static void loadContactCover(MXCoverView coverView, Team item) {
        if (item.getTeamType() == TeamTypeCustom) {
            loadFileCover(coverView, item);
        } else {
            setCoverText(coverView, item.getName());
        }
    }

    /**
     * A null item or a missing resource uri shows the resource placeholder drawable; otherwise the
     * uri is loaded with that same drawable set as its placeholder.
     */
    public static void loadResourceCover(MXCoverView coverView, User item) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        Uri uri = item == null ? null : FeedPresenter.getResourceUri(item);
        if (uri == null) {
            builder.setResource(R.drawable.resourcePlaceholder);
        } else {
            builder.setUri(uri).setPlaceholder(R.drawable.resourcePlaceholder);
        }
        coverView.setCover(builder.build(), 0, 0, false);
    }

    /**
     * Team type compared against getTeamType() to decide whether a team is drawn from its own
     * picture rather than a letter background.
     */
    private static final int TeamTypeCustom = 20;

    /**
     * Collects the first three entries that are not the current user, in list order, and appends
     * the current user only when fewer than three others exist. E.g. [me, A, B] gives [A, B, me],
     * while [me, A, B, C, D] gives [A, B, C]. If the current user appears twice, the later entry
     * seen before the loop stops is kept.
     */
    private static List<User> pickThreeItems(List<? extends User> items) {
        List<User> result = new ArrayList<>(3);
        User current = null;
        for (User item : items) {
            if (item.isMyself2()) {
                current = item;
                continue;
            }
            result.add(item);
            if (result.size() == 3) {
                break;
            }
        }
        if (result.size() < 3 && current != null) {
            result.add(current);
        }
        return result;
    }

    /**
     * Same selection as pickThreeItems with a limit of four; the initial capacity of 3 is only a
     * sizing hint, and the list still grows to four.
     */
    private static List<User> pickFourItems(List<? extends User> items) {
        List<User> result = new ArrayList<>(3);
        User current = null;
        for (User item : items) {
            if (item.isMyself2()) {
                current = item;
                continue;
            }
            result.add(item);
            if (result.size() == 4) {
                break;
            }
        }
        if (result.size() < 4 && current != null) {
            result.add(current);
        }
        return result;
    }

    /**
     * Chooses which picture size SingleCover uses: 4 selects the 4x picture, 2 the 2x picture and
     * any other value the base picture. A null hint gives 4. When the profile matches the current
     * user on both object id and id, the hint is used as is. For other users a hint of 4 becomes 1
     * and any other hint becomes 2. So loadItemCoverDefault, which passes 4, gives the current
     * user the 4x picture and everyone else the base one.
     */
    private static int resolveCoverType(User profile, Integer coverTypeHint) {
        if (coverTypeHint == null) {
            return 4;
        }
        // The current user must be non-null whenever a hint is given, since its ids are read
        // directly.
        Entity current = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (Objects.equals(current.getObjectId(), profile.getUserId()) && Objects.equals(current.getId(), profile.getId())) {
            return coverTypeHint;
        }
        if (coverTypeHint == 4) {
            return 1;
        }
        return 2;
    }

    /**
     * Border colour for BinderIconCover by workflow status: 20 has its own colour pair, while -1,
     * 30 and every other status share the dark-theme colour and differ only in their light-theme
     * value.
     */
    private static int coverColor(int type, boolean dark) {
        return switch (type) {
            case -1 -> {
                if (dark) {
                    yield Color.parseColor("#52787880");
                } else {
                    yield Color.parseColor("#1F767680"); // 12%
                }
            }
            case 20 -> {
                if (dark) {
                    yield Color.parseColor("#2EB881");
                } else {
                    yield Color.parseColor("#2F7959");
                }
            }
            case 30 -> {
                if (dark) {
                    yield Color.parseColor("#52787880");
                } else {
                    yield Color.parseColor("#1F767680"); // 12%
                }
            }
            default -> {
                if (dark) {
                    yield Color.parseColor("#52787880");
                } else {
                    yield Color.parseColor("#29787880"); // 16%
                }
            }
        };
    }

    /**
     * Badge drawable for a workflow status: 20 uses the highlighted badge and every other status
     * the plain one, each with a dark-theme variant.
     */
    private static int coverPlaceholder(int type, boolean dark) {
        return switch (type) {
            case 20 -> {
                if (dark) {
                    yield R.drawable.workflowBadgeHighlightDark;
                } else {
                    yield R.drawable.workflowBadgeHighlight;
                }
            }
            default -> dark ? R.drawable.workflowBadgeDark : R.drawable.workflowBadge;
        };
    }

    /**
     * Snapshots the view's current drawing into an ARGB_8888 bitmap wrapped as a drawable. Width
     * and height are clamped to at least 1 because Bitmap.createBitmap rejects zero sizes, which a
     * view has before layout; such a view yields a 1x1 bitmap.
     */
    public static Drawable createViewDrawable(View view) {
        final Context context = AppContext.getAppContext();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Maps a social status to the icon id passed with a single or resource cover: -1, 300 and 400
     * share the inactive icon, 100 gets the chat icon and 200 the meet icon. Any other value gives
     * 0, the same value callers use when they have no status source.
     */
    private static int statusIcon(int socialStatus) {
        switch (socialStatus) {
            case -1 -> {
                return R.drawable.inactiveIcon;
            }
            case 100 -> {
                return R.drawable.chatIcon;
            }
            case 300, 400 -> {
                return R.drawable.inactiveIcon;
            }
            case 200 -> {
                return R.drawable.meetIcon;
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Maps a social type to a role drawable for 10, 20 and 30; any other value gives 0, which
     * callers check to mean no role icon.
     */
    private static int roleIcon(int role) {
        return switch (role) {
            case 10 -> R.drawable.roleAdmin;
            case 20 -> R.drawable.roleViewer;
            case 30 -> R.drawable.roleGuest;
            default -> 0;
        };
    }

    /**
     * Picks one of ten letter backgrounds from the last character's code modulo 10. A null or
     * empty name uses character 0 and so background 0. For example "Ann" ends in 'n' (110) and
     * gets background 0, and "Bob" ends in 'b' (98) and gets background 8, so the same name always
     * gets the same background.
     */
    private static int letterIcon(String name) {
        char val = 0;
        if (!TextUtils.isEmpty(name)) {
            val = name.charAt(name.length() - 1);
        }
        final long idx = val % 10;
        int textColor;
        if (idx == 0){
            textColor = R.drawable.letterBackground0;
        }else if(idx == 1){
            textColor = R.drawable.letterBackground1;
        }else if(idx == 2){
            textColor = R.drawable.letterBackground2;
        }else if(idx == 3){
            textColor = R.drawable.letterBackground3;
        }else if(idx == 4){
            textColor = R.drawable.letterBackground4;
        }else if(idx == 5){
            textColor = R.drawable.letterBackground5;
        }else if(idx == 6){
            textColor = R.drawable.letterBackground6;
        }else if(idx == 7){
            textColor = R.drawable.letterBackground7;
        }else if(idx == 8){
            textColor = R.drawable.letterBackground8;
        }else{
            textColor = R.drawable.letterBackground9;
        }
        return textColor;
    }

    /**
     * Long.compare orders the two creation times without the overflow that subtracting longs and
     * narrowing to int could cause.
     */
    private static int compareByTime(BoardCollaborator source, BoardCollaborator target) {
        final long left = source.getCreatedTime2();
        final long right = target.getCreatedTime2();
        return Long.compare(left, right);
    }

    /**
     * When personal is true the same user is also the status source, so its social status adds a
     * status icon; otherwise the icon id stays 0.
     */
    public static void loadItemCover(MXCoverView view, User group, boolean personal) {
        SingleCover cover = new SingleCover(group, view, personal ? group : null);
        cover.load();
    }

    /**
     * With the view first, this call resolves to the Integer constructor, so 4 is the size hint
     * read by resolveCoverType rather than a padding value.
     */
    public static void loadItemCoverDefault(MXCoverView view, User item) {
        SingleCover task = new SingleCover(view, item, 4);
        task.load();
    }

    /**
     * Uses FileCover's key-only constructor, so the text is both the download key and the view
     * tag, and the first load always requests a download.
     */
    public static void loadTextCover(MXCoverView view, String text) {
        FileCover task = new FileCover(text, view);
        task.load();
    }

    public static void loadFileCover(MXCoverView coverView, Team item) {
        FileCover task = new FileCover(item, coverView);
        task.load();
    }

    /**
     * Shows at most the first three users with style 0 and no count tile, whatever the list
     * length.
     */
    public static void loadTopThreeCovers(MXCoverView view, List<User> security) {
        int size = security.size();
        List<User> items = size > 3 ? security.subList(0, 3) : security;
        GroupCover task = GroupCover.createStyled(view, items, 0);
        task.load();
    }

    /**
     * Cases are tried in order and the first match wins: a type-100 board with workflows gets the
     * folder icon, and a board with its own cover loads it. Local or multi-party chats show one
     * peer or the current user. Inboxes show the user's own cover or the first active member with
     * the inbox icon. Boards related to the current user show the channel peer. Otherwise up to
     * four of the earliest members are drawn with the role value as the group style.
     */
    public static void loadFolderCover(MXCoverView view, Board board) {
        if (board.isTypeOneHundred() && !board.getWorkflows().isEmpty()) {
            new FolderIconCover(view, board).load();
            return;
        }
        if (board.hasCover()) {
            new FolderCover(board, view, null).load();
            return;
        }
        if (board.isLocal() || BinderUtil.isMultiPartyChat(board)) {
            User contact = BinderUtil.resolvePeerContact(board);
            if (contact == null) {
                contact = MyProfileInteractorImpl.getInstance().getCurrentUser();
            }
            new SingleCover(contact, view, null).load();
            return;
        }
        // An absent or non-internal current user sees their own cover; an internal user sees the
        // first active member, and if none exists the checks below continue.
        if (board.isInbox()) {
            User current = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (current == null || !current.isInternalUser()) {
                new CurrentUserCover(view, false).load();
                return;
            }
            BoardCollaborator user = BinderUtil.findFirstActiveMember(board);
            if (user != null) {
                new SingleCover(user, view, R.drawable.inboxIcon).load();
                return;
            }
        }
        // Computed before the peer check because both the single-peer branch and the group
        // fallback use it, the latter as the GroupCover style.
        int icon = roleIcon(board.getSocialType());
        if (RelationManager.isCurrentUserRelated(board)) {
            User people = BinderUtil.resolveChannelPeer(board);
            if (people != null) {
                if (icon != 0) {
                    new SingleCover(people, view, icon).load();
                } else {
                    new SingleCover(people, view, null).load();
                }
                return;
            }
        }
        // pickFourItems keeps the four earliest members other than the current user, adding the
        // current user only to fill a gap.
        List<BoardCollaborator> users = board.getUsers(true);
        Collections.sort(users, timeComparator);
        List<User> result = pickFourItems(users);
        GroupCover task = GroupCover.createStyled(view, result, icon);
        task.load();
    }

    /**
     * Same as loadBinderCoverWithOwner with no owner, so no cover gets an owner-based status icon.
     */
    public static void loadBinderCoverSimple(MXCoverView coverView, UserBinder binder) {
        loadBinderCoverWithOwner(coverView, binder, null);
    }

    /**
     * Like loadBinderCover but with more cases and a four-face group. Binders of board type 100 or
     * 200 that carry a workflow get the icon cover, and ACD binders get OrgCover. When an owner is
     * given, it is the status source for the org, binder, contact and peer covers. Meet binders
     * still leave the view untouched.
     */
    public static void loadBinderCoverWithOwner(MXCoverView coverView, UserBinder binder, User owner) {
        if (binder.isMeet()) {
            return;
        }
        // A type 100 or 200 binder without a workflow falls through to the later checks.
        if (binder.isBoardType100() || binder.isBoardType200()) {
            if (binder.getWorkflow() != null) {
                new BinderIconCover(coverView, binder).load();
                return;
            }
        }
        if (binder.isAcd()) {
            new OrgCover(binder, coverView, owner).load();
            return;
        }
        if (binder.hasCover()) {
            new BinderCover(binder, coverView, owner).load();
            return;
        }
        if (binder.isLocal() || BinderUtil.isMultiPartyMeet(binder)) {
            User contact = BinderUtil.resolveMeetPeerContact(binder);
            if (contact == null) {
                contact = MyProfileInteractorImpl.getInstance().getCurrentUser();
            }
            SingleCover task = new SingleCover(contact, coverView, owner);
            task.load();
            return;
        }
        if (binder.isInbox()) {
            User current = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (current == null || !current.isInternalUser()) {
                loadCurrentUserCover(coverView, false);
                return;
            }
            BoardCollaborator pp = BinderUtil.findActiveMemberOf(binder);
            if (pp != null) {
                new SingleCover(pp, coverView, R.drawable.inboxIcon).load();
                return;
            }
        }
        int icon = roleIcon(binder.getSocialType());
        if (RelationManager.isCurrentUserBoard(binder)) {
            User people = BinderUtil.resolveMeetPeer(binder);
            if (people != null) {
                // The int constructor is taken only with no owner and a non-zero role value;
                // otherwise the owner, possibly null, becomes the status source.
                if (owner == null && icon != 0) {
                    new SingleCover(people, coverView, icon).load();
                } else {
                    new SingleCover(people, coverView, owner).load();
                }
                return;
            }
        }
        List<BoardCollaborator> users = binder.getRecordingSettings().getUsers(true);
        Collections.sort(users, timeComparator);
        List<User> result = pickFourItems(users);
        GroupCover task = GroupCover.createStyled(coverView, result, icon);
        task.load();
    }

    /**
     * Owner collaborators are replaced by a ContactWrapper of their team, other Users stay, Teams
     * are wrapped and anything else is dropped. Only the first two go to GroupCover with the full
     * count as total, so 5 members show two faces and "+3", and more than 101 show "99+".
     */
    public static void loadMemberCovers(MXCoverView coverView, List<? extends Entity> members) {
        final List<User> result = new ArrayList<>(members.size());
        for (Entity member : members) {
            // Checked before the User test because a BoardCollaborator is itself a User and would
            // otherwise be added unwrapped.
            if (member instanceof BoardCollaborator) {
                BoardCollaborator recentChat = ((BoardCollaborator) member);
                if (recentChat.isOwner()) {
                    result.add(new ContactWrapper(recentChat.getPermissions()));
                    continue;
                }
            }
            if (member instanceof User) {
                result.add((User) member);
            }else if(member instanceof Team){
                result.add(new ContactWrapper((Team) member));
            }
        }
        int size = result.size();
        List<? extends User> items = size > 2 ? result.subList(0, 2) : result;
        GroupCover task = GroupCover.createGrouped(coverView, items, size, true, 99, false);
        task.load();
    }

    /**
     * Presents a Team as an owner BoardCollaborator so GroupCover draws it through
     * fillContactCover; it reports owner status, an empty user id and the wrapped team as its
     * permissions.
     */
    private static class ContactWrapper extends BoardCollaborator {

        private final Team source;

        ContactWrapper(Team source) {
            super(source.getObjectId(), source.getId());
            this.source = source;
        }

        @Override
        public boolean isOwner() {
            return true;
        }

        @Override
        public String getUserId() {
            // Returns an empty id; GroupCover keys owner entries by getId() instead.
            return "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ContactWrapper)) {
                return false;
            }
            // Two wrappers are equal only when the collaborator fields match and they wrap equal
            // teams; hashCode mixes the same two parts so it stays consistent with equals.
            if (!super.equals(o)) {
                return false;
            }
            ContactWrapper that = (ContactWrapper) o;
            return Objects.equals(source, that.source);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), source);
        }

        @Override
        public Team getPermissions() {
            return source;
        }
    }

    /**
     * Shows the current user's cover from the path the branding provider reports, falling back to
     * the current group's initials drawn over a snapshot of the view.
     */
    private static final class CurrentUserCover extends ResourceTask {

        /**
         * Provider read by localPath() and handed this task in prepare().
         */
        private EntityProvider resolver = new BrandingInteractorImpl();

        /**
         * enabled becomes the circular flag passed to setCover; the tag becomes the current user's
         * id, or null when getCurrentUser returns null.
         */
        CurrentUserCover(MXCoverView view, boolean enabled) {
            super(view, null);
            this.circular = enabled;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            final CurrentUser user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (user != null) {
                return user.getUserId();
            }
            return null;
        }

        @Override
        void prepare() {
            resolver.unsubscribe(this);
        }

        @Override
        String localPath() {
            return resolver.getSummary();
        }

        @Override
        MXCoverView.Cover placeholderCover() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            // Initials come from the current group's display name through combineInitials with no
            // second name.
            String text = CharUtil.getDisplayName(MepCoreManager.getInstance().getSessionManager().getCurrentGroup());
            text = app.media2.DisplayNames.combineInitials(text, null);
            builder.setText(text);
            // The background is the view's own drawing, captured before the new cover is set on
            // it.
            builder.setBackground(createViewDrawable(view));
            return builder.build();
        }
    }

    /**
     * Loads a binder's own cover file, keyed by board id; while no path is known it shows a file
     * cover built from the AppSettings domain value.
     */
    private static final class BinderCover extends ResourceTask {

        final UserBinder binder;

        /**
         * resource, when non-null, supplies the status icon through ResourceTask. The tag is set
         * after the binder field because coverTag reads it.
         */
        BinderCover(UserBinder binder, MXCoverView view, User resource) {
            super(view, resource);
            this.binder = binder;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return binder.getBoardId();
        }

        /**
         * Passes this task as the Entity.Callback, whose onSuccess reloads while the view still
         * carries this board id.
         */
        @Override
        void prepare() {
            this.binder.uploadCover(this);
        }

        @Override
        String localPath() {
            return binder.getCoverPath();
        }

        @Override
        MXCoverView.Cover placeholderCover() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            File local = new File(AppSettings.getInstance().getDomain());
            builder.setFile(local);
            return builder.build();
        }
    }

    /**
     * Draws a binder as the generic binder icon or its cover file and, when the styling flag is
     * set, decorates it with workflow progress or status.
     */
    private static final class BinderIconCover extends DefaultCover {

        private final UserBinder binder;
        private final Workflow role;
        private final boolean dark;

        BinderIconCover(MXCoverView view, UserBinder binder) {
            this(view, binder,false);
        }

        /**
         * The workflow is read once here, so a later change to the binder's workflow needs a new
         * task to show.
         */
        BinderIconCover(MXCoverView view, UserBinder binder, boolean darkMode) {
            super(view);
            this.binder = binder;
            this.role = binder.getWorkflow();
            this.dark = darkMode;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return binder.getBoardId();
        }

        @Override
        void prepare() {
            this.binder.uploadCover(this);
        }

        @Override
        String localPath() {
            return binder.getCoverPath();
        }

        @Override
        boolean hasRemoteCover() {
            return binder.hasCover();
        }

        /**
         * Styling runs only when the flag given at construction is true; the system dark mode
         * separately picks the colour variants. Without a workflow the status stays 10 with zero
         * steps; a workflow with zero total steps gets -1, otherwise its own status. Status 10
         * draws a progress badge of processed over total steps, -1 only the border, and any other
         * status a coverPlaceholder badge. E.g. status 10 with 3 of 5 steps shows progress 3 of 5.
         */
        @Override
        void applyStyle(MXCoverView.BinderCoverData target) {
            if (!this.dark) {
                return;
            }
            final Context context = AppContext.getAppContext();
            final boolean night = DialogUtils.isDarkMode(context);
            int status = 10;
            int addon = 0;
            int total = 0;
            if (role != null) {
                addon = role.getProcessedSteps();
                total = role.getTotalSteps();
                if (total != 0) {
                    status = role.getStatus();
                } else {
                    status = -1;
                }
            }
            // The 2dp border is drawn for every status, including -1.
            target.setBorder(coverColor(status, night), UiUtils.dpToPx(context, 2f));
            if (status == 10) {
                // The same fill colour is passed to setProgress and used for the badge background,
                // while the stroke uses a separate theme attribute.
                int stroke = MaterialColors.getColor(view, R.attr.coverBadgeFill);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(stroke);
                drawable.setCornerRadius(UiUtils.dpToPx(context, 4f));
                drawable.setStroke(UiUtils.dpToPx(context, 2f), MaterialColors.getColor(view, R.attr.coverBadgeStroke));
                target.setProgress(stroke, addon, total, drawable);
            } else if (status != -1) {
                target.setBadge(coverPlaceholder(status, night));
            }
        }
    }

    /**
     * Folder counterpart of BinderIconCover, keyed by the board's object id and without extra
     * styling.
     */
    private static final class FolderIconCover extends DefaultCover {
        private final Board folder;

        FolderIconCover(MXCoverView view, Board folder) {
            super(view);
            this.folder = folder;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return folder.getObjectId();
        }

        /**
         * Passes this task to setCoverPath, the board call used here to request the cover.
         */
        @Override
        void prepare() {
            this.folder.setCoverPath(this);
        }

        @Override
        String localPath() {
            return folder.getCoverPath();
        }

        @Override
        boolean hasRemoteCover() {
            return folder.hasCover();
        }
    }

    /**
     * Base for icon covers shown through setBinderCover; subclasses supply the key, local path,
     * remote-cover check and fetch trigger, and may restyle the result.
     */
    private abstract static class DefaultCover extends CoverTask {

        DefaultCover(MXCoverView view) {
            super(view);
        }

        abstract void prepare();

        abstract String localPath();

        abstract boolean hasRemoteCover();

        void applyStyle(MXCoverView.BinderCoverData target) {
            // Default implementation does nothing
        }

        /**
         * A local path wins and clears the pending mark. Without one, a fetch starts only when
         * hasRemoteCover() is true; otherwise, or while that fetch is outstanding, the default
         * binder drawable is shown. applyStyle runs on whichever data is finally set.
         */
        @Override
        void load() {
            final String tag = coverTag();
            MXCoverView.BinderCoverData builder;
            final String local = localPath();
            if (!TextUtils.isEmpty(local)) {
                removePending(tag);
                builder = new MXCoverView.BinderCoverData(new File(local), R.drawable.binderCover);
            } else {
                if (hasRemoteCover()) {
                    markPending(tag);
                    prepare();
                    // If the callback already ran inside prepare(), the nested load cleared the
                    // mark and set the real cover, so this call stops rather than overwrite it
                    // with the default.
                    if (isReady(tag)) {
                        return;
                    }
                }
                builder = new MXCoverView.BinderCoverData(null, R.drawable.binderCover);
            }
            applyStyle(builder);
            view.setBinderCover(builder);
        }
    }

    /**
     * Cover for ACD binders: looks up the routing channel's entity, asks for its flow thumbnail
     * and, once a value arrives, shows it as a file path; until then the org drawable is shown.
     */
    private static final class OrgCover extends ResourceTask {

        final UserBinder binder;
        /**
         * Filled by the thumbnail callback and read by localPath(); null until the first success,
         * so the first load always goes through prepare().
         */
        private String resourceName;

        OrgCover(UserBinder binder, MXCoverView view, User resource) {
            super(view, resource);
            this.binder = binder;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return binder.getBoardId();
        }

        @Override
        void prepare() {
            // If no entity matches the routing channel, nothing is requested and the placeholder
            // stays.
            BinderEntity entity = MepChannelUtil.findById(binder.getRoutingChannel());
            if (entity != null) {
                // The empty-string concatenation turns the object id into the String key the
                // request takes.
                MyProfileInteractorImpl.getInstance().getFlowThumbnail("" + entity.getObjectId(), new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Drops results for a view that has since been given another tag;
                        // otherwise stores the result and reloads, which takes the local-path
                        // branch when the result is non-empty.
                        if (coverTag().equals(view.getTag())) {
                            resourceName = result;
                            load();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        // Errors are only logged; the org placeholder stays on the view.
                        Log.e(tag, "getOrgResource errorCode={},message={}", errorCode, message);
                    }
                });
            }
        }

        @Override
        String localPath() {
            return resourceName;
        }

        @Override
        MXCoverView.Cover placeholderCover() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            builder.setResource(R.drawable.orgCover);
            return builder.build();
        }
    }

    /**
     * Board counterpart of BinderCover, keyed by object id and fetched through setCoverPath.
     */
    private static final class FolderCover extends ResourceTask {

        final Board folder;

        FolderCover(Board folder, MXCoverView view, User resource) {
            super(view, resource);
            this.folder = folder;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return folder.getObjectId();
        }

        @Override
        void prepare() {
            this.folder.setCoverPath(this);
        }

        @Override
        String localPath() {
            return folder.getCoverPath();
        }

        @Override
        MXCoverView.Cover placeholderCover() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            File local = new File(AppSettings.getInstance().getDomain());
            builder.setFile(local);
            return builder.build();
        }
    }

    /**
     * Team or key-based file cover: shows the team's picture file when its path is known,
     * downloads it by name when the team has a picture but no path, and shows the team icon
     * otherwise.
     */
    private static final class FileCover extends CoverTask {

        /**
         * Download source; its result comes back through this class's onSuccess override.
         */
        private UserListInteractor downloader = new UserTeamsInteractor();

        private final String key;
        private final boolean useLocal;
        private String localPath;

        /**
         * useLocal records whether the team has a picture at all, and localPath is whatever the
         * team currently holds, which may be empty.
         */
        private FileCover(Team source, MXCoverView view) {
            super(view);
            this.key = source.getName();
            this.useLocal = source.hasPicture();
            this.localPath = source.getPicture();
            view.setTag(coverTag());
        }

        /**
         * Key-only form: treated as having a picture with no path yet, so the first load downloads
         * by key.
         */
        private FileCover(String key, MXCoverView view) {
            super(view);
            this.key = key;
            this.useLocal = true;
            this.localPath = null;
            view.setTag(coverTag());
        }

        @Override
        String coverTag() {
            return key;
        }

        /**
         * With a picture but no path, marks the key pending and downloads; a result delivered
         * during the call ends it, otherwise the team icon is shown meanwhile. A known path shows
         * the file, and a team without a picture shows the team icon, both clearing any pending
         * mark. The last setCover argument is true, the slot ResourceTask fills from its circular
         * flag.
         */
        @Override
        void load() {
            final String tag = coverTag();
            MXCoverView.Cover cover;
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            if (this.useLocal) {
                if (TextUtils.isEmpty(localPath)) {
                    markPending(tag);
                    downloader.downloadCover(this.key, this);
                    if (isReady(tag)) {
                        return;
                    }
                    builder.setResource(R.drawable.teamIcon);
                } else {
                    removePending(tag);
                    builder.setFile(new File(localPath));
                }
            } else {
                removePending(tag);
                builder.setResource(R.drawable.teamIcon);
            }
            cover = builder.build();
            view.setCover(cover, 0, 0, true);
        }

        /**
         * Unlike the base callback, keeps the delivered path in the task, since load() reads
         * localPath rather than the team; an empty path does not reload, leaving the icon in
         * place.
         */
        @Override
        public void onSuccess(String category, String pathname) {
            if (coverTag().equals(view.getTag())) {
                this.localPath = pathname;
                if (!TextUtils.isEmpty(localPath)) {
                    load();
                }
            }
        }
    }

    /**
     * One user's avatar: a picture file of the size resolveCoverType picks, a download of that
     * size, a built-in or default avatar, or a picture uri. An optional fallback user adds a
     * status icon from its social status.
     */
    private static final class SingleCover extends CoverTask {

        final User cover;
        /**
         * Size hint for resolveCoverType rather than a drawable; null means the 4x picture.
         */
        final Integer placeholder;
        /**
         * Used only as the status source; null leaves the icon id at 0.
         */
        final User fallback;
        /**
         * Passed unchanged as the third setCover argument.
         */
        final int padding;

        private Integer width;
        private Integer height;

        /**
         * The tag is the cover user's id, or null without a user; it is set last because coverTag
         * reads the cover field.
         */
        private SingleCover(User cover, MXCoverView view, Integer placeholder, User fallback, int padding) {
            super(view);
            this.cover = cover;
            this.placeholder = placeholder;
            this.fallback = fallback;
            this.padding = padding;
            view.setTag(coverTag());
        }

        SingleCover(User cover, MXCoverView view, int padding) {
            this(cover, view, null, null, padding);
        }

        SingleCover(User cover, MXCoverView view, User fallback) {
            this(cover, view, null, fallback, 0);
        }

        /**
         * With the view first, a call such as new SingleCover(view, item, 4) resolves here and
         * sets the size hint, while (user, view, int) resolves to the padding form.
         */
        SingleCover(MXCoverView view, User cover, Integer placeholder) {
            this(cover, view, placeholder, null, 0);
        }

        @Override
        String coverTag() {
            return this.cover != null ? this.cover.getUserId() : null;
        }

        /**
         * A user is drawn only when present, not hidden and with a non-empty object id; otherwise
         * the default avatar is used. With a picture, a known path for the chosen size shows the
         * file, and an empty one starts the matching download with the built-in or default avatar
         * meanwhile. A completion during that call ends this one early.
         */
        @Override
        void load() {
            final String tag = coverTag();
            MXCoverView.Cover cover;
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            if (this.cover != null && !this.cover.isAvatarHidden() && !TextUtils.isEmpty(this.cover.getObjectId())) {
                if (this.cover.hasPicture()) {
                    // Path and download share the same type, so the request fetches exactly the
                    // size read above; e.g. type 1 reads and loads the base picture.
                    int type = resolveCoverType(this.cover, this.placeholder);
                    String local;
                    if (type == 4) {
                        local = this.cover.getPicture4x();
                    } else if (type == 2) {
                        local = this.cover.getPicture2x();
                    } else {
                        local = this.cover.getPicture();
                    }
                    if (TextUtils.isEmpty(local)) {
                        markPending(tag);
                        if (type == 4) {
                            this.cover.loadPicture4x(this);
                        } else if (type == 2) {
                            this.cover.loadPicture2x(this);
                        } else {
                            this.cover.loadPicture(this);
                        }
                        if (isReady(tag)) {
                            return;
                        }
                        if (this.cover.usesBuiltInAvatar()) {
                            builder.setResource(R.drawable.builtInAvatar);
                        } else {
                            builder.setResource(R.drawable.defaultAvatar);
                        }
                    } else {
                        removePending(tag);
                        builder.setFile(new File(local));
                    }
                } else if (this.cover.usesBuiltInAvatar()) {
                    builder.setResource(R.drawable.builtInAvatar);
                } else {
                    Uri local = FeedPresenter.getPictureUri(this.cover);
                    if (local == null) {
                        builder.setResource(R.drawable.defaultAvatar);
                    } else {
                        builder.setUri(local);
                    }
                }
            } else {
                builder.setResource(R.drawable.defaultAvatar);
            }
            cover = builder.build();
            int iconRes = 0;
            // The status icon comes from fallback, not from the user being drawn.
            if (fallback != null) {
                int socialStatus = fallback.getSocialStatus();
                iconRes = statusIcon(socialStatus);
            }
            if (width != null && height != null) {
                view.setScaledCover(cover, width, height);
            } else {
                view.setCover(cover, iconRes, padding, false);
            }
        }
    }

    /**
     * Draws up to four member faces in one view, plus an optional count tile for members not
     * drawn. createStyled passes a style through and never adds the tile; createGrouped uses style
     * 0 and may add it.
     */
    private static final class GroupCover extends CoverTask {

        final List<? extends User> items;
        final boolean grouped;
        /**
         * Full member count the tile is computed from; it may exceed items.size().
         */
        final int total;
        final boolean showMore;
        /**
         * Largest count written as "+N"; beyond it the tile reads maxShown followed by "+".
         */
        final int maxShown;
        /**
         * Passed to setCovers; loadFolderCover and loadBinderCoverWithOwner pass the role value
         * here.
         */
        final int style;
        final boolean compact;

        private GroupCover(MXCoverView view, List<? extends User> items, boolean grouped, int total, boolean showMore, int maxShown, int style, boolean compact) {
            super(view);
            this.items = items;
            this.grouped = grouped;
            this.total = total;
            this.showMore = showMore;
            this.maxShown = maxShown;
            this.style = style;
            this.compact = compact;
            view.setTag(coverTag());
        }

        static GroupCover createStyled(MXCoverView view, List<User> items, int style) {
            return new GroupCover(view, items, false, items.size(), false, 9, style, false);
        }

        static GroupCover createGrouped(MXCoverView view, List<? extends User> items, int total, boolean showMore, int maxShown, boolean compact) {
            return new GroupCover(view, items, true, total, showMore, maxShown, 0, compact);
        }

        /**
         * Concatenates each item's key in order, the user id for ordinary users and getId() for
         * owner collaborators such as wrapped teams. These are the keys the fill methods mark
         * pending. The result changes whenever the members or their order change, so a callback
         * reloads only for the exact same group.
         */
        @Override
        String coverTag() {
            final StringBuilder buffer = new StringBuilder();
            for (User item : items) {
                if (!(item instanceof BoardCollaborator) || !((BoardCollaborator) item).isOwner()) {
                    final String tag = item.getUserId();
                    buffer.append(tag);
                } else {
                    buffer.append(item.getId());
                }
            }
            return buffer.toString();
        }

        /**
         * Each cover comes from the item's resource uri if it has one, from fillContactCover for
         * owner collaborators, and from fillResourceCover otherwise; building stops at four
         * covers.
         */
        @Override
        void load() {
            List<MXCoverView.Cover> result = new ArrayList<>(4);
            for (User item : items) {
                String itemCoverTag = item.getUserId();
                MXCoverView.Cover cover;
                MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                if (item.hasResourceUri()) {
                    fillUriCover(builder, item);
                } else if (item instanceof BoardCollaborator) {
                    BoardCollaborator user = (BoardCollaborator) item;
                    if (user.isOwner()) {
                        fillContactCover(builder, user);
                    } else {
                        fillResourceCover(builder, item);
                    }
                } else {
                    fillResourceCover(builder, item);
                }
                cover = builder.build();
                result.add(cover);
                if (result.size() == 4) {
                    break;
                }
            }
            // The tile counts members beyond items.size(): total 6 with 3 items reads "+3", and
            // total 150 with maxShown 99 reads "99+". No tile is added when nothing is left over.
            if (grouped) {
                if (showMore) {
                    int more = total - items.size();
                    if (more > 0) {
                        String moreText;
                        if (more > maxShown) {
                            moreText = maxShown + "+";
                        } else {
                            moreText = "+" + more;
                        }
                        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                        builder.setText(moreText);
                        result.add(builder.build());
                    }
                }
                view.setCovers(result, style);
            } else {
                view.setCovers(result, style);
            }
        }

        private void fillUriCover(MXCoverView.CoverBuilder builder, User item) {
            Uri uri = FeedPresenter.getResourceUri(item);
            if (uri == null) {
                builder.setResource(R.drawable.resourcePlaceholder);
            } else {
                builder.setUri(uri).setPlaceholder(R.drawable.resourcePlaceholder);
            }
        }

        /**
         * A team of TeamTypeCustom shows its picture file, downloads it keyed by the
         * collaborator's getId() with the team icon meanwhile, or shows the team icon when it has
         * no picture. Any other or missing team gets a letter background from the team name,
         * background 0 for a null name.
         */
        private void fillContactCover(MXCoverView.CoverBuilder builder, BoardCollaborator user) {
            Team user1 = user.getPermissions();
            if (user1 != null && user1.getTeamType() == TeamTypeCustom) {
                final String tag = user.getId();
                if (user1.hasPicture()) {
                    String local = user1.getPicture();
                    if (TextUtils.isEmpty(local)) {
                        markPending(tag);
                        user1.loadPicture(this);
                        // Ready here means a reload nested inside loadPicture found the path and
                        // cleared the mark, so the team's path can be read directly.
                        if (isReady(tag)) {
                            builder.setFile(new File(user1.getPicture()));
                            return;
                        }
                        builder.setResource(R.drawable.teamIcon);
                    } else {
                        removePending(tag);
                        builder.setFile(new File(local));
                    }
                } else {
                    removePending(tag);
                    builder.setResource(R.drawable.teamIcon);
                }
            } else {
                String key = user1 == null ? null : user1.getName();
                builder.setResource(letterIcon(key));
            }
        }

        /**
         * Same pattern for a user, always at 4x size and keyed by user id. Hidden avatars get the
         * default, a known 4x path shows the file, and a missing one is downloaded with the
         * built-in or default avatar meanwhile. Users without a picture use the built-in avatar or
         * a picture uri.
         */
        private void fillResourceCover(MXCoverView.CoverBuilder builder, User item) {
            final String tag = item.getUserId();
            if (item.isAvatarHidden()) {
                builder.setResource(R.drawable.defaultAvatar);
            } else if (item.hasPicture()) {
                String local = item.getPicture4x();
                if (TextUtils.isEmpty(local)) {
                    markPending(tag);
                    item.loadPicture4x(this);
                    if (isReady(tag)) {
                        builder.setFile(new File(item.getPicture4x()));
                        return;
                    }
                    if (item.usesBuiltInAvatar()) {
                        builder.setResource(R.drawable.builtInAvatar);
                    } else {
                        builder.setResource(R.drawable.defaultAvatar);
                    }
                } else {
                    removePending(tag);
                    builder.setFile(new File(local));
                }
            } else if (item.usesBuiltInAvatar()) {
                builder.setResource(R.drawable.builtInAvatar);
            } else {
                Uri local = FeedPresenter.getPictureUri(item);
                if (local == null) {
                    builder.setResource(R.drawable.defaultAvatar);
                } else {
                    builder.setUri(local);
                }
            }
        }
    }

    /**
     * Base for covers set through setCover from a single file path; subclasses supply the path,
     * the fetch trigger and the placeholder.
     */
    private abstract static class ResourceTask extends CoverTask {

        /**
         * Passed as the last setCover argument; only CurrentUserCover sets it, the other
         * subclasses leave it false.
         */
        boolean circular;
        /**
         * Optional status source; its social status picks the icon id.
         */
        final User resource;

        ResourceTask(MXCoverView view, User resource) {
            super(view);
            this.resource = resource;
        }

        abstract void prepare();

        abstract String localPath();

        abstract MXCoverView.Cover placeholderCover();

        /**
         * A non-empty local path shows that file. Otherwise the key is marked pending and
         * prepare() starts the fetch, with no remote-cover check as in DefaultCover. If the fetch
         * finished inside prepare(), the nested load has set the cover and this call stops; else
         * the placeholder shows until onSuccess reloads.
         */
        @Override
        void load() {
            final String tag = coverTag();
            MXCoverView.Cover cover;
            final String local = localPath();
            if (!TextUtils.isEmpty(local)) {
                removePending(tag);
                MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                builder.setFile(new File(local));
                cover = builder.build();
            } else {
                markPending(tag);
                prepare();
                if (isReady(tag)) {
                    return;
                }
                cover = placeholderCover();
            }
            int iconRes = 0;
            if (resource != null) {
                int socialStatus = resource.getSocialStatus();
                iconRes = statusIcon(socialStatus);
            }
            view.setCover(cover, iconRes, 0, this.circular);
        }
    }

    /**
     * Shared base holding the view and the keys still waiting for a download, and turning a
     * download callback into a reload. Marking a key before a fetch and clearing it when a path is
     * found is what lets isReady tell a completion inside the call from one still outstanding.
     */
    private abstract static class CoverTask implements Entity.Callback {

        /**
         * Per-task set, so one task's pending keys never affect another; a group cover may hold
         * several keys at once.
         */
        final Set<String> pendingKeys = new CompactSet<>(3);
        final MXCoverView view;

        CoverTask(MXCoverView view) {
            this.view = view;
        }

        abstract String coverTag();

        abstract void load();

        void removePending(String key) {
            pendingKeys.remove(key);
        }

        /**
         * True when the key is not pending, either because it was never marked or because a reload
         * already found its path.
         */
        boolean isReady(String key) {
            return !pendingKeys.contains(key);
        }

        void markPending(String key) {
            pendingKeys.add(key);
        }

        /**
         * Reloads only while the view's tag still equals this task's key; a view reused for
         * another item carries a different tag, and the late result is dropped.
         */
        @Override
        public void onSuccess(String category, String pathname) {
            if (coverTag().equals(view.getTag())) {
                load();
            }
        }

        @Override
        public void onProgress(String category, long current, long total) {
            // Default implementation does nothing
        }

        /**
         * Failures are only logged at debug level; the placeholder set by load stays on the view.
         */
        @Override
        public void onError(String category, int code, String error) {
            Log.d(tag, "Download(tag={}) failed(code={}, msg={})!", coverTag(), code, error);
        }
    }

    /** The same as loadItemCover. */
    public static void loadAvatar(MXCoverView view, User user, boolean personal) {
        loadItemCover(view, user, personal);
    }
}
