/*
 * Handles the user picked in the reassign flow for the activity's recorded reassignMember. On
 * success it checks the assignee's permission and asks a board controller to move the actions,
 * then passes the outcome to ReassignResultCallback. On failure it shows either the restricted
 * dialog or an error dialog whose button restarts the picker for the same member.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.DialogUtils;

import app.media2.ActionEntry;
import app.media2.ErrorDialogUtil;
import app.media2.BinderActionUtil;

import app.model2.Team;
import app.model2.BoardCollaborator;
import app.model2.User;

import app.interactor.BoardFlowApi;
import app.interactor.BoardCreator;
import app.interactor.ResultCallback;

import java.util.Map;

class ReassignRequestCallback implements ResultCallback<User> {

    final OpenChatSetting.ChatSettingActivity activity;

    ReassignRequestCallback(OpenChatSetting.ChatSettingActivity activity) {
        this.activity = activity;
    }

    private void onReassignDialogClick(DialogInterface dialog, int which) {
        // Retrying relaunches the picker for the same recorded member.
        activity.startReassign(activity.reassignMember);
    }

    final void showReassignError(boolean isCheckoutNeeded) {
        DialogUtils.showErrorDialog(activity,
                isCheckoutNeeded,
                (DialogInterface dialog, int which) -> ReassignRequestCallback.this
                        .onReassignDialogClick(dialog, which),
                null);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {

        if (errorCode == 120) {
            ErrorDialogUtil.showRestrictedDialog(activity);
        } else {
            // Error code 3000 is passed as isCheckoutNeeded, which selects the error dialog's
            // variant.
            showReassignError(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(User values) {
        BoardFlowApi controller = new BoardCreator(activity.chatMembers);
        BoardCollaborator targetMember;
        if (values instanceof BoardCollaborator) {
            targetMember = (BoardCollaborator) values;
        } else {
            targetMember = activity.chatMembers.findBoardUser(values.getGroupId());
        }
        // The target counts as a team only when it is a board member for which isOwner is true;
        // otherwise target is null and the permission check is skipped.
        Team target = (targetMember != null && targetMember.isOwner())
                ? targetMember.getPermissions()
                : null;
        boolean assigneeIsOwner = activity.reassignMember.isOwner();
        boolean targetIsTeam = target != null;
        Map<String, ActionEntry> actionMap = BinderActionUtil.buildActionMap(activity.chatMembers);
        ActionEntry permission = actionMap.get(activity.reassignMember.getIdentifier());

        if (target != null && permission != null && !permission.isAllowed()) {
            DialogUtils.showAccessDeniedDialog(activity, target.getTeamType() == 20);
            return;
        }
        // Each side sends exactly one id. An owner assignee sends its group id, and any other
        // assignee sends its user id. A team target sends its group id, and any other target sends
        // its user id.
        controller.reassignActions(assigneeIsOwner ? null : activity.reassignMember.getUserId(),
                targetIsTeam ? null : values.getUserId(),
                assigneeIsOwner ? activity.reassignMember.getGroupId() : null,
                targetIsTeam ? values.getGroupId() : null,
                new ReassignResultCallback(this));
    }
}
