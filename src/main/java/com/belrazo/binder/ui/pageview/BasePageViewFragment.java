package com.belrazo.binder.ui.pageview;

import annotate.AnnotationView;
import annotate.DateCallback;
import annotate.ErrorListener;


import app.page.BaseFragment;

import app.config.BooleanResourceCache;

import app.binder2.MepCoreManager;

import document.SvgDocument;
import app.resource2.SvgElement;
import annotate.ShareTarget;
import app.model2.CommentPositionBinder;
import app.model2.SignatureElement;

import app.interactor.AppContext;
import editor.Editor;
import editor.BubbleTagData;
import app.core.ShapeTool;
import editor.TextTagData;

import app.media2.BinderUtil;
import app.media2.MediaUtils;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;

import parcel.ParcelUtils;

import picker.DatePickerDialog;

import popup.FloatingPopupWindow;

import app.res.R;
import app.filepath.FilePathUtils;
import app.permission.PermissionRequester;

import app.signature.SignFieldView;

import style.TextStyleView;

import text.StrokeTextView;

import theme.ColorUtils;

import com.belrazo.binder.ui.common.GestureView;
import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pager.PagerInitData;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.TxnFolderVO;
import com.belrazo.util.Log;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This is Entity pager Fragment, via which can show your single entity or even the list of the
 * entities(pages or files) in the same folder.
 */
