package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.core.ShapeTool;
import app.interactor.ResultCallback;
import app.model2.Entity;
import app.model2.FileItem;
import app.res.R;
import app.resource2.SvgElement;
import editor.BubbleTagData;
import editor.TextTagData;

import com.belrazo.binder.ui.pageview.BasePageViewFragment;

/**
 * One page of the page view's pager: it holds the page's entity (a page or a file), shows the
 * page's content fragment in its frame, and keeps the page's edit state for the page view that
 * hosts it: edit, sign and annotation modes, the selected element, the shape tool, and the
 * annotations added since the last save.
 */
public class PageContainerFragment extends Fragment {
    private static final String ARG_ENTITY_ID = "entity_id";

    private Entity entity;
    private BasePageViewFragment host;
    private FrameLayout contentFrame;

    private boolean editMode;
    private boolean signMode;
    private boolean annotationMode;
    private boolean signatureEditable;
    private boolean ready = true;
    private int scrollOffset;
    private View annotationAnchor;
    private ShapeTool shapeTool;
    private String selectedId;
    private Object selectedAction;
    private final List<SvgElement> selectedElements = new ArrayList<>();
    private final List<Object> pendingChanges = new ArrayList<>();
    /** The strokes drawn on the page (saved at once as its elements) in the current edit, by element id; Undo takes them back. */
    private final List<String> drawnStrokes = new ArrayList<>();

