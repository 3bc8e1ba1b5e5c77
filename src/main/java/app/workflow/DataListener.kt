/*
 * Event listener given data plus a Boolean callback to report back.
 */
package app.workflow

import java.util.EventListener

interface DataListener<T> : EventListener {
    fun onData(data: T, callback: Callback<Boolean>)
}
