/*
 * Drives the signing of a sign document and prepares the SVG text of its elements. doSign decides
 * whether the current user must first be set as signer. If so, setSigner runs, then
 * checkUserThenSign invites the user when they are from a team, and only then does
 * startSignActivity open the sign screen; otherwise the screen opens at once. A failure in either
 * remote step shows a retry dialog that restarts from the step that failed. The element helpers
 * load an element's SVG tag, clear or fill the first child's value by tag type, and fall back to
 * the unchanged tag whenever parsing or casting fails.
 */
package app.media2

import android.app.Activity
import android.os.Build
import android.os.Bundle
import app.interactor.MyProfileInteractorImpl
import app.interactor.BoardCreator
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model2.Board
import app.model2.BinderPage
import app.model2.BoardCollaborator
import app.model2.PageElement
import app.model2.SignDocument
import app.model2.SignatureField
import app.model2.Submission
import org.parceler.Parcels
import app.resource2.ResourceLoader
import app.resource2.SVGTextareaElement
import app.resource2.SvgImageElement
import app.signature.TypedSignatureFragment
import app.text.TextUtils
import com.belrazo.binder.ui.pageview.sign.MXSignActivity
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import java.util.stream.Collectors

object SignFlow {
    /**
     * Starts signing the file, assigning the current user as signer first when needed
     */
    @JvmStatic
    fun doSign(
        binderObject: Board,
        signatureFile: SignDocument,
        mFeedSequence: Long,
        activity: Activity,
        activityFinish: Boolean
    ) {
        // A null signee, or an actor that is not an owning collaborator, goes straight to the sign
        // screen; only an owner actor triggers the signer assignment below.
        val signee = signatureFile.nextPendingSignee
        val index = signee?.actor
        if (index is BoardCollaborator && index.isOwner) {
            // Assign the current user as the signer first
            val userId: String = app.interactor.MyProfileInteractorImpl.getInstance().currentUser.userId
            // On success the flow moves on to the team check with the same user id. On error it
            // logs and offers a retry that reruns doSign from the start, so setSigner is called
            // again. The check for error code 3000 only sets the dialog's flag.
            val callback: ResultCallback<Void?> =
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        checkUserThenSign(
                            binderObject,
                            signatureFile,
                            mFeedSequence,
                            activity,
                            activityFinish,
                            userId
                        )
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(
                            "doSignAction",
                            "errorCode=$errorCode, message=$message"
                        )
                        DialogUtils.showRetryDialog(activity, errorCode == 3000,
                            { dialog, which ->
                                doSign(binderObject, signatureFile, mFeedSequence, activity, activityFinish)
                            }, null)
                    }
                }
            val systemInteractor = SignatureInteractorImpl()
            // The actor's group id is passed along with the current user id. The call is
            // asynchronous, and the sign screen opens only from the callback.
            systemInteractor.setSigner(
                signatureFile.boardId, signatureFile.id, signee, "", userId,
                (index as BoardCollaborator).groupId, "", true, callback
            )
        } else {
            startSignActivity(binderObject, signatureFile, mFeedSequence, activity, activityFinish)
        }
    }

    /**
     * Get the readonly or sign required elements
     * @param signee The signee to get the elements
     */
    @JvmStatic
    fun getSignableElements(signee: Submission): List<SignatureField>? {
        // Returns null for an element list with no entries, but a possibly empty list when entries
        // exist and none pass. Both branches keep elements that are readonly or require a
        // signature; for example, of three elements flagged readonly, required and neither, the
        // first two are returned.
        val elements = signee.fetchElements()
        return if (elements.isNotEmpty()) {
            // Streams are used only from API level 24 (N); older devices take the explicit loop
            // with the same test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                elements.stream().filter(SignableFilter).collect(Collectors.toList())
            } else {
                val filtered = ArrayList<SignatureField>()
                for (el in elements) {
                    if (el.isReadonly || el.isSignatureRequired) {
                        filtered.add(el)
                    }
                }
                filtered
            }
        } else {
            null
        }
    }

    /**
     * Holds the same test as the loop in the pre-N branch, as a single object.
     */
    private object SignableFilter : (SignatureField) -> Boolean {
        override fun invoke(e: SignatureField): Boolean = e.isReadonly || e.isSignatureRequired
    }

    /**
     * Start the signing activity
     */
    private fun startSignActivity(
        binderObject: Board,
        signatureFile: SignDocument,
        mFeedSequence: Long,
        activity: Activity,
        activityFinish: Boolean
    ) {
        // The board and the file are copied into view objects and wrapped with Parceler so they
        // can be stored in the Bundle.
        val binderObjectVO = BinderObjectVO()
        binderObjectVO.copyFrom(binderObject)
        val fileVO = BinderFileVO()
        fileVO.copyFrom(signatureFile)

        val args = Bundle()
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO))
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO))
        args.putBoolean(
            "key_anonymous_sign",
            binderObject.isAnonymousBoard
        )
        // The feed sequence and the anonymous flag are passed along unchanged, and the fragment is
        // started in a stack on MXSignActivity.
        args.putLong("file_page_feed_sequence", mFeedSequence)
        UiUtils.startStackWithFragment(
            activity,
            MXSignActivity::class.java,
            TypedSignatureFragment::class.java.name,
            args
        )

        // The calling activity is finished only when asked, and only after the sign screen has
        // been started.
        if (activityFinish)
            activity.finish()
    }

    /**
     * Checks whether the page of the element lists the given id
     */
    private fun containsUser(userId: String, element: SignatureField): Boolean {
        // Builds a fresh page object from the element's current signature page id and object id,
        // then checks whether any entry in its ddrs list has the given id. A null ddrs yields
        // false.
        val page = BinderPage()
        page.setId(element.elementCurrentSignaturePage)
        page.setObjectId(element.objectId)
        return page.ddrs?.map { it.id }?.contains(userId) == true
    }

    /**
     * Verifies the user when from a team, then starts signing
     */
    private fun checkUserThenSign(
        binderObject: Board,
        signatureFile: SignDocument,
        mFeedSequence: Long,
        activity: Activity,
        activityFinish: Boolean,
        userId: String
    ) {
        // A user not found on the board, or one not from a team, goes straight to the sign screen.
        // A team user is first invited with a one-id list and three true flags, and
        // SignFlowCallback opens the screen once that succeeds.
        val user = binderObject.findBoardUser(userId)
        if (user != null && user.isFromTeam) {
            val ids = ArrayList<String>()
            ids.add(userId)
            val interactor = BoardCreator(binderObject)
            val listener = SignFlowCallback(
                binderObject, signatureFile, mFeedSequence, activity, activityFinish, userId
            )
            interactor.inviteMembers(ids, true, true, true, listener)
        } else {
            startSignActivity(
                binderObject, signatureFile, mFeedSequence,
                activity, activityFinish
            )
        }
    }

    /**
     * Get the SVG content of the element with its value cleared where applicable
     */
    @JvmStatic
    fun getElementText(element: SignatureField): String {
        // Each case parses the tag and takes element 0. An empty element list or a child of
        // another type throws, and the catch returns the tag as it was. Types 60, 70 and 120 clear
        // the image href, 110 clears the textarea text, and 90 clears the text only when
        // containsUser finds the textarea's id on the element's page. Any other type returns the
        // tag unchanged.
        return when (element.svgTagType) {
            60 -> {
                try {
                    val svg = ResourceLoader.load(element.svgTag)
                    val image = svg.elements[0] as SvgImageElement
                    val imageRoot = image.image
                    imageRoot.svgHref = ""
                    imageRoot.svgContent
                } catch (e: Exception) {
                    //If failed to get, use the original one
                    element.svgTag
                }
            }
            70 -> {
                try {
                    val svg = ResourceLoader.load(element.svgTag)
                    val image = svg.elements[0] as SvgImageElement
                    val imageBody = image.image
                    imageBody.svgHref = ""
                    imageBody.svgContent
                } catch (e: Exception) {
                    //If failed to get, use the original one
                    element.svgTag
                }
            }

            110 -> {
                try {
                    val svg = ResourceLoader.load(element.svgTag)
                    val textareaElement = svg.elements[0] as SVGTextareaElement
                    val textarea = textareaElement.textarea
                    textarea.text = ""
                    textarea.svgContent
                } catch (e: Exception) {
                    //If failed to get, use the original one
                    element.svgTag
                }
            }

            90 -> {
                try {
                    val svg = ResourceLoader.load(element.svgTag)
                    val textareaElement = svg.elements[0] as SVGTextareaElement
                    val textElement = textareaElement.textarea
                    if (containsUser(textElement.id, element)) {
                        textElement.text = ""
                    }
                    textElement.svgContent
                } catch (e: Exception) {
                    //If failed to get, use the original one
                    element.svgTag
                }
            }
            120 -> {
                try {
                    val svg = ResourceLoader.load(element.svgTag)
                    val image = svg.elements[0] as SvgImageElement
                    val imageContent = image.image
                    imageContent.svgHref = ""
                    imageContent.svgContent
                } catch (e: Exception) {
                    //If failed to get, use the original one
                    element.svgTag
                }
            }
            else -> {
                element.svgTag
            }
        }
    }

    /**
     * Prepare the element's text
     */
    @JvmStatic
    fun prepareElementTexts(elements: List<SignatureField>) {
        val signedElements = ArrayList<PageElement>()
        val interactor = SignatureInteractorImpl()
        for (i in elements) {
            // Elements are split three ways. Required elements of any type but 90 are saved with
            // their tag as it stands; type 90 elements, required or not, are filled in and saved;
            // all others are skipped. Each save goes through updateSignatureElement with true and
            // a null callback, so no result is awaited.
            if (i.isSignatureRequired && i.svgTagType != 90) {
                // Save required elements other than date-time with their current tag
                interactor.updateSignatureElement(i, i.svgTag, true, null)
            } else if (i.svgTagType == 90) {
                // Date-time elements get their text filled in before saving
                val pageElement = PageElement()
                pageElement.setPageId(i.elementCurrentSignaturePage)
                pageElement.setElementId(i.id)
                try {
                    val svg = ResourceLoader.load(i.svgTag)
                    val textareaElement = svg.elements[0] as SVGTextareaElement
                    val textElement = textareaElement.textarea
                    // The textarea id, its text style and the element id are given to
                    // TextUtils.formatText, and its result replaces the text before the tag is
                    // serialized again.
                    val time =
                        TextUtils.formatText(textElement.id, textElement.textStyle, i.id)
                    textElement.text = time
                    pageElement.svgTag = textElement.svgContent
                } catch (e: Exception) {
                    // If the tag cannot be parsed, or its first child is not a textarea, the
                    // original tag is saved instead.
                    pageElement.svgTag = i.svgTag
                }

                pageElement.setType(i.svgTagType)
                signedElements.add(pageElement)
                interactor.updateSignatureElement(i, pageElement.svgTag, true, null)
            }
        }
    }

    /**
     * Continues the flow after inviteMembers: on success it opens the sign screen with the stored
     * arguments.
     */
    private class SignFlowCallback(
        private val binderObject: Board,
        private val signatureFile: SignDocument,
        private val mFeedSequence: Long,
        private val activity: Activity,
        private val activityFinish: Boolean,
        private val userId: String
    ) : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            startSignActivity(
                binderObject,
                signatureFile,
                mFeedSequence,
                activity,
                activityFinish
            )
        }

        /**
         * A retry reruns checkUserThenSign with the same user id rather than doSign, so the signer
         * assignment is not repeated.
         */
        override fun onError2(errorCode: Int, message: String) {
            DialogUtils.showRetryDialog(
                activity, errorCode == 3000, { _, _ ->
                    checkUserThenSign(
                        binderObject,
                        signatureFile,
                        mFeedSequence,
                        activity,
                        activityFinish,
                        userId
                    )
                }, null)
        }
    }
}
