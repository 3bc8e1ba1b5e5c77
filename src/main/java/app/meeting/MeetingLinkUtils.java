/*
 * Static helpers that turn a meeting link or a meet binder into a join attempt. The two URI
 * helpers return a stored link or rebuild one from the binder's session key. A pending task is
 * dispatched by handleMeetingLink: a binder goes through handleMeetingBinder, and a bare link goes
 * to MeetingLinkFragment. For a signed-in user handleMeetingBinder shows progress and re-queries
 * the meet, leaving MeetingJoinCallback to dismiss it. queryMeetingBinder picks a signed-in query,
 * or for anonymous users a two-step lookup that first gets a flow link.
 */
package app.meeting;

import app.interactor.AppContext;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

import pending.AccountHelper;
import pending.PendingTask;

import app.dialog.AlertDialogBuilder;

import parcel.ParcelUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class MeetingLinkUtils {
    /**
     * An explicit "arg_uri" wins; otherwise the URI is rebuilt from the "meet" parcel plus the
     * "domain" string. The result is null when args is null or holds neither key.
     */
    public static Uri extractMeetingUri(Bundle args) {
        if (args == null) return null;
        Uri uri = args.getParcelable("arg_uri");
        if (uri != null) return uri;
        // unwrap may yield null, so toUserBinder is only called on a real value.
        UserBinderVO binderVO = ParcelUtils.unwrap(args.getParcelable("meet"));
        UserBinder binderValue = binderVO != null ? binderVO.toUserBinder() : null;
        if (binderValue != null) {
            String domain = args.getString("domain");
            uri = Uri.parse(AccountHelper.buildMeetUrl(domain, binderValue.getMeetSessionKey(), AccountHelper.getDefaultMeetOption()));
        }
        return uri;
    }

    /**
     * Same fallback as extractMeetingUri, with the task's token used as the domain and its account
     * as the binder.
     */
    public static Uri getMeetingUriFromTask(PendingTask task) {
        if (task == null) return null;
        Uri uri = task.getUri();
        if (uri != null) return uri;
        UserBinder meetBinder = task.getAccount();
        if (meetBinder != null) {
            String domain = task.getToken();
            uri = Uri.parse(AccountHelper.buildMeetUrl(domain, meetBinder.getMeetSessionKey(), AccountHelper.getDefaultMeetOption()));
        }
        return uri;
    }

    public static void handleMeetingBinder(Context context, String domain, Uri uri, UserBinder meetingBinder) {
        Log.d("MeetingLinkUtils", "handleMeetingBinder(), domain={}, uri={}, meetingBinder={}", domain, uri, meetingBinder);
        // A null binder returns silently: no progress and no dialog are shown.
        if (meetingBinder == null) {
            return;
        }

        if (AppContext.isLoggedIn()) {
            // The binder's own session key is preferred; the link's "sessioncode" query parameter
            // is read only when that key is empty and a URI exists. The code may still be empty
            // and is passed on unchanged.
            String sessionCode = meetingBinder.getMeetSessionKey();
            if(TextUtils.isEmpty(sessionCode) && uri != null) {
                sessionCode = uri.getQueryParameter("sessioncode");
            }
            // Shown before the query starts; every path of MeetingJoinCallback, directly or
            // through its follow-up callbacks, is where it gets hidden.
            showProgress(context);
            queryMeetingBinder(sessionCode, new MeetingJoinCallback(context, domain, uri, sessionCode));
        } else {
            // Signed-out users skip the re-query and go straight to the pre-join screen, with both
            // flags false.
            PreJoinMeetingActivity.startWithBinder(context, domain, uri, meetingBinder, false, false);
        }
    }

    public static void handleMeetingLink(Activity activity, PendingTask task) {
        Log.d("MeetingLinkUtils", "handleMeetingLink(), pendingTask={}", task);
        // The task is dereferenced here without a null check, so callers must pass one.
        Uri uri = task.getUri();
        UserBinder meetingBinder = task.getAccount();

        // A binder takes precedence over a link; with neither, the call does nothing.
        if (meetingBinder != null) {
            String domain = task.getToken();
            handleMeetingBinder(activity, domain, uri, meetingBinder);
        } else if (uri != null) {
            Log.d("MeetingLinkUtils", "handleMeetingUri()");
            boolean pinned = task.isPinned();
            boolean enabled = task.isEnabled();
            // The task's pinned and enabled values are passed as the two flags of openMeetingLink.
            MeetingLinkFragment.openMeetingLink(activity, uri, pinned, enabled);
        }
    }

    static void dismissProgress(Context context) {
        ActionMenuButton.hideProgress();
    }

    /**
     * Serves as the OK listener of the join-error dialog, so the button does nothing beyond the
     * dialog's own handling.
     */
    private static void noOpDialogClick(DialogInterface dialog, int whichButton) { }

    /**
     * The callback may be null; each result is forwarded only when it is present.
     */
    static void queryMeetingBinder(String sessionCode, ResultCallback<UserBinder> callback) {
        Log.d("MeetingLinkUtils", "queryMeetBinder(), meetId = {}", sessionCode);
        if (AppContext.isLoggedIn()) {
            InteractorFactory.getInstance().createBinderInteractor().queryMeet(sessionCode, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    Log.d("MeetingLinkUtils", "queryMeetBinder() onCompleted userBinder = {}" + binder);
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e("MeetingLinkUtils", "queryMeetBinder() errCode {} errMsg {} ", errCode, errMsg);
                    if (callback != null) {
                        callback.onError2(errCode, errMsg);
                    }
                }
            });
        } else {
            // Anonymous path: the flow-link string is fetched first and passed as the second
            // argument of queryMeetByKey. A failure of either step reaches the callback.
            MyProfileInteractorImpl.getInstance().getFlowLink(new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    InteractorFactory.getInstance().createBinderInteractor().queryMeetByKey(sessionCode, data, null, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            Log.d("MeetingLinkUtils", "queryMeetAnonymous userBinder = {}", binder);
                            if (callback != null) {
                                callback.onSuccess(binder);
                            }
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {
                            // The mapped code and its text are used only for the log; the callback
                            // still receives the raw errCode and errMsg, which MeetingJoinCallback
                            // compares against 2083.
                            int newErrCode = ErrorMapper.mapErrorCode(errCode);
                            String errorText = ErrorMapper.getErrorMessage(newErrCode);
                            Log.e("MeetingLinkUtils", "queryMeetAnonymous errCode {} errMsg {} ", newErrCode, errorText);
                            if (callback != null) {
                                callback.onError2(errCode, errMsg);
                            }
                        }
                    });
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e("MeetingLinkUtils", "getAnonymousUser errCode {} errMsg {} ", errCode, errMsg);
                    if (callback != null) {
                        callback.onError2(errCode, errMsg);
                    }
                }
            });
        }
    }

    public static void showJoinErrorDialog(Context context) {
        int title = app.res.R.string.Unable_to_Join;
        int message = app.res.R.string.Unable_to_join_the_meeting;
        int positiveBtn = app.res.R.string.OK;
        // Only a positive OK button is supplied, wired to the no-op listener.
        DialogUtils.showAlertDialog(context, title, message, positiveBtn,
                (dialog, which) -> noOpDialogClick(dialog, which),
                0,
                null,
                false);
    }

    private static void showProgress(Context context) {
        ActionMenuButton.showProgress(context);
    }

    public static void showInfoDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        // Built non-cancelable, with one OK button whose listener does nothing.
        builder.setTitle(app.res.R.string.Tip).setMessage(app.res.R.string.Unable_to_join_private_meeting).setCancelable(false)
                .setPositiveButton(app.res.R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do nothing.
                    }
                });
        builder.show();
    }
}
