/*
 * Part of the speech-to-text stand-in (stubs/speech): the service's answer to a recognition
 * request, its result code ("0" for success) and the recognised text.
 */
package constants

data class AccountInfo(val code: String?, val text: String?)
