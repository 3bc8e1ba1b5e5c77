/*
 * Holds the form that FormFragment shows and builds HTTPS form URLs from the current user id as
 * host, a board id and the transaction sequence. initForm must run first. It sets form and creates
 * the subscriber that onCleared cleans up, and both URL builders and shareAsPdf read form.
 * viewType, set by the caller, picks which URL FormFragment loads and decides the preview flag for
 * forms that are not yet responded.
 */
package com.belrazo.binder.ui.form

import androidx.lifecycle.ViewModel
import app.action2.ActionObjectSubscriber
import app.interactor.BoardCreator
import app.interactor.Listener
import com.belrazo.util.Log
import app.model2.Board
import app.model2.FileResource
import app.model2.Transaction
import app.res.MEPClient

class FormViewModel : ViewModel() {
    lateinit var form: Transaction
    var templatePreview: Boolean = false
    private lateinit var objSubscriber: ActionObjectSubscriber

    fun getFillFormUrl(): String =
        "https://${MEPClient.getCurrentUserId()}/web/form/?boardId=${form.binderId}" +
            "&transactionSeq=${form.sequence}&requestType=FILL_FORM"

    /**
     * A responded form is opened through its workflow step's temporary board and view token
     * instead of form.binderId.
     */
    fun getViewUrl(): String = if (form.isResponded) {
        val workflowStep = form.workflowStep
        StringBuilder().apply {
            append("https://")
            append(MEPClient.getCurrentUserId())
            append("/web/form/?boardId=")
            // A missing workflow step or temporary board id leaves the boardId value empty.
            append(workflowStep?.tmpBoardId ?: "")
            append("&view_token=")
            append(workflowStep?.tmpBoardViewToken)
            append("&transactionSeq=")
            append(form.sequence)
            append("&requestType=VIEW_FORM")
            // In this branch preview mode follows templatePreview, not viewType.
            if (templatePreview) {
                append("&previewMode=isTemplatePreview")
            }
        }.toString()
    } else {
        StringBuilder().apply {
            append("https://")
            append(MEPClient.getCurrentUserId())
            append("/web/form/?boardId=")
            append(form.binderId)
            append("&transactionSeq=")
            append(form.sequence)
            append("&requestType=VIEW_FORM")
            // For forms that are not responded, preview mode follows viewType instead of
            // templatePreview.
            if (viewType == FormViewType.TEMPLATE_PREVIEW) {
                append("&previewMode=isTemplatePreview")
            }
        }.toString()
    }

    fun initForm(form: Transaction) {
        Log.d(TAG, "init: form=$form")
        this.form = form
        this.objSubscriber = ActionObjectSubscriber()
        // The subscription made here is released in onCleared.
        objSubscriber.subscribeToBaseObject(form)
    }

    fun shareAsPdf(onSuccess: ((file: FileResource) -> Unit)?,
                   onFailure: ((code: Int, message: String?) -> Unit)?) {
        // Without a file the method returns at once, and neither callback is called.
        val file = form.file ?: return
        Log.d(TAG, "shareAsPdf: ")
        val binder = Board(form.binderId)
        val binderInteractor = BoardCreator(binder)
        binderInteractor.requestPublicViewUrl(file, object : Listener {
            // Only the form's file reaches onSuccess; the three returned URLs are not passed on.
            override fun onDone(viewUrl: String, pictureUrl: String, downloadUrl: String) {
                Log.d(TAG, "onRequestPublicViewUrlSuccess: ")
                if (onSuccess != null) {
                    onSuccess.invoke(file)
                }
            }

            override fun onError(code: Int, message: String?) {
                Log.e(
                    TAG, "onRequestPublicViewUrlFailed() called with: " +
                            "code = $code, message = $message"
                )
                onFailure?.invoke(code, message)
            }
        })
    }

    override fun onCleared() {
        objSubscriber.cleanup()
        super.onCleared()
    }

    /**
     * Must be assigned before FormFragment's view is created and before getViewUrl is called for a
     * form that is not responded.
     */
    lateinit var viewType: FormViewType

    companion object {
        private const val TAG = "FormViewModel"
    }
}
