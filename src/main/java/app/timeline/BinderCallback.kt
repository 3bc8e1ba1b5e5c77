/*
 * Interface for binder loading results: an error code and message, completion, and loaded user
 * binders, which may be null.
 */
package app.timeline

import app.model2.UserBinder

interface BinderCallback {
    fun onError(code : Int, message : String)
    fun onComplete()
    fun onUserBindersLoaded(userBinders : Collection<UserBinder>?)
}
