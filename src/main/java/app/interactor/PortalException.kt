/*
 * An exception that carries a numeric code alongside its message.
 */
package app.interactor

data class PortalException(val code: Int, override val message: String?) : Exception(message)
