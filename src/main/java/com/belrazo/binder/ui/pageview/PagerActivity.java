package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.page.BaseActivity;
import app.res.R;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import org.parceler.Parcels;

import holder.FileHolder;

/**
 * The page viewer (activity code 7). It shows a PageViewFragment whose arguments are this
 * intent's extras: the factories below write the keys that the fragment reads ("binderId",
 * "entity", "folder", "todo", "transaction", "signatureFile" ...), and the navigator adds its own
 * ("sortType", "sortOrdering", "@pageview_refresh@") before the launch.
 */
public class PagerActivity extends BaseActivity {

    /** The fragment shown, named the way MXStackActivity names its primary fragment. */
    private static final String PAGE_VIEW_FRAGMENT = "com.belrazo.binder.ui.pageview.PageViewFragment";

    /** How a signature file opens: to view it or to sign it. */
    public enum Mode {
        VIEW,
        SIGN
    }

    /**
     * Runs only on first creation. An intent without extras still gives the fragment an empty,
     * non-null arguments bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_container);
        // After recreation the restored fragment already sits in the container, so making another
        // one here would replace it and lose its state.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), PAGE_VIEW_FRAGMENT);
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args != null ? args : new Bundle());
            // commitNow runs the transaction before onCreate returns, so findFragmentByTag in
            // onPostCreate can see the fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment_container, fragment, "PageViewFragment")
                    .commitNow();
        }
    }

    /** A document opened to sign (Mode.SIGN): its signee starts signing it in the page view (startMySignForRequest). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only createFileIntent with a non-null file and createFileAttachmentsIntent write
        // "signatureFile", so the null check below covers every other launch.
        BinderFileVO signVO = (BinderFileVO) Parcels.unwrap(getIntent().getParcelableExtra("signatureFile"));
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PageViewFragment");
        // All four conditions must hold: first creation, a "mode" extra equal to "SIGN", a
        // signature file, and the tagged fragment really being a PageViewFragment.
        if (savedInstanceState == null && Mode.SIGN.name().equals(getIntent().getStringExtra("mode"))
                && signVO != null && fragment instanceof PageViewFragment) {
            ((PageViewFragment) fragment).startMySignForRequest(signVO.toSignatureFile());
        }
    }

    /**
     * A BinderPage becomes a BinderPageVO and a FileItem becomes a BinderFileVO. Any other entity,
     * or null, adds no "entity" extra, and the intent then carries only "binderId".
     */
    private static Intent baseIntent(Context context, String binderId, Entity page) {
        Intent intent = new Intent(context, PagerActivity.class);
        intent.putExtra("binderId", binderId);
        if (page instanceof BinderPage) {
            BinderPageVO pageVO = new BinderPageVO();
            pageVO.copyFrom(page);
            intent.putExtra("entity", Parcels.wrap(pageVO));
        } else if (page instanceof FileItem) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.copyFrom(page);
            // Only a page that is a SignDocument gets its file VO flagged as a sign file.
            fileVO.setSignFile(page instanceof SignDocument);
            intent.putExtra("entity", Parcels.wrap(fileVO));
        }
        return intent;
    }

    /**
     * A null folder writes nothing, so the key is absent rather than mapped to null.
     */
    private static void putFolder(Intent intent, String key, FolderItem folder) {
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra(key, Parcels.wrap(folderVO));
        }
    }

    /**
     * Four keys are fixed and the last two are named by the caller. For example,
     * createAttachmentsIntent passes "enableRadioButton"/"enableCheckBox" and
     * createAttachmentsHolderIntent passes "saveAsVisible"/"displayFlag". If both keys are equal,
     * flag6 overwrites flag5.
     */
    private static void putViewFlags(Intent intent, boolean showTable, boolean showThumbnail, boolean singleView,
                                     boolean bottombar, boolean flag5, String key5, boolean flag6, String key6) {
        intent.putExtra("showTable", showTable);
        intent.putExtra("showThumbnail", showThumbnail);
        intent.putExtra("singleView", singleView);
        intent.putExtra("bottombar", bottombar);
        intent.putExtra(key5, flag5);
        intent.putExtra(key6, flag6);
    }

    /**
     * Every factory reads binder.getObjectId(), so binder must not be null.
     */
    public static Intent createPageIntent(Context context, Board binder, Entity page) {
        return baseIntent(context, binder.getObjectId(), page);
    }

    /**
     * The caller's args are merged last, so any key they share with the extras written above (for
     * example "itemId") takes the args' value.
     */
    public static Intent createFolderPageIntent(Context context, Board binder, Entity page, long itemId, String folderClipId,
                                                boolean fromFolderClip, BinderFolderVO folder, Bundle args) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("itemId", itemId);
        // folderClipId is written only when non-null. fromFolderClip is written every time.
        if (folderClipId != null) {
            intent.putExtra("folderClipId", folderClipId);
        }
        intent.putExtra("fromFolderClip", fromFolderClip);
        if (folder != null) {
            intent.putExtra("BinderFolderVO", Parcels.wrap(folder));
        }
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    public static Intent createPageIntentWithFlags(Context context, Board binder, Entity page,
                                                   boolean showComment, boolean showRefresh, boolean showAnnotation) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("autoEnableComment", showComment);
        // showRefresh goes under the same "@pageview_refresh@" key that the navigator also writes.
        intent.putExtra("@pageview_refresh@", showRefresh);
        intent.putExtra("showAnnotation", showAnnotation);
        return intent;
    }

    /**
     * No page is passed, so this intent has no "entity". The clip goes under "folder", and
     * "binder-clip" marks the launch.
     */
    public static Intent createBinderClipIntent(Context context, UserBinder binder, FolderItem clip) {
        Intent intent = baseIntent(context, binder.getObjectId(), null);
        putFolder(intent, "folder", clip);
        intent.putExtra("binder-clip", true);
        return intent;
    }

    /**
     * Comments are switched on here, but args are merged afterwards and can set
     * "autoEnableComment" back to false.
     */
    public static Intent createCommentIntent(Context context, Board binder, FolderItem clip, Entity page, Bundle args) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        putFolder(intent, "folder", clip);
        intent.putExtra("autoEnableComment", true);
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    /**
     * Same as createAnnotationIntent, plus the "needCheckFileSharing" flag chosen by the caller.
     */
    public static Intent createAnnotationAtPageIntent(Context context, Board binder, Entity page, boolean needCheckFileSharing) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("showAnnotation", true);
        intent.putExtra("needCheckFileSharing", needCheckFileSharing);
        return intent;
    }

    public static Intent createAnnotationIntent(Context context, Board binder, Entity page) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("showAnnotation", true);
        return intent;
    }

    public static Intent createAutoRecordingIntent(Context context, Board binder, Entity page) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("autoRecording", true);
        return intent;
    }

    /**
     * Opens the page in edit mode. needFileSharing is stored under "needCheckFileSharing", the
     * same key the annotation factory uses.
     */
    public static Intent createEditIntent(Context context, Board binder, Entity page, boolean needFileSharing) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        intent.putExtra("edit", true);
        intent.putExtra("needCheckFileSharing", needFileSharing);
        return intent;
    }

    /**
     * The file goes in through baseIntent, and when non-null it also goes as a sign-flagged VO
     * under "signatureFile", which onPostCreate reads. mode must not be null because its name() is
     * stored. extras are merged last and override earlier keys.
     */
    public static Intent createFileIntent(Context context, Board binder, SignDocument signatureFile, Mode mode,
                                          boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle extras) {
        Intent intent = baseIntent(context, binder.getObjectId(), signatureFile);
        if (signatureFile != null) {
            BinderFileVO signVO = new BinderFileVO();
            signVO.copyFrom(signatureFile);
            signVO.setSignFile(true);
            intent.putExtra("signatureFile", Parcels.wrap(signVO));
        }
        // onPostCreate compares this string with Mode.SIGN.name(), so only SIGN triggers signing
        // at startup.
        intent.putExtra("mode", mode.name());
        intent.putExtra("callFromAnnotationSDK", callFromAnnotationSDK);
        intent.putExtra("autoEnableComment", autoEnableComment);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Same intent as createFileIntent plus a "file_page_feed_sequence" long. It is written after
     * extras, so it wins over an extras entry with that key.
     */
    public static Intent createFileIntentWithSequence(Context context, Board binder, SignDocument signatureFile, Mode mode,
                                                      boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle extras,
                                                      long feedSequence) {
        Intent intent = createFileIntent(context, binder, signatureFile, mode, callFromAnnotationSDK, autoEnableComment, extras);
        intent.putExtra("file_page_feed_sequence", feedSequence);
        return intent;
    }

    public static Intent createAttachmentsIntent(Context context, Board binder, Todo todo, Entity page,
                                                 boolean showTable, boolean showThumbnail, boolean singleView, boolean bottombar,
                                                 boolean enableRadioButton, boolean enableCheckBox) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(todo);
            intent.putExtra("todo", Parcels.wrap(todoVO));
        }
        putViewFlags(intent, showTable, showThumbnail, singleView, bottombar,
                enableRadioButton, "enableRadioButton", enableCheckBox, "enableCheckBox");
        return intent;
    }

    /**
     * The transaction is copied into a BinderTransactionVO, and the FileHolder is put as it is.
     * Each is written only when non-null.
     */
    public static Intent createAttachmentsHolderIntent(Context context, Board binder, Transaction transaction, Entity page,
                                                       FileHolder fileHolder, boolean showTable, boolean showThumbnail,
                                                       boolean singleView, boolean bottombar, boolean saveAsVisible,
                                                       boolean displayFlag) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        if (transaction != null) {
            BinderTransactionVO transactionVO = new BinderTransactionVO();
            transactionVO.copyFrom(transaction);
            intent.putExtra("transaction", Parcels.wrap(transactionVO));
        }
        if (fileHolder != null) {
            intent.putExtra("fileHolder", fileHolder);
        }
        putViewFlags(intent, showTable, showThumbnail, singleView, bottombar,
                saveAsVisible, "saveAsVisible", displayFlag, "displayFlag");
        return intent;
    }

    public static Intent createFileAttachmentsIntent(Context context, Board binder, SignDocument sign, Entity page,
                                                     boolean showTable, boolean showThumbnail, boolean singleView, boolean bottombar,
                                                     boolean enableRadioButton, boolean enableCheckBox) {
        Intent intent = baseIntent(context, binder.getObjectId(), page);
        if (sign != null) {
            BinderFileVO signVO = new BinderFileVO();
            signVO.copyFrom(sign);
            signVO.setSignFile(true);
            intent.putExtra("signatureFile", Parcels.wrap(signVO));
        }
        putViewFlags(intent, showTable, showThumbnail, singleView, bottombar,
                enableRadioButton, "enableRadioButton", enableCheckBox, "enableCheckBox");
        return intent;
    }
}
