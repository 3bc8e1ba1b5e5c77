package com.belrazo.binder.ui.page.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model2.BinderPage;
import app.model2.Entity;
import com.belrazo.binder.ui.annotation.pageview.layer.SignatureLayer;
import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.util.Log;

/**
 * The content of an image page in the page view: the page of the parent PageContainerFragment,
 * its background image fetched and shown in an ImagePageView, and the view of the page's
 * ImageElementPresenter, which tells it the page's position comments.
 */
public class ImageFragment extends Fragment implements ImageElementView {
    private static final String TAG = "ImageFragment";
    private ImagePageView pageView;
    private SignatureLayer.Callback commentDragListener;
    private ElementPresenter elementPresenter;
    private BinderPage page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new ImagePageView(inflater.getContext());
        pageView.setCommentListener(commentDragListener);
        pageView.setStrokeListener(new ImagePageView.StrokeListener() {
            @Override
            public app.core.ShapeTool drawingTool() {
                Fragment parent = getParentFragment();
                return elementPresenter != null && parent instanceof PageContainerFragment ? ((PageContainerFragment) parent).drawingTool() : null;
            }

            @Override
            public void onStroke(float[] points, app.core.ShapeTool tool) {
                if (tool == app.core.ShapeTool.Eraser) {
                    erase(points);
                } else {
                    saveStroke(points, tool);
                }
            }
        });
        return pageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment parent = getParentFragment();
        Entity entity = parent instanceof PageContainerFragment ? ((PageContainerFragment) parent).getEntity() : null;
        if (entity instanceof BinderPage) {
            page = (BinderPage) entity;
            loadPage((BinderPage) entity);
            elementPresenter = new ImageElementPresenter();
            elementPresenter.setContext(getContext());
            elementPresenter.setPage((BinderPage) entity);
            elementPresenter.attachView(this);
        }
    }

    /** A page image already on this device is shown at once; otherwise it is fetched first. */
    private void loadPage(BinderPage page) {
        String local = page.getBackgroundPath();
        if (local != null && new java.io.File(local).isFile()) {
            showImage(local);
            return;
        }
        page.setBackgroundPath(new Entity.Callback() {
            @Override
            public void onSuccess(String key, String path) {
                showImage(path);
            }

            @Override
            public void onProgress(String key, long total, long received) {
            }

            @Override
            public void onError(String key, int code, String message) {
                Log.w(TAG, "loadPage: code={}, message={}", code, message);
            }
        });
    }

    private void showImage(String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (pageView != null && bitmap != null) {
            pageView.post(() -> {
                if (pageView != null) {
                    pageView.setPageImage(bitmap);
                }
            });
        }
    }

    /** The listener hears where a comment being positioned is dragged to; null stops it. */
    public void setPositionCommentDragListener(SignatureLayer.Callback listener) {
        this.commentDragListener = listener;
        if (pageView != null) {
            pageView.setCommentListener(listener);
        }
    }

    @Override
    public void onDestroyView() {
        if (elementPresenter != null) {
            elementPresenter.detachView();
            elementPresenter.destroy();
            elementPresenter = null;
        }
        pageView = null;
        super.onDestroyView();
    }

    @Override
    public void showPositionComments(java.util.List<app.model2.CommentPositionBinder> comments) {
        if (pageView != null) {
            pageView.setPositionComments(comments);
        }
    }

    /** The page's elements can be changed while the page is annotated. */
    @Override
    public boolean isEditable() {
        return getParentFragment() instanceof PageContainerFragment && ((PageContainerFragment) getParentFragment()).isAnnotationMode();
    }

    /** The page's drawn elements by id, as their svg tags. */
    private final java.util.Map<String, String> elementTags = new java.util.LinkedHashMap<>();
    /** The page's elements by id, which say whose field each is and whether it is signed. */
    private final java.util.Map<String, app.model2.SignatureElement> elements = new java.util.HashMap<>();

    private static final java.util.regex.Pattern POINTS = java.util.regex.Pattern.compile("points=\"([^\"]*)\"");
    private static final java.util.regex.Pattern STROKE = java.util.regex.Pattern.compile("stroke:rgb\\((\\d+),(\\d+),(\\d+)\\)");
    private static final java.util.regex.Pattern OPACITY = java.util.regex.Pattern.compile("stroke-opacity:([\\d.]+)");
    private static final java.util.regex.Pattern WIDTH = java.util.regex.Pattern.compile("stroke-width:(\\d+)");
    private static final java.util.regex.Pattern HREF = java.util.regex.Pattern.compile("href=\"([^\"]*)\"");
    private static final java.util.regex.Pattern TEXT = java.util.regex.Pattern.compile("(?s)<text[^>]*>([^<]*)</text>");

    /** A stroke (of the pen, or the outline of a shape tool's shape) becomes an element of the page: a polyline in page image coordinates, in the tool's colour and the pen's width. */
    private void saveStroke(float[] points, app.core.ShapeTool tool) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i + 1 < points.length; i += 2) {
            list.append(list.length() > 0 ? " " : "").append(String.format(java.util.Locale.US, "%.0f,%.0f", points[i], points[i + 1]));
        }
        int color = ImagePageView.colorFor(tool, editor.Editor.getInstance().getDrawColor());
        String tag = String.format(java.util.Locale.US, "<polyline points=\"%s\" style=\"fill:none;stroke:rgb(%d,%d,%d);"
                        + "stroke-opacity:%f;stroke-width:%d;stroke-linecap:round;stroke-linejoin:round;\" />", list,
                android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color),
                android.graphics.Color.alpha(color) / 255.0, editor.Editor.getInstance().getDrawSize());
        elementPresenter.createElement(java.util.UUID.randomUUID().toString(), tag, 0, null, null, null);
    }

    /** A drag of the eraser (its points, in page image coordinates): the drawn elements that it passes over are deleted. */
    private void erase(float[] drag) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String> element : elementTags.entrySet()) {
            ImagePageView.Stroke stroke = toStroke(element.getValue());
            if (stroke != null && passesOver(drag, stroke.points, stroke.width / 2 + 8)) {
                ids.add(element.getKey());
            }
        }
        deleteElements(ids);
    }

    /** Whether a piece of the drag crosses a piece of the stroke, or a point of either comes within near of the other (both x, y pairs). */
    private static boolean passesOver(float[] drag, float[] stroke, float near) {
        for (int i = 0; i + 3 < drag.length; i += 2) {
            for (int j = 0; j + 3 < stroke.length; j += 2) {
                float ax = drag[i], ay = drag[i + 1], bx = drag[i + 2], by = drag[i + 3];
                float cx = stroke[j], cy = stroke[j + 1], dx = stroke[j + 2], dy = stroke[j + 3];
                if (side(ax, ay, bx, by, cx, cy) * side(ax, ay, bx, by, dx, dy) < 0 && side(cx, cy, dx, dy, ax, ay) * side(cx, cy, dx, dy, bx, by) < 0
                        || distance(ax, ay, cx, cy, dx, dy) <= near || distance(bx, by, cx, cy, dx, dy) <= near
                        || distance(cx, cy, ax, ay, bx, by) <= near || distance(dx, dy, ax, ay, bx, by) <= near) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Which side of the line from a to b the point p lies on (the sign), 0 on it. */
    private static float side(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /** How far the point p is from the piece from a to b. */
    private static double distance(float px, float py, float ax, float ay, float bx, float by) {
        float length = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / length));
        return Math.hypot(px - ax - t * (bx - ax), py - ay - t * (by - ay));
    }

    /** The stroke an element's polyline tag draws, or null for an element of another shape. */
    private static ImagePageView.Stroke toStroke(String tag) {
        java.util.regex.Matcher points = tag != null ? POINTS.matcher(tag) : null;
        if (points == null || !tag.startsWith("<polyline") || !points.find()) {
            return null;
        }
        String[] pairs = points.group(1).trim().split("[\\s,]+");
        float[] values = new float[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            values[i] = Float.parseFloat(pairs[i]);
        }
        java.util.regex.Matcher rgb = STROKE.matcher(tag);
        java.util.regex.Matcher opacity = OPACITY.matcher(tag);
        int alpha = opacity.find() ? Math.round(Float.parseFloat(opacity.group(1)) * 255) : 255;
        int color = rgb.find() ? android.graphics.Color.argb(alpha, Integer.parseInt(rgb.group(1)), Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)))
                : android.graphics.Color.BLACK;
        java.util.regex.Matcher width = WIDTH.matcher(tag);
        return new ImagePageView.Stroke(values, color, width.find() ? Integer.parseInt(width.group(1)) : 1);
    }

    public void showStrokes() {
        java.util.List<ImagePageView.Stroke> strokes = new java.util.ArrayList<>();
        // the page's fields (rect elements): a tap on one selects it in the page (PageContainerFragment.selectItem)
        java.util.Map<String, android.graphics.RectF> fields = new java.util.LinkedHashMap<>();
        // a signed field's image (PageContainerFragment.signSelected), drawn where the field is
        java.util.List<android.util.Pair<android.graphics.RectF, Bitmap>> signatures = new java.util.ArrayList<>();
        // a filled field's text (a date field's date), drawn where the field is
        java.util.List<android.util.Pair<android.graphics.RectF, String>> texts = new java.util.ArrayList<>();
        // on a signing page (sign stage 2 or 4) the fields are the signee's own, as PagerPresenter.loadSignElements
        // picks them (the document's next pending signee): another signee's unsigned field is not shown
        int stage = app.interactor.AppContext.getInstance().getSignatureAction();
        app.model2.SignDocument doc = (stage == 2 || stage == 4) && page != null ? page.getFile() : null;
        app.model2.Submission signee = doc != null ? doc.getNextPendingSignee() : null;
        for (java.util.Map.Entry<String, String> element : elementTags.entrySet()) {
            app.model2.SignatureField field = elements.containsKey(element.getKey())
                    && signing.FieldValueResolver.hasValue(elements.get(element.getKey()).getElementCurrentSignaturePage())
                    ? elements.get(element.getKey()).newSvgTag() : null;
            if (signee != null && field != null && !field.isSigned() && field.getSignee() != null
                    && !java.util.Objects.equals(field.getSignee().getId(), signee.getId())) {
                continue;
            }
            java.util.regex.Matcher href = element.getValue() != null && element.getValue().startsWith("<image") ? HREF.matcher(element.getValue()) : null;
            android.graphics.RectF signed = href != null ? PageContainerFragment.rectOf(element.getValue().replaceFirst("<image", "<rect")) : null;
            Bitmap image = signed != null && href.find() ? BitmapFactory.decodeFile(href.group(1)) : null;
            if (image != null) {
                signatures.add(new android.util.Pair<>(signed, image));
            }
            java.util.regex.Matcher text = element.getValue() != null ? TEXT.matcher(element.getValue()) : null;
            android.graphics.RectF filled = text != null && text.matches() ? PageContainerFragment.rectOf(element.getValue().replaceFirst("<text", "<rect")) : null;
            if (filled != null) {
                texts.add(new android.util.Pair<>(filled, text.group(1)));
            }
            ImagePageView.Stroke stroke = toStroke(element.getValue());
            if (stroke != null) {
                strokes.add(stroke);
            }
            android.graphics.RectF rect = PageContainerFragment.rectOf(element.getValue());
            if (rect != null) {
                fields.put(element.getKey(), rect);
            }
        }
        // the fields dropped on the page and not saved yet, where they were dropped (a tap selects none of them)
        int dropped = 0;
        for (android.graphics.RectF rect : getParentFragment() instanceof PageContainerFragment
                ? ((PageContainerFragment) getParentFragment()).droppedFields() : java.util.Collections.<android.graphics.RectF>emptyList()) {
            fields.put("dropped " + dropped++, rect);
        }
        if (pageView != null) {
            pageView.setStrokes(strokes);
            pageView.setSignatures(signatures);
            pageView.setTexts(texts);
            pageView.setFields(fields, id -> {
                if (getParentFragment() instanceof PageContainerFragment && elementTags.containsKey(id)) {
                    ((PageContainerFragment) getParentFragment()).selectItem(id);
                }
            });
        }
    }

    private void putElements(java.util.List<app.model2.SignatureElement> elements) {
        for (app.model2.SignatureElement element : elements) {
            elementTags.put(element.getId(), element.getSvgTag());
            this.elements.put(element.getId(), element);
        }
        showStrokes();
    }

    // The image is shown by loadPage; downloads have no view here yet.

    @Override
    public void showImage(String path, int rotation, boolean gif, boolean original, String mimeType) {
    }

    @Override
    public void showNoImage() {
    }

    @Override
    public void showDownloadConfirm(boolean wifi) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showElements(java.util.List<app.model2.SignatureElement> elements) {
        putElements(elements);
    }

    @Override
    public void addElements(java.util.List<app.model2.SignatureElement> elements) {
        putElements(elements);
    }

    @Override
    public void updateElements(java.util.List<app.model2.SignatureElement> elements) {
        putElements(elements);
    }

    @Override
    public void removeElements(java.util.List<app.model2.SignatureElement> elements) {
        for (app.model2.SignatureElement element : elements) {
            elementTags.remove(element.getId());
            this.elements.remove(element.getId());
        }
        showStrokes();
    }

    /** A stroke saved (saveStroke) is the page's element now. */
    @Override
    public void onElementCreated(String id, String elementId) {
        if (getParentFragment() instanceof PageContainerFragment) {
            ((PageContainerFragment) getParentFragment()).onStrokeSaved(elementId);
        }
    }

    /** Deletes the page's elements of the ids (drawn elements, svg type 0 as saveStroke makes them). */
    public void deleteElements(java.util.List<String> ids) {
        for (String id : ids) {
            if (elementPresenter != null) {
                elementPresenter.deleteElement(id, 0, null);
            }
        }
    }

    @Override
    public void onElementSigned(String elementId) {
    }

    @Override
    public void onSignatureElementChanged(app.model2.SignatureElement element) {
    }

    @Override
    public void showNotEditableError() {
    }

    @Override
    public void showError() {
    }
}
