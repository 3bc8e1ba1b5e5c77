/*
 * Records user actions as activity-log entries posted through ActivityLogInteractorImpl. Each
 * event method copies fields from a model object into a log record, turns it into JSON with Gson
 * and hands it to logActivity with a fixed module and action code, the JSON becoming the detail
 * text. The file scan, download and clip methods first look up the conversation with
 * BinderUtil.fetchMeetById and post from both of its callbacks, so a failed lookup drops only the
 * meeting title. logActivityWithDetail attaches the device's first IPv4 address, creates one
 * interactor per entry and releases it once the post reports success or error.
 */
package app.media2;

import app.interactor.AppContext;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.interactor.ActivityLogInteractor;
import app.interactor.ActivityLogInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.activitylog.ClipRecordedLog;
import app.activitylog.FileDownloadLog;
import app.activitylog.FileScanLog;
import app.activitylog.MeetingBookingLog;
import app.activitylog.SignatureRequestLog;
import app.activitylog.TodoForwardLog;
import app.activitylog.TransactionActionLog;

public class PostActivityUtil {

    /**
     * Posts with a null user id; what that means is left to postUserActivity.
     */
    public static void logActivity(String module, String action, String objectId, String detail) {
        logActivityWithDetail(null, module, action, objectId, detail);
    }

