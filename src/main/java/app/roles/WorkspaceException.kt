/*
 * An exception that carries an integer code alongside its message.
 */
package app.roles

data class WorkspaceException(val code: Int, override val message: String?) : Exception()
