/*
 * Builds and launches intents for the square image cropper and for camera photo and video capture.
 * Capture output goes to fixed files in the app cache directory, "taken_picture.jpg" and
 * "taken_video.mp4", so each new capture replaces the previous one, and callers read results from
 * those paths after the activity returns. Photo capture grants read and write access on the output
 * URI to every package that resolves the capture intent, and also attaches the same grant flags to
 * the intent itself.
 */
package app.media2;

import app.interactor.AppContext;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class CameraIntents {

    public static String pendingPath;


    public static void startCrop(Context context, Fragment fragment, Uri uri) {
        // Every crop writes the same cache file, so a new crop overwrites the previous result.
        // Output is square and at most 400x400.
        // The library's start(Context, Fragment) takes the old support Fragment; this is its body.
        fragment.startActivityForResult(Crop.of(uri, Uri.fromFile(new File(context.getCacheDir(), "cropped")))
                .asSquare().withMaxSize(400, 400)
                .getIntent(context), Crop.REQUEST_CROP);
    }

    public static void startCropFromPath(Context context, Fragment fragment, String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        startCrop(context, fragment, uri);
    }

    /**
     * Builds the same crop request as startCrop, with the same shared "cropped" output file, and
     * returns it instead of starting it.
     */
    public static Intent buildCropIntent(Context context, Fragment fragment, Uri uri) {
        return Crop.of(uri, Uri.fromFile(new File(context.getCacheDir(), "cropped")))
                .asSquare().withMaxSize(400, 400)
                .getIntent(context);
    }

    /**
     * Same capture setup as startPictureCapture, returned for the caller to launch; both write to
     * the shared "taken_picture.jpg".
     */
    public static Intent buildPictureIntent() {

        final Context context = AppContext.getAppContext();
        final File file = new File(AppContext.getCacheDirPath(), "taken_picture.jpg");
        final Uri output = FileUriHelper.getUriForFile(AppContext.getAppContext(), file);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        // Each package whose activity matches the capture intent under the default category is
        // granted read and write access to the output URI up front; the flags added below also
        // carry the grant on the intent itself.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, output, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * True when at least one activity resolves a bare intent with this action under the
     * default-category match; an empty list means no app can handle it.
     */
    public static boolean canHandleIntent(Context context, String action) {
        Intent intent = new Intent(action);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfoList.size() > 0;
    }

    public static void startPictureCapture(Fragment fragment, int requestCode) {
        final Context context = AppContext.getAppContext();
        final File file = new File(AppContext.getCacheDirPath(), "taken_picture.jpg");
        final Uri output = FileUriHelper.getUriForFile(AppContext.getAppContext(), file);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, output, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Like buildPictureIntent, but the camera writes to the given file instead of the shared cache
     * file.
     */
    public static Intent buildPictureIntentFor(File file) {
        final Context context = AppContext.getAppContext();
        final Uri output = FileUriHelper.getUriForFile(AppContext.getAppContext(), file);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, output, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void startVideoCapture(Fragment fragment, int requestCode) {

        // Returns silently when there is no fragment or no app can record video; nothing is
        // started, so no result comes back in either case.
        if (fragment == null) return;

        final Context context = AppContext.getAppContext();
        if (!canHandleIntent(context, MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        final File file = new File(AppContext.getCacheDirPath(), "taken_video.mp4");
        final Uri output = FileUriHelper.getUriForFile(AppContext.getAppContext(), file);
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The size limit is attached only when it is positive; zero or a negative value leaves
        // EXTRA_SIZE_LIMIT unset.
        long limitSize = ErrorDialogUtil.getVideoSizeLimit();
        if (limitSize > 0) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, limitSize);
        }
        fragment.startActivityForResult(intent, requestCode);

        // The app status is flagged only after the capture activity has been started, and only on
        // this video path; the photo methods here do not set it.
        AppContext.getAppStatus().setLaunchingExternalApp(true);
    }

}