    public static void logActivityWithDetail(String userId, String module, String action, String objectId, String detail) {
        Log.i("PostActivityUtil", "detail=" + detail);
        // Found synchronously on the calling thread by walking the network interfaces, before the
        // request starts.
        String clientInfo = getClientIp();
        // A fresh interactor per entry, so concurrent posts never share one; the callbacks capture
        // it so they can release it when this post finishes.
        ActivityLogInteractor interactor = new ActivityLogInteractorImpl();
        interactor.postUserActivity(userId, module, action, clientInfo, objectId, detail, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Released in both callbacks, so the interactor lives exactly until its own
                // request has answered.
                interactor.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                // Errors are only logged; the entry is not retried.
                Log.e("PostActivityUtil", "postActivityLog errorCode = {}, message = {}", errorCode, message);
                interactor.release();
            }
        });
    }

    /**
     * Log activity when an e-sign request has been created
     *
     * @param signDocument
     */
    public static void logESignRequestCreated(SignDocument signDocument, String objectId) {
        // A null document logs nothing.
        if (signDocument == null) {
            return;
        }
        SignatureRequestLog sr = new SignatureRequestLog();
        sr.setTitle(signDocument.getName());
        sr.setCreatedTime(signDocument.getCreatedTime());
        sr.setBoardId(objectId);
        // Signer names are joined with a bare comma, so three signees give A,B,C. When getSignees
        // returns null the signers field is left unset.
        List<Submission> submissions = signDocument.getSignees();
        if (submissions != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < submissions.size(); i++) {
                Submission submission = submissions.get(i);
                sb.append(submission.getActor().getDisplayName());
                if (i != submissions.size() - 1) {
                    sb.append(",");
                }
            }
            sr.setSigners(sb.toString());
        }

        // objectId serves both as the record's board id and as the entry's object id.
        String jsonSignatureRequest = new Gson().toJson(sr);
        PostActivityUtil.logActivity("E_SIGNATURE", "ESIGN_REQUEST_CREATED", objectId, jsonSignatureRequest);
    }

    /**
     * Log activity when a file has been scanned
     *
     * @param fileItem
     */
    public static void logFileScanned(FileItem fileItem, String conversationId) {
        // Nothing is logged without an original resource, since the type and size come from it.
        if (fileItem == null || fileItem.getOriginalResource() == null) {
            return;
        }
        FileScanLog fs = new FileScanLog();
        fs.setFileName(fileItem.getName());
        fs.setFileType(fileItem.getOriginalResource() == null ? "" : fileItem.getOriginalResource().getContentType());
        fs.setBoardId(fileItem.getBoardId());
        fs.setFileSize(fileItem.getOriginalResource() == null ? 0L : fileItem.getOriginalResource().getContentLength());
        fs.setConversationId(conversationId);
        // The record is posted only after the lookup answers: success adds the meeting title when
        // a binder is found, and an error posts the same record without it.
        BinderUtil.fetchMeetById(fileItem.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    fs.setMeetTitle(BinderUtil.getMeetTitle(userBinder));
                }
                String jsonFileScanned = new Gson().toJson(fs, FileScanLog.class);
                // The object id is the file's own board id, with no fallback as in
                // logFileDownloaded.
                logActivity("FILE_ACTIONS", "FILE_SCANNED", fileItem.getBoardId(), jsonFileScanned);
            }

            @Override
            public void onError2(int errorCode, String message) {
                String jsonFileScanned = new Gson().toJson(fs, FileScanLog.class);
                logActivity("FILE_ACTIONS", "FILE_SCANNED", fileItem.getBoardId(), jsonFileScanned);
            }
        });
    }

    /**
     * Log activity when a file has been downloaded
     *
     * @param fileItem
     */
    public static void logFileDownloaded(FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        FileResource resource = fileItem.getOriginalResource();
        // Empty-string size used when the file has no original resource.
        String fileSize = "";
        String resourceName = "";
        if (resource != null) {
            resourceName = resource.getName();
        }

        String boardId = fileItem.getBoardId();
        FileDownloadLog fd = new FileDownloadLog();
        List<BinderPage> list = fileItem.getPages();
        // Only the first page is consulted: it supplies the page type and, when the file has no
        // board id, the board id.
        if (list != null && !list.isEmpty()) {
            BinderPage binderPage = list.get(0);
            fd.setPageType(binderPage.getPageTypeString());
            if (TextUtils.isEmpty(boardId)) {
                boardId = binderPage.getBinderId();
            }
        }

        fd.setFileName(fileItem.getName());
        // The size is stored as text, the byte count converted with String.valueOf.
        fd.setFileSize(resource != null ? String.valueOf(resource.getContentLength()) : fileSize);
        fd.setBoardId(boardId);
        fd.setCreatedTime(fileItem.getCreatedTime());
        fd.setResourceName(resourceName);
        // Signed is true exactly when the item is a SignDocument instance.
        boolean isSignedFileItem = fileItem instanceof SignDocument;
        fd.setSigned(isSignedFileItem);

        // Uses the resolved board id, which may have come from the first page.
        BinderUtil.fetchMeetById(boardId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    fd.setMeetTitle(BinderUtil.getMeetTitle(userBinder));
                }
                String jsonFileDownloaded = new Gson().toJson(fd, FileDownloadLog.class);
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", fd.getBoardId(), jsonFileDownloaded);
            }

            @Override
            public void onError2(int errorCode, String message) {
                String jsonFileDownloaded = new Gson().toJson(fd, FileDownloadLog.class);
                logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", fd.getBoardId(), jsonFileDownloaded);
            }
        });
    }

    /**
     * Log activity when a clip has been recorded
     *
     * @param fileItem
     */
    public static void logClipRecorded(FileItem fileItem, String conversationId) {
        // Same flow as logFileScanned, posted with the CLIP_RECORDED action.
        if (fileItem == null || fileItem.getOriginalResource() == null) {
            return;
        }
        ClipRecordedLog cr = new ClipRecordedLog();
        cr.setFileName(fileItem.getName());
        cr.setFileType(fileItem.getOriginalResource() == null ? "" : fileItem.getOriginalResource().getContentType());
        cr.setBoardId(fileItem.getBoardId());
        cr.setFileSize(fileItem.getOriginalResource() == null ? 0L : fileItem.getOriginalResource().getContentLength());
        cr.setConversationId(conversationId);
        BinderUtil.fetchMeetById(fileItem.getBoardId(), new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    cr.setMeetTitle(BinderUtil.getMeetTitle(userBinder));
                }
                String jsonClipRecorded = new Gson().toJson(cr, ClipRecordedLog.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", fileItem.getBoardId(), jsonClipRecorded);
            }

            @Override
            public void onError2(int errorCode, String message) {
                String jsonClipRecorded = new Gson().toJson(cr, ClipRecordedLog.class);
                logActivity("FILE_ACTIONS", "CLIP_RECORDED", fileItem.getBoardId(), jsonClipRecorded);
            }
        });
    }

    /**
     * Log activity when a to-do has been forwarded
     *
     * @param source
     * @param target
     * @param todo
     */
    public static void logTodoForwarded(UserBinder source, UserBinder target, Todo todo) {
        // All three arguments are dereferenced without checks, so callers must pass non-null
        // values. The target binder's board id becomes the entry's object id.
        TodoForwardLog tf = new TodoForwardLog();
        tf.setFromName(BinderUtil.getMeetTitle(source));
        tf.setToName(BinderUtil.getMeetTitle(target));
        tf.setTodoName(todo.getName());
        String jsonTodoForwarded = new Gson().toJson(tf);
        logActivity("TO_DOS", "TO_DO_FORWARDED", target.getBoardId(), jsonTodoForwarded);
    }

    /**
     * Log activity when a to-do has been copied
     *
     * @param source
     * @param target
     * @param todo
     */
    public static void logTodoCopied(UserBinder source, UserBinder target, Todo todo) {
        // Builds the same record type as logTodoForwarded; only the action code differs.
        TodoForwardLog tf = new TodoForwardLog();
        tf.setFromName(BinderUtil.getMeetTitle(source));
        tf.setToName(BinderUtil.getMeetTitle(target));
        tf.setTodoName(todo.getName());
        String jsonTodoForwarded = new Gson().toJson(tf);
        logActivity("TO_DOS", "TO_DO_COPIED", target.getBoardId(), jsonTodoForwarded);
    }

    /**
     * Log activity when a to-do was created
     *
     * @param todo
     */
    public static void logTodoCreated(Board board, Todo todo) {
        Log.d("PostActivityUtil", "postCreateTodoActivityLog: ");
        // The detail is the plain to-do name, not JSON.
        String name = todo.getName();
        logActivity("TO_DOS", "TO_DO_CREATED", board.getBoardId(), name);
    }

    /**
     * Log activity when a Workflow request is acted.
     *
     * @param transaction
     */
    public static void logTransactionActed(Transaction transaction) {
        if (transaction == null) {
            return;
        }
        // One display name per step in step order, joined with a comma and space; duplicates are
        // kept and no steps gives an empty string. Example: two steps assigned to A and B give A,
        // B.
        List<String> eplanParticipants = new ArrayList<>();
        List<Transaction.TransactionStep> steps = transaction.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (Transaction.TransactionStep step : steps) {
                eplanParticipants.add(step.getAssignee().getDisplayName());
            }
        }
        String participants = String.join(", ", eplanParticipants);
        TransactionActionLog action = new TransactionActionLog();
        action.setTitle(transaction.getTitle());
        action.setSubTitle(transaction.getSubtitle());
        action.setParticipants(participants);
        String json = new Gson().toJson(action);
        // The transaction's object id is the entry's object id.
        PostActivityUtil.logActivity("TRANSACTIONS", "ACTED_ON_TRANSACTION", transaction.getObjectId(), json);
    }

    /**
     * Log when a meeting booked by a transaction
     * @param transaction
     */
    public static void logMeetingBooked(Transaction transaction) {
        if (transaction == null) {
            return;
        }
        List<String> eplanParticipants = new ArrayList<>();
        List<Transaction.TransactionStep> steps = transaction.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (Transaction.TransactionStep step : steps) {
                eplanParticipants.add(step.getAssignee().getDisplayName());
            }
        }
        String participants = String.join(", ", eplanParticipants);
        MeetingBookingLog booking = new MeetingBookingLog();
        booking.setTitle(transaction.getTitle());
        booking.setSubTitle(transaction.getSubtitle());
        // The transaction's object id also fills the record's board id.
        booking.setBoardId(transaction.getObjectId());
        booking.setLocation(transaction.getLocation());
        booking.setParticipants(participants);
        String json = new Gson().toJson(booking);
        PostActivityUtil.logActivity("TRANSACTIONS", "MEET_REQUEST_BOOKED", transaction.getObjectId(), json);
    }

    public static void logUserSessionExpired() {
        // Empty object id and detail; only the module and action identify the event.
        PostActivityUtil.logActivity("USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    /**
     * Same event, but attributed to the given user id instead of null.
     */
    public static void logUserSessionExpiredFor(String userId) {
        PostActivityUtil.logActivityWithDetail(userId, "USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    /** The first non-loopback IPv4 address of this device, or "" when there is none. */
    private static String getClientIp() {
        try {
            // Interfaces and addresses are walked in enumeration order and the first IPv4 address
            // that is not loopback wins; IPv6 addresses are skipped.
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (java.net.SocketException | NullPointerException e) {
            // Collections.list throws NullPointerException when given null, so a null enumeration
            // also ends here and yields the empty string.
            Log.w("PostActivityUtil", "getClientIp: " + e);
        }
        return "";
    }
}
