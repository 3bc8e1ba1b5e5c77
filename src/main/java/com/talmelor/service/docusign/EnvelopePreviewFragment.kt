/*
 * Shows a preview of a DocuSign envelope, listing its documents and deciding whether the current
 * user may act on it or must first connect their DocuSign account. bindViews builds the document
 * list, whose taps either dispatch the envelope and download the document or load it directly,
 * then open DocPreviewFragment on top. updateAuthorizationView disables sending and shows one of
 * three messages: a reconnect link, a named-signer notice or a generic notice. The reconnect link
 * runs an OAuth round trip, and the result returns through authLauncher to authorizeDocusign,
 * which reverses those view changes. An error event with code 2083 from the view model, or from
 * either tap path, routes back into updateAuthorizationView.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.interactor.AppContext
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.color.MaterialColors
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher as OAuthRegistry
import app.constants.DocumentList as DSDocumentList
import com.talmelor.service.data.SignerInfo
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.common.LoadingDialog
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import app.media2.DisplayNames
import app.file.FileInfo
import app.interactor.MyProfileInteractorImpl
import kotlinx.coroutines.launch
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Transaction
import app.res.R
import app.docusign.NewEnvelopeViewModel
import java.io.File
import java.util.regex.Pattern

/**
 * Every cast of viewModel to NewEnvelopeViewModel here, including in the nested adapter and
 * holder, assumes newInstance was given that type; any other ActionViewModel fails at the first
 * cast.
 */
class EnvelopePreviewFragment : ActionPreviewFragment() {

    /**
     * Header above the document list, hidden while the authorization message is shown and restored
     * after a successful authorize.
     */
    private lateinit var attachmentTitle: TextView

    /**
     * Holds whichever authorization message updateAuthorizationView picks; lateinit, so it must be
     * bound before that method runs.
     */
    private lateinit var notAuthorized: TextView

