/*
 * Holds a resource's optional name, client UUID and URI.
 */
package app.model2

data class TxnResource(
    val name: String?,
    val clientUuid: String,
    val uri: String
)
