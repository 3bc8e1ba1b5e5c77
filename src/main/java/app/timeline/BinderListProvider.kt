/*
 * Adapts the message manager to a chat collection. The loaded state and load requests are passed
 * straight through, and the collection's start/stop observing hooks register and unregister its
 * listener as a relation listener, so changes reach the collection only between those two calls.
 */
package app.timeline

import app.binder2.MepCoreManager
import app.binder2.ObjectListener
import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.mepsdk.timeline.ChatWrapperCollection

/**
 * Chats are kept in chatOrder. Loading and change notices go through the message manager of the
 * MepCoreManager singleton.
 */
class BinderListProvider : ChatWrapperCollection(ChatWrapperCollection.chatOrder) {
    fun isLoaded() : Boolean {
        return MepCoreManager.getInstance().getMessageManager().isLoaded()
    }

    fun requestBinders(callback : ResultCallback<Void>?) {
        // The callback may be null and is handed on unchanged.
        MepCoreManager.getInstance().getMessageManager().loadBinders(callback)
    }

    protected override fun startObserving(listener : ObjectListener<UserBinder>) {
        MepCoreManager.getInstance().getMessageManager().addRelationListener(listener)
    }

    protected override fun stopObserving(listener : ObjectListener<UserBinder>) {
        MepCoreManager.getInstance().getMessageManager().removeRelationListener(listener)
    }
}
