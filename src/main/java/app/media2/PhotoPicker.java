/*
 * Routes each activity result by request code to one of two paths: camera and location results are
 * read from fixed cache files or intent extras and sent at once, on the thread that called
 * onActivityResult; picker results start a worker thread that copies each content URI into the
 * cache with copyToCache and then posts the send to a main-looper Handler. Every path ends in
 * send, which wraps the result in a 1012 message for the callback. toBitmapInfo reads only an
 * image's header for its size and type. The camera cases expect the camera to have written its
 * file into the cache directory before the result arrives.
 */
package app.media2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.image.ImageProcessor;
import app.interactor.AppContext;
import app.model2.FolderItem;
import app.model2.UserBinder;
import com.belrazo.util.Log;

/**
 * Turns the results of the pickers and the camera into one message (what 1012) for the screen that
 * started them. arg1 names the result and obj carries it: 1 a taken photo and 5 a taken video
 * (request codes 3 and 6), 2 the picked photos and 4 a picked video (12 and 5), 8 a location
 * snapshot (10). Picked content is copied to the cache first, off the main thread; the message is
 * delivered on the main thread. Other request codes and cancelled results send nothing.
 */
public final class PhotoPicker {

    private static final String TAG = "PhotoPicker";

    /** Hears the message of one result. */
    public interface ResultCallback {
        void onResult(Message msg);
    }

    private PhotoPicker() {
    }

    /**
     * The result of a picker or camera that a binder screen started for the binder and folder;
     * it is handled like {@link #onActivityResult}.
     */
    public static void dispatchResult(Context context, ResultCallback callback, int requestCode, int resultCode,
                                      Intent data, boolean fromBinder, UserBinder userBinder, FolderItem folder) {
        // The binder, the folder and fromBinder are not read; the result is handled the same as
        // any other.
        onActivityResult(context, callback, requestCode, resultCode, data);
    }

    public static void onActivityResult(Context context, ResultCallback callback, int requestCode, int resultCode,
                                        Intent data) {
        // Cancelled results and a missing callback end here, before any thread or Handler is made.
        if (resultCode != Activity.RESULT_OK || callback == null) {
            return;
        }
        // The application context is captured for the worker threads, so they don't keep an
        // activity alive; with no context, the app-wide one is used.
        final Context appContext = context != null ? context.getApplicationContext() : AppContext.getAppContext();
        final Handler main = new Handler(Looper.getMainLooper());
        switch (requestCode) {
            case 3: {
                File file = new File(AppContext.getCacheDirPath(), "taken_picture.jpg");
                if (file.exists()) {
                    send(callback, 1, toBitmapInfo(file.getPath()));
                }
                break;
            }
            case 6: {
                File file = new File(AppContext.getCacheDirPath(), "taken_video.mp4");
                if (file.exists()) {
                    ImageProcessor.PickedVideo video = new ImageProcessor.PickedVideo();
                    video.path = file.getPath();
                    // The camera may return no data URI; the file's own URI is used then.
                    video.uri = data != null && data.getData() != null ? data.getData() : Uri.fromFile(file);
                    send(callback, 5, video);
                }
                break;
            }
            case 12: {
                // The worker still runs and sends when no URI is readable, so the callback can get
                // an empty list.
                final List<Uri> uris = FileUtil.getIntentUris(data);
                new Thread(() -> {
                    List<ImageProcessor.BitmapInfo> pics = new ArrayList<>();
                    for (Uri uri : uris) {
                        String path = copyToCache(appContext, uri);
                        if (path != null) {
                            ImageProcessor.BitmapInfo info = toBitmapInfo(path);
                            // This keeps the picked content URI as the source; the path fields
                            // keep the cache copy.
                            info.sourcePath = uri.toString();
                            pics.add(info);
                        }
                    }
                    // Posting lets the callback touch views, which it could not do from the worker
                    // thread.
                    main.post(() -> send(callback, 2, pics));
                }, TAG).start();
                break;
            }
            case 5: {
                final Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    return;
                }
                new Thread(() -> {
                    ImageProcessor.PickedVideo video = new ImageProcessor.PickedVideo();
                    video.uri = uri;
                    // path is null when the copy fails, yet the message is still sent with the
                    // URI.
                    video.path = copyToCache(appContext, uri);
                    main.post(() -> send(callback, 4, video));
                }, TAG).start();
                break;
            }
            case 10: {
                String path = data != null ? data.getStringExtra("path") : null;
                if (!TextUtils.isEmpty(path)) {
                    ImageProcessor.BitmapInfo info = toBitmapInfo(path);
                    String location = data.getStringExtra("geo_location");
                    if (location != null) {
                        info.tags.put("geo_location", location);
                    }
                    send(callback, 8, info);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Message.obtain takes a message from the shared pool rather than allocating a new one.
     */
    private static void send(ResultCallback callback, int kind, Object result) {
        Message msg = Message.obtain();
        msg.what = 1012;
        msg.arg1 = kind;
        msg.obj = result;
        callback.onResult(msg);
    }

    private static ImageProcessor.BitmapInfo toBitmapInfo(String path) {
        ImageProcessor.BitmapInfo info = new ImageProcessor.BitmapInfo();
        info.filePath = path;
        info.originalPath = path;
        info.sourcePath = path;
        // With inJustDecodeBounds, decodeFile fills only the size and MIME type and returns no
        // bitmap; an unreadable file leaves the width and height at -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.isGif = "image/gif".equals(options.outMimeType);
        return info;
    }

    /** Copies the content to a file of its own name in the cache; null when it can't be read. */
    private static String copyToCache(Context context, Uri uri) {
        // With no display name, a timestamp is used instead, for example "picked_1700000000000".
        String name = FileInfoHelper.fromUri(context, uri).getName();
        if (TextUtils.isEmpty(name)) {
            name = "picked_" + System.currentTimeMillis();
        }
        // Each copy gets its own folder, so two picks with the same name never overwrite each
        // other.
        File dir = new File(AppContext.getCacheDirPath(), "picked_" + System.nanoTime());
        // mkdirs is false when the folder already exists, so isDirectory decides whether it can be
        // used.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        // getName keeps only the last part of the name: "a/b.jpg" becomes "b.jpg", which keeps the
        // file inside dir.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copyToCache: " + uri, e);
            return null;
        }
    }
}
