/*
 * Turns binder activity data into the signer rows and feed sentences that the screens show.
 * addSignerRow inflates one row and fills it from a transaction step's assignee. It then picks the
 * status text, the icon and the greyed-out colors from the step status, the transaction status and
 * where the step sits relative to the current step. buildFeedText and buildFeedContent each switch
 * on the feed's numeric type and build a localized sentence from resource strings, display names
 * and due dates. Types they don't word themselves go to a handler from HandlerProvider.
 * showConfirmDialog shows a one-button message dialog whose callback does no work.
 */
package com.belrazo.binder.ui.util;

import app.res.R;
import app.res.MEPClient;

import app.text.StringUtils;

import app.interactor.AppContext;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import app.media2.ItemListUtils;
import app.media2.RelativeDateFormatter;
import app.media2.DateTimeUtils;
import app.media2.FeedPresenter;
import app.media2.DisplayNames;
import app.media2.StatusMessages;

import java.util.ArrayList;
import java.util.List;

import app.model2.Todo;
import app.model2.Transaction;
import app.model2.Feed;
import app.model2.SignDocument;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.Submission;

import app.feed.action.FeedType;
import app.feed.action.HandlerKind;
import app.feed.action.HandlerProvider;

/**
 * Holds no fields and only static methods, so callers share no state through it and may call the
 * methods in any order; everything comes from the arguments, resources and AppContext.
 */
