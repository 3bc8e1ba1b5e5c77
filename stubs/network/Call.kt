/*
 * Part of the speech-to-text stand-in (stubs/speech): a request in flight, which its owner can
 * cancel.
 */
package network

class Call<T> {
    @Volatile
    var isCanceled: Boolean = false
        private set

    fun cancel() {
        isCanceled = true
    }
}
