/*
 * Declares what the annotation screen's view must provide to whatever drives it. Its calls cover
 * loading a file and reporting progress and errors, showing an SVG page with its bounds and scroll
 * position, and adding, replacing and clearing SignatureElement annotations. They also cover undo
 * and redo with their enabled states, drawing text, shapes and stamps with the current tools, and
 * locking editing. Getters supply the branding color, bar heights, signature and initials paths,
 * the full name and a name check, while other calls handle saving, dismissing, deleting and
 * sharing. ErrorListener and StringCallback are the callbacks passed to onError4 and showDialog.
 */
package annotate;

import app.resource2.SvgElement;

import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Date;
import java.util.List;

import app.model2.CommentPositionBinder;
import app.model2.FileItem;
import app.model2.SignatureElement;

import editor.BubbleTagData;
import app.core.ShapeTool;
import editor.TextTagData;

public interface AnnotationView {
    void onFileReady(String fileUrl, String fileName, String fileType, long fileSize, String userId, String token);
    void onError4(ErrorListener listener);
    void showDialog(StringCallback callback, String title, String message, String defaultText);
    void onProgress(String label, long current, long total);
    void showPage(SvgElement svg);
    void updateBounds(boolean isPortrait, RectF pageBounds);
    void scrollTo(float scrollX, float scrollY);
    void addAnnotation(SignatureElement annotation);
    void setAnnotations(List<SignatureElement> annotations);
    void clearAll();

    void undo();
    void redo();
    void setUndoEnabled(boolean enabled);
    void setRedoEnabled(boolean enabled);

    void drawText(String text, float fontSize, float x, Integer x3, float y, Integer y3, float width, Typeface typeface);
    void drawShape(RectF x, ShapeTool shapeTool, boolean filled, int color, boolean fixedAspect, boolean keepRatio);
    void placeStamp(TextTagData stampTool, float scale, float cx);

    void setFontSize(Integer x, float fontSize);
    void setShapeDrawTool(ShapeTool x);
    void applyTool(BubbleTagData tool);
    void removeTool(BubbleTagData tool);
    void refreshToolbar();

    void setLocked(boolean locked);

    String formatDate(Date date);
    void reset();
    void clearSelection();

    void addSignature(CommentPositionBinder x);
    int getBrandingColor();
    float getToolBarHeight();
    String getSignaturePath();
    float getSignBarHeight();
    String getFullName();
    String getInitialsPath();
    boolean isNameTaken(String name);

    void hideToolbar();
    void finishEditing();

    boolean hasChanges();
    void save();
    void dismiss();
    void deleteItem(FileItem item);

    void showSaveProgress();
    void showMessage(String message);
    void openShare(ShareTarget shareTarget, String fileName);

    boolean isEditable();
}
