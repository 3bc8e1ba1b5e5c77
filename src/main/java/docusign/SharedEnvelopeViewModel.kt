package docusign

/**
 * The envelope being made, shared by the envelope screens of one activity: the same model as
 * the signer list uses (NewEnvelopeViewModel).
 */
typealias SharedEnvelopeViewModel = app.docusign.NewEnvelopeViewModel
