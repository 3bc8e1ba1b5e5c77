/*
 * Hosts an in-app browser where the user loads a page, then either bookmarks its URL or captures
 * it as an image, as a selected rectangle or the whole page. The WebView is fed by a URL typed
 * into the address field or by the last visited URL, and its client callbacks keep the address
 * field, progress bar, bookmark button state and stored last URL in step. Clip now adds an
 * AreaSelectorView overlay, whose selection callback opens a popup with buttons that route back to
 * onClick. There the page is rendered into a bitmap, cropped if needed, and written out with a
 * thumbnail. If the arguments carry one of the two action strings, the URL or image path goes back
 * to the caller as an activity result; otherwise a save-target dialog lets the presenter store it
 * in the chosen folder and the activity finishes.
 */
package com.belrazo.binder.ui.webclip;

import app.res.R;

import app.dialog.AlertDialogBuilder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.media2.ImageUtils;
import app.media2.ImageUtils2;
import app.media2.SoftKeyboardListener;

import app.model2.FolderItem;
import app.model2.UserBinder;

import app.page.PresenterFragment;

import network.ProxyManager;

import app.model2.BinderPage;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.interactor.AppContext;

import parcel.ParcelUtils;

import java.net.URISyntaxException;

public class WebClipFragment extends PresenterFragment<WebClipPresenter> implements
        View.OnClickListener, AreaSelectorView.AreaSelectorListener {
    private static final String TAG = "g";
    private static final String ARGS_BINDER_FOLDER = "BinderFolderVO";
    private static final String ARGS_USER_BINDER = "UserBinderVO";

    /**
     * These two values are compared against the "action_type" argument. Either one makes
     * bookmarking and clipping return the result to the calling screen instead of saving into a
     * folder.
     */
    private static final String FOR_LIVE_MEET = "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET";
    private static final String FOR_FLOW = "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW";

    private MXClipWebView webView;
    private ViewGroup container;
    private EditText urlEditText;
    private ProgressBar progressBar;

    private WebClipPresenter presenter;

    private ImageView clipNowButton;
    private ImageView bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;

    /**
     * Folder rebuilt from the arguments in onCreate. It stays null when launch was given no
     * folder, or when the fragment was opened through startForResult.
     */
    private FolderItem binderFolder = null;

    private FrameLayout overlayLayout;
    private AreaSelectorView areaSelectorView;
    /**
     * Rectangle from the latest onRectSelected call, read later by the snap area branch of
     * onClick. Its corners may be inverted if the user dragged backwards.
     */
    private Rect selectedRect;
    /**
     * Popup from the most recent selection. It is dismissed on cancel, on snap, when the selector
     * is removed and when the view is destroyed.
     */
    private PopupWindow popupWindow;

    private SoftKeyboardListener keyboardHelper;

    /**
     * Either argument may be null. Each non-null model is copied into its parcelable VO so it can
     * travel in the fragment arguments, and onCreate unwraps them again.
     */
    public static void launch(UserBinder userBinder, FolderItem binderFolder) {
        Bundle args = new Bundle();
        if (binderFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(binderFolder);
            args.putParcelable(ARGS_BINDER_FOLDER, ParcelUtils.wrap(folderVO));
        }

        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            args.putParcelable(ARGS_USER_BINDER, ParcelUtils.wrap(userBinderVO));
        }
        UiUtils.startStackWithFragment(AppContext.getAppContext(), Navigator.getActivityClass(9),
                WebClipFragment.class.getName(), args);
    }

    /**
     * Only the action type is passed here, so no folder or binder arrives and the result comes
     * back to the given fragment under the request code.
     */
    public static void startForResult(Fragment fragment, int code, String action) {
        Bundle args = new Bundle();
        args.putString("action_type", action);
        UiUtils.startStackFromFragmentTagged(AppContext.getAppContext(), fragment, code, Navigator.getActivityClass(9),
                WebClipFragment.class.getName(), args, "WebClipFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserBinder userBinder = null;
        if (getArguments() != null) {
            // A missing key leaves folderVO null, so binderFolder keeps its null default.
            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(getArguments().getParcelable(ARGS_BINDER_FOLDER));
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            }

            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable(ARGS_USER_BINDER));
            if (userBinderVO != null) {
                userBinder = userBinderVO.toUserBinder();
            }
        }

        presenter = new WebClipPresenterImpl();
        // userBinder is null when no binder VO was passed, and the presenter is initialized with
        // it as is.
        presenter.initialize(userBinder);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_clip, container, false);
        webView = root.findViewById(R.id.web_view);
        this.container = (ViewGroup) root;
        progressBar = root.findViewById(R.id.progress_bar);
        clipNowButton = root.findViewById(R.id.btn_clip_now);
        bookmarkButton = root.findViewById(R.id.btn_bookmark);
        backButton = root.findViewById(R.id.btn_back);
        forwardButton = root.findViewById(R.id.btn_forward);
        refreshButton = root.findViewById(R.id.btn_refresh);
        urlEditText = root.findViewById(R.id.et_url);

        overlayLayout = root.findViewById(R.id.overlay_container);

        clipNowButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // The bookmark button starts disabled and is enabled once a page finishes loading or the
        // user submits a URL.
        setButtonEnabled(bookmarkButton, false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance is set per WebView and exists only from Lollipop on,
            // hence the version guard.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished, url={}, webView url={}", url, webView.getUrl());
                setButtonEnabled(bookmarkButton, true);
                urlEditText.setText(url);
                UiUtils.hideKeyboardFromView(urlEditText.getContext(), urlEditText);
                // Only web schemes are remembered as the last URL, so pages under other schemes
                // are not reopened on the next visit.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    // The same key is read in onCreateView to reopen this page the next time the
                    // screen is created.
                    DraftStore.putString("WEB_CLIP_LAST_URL", url);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted(), url={}, webView url={}", url, webView.getUrl());
                urlEditText.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Each error overload acts only on its own side of the Marshmallow boundary, so
                // any error disables the bookmark button and checks for the cleartext block in a
                // single place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        // WebResourceError returns a CharSequence, and checkClearTextError
                        // searches a String, hence the conversion.
                        checkClearTextError(error.getDescription().toString());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    checkClearTextError(description);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // Credentials are supplied only when the challenge comes from the configured proxy
                // host; any other host gets the default handling.
                if (ProxyManager.getInstance().getProxyInfo() != null &&
                        TextUtils.equals(ProxyManager.getInstance().getProxyInfo().proxy, host)) {
                    handler.proceed(ProxyManager.getInstance().getProxyInfo().name, ProxyManager.getInstance().getProxyInfo().pass);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                if (url == null) {
                    return false;
                } else if (url.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    // Web-scheme links are loaded into this same view, and returning true stops
                    // the framework from handling them a second time.
                    view.loadUrl(url);
                    return true;
                } else {
                    // Any other scheme is given to another app; the WebView never tries to load
                    // it.
                    return handleExternalUrl(view, url);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Only one fullscreen custom view (such as video) is tracked at a time; these fields
            // hold it and the callback that must be told when it goes away.
            private CustomViewCallback customViewCallback;
            private View customView;

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // At 100 the bar is hidden; any lower value updates it and makes it visible again,
                // so a new load after completion shows it once more.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG, "onHideCustomView...");
                super.onHideCustomView();
                // The callback is notified only after the view has been removed from the
                // container, then both references are cleared so a new custom view can be shown.
                if (customView != null) {
                    WebClipFragment.this.container.removeView(customView);
                    customView = null;
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView...");
                super.onShowCustomView(view, callback);
                // While a custom view is already shown, the new request is turned down at once by
                // reporting it hidden.
                if (customViewCallback != null) {
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    // The custom view is added to the fragment's root at full size so that it
                    // covers the page.
                    WebClipFragment.this.container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    customViewCallback = callback;
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // A blank 50x50 bitmap gives the WebView a non-null video poster.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }
        });

        // An empty default means nothing is loaded on first use, and the page stays blank until
        // the user enters a URL.
        String saveUrl = DraftStore.getString("WEB_CLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(saveUrl)) {
            urlEditText.setText(saveUrl);
            Log.d(TAG, "onCreateView, load saveUrl={}", saveUrl);
            webView.loadUrl(saveUrl);
        }

        urlEditText.setOnEditorActionListener(this::onUrlEditorAction);

        urlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // While the soft keyboard is open the clip and bookmark buttons are hidden, and they
        // reappear when it closes. The listener is detached in onDestroyView.
        keyboardHelper = SoftKeyboardListener.attach(getHostActivity(), new SoftKeyboardListener.SoftKeyboardCallback() {
            @Override
            public void onKeyboardShow(int height) {
                clipNowButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHide(int height) {
                clipNowButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment's own teardown so it releases its resources
        // while the fragment still holds it.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onToolbarNavigate);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardHelper != null) {
            keyboardHelper.detach();
        }
        // A popup still showing is dismissed here so it does not outlive the view it is anchored
        // to.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onSelectionCancelled() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onRectSelected(Rect rect) {
        Log.d(TAG, "Rect = " + rect);
        selectedRect = rect;
        // A new popup is created for each selection and the field is replaced, so only the latest
        // one can be dismissed later.
        popupWindow = new PopupWindow(getHostActivity());
        LayoutInflater layoutInflater = getHostActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View contentView = layoutInflater.inflate(R.layout.popup_web_clip_actions, null);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);

        //measure what the popup should be
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs gives the popup's natural size before it is shown, and
        // the position below is based on that size.
        contentView.measure(measureSpecWidth, measureSpecHeight);
        // The popup sits half a handle above the rectangle's top edge and is centred horizontally
        // on it. Example: left 100, right 500 and a popup 200 wide give xPos (500+100-200)/2 =
        // 200, so the popup spans 200 to 400 around the centre 300.
        int yPos = rect.top - areaSelectorView.handleSize / 2;
        int xPos = (rect.right + rect.left - contentView.getMeasuredWidth()) / 2;

        // Clamp so the popup does not go too far up. Example: top 20 with handleSize 40 gives yPos
        // 0, and a popup 120 high lifts it to 60.
        if (yPos < contentView.getMeasuredHeight() / 2) {
            yPos = contentView.getMeasuredHeight() / 2;
        }
        popupWindow.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, xPos, yPos);

        // The popup's three buttons share the fragment's onClick, where they are told apart by
        // view id.
        contentView.findViewById(R.id.btn_snap_area).setOnClickListener(this);
        contentView.findViewById(R.id.btn_snap_page).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        if (btnId == R.id.btn_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (btnId == R.id.btn_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (btnId == R.id.btn_refresh) {
            Log.d(TAG, "onClick: refresh loadUrl={}", webView.getUrl());
            // Reloads by loading the current URL again, which passes through
            // shouldOverrideUrlLoading's same-URL branch.
            webView.loadUrl(webView.getUrl());
        } else if (btnId == R.id.btn_clip_now) {
            Log.d(TAG, "clip now");
            startAreaSelection();
        } else if (btnId == R.id.btn_bookmark) {
            Log.d(TAG, "bookmark: " + webView.getUrl());
            // For the two result-returning actions the current URL goes back to the caller as
            // "web_url" with RESULT_OK.
            if (FOR_LIVE_MEET.equals(getActionType()) || FOR_FLOW.equals(getActionType())) {
                Intent intent = new Intent();
                intent.putExtra("web_url", webView.getUrl());
                returnResult(intent);
            } else {
                // Otherwise the user picks a target. When it is confirmed, the presenter saves the
                // bookmark under the fixed title resource and the activity finishes.
                DialogUtils.showSaveTargetDialog(getContext(), true, getUserBinder(), binderFolder,
                        (dialog, which) -> {
                            if (presenter != null) {
                                presenter.saveBookmark(webView.getUrl(), binderFolder,
                                        AppContext.getResourceString(R.string.bookmark_title));
                            }
                            UiUtils.finishActivity(getHostActivity());
                        });
            }
        } else if (btnId == R.id.btn_snap_area) {
            Log.d(TAG, "Snap Area");
            Bitmap sourceBitmap = captureFullPage(webView);
            // The crop starts at whichever horizontal edge is smaller, so a backwards drag works
            // too. The vertical start adds the scroll offset, because the capture covers the whole
            // page and not just the visible part.
            int x = selectedRect.left - webView.getLeft();
            if (selectedRect.left > selectedRect.right) {
                x = selectedRect.right - webView.getLeft();
            }
            int y = selectedRect.top + webView.getScrollY();
            if (selectedRect.top > selectedRect.bottom) {
                y = selectedRect.bottom + webView.getScrollY();
            }
            Bitmap snapshot;
            try {
                // Width and height are made absolute because Rect.width() and height() go negative
                // for an inverted rectangle. Example: left 300 and right 100 give width -200,
                // cropped as 200 starting from 100.
                snapshot = Bitmap.createBitmap(sourceBitmap, x, y,
                        Math.abs(selectedRect.width()), Math.abs(selectedRect.height()));
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "onClick: error={}", e.getMessage());
                // createBitmap throws if the crop falls outside the captured bitmap. In that case
                // a white bitmap of the selected size is saved in its place.
                snapshot = Bitmap.createBitmap(Math.abs(selectedRect.width()),
                        Math.abs(selectedRect.height()), Bitmap.Config.ARGB_8888);
                snapshot.eraseColor(Color.WHITE);
            }

            if (snapshot != null) {
                Log.d(TAG, "onClick: save bitmap");
                saveClipBitmap(snapshot);
            }

            if (sourceBitmap != null) {
                Log.d(TAG, "onClick: recycle source image");
                // The full-page source is recycled once the cropped copy has been saved, which
                // saveClipBitmap did on the line before.
                sourceBitmap.recycle();
            }

            removeAreaSelector();
            popupWindow.dismiss();
        } else if (btnId == R.id.btn_snap_page) {
            Log.d(TAG, "Snap Page");
            // A page snap saves the full capture directly, so there is no separate source to
            // recycle.
            Bitmap snapshot = captureFullPage(webView);
            if (snapshot != null) {
                saveClipBitmap(snapshot);
            }
            removeAreaSelector();
            popupWindow.dismiss();
        } else if (btnId == R.id.btn_cancel) {
            removeAreaSelector();
            popupWindow.dismiss();
        }
    }

    /**
     * A new UserBinder is rebuilt from the arguments on every call. The result is null when no
     * binder was passed, as with startForResult.
     */
    private UserBinder getUserBinder() {
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable(ARGS_USER_BINDER));
        if (userBinderVO != null) {
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    private void onToolbarNavigate(View view) {
        if (getHostActivity() != null)
            getHostActivity().onBackPressed();
    }

    private void startAreaSelection() {
        // Any earlier selector is removed first, so only one overlay exists at a time.
        removeAreaSelector();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        areaSelectorView = new AreaSelectorView(getHostActivity());
        overlayLayout.addView(areaSelectorView, params);
        areaSelectorView.setOnRectSelectedListener(this);
        // The selection is limited to the WebView's rectangle in its parent's coordinates.
        Rect bounds = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        areaSelectorView.setBounds(bounds);
        areaSelectorView.startSelection();
    }

    private void removeAreaSelector() {
        if (areaSelectorView != null) {
            // The popup belongs to the current selection, so it is dismissed together with the
            // selector.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            overlayLayout.removeView(areaSelectorView);
            areaSelectorView = null;
        }
    }

    private Bitmap captureFullPage(WebView webView) {
        int oldY = webView.getScrollY();

        // getContentHeight is in CSS pixels, so it is multiplied by the scale to get view pixels.
        // Example: content 1000 at scale 2.0 gives a bitmap 2000 high.
        int realContentHeight = (int) (webView.getContentHeight() * webView.getScale());

        if (realContentHeight == 0) {
            // A page that reports no height yet falls back to a screen dimension, so the bitmap is
            // never created with height 0.
            realContentHeight = DialogUtils.getScreenSize(getHostActivity())[0];
        }

        int contentWidth;
        if (webView.getWidth() == 0) {
            contentWidth = DialogUtils.getScreenSize(getHostActivity())[1];
        } else {
            contentWidth = webView.getWidth();
        }
        int contentHeight = webView.getHeight();

        Bitmap webViewContentBitmap = Bitmap.createBitmap(contentWidth, realContentHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(webViewContentBitmap);
        // The page is drawn from the bottom up, one viewport-high band at a time: the view is
        // scrolled to each band and drawn into it with clipping. Example: height 2000 and viewport
        // 800 draw bands 1200-2000, then 400-1200, then 0-800, after which the loop ends.
        int positionY = realContentHeight;
        while (positionY > 0) {
            if (positionY < contentHeight) {
                // The last band is pinned to the top of the page, so it may redraw part of the
                // band drawn before it instead of going above zero.
                positionY = 0;
            } else {
                positionY -= contentHeight;
            }
            canvas.save();

            int topClip = positionY;
            int bottomClip = positionY + contentHeight;

            canvas.clipRect(0, topClip, contentWidth, bottomClip);

            webView.scrollTo(0, positionY);
            webView.draw(canvas);
            canvas.restore();
        }
        // The scroll position is restored so the user sees the page where they left it.
        webView.scrollTo(0, oldY);

        return webViewContentBitmap;
    }

    private void saveClipBitmap(Bitmap snapshot) {
        // The host's time format flags are combined with date, year, time and abbreviations, and
        // the resulting timestamp text is used as the image file name.
        int flagPattern = DialogUtils.getTimeFormatFlags(getHostActivity()) | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        String clipBitmapFileName = DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), flagPattern);
        String snapshotPath = ImageUtils.writeBitmap(snapshot, false, Bitmap.CompressFormat.JPEG, ImageUtils2.jpegFile(clipBitmapFileName));
        String thumbFileName = DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), flagPattern);
        // The thumbnail uses a timestamp taken a second time, with a "Thumb_" prefix, so its name
        // is distinct from the full image's.
        String snapshotThumbPath = ImageUtils.saveResized(snapshot, 0, ImageUtils2.jpegFile("Thumb_" + thumbFileName));

        // Both files must have been written. If either path is empty, the user sees a failure
        // toast and nothing is returned or saved.
        if (TextUtils.isEmpty(snapshotPath) || TextUtils.isEmpty(snapshotThumbPath)) {
            Log.e(TAG, "Can't process the bitmap for webclip.");
            Toast.makeText(getHostActivity(), R.string.web_clip_save_failed, Toast.LENGTH_LONG).show();
        } else if (getActionType() != null && !TextUtils.isEmpty(getActionType())
                && (getActionType().equals(FOR_LIVE_MEET) || getActionType().equals(FOR_FLOW))) {
            Intent intent = new Intent();
            intent.putExtra("web_clip_path", snapshotPath);
            // For result-returning actions only the full-size path goes back as "web_clip_path".
            // The bitmap is recycled first because only the file is needed from here.
            snapshot.recycle();
            returnResult(intent);
        } else {
            DialogUtils.showSaveTargetDialog(getContext(), true, getUserBinder(), binderFolder,
                    (dialog, which) -> {
                        if (presenter != null) {
                            // Width and height are read back from the written file, not from the
                            // bitmap, and passed with a null file name and null extra data.
                            Pair<Integer, Integer> size = ImageUtils2.getImageSize(snapshotPath);
                            presenter.saveWebClip(binderFolder, snapshotPath, null,
                                    size.first, size.second, snapshotThumbPath, null);
                        }
                        snapshot.recycle();
                        UiUtils.finishActivity(getHostActivity());
                    });
        }
    }

    private void setButtonEnabled(ImageView view, boolean enabled) {
        // Work is done only when the state actually changes. A disabled icon gets a filter that
        // multiplies by black and adds the tint, so it is drawn entirely in the disabled tint
        // colour while keeping its alpha.
        if (view.isEnabled() != enabled) {
            view.setEnabled(enabled);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, AppContext.getColor(R.color.button_disabled_tint));
            view.setColorFilter(enabled ? null : colorFilter);
        }
    }

    private boolean handleExternalUrl(WebView view, String url) {
        // Callers already send web schemes elsewhere, so this branch only catches other strings
        // that begin with these letters, and the WebView handles them.
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
            // Can be inferred that the web view can handle the URL
            return false;
        }
        // Handling scheme like "intent" for destination which requires special application
        try {
            // Links under other schemes, including intent: URIs, are parsed into an Intent. The
            // intent is then limited to browsable targets, with any explicit component and
            // selector from the page removed before launch.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            getContext().startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e(TAG,"URISyntaxException: " + e.getLocalizedMessage());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG,"ActivityNotFoundException: " + e.getLocalizedMessage());
        }
        // Returns true even when parsing or launching fails; such failures are only logged, so the
        // WebView never tries to show these URLs itself.
        return true;
    }

    private void checkClearTextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description)) {
            // Shows a dialog only when the error text contains this marker. It cannot be
            // cancelled, so the user must press OK, which just closes it.
            if (description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
                AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
                String message = getResources().getString(R.string.cleartext_not_permitted_message);
                builder.setTitle(R.string.cleartext_not_permitted_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, WebClipFragment::noOp);
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * Used as the OK handler so the button only closes the dialog.
     */
    private static void noOp(DialogInterface dialog, int which) {}

    private boolean onUrlEditorAction(TextView v, int actionId, KeyEvent event) {
        String loadUrl = v.getText().toString();
        if (!loadUrl.toLowerCase().trim().startsWith("http")) {
            loadUrl = "https://" + loadUrl;
        }
        Log.d(TAG, "onCreateView, onEditorAction, loadUrl={}", loadUrl);
        setButtonEnabled(bookmarkButton, true);
        webView.loadUrl(loadUrl);
        UiUtils.hideKeyboardFromView(v.getContext(), v);
        // Returning true marks every editor action as handled, so the keyboard's own action does
        // not run after the load.
        return true;
    }

    private String getActionType() {
        // Null when there are no arguments or no action was given, as with launch. In that case
        // the folder-saving paths are used.
        return getArguments() == null ? null : getArguments().getString("action_type");
    }

    private void returnResult(Intent intent) {
        // A null intent is reported as RESULT_CANCELED and any other intent as RESULT_OK, and the
        // host activity is then finished.
        UiUtils.finishWithResult(getHostActivity(), intent == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
    }
}
