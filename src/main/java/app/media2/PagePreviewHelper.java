/*
 * Static helpers that classify BinderPage objects by their integer page type, build preview
 * bitmaps and placeholders, and derive titles, labels and geo addresses for pages and files. Many
 * checks test the page type against fixed sets of values, and several build on one another:
 * getTitle falls back to getPageTypeLabel, createPageBitmap consults hasLoadableContent, and
 * drawPageContent consults isRasterizable. Image loading runs in two stages: a placeholder fitted
 * to the screen is shown at once, then the page's file is requested and loaded with Glide if the
 * ImageView is still tagged for the same page. The class holds no state beyond the log tag.
 */
package app.media2;

import app.interactor.AppContext;
import app.core.PageUrl;

import app.annotation.AnnotationStore;
import app.image.ImageProcessor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignatureElement;
import app.res.R;
import app.res.MEPClient;
import app.resource.listener.MeetCallbacks;
import app.resource2.ResourceLoader;
import app.resource2.SvgElement;
import app.text.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrazo.binder.ui.common.ScreenSize;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * @brief: 主要用于 page 相关的一些操作的辅助类
 */
public class PagePreviewHelper {
    private final static String TAG = "A";

    /**
     * copy page gps address
     */
    public static void copyGeoAddress(BinderPage page) {
        if (page == null)
            return;

        // getGeoAddress yields null unless the page has type 90 and a parseable geo_location tag,
        // so for every other page this method returns without showing anything.
        final String address = getGeoAddress(page);
        if (address == null)
            return;

        // Both calls use the application context, so no Activity is needed.
        MessageUtils.show(AppContext.getAppContext(), address);
        UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.copied);
    }

    /**
     * create a bitmap to present image
     */
    public static Bitmap createPageBitmap(AnnotationStore annotationStore, BinderPage page, boolean hasAnnotation) {
        // Returns null for missing inputs and for any failure while creating or drawing. It also
        // returns null for a non-zero page type whose background path is empty or whose content
        // hasLoadableContent rejects; for example, a type 30 page with an empty vector path leaves
        // bitmap null.
        if (annotationStore == null || page == null) {
            return null;
        }
        Bitmap bitmap = null;
        // whiteboard
        if (page.getPageType() == 0) {
            // The blank bitmap takes the page's width and height cast to int. A zero or negative
            // size makes Bitmap.createBitmap throw, and the catch turns that into a null result.
            try {
                bitmap = Bitmap.createBitmap((int) (page.getWidth()), (int) (page.getHeight()), Bitmap.Config.ARGB_8888);
                // Erasing to white gives the page a background before annotations are painted over
                // it.
                bitmap.eraseColor(Color.WHITE);
                drawPageContent(bitmap, annotationStore, page, hasAnnotation);
            } catch (Throwable throwable) {
                Log.e(TAG, "Error when draw image.{}", throwable);
                return null;
            }
        } else {
            // Other page types start from the decoded local file, sampled to the page's width and
            // height, instead of from a blank bitmap.
            String localFilePath = page.getBackgroundPath();
            if (!TextUtils.isEmpty(localFilePath) && PagePreviewHelper.hasLoadableContent(page)) {
                try {
                    bitmap = ImageUtils2.decodeSampledBitmapFile(localFilePath, (int) (page.getWidth()), (int) (page.getHeight()), true);
                    drawPageContent(bitmap, annotationStore, page, hasAnnotation);
                } catch (Throwable throwable) {
                    Log.e(TAG, "Error when draw image.{}", throwable);
                    return null;
                }
            }
        }
        return bitmap;
    }

    /**
     * 先显示占位图，再加载原始图
     */
    public static void loadPageImage(BinderPage page, ImageView targetView) {
        // The placeholder is built before the request so the view shows a shape of the right size
        // while the file loads. A null page gives a null placeholder, and loadOriginalImage then
        // returns without changing the view.
        final Drawable primaryDrawable = PagePreviewHelper.createPagePlaceholder(page);
        loadOriginalImage(page, targetView, primaryDrawable);
    }

    /**
     * 加载原始分辨率的图片
     */
    public static void loadOriginalImage(BinderPage page, ImageView targetView,
            Drawable primaryDrawable) {
        if (page == null || targetView == null) {
            return;
        }
        final String uuid = page.getObjectId();
        // The key joins object id, page id and sequence with slashes, so a new sequence for the
        // same page produces a different key and triggers a reload.
        final String key = uuid + "/" + page.getId() + "/" + page.getSequence();
        String tag = (String) targetView.getTag(R.id.tag_image_key);
        // If the view already carries this exact key, a load was already started for it, and the
        // method returns without touching the drawable.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(key) && TextUtils.equals(tag, key)) {
            return;
        }

        // The tag is set before the download starts, so a later bind to another page replaces it
        // and this request's result is dropped in onSuccess.
        targetView.setTag(R.id.tag_image_key, key);
        // The placeholder is shown at once and is also passed to Glide as its placeholder until
        // the downloaded file is decoded.
        targetView.setImageDrawable(primaryDrawable);
        Entity.Callback callback = new Entity.Callback() {
            @Override
            public void onSuccess(String requestId, String filePath) {
                // Glide's signature comes from PageUrl.of(page), so cached decodes made under a
                // different page URL are not reused for this one.
                if (targetView != null && TextUtils.equals(key, (String) targetView.getTag(R.id.tag_image_key))) {
                    com.bumptech.glide.Glide.with(AppContext.getAppContext()).load(filePath)
                            .apply(com.bumptech.glide.request.RequestOptions.signatureOf(new com.bumptech.glide.signature.ObjectKey(PageUrl.of(page)))
                                    .placeholder(primaryDrawable))
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(targetView);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                // Errors are only logged, and the view keeps showing the placeholder.
                Log.e(TAG, "downloadOriginalImage errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onProgress(String requestId, long progress, long total) {
            }
        };
        // The callback is handed to the page, and its onSuccess receives the file path that is
        // then loaded into the view.
        page.setOriginalImagePath(callback);
    }

    public static boolean hasGeoAddress(BinderPage page) {
        // True only when getGeoAddress finds a non-empty address, which requires page type 90.
        final String address = getGeoAddress(page);
        return !TextUtils.isEmpty(address);
    }

    /**
     * 可以打开
     */
    public static boolean canOpenPage(Entity entity) {
        BinderPage page = null;
        // A FileItem is judged by its first page. Any other entity, null included, cannot be
        // opened.
        if (entity instanceof BinderPage) {
            page = (BinderPage) entity;
        } else if (entity instanceof FileItem) {
            page = ((FileItem) entity).getFirstPage();
        }

        if (page == null)
            return false;
        // Pages of editor type 10 depend on the current user's isEditorPageAllowed flag. Every
        // other editor type can be opened.
        if (page.getEditorType() == 10) {
            return MyProfileInteractorImpl.getInstance().getCurrentUser().isEditorPageAllowed();
        }
        return true;
    }

    /**
     * 多页
     */
    public static boolean hasMultiplePages(BinderPage page) {
        // Without capability 4 the result is false whatever the page count. With it, a file of two
        // or more pages gives true.
        if (MEPClient.hasCapability(4)) {
            FileItem fileItem = page.getFileResource();
            return fileItem.getPageCount() > 1;
        }
        return false;
    }

    /**
     * 需要转换
     */
    public static boolean needsConversion(BinderPage page) {
        if (page == null || !MEPClient.hasCapability(1))
            return false;

        int page_type = page.getPageType();
        // Example: a type 50 page that is not a GIF is outside this set, so with capability 1 it
        // needs conversion. A type 20 page, or any GIF, does not.
        boolean skip_convert = (page_type == 70 || page_type == 0 || page_type == 40 || page_type == 60
                || page_type == 20 || page_type == 30 || page_type == 80 || page_type == 90);

        // gif 不需要转换
        return !(page.isGif() || skip_convert);
    }

    /**
     * 是否所有文件都支持
     */
    public static boolean allPagesSupported(List<BinderPage> pages) {
        // A null or empty list counts as unsupported rather than supported. Otherwise every page
        // must pass isSupportedType.
        if (pages == null || pages.size() == 0)
            return false;

        for (BinderPage page : pages) {
            if (!isSupportedType(page))
                return false;
        }
        return true;
    }

    /**
     * page 是否在 supported page types 里
     */
    public static boolean isSupportedType(BinderPage page) {
        if (page == null) {
            return false;
        }
        int page_type = page.getPageType();

        // Type 40, which getTypeKey reports as AUDIO, is not in this set, and neither is 90, so a
        // file with such a page fails allPagesSupported.
        return (page_type == 10 || page_type == 30
                || page_type == 70 || page_type == 20
                || page_type == 50 || page_type == 0);
    }

    /**
     * page 是否可以预览
     */
    public static boolean isPreviewable(BinderPage page) {
        // Type 0 is previewable even without a thumbnail because its check comes first. Every
        // other type needs a thumbnail and must also be outside the excluded list below.
        int page_type = page.getPageType();

        // whiteboard
        if (page_type == 0) {
            return true;
        }

        // no thumbnail
        if (!page.hasThumbnail()) {
            return false;
        }

        if (page_type == 60 || page_type == 20
                || page_type == 70 || page_type == 30
                || page_type == 40 || page_type == 90
                || page_type == 999 || page_type == 1
                || page_type == 80 || page.isGif()) {
            // GIF pages are excluded whatever their page type.
            return false;
        }

        // default
        return true;
    }

    public static Drawable createPlaceholder(int width, int height) {
        // Only a zero width or height returns null. The shape is sized to exactly the given
        // dimensions, with no fitting to the screen.
        if (width == 0 || height == 0) {
            return null;
        }

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setIntrinsicWidth(width);
        shapeDrawable.setIntrinsicHeight(height);

        // set default image placeholder color(black / white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(AppContext.getAppContext())) {
            shapeDrawable.getPaint().setColor(Color.BLACK);
        } else {
            shapeDrawable.getPaint().setColor(Color.WHITE);
        }
        return shapeDrawable;
    }

    public static Drawable createPagePlaceholder(BinderPage page) {
        if (page == null) {
            return null;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        // An empty padding Rect keeps the shape from adding any inset around its intrinsic size.
        shapeDrawable.setPadding(new Rect());

        // Non-positive page dimensions fall back to ScreenSize.size, where index 0 is used as the
        // width and index 1 as the height.
        int width = (int) (page.getWidth());
        int height = (int) (page.getHeight());
        if (width <= 0) {
            width = ScreenSize.size[0];
        }
        if (height <= 0) {
            height = ScreenSize.size[1];
        }
        // If ScreenSize.size also holds non-positive values, no intrinsic size is set and the
        // drawable keeps ShapeDrawable's default intrinsic size.
        if (height > 0 && width > 0) {
            // The ratios are compared by cross-multiplication. For a 2000x4000 page on a 1080x2400
            // screen, 4000*1080 is not greater than 2400*2000, so the else branch gives 1080 x
            // (4000*1080/2000) = 1080x2160.
            if (height < ScreenSize.size[1] && width < ScreenSize.size[0]) {
                // A page smaller than the screen in both dimensions keeps its own size instead of
                // being enlarged.
                shapeDrawable.setIntrinsicWidth(width);
                shapeDrawable.setIntrinsicHeight(height);
            } else if ((long) height * ScreenSize.size[0] > (long) ScreenSize.size[1] * width) {
                shapeDrawable.setIntrinsicWidth(width * ScreenSize.size[1] / height);
                shapeDrawable.setIntrinsicHeight(ScreenSize.size[1]);
            } else {
                shapeDrawable.setIntrinsicWidth(ScreenSize.size[0]);
                shapeDrawable.setIntrinsicHeight(height * ScreenSize.size[0] / width);
            }
        }

        // set default image placeholder color(black / white)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(AppContext.getAppContext())) {
            shapeDrawable.getPaint().setColor(Color.BLACK);
        } else {
            shapeDrawable.getPaint().setColor(Color.WHITE);
        }
        return shapeDrawable;
    }

    /**
     * draw content to binder page
     */
    private static void drawPageContent(Bitmap canvas, AnnotationStore annotationStore, BinderPage page,
            boolean hasAnnotation) {
        // Returns without drawing for a null bitmap, page or store, so callers need not check
        // these themselves.
        if (canvas == null) {
            return;
        }
        if (page == null || annotationStore == null) {
            return;
        }

        Canvas drawPaint = new Canvas(canvas);

        // Annotations are painted only when the caller asks for them and isRasterizable accepts
        // the page type (0, 10 or 50). Otherwise the bitmap holds only its background.
        if (PagePreviewHelper.isRasterizable(page) && hasAnnotation) {
            List<SignatureElement> elementList = annotationStore.getPageElements(page);
            if (elementList != null) {
                // Elements are drawn in list order, so later elements paint over earlier ones.
                for (SignatureElement resource : elementList) {
                    drawPageResources(drawPaint, resource);
                }
            }
        }

        // The rotation is reduced modulo 360, so a value of 450 rotates by 90, and any multiple of
        // 360 skips the call.
        long rotation = page.getRotate() % 360;
        if (rotation != 0) {
            drawPaint.rotate(rotation);
        }
    }

    /**
     * draw page resources
     */
    private static void drawPageResources(Canvas cv, SignatureElement button) {
        if (button == null)
            return;
        try {
            // The element's SVG tag is loaded through ResourceLoader, and each resulting
            // SvgElement is configured and drawn onto the same canvas.
            for (SvgElement vectorResource : ResourceLoader.load(button.getSvgTag()).getElements()) {
                // Of this render context, only fetchSession does any work: it forwards the
                // resource id to the element's requestResourcePath and relays success or error to
                // its caller. The meet and permission methods do nothing, and isValid always
                // returns true.
                vectorResource.setRenderContext(new MeetCallbacks() {
                    @Override
                    public void createMeet(String resourceTag, String meetId, int meetIdType,
                            List<String> profileNumbers, List<String> profileIds, ResultCallback<Void> callback) {

                    }

                    @Override
                    public void joinMeet(String resourceTag, String meetId, int meetIdType, List<String> profileNumbers,
                            List<String> profileIds, ResultCallback<Void> callback) {

                    }

                    @Override
                    public void fetchSession(String resourceTag, String resourceId, ResultCallback<String> callback) {
                        button.requestResourcePath(resourceId, new ResultCallback<String>() {
                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}",
                                        errorCode, errorMessage);
                                callback.onError2(errorCode, errorMessage);
                            }

                            @Override
                            public void onSuccess(String resourcePath) {
                                callback.onSuccess(resourcePath);
                            }
                        });
                    }

                    @Override
                    public void updatePermission(String resourceTag, int permissionMask, ResultCallback<Void> callback) {

                    }

                    @Override
                    public boolean isValid(String resourceTag) {
                        return true;
                    }
                });
                // Each vector element takes the annotation element's id as its unique id.
                vectorResource.setUniqueId(button.getId());
                // The waitForChildren callback only logs failures, and drawContent is called right
                // after it without waiting for that callback.
                vectorResource.waitForChildren(new ResultCallback<Void>() {
                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "loadResources errorCode={}, message={}", errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(Void result) {
                    }
                });
                vectorResource.drawContent(cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name of the file the page was made from, or null.
     */
    public static String getPageFileName(BinderPage page) {
        return page == null ? null : page.getOriginalResourceName();
    }

    /**
     * The local path of the page's content, or null.
     */
    public static String getPageFilePath(BinderPage page) {
        return page == null ? null : page.getBackgroundPath();
    }

    /**
     * Types without a case here, such as 40, get an empty label, which getTitle then passes on as
     * an empty title.
     */
    public static String getPageTypeLabel(BinderPage page) {
        if (page == null)
            return "";

        String label = "";
        int pageType = page.getPageType();

        if (pageType == 60) {
            label = AppContext.getResourceString(R.string.url);
        } else if (pageType == 0) {
            label = AppContext.getResourceString(R.string.whiteboard);
        } else if (pageType == 20) {
            label = AppContext.getResourceString(R.string.web);
        } else if (pageType == 10) {
            label = AppContext.getResourceString(R.string.image);
        } else if (pageType == 30) {
            label = AppContext.getResourceString(R.string.video);
        } else if (pageType == 50) {
            label = AppContext.getResourceString(R.string.pdf);
        } else if (pageType == 70) {
            label = AppContext.getResourceString(R.string.note);
        } else if (pageType == 90) {
            label = AppContext.getResourceString(R.string.location);
        }
        return label;
    }

    /**
     * @return address in page, null if page type is not GEO
     */
    public static String getGeoAddress(BinderPage page) {
        String address = null;
        // Each missing step logs and returns null: no tags map, an empty geo_location tag, or JSON
        // that JsonParser cannot turn into a map. Pages of any type other than 90 return null
        // without logging.
        if (page != null && page.getPageType() == 90) {
            Map<String, String> tags = page.getPageTags();
            if (tags == null) {
                Log.e(TAG, "page.getPageTags() null ");
                return address;
            }
            String geoLocation = tags.get("geo_location");
            if (TextUtils.isEmpty(geoLocation)) {
                Log.e(TAG, "getLocation() geoLocation null ");
                return address;
            }

            Map<String, Object> map = JsonParser.parse(geoLocation);
            if (map == null) {
                Log.e(TAG, "getLocation() map null ");
                return address;
            }
            // The address entry is cast to String, so a non-string value throws
            // ClassCastException, and a missing entry gives null.
            address = (String) map.get("address");
        }
        return address;
    }

    /**
     * @return the address of geo location page. If could not parse address, return the label of geo location page type
     */
    public static String getAddressOrDefault(ImageProcessor.BitmapInfo bitmapInfo, Context context) {
        String address = null;
        // Unlike getGeoAddress, this reads tags from the BitmapInfo and checks no page type. A
        // missing tag, unparseable JSON or an empty address all lead to the location label in
        // square brackets.
        final String geoLocation = bitmapInfo.tags.get("geo_location");
        if (geoLocation != null) {
            final Map<String, Object> map = JsonParser.parse(geoLocation);
            if (map != null) {
                address = (String) map.get("address");
            }
        }
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(R.string.location) + "]";
        }
        return address;
    }

    /**
     * get page or file title
     *
     * @param entity page or file
     */
    public static String getTitle(Entity entity) {
        if (entity == null)
            return null;

        // For a page, the owning file's name wins over the page's own name, so every page of a
        // file shares the file's title. An empty result falls back to the type label, which may
        // itself be empty.
        String title = null;
        if (entity instanceof BinderPage) {
            BinderPage binderPage = (BinderPage) entity;
            FileItem fileItem = binderPage.getFileResource();
            if (fileItem != null) {
                title = fileItem.getName();
            } else {
                title = binderPage.getName();
            }
            if (TextUtils.isEmpty(title)) {
                title = getPageTypeLabel(binderPage);
            }
        } else if (entity instanceof FileItem) {
            FileItem fileItem = (FileItem) entity;
            title = fileItem.getName();
            // A file without a name takes the label of its first page. getPageTypeLabel returns an
            // empty string when there is no first page.
            if (TextUtils.isEmpty(title)) {
                BinderPage page = fileItem.getFirstPage();
                title = PagePreviewHelper.getPageTypeLabel(page);
            }
        }
        return title;
    }

    /**
     * return binder page type mapping key
     */
    public static String getTypeKey(BinderPage page) {
        if (page != null) {
            int type = page.getPageType();
            // These keys cover one more type than getPageTypeLabel: 40 maps to AUDIO here but has
            // no label there. Null pages and unlisted types give UNKNOWN.
            if (type == 60) {
                return "URL";
            } else if (type == 0) {
                return "WHITEBOARD";
            } else if (type == 20) {
                return "WEB";
            } else if (type == 10) {
                return "IMAGE";
            } else if (type == 30) {
                return "VIDEO";
            } else if (type == 50) {
                return "PDF";
            } else if (type == 70) {
                return "NOTE";
            } else if (type == 90) {
                return "GEO";
            }else if (type == 40) {
                return "AUDIO";
            }
        }

        return "UNKNOWN";
    }

    /**
     * @return whether any page has annotation
     */
    public static boolean hasAnyAnnotation(AnnotationStore annotationStore, List<BinderPage> pages) {
        if (annotationStore == null || pages == null) {
            return false;
        }

        // Stops at the first page with at least one element. Null entries in the list reach
        // hasAnnotation, which returns false for them.
        for (int i = 0; i < pages.size(); i++) {
            BinderPage page = pages.get(i);
            if (hasAnnotation(annotationStore, page)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasAnnotation(AnnotationStore annotationStore, BinderPage page) {
        if (annotationStore == null || page == null) {
            return false;
        }

        // A page counts as annotated when the store returns at least one element for it.
        return annotationStore.getPageElements(page).size() > 0;
    }

    public static boolean isExternallyOpenable(BinderPage page) {
        if (page == null)
            return false;

        int page_type = page.getPageType();
        // Example: a type 50 page passes, while a type 20 page named report.html is excluded.
        // endsWith is case-sensitive, so a name ending in .HTML is not excluded, and a null name
        // never excludes a type 20 page.
        boolean excluded = (page_type == 70 || page_type == 40 || page_type == 60 || page_type == 30
                || page_type == 80 || page_type == 90);
        String originalName = page.getOriginalResourceName();
        // .eml 和 .html 的网页同样排除
        boolean excludedWeb = page_type == 20 && originalName != null
                && (originalName.endsWith(".eml") || originalName.endsWith(".html"));
        return !(excludedWeb || excluded);
    }

    public static boolean isUrlPage(BinderPage page) {
        if (page == null)
            return false;
        return page.getPageType() == 60;
    }

    public static boolean isRasterizable(BinderPage page) {
        if (page == null) {
            return false;
        }
        int pageType = page.getPageType();
        // drawPageContent uses this set to decide whether annotation elements are painted onto a
        // page bitmap.
        boolean rasterizable = (pageType == 0 || pageType == 10
                || pageType == 50);

        return rasterizable;
    }

    public static boolean isEmbeddable(BinderPage page) {
        if (page == null)
            return false;

        int page_type = page.getPageType();
        // This set equals isExternallyOpenable's exclusions plus type 20 unconditionally, so no
        // type 20 page is embeddable, whatever its file name.
        boolean ret = (page_type == 70 || page_type == 40 || page_type == 60 || page_type == 20 || page_type == 30
                || page_type == 80 || page_type == 90);

        return !ret;
    }

    /**
     * @return whether page has loadable content
     */
    public static boolean hasLoadableContent(BinderPage page) {
        if (page == null) {
            return false;
        }
        final int page_type = page.getPageType();
        // Types 10 and 50 need a non-empty background path, and types 20, 30, 40 and 70 need a
        // non-empty vector path. Every other type, including 0, counts as loadable without any
        // check.
        switch (page_type) {
            case 10:
                return !StringUtils.isEmpty(page.getBackgroundPath());
            case 20:
            case 30:
            case 40:
            case 70:
                String vectorPath = page.getVectorPath();
                return vectorPath != null && !vectorPath.isEmpty();
            case 50:
                return !StringUtils.isEmpty(page.getBackgroundPath());
            default:
                return true;
        }
    }

    public static boolean isWebLink(Entity entity) {
        if (entity instanceof BinderPage) {
            BinderPage binderPage = (BinderPage) entity;
            FileItem item = binderPage.getFileResource();
            // A type 20 page counts as a web link only when its owning file is absent or has no
            // original resource, so an uploaded web file is not treated as a link.
            boolean isAttachment = item != null && item.hasOriginalResource();
            return binderPage.getPageType() == 20 && !isAttachment;
        } else if (entity instanceof FileItem) {
            FileItem fileItem = (FileItem) entity;
            boolean hasOriginalResource = fileItem.hasOriginalResource();
            // A file with no first page is not a web link.
            BinderPage item = fileItem.getFirstPage();
            if (item != null) {
                return item.getPageType() == 20 && !hasOriginalResource;
            }
        }
        return false;
    }

    public static boolean isWhiteboard(Entity entity) {
        if (entity instanceof BinderPage) {
            BinderPage binderPage = (BinderPage) entity;
            binderPage.getFileResource();
            // Only type 0 counts. A FileItem is judged by its first page, and null or an entity of
            // another type returns false.
            return binderPage.getPageType() == 0;
        } else if (entity instanceof FileItem) {
            FileItem fileItem = (FileItem) entity;
            BinderPage page = fileItem.getFirstPage();
            if (page != null) {
                return page.getPageType() == 0;
            }
        }
        return false;

    }

    /** The same as createPagePlaceholder. */
    public static Drawable getPlaceholder(BinderPage page) {
        return createPagePlaceholder(page);
    }
}