public abstract class BasePageViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener, BinderPager.CorePagerListener, PagerView.PagerViewListener, AnnotationView,
                                                                           GestureView.GestureListener, View.OnClickListener, View.OnDragListener {
    private static final String TAG = "b";
    protected BinderPager pager;
    protected BinderPagerAdapter pagerAdapter;
    /*
     * The main entity to show.
     */
    protected Entity mainEntity;
    /*
     * The parent folder if the main entity is in a folder
     */
    private FolderItem binderFolder;
    /*
     * The parent Binder of the main entity.
     */
    protected Board binder;
    protected PagerInitData sortConfig;
    /**
     * Set to true only by updateEntityFlags, once the start file has a transaction with nonzero
     * status outside a temp binder. This class never sets it back to false.
     */
    protected boolean loaded = false;
    /**
     * Worked out by updateEntityFlags under the same conditions as loaded; otherwise it keeps its
     * initial false.
     */
    protected boolean readOnly = false;
    private DataSetObserver adapterObserver;
    private Toast toast;
    /**
     * File shown at the last selected pager position. showPageTitleToast compares against it
     * before onPageSelected overwrites it, so a move within the same file shows no title toast.
     */
    private FileItem currentPage;
    protected boolean fullScreen;
    private AppCompatTextView editItem, deleteItem, moveItem, rotateItem, signItem, textStyleItem;
    private View editDivider, deleteDivider, contextMenuView;
    private PopupWindow bubblePlayPopup, textStylePopup;
    private FloatingPopupWindow selectContextMenu, bubbleTextPopup;
    /**
     * One handler shared by all instances of this class; it only delays the page title toast.
     */
    private static Handler handler = new Handler();
    private ImageView bubblePlayImage;
    /**
     * Top-left corner of the text style popup in window pixels. placeStamp sets it, and the
     * popup's drag listener moves it.
     */
    private int textStyleX, textStyleY;
    /**
     * Subtracted from the drop Y when a sign field is dropped straight onto the pager. This class
     * reads it but never sets it.
     */
    protected int dragTopOffset;
    /*
     * The actual page sorter: sort type 0 sorts by name, 2 by title, any other by time.
     */
    public Comparator<Entity> pageSortComparator = new Comparator<Entity>() {
        @Override
        public int compare(Entity lhs, Entity rhs) {
            // sortConfig is read on every compare, so changing its index changes later sorts.
            // onPagesLoaded only sorts when sortConfig is non-null, so it is non-null here.
            int sortType = sortConfig.getIndex();
            if (sortType == 0) {
                return compareByName(lhs, rhs);
            }
            if (sortType == 2) {
                return compareByTitle(lhs, rhs);
            }
            return compareByTime(lhs, rhs);
        }
    };

    private boolean isSupportedImageType(String type) {
        // Returns true only for a MIME type that starts with "image/" and appears in the
        // IMAGE_MIME_TYPES array. A null type, a non-image type or an image type not in the list
        // shows the unsupported-file alert and returns false, so callers must not alert again. For
        // example "image/png" in the list gives true, and "video/mp4" gives the alert and false.
        boolean supported = false;
        if (type != null && type.startsWith("image/")) {
            String[] imageTypes = getImageMimeTypes();
            for (String imageType : imageTypes) {
                if (TextUtils.equals(imageType, type)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                showUnsupportedFileAlert();
            }
            return supported;
        } else {
            showUnsupportedFileAlert();
        }
        return false;
    }

    /**
     * Returns the layout resource of this fragment.
     */
    protected abstract int getLayoutResId();
    /**
     * Overridable
     */
    public boolean supportsRotation() {
        // drawShape shows the rotate item in the mode 1 sign menu only when this returns true.
        return true;
    }

    /**
     * Sets the loaded and read-only flags from the transaction attached to the page.
     *
     * @param page - selected page
     */
    private void updateEntityFlags(final FileItem page) {
        //do nothing if no page or page has no transaction info attached
        if (page == null) {
            // A null page leaves loaded and readOnly as they are.
            return;
        }
        // A missing transaction or one with status 0 also leaves both flags unchanged.
        Transaction txn = page.getAttachedTransaction();
        if (txn == null || txn.getStatus() == 0) {
            return;
        }
        // onCreate creates binder before calling this, so the check only matters if a subclass
        // calls it earlier. A temp binder leaves the flags unchanged.
        if (binder != null) {
            if (binder.isTemp()) {
                return;
            }
        }
        loaded = true;

        // Transaction type 30 is read-only by itself. Any other type with a signer, in a binder
        // whose isTypeOneHundred is true, is read-only when the binder's last workflow has type 20
        // or 30. Every remaining case clears readOnly.
        if (txn.getType() == 30) {
            readOnly = true;
        } else if (txn.getSigner() != null && binder != null && binder.isTypeOneHundred()) {
            if (binder.getLastWorkflow().getType() == 20) {
                readOnly = true;
            } else if (binder.getLastWorkflow().getType() == 30) {
                readOnly = true;
            } else {
                readOnly = false;
            }
        } else {
            readOnly = false;
        }
    }

    private static SimpleDateFormat createDateFormat(boolean defaultFormat, String pattern) {
        String datePattern;
        // Editor mode 4 (defaultFormat) or a missing group pattern uses the locale's best pattern
        // for a year-month-day skeleton, with "dd/MM/yyyy" as the fallback if the platform returns
        // nothing.
        if (defaultFormat || TextUtils.isEmpty(pattern)) {
            datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy.MM.dd");
            if (TextUtils.isEmpty(datePattern)) {
                datePattern = "dd/MM/yyyy";
            }
        } else {
            // The group pattern is translated into SimpleDateFormat letters: "ll" becomes "MMM dd,
            // yyyy", a "DD" that is not part of "DDD" becomes "dd", and every "Y" becomes "y". For
            // example "MM/DD/YYYY" becomes "MM/dd/yyyy", which avoids SimpleDateFormat's
            // day-of-year and week-year letters.
            if (pattern.equals("ll")) {
                pattern = "MMM dd, yyyy";
            } else if (pattern.contains("DD") && !pattern.contains("DDD")) {
                pattern = pattern.replace("DD", "dd");
            }
            datePattern = pattern.replaceAll("Y", "y");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        // Non-lenient, so when selectDate parses text with an out-of-range field it throws
        // ParseException instead of rolling the value over.
        sdf.setLenient(false);
        return sdf;
    }

    private String[] getImageMimeTypes() {
        // This one resource list drives both the picker's MIME filter and the check of the file
        // that comes back.
        return getResources().getStringArray(R.array.IMAGE_MIME_TYPES);
    }

    private void startImagePicker(int requestCode) {
        Intent imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.MULTIPLE_MIME_TYPES)) {
            imagePickerIntent.setType("image/*");
        } else {
            imagePickerIntent.setType("*/*");
            imagePickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, getImageMimeTypes());
        }
        startActivityForResult(imagePickerIntent, 201);
    }

    /**
     * Static, so it holds the callback from the most recent selectDate call of any instance.
     * onDatePicked reports to it.
     */
    private static DateCallback dateCallback;

    private static void onDatePicked(SimpleDateFormat dateFormat, int year, int month, int day, boolean positive) {
        // A non-positive dialog result reports an empty string to the callback. A positive result
        // formats the chosen day with the same formatter selectDate used to parse the starting
        // date, so the text returned matches the text expected.
        if (!positive) {
            dateCallback.onDateSelected("");
        } else {
            Calendar cal = Calendar.getInstance();
            // Calendar.set takes a zero-based month, which matches what the date listener passes
            // through.
            cal.set(year, month, day);
            String date = dateFormat.format(cal.getTime());
            dateCallback.onDateSelected(date);
        }
    }

    /**
     * Used as the OK action of the discard dialog in finishEditing.
     */
    private static void doNothing() {

    }

    private void disablePagerSwipe() {
        pager.setPagingEnabled(false);
    }

    private void showToast(String bubbleContent) {
        // No title toast is shown in editor mode 4.
        if (Editor.getInstance().getMode() == 4) {
            return;
        }
        // One Toast is reused across calls, so a new title replaces the text of the current one
        // instead of queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(AppContext.getAppContext(), bubbleContent, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(bubbleContent);
        }
        toast.show();
    }

    private void onSignatureMenuClick(View v) {
        // Set as the sign item's listener for page type 90 in editor mode 4. It calls
        // onSelectionAction instead of the signSelected call that onClick makes for that item.
        this.getPrimaryFragment().onSelectionAction();
    }

    private void showUnsupportedFileAlert() {
        MXAlertDialog.showMessage(getContext(), getString(R.string.UNSUPPORTED_FILE_MESSAGE), null);
    }

    private void updateSignButtonText() {
        // For a document of type 100 (an SvgDocument), the label depends on whether the document
        // is signable and whether the primary fragment has selected elements: signable with a
        // selection gives SIGN_AND_NEXT, signable alone gives SIGN_NOW, not signable with a
        // selection gives SEND_NEXT, and neither gives SIGN_ALL. Other documents get SIGN.
        // signItem must already be inflated by drawShape.
        if (AppContext.getInstance().getCurrentDocument() != null &&
            AppContext.getInstance().getCurrentDocument().getType() == 100) {
            SvgDocument svgDocument = (SvgDocument) AppContext.getInstance().getCurrentDocument();
            boolean isCanvasSelected = false;
            List<SvgElement> selectedElements = this.getPrimaryFragment().getSelectedElements();
            if (selectedElements != null && !selectedElements.isEmpty()) {
                isCanvasSelected = true;
            }
            if (svgDocument.isSignable()) {
                signItem.setText(isCanvasSelected ? R.string.SIGN_AND_NEXT : R.string.SIGN_NOW);
            } else {
                signItem.setText(isCanvasSelected ? R.string.SEND_NEXT : R.string.SIGN_ALL);
            }
        } else {
            signItem.setText(R.string.SIGN);
        }
    }

    private void showPageTitleToast(int position) {
        if (pagerAdapter == null) {
            return;
        }
        // Neighbours at position -1 and +1 are resolved to files so the code can tell whether the
        // new position lies inside a file with several pages.
        Entity preEntity = toBinderFile(pagerAdapter.getEntity(position - 1));
        Entity nextEntity = toBinderFile(pagerAdapter.getEntity(position + 1));

        FileItem currentEntity = toBinderFile(pagerAdapter.getEntity(position));
        // The name toast is posted after one second only when the file differs from currentPage
        // and a neighbouring position maps to the same file. Example: positions 3 to 5 are pages
        // of "Report" and 6 is another file. Moving from 6 to 5 toasts "Report", because position
        // 4 is also Report. Moving to a file with a single page shows nothing.
        if (currentEntity != null && !currentEntity.equals(currentPage)) {
            if ((preEntity != null && preEntity.equals(currentEntity)) || (nextEntity != null && nextEntity.equals(currentEntity))) {
                String fileName = currentEntity.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    handler.postDelayed(() -> showToast(fileName), 1000L);
                }
            }
        } else {
            // If the selection stays on the same file, any toast already showing is cancelled.
            if (currentPage != null && currentPage.equals(currentEntity) && toast != null) {
                toast.cancel();
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent e) {
    }

    @Override
    public void onError4(ErrorListener error) {

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onProgress(String finishMessage, long max, long progress) {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void onSignatureSaved(String fullName, String initials) {
    }

    @Override
    public void setFullName(String fullName) {
    }

    @Override
    public String formatDate(Date date) {
        return null;
    }

    /**
     * Shows the discard alert.
     */
    @Override
    public void finishEditing() {
        MXAlertDialog.showTitledMessage(getActivity(),
                getString(R.string.DISCARD_TITLE),
                getString(R.string.DISCARD_MESSAGE),
                R.string.OK, BasePageViewFragment::doNothing);
    }

    /** A binder deleted or inactive (not isChannelClosed, which tells an enabled one) is read-only. */
    protected boolean isBinderReadOnly() {
        // Delegates the channel check on binder to BinderUtil and returns its negation.
        return !BinderUtil.isChannelClosed(binder);
    }

    @Override
    public void save() {
    }

    @Override
    public void dismiss() {

    }

    @Override
    public void setRedoEnabled(boolean enabled) {
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
    }

    /**
     * Clears the annotation selection
     */
    @Override
    public void clearSelection() {
        if (pager != null) {
            pager.clearSelection();
        }
    }

    /**
     * Requests the permissions and then opens the image picker.
     */
    @Override
    public void showSaveProgress() {
        // Does nothing while the fragment is not attached to an activity. Otherwise the permission
        // request (code 20150) is made with startImagePicker as the follow-up.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionRequester.requestPermission(activity, 20150, this::startImagePicker);
    }

    @Override
    public void reset() {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void selectDate(DateCallback callback, String date) {
        // The callback is stored statically before the dialog opens, so onDatePicked can reach it
        // after the dialog returns.
        dateCallback = callback;
        Calendar.getInstance().setTimeInMillis(System.currentTimeMillis());
        // Editor mode 4 forces the locale default format; other modes use the current group's sign
        // date format.
        boolean defaultFormat = Editor.getInstance().getMode() == 4;
        String pattern = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSignDateFormat();
        SimpleDateFormat dateFormat = createDateFormat(defaultFormat, pattern);
        Calendar calendar = Calendar.getInstance();
        // An existing date presets the dialog. Text that does not match the formatter logs a
        // warning, and the dialog opens on the current day instead.
        if (!TextUtils.isEmpty(date)) {
            try {
                Date parsed = dateFormat.parse(date);
                if (parsed != null) {
                    calendar.setTimeInMillis(parsed.getTime());
                }
            } catch (ParseException e) {
                Log.w(TAG, "selectDate: unknown date format -> {}", date);
                e.printStackTrace();
            }
        }
        // The format hint appears only when the group pattern is in use. The Clear button label is
        // set only when a date was passed in; otherwise the label is empty.
        new DatePickerDialog.Builder(requireContext())
                .setAccentColor(ColorUtils.getColor(requireContext(), R.attr.ACCENT_COLOR, 0))
                .setPositiveButton(AppContext.getResourceString(R.string.OK), null)
                .setNegativeButton(AppContext.getResourceString(R.string.CANCEL), null)
                .setCalendar(calendar)
                .setMessage(!defaultFormat && !TextUtils.isEmpty(pattern) ? getString(R.string.DATE_FORMAT_HINT, pattern) : "")
                .setTitle(AppContext.getResourceString(R.string.SELECT_DATE))
                .setNeutralButton(!TextUtils.isEmpty(date) ? AppContext.getResourceString(R.string.CLEAR) : "", null)
                .setOnDateSetListener((year, month, day, positive) -> onDatePicked(dateFormat, year, month, day, positive))
                .show();
    }

    private int compareByTime(Entity lhs, Entity rhs) {
        // Each side's key is its updated time: a page uses its file resource and a file uses
        // itself. A page without a file, or any other entity, counts as 0.
        long id1 = 0, id2 = 0;
        if (lhs instanceof BinderPage) {
            BinderPage page = (BinderPage) lhs;
            FileItem fileResource = page.getFileResource();
            if (fileResource != null) {
                id1 = fileResource.getUpdatedTime();
            }
        } else if (lhs instanceof FileItem) {
            id1 = ((FileItem) lhs).getUpdatedTime();
        }
        if (rhs instanceof BinderPage) {
            BinderPage page = (BinderPage) rhs;
            FileItem fileResource = page.getFileResource();
            if (fileResource != null) {
                id2 = fileResource.getUpdatedTime();
            }
        } else if (rhs instanceof FileItem) {
            id2 = ((FileItem) rhs).getUpdatedTime();
        }
        // Ordering count 0 sorts oldest first; any other count, or a null sortConfig, sorts newest
        // first. Example with times 100 and 200: count 0 returns -1, so the older item comes
        // first, and count 1 returns 1.
        if (id1 < id2) {
            return sortConfig != null && sortConfig.getCount() == 0 ? -1 : 1;
        }
        if (id1 > id2) {
            return sortConfig != null && sortConfig.getCount() == 0 ? 1 : -1;
        }
        return 0;
    }

    private int compareByName(Entity lhs, Entity rhs) {
        // Raw names are compared ignoring case. Count 0 gives A to Z, and any other count or a
        // null sortConfig reverses it; "apple" against "Banana" is negative at count 0. An empty
        // name on either side, or equal names, falls back to compareByTime.
        String name1 = MediaUtils.getRawName(lhs);
        String name2 = MediaUtils.getRawName(rhs);
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int compare = name1.compareToIgnoreCase(name2);
            if (compare != 0) {
                return sortConfig == null || sortConfig.getCount() != 0 ? -compare : compare;
            }
        }
        return compareByTime(lhs, rhs);
    }

    private int compareByTitle(Entity lhs, Entity rhs) {
        // Same rule as compareByName, applied to getEntityTitle. Entities that are neither pages
        // nor files get "UNKNOWN", which is non-empty and so takes part in the name comparison.
        String name1 = getEntityTitle(lhs);
        String name2 = getEntityTitle(rhs);
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int compare = name1.compareToIgnoreCase(name2);
            if (compare != 0) {
                return sortConfig == null || sortConfig.getCount() != 0 ? -compare : compare;
            }
        }
        return compareByTime(lhs, rhs);
    }

    @Override
    public void setShapeDrawTool(ShapeTool shapeTool) {

    }

    @Override
    public void showPage(SvgElement page) {
    }

    @Override
    public void scrollTo(float x, float y) {
    }

    @Override
    public void addAnnotation(SignatureElement annotation) {
    }

    @Override
    public void setAnnotations(List<SignatureElement> annotations) {
    }

    @Override
    public void setFontSize(Integer color, float fontSize) {
    }

    @Override
    public void addSignature(CommentPositionBinder binder) {
    }

    @Override
    public boolean isNameTaken(String name) {
        return false;
    }

    @Override
    public void openShare(ShareTarget shareTarget, String fileName) {
    }

    @Override
    public void onFileReady(String fileUrl, String fileName, String fileType, long fileSize, String userId, String token) {
    }

    @Override
    public void applyTool(BubbleTagData bubbleTagData) {
    }

    @Override
    public void removeTool(BubbleTagData bubbleTagData) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position={}", position);
        // The toast check must run before currentPage is updated, because it compares the new
        // position against the previous file.
        showPageTitleToast(position);
        if (pagerAdapter != null) {
            currentPage = toBinderFile(pagerAdapter.getEntity(position));
        }
    }

    @Override
    public void onProgress(int position) {
        // Forwarded to onPageSelected, so progress moves get the same toast and currentPage
        // tracking as swipes.
        onPageSelected(position);
    }

    protected FileItem toBinderFile(Entity entity) {
        // A page maps to its file resource, which may be null. A file maps to itself. Anything
        // else, including null, gives null.
        if (entity instanceof BinderPage) {
            return ((BinderPage) entity).getFileResource();
        } else if (entity instanceof FileItem) {
            return (FileItem) entity;
        }
        return null;
    }

    protected void setCurrentPage(int position) {
        if (pager != null) {
            // Jumps straight to the position with no smooth scroll animation.
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Changes the fullscreen state.
     */
    protected void setFullScreen(boolean fullScreen) {
        // The flag records the state for isFullScreen, and DialogUtils applies it to the hosting
        // activity.
        this.fullScreen = fullScreen;
        if (fullScreen) {
            DialogUtils.setFullScreenMode(true, getActivity());
        } else {
            DialogUtils.setFullScreenMode(false, getActivity());
        }
    }

    /**
     * Whether in fullscreen state.
     */
    protected boolean isFullScreen() {
        return this.fullScreen;
    }

    @Override
    public void onPagesLoaded(List<Entity> entities) {
        // Sorts in place the list the pager passes in, and only when a sort type was given: the
        // "sortType" argument defaults to -1.
        if (sortConfig != null && sortConfig.getIndex() != -1) {
            Collections.sort(entities, pageSortComparator);
        }
    }

    public RectF toScreenRect(RectF rectF) {
        // Works on a copy, so the caller's rect is left unchanged. Only top and bottom are
        // shifted, by the primary fragment's Y position in the window. Example: a fragment at
        // window Y 120 turns top 50 into 170, and X stays as it is.
        RectF rf = new RectF(rectF);
        int paddingTop[] = new int[2];
        this.getPrimaryFragment().getLocationInWindow(paddingTop);
        rf.top = rf.top + paddingTop[1];
        rf.bottom = rf.bottom + paddingTop[1];
        return rf;
    }

    protected int getCurrentPageIndex() {
        if (pager != null) {
            // Returns -1 while there is no pager, before onCreateView.
            return pager.getCurrentItem();
        }
        return -1;
    }

    public Entity getCurrentEntity() {
        // With no pager, the adapter is asked for index -1.
        int index = getCurrentPageIndex();
        if (pagerAdapter != null) {
            return pagerAdapter.getEntity(index);
        }
        return null;
    }

    @Override
    public void drawText(String bubbleText, float x, float y, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        Log.d(TAG,
              "showBubbleText() called with: text = [" + bubbleText +
              "], x = [" + x +
              "], y = [" + y +
              "], fontColor = [" + fontColor +
              "], fontSize = [" + fontSize +
              "], strokeColor = [" + strokeColor +
              "], strokeWidth = [" + strokeWidth + "], typeface = [" + typeface + "]");
        // The bubble text is one StrokeTextView, styled with the given colour, size, stroke and
        // typeface, inside a vertical LinearLayout.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView book = new StrokeTextView(getActivity(), fontColor, fontSize, strokeColor, strokeWidth, typeface);
        book.setText(bubbleText);
        // The anchor is a zero-size rect at (x, y), and the popup sits above it. Unlike drawShape,
        // these coordinates are not passed through toScreenRect.
        RectF anchorRect = new RectF(x, y, x, y);
        linearLayout.addView(book, wrapParams);
        // bubbleTextPopup is replaced on every call; onDestroy dismisses the current one if it is
        // still showing.
        bubbleTextPopup = new FloatingPopupWindow(linearLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).setGravity(
                FloatingPopupWindow.ABOVE).setAnchorRect(anchorRect).setBackgroundRes(R.color.POPUP_BACKGROUND).setFocusableEnabled(true);
        bubbleTextPopup.showAt(getActivity().getWindow().getDecorView());
        // Paging stays enabled while the text bubble is up and is enabled again when it is
        // dismissed.
        pager.setPagingEnabled(true);
        bubbleTextPopup.setOnDismissListener(() -> pager.setPagingEnabled(true));
    }

    @Override
    public void drawShape(RectF rect, ShapeTool shapeDrawStyle, boolean isMultipleSelect,
                          int pageType, boolean isLocked, boolean isSign) {
        // A selection whose rect touches or crosses any pager edge gets no menu. For example, left
        // at 0 or bottom equal to the pager height returns early.
        if (rect.left <= 0 || rect.right >= pager.getWidth() || rect.bottom >= pager.getHeight() || rect.top <= 0) {
            return;
        }
        // In editor mode 2 the sign tool never shows the menu.
        if (shapeDrawStyle == ShapeTool.Sign && Editor.getInstance().getMode() == 2) {
            return;
        }
        // The menu view is inflated and wired to onClick only once. Later calls just change
        // visibility, so an item hidden by one branch stays hidden in later calls unless a branch
        // shows it again.
        if (contextMenuView == null) {
            contextMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.SELECT_CONTEXT_MENU, null);
            contextMenuView.findViewById(R.id.COPY_ITEM).setOnClickListener(this);
            contextMenuView.findViewById(R.id.DUPLICATE_ITEM).setOnClickListener(this);
            editDivider = contextMenuView.findViewById(R.id.EDIT_DIVIDER);
            textStyleItem = contextMenuView.findViewById(R.id.TEXT_STYLE_ITEM);
            textStyleItem.setOnClickListener(this);
            deleteDivider = contextMenuView.findViewById(R.id.DELETE_DIVIDER);
            editItem = contextMenuView.findViewById(R.id.EDIT_ITEM);
            deleteItem = contextMenuView.findViewById(R.id.DELETE_ITEM);
            editItem.setOnClickListener(this);
            deleteItem.setOnClickListener(this);
            moveItem = contextMenuView.findViewById(R.id.MOVE_ITEM);
            moveItem.setOnClickListener(this);
            rotateItem = contextMenuView.findViewById(R.id.ROTATE_ITEM);
            rotateItem.setOnClickListener(this);
            signItem = contextMenuView.findViewById(R.id.SIGN_ITEM);
            signItem.setOnClickListener(this);
        }
        // While the menu is showing, a new selection does not move it; clearAll has to dismiss it
        // first.
        if (selectContextMenu != null && selectContextMenu.isShowing()) {
            return;
        }
        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rect, shapeDrawStyle, isMultipleSelect);
        // Signature, text and audio bubble selections show edit and delete along with their
        // dividers.
        if (shapeDrawStyle == ShapeTool.Signature ||
            shapeDrawStyle == ShapeTool.Text ||
            shapeDrawStyle == ShapeTool.AudioBubble) {
            editItem.setVisibility(View.VISIBLE);
            editDivider.setVisibility(View.VISIBLE);
            deleteItem.setVisibility(View.VISIBLE);
            deleteDivider.setVisibility(View.VISIBLE);
        } else if (shapeDrawStyle == ShapeTool.Sign) {
            editItem.setVisibility(View.GONE);
            editDivider.setVisibility(View.GONE);
            contextMenuView.findViewById(R.id.DUPLICATE_ITEM).setVisibility(View.GONE);
            // Editor mode 1 relabels the copy item as EDIT. Move is shown only for page type 90
            // when the field is neither locked nor signed, and rotate follows supportsRotation.
            if (Editor.getInstance().getMode() == 1) {
                contextMenuView.findViewById(R.id.COPY_ITEM).setVisibility(View.VISIBLE);
                ((AppCompatTextView) contextMenuView.findViewById(R.id.COPY_ITEM)).setText(R.string.EDIT);
                contextMenuView.findViewById(R.id.EXTRA_ITEM).setVisibility(View.GONE);
                boolean isMove = pageType == 90 && !isLocked && !isSign;
                moveItem.setVisibility(isMove ? View.VISIBLE : View.GONE);
                rotateItem.setVisibility(supportsRotation() ? View.VISIBLE : View.GONE);
                deleteItem.setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);
            } else if (Editor.getInstance().getMode() == 4) {
                contextMenuView.findViewById(R.id.COPY_ITEM).setVisibility(View.VISIBLE);
                ((AppCompatTextView) contextMenuView.findViewById(R.id.COPY_ITEM)).setText(R.string.EDIT);
                contextMenuView.findViewById(R.id.EXTRA_ITEM).setVisibility(View.GONE);
                boolean isTextStyle = pageType == 120;
                textStyleItem.setVisibility(isTextStyle ? View.VISIBLE : View.GONE);
                deleteItem.setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);
                if (isSign) {
                    if (pageType == 90) {
                        signItem.setVisibility(View.VISIBLE);
                        signItem.setOnClickListener(this::onSignatureMenuClick);
                        updateSignButtonText();
                    } else if (pageType == 100) {
                        signItem.setVisibility(View.VISIBLE);
                        updateSignButtonText();
                    }
                } else {
                    signItem.setVisibility(View.GONE);
                }
                ((AppCompatTextView) contextMenuView.findViewById(R.id.COPY_ITEM)).setText(R.string.EDIT);
            } else if (Editor.getInstance().getMode() == 2) {
                contextMenuView.findViewById(R.id.COPY_ITEM).setVisibility(View.GONE);
                contextMenuView.findViewById(R.id.EXTRA_ITEM).setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);
                deleteItem.setVisibility(View.GONE);
                updateSignButtonText();
            }
        } else {
            // Other tools allow editing only a single selection, and delete stays hidden.
            editItem.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            editDivider.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            deleteItem.setVisibility(View.GONE);
            deleteDivider.setVisibility(View.GONE);
        }
        // The anchor rect is fixed when the popup is created. A popup that is no longer showing
        // is created again, so the call anchors to the new selection.
        if (selectContextMenu == null || !selectContextMenu.isShowing()) {
            selectContextMenu = new FloatingPopupWindow(contextMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).setGravity(FloatingPopupWindow.ABOVE)
                    .setAnchorRect(toScreenRect(rect))
                    .setBackgroundColor(Color.BLACK);
        }
        // The popup is shown over the decor view, with its anchor converted by toScreenRect into
        // window coordinates.
        selectContextMenu.showAt(getActivity().getWindow().getDecorView());
    }

    @Override
    public void clearAll() {
        // Dismissing the menu and dropping it makes the next drawShape build a new popup anchored
        // to the new selection.
        if (selectContextMenu != null && selectContextMenu.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            selectContextMenu.dismiss();
            selectContextMenu = null;
        }
    }

    @Override
    public void placeStamp(final TextTagData textTagData, final float x, final float y) {
        Log.d(TAG, "showTextStyleSelectView() called with: textTagData = [" + textTagData + "], x = [" + x + "], y = [" + y + "]");

        // The style bar edits the given TextTagData object in place. Each listener callback
        // changes one field and pushes the same object back through updateTextTag.
        final TextStyleView textStyleView = new TextStyleView(getActivity());
        textStyleView.initView();
        // Dragging moves the popup: ACTION_DOWN stores the offset between the popup corner and the
        // finger, and ACTION_MOVE keeps that offset. Returning true consumes every touch on the
        // bar. The update is skipped once hideToolbar has cleared textStylePopup.
        textStyleView.setOnTouchListener(new View.OnTouchListener() {
            private float offsetX, offsetY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        offsetX = textStyleX - motionEvent.getRawX();
                        offsetY = textStyleY - motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        textStyleX = (int) (motionEvent.getRawX() + offsetX);
                        textStyleY = (int) (motionEvent.getRawY() + offsetY);
                        if (textStylePopup != null) {
                            textStylePopup.update(textStyleX, textStyleY, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        break;
                }
                return true;
            }
        });
        textStyleView.setTextTagData(textTagData);
        // Measured with UNSPECIFIED specs before the popup exists, so getMeasuredWidth and
        // getMeasuredHeight are ready for the placement math below.
        textStyleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textStyleView.setListener(new TextStyleView.Listener() {
            @Override
            public void onFontColorChanged(int color) {
                textTagData.fontColor = color;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onStrokeColorChanged(int color) {
                textTagData.strokeColor = color;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onClose() {
                getPrimaryFragment().closeTextStyle();
            }

            @Override
            public void onFontSizeIncrease() {
                // Each tap changes the font size by exactly 1.
                textTagData.fontSize += 1;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onFontNameChanged(String fontName) {
                textTagData.fontName = fontName;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onFontSizeDecrease() {
                textTagData.fontSize -= 1;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onBoldChanged(boolean bold) {
                textTagData.bold = bold;
                getPrimaryFragment().updateTextTag(textTagData);
            }

            @Override
            public void onItalicChanged(boolean italic) {
                textTagData.italic = italic;
                getPrimaryFragment().updateTextTag(textTagData);
            }
        });
        // The bar is centred horizontally on x, with its bottom at y. Example: x 500, y 400,
        // measured width 300 and height 80 place the corner at (350, 320).
        textStyleX = (int) x - textStyleView.getMeasuredWidth() / 2;
        textStyleY = (int) y - textStyleView.getMeasuredHeight();
        textStylePopup = new PopupWindow(textStyleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textStylePopup.setOutsideTouchable(false);
        textStylePopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, textStyleX, textStyleY);
    }

    @Override
    public void hideToolbar() {
        Log.d(TAG, "hideTextStyleSelectView() called with: ");
        // Clearing the field after dismissing it stops the drag listener from updating a closed
        // popup.
        if (textStylePopup != null) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
    }

    @Override
    public void updateBounds(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        // Does nothing while the fragment is not added, because getResources would need an
        // attached context.
        if (isAdded()) {
            int size = (int) getResources().getDimension(R.dimen.BUBBLE_PLAY_SIZE);
            // The image and popup are created lazily and kept. After onDestroy clears the popup,
            // the next call builds both again.
            if (bubblePlayPopup == null) {
                bubblePlayImage = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                bubblePlayImage.setLayoutParams(params);
                bubblePlayImage.getLayoutParams().height = size;
                bubblePlayImage.getLayoutParams().width = size;
                bubblePlayImage.setImageResource(R.drawable.BUBBLE_PLAY_ANIMATION);
                bubblePlayImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                bubblePlayPopup = new PopupWindow(bubblePlayImage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The cast relies on BUBBLE_PLAY_ANIMATION being an animation-list drawable.
            AnimationDrawable animation = (AnimationDrawable) bubblePlayImage.getDrawable();
            if (isShow) {
                // Half the indicator size is subtracted so the indicator is centred on the rect.
                // Example: size 48 and a window centre of (200, 300) give the corner (176, 276).
                int padding = size / 2;
                rectF = toScreenRect(rectF);
                bubblePlayPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, (int) rectF.centerX() - padding, (int) rectF.centerY() - padding);
                animation.start();
            } else {
                animation.stop();
                bubblePlayPopup.dismiss();
            }
        }
    }

    @Override
    public void showStrokeSettingButton(Integer color, float width) {
        Log.d(TAG, "showStrokeSettingButton() called with: color = [" + color + "], width = [" + width + "]");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed below are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201:
                if (resultCode == Activity.RESULT_OK) {
                    // With the multi-MIME picker, a file of an unsupported type stops here.
                    // isSupportedImageType has already shown the alert.
                    if (BooleanResourceCache.getInstance().isEnabled(R.bool.MULTIPLE_MIME_TYPES)) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            String type = getContext().getContentResolver().getType(uri);
                            if (!isSupportedImageType(type)) {
                                Log.e(TAG, "The image file is not supported.");
                                return;
                            }
                        }
                    }
                    // The content URI is resolved to a file path before the image annotation is
                    // added. A null path, or no current page fragment, only logs.
                    String imgPath = FilePathUtils.getPath(getContext(), data.getData());
                    if (imgPath != null) {
                        if (getPrimaryFragment() != null) {
                            getPrimaryFragment().addImage(imgPath);
                        } else {
                            Log.i(TAG, "getPrimaryFragment() is null.");
                        }
                    } else {
                        Log.e(TAG, "The image path is null when add image annotation.");
                    }
                }
                break;
            case 202:
            // Both codes return a signature image path under "KEY_SIGN_FILE_PATH", which is passed
            // to the current page fragment.
            case 204:
                if (resultCode == Activity.RESULT_OK) {
                    String path = data.getStringExtra("KEY_SIGN_FILE_PATH");
                    getPrimaryFragment().addSignatureFile(path);
                }
                break;
            case 203:
                if (resultCode == Activity.RESULT_OK) {
                    // The edited bubble tag comes back as the "BubbleTagData" parcelable extra.
                    BubbleTagData data1 = data.getParcelableExtra("BubbleTagData");
                    getPrimaryFragment().addBubbleTag(data1);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch for the selection menu items wired in drawShape. Delete and move both call
        // onSelectionAction on the current page fragment.
        if (v.getId() == R.id.EDIT_ITEM) {
            getPrimaryFragment().editSelected();
        } else if (v.getId() == R.id.DELETE_ITEM) {
            getPrimaryFragment().onSelectionAction();
        } else if (v.getId() == R.id.MOVE_ITEM) {
            getPrimaryFragment().onSelectionAction();
        } else if (v.getId() == R.id.TEXT_STYLE_ITEM) {
            this.getPrimaryFragment().showTextStyleMenu();
        } else if (v.getId() == R.id.COPY_ITEM) {
            this.getPrimaryFragment().copySelected();
        } else if (v.getId() == R.id.DUPLICATE_ITEM) {
            this.getPrimaryFragment().duplicateSelected();
        } else if (v.getId() == R.id.SIGN_ITEM) {
            this.getPrimaryFragment().signSelected();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Passed on to the pager so its page views get the new configuration. This needs the view,
        // because pager is only set in onCreateView.
        this.pager.dispatchConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Without arguments, sortConfig, mainEntity and binder stay null, and only the data set
        // observer is created.
        if (getArguments() != null) {
            sortConfig = new PagerInitData();
            //Recover the main entity from the saved state if necessary
            Object object = null;
            // The entity saved by onSaveInstanceState (the one on screen) takes priority over the
            // argument. After recreation the pager therefore restarts at the page last shown.
            if (savedInstanceState != null) {
                Parcelable parcelable = savedInstanceState.getParcelable("entity");
                object = ParcelUtils.unwrap(parcelable);
            }
            if (object == null) {
                Parcelable parcelable = getArguments().getParcelable("entity");
                object = ParcelUtils.unwrap(parcelable);
            }
            FileItem startAttachable = null;
            // Only the item id and object id are copied into new model objects. For a page, the
            // start file is whatever getFileResource returns for the new page.
            if (object instanceof BinderPageVO) {
                mainEntity = new BinderPage();
                BinderPageVO page = (BinderPageVO) object;
                mainEntity.setId(page.getItemId());
                mainEntity.setObjectId(page.getObjectId());
                startAttachable = ((BinderPage) mainEntity).getFileResource();
            } else if (object instanceof BinderFileVO) {
                mainEntity = new FileItem();
                BinderFileVO file = (BinderFileVO) object;
                mainEntity.setId(file.getItemId());
                mainEntity.setObjectId(file.getObjectId());
                startAttachable = (FileItem) mainEntity;
            }
            /*
             * Use the folder argument first, then the parent folder of the entity.
             */
            Parcelable parcelable = getArguments().getParcelable("folder");
            Object folderObj = ParcelUtils.unwrap(parcelable);
            // The folder is taken from the "folder" argument as either a binder or transaction
            // folder VO. Failing that, it is the start file's parent folder, and failing that, the
            // separate "BinderFolderVO" argument.
            if (folderObj instanceof BinderFolderVO) {
                binderFolder = ((BinderFolderVO) folderObj).toBinderFolder();
            } else if (folderObj instanceof TxnFolderVO) {
                binderFolder = ((TxnFolderVO) folderObj).toTxnFolder();
            } else if (startAttachable != null) {
                binderFolder = startAttachable.getParentFolder();
                if (binderFolder == null) {
                    //Try to use the BinderFolderVO if the parent folder is null.
                    Parcelable binderFolderVOParcelable = getArguments().getParcelable("BinderFolderVO");
                    BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(binderFolderVOParcelable);
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toBinderFolder();
                    }
                }
            }
            //To get the transaction from the arguments if any
            parcelable = getArguments().getParcelable("transaction");
            // The casts expect these argument parcelables to unwrap to the matching VO types or to
            // null.
            BinderTransactionVO transVO = (BinderTransactionVO) ParcelUtils.unwrap(parcelable);
            Transaction transaction = transVO != null ? transVO.toBinderTransaction() : null;
            // whether to just show this file
            boolean justShowThisFile = getArguments().getBoolean("extra_just_show_this_file", false);
            Log.i(TAG, "onCreate: transaction={} justShowThisFile={}", transaction, justShowThisFile);
            //To get the todo
            parcelable = getArguments().getParcelable("todo");
            BinderTodoVO todoVO = (BinderTodoVO) ParcelUtils.unwrap(parcelable);
            Todo todo = todoVO != null ? todoVO.toBinderTodo() : null;
            Log.i(TAG, "onCreate: todo={}", todo);
            //To get the signatureFile
            parcelable = getArguments().getParcelable("signatureFile");
            BinderFileVO signatureFileVO = (BinderFileVO) ParcelUtils.unwrap(parcelable);
            SignDocument signatureFile = signatureFileVO != null ? signatureFileVO.toSignatureFile() : null;
            Log.i(TAG, "onCreate: signatureFile={}", signatureFile);
            // binder is a new Board that carries only the object id from "binderId".
            binder = new Board();
            binder.setObjectId(getArguments().getString("binderId"));
            // Defaults: sort type -1 (onPagesLoaded does not sort) and ordering 0 (comparators
            // sort ascending).
            sortConfig.setIndex(getArguments().getInt("sortType", -1));
            sortConfig.setCount(getArguments().getInt("sortOrdering", 0));
            sortConfig.setPage(mainEntity);
            sortConfig.setFolder(binderFolder);
            sortConfig.setParentFolder(binder);
            sortConfig.setSubscriber(todo);
            sortConfig.setSource(signatureFile);
            sortConfig.setFilter(transaction);
            sortConfig.setMultiOwner(justShowThisFile);
            // Runs after binder is set, so updateEntityFlags can check whether the binder is a
            // temp binder.
            updateEntityFlags(startAttachable);
        }
        // onCreateView registers the observer on the adapter and onDestroyView unregisters it.
        // Every change is forwarded to onDataChanged.
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }
        };
    }

    protected void onDataChanged() {
        //Sub-class can evaluate the observed events.
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View root = inflater.inflate(getLayoutResId(), container, false);
        // The layout returned by getLayoutResId must contain a BinderPager with id PAGER. This
        // class is its drag, core pager, page container and page change listener.
        pager = root.findViewById(R.id.PAGER);
        pager.setOnDragListener(this);
        pager.setOnCorePagerListener(this);
        pager.setOnPageContainerListener(this);
        if (pager == null) {
            throw new IllegalStateException("No pager component found!");
        }
        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(0);
        // The pager receives the same sortConfig object that the comparators read.
        pager.setTag(sortConfig);
        // The adapter uses the child fragment manager, so page fragments belong to this fragment.
        pagerAdapter = new BinderPagerAdapter(super.getChildFragmentManager());
        pagerAdapter.setHost(this);
        // Page fragments already held by the child fragment manager, such as ones restored from
        // saved state, are pointed at this host again.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof PageContainerFragment) {
                    ((PageContainerFragment) fragment).setPageViewHost(this);
                }
            }
        }
        pagerAdapter.registerDataSetObserver(adapterObserver);
        pager.setAdapter(pagerAdapter);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (pagerAdapter != null) {
            // Pairs with the registration in onCreateView, so a recreated view registers one fresh
            // observer.
            pagerAdapter.unregisterDataSetObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Removes the pager's views and this page change listener, then dismisses each popup that
        // is still showing and clears its field.
        if (pager != null) {
            pager.removeAllViews();
            pager.removeOnPageChangeListener(this);
        }
        if (selectContextMenu != null && selectContextMenu.isShowing()) {
            selectContextMenu.dismiss();
            selectContextMenu = null;
        }
        if (textStylePopup != null && textStylePopup.isShowing()) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
        if (bubbleTextPopup != null && bubbleTextPopup.isShowing()) {
            bubbleTextPopup.dismiss();
            bubbleTextPopup = null;
        }
        if (bubblePlayPopup != null && bubblePlayPopup.isShowing()) {
            bubblePlayPopup.dismiss();
            bubblePlayPopup = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pager != null) {
            // Saves the entity on screen as a page or file VO under "entity", the key onCreate
            // reads first. Any other entity saves nothing, so onCreate falls back to the argument.
            int pagerIndex = pager.getCurrentItem();
            BinderPagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                Entity entity = adapter.getEntity(pagerIndex);
                //Save the current entity.
                if (entity instanceof BinderPage) {
                    BinderPageVO pageVO = new BinderPageVO();
                    pageVO.copyFrom((BinderPage) entity);
                    out.putParcelable("entity", ParcelUtils.wrap(pageVO));
                } else if (entity instanceof FileItem) {
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom((FileItem) entity);
                    out.putParcelable("entity", ParcelUtils.wrap(fileVO));
                }
            }
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
    }

    protected int removeEntity(Entity entity) {
        // The entity is removed through the adapter; the returned value here is -1 in every case.
        if (pagerAdapter != null) {
            pagerAdapter.removeEntity(entity);
        }
        return -1;
    }

    public Entity getMainEntity() {
        return mainEntity;
    }

    public String getEntityTitle(Entity entity) {
        // The title is the file path of a page's file, or of a file. "UNKNOWN" is returned for a
        // page with no file or any other entity.
        if (entity instanceof BinderPage) {
            FileItem fileResource = ((BinderPage) entity).getFileResource();
            if (fileResource != null) {
                return MediaUtils.getFilePath(fileResource);
            }
        } else if (entity instanceof FileItem) {
            return MediaUtils.getFilePath((FileItem) entity);
        }
        return "UNKNOWN";
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    /**
     * @return Whether a todo was passed in the arguments.
     */
    @Override
    public boolean isEditable() {
        return sortConfig != null && sortConfig.getSubscriber() != null;
    }

    /** Redraws the current page. */
    public void refreshViews() {
        // Does nothing before the adapter exists or when there is no current page fragment.
        if (pagerAdapter != null && getPrimaryFragment() != null) {
            getPrimaryFragment().refreshPage();
        }
    }

    public PageContainerFragment getPrimaryFragment() {
        // Casts the adapter's current fragment, so pagerAdapter must already be created by
        // onCreateView. refreshViews and onActivityResult check the result for null before using
        // it.
        return (PageContainerFragment) pagerAdapter.getCurrentFragment();
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Breaking out to return true for ACTION_DRAG_STARTED keeps this listener
                // receiving the rest of the drag events.
                break;
            case DragEvent.ACTION_DROP:
                Log.d(TAG, "----ACTION_DROP----");
                ClipDescription description = event.getClipDescription();
                // Only drags whose local state is a SignFieldView place a field. Other drops are
                // consumed without effect.
                if (!(event.getLocalState() instanceof SignFieldView)) {
                    return true;
                }
                if (description != null) {
                    int y;
                    // On the pager, Y is the event Y minus dragTopOffset. On another view, Y is
                    // lined up by bottom edges and then shifted by DRAG_OFFSET_Y. Example: pager
                    // height 1000, view height 400 and event Y 100 give 1000 - 300 = 700 before
                    // the shift.
                    if (view instanceof BinderPager) {
                        y = ((int) event.getY()) - dragTopOffset;
                    } else {
                        int pagerY = pager.getHeight() - (view.getHeight() - (int) event.getY());
                        y = pagerY + AppContext.getDimensionPixelSize(R.dimen.DRAG_OFFSET_Y);
                    }
                    // Drops above the pager or below its height are ignored.
                    if (y < 0 || y > pager.getHeight()) {
                        return true;
                    }
                    int dropSize = AppContext.getDimensionPixelSize(R.dimen.DROP_UNIT_SIZE);
                    float scaleValue = AppContext.getInstance().getScale();
                    // mapPoints treats the array as one point, so both width and height are
                    // multiplied by the app scale. Example: DROP_UNIT_SIZE 40, scale 1.5 and a
                    // signature at 5 units give 300 by 60.
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleValue, scaleValue);
                    String label = description.getLabel().toString();
                    // The numbers are the field types handed to the page fragment.
                    if (TextUtils.equals(label, "signature")) {
                        float[] floatArray = new float[]{dropSize * 5, dropSize};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(60, event.getX() - floatArray[0] / 2, y, floatArray[0], floatArray[1]);
                        // Subclasses are told the type of each field placed.
                        this.onDropPlaced(60);
                    } else if (TextUtils.equals(label, "ab")) {
                        float[] floatArray = new float[]{dropSize * 4, dropSize};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(70, event.getX() - floatArray[0] / 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(70);
                    } else if (TextUtils.equals(label, "date")) {
                        float[] floatArray = new float[]{dropSize * 5, dropSize};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(80, event.getX() - floatArray[0] / 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(80);
                    } else if (TextUtils.equals(label, "checkbox")) {
                        float checkboxSize = getResources().getDimension(R.dimen.CHECKBOX_SIZE);
                        float[] floatArray = new float[]{checkboxSize, checkboxSize};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(100, event.getX() - floatArray[0] / 2 + 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(100);
                    } else if (TextUtils.equals(label, "text")) {
                        float[] floatArray = new float[]{dropSize * 4, 14};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(90, event.getX() - floatArray[0] / 2 + 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(90);
                    } else if (TextUtils.equals(label, "fullName")) {
                        float[] floatArray = new float[]{dropSize * 5, dropSize};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(110, event.getX() - floatArray[0] / 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(110);
                    } else if (TextUtils.equals(label, "stamp")) {
                        float[] floatArray = new float[]{74, 74};
                        matrix.mapPoints(floatArray);
                        getPrimaryFragment().addDroppedItem(120, event.getX() - floatArray[0] / 2, y, floatArray[0], floatArray[1]);
                        this.onDropPlaced(120);
                    }
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "----ACTION_DRAG_ENTERED----");
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d(TAG, "----ACTION_DRAG_ENDED----");
                // Every drag end reports type 0, including one after a placed drop.
                this.onDropPlaced(0);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "----ACTION_DRAG_EXITED----");
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location updates are only logged and then break to return true.
                Log.d(TAG, "----ACTION_DROP----" + "x=" + event.getX() + " ,y=" + event.getY());
                break;
            default:
                // Unknown drag actions return false.
                return false;
        }
        return true;
    }

    /**
     * Hook that receives a field type after each placed drop and 0 when a drag ends. It is empty
     * here.
     */
    public void onDropPlaced(int type) {
    }
}
