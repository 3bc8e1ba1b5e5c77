/*
 * Shows a signature document's pages and lets the user move page elements to another signee, or
 * turn a PDF's empty, editable form fields into elements for a chosen signee. onViewCreated
 * unwraps the BinderFileVO argument into signatureFile, which every later step reads, then may
 * offer the conversion in a dialog. The reassign button and that dialog both open a signee picker
 * through createStackIntent and activityLauncher, and the returned TYPE string selects the path.
 * Reassigning sends one updateSigneeElements request. Converting assigns a color, then calls
 * updatePageElements and passes the returned element ids to updateSigneeElements.
 */
package app.signature

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log

import app.media2.DisplayNames
import app.media2.SignFlow
import app.media2.SnackbarUtils
import app.media2.TodoRequest
import app.media2.TodoRequest.FormFieldType

import app.contact.PdfFormData

import app.model2.PageElement
import app.model2.SignatureField
import app.model2.SignDocument
import app.model2.SigneeElements
import app.model2.Submission

import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl

import app.res.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import parcel.ParcelUtils

import app.interactor.AppContext

import app.text.StringUtils

import java.util.Comparator
import java.util.UUID

/**
 * Open, so subclasses can override onSetup and the click handling; create builds only this base
 * class.
 */
open class SignatureFragment : PageViewFragment() {
    /**
     * Assigned once in onViewCreated; because it is lateinit, onClick, supportsRotation or a
     * picker result arriving before then would throw UninitializedPropertyAccessException.
     */
    protected lateinit var signatureFile: SignDocument

    override fun onClick(v: View?) {
        super.onClick(v)
        if (v != null) {
            when (v.id) {
                R.id.btn_reassign_signee -> {
                    // The picker receives a fresh BinderFileVO copied from the document, which
                    // createStackIntent wraps with ParcelUtils.
                    val vo = BinderFileVO().apply { copyFrom(signatureFile) }
                    // With an element selected, the signee is read from a SignatureField built
                    // from that element id and the document's objectId; with none, the session's
                    // current signee is used.
                    val elementId = primaryFragment.selectedElementId()
                    val signee = if (elementId != null) {
                        val v = SignatureField().apply {
                            setId(primaryFragment.selectedElementId())
                            setObjectId(signatureFile.objectId)
                        }
                        v.getSignee()
                    } else {
                        AppContext.getSession().currentSignee()
                    }
                    val boardId = getTargetBinder()?.boardId
                    // The request carries REASSIGN_SIGNEE as its type, and the element id only
                    // when it is non-empty; boardId may be null and is passed on as
                    // original_binder_id.
                    activityLauncher.launch(
                        createStackIntent(
                            vo,
                            elementId,
                            signee,
                            REASSIGN_SIGNEE,
                            boardId
                        )
                    )
                }
            }
        }
    }

    /** Loads the document's pages into the page view, which reads them from its presenter (setCurrentPageFile). */
    open fun onSetup() { prepareSignDocument(signatureFile) }

    /**
     * signatureFile must be assigned before onSetup and hasUnfilledFormField run, because both
     * read it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The file arrives as a wrapped Parcelable in the fragment arguments
        val parcelable: Parcelable? = arguments?.let {
            // API 33 and above use the typed overload. It is read as a plain Parcelable and
            // unwrapped by ParcelUtils.unwrap, matching the ParcelUtils.wrap wrapping in createStackIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        val vo = ParcelUtils.unwrap<BinderFileVO>(parcelable)
        signatureFile = vo.toSignatureFile()
        // the signature file's pages offer reassigning their elements' signee
        view.findViewById<View>(R.id.btn_reassign_signee)?.let { it.visibility = View.VISIBLE; it.setOnClickListener(this) }
        // its fields are placed now (sign stage 1): the sign menu saves them and opens the summary
        AppContext.getSession().eventMode = 1
        onSetup()
        // The unwrapped VO, not signatureFile, is handed to the dialog so that the picker gets the
        // same object type that was received.
        if (hasUnfilledFormField(signatureFile)) {
            showConvertDialog(vo)
        }
    }

    /**
     * Rotation is allowed only with two or more signees; with zero or one signee this returns
     * false.
     */
    override fun supportsRotation(): Boolean {
        return signatureFile.signees.size > 1
    }

