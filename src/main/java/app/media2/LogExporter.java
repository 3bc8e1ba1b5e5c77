/*
 * Gathers diagnostic logs into one zip in the cache directory and hands it off, either to a
 * caller's callback or to an email chooser. Both entry points run the same background step: dump
 * logcat into log.txt, ask the SDK client for its own log file paths, add log.txt and zip them
 * all. The UI-thread step then checks the returned path, and an empty or null one shows an
 * "Attachment Error" toast and stops.
 */
package app.media2;

import app.interactor.AppContext;

import app.text.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class LogExporter {

    private static final String TAG = "i0";

    public interface ExportCallback {
        void onLogExported(String filePath, String fileName);
    }

    public static void exportLogs(final Context context, final ExportCallback callback) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Written to the app's private files directory, overwriting the previous dump.
                final File logFile = new File(context.getFilesDir(), "log.txt");
                // A failed logcat dump is only printed; the export goes on with whatever log.txt
                // holds.
                try {
                    LogFileWriter.writeLogcat(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final ArrayList<File> files = collectLogFiles();
                // files always contains at least log.txt here, so buildLogZip always zips
                // something.
                files.add(logFile);
                File logZip = buildLogZip(new File(AppContext.getCacheDirPath()), files.toArray(new File[]{}));
                // Returning null when the zip is missing or unreadable sends onPostExecute down
                // its error toast path.
                if (logZip.exists() && logZip.canRead()) {
                    return logZip.getAbsolutePath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG,"onPostExecute: logPath={}", logPath);
                // isEmpty also covers the null that doInBackground returns on failure.
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File logFile = new File(logPath);
                // The callback gets the absolute zip path and its file name; a null callback is
                // skipped.
                if (logFile.exists() && callback != null) {
                    callback.onLogExported(logPath, logFile.getName());
                }

            }
        };
        asyncTask.execute();
    }

    private static ArrayList<File> collectLogFiles() {
        final ArrayList<File> files = new ArrayList<>();
        SdkClient client = ServiceLocator.getSdkClient();
        Request request = new Request("GET_LOG");
        request.put("aaa", "bbb");
        // Each request gets a fresh random id.
        request.setRequestId(UUID.randomUUID().toString());
        // The list is returned right after sendRequest, so it holds the SDK's files only if the
        // response callback has already run by then.
        client.sendRequest(request, (response, message) -> addFilesFromResponse(files, response, message));
        return files;
    }

    private static void addFilesFromResponse(ArrayList files, ApiResponse response, String message) {
        // A non-success status, missing data or an absent "files" list each leave the list
        // unchanged.
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }
        ResponseData result = response.getData();
        if (result == null) {
            return;
        }
        List<String> sdklogs = result.getStringList("files");
        if (sdklogs == null) {
            return;
        }

        for (String sdkLog : sdklogs) {
            // Each entry is taken as a file path; whether the file exists is not checked here.
            files.add(new File(sdkLog));
        }
    }

    public static void emailLogs(final Context context,
                                 final String emailSubject,
                                 final String emailBody,
                                 final String emailAddress) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                final File logFile = new File(context.getFilesDir(), "log.txt");
                try {
                    LogFileWriter.writeLogcat(logFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final ArrayList<File> files = collectLogFiles();
                files.add(logFile);
                File logZip = buildLogZip(new File(AppContext.getCacheDirPath()), files.toArray(new File[]{}));
                if (logZip.exists() && logZip.canRead()) {
                    return logZip.getAbsolutePath();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG,"onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                // Without an address the recipient field is left out and the user enters one in
                // the email app.
                if (!StringUtils.isEmpty(emailAddress)) {
                    emailIntent.putExtra(
                            Intent.EXTRA_EMAIL, new String[]{emailAddress});
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);


                File logFile = new File(logPath);
                if (logFile.exists()) {
                    // The zip is attached as a URI built by FileUriHelper with the application
                    // context, not as a raw path.
                    emailIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileUriHelper.getUriForFile(AppContext.getAppContext(), logFile));
                    // The chooser lets the user pick any app that accepts ACTION_SEND with a zip
                    // type.
                    context.startActivity(Intent.createChooser(emailIntent, "Email Logs.."));
                }

            }
        };
        asyncTask.execute();
    }

    public static File buildLogZip(File zipDir, File[] logFiles) {
        // Fixed file name, so every export writes to the same path in zipDir.
        File zip = new File(zipDir, "MoxoProductionLogs.zip");
        // With no input files nothing is zipped and the returned File may not exist, which callers
        // detect with exists().
        if (logFiles != null && logFiles.length > 0) {
            ZipUtils.zipFiles(logFiles, zip);
        }
        return zip;
    }

}