    /**
     * Created as a property, so it exists before reconnectDocusign can launch it; a null result is
     * silently ignored, and a result for any provider other than DOCUSIGN shows the error dialog.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = OAuthRegistry.register(this, { authResult ->
        Log.d("EnvelopePreviewFragment", "auth success: $authResult")
        authResult?.let {
            if (it.provider == AuthProvider.DOCUSIGN) {
                authorizeDocusign(it)
            } else {
                DialogUtils.showError(requireContext())
            }
        }
    }, { errorCode, message ->
        Log.e("EnvelopePreviewFragment", "auth failed: errorCode=$errorCode, message=$message")
        DialogUtils.showError(requireContext())
    })

    /**
     * Fetches the state value inside a coroutine tied to the fragment lifecycle, then starts the
     * OAuth screen with that state and the account id; the outcome arrives in authLauncher's
     * callbacks.
     */
    private fun reconnectDocusign() {
        lifecycleScope.launch {
            val state = DocusignService.api.getAuthCode()
            Log.d("ActionDetailsFragment", "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.buildIntent(
                    requireActivity(),
                    AuthProvider.DOCUSIGN,
                    state,
                    DocusignService.api.getAccountId()
                )
            )
        }
    }

    /**
     * Exchanges the OAuth result through DocusignService.api; on success it undoes what
     * updateAuthorizationView did, so the order of visibility changes matters less than that all
     * four views are restored together.
     */
    private fun authorizeDocusign(authResult: AuthResult) {
        Log.d("ActionDetailsFragment", "doDocusignAuth: ")
        LoadingDialog.show(requireContext())
        DocusignService.api.authorize(lifecycleScope, authResult,
            {
                LoadingDialog.dismiss()
                notAuthorized.visibility = View.GONE
                attachmentTitle.visibility = View.VISIBLE
                attachmentsLayout!!.visibility = View.VISIBLE
                setSendEnabled(true)
                // Send was toggled, so the host must rebuild its options menu for the change to
                // appear.
                hostActivity?.invalidateOptionsMenu()
            }) { _, _ ->
            LoadingDialog.dismiss()
            DialogUtils.showError(requireContext())
        }
    }

    override fun bindViews(itemView: View) {
        super.bindViews(itemView)

        attachmentTitle = itemView.findViewById<TextView>(R.id.preview_attachment_title)
        attachmentTitle.setText(getString(R.string.attachments))

        // Taps take one of two paths: with a temp binder the envelope is dispatched first and the
        // document downloaded afterwards, otherwise the stored document is loaded by id; both end
        // by pushing DocPreviewFragment.
        val adapter = DocumentListAdapter(
            requireContext(),
            viewModel,
            object : OnDocumentClickListener {
                override fun onDocumentSelected(documentInfo: DSDocumentList.Item) {
                    showLoading()
                    if (viewModel.hasTempBinder()) {
                        // The file and title are force-unwrapped, so a successful callback with a
                        // null file or an untitled item throws here.
                        val successCallback: (File?) -> Unit = {
                            hideLoading()
                            parentFragmentManager.beginTransaction()
                                .add(
                                    R.id.container,
                                    DocPreviewFragment.newInstance(it!!.path, documentInfo.title!!, true),
                                    "TAG_DOC_PREVIEW"
                                )
                                .addToBackStack(null)
                                .commit()
                        }

                        // Shared by the download step; code 2083 switches to the authorization
                        // message instead of a generic error dialog.
                        val errorCallback = { errorCode: Int, _: String? ->
                            hideLoading()
                            if (errorCode == 2083) {
                                updateAuthorizationView()
                            } else {
                                DialogUtils.showError(requireContext())
                            }
                        }

                        (viewModel as NewEnvelopeViewModel).dispatchEnvelope({
                            (viewModel as NewEnvelopeViewModel).downloadDsDocument(documentInfo, successCallback, errorCallback)
                        }) { errorCode, _ ->
                            hideLoading()
                            // The dispatch failure applies the same 2083 rule as the download
                            // failure above.
                            if (errorCode == 2083) {
                                updateAuthorizationView()
                            } else {
                                DialogUtils.showError(requireContext())
                            }
                        }
                    } else {
                        (viewModel as NewEnvelopeViewModel).loadDocument(documentInfo.id!!, documentInfo.title.toString(), { _, file ->
                            hideLoading()
                            parentFragmentManager.beginTransaction()
                                .add(
                                    R.id.container,
                                    DocPreviewFragment.newInstance(file!!.path, documentInfo.title!!, true),
                                    "TAG_DOC_PREVIEW"
                                )
                                .addToBackStack(null)
                                .commit()
                        }) { _, _ ->
                            hideLoading()
                            DialogUtils.showError(requireContext())
                        }
                    }
                }
            }
        )

        // Bound before the updateAuthorizationView call below, which writes to this lateinit
        // field.
        notAuthorized = itemView.findViewById<TextView>(R.id.tv_not_authorized)

        attachmentsRecyclerView.adapter = adapter

        // Only the signer-and-not-connected case from isCurrentUserEnvelopeOwner shows the
        // authorization message at bind time; other users get it only after a 2083 error.
        if (isCurrentUserEnvelopeOwner()) {
            updateAuthorizationView()
        }
    }

    /**
     * Visibility is decided by isCurrentUserEnvelopeOwner alone; the passed list is not read here.
     */
    override fun showAttachments(attachments: List<FileInfo>) {
        if (isCurrentUserEnvelopeOwner()) {
            // don't show attachments if current user is envelope owner
            attachmentsLayout!!.visibility = View.GONE
        } else {
            attachmentsLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true only when the base object is a Transaction of type 75, DocusignService.api is
     * not connected, a payload exists, and the payload's signer id equals the current user's id;
     * every other case returns false.
     */
    private fun isCurrentUserEnvelopeOwner(): Boolean {
        val baseObj = viewModel.tempBaseObject
        if (baseObj != null && baseObj is Transaction) {
            val envelope = baseObj
            if (envelope.type == 75 && !DocusignService.api.isConnected) {
                val signerJson = envelope.payload
                if (signerJson != null) {
                    val signer = SignerInfo(signerJson)
                    if (signer.signerId == MyProfileInteractorImpl.getInstance().getCurrentUser().userId) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Does nothing unless the base object is a Transaction; otherwise sending is always disabled,
     * and the message and hidden attachments apply only when a signer payload exists.
     */
    private fun updateAuthorizationView() {
        val baseObj = viewModel.tempBaseObject
        if (baseObj != null && baseObj is Transaction) {
            setSendEnabled(false)
            hostActivity?.invalidateOptionsMenu()
            val envelope = baseObj
            val signerJson = envelope.payload
            if (signerJson != null) {
                val signer = SignerInfo(signerJson)
                notAuthorized.visibility = View.VISIBLE
                attachmentTitle.visibility = View.GONE
                attachmentsLayout!!.visibility = View.GONE
                // Three outcomes: the signer themself gets a clickable reconnect link, a non-guest
                // gets a message naming the signer's collaborator entry, and a guest gets the
                // generic not-connected text.
                if (signer.signerId == MyProfileInteractorImpl.getInstance().getCurrentUser().userId) {
                    val str = getString(R.string.docusign_reconnect_message, signer.signerName)
                    // The link text resource is compiled as a regular expression and searched for
                    // inside the formatted message, so any regex characters in it keep their
                    // meaning.
                    val reconnectPattern = Pattern.compile(getString(R.string.docusign_reconnect_link))
                    val m = reconnectPattern.matcher(str)
                    var start = 0
                    var end = 0
                    // the last match of the link text becomes clickable
                    while (m.find()) {
                        start = m.start()
                        end = m.end()
                    }
                    val sb = SpannableStringBuilder().append(str)
                    val clickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            reconnectDocusign()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Link styling comes only from the color span below, so the default
                            // underline is turned off.
                            ds.isUnderlineText = false
                        }
                    }
                    sb.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val color = MaterialColors.getColor(notAuthorized, R.attr.linkColor)
                    sb.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    notAuthorized.visibility = View.VISIBLE
                    // Without LinkMovementMethod the TextView would not pass taps to the
                    // ClickableSpan.
                    notAuthorized.movementMethod = LinkMovementMethod.getInstance()
                    notAuthorized.text = sb
                } else {
                    if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser) {
                        // A Board is built with just the envelope's id so its members can be read;
                        // the first member whose userId equals the signer id is used.
                        val binderObject = Board()
                        binderObject.id = envelope.id
                        val collaborators = binderObject.getMembers(true)
                        var signerCollaborator: BoardCollaborator? = null
                        for (collaborator in collaborators) {
                            if (signer.signerId == collaborator.userId) {
                                signerCollaborator = collaborator
                                break
                            }
                        }
                        // signerCollaborator stays null when no member matches, and that null is
                        // passed unchanged to contactDisplayName.
                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text = getString(
                            R.string.docusign_signer_not_connected,
                            DisplayNames.contactDisplayName(signerCollaborator),
                            signer.signerName
                        )
                    } else {
                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text = getString(R.string.docusign_not_connected)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (viewModel as NewEnvelopeViewModel).getErrorEvent().value = ActionCommitError(0, "init")
        (viewModel as NewEnvelopeViewModel).getErrorEvent().observe(viewLifecycleOwner,
            Observer { error: ActionCommitError ->
                if (error.errorCode == 2083) {
                    updateAuthorizationView()
                }
            })
    }

    /**
     * Binds one document row; the bound item is stored in the view's tag so the click handler can
     * recover it without a position lookup.
     */
    class DocumentViewHolder(
        private val context: Context,
        private val viewModel: ActionViewModel<*>,
        itemView: View,
        private val listener: OnDocumentClickListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val thumbnailView: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        private var progressBar: ProgressBar? = itemView.findViewById(R.id.progress_bar)

        init {
            // The progress bar is optional in the layout, hence the nullable field, and starts
            // hidden.
            progressBar?.visibility = View.GONE

            itemView.setOnClickListener { onItemClick(it) }
        }

        private fun onItemClick(v: View) {
            val obj = v.tag
            // Clicks before bind, when the tag is not an item, are ignored.
            if (obj is DSDocumentList.Item) {
                val item = v.tag as DSDocumentList.Item
                listener?.onDocumentSelected(item)
            }
        }

        fun bind(docInfo: DSDocumentList.Item) {
            itemView.tag = docInfo
            titleView.text = docInfo.title
            subtitleView.visibility = View.VISIBLE
            // Placeholder subtitle; no size or date is filled in.
            subtitleView.text = "-"

            // The thumbnail source follows the same split as the tap handler: a page URL for
            // temp-binder envelopes, otherwise a file loaded by document id.
            if (viewModel.hasTempBinder()) {
                (viewModel as NewEnvelopeViewModel).loadPageThumbnail(docInfo) { picUrl ->
                    val options = RequestOptions()
                    // Both branches apply the same center crop and then rounded corners sized from
                    // R.dimen.thumbnail_corner_radius.
                    options.transform(
                        CenterCrop(),
                        RoundedCorners(
                            AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)
                        )
                    )
                    Glide.with(thumbnailView.context)
                        .load(picUrl)
                        .apply(options)
                        .into(thumbnailView)
                }
            } else {
                (viewModel as NewEnvelopeViewModel).loadThumbnail(docInfo.id!!) { _, picFile ->
                    val options = RequestOptions()
                    options.transform(
                        CenterCrop(),
                        RoundedCorners(
                            AppContext.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)
                        )
                    )
                    Glide.with(thumbnailView.context)
                        .load(picFile)
                        .apply(options)
                        .into(thumbnailView)
                }
            }
        }
    }

    /**
     * Implemented in bindViews; DocumentViewHolder calls it with the item taken from the row's
     * tag.
     */
    interface OnDocumentClickListener {
        fun onDocumentSelected(documentInfo: DSDocumentList.Item)
    }

    class DocumentListAdapter constructor(
        private val context: Context,
        private val viewModel: ActionViewModel<*>,
        private val listener: OnDocumentClickListener?
    ) : RecyclerView.Adapter<DocumentViewHolder>() {

        /**
         * The list is read from the view model on each call, so a change there is seen after
         * notifyDataSetChanged or a similar notify call.
         */
        override fun getItemCount(): Int {
            return getDocuments().size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
            val binderView = LayoutInflater.from(context).inflate(
                R.layout.item_envelope_attachment, parent, false
            )
            return DocumentViewHolder(context, viewModel, binderView, listener)
        }

        override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
            holder.bind(getDocuments()[position])
        }

        private fun getDocuments(): List<DSDocumentList.Item> {
            // A null document list counts as empty; a non-null list with null items throws on the
            // force-unwrap.
            return if ((viewModel as NewEnvelopeViewModel).getDocuments() == null) {
                ArrayList()
            } else (viewModel as NewEnvelopeViewModel).getDocuments()?.items!!
        }
    }

    companion object {

        /**
         * The view model is assigned directly on the new instance before it is returned, and it
         * must be a NewEnvelopeViewModel for the casts in this class to succeed.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment: ActionPreviewFragment = EnvelopePreviewFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