    /**
     * Cancel only dismisses the dialog. OK launches the picker with an empty element id, which
     * createStackIntent omits, no preselected signee and the PDF_CONVERT_ELEMENT type.
     */
    private fun showConvertDialog(signatureFileVO: BinderFileVO) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.pdf_form_fields_title)
            .setMessage(R.string.pdf_form_fields_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val boardId = getTargetBinder()?.boardId
                activityLauncher.launch(
                    createStackIntent(
                        signatureFileVO,
                        "",
                        null,
                        PDF_CONVERT_ELEMENT,
                        boardId
                    )
                )
            }.show()
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result?.resultCode == Activity.RESULT_OK && result.data != null) {
                val intent = result.data
                val parcelableExtra: Parcelable? = if (intent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra("BinderSigneeVO", Parcelable::class.java)
                    } else {
                        intent.getParcelableExtra<Parcelable>("BinderSigneeVO")
                    }
                } else {
                    null
                }
                // The picked signee comes back wrapped under BinderSigneeVO and may be null;
                // convertSignee and reassignSignee return early on null.
                val signeeVO: BinderSigneeVO? = ParcelUtils.unwrap<BinderSigneeVO>(parcelableExtra)
                val signee = signeeVO?.toBinderSignee()
                val elementId = result.data?.getStringExtra(ELEMENT_ID)
                // The type string read from the result intent decides between converting form
                // fields and handling a signee change.
                if (result.data?.getStringExtra(TYPE) == PDF_CONVERT_ELEMENT) {
                    convertSignee(signee)
                } else {
                    // With no element id, the picked signee becomes the active tool selection;
                    // when pageAdapter cannot find it, position is NO_POSITION (-1) and the first
                    // slot, 0, is used instead.
                    if (StringUtils.isEmpty(elementId)) {
                        val position = pageAdapter.positionOf(signee)
                        bindToolButtons(signee, if (position == RecyclerView.NO_POSITION) 0 else position)
                        primaryFragment.updateSignee()
                        pageAdapter.requestSilentRebind()
                    } else {
                        reassignSignee(signee, elementId)
                    }
                }
            }
        }

    /**
     * The local signatureFile is the signee's currentSignature and shadows the fragment property,
     * so colors and elements are built from the document the signee belongs to.
     */
    private fun convertSignee(signee: Submission?) {
        if (signee == null) {
            return
        }
        val signatureFile = signee.currentSignature
        assignSigneeColor(signatureFile, signee)
    }

    /**
     * Builds a source entry for the element's current signee with the moved ids removed, and a
     * target entry for newSignee with them added. The moved ids are all selected element views
     * when getSelectedElements is non-null, otherwise just elementId. Example: the old signee
     * holds [a, b, c] and views a and b are selected, so the source becomes [c] and the target
     * becomes the new signee's ids plus [a, b].
     */
    private fun reassignSignee(newSignee: Submission?, elementId: String?) {
        if (newSignee == null) {
            return
        }

        val elemTobeMoved = SignatureField().apply {
            setId(elementId)
            setObjectId(newSignee.objectId)
        }
        val elementViews = primaryFragment.getSelectedElements()
        val signees = java.util.ArrayList<SigneeElements>()
        // With no current signee on the element, no source entry is built and only the target is
        // sent.
        elemTobeMoved.signee?.let {
            if (!it.id.equals(newSignee.id)) {
                val source = SigneeElements().apply {
                    signee_id = it.id
                    user_id = it.actor?.userId
                    val newElements = java.util.ArrayList<String?>()
                    val oldSigneeElements = it.fetchElements()
                    newElements.addAll(oldSigneeElements.map { e -> e.id })
                    if (elementViews != null) {
                        newElements.removeAll(elementViews.map { v -> v.elementId })
                    } else {
                        newElements.remove(elemTobeMoved.id)
                    }
                    elements = newElements
                    orderNumber = it.orderNumber
                }
                signees.add(source)
            } else {
                // This return exits reassignSignee itself, so picking the signee who already owns
                // the element sends no request.
                return
            }
        }

        val target = SigneeElements().apply {
            signee_id = newSignee.id
            // user_id and teamId are set only when the actor supplies them; otherwise they keep
            // their defaults.
            newSignee.actor?.userId?.let {
                user_id = it
            }
            newSignee.actor?.groupId?.let {
                teamId = it
            }
            val newElements = java.util.ArrayList<String?>()
            val newSigneeElements = newSignee.fetchElements()
            newElements.addAll(newSigneeElements.map { e -> e.id })
            if (elementViews != null) {
                newElements.addAll(elementViews.map { v -> v.elementId })
            } else {
                newElements.add(elemTobeMoved.id)
            }
            elements = newElements
            orderNumber = newSignee.orderNumber
        }
        signees.add(target)

        val signatureInteractor = SignatureInteractorImpl()
        // On success the primary fragment reloads and the pages rebind; on error only a log line
        // is written.
        signatureInteractor.updateSigneeElements(signatureFile,
            null,
            signees,
            null,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    primaryFragment.reload(true)
                    pageAdapter.requestSilentRebind()
                    Log.i("onSigneeChanged", "reassign success")
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.i("onSigneeChanged", "reassign Failed")
                }
            })
    }

    private fun assignSigneeColor(signatureFile: SignDocument, signee: Submission) {
        // The color is chosen by the signee's index in the document: with five colors, index 7
        // takes colorArray[7 % 5], which is colorArray[2].
        val position = signatureFile.signees.indexOf(signee)
        pageAdapter.setSelectedPosition(position)

        // The color names are read from resources on first use and reused on later calls.
        if (colorStartArray == null) {
            colorStartArray =
                AppContext.getAppContext().resources.getStringArray(R.array.signee_colors)
        }
        val colorArray = colorStartArray!!
        val color = Color.parseColor(colorArray[position % colorArray.size])
        signee.pageNumber = color
        signee.setSignatureUrl(DisplayNames.initials(signee.actor))
        // The session's current signee and signColor are updated before the requests start, so the
        // sign flow in submitSignature works with this signee.
        AppContext.getSession().setCurrentSignee(signee)
        AppContext.getSession().signColor = color
        // Inflated without a parent and shown above bottomPanel, offset by the panel's height.
        val layout = layoutInflater.inflate(R.layout.assignment_snackbar_layout, null)
        SnackbarUtils.showSnackbarWithView(
            bottomPanel,
            0,
            bottomPanel.height,
            layout
        )
        // Starts the asynchronous chain: submitPageElements, then on success submitSignature.
        val pageElements = buildPageElements(signatureFile)
        submitPageElements(signatureFile, pageElements, signee)
    }

    private fun buildPageElements(signatureFile: SignDocument): MutableList<PageElement> {
        val pageElements = mutableListOf<PageElement>()
        signatureFile.pages.forEach { binderPage ->
            if (binderPage.hasCard()) {
                // Gson returns null for null or empty formFields, which skips the page.
                val pdfData = Gson().fromJson<PdfFormData?>(binderPage.formFields, PdfFormData::class.java)
                pdfData?.form?.pages?.get(0)?.fields?.let { dataList ->
                    sortFormFields(dataList)?.forEach { data ->
                        data.props?.let { prop ->
                            if (prop.readOnly != true && !hasFilledValue(prop)) {
                                TodoRequest.valuesOf(data)?.forEach {
                                    val pageElement = PageElement()
                                    pageElement.pageId = binderPage.id
                                    pageElement.svgTag = it.svgTag
                                    pageElement.type = it.type
                                    pageElement.clientUuid = UUID.randomUUID().toString()
                                    pageElements += pageElement
                                }
                            }
                        }
                    }
                }
            }
        }
        return pageElements
    }

    // Fields on the same row are ordered left to right, all others top to bottom
    private fun sortFormFields(dataList: List<PdfFormData.Field>?): List<PdfFormData.Field>? {
        // Every field must have props with at least one value, or the !! reads throw. Each field
        // is reduced to a vertical band from top to top + height across a fixed width of 0 to 100,
        // so only vertical overlap decides whether two fields share a row.
        return dataList?.sortedWith(Comparator { d1, d2 ->
            val rect1 = RectF(
                0f,
                d1.props!!.values!![0].top.toFloat(),
                100f,
                d1.props!!.values!![0].top.toFloat() + d1.props!!.values!![0].height.toFloat()
            )
            val rect2 = RectF(
                0f,
                d2.props!!.values!![0].top.toFloat(),
                100f,
                d2.props!!.values!![0].top.toFloat() + d2.props!!.values!![0].height.toFloat()
            )
            // Example: A has top 10 and height 20 (band 10 to 30), and B has top 25, so the bands
            // overlap and left decides. C has top 30 and only touches A's band; RectF.intersect
            // needs a real overlap, so top decides. intersect also shrinks rect1, but rect1 is
            // local to this comparison.
            if (d1.props?.values?.get(0)?.top == d2.props?.values?.get(0)?.top || rect1.intersect(
                    rect2
                )
            ) {
                if (d1.props?.values?.get(0)?.left!! > d2.props?.values?.get(0)?.left!!) {
                    1
                } else if (d1.props?.values?.get(0)?.left!! < d2.props?.values?.get(0)?.left!!) {
                    -1
                } else {
                    0
                }
            } else {
                // This branch never returns 0, because equal tops are handled by the row branch
                // above.
                if (d1.props!!.values!![0].top > d2.props!!.values!![0].top) 1 else -1
            }

        })
    }

    /**
     * On success, one SigneeElements entry for the signee is built whose elements are only the ids
     * returned by this call; it is then passed to submitSignature. On error a failure snackbar is
     * shown and the chain stops there.
     */
    private fun submitPageElements(
        signatureFile: SignDocument,
        pageElements: MutableList<PageElement>?,
        signee: Submission
    ) {
        val signatureInteractor = SignatureInteractorImpl()
        signatureInteractor.updatePageElements(signatureFile,
            pageElements,
            null,
            null,
            object : ResultCallback<List<PageElement>> {
                override fun onSuccess(response: List<PageElement>?) {
                    val signees = java.util.ArrayList<SigneeElements>()
                    val target = SigneeElements().apply {
                        orderNumber = signee.orderNumber
                        signee.actor?.userId?.let {
                            user_id = it
                        }
                        signee.actor?.groupId?.let {
                            teamId = it
                        }
                        signee_id = signee.id
                        elements = response?.map { it.elementId }
                    }
                    signees.add(target)
                    submitSignature(signatureFile, signees, signee)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    SnackbarUtils.showSnackbarWithOffset(
                        bottomPanel,
                        R.string.signee_update_failed,
                        Snackbar.LENGTH_SHORT,
                        bottomPanel.height
                    ).show()
                }
            })
    }

    /**
     * Attaches the new element ids to the signee. On success the pages rebind, and when the
     * session's eventMode is 4 the signee becomes current and sign mode starts, but only if
     * SignFlow returns signable elements.
     */
    private fun submitSignature(
        signatureFile: SignDocument,
        signees: List<SigneeElements>?,
        signee: Submission
    ) {
        val signatureInteractor = SignatureInteractorImpl()
        signatureInteractor.updateSigneeElements(signatureFile,
            null,
            signees,
            null,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    SnackbarUtils.showSnackbarWithOffset(
                        bottomPanel,
                        R.string.signee_updated,
                        Snackbar.LENGTH_SHORT,
                        bottomPanel.height
                    ).show()
                    pageAdapter.requestSilentRebind()
                    if (AppContext.getSession().eventMode == 4) {
                        AppContext.getSession().setCurrentSignee(signee)
                        SignFlow.getSignableElements(signee)?.let {
                            SignFlow.prepareElementTexts(it)
                            primaryFragment.setSignMode(true)
                        }
                    }
                }

                override fun onError2(errorCode: Int, message: String?) {
                    SnackbarUtils.showSnackbarWithOffset(
                        bottomPanel,
                        R.string.signee_update_failed,
                        Snackbar.LENGTH_SHORT,
                        bottomPanel.height
                    ).show()
                }
            })
    }

    /**
     * Opens SigneeSelectFragment inside MXStackActivity. Parcelables are wrapped with ParcelUtils.wrap and
     * read back with ParcelUtils.unwrap.
     */
    private fun createStackIntent(
        fileVO: BinderFileVO?,
        selectElementId: String?,
        binderSignee: Submission?,
        type: String,
        originBinderId: String?
    ): Intent {
        // The picker runs as the primary fragment of MXStackActivity; its class name and argument
        // bundle travel as intent extras.
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        intent.putExtra("primary_fragment_clazz", SigneeSelectFragment::class.java.name)
        val args = Bundle()
        args.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO))
        // A null or empty element id is left out entirely, so the key is absent from the picker's
        // arguments.
        if (!StringUtils.isEmpty(selectElementId)) {
            args.putString(ELEMENT_ID, selectElementId)
        }
        args.putString(TYPE, type)
        // A signee is added only when present, as a copied BinderSigneeVO, and wrapped the same
        // way as the file.
        binderSignee?.let {
            val vo = BinderSigneeVO().apply {
                copyFrom(it)
            }
            args.putParcelable("BinderSigneeVO", ParcelUtils.wrap(vo))
        }
        // Stored even when null.
        args.putString("original_binder_id", originBinderId)
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    // True when no signee has elements yet and a page has an editable, empty form field
    private fun hasUnfilledFormField(file: SignDocument?): Boolean {
        // In edit mode, set through the e_sign_is_edit argument, the conversion dialog is never
        // offered.
        if (arguments?.getBoolean("e_sign_is_edit", false) == true) {
            return false
        }
        if (file != null) {
            if (file.signees.firstOrNull { it.elementsCount > 0 } != null) {
                return false
            }
            // forEach is inline, so the return true inside it exits hasUnfilledFormField at the
            // first matching page.
            file.pages.forEach {
                val formData: PdfFormData? = Gson().fromJson(it.formFields, PdfFormData::class.java)
                formData?.let { data ->
                    if (data.form?.pages?.get(0)?.fields?.firstOrNull { field ->
                            if ((field.type == FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.value
                                        || field.type == FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.value
                                        || field.type == FormFieldType.FORM_FIELD_TYPE_CHOICE.value
                                        || field.type == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value
                                        || field.type == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value)
                            ) {
                                // Only text, multiline, choice, checkbox and radio fields count.
                                // readOnly must not be true; an explicit false counts as editable,
                                // as in buildPageElements.
                                return@firstOrNull field.props?.readOnly != true && !hasFilledValue(field.props)
                            }
                            // Field types outside the five listed never count as unfilled.
                            false
                        } != null) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true as soon as any value is non-empty; null props, null values or an empty list
     * give false.
     */
    private fun hasFilledValue(props: PdfFormData.Props?): Boolean {
        props?.values?.forEach {
            if (!StringUtils.isEmpty(it.value)) {
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * TYPE and ELEMENT_ID are the keys written into the picker's arguments and read back from
         * its result intent.
         */
        private const val REASSIGN_SIGNEE = "type_reassign_signee"
        private const val PDF_CONVERT_ELEMENT = "type_pdf_convert_element"
        private const val ELEMENT_ID = "element_id"
        private const val TYPE = "type"

        @JvmStatic
        fun create(bundle: Bundle?): SignatureFragment {
            // The caller's entries are copied into a new Bundle, so later changes to the passed
            // bundle do not reach the fragment's arguments.
            val data = Bundle()
            data.putAll(bundle)
            val fragment = SignatureFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
