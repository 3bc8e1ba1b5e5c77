/*
 * Handles the result of creating a signature element and branches on the app-wide signature
 * action. For action 1 it flags that elements changed and assigns the new element to the
 * submission, continuing in AssignSignatureCallback. For action 4 it assigns a freshly built
 * signature field and continues in SelfSignCallback, which signs it. Both follow-ups read this
 * object's fields, so it carries the presenter, the view-side id, names, paths, svg tag and the
 * caller's callback through the chain. For any other action it stops after the view notice.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.Submission;

import app.interactor.ResultCallback;

import app.interactor.AppContext;
import app.text.StringUtils;

class CreateSignatureCallback implements ResultCallback<SignatureElement> {
    final ImageElementPresenter presenter;

    final String id;

    final Submission submission;

    final List names;

    final String svgTag;

    final List paths;

    final ResultCallback callback;

    CreateSignatureCallback(ImageElementPresenter presenter, String id, Submission submission, List names, String svgTag, List paths, ResultCallback callback) {
        this.presenter = presenter;
        this.id = id;
        this.submission = submission;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onSuccess(SignatureElement response) {
        Log.i(ImageElementPresenter.TAG, "createSignatureElement() - onCompleted called with: response = {}", response);

        // With action 4 and svg tag type 60, 70 or 120 the view is not told here; SignNowCallback
        // reports the created element once signing succeeds. In every other case the view is told
        // now.
        if (!(AppContext.getInstance().getSignatureAction() == 4 && (response.getSvgTagType() == 60 || response.getSvgTagType() == 70 || response.getSvgTagType() == 120))) {
            if (presenter.view != null) {
                presenter.view.onElementCreated(id, response.getId());
            }
        }
        final String elementID = response.getId();
        final SignatureField signature = response.newSvgTag();
        // Action 1 goes on only while AppContext does not yet know the element id; otherwise
        // nothing more happens here.
        if (AppContext.getInstance().getSignatureAction() == 1 && AppContext.getInstance().findElement(elementID) == null) {
            AppContext.getInstance().setElementsChanged(true);
            //2. assign signature element to a user
            if ((submission == null) || StringUtils.isEmpty(submission.getId())) {
                Log.e(ImageElementPresenter.TAG, "Assignee should not be null");
                return;
            }
            presenter.repository.assignSignatureElement(response, submission, new AssignSignatureCallback(this, response, signature));
        } else if ((AppContext.getInstance().getSignatureAction() == 4)) {
            // Error 3000 makes handleError show the not-editable message.
            if (presenter.view != null && !presenter.view.isEditable()) //can not edit object currently
            {
                presenter.handleError(3000, null, callback);
                return;
            }
            String localFilePath = null;
            //2. assign signature element to a user
            String tiffImgRedpath;
            // Only the first entry of each list is used. A null or empty list gives null, and
            // SignNowCallback then skips the signed notice.
            if (names == null || names.isEmpty()) {
                tiffImgRedpath = null;
            } else {
                tiffImgRedpath = (String) names.get(0);
            }
            if (paths == null || paths.isEmpty()) {
                localFilePath = null;
            } else {
                localFilePath = (String) paths.get(0);
            }
            // The field sent for assignment takes its locally-signed flag from AppContext, looked
            // up by the view-side id rather than the server id.
            SignatureField binderSignatureElement = response.newSvgTag();
            binderSignatureElement.setLocallySigned(AppContext.getInstance().isLocallySigned(id));
            presenter.repository.assignSignatureElement(binderSignatureElement, submission, new SelfSignCallback(this, binderSignatureElement, tiffImgRedpath, localFilePath, response, elementID));
        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e(ImageElementPresenter.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
        presenter.handleError(errorCode, errorMessage, callback);
    }
}
