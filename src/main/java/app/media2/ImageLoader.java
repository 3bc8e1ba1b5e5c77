/*
 * Loads images into views with Glide, and marks query matches in text. The general loaders chain
 * loadImage, loadImageWithOptions, loadImageWithScale and loadImageWithTransform, each filling in
 * one default (the CENTER_INSIDE scale, then no transformation) before a single request is built
 * against the application context. The 2x avatar, logo and page-thumbnail loaders compare a key
 * stored in the view's tag_image_key tag with the key of the item, so a view rebound to another
 * item ignores a result that arrives late. Thumbnails first ask the page for a local file path
 * through a callback and only then start Glide. An instance, unlike the static loaders, holds two
 * colours and builds a TextRequest that colours each case-insensitive match of a query in a
 * TextView.
 */
package app.media2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import app.binder2.MepCoreManager;
import app.contact.ChatItem;
import app.interactor.AppContext;
import app.core.PageUrl;
import app.interactor.BrandingInteractorImpl;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Group2;
import app.res.R;
import app.util.CharUtil;
import app.util.TextDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.belrazo.binder.ui.common.ScreenSize;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.util.Log;

import java.util.Locale;

public class ImageLoader {
    private final static String TAG = "z0";

    /**
     * Shared by all cross-fade transitions in this class; with cross-fade enabled the previous
     * drawable fades out while the new one fades in.
     */
    private static DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

    /**
     * A constant signature, so a request using it is cached under the same key for the same model
     * on every call; only loadAvatarWithPlaceholder adds it.
     */
    public static Key createCacheKey() {
        return new ObjectKey("image_v2");
    }

    /**
     * Shortcut that does not skip the memory cache and applies the override size, since isLarge is
     * passed as true.
     */
    public static void loadImage(String url, int placeholderRsId, int errrorholderRsId, int overrideWidth, int overrideHeight, ImageView view) {
        loadImageWithOptions(url, placeholderRsId, errrorholderRsId, overrideWidth, overrideHeight, view, false, true);
    }

    /**
     * Fixes the scale type to CENTER_INSIDE; skipCache reaches loadImageWithTransform as
     * skipMemory, so it only bypasses the memory cache, disk caching being off there in any case.
     */
    public static void loadImageWithOptions(String url, int placeholderRsId, int errrorholderRsId, int overrideWidth, int overrideHeight, ImageView view, boolean skipCache, boolean isLarge) {
        loadImageWithScale(url, placeholderRsId, errrorholderRsId, overrideWidth, overrideHeight, view, skipCache, isLarge, ImageView.ScaleType.CENTER_INSIDE);
    }


