package docusign

/** The signers tab of a new envelope: the signer list (SelectSignerFragment). */
typealias SignersTabFragment = com.talmelor.service.docusign.SelectSignerFragment