    public static PageContainerFragment newInstance(Entity entity) {
        PageContainerFragment fragment = new PageContainerFragment();
        fragment.entity = entity;
        Bundle args = new Bundle();
        args.putString(ARG_ENTITY_ID, entity != null ? entity.getId() : null);
        fragment.setArguments(args);
        return fragment;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setPageViewHost(BasePageViewFragment host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentFrame = new FrameLayout(inflater.getContext());
        contentFrame.setId(R.id.PAGE_CONTENT);
        return contentFrame;
    }

    /** A page shows by its kind: a note (page type 20) its content, the HTML file at its vector path; any other page its page image. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (entity instanceof app.model2.BinderPage && ((app.model2.BinderPage) entity).getPageType() == 20) {
            contentFrame.addView(new android.webkit.WebView(view.getContext()));
            showNote();
        } else if (entity instanceof app.model2.BinderPage && getContentFragment() == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.PAGE_CONTENT, new com.belrazo.binder.ui.page.image.ImagePageFragment())
                    .commit();
        }
    }

    /** Loads a note's content, the HTML file at its vector path, into its page. */
    private void showNote() {
        String content = ((app.model2.BinderPage) entity).getVectorPath();
        if (content != null) {
            ((android.webkit.WebView) contentFrame.getChildAt(0)).loadUrl(android.net.Uri.fromFile(new java.io.File(content)).toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentFrame = null;
    }

    /** The id of the page shown, or null before the entity is known. */
    public String getPageId() {
        if (entity != null) {
            return entity.getId();
        }
        return getArguments() != null ? getArguments().getString(ARG_ENTITY_ID) : null;
    }

    /** The fragment showing the page's content in this page's frame, or null. */
    public Fragment getContentFragment() {
        return isAdded() ? getChildFragmentManager().findFragmentById(R.id.PAGE_CONTENT) : null;
    }

    public Fragment getCurrentPageView() {
        return getContentFragment();
    }

    /** The view of the page's content, or null before it is shown. */
    public View getPageView() {
        Fragment content = getContentFragment();
        return content != null ? content.getView() : null;
    }

    public void getLocationInWindow(int[] location) {
        if (getView() != null) {
            getView().getLocationInWindow(location);
        }
    }

    public boolean isReady() {
        return ready && isAdded();
    }

    /** Gets the page ready for edits: the content must be shown first. */
    public void prepare(ResultCallback<Void> callback) {
        if (getContentFragment() != null || getView() != null) {
            callback.onSuccess(null);
        } else {
            callback.onError2(-1, "page not shown");
        }
    }

    public void reload(boolean force) {
        if (force) {
            clearSelection();
        }
        Fragment content = getContentFragment();
        if (content != null && content.getView() != null) {
            content.getView().invalidate();
        } else if (contentFrame != null && contentFrame.getChildAt(0) instanceof android.webkit.WebView) {
            // a note shows its content anew (as it is after an edit)
            showNote();
        }
    }

    public void refreshPage() {
        reload(false);
    }

    public void onFolderSelected(FileItem file) {
        if (file != null) {
            entity = file;
        }
    }

    public void onInvalidPassword(FileItem file) {
        ready = false;
    }

    public void onLeavePage() {
        // the fields dropped on the page are kept when it is left (Next saves only the current page's)
        if (hasPendingChanges()) {
            savePendingChanges(null);
        }
        hidePopups();
        clearSelection();
        annotationMode = false;
        drawnStrokes.clear();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            clearSelection();
        }
    }

    /** Drops the current edit: the changes not saved yet, and the strokes drawn, which are deleted from the page. */
    public void cancelEditing() {
        pendingChanges.clear();
        if (getContentFragment() instanceof com.belrazo.binder.ui.page.image.ImageFragment) {
            ((com.belrazo.binder.ui.page.image.ImageFragment) getContentFragment()).deleteElements(drawnStrokes);
        }
        drawnStrokes.clear();
        setEditMode(false);
    }

    /** A stroke drawn on the page was saved as its element: Undo can take it back. */
    public void onStrokeSaved(String elementId) {
        drawnStrokes.add(elementId);
        if (host != null) {
            host.setUndoEnabled(true);
        }
    }

    public void enterSignMode(boolean enter) {
        setSignMode(enter);
    }

    public void setSignMode(boolean signMode) {
        this.signMode = signMode;
    }

    public void setSignatureEditable(boolean editable) {
        this.signatureEditable = editable;
    }

    public boolean isAnnotationMode() {
        return annotationMode;
    }

    public void enterAnnotationMode() {
        annotationMode = true;
        editMode = true;
    }

    public void prepareAnnotation() {
        hidePopups();
        clearSelection();
    }

    public void startAnnotation() {
        enterAnnotationMode();
    }

    public void setAnnotationAnchor(View anchor) {
        this.annotationAnchor = anchor;
    }

    public void onAnnotationProgress(int rc) {
        ready = rc == 0;
    }

    public void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        if (getView() != null) {
            getView().setTranslationY(-offset);
        }
    }

    public ShapeTool getShapeTool() {
        return shapeTool;
    }

    /** The tool picked on the page view's annotation toolbar. */
    public void setShapeTool(ShapeTool shapeTool) {
        this.shapeTool = shapeTool;
    }

    /** The tools whose press or drag works on the page: the pen, the highlighter and the shapes draw, the eraser erases, the Audio tool records. */
    private static final java.util.Set<ShapeTool> DRAWING_TOOLS = java.util.EnumSet.of(ShapeTool.Points, ShapeTool.Highlight,
            ShapeTool.Line, ShapeTool.ArrowLine, ShapeTool.Rect, ShapeTool.Ellipse, ShapeTool.Eraser, ShapeTool.AudioBubble);

    /** The tool that a drag on the page draws with (one of these picked in annotation mode), or null when a drag draws nothing. */
    public ShapeTool drawingTool() {
        return annotationMode && DRAWING_TOOLS.contains(shapeTool) ? shapeTool : null;
    }

    public void onActionSelected(Object action) {
        this.selectedAction = action;
    }

    public void updateSignee() {
        reload(false);
    }

    public void resetPanels() {
        hidePopups();
    }

    public void hidePopups() {
        dismissPopups();
    }

    public void dismissPopups() {
        annotationAnchor = null;
    }

    public void closeTextStyle() {
        hidePopups();
    }

    /** The text style view itself is shown by the host (BasePageViewFragment.placeStamp). */
    public void showTextStyleMenu() {
        hidePopups();
    }

    // Selection

    public void selectItem(String id) {
        this.selectedId = id;
        showSelectionMenu();
    }

    private static final java.util.regex.Pattern RECT_ATTR = java.util.regex.Pattern.compile("\\s(x|y|width|height)=\"([-\\d.]+)\"");

    /** The rect (x, y, width, height, in any order) of an svg rect element's tag; null for any other tag or one that lacks them. */
    public static android.graphics.RectF rectOf(String svgTag) {
        if (svgTag == null || !svgTag.matches("(?s)\\s*<rect[\\s/>].*")) {
            return null;
        }
        java.util.Map<String, Float> attrs = new java.util.HashMap<>();
        java.util.regex.Matcher attr = RECT_ATTR.matcher(svgTag);
        while (attr.find()) {
            attrs.put(attr.group(1), Float.parseFloat(attr.group(2)));
        }
        if (attrs.size() < 4) {
            return null;
        }
        return new android.graphics.RectF(attrs.get("x"), attrs.get("y"),
                attrs.get("x") + attrs.get("width"), attrs.get("y") + attrs.get("height"));
    }

    /**
     * The selected field's menu, which the page view shows at the field (showSelectContextMenu)
     * and whose Sign puts the signature into it (signSelected): the field's rect on the page
     * (its svg tag's), in the pager's coordinates.
     */
    private void showSelectionMenu() {
        View page = getPageView();
        View pager = host != null && host.getView() != null ? host.getView().findViewById(R.id.PAGER) : null;
        if (selectedId == null || page == null || pager == null || !(entity instanceof app.model2.BinderPage)) {
            return;
        }
        app.model2.SignatureField field = new app.model2.SignatureField();
        field.setObjectId(entity.getObjectId());
        field.setId(selectedId);
        android.graphics.RectF rect = rectOf(field.getSvgTag());
        if (rect == null) {
            return;
        }
        if (page instanceof android.widget.ImageView) {
            ((android.widget.ImageView) page).getImageMatrix().mapRect(rect);
        }
        int[] at = new int[2];
        int[] pagerAt = new int[2];
        page.getLocationInWindow(at);
        pager.getLocationInWindow(pagerAt);
        rect.offset(at[0] - pagerAt[0], at[1] - pagerAt[1]);
        host.drawShape(rect, ShapeTool.Select, false, field.getSvgTagType(), field.isReadonly(), field.isSigned());
    }

    /** The id of the selected element, or null when none is selected. */
    public String selectedElementId() {
        return selectedId;
    }

    public void clearSelection() {
        for (SvgElement element : selectedElements) {
            element.setSelected(false);
        }
        selectedElements.clear();
        selectedId = null;
    }

    public void resetSelection() {
        clearSelection();
    }

    /** The element views selected as a group, or null when there are none (a single selected element is selectedElementId). */
    public List<SvgElement> getSelectedElements() {
        return selectedElements.isEmpty() ? null : selectedElements;
    }

    /** The entity of the selected element: the page itself when an element is selected. */
    public Entity getSelectedEntity() {
        return selectedId != null ? entity : null;
    }

    public void onSelectionAction() {
        hidePopups();
    }

    // Edits kept until saved

    /** The signee each dropped field is for: the editor's active submission when it was dropped. */
    private final java.util.Map<float[], app.model2.Submission> fieldSignees = new java.util.IdentityHashMap<>();

    /**
     * A field dropped at (x, y) of the page's view, of that size on the page (its size at the page's
     * scale 1): the point it was dropped at, its top's middle, is kept in page image coordinates, the
     * field moved inside the page image where it would run past its edges.
     */
    public void addDroppedItem(int type, float x, float y, float width, float height) {
        float[] at = {x + width / 2, y};
        android.graphics.Matrix toPage = new android.graphics.Matrix();
        if (getPageView() instanceof android.widget.ImageView && ((android.widget.ImageView) getPageView()).getImageMatrix().invert(toPage)) {
            toPage.mapPoints(at);
        }
        android.graphics.RectF box = new android.graphics.RectF(at[0] - width / 2, at[1], at[0] + width / 2, at[1] + height);
        android.graphics.drawable.Drawable image = getPageView() instanceof android.widget.ImageView ? ((android.widget.ImageView) getPageView()).getDrawable() : null;
        if (image != null) {
            box.offset(Math.max(0, -box.left) - Math.max(0, box.right - image.getIntrinsicWidth()), Math.max(0, -box.top) - Math.max(0, box.bottom - image.getIntrinsicHeight()));
        }
        float[] field = {type, box.left, box.top, box.width(), box.height()};
        pendingChanges.add(field);
        fieldSignees.put(field, editor.Editor.getInstance().getActiveSubmission());
        // drawn where it was dropped at once, beside the page's saved fields
        if (getContentFragment() instanceof com.belrazo.binder.ui.page.image.ImageFragment) {
            ((com.belrazo.binder.ui.page.image.ImageFragment) getContentFragment()).showStrokes();
        }
    }

    /** The fields dropped on the page and not saved yet: their rects in page image coordinates. */
    public List<android.graphics.RectF> droppedFields() {
        List<android.graphics.RectF> rects = new ArrayList<>();
        for (Object change : pendingChanges) {
            if (change instanceof float[]) {
                float[] field = (float[]) change;
                rects.add(new android.graphics.RectF(field[1], field[2], field[1] + field[3], field[2] + field[4]));
            }
        }
        return rects;
    }

    public void addImage(String path) {
        pendingChanges.add(path);
    }

    public void addSignatureFile(String path) {
        pendingChanges.add(path);
    }

    public void addBubbleTag(BubbleTagData data) {
        pendingChanges.add(data);
    }

    public void updateTextTag(TextTagData data) {
        if (!pendingChanges.contains(data)) {
            pendingChanges.add(data);
        }
    }

    public void editSelected() {
        editMode = true;
    }

    public void copySelected() {
        pendingChanges.addAll(selectedElements);
    }

    public void duplicateSelected() {
        pendingChanges.addAll(selectedElements);
    }

    /**
     * Fills the selected field of a signature document's page with what its kind asks for: a date
     * field (svg tag type 80) the date picked for it (selectDate; its svg tag is a text of the date),
     * a Stamp field (120) the stamp picked in the host's stamp picker (onPickStamp),
     * an Initials field (70) the user's initials image, any other their signature (the page view's images, which
     * its svg tag names), in the field's rect.
     */
    public void signSelected() {
        if (selectedId != null) {
            signMode = true;
            if (entity instanceof app.model2.BinderPage && host != null) {
                app.model2.SignatureField field = new app.model2.SignatureField();
                field.setObjectId(entity.getObjectId());
                field.setId(selectedId);
                field.setLocallySigned(true);
                app.interactor.PageInteractorImpl page = new app.interactor.PageInteractorImpl();
                page.attachPage((app.model2.BinderPage) entity, null);
                android.graphics.RectF box = rectOf(field.getSvgTag());
                String at = box == null ? "" : String.format(java.util.Locale.US, " x=\"%.0f\" y=\"%.0f\" width=\"%.0f\" height=\"%.0f\"",
                        box.left, box.top, box.width(), box.height());
                ResultCallback<Void> signed = new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        reload(false);
                        // the signing page's progress then counts the field signed (the view counts the signed fields itself)
                        if (host instanceof action.PageActionListener) {
                            ((action.PageActionListener) host).updateUIForSign(false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        ready = false;
                    }
                };
                if (field.getSvgTagType() == 80) {
                    // no date picked (Cancel) leaves the field as it is
                    host.selectDate(date -> {
                        if (!date.isEmpty()) {
                            page.signElementOffline(field, "<text" + at + ">" + date + "</text>", null, null, signed);
                        }
                    }, "");
                } else if (field.getSvgTagType() == 120 && host instanceof com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer.Callback) {
                    // a Stamp field: the stamp picked in the host's stamp picker
                    ((com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer.Callback) host).onPickStamp(stamp ->
                            page.signElementOffline(field, "<image" + at + " href=\"" + stamp + "\"/>", null, null, signed));
                } else {
                    String image = field.getSvgTagType() == 70 ? host.getInitialsPath() : host.getSignaturePath();
                    page.signElementOffline(field, "<image" + at + " href=\"" + image + "\"/>", null, null, signed);
                }
            }
        }
    }

    public boolean hasPendingChanges() {
        return !pendingChanges.isEmpty();
    }

    public void saveChanges(ResultCallback<Void> callback) {
        savePendingChanges(callback);
    }

    /**
     * Saves the page's edits: the fields dropped on a signature document's page become its
     * elements of the document, each given to the signee it was dropped for (the editor's active
     * submission then), beside the elements that signee already has; one signee after another.
     */
    public void savePendingChanges(ResultCallback<Void> callback) {
        java.util.Map<app.model2.Submission, List<app.model2.PageElement>> fields = new java.util.LinkedHashMap<>();
        for (Object change : pendingChanges) {
            app.model2.Submission signee = fieldSignees.get(change);
            if (change instanceof float[] && entity instanceof app.model2.BinderPage && signee != null) {
                float[] field = (float[]) change;
                app.model2.PageElement element = new app.model2.PageElement();
                element.setPageId(entity.getId());
                element.setType((int) field[0]);
                element.setSvgTag(String.format(java.util.Locale.US, "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\"/>",
                        field[1], field[2], field[3], field[4]));
                element.setClientUuid(java.util.UUID.randomUUID().toString());
                if (!fields.containsKey(signee)) {
                    fields.put(signee, new ArrayList<>());
                }
                fields.get(signee).add(element);
            }
        }
        pendingChanges.clear();
        fieldSignees.clear();
        saveFields(new ArrayList<>(fields.entrySet()), callback);
    }

    /** Saves the first signee's fields into its own document (which holds the page), then the others'. */
    private void saveFields(List<java.util.Map.Entry<app.model2.Submission, List<app.model2.PageElement>>> bySignee, ResultCallback<Void> callback) {
        app.model2.Submission signee = bySignee.isEmpty() ? null : bySignee.get(0).getKey();
        app.model2.SignDocument doc = signee != null ? signee.getCurrentSignature() : null;
        if (signee != null && doc == null) {
            saveFields(bySignee.subList(1, bySignee.size()), callback);
            return;
        }
        if (doc == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        List<java.util.Map.Entry<app.model2.Submission, List<app.model2.PageElement>>> rest = bySignee.subList(1, bySignee.size());
        app.interactor.SignatureInteractorImpl signatures = new app.interactor.SignatureInteractorImpl();
        signatures.updatePageElements(doc, bySignee.get(0).getValue(), null, null, new ResultCallback<List<app.model2.PageElement>>() {
            @Override
            public void onSuccess(List<app.model2.PageElement> placed) {
                List<String> ids = new ArrayList<>();
                for (app.model2.SignatureField element : signee.fetchElements()) {
                    ids.add(element.getId());
                }
                for (app.model2.PageElement element : placed) {
                    ids.add(element.getElementId());
                }
                app.model2.SigneeElements target = new app.model2.SigneeElements();
                target.setSignee_id(signee.getId());
                target.setUser_id(signee.getActor() != null ? signee.getActor().getUserId() : null);
                target.setElements(new ArrayList<>(ids));
                target.setOrderNumber(signee.getOrderNumber());
                signatures.updateSigneeElements(doc, null, java.util.Collections.singletonList(target), null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // the document changed: an edited sent document's Send saves its copy back into it
                        app.interactor.AppContext.getSession().setPendingSignature(true);
                        saveFields(rest, callback);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (callback != null) {
                            callback.onError2(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }
}