    /**
     * Builds one request: disk caching is off, a resource id of 0 or below means no placeholder or
     * no error image, and the override size applies only when isLarge is true. Example:
     * placeholderRsId 0 and isLarge false give no loading image and let Glide size the image to
     * the view.
     */
    public static void loadImageWithTransform(final String url, int placeholderRsId, int errrorholderRsId, int overrideWidth, int overrideHeight, ImageView target, boolean skipMemory, boolean isLarge, Transformation<Bitmap> tranform, ImageView.ScaleType scaleType) {
        // A null target only logs and returns, because into() needs a view.
        if (target == null) {
            Log.e(TAG, "target is null");
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // Nothing is read from or written to disk, so skipMemory alone decides whether any cache
        // is used.
        options.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(skipMemory);
        if (placeholderRsId > 0) {
            options.placeholder(placeholderRsId);
        }
        if (errrorholderRsId > 0) {
            options.error(errrorholderRsId);
        }
        if (isLarge) {
            options.override(overrideWidth, overrideHeight);
        }

        // Only three scale types change the request; FIT_XY is mapped to fitCenter, and any other
        // type, null included, adds no scale option here.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }

        // This step comes after the scale options, so the later call decides what Glide finally
        // applies.
        if (tranform != null) {
            options.transform(tranform);
        } else {
            options.dontTransform();
        }
        // The application context ties the request to the application's lifecycle instead of the
        // view's activity.
        Glide.with(AppContext.getAppContext()).load(url).apply(options).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(target);
    }

    /**
     * Passes no transformation, so the request ends with dontTransform.
     */
    public static void loadImageWithScale(String url, int placeholderRsId, int errrorholderRsId, int overrideWidth, int overrideHeight, ImageView view, boolean skipCache, boolean isLarge, ImageView.ScaleType scaleType) {
        loadImageWithTransform(url, placeholderRsId, errrorholderRsId, overrideWidth, overrideHeight, view, skipCache, isLarge, null, scaleType);

    }

    /**
     * An empty URL loads the placeholder resource itself; the same resource serves as placeholder
     * and error image, the constant signature from createCacheKey is added, and the result gets 4
     * dp rounded corners.
     */
    public static void loadAvatarWithPlaceholder(AvatarView imageView, int placeholder, String userUrl) {
        RequestBuilder<Drawable> builder = (RequestBuilder) Glide.with(AppContext.getAppContext()).load(TextUtils.isEmpty(userUrl) ? placeholder
                : userUrl).signature(createCacheKey());
        RequestOptions options = RequestOptions.errorOf(placeholder);
        options.placeholder(placeholder);
        builder.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(AppContext.getAppContext(), 4.0F)))).into(imageView);
    }

    /**
     * Delegates with no transformation.
     */
    public static void loadAvatarFromResource(AvatarView imageView, TextDrawable avatarModel, int resourceid) {
        loadAvatarWithTransform(imageView, avatarModel, resourceid, null);
    }

    /**
     * Loads a drawable resource without disk caching and falls back to the TextDrawable when it
     * fails; a given transform is applied, otherwise dontTransform is set. No placeholder is set,
     * so the view shows its previous content until the load ends.
     */
    public static void loadAvatarWithTransform(AvatarView imageView, TextDrawable avatarModel, int resourceid, Transformation<Bitmap> transform) {
        if (transform != null) {

            Glide.with(AppContext.getAppContext()).load(resourceid).apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).transform(transform)).error(avatarModel)).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);

        } else {
            Glide.with(AppContext.getAppContext()).load(resourceid).apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).error(avatarModel)).dontTransform()).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);
        }
    }


    /**
     * Like loadAvatarWithPlaceholder but built on a TextDrawable: an empty URL loads the
     * TextDrawable itself as the model, it also serves as placeholder and error image, the memory
     * cache is not used, and corners are rounded by 4 dp.
     */
    public static void loadAvatarFromUrl(AvatarView imageView, TextDrawable avatarModel, String userUrl) {
        RequestBuilder<Drawable> builder = (RequestBuilder) Glide.with(AppContext.getAppContext()).load(TextUtils.isEmpty(userUrl) ? (Object)avatarModel
                : userUrl).skipMemoryCache(true);
        RequestOptions options = RequestOptions.errorOf(avatarModel);
        options.placeholder(avatarModel);
        builder.apply(options).apply(RequestOptions.bitmapTransform(new RoundedCorners(UiUtils.dpToPx(AppContext.getAppContext(), 4.0F)))).into(imageView);
    }


    /**
     * Uses the cropping placeholder variant and does not skip the memory cache.
     */
    public static void loadImageDefault(ImageView imageView, String url) {
        loadImageDefaultWithCrop(imageView, url, false);
    }

    /**
     * The same placeholder is used for the error image. The override size comes from
     * ScreenSize.size, with index 0 as width and index 1 as height.
     */
    public static void loadImageDefaultWithCrop(ImageView view, String url, boolean skipDiskCache) {
        int defaultResId = R.drawable.image_placeholder;
        int[] screenSize = ScreenSize.size;
        // skipDiskCache is passed on as the skip flag, which ends in skipMemoryCache; disk caching
        // is off in any case.
        loadImageWithOptions(url, defaultResId, defaultResId, screenSize[0], screenSize[1], view, skipDiskCache, true);
    }

    /**
     * Fetches the collaborator's 2x picture for a chat avatar, but only when the avatar's tag
     * already equals the feed and collaborator key; otherwise nothing happens. The key is checked
     * again in onSuccess because the view may be rebound to another item while the picture is
     * fetched.
     */
    public static void loadAvatar2x(final ChatItem chatItem, final BoardCollaborator collaborator, final MXAvatarImageView avatar) {
        if (chatItem == null || collaborator == null) {
            return;
        }
        // Example: object id "b1", feed id "5" and revision "3" give "b1/5/3"; a new revision
        // makes a new key, so a tag set for the old one no longer matches.
        final String key = String.format("%s/%s/%s", chatItem.getFeed().getObjectId(), chatItem.getFeed().getId(), collaborator.getRevision());
        String tag = (String) avatar.getTag(R.id.tag_image_key);
        // The caller must set the tag beforehand; an empty tag or key counts as a mismatch.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(key) || !TextUtils.equals(tag, key)) {
            return;
        }

        collaborator.loadPicture2x(new Entity.Callback() {
            @Override
            public void onProgress(String s, long l, long l1) {
            }

            @Override
            public void onSuccess(String path, String filepath) {
                if (avatar != null) {
                    String tag = (String) avatar.getTag(R.id.tag_image_key);
                    if (TextUtils.equals(key, tag)) {
                        // Sets the downloaded file, with initials from DisplayNames for the
                        // collaborator.
                        avatar.setImagePath(filepath, DisplayNames.initials(collaborator));
                    }
                }
            }

            @Override
            public void onError(String s, int errorCode, String errorMsg) {
                Log.e(TAG, "downloadAvatar2x errorCode={}, message={}", errorCode, errorMsg);
            }
        });

    }

    public static void loadAvatarUrl(AvatarView imageView, int placeholder, String url) {
        RequestBuilder<Drawable> builder = Glide.with(AppContext.getAppContext()).load(url);
        builder = builder.apply(RequestOptions.centerCropTransform());
        builder.apply(RequestOptions.errorOf(placeholder)).into(imageView);
    }

    /**
     * Shows the current group's initials in white on a view drawable, then asks
     * BrandingInteractorImpl for a file and sets its path only while the avatar is still tagged
     * with the group id. The placeholder is set before the tag check, so it stays even when the
     * load is skipped.
     */
    public static void loadColoredSquareLogo(final ChatItem chatItem, final BoardCollaborator collaborator, final MXAvatarImageView avatar) {
        if (chatItem == null || collaborator == null) {
            return;
        }

        Group2 group = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

        String tag = "";
        if (avatar != null) {
            avatar.setInitialsTextColor(Color.WHITE);
            avatar.setPlaceholder(CoverLoader.createViewDrawable(avatar), CharUtil.getInitials(group));
            tag = (String) avatar.getTag(R.id.tag_image_key);
        }

        String groupId = group.getId();
        // Goes on only when the view's tag equals the group's id; a null avatar leaves the tag
        // empty and so returns here.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(groupId) || !TextUtils.equals(tag, groupId)) {
            return;
        }
        // A final copy for use inside the anonymous callback.
        final String finalGroupId = groupId;
        (new BrandingInteractorImpl()).unsubscribe(new Entity.Callback() {
            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onSuccess(String s, String s1) {
                if (avatar != null) {
                    String tag = (String) avatar.getTag(R.id.tag_image_key);
                    if (TextUtils.equals(finalGroupId, tag)) {
                        // Only the file path from the second callback argument is set, with no
                        // initials.
                        avatar.setImagePath(s1, null);
                    }
                }
            }

            @Override
            public void onError(String s, int errorCode, String errorMsg) {
                Log.e(TAG, "downloadColoredSquareMainLogo errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Width and height of -1 select the page-based placeholder instead of a sized one.
     */
    public static void loadPageThumbnail(BinderPage binderPage, ImageView imageView) {
        loadPageThumbnailWithSize(binderPage, imageView, -1, -1);
    }

    /**
     * Shows a placeholder at once, then asks the page for its thumbnail path and loads that file
     * with Glide. The tag holds objectId/id/thumbnail, so a second call for the same page and
     * thumbnail returns early and keeps the current image.
     */
    public static void loadPageThumbnailWithSize(BinderPage binderPage, ImageView imageView, int width, int height) {
        if (binderPage != null) {
            if (imageView != null) {
                final String previewKey = String.format("%s/%s/%s", binderPage.getObjectId(), binderPage.getId(), binderPage.getThumbnail());
                String tag = (String) imageView.getTag(R.id.tag_image_key);
                // An equal key means this view already shows or is loading this thumbnail.
                if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(previewKey) && TextUtils.equals(tag, previewKey)) {
                    return;
                }
                // Set before the asynchronous call, so onSuccess can tell whether the view still
                // belongs to this page.
                imageView.setTag(R.id.tag_image_key, previewKey);
                Drawable defaultDrawable;
                // Zero is allowed here: both sizes at 0 or more use createPlaceholder, while a
                // negative value on either side uses the page-based placeholder.
                if (width >= 0 && height >= 0) {
                    defaultDrawable = PagePreviewHelper.createPlaceholder(width, height);
                } else {
                    defaultDrawable = PagePreviewHelper.createPagePlaceholder(binderPage);
                }

                imageView.setImageDrawable(defaultDrawable);
                // setForceDarkAllowed exists from Android 10; in dark mode it keeps the system
                // from recolouring the thumbnail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(AppContext.getAppContext())) {
                    imageView.setForceDarkAllowed(false);
                }

                final Drawable final_defualtDrawable = defaultDrawable;
                binderPage.setThumbnailPath(new Entity.Callback() {
                    @Override
                    public void onProgress(String s, long l, long l1) {

                    }

                    @Override
                    public void onSuccess(String path, String filepath) {

                        // An empty path turns the placeholder white before it serves as the error
                        // image; the cast requires the placeholder to be a ShapeDrawable.
                        if (TextUtils.isEmpty(filepath) && final_defualtDrawable != null) {
                            ((ShapeDrawable) final_defualtDrawable).getPaint().setColor(Color.WHITE);
                        }
                        if (imageView != null) {
                            String tag = (String) imageView.getTag(R.id.tag_image_key);
                            // The tag is read again because the path arrives later and the view
                            // may now show another page.
                            if (TextUtils.equals(previewKey, tag)) {
                                RequestBuilder<Drawable> builder = Glide.with(AppContext.getAppContext()).asDrawable().load(filepath);
                                builder = builder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));
                                // The signature from PageUrl.of(binderPage) changes the cache key
                                // whenever that value changes, even for the same file path.
                                RequestOptions o = (RequestOptions) RequestOptions.signatureOf(new ObjectKey(PageUrl.of(binderPage))).error(final_defualtDrawable);
                                o.centerInside();
                                builder.apply(o).transition(DrawableTransitionOptions.withCrossFade(ImageLoader.requestOptions)).into(imageView);
                            }

                        }
                    }

                    @Override
                    public void onError(String binderPage, int error, String s1) {
                        Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", error, s1);
                    }
                });
            }
        }
    }


    /**
     * Delegates with -1 sizes, so no override size is set.
     */
    public static void loadPageThumbnailWithPlaceholder(BinderPage binderPage, ImageView imageView, int placeholderRes) {
        loadPageThumbnailWithSizeAndPlaceholder(binderPage, imageView, -1, -1, placeholderRes);
    }

    /**
     * Sets the placeholder resource at once, then loads the page's thumbnail file cropped to the
     * centre with corners of the thumbnail_corner_radius dimension. No tag is kept, so each call
     * loads again and a late result is not checked against the view.
     */
    public static void loadPageThumbnailWithSizeAndPlaceholder(final BinderPage binderPage, final ImageView imageView, int width, int height, int placeholderRes) {
        if (binderPage == null || imageView == null) {
            return;
        }
        imageView.setImageResource(placeholderRes);
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
        options.transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)));
        // The override is set only when both sizes are positive; -1 or 0 lets Glide size to the
        // view.
        if (width > 0 && height > 0) {
            options.override(width, height);
        }

        // A resource id of 0 or below gives no error image.
        if (placeholderRes > 0) {
            options.error(placeholderRes);
        }

        RequestOptions.signatureOf(new ObjectKey(PageUrl.of(binderPage))).centerInside();
        binderPage.setThumbnailPath(new Entity.Callback() {
            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onSuccess(String path, String filepath) {
                if (imageView != null) {
                    // options is built before the asynchronous call and used here when the path
                    // arrives.
                    Glide.with(AppContext.getAppContext()).asDrawable().load(filepath).apply(options).transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(imageView);
                }
            }

            @Override
            public void onError(String s, int errorCode, String errorMsg) {
                Log.e(TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Same as loadImageDefault but with the no-crop placeholder, used both while loading and on
     * error.
     */
    public static void loadImageDefaultNoCrop(ImageView view, String url) {
        int defaultResId = R.drawable.image_placeholder_nocrop;
        int[] screenSize = ScreenSize.size;
        loadImageWithOptions(url, defaultResId, defaultResId, screenSize[0], screenSize[1], view, false, true);
    }

    /**
     * Returns without loading when the view's context is a destroyed Activity, since Glide rejects
     * requests for one; any other context is loaded without this check. The image is
     * centre-cropped with corners of errorRadius pixels.
     */
    public static void loadImageWithError(String url, ImageView view, int errorRadius) {
        Context context = view.getContext();
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options.transform(new CenterCrop(), new RoundedCorners(errorRadius));
        // Glide.with(view) ties this request to the lifecycle of the view's host instead of the
        // application context used elsewhere here.
        Glide.with(view).load(url).apply(options).into(view);
    }

    // ---- a title with the parts that match a filter marked: new ImageLoader().placeholder(background)
    // .error(color).load(text, query).into(textView)

    /** The background colour of a matching part; 0 leaves it unchanged. */
    private int matchBackground;
    /** The text colour of a matching part; 0 leaves it unchanged. */
    private int matchColor;

    /**
     * Stores the background colour used for matches and returns this instance so the calls can be
     * chained.
     */
    public ImageLoader placeholder(int background) {
        this.matchBackground = background;
        return this;
    }

    /**
     * Stores the text colour of matches; no error image is involved.
     */
    public ImageLoader error(int color) {
        this.matchColor = color;
        return this;
    }

    /**
     * The colours are copied now, so later calls on this instance do not change the returned
     * request.
     */
    public TextRequest load(String text, String query) {
        return new TextRequest(text, query, matchBackground, matchColor);
    }

    /**
     * A text whose case-insensitive matches of the query are coloured when it is set into a view;
     * an empty query sets the plain text.
     */
    public static final class TextRequest {
        private final String text;
        private final String query;
        private final int background;
        private final int color;

        /**
         * Package-private, so requests outside this package are made through load.
         */
        TextRequest(String text, String query, int background, int color) {
            this.text = text;
            this.query = query;
            this.background = background;
            this.color = color;
        }

        public void into(TextView view) {
            // Empty text or query sets the text as given, with no spans.
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
                view.setText(text);
                return;
            }
            SpannableString span = new SpannableString(text);
            // Locale.ROOT makes the case-insensitive match the same on every device locale.
            String lowerText = text.toLowerCase(Locale.ROOT);
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            // Lower-casing can change a text's length; the spans then are left out.
            if (lowerText.length() == text.length()) {
                int from = 0;
                int start;
                // Each search resumes at the end of the last match, so matches never overlap.
                // Example: text "aaaa" with query "aa" marks 0-2 and 2-4; text "aaa" marks only
                // 0-2.
                while ((start = lowerText.indexOf(lowerQuery, from)) >= 0) {
                    int end = start + lowerQuery.length();
                    if (background != 0) {
                        // Offsets found in lowerText are applied to the original text, which holds
                        // only because both have the same length.
                        span.setSpan(new BackgroundColorSpan(background), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (color != 0) {
                        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    from = end;
                }
            }
            // Set even when no span was added, which then shows the plain text.
            view.setText(span);
        }
    }
}
