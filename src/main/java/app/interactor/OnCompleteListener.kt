/*
 * Single callback, carrying no result, for signalling that something finished.
 */
package app.interactor

interface OnCompleteListener {
    fun onComplete()
}
