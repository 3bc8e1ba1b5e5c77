package com.belrazo.binder.ui.action

import android.widget.ImageView
import esign.Credentials
import esign.CreateEnvelopeResponse
import esign.DocumentSource
import app.model.Envelope
import esign.EnvelopeBody
import esign.EnvelopeResponse
import java.io.File

/**
 * Service interface for e-signing operations.
 */
interface SigningService {

    /**
     * Load envelope document thumbnail into the provided image view.
     */
    fun loadThumbnail(
        credentials: Credentials,
        envelopeId: String,
        templateId: String,
        doc: DocumentSource.Item,
        pageNo: Int,
        thumbIv: ImageView
    )

    /**
     * Download envelope document. Returns File on success.
     */
    fun downloadEnvelopeDocument(
        credentials: Credentials,
        envelopeId: String,
        templateId: String,
        doc: DocumentSource.Item,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Create a new envelope. Returns CreateEnvelopeResponse on success.
     */
    fun createEnvelope(
        credentials: Credentials,
        templateId: String,
        boardId: String,
        transactionSequence: Long,
        signers: List<Envelope.Signer>,
        title: String,
        description: String,
        onSuccess: (CreateEnvelopeResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Update an existing envelope. Returns EnvelopeResponse on success.
     */
    fun updateEnvelope(
        credentials: Credentials,
        envelopeId: String,
        body: EnvelopeBody,
        onSuccess: (EnvelopeResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Cancel pending requests.
     */
    fun cancelPending()

    /**
     * Validate credentials.
     */
    fun validateCredentials(
        credentials: Credentials,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Report authorization errors.
     */
    fun handleAuthError(isAuthError: Boolean)
}