public class BinderFlowUtil {
    /**
     * The flow flag selects one of two status schemes. In flow mode only the step's action logs
     * and the transaction status count, and the icon is always hidden. Otherwise the step's own
     * status is checked first, then the transaction status, then the step index against
     * currentStep. idx is shown as the row number.
     */
    public static void addSignerRow(Context context, ViewGroup parent,
                                    Transaction trans, Transaction.TransactionStep step,
                                    int currentStep, int idx, int total, boolean flow) {

        // With a null root the inflated row is not attached to anything yet; it joins the view
        // tree only through the addView call at the end, and only when parent is non-null.
        View rowView = LayoutInflater.from(context).inflate(R.layout.signer_row,
                null, false);
        MXAvatarImageView avatar = rowView.findViewById(R.id.avatar);
        ImageView icon = rowView.findViewById(R.id.statusIcon);
        TextView status = rowView.findViewById(R.id.statusText);
        TextView indexText = rowView.findViewById(R.id.countText);
        TextView name = rowView.findViewById(R.id.nameText);

        // idx is shown exactly as passed with no offset, so a caller that passes a zero-based
        // position shows 0 on the first signer.
        indexText.setText(String.valueOf(idx));

        // When the step has no assignee, the avatar and name keep whatever the layout defines, and
        // the status logic below still runs.
        BoardCollaborator user = step.getAssignee();
        if (user != null) {
            // The avatar is enabled here so each row starts active; every greyed-out branch below
            // disables it again, together with the grey text color on the status, name and index.
            avatar.setImagePath(FeedPresenter.getAvatarPicture(user), DisplayNames.initialsOfUser(user));
            avatar.setEnabled(true);
            name.setText(DisplayNames.preferredName(user));
        }

        // In flow mode any non-empty action log wins over the transaction status. A step with logs
        // shows status_waiting in grey even when the transaction status is 50 or 40.
        if (flow) {
            icon.setVisibility(View.GONE);
            List<Transaction.FeedActionLog> logs = step.getActionLogs();
            if (logs != null && !logs.isEmpty()) {
                status.setText(context.getString(R.string.status_waiting));
                avatar.setEnabled(false);
                status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
            } else {
                // Only transaction statuses 50 and 40 are singled out in flow mode. Any other
                // value, 30 included, falls to status_default with the normal colors, which
                // differs from the non-flow branch below.
                if (trans.getStatus() == 50) {
                    status.setText(context.getString(R.string.status_cancelled));
                    icon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
                } else if (trans.getStatus() == 40) {
                    status.setText(context.getString(R.string.status_expired));
                    icon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
                } else {
                    status.setText(context.getString(R.string.status_default));
                }
            }
        } else {
            // The step's own status is tested before the transaction's. A step with status 20
            // therefore shows the icon_rejected image and rejected text even if the transaction
            // status is 50.
            int stepStatus = step.getStatus();
            if (stepStatus == 20) {
                // Only the step-level 20 and 30 branches make the icon visible. The
                // transaction-level branches hide it, and the position branch leaves it as
                // inflated.
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.icon_rejected);
                status.setText(context.getString(R.string.status_rejected));
                avatar.setEnabled(false);
                status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
            } else if (stepStatus == 30) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.icon_voided);
                status.setText(context.getString(R.string.status_voided));
                avatar.setEnabled(false);
                status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
            } else {
                // Only this fallback branch sets the status text visible explicitly; the other
                // branches rely on the layout's own visibility for it.
                status.setVisibility(View.VISIBLE);
                // The same number picks different text depending on its source. Transaction status
                // 30 gives status_rejected here, while step status 30 above gives status_voided.
                if (trans.getStatus() == 30) {
                    status.setText(context.getString(R.string.status_rejected));
                    icon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
                } else if (trans.getStatus() == 50) {
                    status.setText(context.getString(R.string.status_cancelled));
                    icon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
                } else if (trans.getStatus() == 40) {
                    status.setText(context.getString(R.string.status_expired));
                    icon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    status.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    name.setTextColor(context.getResources().getColor(R.color.text_disabled));
                    indexText.setTextColor(context.getResources().getColor(R.color.text_disabled));
                } else {
                    // Position labels apply only when neither the step nor the transaction matched
                    // a status above. With currentStep 2, step index 2 shows status_current_step
                    // and index 3 shows status_next_step. Indices 0, 1 and 4 or more show
                    // status_default, all in normal colors.
                    if (currentStep == step.getStepIndex()) {
                        status.setText(context.getString(R.string.status_current_step));
                    } else if (step.getStepIndex() == currentStep + 1) {
                        status.setText(context.getString(R.string.status_next_step));
                    } else {
                        status.setText(context.getString(R.string.status_default));
                    }
                }
            }
        }

        // With a null parent the row is still built and filled, but it is never attached or
        // returned, so nothing of it stays.
        if (parent != null) {
            parent.addView(rowView);
        }
    }

    /**
     * Returns the headline sentence for one feed entry. Most cases return straight from the
     * switch. Only types 104, 262 and 611 break out and reach the generic line after it, and any
     * unlisted type returns an empty string. Several cases swap the actor name for the actor_you
     * string when feed.isActorAvailable() is true.
     */
    public static String buildFeedText(Feed feed) {
        // name is computed once, before the switch, and is the default actor text for every case.
        // Case 1331 overwrites it in place, and the others pick the actor_you string into a
        // separate local instead.
        String name = DisplayNames.actorFullNameFromFeed(feed);
        switch (feed.getType()) {
            // these types use the generic text built after the switch
            case 104:
            case 262:
            case 611:
                break;

            // These three types fill only the actor name into their own one-argument format. Type
            // 1202 further down reuses feed_format_270 and so yields the same text as 270.
            case 230:
                return AppContext.getFormattedString(R.string.feed_format_230, name);

            case 240:
                return AppContext.getFormattedString(R.string.feed_format_240, name);

            case 270:
                return AppContext.getFormattedString(R.string.feed_format_270, name);

            case 602: {
                // The actor text goes into the shared feed_format_updated string, which 1331 also
                // uses for step types 60 and 74 on "UPDATE_STEP".
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                return AppContext.getFormattedString(R.string.feed_format_updated, actor);
            }

            case 604: {
                // There are three outcomes. An affected user with a non-empty id who isMyself2
                // gets the fixed target_me text. One with a non-empty id who isn't gets the target
                // format with that user's full name. A null target or an empty id falls back to
                // the actor-name format.
                BoardCollaborator target = feed.getEffectedUser();
                // targetName is computed before the null and empty-id check, but it is only used
                // after that check passes.
                String targetName = DisplayNames.userFullName(target);
                if (target != null && !StringUtils.isEmpty(target.getUserId())) {
                    if (target.isMyself2()) {
                        return AppContext.getResourceString(R.string.feed_format_604_target_me);
                    }
                    return AppContext.getFormattedString(R.string.feed_format_604_target, targetName);
                }
                return AppContext.getFormattedString(R.string.feed_format_604, name);
            }

            case 1231: {
                String itemName = ItemListUtils.getFirstItemTitle(feed.getTransactionReference());
                return AppContext.getFormattedString(R.string.feed_format_with_name, name, itemName);
            }

            // workflow step added or updated
            case 1331: {
                // Because name itself is overwritten, every formatted step message below gets
                // actor_you. The handler fallback at the end doesn't read name.
                if (feed.isActorAvailable()) {
                    name = AppContext.getResourceString(R.string.actor_you);
                }
                // The step type and the action string together pick the text. Each listed type has
                // one string for "UPDATE_STEP" and one for "ADD_STEP", and any other action, null
                // included, returns "". For example, type 30 with "ADD_STEP" gives
                // feed_step_added_30_sign.
                int type = feed.getWorkflowStep().getType();
                String action = feed.getWorkflowUpdateAction();
                // Types 60 and 74 share the generic feed_format_updated and feed_step_added pair
                // rather than having strings of their own.
                if ((type == 60) || (type == 74)) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_format_updated, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added, name);
                    } else {
                        return "";
                    }
                }
                // The per-type blocks below follow the same three-way pattern. The only difference
                // between them is the pair of resource strings each type names.
                if (type == 30) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_30_sign, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_30_sign, name);
                    } else {
                        return "";
                    }
                }
                if (type == 31) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_31_download, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_31_download, name);
                    } else {
                        return "";
                    }
                }
                if (type == 20) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_20_file_request, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_20_file_request, name);
                    } else {
                        return "";
                    }
                }
                if (type == 40) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_40_forward_guest, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_40_forward_guest, name);
                    } else {
                        return "";
                    }
                }
                if (type == 41) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_41_forward_signed, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_41_forward_signed, name);
                    } else {
                        return "";
                    }
                }
                if (type == 50) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_50_sign, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_50_sign, name);
                    } else {
                        return "";
                    }
                }
                if (type == 70) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_70_drive_share, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_70_drive_share, name);
                    } else {
                        return "";
                    }
                }
                if (type == 72) {
                    if (TextUtils.equals(action, "UPDATE_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_updated_72_sign_approval, name);
                    } else if (TextUtils.equals(action, "ADD_STEP")) {
                        return AppContext.getFormattedString(R.string.feed_step_added_72_sign_approval, name);
                    } else {
                        return "";
                    }
                }

                // A step type not matched above is turned into a FeedType through findByCode, and
                // a flow-type handler builds the text from the context and feed. This path ignores
                // the action string, so any action gets the handler's text.
                return HandlerProvider.INSTANCE.forFlowType(FeedType.findByCode(type))
                        .create(MEPClient.getContext(), feed).getText();
            }

            // reassignment request, worded by the reassigned object's type
            case 1400: {
                // The label and recipient are computed once and fed to every listed format.
                // getReassignObjectType must not return null here, since a Java switch on a null
                // String throws NullPointerException.
                String label = StatusMessages.getPrimaryLabel(MEPClient.getContext(), feed);
                String recipient = StatusMessages.getRecipientText(MEPClient.getContext(), feed);
                String objectType = feed.getReassignObjectType();
                switch (objectType) {
                    case "launch_web_app":
                        return AppContext.getFormattedString(R.string.launch_web_app_request, label, recipient);
                    case "form":
                        return AppContext.getFormattedString(R.string.form_request, label, recipient);
                    case "todo":
                    case "transaction_todo":
                        return AppContext.getFormattedString(R.string.todo_request, label, recipient);
                    case "acknowledge":
                        return AppContext.getFormattedString(R.string.acknowledge_request, label, recipient);
                    case "signature":
                        return AppContext.getFormattedString(R.string.signature_request, label, recipient);
                    case "approval":
                        return AppContext.getFormattedString(R.string.approval_request, label, recipient);
                    case "meet_request":
                        return AppContext.getFormattedString(R.string.meet_request, label, recipient);
                    case "file_request":
                        return AppContext.getFormattedString(R.string.file_request, label, recipient);
                    default:
                        // Unlisted object types pick a handler through HandlerKind.fromName on the
                        // raw string, and that handler supplies the text.
                        return HandlerProvider.INSTANCE.forKind(HandlerKind.fromName(objectType))
                                .create(MEPClient.getContext(), feed).getText();
                }
            }

            case 606: {
                String itemName2 = ItemListUtils.getFirstItemTitle(feed.getTodoReference());
                return AppContext.getFormattedString(R.string.feed_format_with_name, name, itemName2);
            }

            case 607: {
                Todo todo = feed.getActivityTodo();
                long due;
                if (todo != null) {
                    due = todo.getDueTime();
                } else {
                    due = 0L;
                }
                // This actor text is used only in the no-due-date branch. The two dated branches
                // use the date alone or the original name.
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                if (due == 0L) {
                    return AppContext.getFormattedString(R.string.feed_due_none, actor);
                }
                String dueName;
                if (DateTimeUtils.isToday(due)) {
                    dueName = AppContext.getResourceString(R.string.feed_date_today);
                } else {
                    dueName = RelativeDateFormatter.formatDateOrTime(due, false);
                }
                if (feed.isActorAvailable()) {
                    return AppContext.getFormattedString(R.string.feed_format_own_due, dueName);
                }
                return AppContext.getFormattedString(R.string.feed_format_due, name, dueName);
            }

            case 608: {
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                return AppContext.getFormattedString(R.string.feed_format_608, actor);
            }

            case 609: {
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                return AppContext.getFormattedString(R.string.feed_format_609, actor);
            }

            case 610: {
                // Unlike 607, a zero due date is not special-cased here; it passes through isToday
                // and the formatter like any other value.
                long due2 = feed.getTodoDueDate();
                if (DateTimeUtils.isToday(due2)) {
                    return AppContext.getResourceString(R.string.todo_due_today);
                }
                return AppContext.getFormattedString(R.string.todo_due_format,
                        RelativeDateFormatter.formatDateOrTime(due2, false));
            }

            // Fixed one-argument formats; 804 alone takes no name and returns its resource string
            // as is.
            case 801:
                return AppContext.getFormattedString(R.string.feed_format_801, name);
            case 802:
                return AppContext.getFormattedString(R.string.feed_format_802, name);
            case 803:
                return AppContext.getFormattedString(R.string.feed_format_803, name);
            case 804:
                return AppContext.getResourceString(R.string.feed_format_804);
            case 805:
                return AppContext.getFormattedString(R.string.feed_format_805, name);
            case 806:
                return AppContext.getFormattedString(R.string.feed_format_806, name);

            // signStatus decides the wording. A missing signature file logs an error and returns
            // "". Status 0 gives text only once the signee submission is complete. Statuses 20, 30
            // and 40 have their own rules below, and any other status returns "".
            case 1200: {
                String signerName;
                if (feed.isActorAvailable()) {
                    signerName = AppContext.getResourceString(R.string.actor_you);
                } else {
                    signerName = name;
                }
                // The signer text is chosen before the signature file is checked; it is used by
                // the status 0 and 30 messages and by the pending message for 40.
                SignDocument sigDoc = feed.getFeedSignatureFile();
                if (sigDoc == null) {
                    Log.e("BinderFlowUtil", "feed get signature file is null");
                    return "";
                }
                int signStatus = sigDoc.getSignStatus();
                if (signStatus == 0) {
                    if (feed.getFeedSignatureSignee().isComplete()) {
                        return AppContext.getFormattedString(R.string.feed_format_signature_signed, signerName);
                    }
                    return "";
                }
                if (signStatus == 20) {
                    // Only access type 100 lists the actual signers. Any other access type gets
                    // feed_signed_by with the actor name and the unknown_signer string.
                    if (feed.getUserRef().getAccessType() == 100) {
                        // In sign-by-order mode only the first signee is named, with s_me standing
                        // in when that user isMyself2. This expects the signee list to hold at
                        // least one entry.
                        if (sigDoc.isSignByOrder()) {
                            User actor = sigDoc.getSignees().get(0).getActor();
                            String name4 = actor.isMyself2() ? AppContext.getResourceString(R.string.s_me) : DisplayNames.userFullName(actor);
                            return AppContext.getFormattedString(R.string.feed_format_signed_by_one, name4);
                        }
                        // Every signee's actor is collected. The shown name is s_me if any signee
                        // isMyself2, otherwise the first signee's full name, so s_me can stand in
                        // for someone other than the first signer.
                        List<Submission> subs = sigDoc.getSignees();
                        List<User> users = new ArrayList<>();
                        boolean isMe = false;
                        for (Submission sub : subs) {
                            User actor = sub.getActor();
                            users.add(actor);
                            if (actor.isMyself2()) {
                                isMe = true;
                            }
                        }
                        User actor = users.get(0);
                        String name4;
                        if (isMe) {
                            name4 = AppContext.getResourceString(R.string.s_me);
                        } else {
                            name4 = DisplayNames.userFullName(actor);
                        }
                        // The count picks the plural form. One signee uses signed_by_one, two use
                        // signed_by_two, and more pass count minus one. For example, three signees
                        // with the second being the current user give feed_format_signed_by_many
                        // with s_me and 2.
                        int count = users.size();
                        if (count == 1) {
                            return AppContext.getFormattedString(R.string.feed_format_signed_by_one, name4);
                        } else if (count == 2) {
                            return AppContext.getFormattedString(R.string.feed_format_signed_by_two, name4);
                        } else {
                            return AppContext.getFormattedString(R.string.feed_format_signed_by_many, name4, count - 1);
                        }
                    }
                    return AppContext.getFormattedString(R.string.feed_signed_by, name, AppContext.getResourceString(R.string.unknown_signer));
                }
                if (signStatus == 30) {
                    // Status 30 names the signer only for a self-signed feed. Otherwise a fixed
                    // not-self-sign string is returned with no name.
                    if (feed.isFeedSelfSign()) {
                        return AppContext.getFormattedString(R.string.feed_format_signature_signed, signerName);
                    }
                    return AppContext.getResourceString(R.string.feed_format_not_self_sign);
                }
                if (signStatus == 40) {
                    // Status 40 shows the pending text with the signer only when signees exist; a
                    // null or empty list gives no_signees_label instead.
                    List<Submission> signees = sigDoc.getSignees();
                    if (signees != null && !signees.isEmpty()) {
                        return AppContext.getFormattedString(R.string.feed_format_signature_pending, signerName);
                    }
                    return AppContext.getResourceString(R.string.no_signees_label);
                }
                return "";
            }

            // Fixed one-argument format with the actor name.
            case 1201:
                return AppContext.getFormattedString(R.string.feed_format_1201, name);

            case 1202:
                return AppContext.getFormattedString(R.string.feed_format_270, name);

            // Same shape as 607, but the due date comes from the signature file. A missing file
            // means 0, which gives feed_due_none.
            case 1204: {
                SignDocument sigFile = feed.getFeedSignatureFile();
                long due12;
                if (sigFile != null) {
                    due12 = sigFile.getDueDate();
                } else {
                    due12 = 0L;
                }
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                if (due12 == 0L) {
                    return AppContext.getFormattedString(R.string.feed_due_none, actor);
                }
                String dueName12;
                if (DateTimeUtils.isToday(due12)) {
                    dueName12 = AppContext.getResourceString(R.string.feed_date_today);
                } else {
                    dueName12 = RelativeDateFormatter.formatDateOrTime(due12, false);
                }
                if (feed.isActorAvailable()) {
                    return AppContext.getFormattedString(R.string.feed_format_own_due, dueName12);
                }
                return AppContext.getFormattedString(R.string.feed_format_due, name, dueName12);
            }

            case 1205: {
                // A missing signature file leaves the due date at 0. Unlike 1204, that zero is not
                // special-cased and goes through isToday and the formatter.
                SignDocument sigDoc = feed.getFeedSignatureFile();
                long due10 = 0L;
                if (sigDoc != null) {
                    due10 = sigDoc.getDueDate();
                }
                if (DateTimeUtils.isToday(due10)) {
                    return AppContext.getResourceString(R.string.signature_due_today);
                }
                return AppContext.getFormattedString(R.string.signature_due_format,
                        RelativeDateFormatter.formatDateOrTime(due10, false));
            }

            case 1206: {
                String itemName3 = ItemListUtils.getFirstItemTitle(feed.getSignatureReference());
                return AppContext.getFormattedString(R.string.feed_format_with_name, name, itemName3);
            }

            // Reuses the step-updated sign string from 1331's type 50 branch, with actor_you
            // standing in when isActorAvailable.
            case 1207: {
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                return AppContext.getFormattedString(R.string.feed_step_updated_50_sign, actor);
            }

            // Uses the same signer naming as 1200's status 20 branch, but without the access-type
            // or sign-status checks. A null signature file returns "".
            case 1208: {
                SignDocument sigDocument = feed.getFeedSignatureFile();
                if (sigDocument == null) {
                    return "";
                }

                if (sigDocument.isSignByOrder()) {
                    User actor2 = sigDocument.getSignees().get(0).getActor();
                    String name4 = actor2.isMyself2() ? AppContext.getResourceString(R.string.s_me) : DisplayNames.userFullName(actor2);
                    return AppContext.getFormattedString(R.string.feed_format_signed_by_one, name4);
                } else {
                    // As in 1200, s_me replaces the first signee's name whenever any signee
                    // isMyself2, and the count picks the one, two or many form.
                    List<Submission> subs217 = sigDocument.getSignees();
                    List<User> users217 = new ArrayList<>();
                    boolean isMe217 = false;
                    for (Submission sub217 : subs217) {
                        User actor217 = sub217.getActor();
                        users217.add(actor217);
                        if (actor217.isMyself2()) {
                            isMe217 = true;
                        }
                    }
                    User actor217 = users217.get(0);
                    String name217;
                    if (isMe217) {
                        name217 = AppContext.getResourceString(R.string.s_me);
                    } else {
                        name217 = DisplayNames.userFullName(actor217);
                    }
                    int count = users217.size();
                    if (count == 1) {
                        return AppContext.getFormattedString(R.string.feed_format_signed_by_one, name217);
                    } else if (count == 2) {
                        return AppContext.getFormattedString(R.string.feed_format_signed_by_two, name217);
                    } else {
                        return AppContext.getFormattedString(R.string.feed_format_signed_by_many, name217, count - 1);
                    }
                }
            }

            // Case 1223 in buildFeedContent builds the same sentence, except that its fallback
            // actor is the feed subtitle rather than the actor name.
            case 1209: {
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : name;
                return AppContext.getFormattedString(R.string.status_default_step_recipient, actor, StatusMessages.getTitle(feed));
            }

            default:
                return "";
        }
        // Reached only by the types that break out of the switch; every other path has already
        // returned.
        return AppContext.getFormattedString(R.string.feed_format_default, name);
    }

    /**
     * Returns the secondary detail line for transaction-related feeds. text starts as "" and
     * member as null. Cases that break, such as those with a missing transaction, and any unlisted
     * type fall through to the final empty string.
     */
    public static String buildFeedContent(Feed feed) {
        BoardCollaborator member = null;
        String text = "";
        switch (feed.getType()) {
            // The null check is on getTransaction, while the first step of the activity
            // transaction supplies the member. That member's preferred name and isMyself2 flag are
            // used only by transaction type 77.
            case 1220: {
                Transaction t = feed.getTransaction();
                if (t != null) {
                    List<Transaction.TransactionStep> steps = feed.getActivityTransaction().getSteps();
                    if (steps != null && !steps.isEmpty()) {
                        member = steps.get(0).getAssignee();
                    }
                    boolean isMe;
                    if (member != null) {
                        text = DisplayNames.preferredName(member);
                        isMe = member.isMyself2();
                    } else {
                        isMe = false;
                    }
                    // Types 10, 20, 75 and 50 get the short detail text from StatusMessages. Type
                    // 77 names the first assignee or uses the _me string, and any other type gets
                    // a handler's text chosen by the type number.
                    int type = t.getTransactionType();
                    if (type == 10 || type == 20 || type == 75 || type == 50) {
                        return StatusMessages.getDetailText(feed, StatusMessages.VARIANT_SHORT);
                    }
                    if (type == 77) {
                        if (isMe) {
                            return AppContext.getResourceString(R.string.feed_transaction_77_me);
                        }
                        return AppContext.getFormattedString(R.string.feed_transaction_77, text);
                    }
                    return HandlerProvider.INSTANCE.forType(type)
                            .create(MEPClient.getContext(), feed).getText();
                }
                break;
            }

            case 1222: {
                Transaction t = feed.getTransaction();
                Transaction conv = feed.getActivityTransaction();
                if (t != null) {
                    // act is the actor_you string when isActorAvailable and the feed subtitle
                    // otherwise. Only the updated branches below use it.
                    boolean updated = feed.isUpdated();
                    String act;
                    if (feed.isActorAvailable()) {
                        act = AppContext.getResourceString(R.string.actor_you);
                    } else {
                        act = StatusMessages.getSubtitle(feed);
                    }
                    int type = t.getTransactionType();
                    // The activity transaction is read without a null check, so it must be present
                    // whenever getTransaction is non-null.
                    int convstatus = conv.getStatus();
                    // Updated entries reuse the step-update strings from buildFeedText. Type 10
                    // maps to 40_forward_guest, 20 to 41_forward_signed, 50 to 20_file_request, 75
                    // to 70_drive_share and 77 to 72_sign_approval.
                    if (type == 10) {
                        if (updated) {
                            text = AppContext.getFormattedString(R.string.feed_step_updated_40_forward_guest, act);
                        } else {
                            // For a non-updated type 10, flow steps come first, then activity
                            // status 30 or 40. With no steps and a status of, say, 20, text stays
                            // "" and an empty string is returned.
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                // Only the first flow step's assignee is named, with s_me when
                                // isMyself2. The element is cast to TransactionStep, so the list
                                // must hold steps.
                                User cUser = ((Transaction.TransactionStep) feed.getFlowTransactionSteps().get(0)).getAssignee();
                                String convsrator = cUser.isMyself2() ? AppContext.getResourceString(R.string.s_me) : DisplayNames.userFullName(cUser);
                                return AppContext.getFormattedString(R.string.feed_transaction_10_sent_to, convsrator);
                            }
                            if (convstatus == 30) {
                                return AppContext.getResourceString(R.string.feed_transaction_10_status_30);
                            }
                            if (convstatus == 40) {
                                return AppContext.getResourceString(R.string.feed_transaction_10_status_40);
                            }
                        }
                    } else if (type == 20) {
                        // A non-updated type 20 always returns here, either naming the first flow
                        // step's assignee or giving the no_steps string; it never consults the
                        // activity status.
                        if (!updated) {
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                User cUser = ((Transaction.TransactionStep) feed.getFlowTransactionSteps().get(0)).getAssignee();
                                String convsrator = cUser.isMyself2() ? AppContext.getResourceString(R.string.s_me) : DisplayNames.userFullName(cUser);
                                return AppContext.getFormattedString(R.string.feed_transaction_20_sent_to, convsrator);
                            }
                            return AppContext.getResourceString(R.string.feed_transaction_20_no_steps);
                        }
                        text = AppContext.getFormattedString(R.string.feed_step_updated_41_forward_signed, act);
                    } else if (type == 50) {
                        // A non-updated type 50 returns one fixed pending string without looking
                        // at the steps or the status.
                        if (!updated) {
                            return AppContext.getResourceString(R.string.feed_transaction_50_pending);
                        }
                        text = AppContext.getFormattedString(R.string.feed_step_updated_20_file_request, act);
                    } else if (type == 75) {
                        if (updated) {
                            text = AppContext.getFormattedString(R.string.feed_step_updated_70_drive_share, act);
                        } else {
                            // Type 75 follows the same order as type 10: flow steps first, then
                            // activity status 30 or 40. Otherwise text stays "".
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                User cUser = ((Transaction.TransactionStep) feed.getFlowTransactionSteps().get(0)).getAssignee();
                                String convsrator = cUser.isMyself2() ? AppContext.getResourceString(R.string.s_me) : DisplayNames.userFullName(cUser);
                                return AppContext.getFormattedString(R.string.feed_transaction_75_sent_to, convsrator);
                            }
                            if (convstatus == 30) {
                                return AppContext.getResourceString(R.string.feed_transaction_75_status_30);
                            }
                            if (convstatus == 40) {
                                return AppContext.getResourceString(R.string.feed_transaction_75_status_40);
                            }
                        }
                    } else if (type == 77) {
                        // A non-updated type 77 returns a fixed sent string when flow steps exist
                        // and a no_steps string when they don't; no assignee is named.
                        if (!updated) {
                            if (feed.getFlowTransactionSteps() != null && !feed.getFlowTransactionSteps().isEmpty()) {
                                return AppContext.getResourceString(R.string.feed_transaction_77_sent);
                            }
                            return AppContext.getResourceString(R.string.feed_transaction_77_no_steps);
                        }
                        text = AppContext.getFormattedString(R.string.feed_step_updated_72_sign_approval, act);
                    } else {
                        text = HandlerProvider.INSTANCE.forType(type)
                                .create(MEPClient.getContext(), feed).getText();
                    }
                    // Every branch that didn't return early ends here with either a formatted
                    // string or the initial "".
                    return text;
                }
                break;
            }

            case 1223: {
                String act = StatusMessages.getSubtitle(feed);
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : act;
                // The actor is actor_you or the feed subtitle, paired with the StatusMessages
                // title in the same recipient format as buildFeedText's 1209.
                return AppContext.getFormattedString(R.string.status_default_step_recipient, actor, StatusMessages.getTitle(feed));
            }

            case 1225: {
                Transaction t = feed.getTransaction();
                // A missing transaction logs a warning and breaks, so the method returns "".
                if (t == null) {
                    Log.w("###", "getTransFeedContent: invalid transaction!");
                    break;
                }
                String act = StatusMessages.getSubtitle(feed);
                if (feed.isActorAvailable()) {
                    act = AppContext.getResourceString(R.string.actor_you);
                }
                // Any nonzero transaction type gets the short multi-message. Type 0 joins the
                // actor and the status text with one space; actor X and status Y give "X Y".
                if (t.getTransactionType() != 0) {
                    return StatusMessages.getMultiMessage(feed, StatusMessages.VARIANT_SHORT);
                }
                return String.format("%1$s %2$s", act, StatusMessages.getStatusText(feed));
            }

            case 1227: {
                Transaction tran = feed.getTransaction();
                if (tran != null) {
                    int type = tran.getTransactionType();
                    long dueTime = feed.getTransactionExpirationDate();
                    // The date text is formatted only when the date is not today, so the today
                    // branches use fixed strings. For example, type 20 due on another day puts the
                    // formatted date into feed_transaction_20_due.
                    boolean isToday = DateTimeUtils.isToday(dueTime);
                    if (!isToday) {
                        text = RelativeDateFormatter.formatDateOrTime(dueTime, false);
                    }
                    if (type == 10) {
                        if (isToday) {
                            text = AppContext.getResourceString(R.string.feed_transaction_10_due_today);
                        } else {
                            text = AppContext.getFormattedString(R.string.feed_transaction_10_due, text);
                        }
                    } else if (type == 20) {
                        if (isToday) {
                            text = AppContext.getResourceString(R.string.feed_transaction_20_due_today);
                        } else {
                            text = AppContext.getFormattedString(R.string.feed_transaction_20_due, text);
                        }
                    } else if (type == 50) {
                        if (isToday) {
                            text = AppContext.getResourceString(R.string.feed_transaction_50_due_today);
                        } else {
                            text = AppContext.getFormattedString(R.string.feed_transaction_50_due, text);
                        }
                    } else if (type == 75) {
                        if (isToday) {
                            text = AppContext.getResourceString(R.string.feed_transaction_75_due_today);
                        } else {
                            text = AppContext.getFormattedString(R.string.feed_transaction_75_due, text);
                        }
                    } else if (type == 77) {
                        if (isToday) {
                            text = AppContext.getResourceString(R.string.feed_transaction_77_due_today);
                        } else {
                            text = AppContext.getFormattedString(R.string.feed_transaction_77_due, text);
                        }
                    } else {
                        text = HandlerProvider.INSTANCE.forType(type)
                                .create(MEPClient.getContext(), feed).getText();
                    }
                }
                // A null transaction skips the block and returns the initial "".
                return text;
            }

            case 1229: {
                String act = StatusMessages.getSubtitle(feed);
                // The actor is the actor_you string or the feed subtitle, filled into one format.
                return AppContext.getFormattedString(R.string.feed_format_1229,
                        feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : act);
            }

            // Same shape as 607 in buildFeedText, but it uses the transaction expiration date. The
            // actor fallback and the name in the dated format both come from the feed subtitle. An
            // expiration of 0 gives feed_due_none.
            case 1230: {
                String act = StatusMessages.getSubtitle(feed);
                long due = feed.getTransactionExpirationDate();
                String actor = feed.isActorAvailable() ? AppContext.getResourceString(R.string.actor_you) : act;
                if (due == 0L) {
                    return AppContext.getFormattedString(R.string.feed_due_none, actor);
                }
                String dueName;
                if (DateTimeUtils.isToday(due)) {
                    dueName = AppContext.getResourceString(R.string.feed_date_today);
                } else {
                    dueName = RelativeDateFormatter.formatDateOrTime(due, false);
                }
                if (feed.isActorAvailable()) {
                    return AppContext.getFormattedString(R.string.feed_format_own_due, dueName);
                }
                return AppContext.getFormattedString(R.string.feed_format_due, act, dueName);
            }

            // Same logic as 1220, except the null check and the transaction type both come from
            // the activity transaction, whose first step's assignee is the member.
            case 1232: {
                Transaction conv = feed.getActivityTransaction();
                if (conv != null) {
                    List<Transaction.TransactionStep> steps = conv.getSteps();
                    if (steps != null && !steps.isEmpty()) {
                        member = steps.get(0).getAssignee();
                    }
                    boolean isMe;
                    if (member != null) {
                        text = DisplayNames.preferredName(member);
                        isMe = member.isMyself2();
                    } else {
                        isMe = false;
                    }
                    int type = conv.getTransactionType();
                    if (type == 10 || type == 20 || type == 75 || type == 50) {
                        return StatusMessages.getDetailText(feed, StatusMessages.VARIANT_SHORT);
                    }
                    if (type == 77) {
                        if (isMe) {
                            return AppContext.getResourceString(R.string.feed_transaction_77_me);
                        }
                        return AppContext.getFormattedString(R.string.feed_transaction_77, text);
                    }
                    return HandlerProvider.INSTANCE.forType(type)
                            .create(MEPClient.getContext(), feed).getText();
                }
                break;
            }

            // Returns the feed's custom result as it is, with no formatting or fallback.
            case 1234:
                return feed.getCustomResult();

            default:
                break;
        }
        return "";
    }

    /**
     * The target of the method reference passed as the dialog's button callback; it does no work,
     * so pressing the button triggers nothing here.
     */
    private static void doNothing() {
        // dialog button callback; nothing to do
    }

    /**
     * The title, message and positive button label all come from string resources. The only
     * button's callback is doNothing, so the dialog just shows and returns nothing to the caller.
     */
    public static void showConfirmDialog(Context context) {

        MXAlertDialog.showTitledMessage(context, context.getString(R.string.dialog_title),
                context.getString(R.string.dialog_message),
                R.string.positive_button, BinderFlowUtil::doNothing);
    }
}
