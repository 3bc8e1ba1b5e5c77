/*
 * Presenter between an image page view and a page interactor. It loads the page's elements and
 * position comments, downloads the page image, and turns view requests to create, update and
 * delete elements into interactor calls. setPage must come first, since it builds and subscribes
 * the interactor that attachView and the edit methods use. attachView then fills the elements and
 * svgTags maps that later events and edits rely on. Signature elements take extra steps chosen by
 * AppContext's signature action, partly through the callback classes beside it. Failures end in
 * handleError, which updates the view and forwards the error to the caller.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.util.Log;

import app.workflow.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.Submission;
import app.model2.User;

import app.interactor.BinderInteractor;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;

import app.interactor.AppContext;
import signing.FieldValueResolver;
import app.util.CollectionUtils;

public class ImageElementPresenter implements ElementPresenter, BinderInteractor.PageEventListener {
    /**
     * The tag comes from the ElementPresenter interface name, and the callback classes in this
     * package log under it too.
     */
    static final String TAG = ElementPresenter.class.getSimpleName();

    /**
     * Package-private so the callback classes can reach it; setPage sets it and destroy nulls it.
     */
    BinderInteractor repository;

    /**
     * Null while no view is attached, which is why callbacks check it before use; the callback
     * classes also read it directly.
     */
    ImageElementView view;

    private BinderPage page;

    private Context context;

    /**
     * Path from the last successful thumbnail or original download, reused by refreshImage without
     * downloading again.
     */
    private String backgroundPath;

    /**
     * element id to element, and element id to its last known svg tag
     */
    private Map<String, SignatureElement> elements = new HashMap<>();
    /**
     * Read by onElementsUpdated to drop updates whose svg tag has not changed; unlike elements,
     * detachView does not clear it.
     */
    private Map<String, String> svgTags = new HashMap<>();

    /**
     * Non-null only while view.updateElements runs, so canEditElement can allow the ids being
     * pushed in that call.
     */
    private List<SignatureElement> updatingElements = null;

    /**
     * Set to true when the original is shown and to false when the thumbnail is. While it is true,
     * downloadOriginalImage skips its request, and refreshImage uses it to choose between original
     * and thumbnail.
     */
    private boolean downloadingOriginal = false; //Use for tiff or gif

    @Override
    public void attachView(ImageElementView view) {
        this.view = view;

        // Elements are fetched on every attach. Signature-type elements with no signee are left
        // out of both maps and the list given to the view; all other types are kept.
        repository.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                for (Iterator<SignatureElement> iterator = response.iterator(); iterator.hasNext(); ) {
                    SignatureElement element = iterator.next();
                    if (FieldValueResolver.isSignatureType(element.getSvgTagType())) {
                        SignatureField signature = element.newSvgTag();
                        if (signature.getSignee() != null) {
                            elements.put(element.getId(), element); //add only if have signee
                            svgTags.put(element.getId(), element.getSvgTag());
                        } else {
                            // Removing through the iterator lets the loop drop entries while it
                            // walks the list, so the view never receives them.
                            iterator.remove(); //remove it from the list
                        }
                    } else {
                        elements.put(element.getId(), element); //add all
                        svgTags.put(element.getId(), element.getSvgTag());
                    }
                }
                // An empty list shows nothing, for example when every element was a signature
                // without a signee. The maps are still filled above.
                if (ImageElementPresenter.this.view == null || response.isEmpty()) {
                    return;
                }
                ImageElementPresenter.this.view.showElements(response);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });

        subscribeComments();
    }

    /**
     * Fetches the full list of position comments and hands it to the view.
     */
    private void subscribeComments() {
        repository.retrievePositionComments(new ResultCallback<List<CommentPositionBinder>>() {
            @Override
            public void onSuccess(List<CommentPositionBinder> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if (view == null) {
                    return;
                }
                view.showPositionComments(response);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void downloadImage() {
        // Page type 0 has no image. GIF pages may ask before downloading the original, and other
        // pages load the background image, which is shown as the thumbnail.
        if (page.getPageType() == 0) {
            if (view != null) {
                view.showNoImage();
            }

        } else {
            if (page.isGif()) {
                // The confirmation is asked only off Wi-Fi, when the original is not already local
                // and its known size exceeds 2 * 1024 * 1024 = 2,097,152 bytes. Otherwise the
                // original is fetched at once, with progress shown.
                if (!isWifiConnected() && !page.isOriginalImageExist()
                        && page.getOriginalResource() != null && page.getOriginalResource().getSize() > 2 * 1024 * 1024) {  //bigger than 2M
                    if (view != null) {
                        view.showDownloadConfirm(true);
                    }
                } else {
                    if (view != null) {
                        view.showDownloadConfirm(false);
                    }
                    downloadOriginalImage(true);
                }
            } else {
                view.showProgress();
                page.setBackgroundPath(new Entity.Callback() {
                    @Override
                    public void onSuccess(String tag, String path) {
                        Log.d(TAG, "downloadBackgroundPath {}", path);
                        backgroundPath = path;
                        if (view != null) {
                            // Showing the thumbnail clears the flag, so a later
                            // downloadOriginalImage call fetches again.
                            downloadingOriginal = false; //Use for tiff or gif
                            // Rotation is reduced mod 360, so 450 becomes 90. The false argument
                            // marks the image as not the original.
                            view.showImage(path, (int) (page.getRotate() % 360), page.isGif(), false, page.getMimeType());
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onProgress(String tag, long transferredBytes, long totalBytes) {
                    }

                    @Override
                    public void onError(String tag, int errorCode, String errorMessage) {
                        Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMessage + "]");
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        }

    }

    @Override
    public void destroy() {
        // The interactor is released once and nulled, so a second destroy skips it.
        if (repository != null) {
            repository.release();
            repository = null;
        }
        elements = null;
        context = null;
    }

    @Override
    public void detachView() {
        // Only the element map is cleared. svgTags keeps its entries, so unchanged-tag updates are
        // still filtered after a reattach.
        elements.clear();
        view = null;
    }

    @Override
    public void setPage(BinderPage page) {
        // A null page is replaced by an empty BinderPage in this presenter. The interactor below
        // still receives the argument as given.
        this.page = page;
        if (page == null) {
            this.page = new BinderPage();
        }
        // Each call builds a new interactor and registers this presenter as its page event
        // listener, which drives the onElements and onComments methods.
        repository = new PageInteractorImpl();
        repository.attachPage(page, this);
        repository.subscribe();
    }

    /**
     * Deletes an element by view id after the edit check; ids missing from the element map are
     * ignored, and the callback is not called.
     */
    @Override
    public void deleteElement(final String id, final int svgType, final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, svgType);

        if (!this.view.isEditable()) //can not edit object currently
        {
            handleError(3000, null, callback);
            return;
        }

        if (elements.containsKey(id)) {
            // Under signature action 1 a signature element is unassigned first and deleted only if
            // that succeeds. Under any other action it is deleted directly.
            if (FieldValueResolver.isSignatureType(svgType)) {
                //1. unassign user
                if ((AppContext.getInstance().getSignatureAction() == 1)) {
                    repository.unassignSignatureElement(elements.get(id), new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            //2. Call interactor to delete element.
                            deleteSignatureElement(elements.get(id), callback);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    //Call interactor to delete element.
                    deleteSignatureElement(elements.get(id), callback);
                }
            } else {
                repository.deleteElement(elements.get(id), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (callback != null) callback.onSuccess(null);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        // A 404 from the delete is only logged, so the callback hears neither
                        // success nor error.
                        if (errorCode != 404) {
                            handleError(errorCode, errorMessage, callback);
                        }
                    }
                });
            }
        }
    }

    /**
     * Wraps the single element in a one-item list for the batch delete, which is why the local
     * list shadows the elements field. On success it flags AppContext that elements changed and
     * tells the view.
     */
    private void deleteSignatureElement(final SignatureElement element, final ResultCallback<Void> callback) {
        List<SignatureElement> elements = new ArrayList<>(1);
        elements.add(element);
        repository.deleteSignatureElements3(elements, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                AppContext.getInstance().setElementsChanged(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.onSignatureElementChanged(element);
                }
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                handleError(errorCode, errorMessage, callback);
            }
        });
    }

    @Override
    public void createElement(final String id,
                               final String svgTag, final int svgType, final List<String> names, final List<String> paths,
                               final ResultCallback<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + svgType + "], names = [" + names + "], paths = [" + paths + "]");
        // Signature types go through CreateSignatureCallback, which branches on the signature
        // action; other types are created directly.
        if (FieldValueResolver.isSignatureType(svgType)) {
            if (!this.view.isEditable()) //can not edit object currently
            {
                handleError(3000, null, callback);
                return;
            }
            // The assignee is read when the request starts, not when the result arrives.
            final Submission submission = AppContext.getInstance().getAssignee();
            repository.createSignatureElement(svgTag, svgType, new CreateSignatureCallback(this, id, submission, names, svgTag, paths, callback));
        } else {
            repository.createElement(svgTag, svgType, names, paths, new ResultCallback<SignatureElement>() {
                @Override
                public void onSuccess(SignatureElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    // On this non-signature path, success is reported only to the view; the
                    // caller's callback is called only on error.
                    if (view != null) {
                        view.onElementCreated(id, response.getId());
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    handleError(errorCode, errorMessage, callback);
                }
            }, false);
        }
    }

    @Override
    public void updateElement(final String id,
                               final String svgTag, final int svgType, List<String> names, List<String> paths,
                               final ResultCallback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", id, svgTag, svgType, names, paths);
        if (!this.view.isEditable()) //can not edit object currently
        {
            handleError(3000, null, callback);
            return;
        }
        // The copies keep names and paths paired by index. If either list is null or empty, both
        // copies stay empty.
        final List<String> t_names = new ArrayList<>();
        final List<String> t_paths = new ArrayList<>();
        if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty()) {
            //here need remove unnecessary resources.
            ListIterator<String> it = paths.listIterator();
            while (it.hasNext()) {
                int index = it.nextIndex();
                String path = it.next();
                // names must have at least as many entries as paths, since each kept path takes
                // the name at its index. With binder id B, a path containing binder.data but not B
                // is dropped together with its name.
                if (path.contains("binder.data") && !path.contains(ServiceLocator.getInstance().getBinderId()))
                { //a binder resource path that is not under the current binder is skipped.
                    continue;
                }
                t_paths.add(path);
                t_names.add(names.get(index));
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, t_names, t_paths);

        if (FieldValueResolver.isSignatureType(svgType)) {
            // Action 1 uploads the filtered resources. Actions 2 and 4 sign offline with the
            // unfiltered first name and path. Any other action does nothing and does not call
            // back.
            if ((AppContext.getInstance().getSignatureAction() == 1)) {
                AppContext.getInstance().setElementsChanged(true);
                repository.updateSignatureElementResources(elements.get(id), svgTag, t_names, t_paths, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null) callback.onSuccess(null);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        handleError(errorCode, errorMessage, callback);
                    }
                });

            } else if ((AppContext.getInstance().getSignatureAction() == 2) || (AppContext.getInstance().getSignatureAction() == 4)) {
                // A signature id missing from the map ends the update after logging, without
                // calling back.
                SignatureField binderSignatureElement = elements.get(id) == null ? null : elements.get(id).newSvgTag();
                if (binderSignatureElement == null) {
                    Log.e(TAG, "binderSignatureElement is null");
                    return;
                }

                // Status 100 forces the locally-signed flag on; any other status takes it from
                // AppContext by id.
                if (binderSignatureElement.getStatus() == 100) {
                    binderSignatureElement.setLocallySigned(true);
                } else {
                    binderSignatureElement.setLocallySigned(AppContext.getInstance().isLocallySigned(id));
                }

                if (names != null && names.size() > 0) {
                    final SignatureField signature = binderSignatureElement;
                    // A missing path is sent as an empty string. The no-names branch below sends
                    // null for both name and path.
                    repository.signElementOffline(binderSignatureElement, svgTag, names.get(0), paths == null || paths.isEmpty() ? "" : paths.get(0), new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                // Only this branch, which has a resource name, tells the view the
                                // element was signed.
                                view.onElementSigned(signature.getId());
                            }

                            if (callback != null) callback.onSuccess(null);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    repository.signElementOffline(binderSignatureElement, svgTag, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);

                            if (callback != null) callback.onSuccess(null);
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                }

            }
        } else {
            // Non-signature updates send the filtered resources; an id missing from the map
            // reaches the interactor as null.
            repository.updateElement(elements.get(id), svgTag, t_names, t_paths, new ResultCallback<SignatureElement>() {
                @Override
                public void onSuccess(SignatureElement response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) callback.onSuccess(null);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    handleError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    @Override
    public void downloadOriginalImage(boolean refreshUICtrl) {
        if (page == null) {
            return;
        }
        // Progress is shown only after this check. The flag is set only when a result arrives with a
        // view attached, so calls made before then each start a request.
        if (downloadingOriginal) {
            return;
        }
        if (view != null && refreshUICtrl) {
            view.showProgress();
        }
        // On failure the view shows a general error, while a failed thumbnail download in
        // downloadImage only hides progress.
        page.setOriginalImagePath(new Entity.Callback() {
            @Override
            public void onSuccess(String tag, String path) {
                Log.d(TAG, "downloadOriginalImage {}", path);
                backgroundPath = path;
                if (view != null) {
                    downloadingOriginal = true;  //Use for tiff or gif
                    // Here the flag argument is true, marking the shown image as the original.
                    view.showImage(path, (int) (page.getRotate() % 360), page.isGif(), true, page.getMimeType());
                    view.hideProgress();
                }
            }

            @Override
            public void onProgress(String tag, long transferredBytes, long totalBytes) {
            }

            @Override
            public void onError(String tag, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadOriginalImage errorCode={}, errorMessage={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    @Override
    public void refreshImage() {
        // Redraws only with a view, a page type other than 0 and signature action 0, reusing
        // backgroundPath without downloading. TIFF pages always pass false for the original flag,
        // even after the original was shown.
        if (view != null && page.getPageType() != 0 && AppContext.getInstance().getSignatureAction() == 0) {
            if (downloadingOriginal && !page.isTiff()) //original
            {
                view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGif(), true, page.getMimeType());

            } else //thumbnail
            {
                view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGif(), false, page.getMimeType());
            }
        }
    }

    @Override
    public void onElementsAdded(List<SignatureElement> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        // Added elements go into both maps without the signee filter that attachView applies.
        for (SignatureElement element : elements) {
            this.elements.put(element.getId(), element);
            svgTags.put(element.getId(), element.getSvgTag());
        }
        if (view != null) {
            view.addElements(elements);
        }
    }

    @Override
    public void onElementsUpdated(List<SignatureElement> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        List<SignatureElement> validElements = new ArrayList<>();
        for (SignatureElement element : elements) {
            // An update whose svg tag equals the recorded one is skipped; unknown ids always pass.
            // If id A was stored with tag T, an update of A carrying T is dropped, while one
            // carrying U is kept and U is recorded. The elements map itself is not refreshed.
            if (svgTags.containsKey(element.getId())) {
                String svgTag = svgTags.get(element.getId());
                if (svgTag.equals(element.getSvgTag())) {
                    Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
                    continue;
                }
            }
            validElements.add(element);
            svgTags.put(element.getId(), element.getSvgTag());
        }

        if (view != null && !validElements.isEmpty()) {
            // The list is exposed only for the duration of the view call, then reset to null.
            updatingElements = validElements;
            view.updateElements(validElements);
            updatingElements = null;
        }
    }

    @Override
    public void onElementsRemoved(List<SignatureElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        // Ids leave both maps even when no view is attached.
        for (Entity element : elements) {
            this.elements.remove(element.getId());
            svgTags.remove(element.getId());
        }

        if (view != null) {
            view.removeElements(elements);
        }
    }

    @Override
    public void onCommentsAdded(List<CommentPositionBinder> list) {
        // Every comment change reloads the whole comment list; the list passed in is not used.
        subscribeComments();
    }

    @Override
    public void onCommentsUpdated(List<CommentPositionBinder> list) {
        subscribeComments();
    }

    @Override
    public void onCommentsRemoved(List<CommentPositionBinder> list) {
        subscribeComments();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        // Needs setContext to have run first. Only the Wi-Fi network is checked, so any other
        // connection counts as not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // HAVE WIFI
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            return wifiInfo.isConnected();
        }
        return false;
    }

    @Override
    public boolean canEditElement(String elementID) {
        // The checks run in order. A non-editable view denies everything. Ids in an ongoing view
        // update (matched ignoring case), ids unknown to the map, and signature types are allowed.
        // Any other element is allowed only if it has no creator or isMyself2 holds for the
        // creator.
        if (!this.view.isEditable()) //can not edit object currently
        {
            return false;
        }
        if (!CollectionUtils.isEmpty(updatingElements)) {
            for (SignatureElement e : updatingElements) {
                if (elementID.equalsIgnoreCase(e.getId())) {
                    return true;
                }
            }
        }
        SignatureElement element = elements.get(elementID);
        if (element == null) {
            return true;
        }
        if (FieldValueResolver.isSignatureType(element.getSvgTagType())) {
            return true;
        }
        User user = element.getCreator();
        return user == null || user.isMyself2();
    }

    @Override
    public void fetchResourcePath(String s, String s1, final ResultCallback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + s + "], name = [" + s1 + "]");

        // An unknown id returns without calling the callback; otherwise the element's result or
        // error is passed straight through.
        SignatureElement element = elements.get(s);
        if (element == null) {
            return;
        }
        element.requestResourcePath(s1, new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                callback.onSuccess(s);
            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", i, s);
                callback.onError2(i, s);
            }
        });
    }

    /**
     * Error 3000 is the not-editable case raised by this package's edit checks; other codes show a
     * general error. With no view attached, nothing happens and the callback is not told.
     */
    final void handleError(int errorCode, String errorMessage, final ResultCallback<Void> callback) {
        if (view != null) {
            if (errorCode == 3000) {
                this.view.showNotEditableError();
            } else {
                this.view.showError();
            }
            if (callback != null) {
                callback.onError2(errorCode, errorMessage);
            }
        }
    }

    @Override
    public void onPageUpdated() {
    }

    @Override
    public void onPageDeleted() {
    }

    @Override
    public void onPageVectorUpdated() {
    }
}
