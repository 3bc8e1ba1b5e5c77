/*
 * Backs a stamp picker and editor screen by keeping a local copy of the user's stamps plus one
 * working bitmap, and reporting each action through its own LiveData of Callback states.
 * loadStamps registers the view model as a listener on UserSignatureStampManager, and the
 * repository's load, create and delete callbacks then rewrite the list and mark listState as
 * Success. The bitmap set by makeBgTransparent is the one uploadStamp writes to a PNG and sends.
 * StampUploadCallback deletes that file afterwards. onCleared detaches the listener and clears the
 * repository's stamps.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.binder2.ObjectListener
import app.binder2.UserSignatureStampManager
import app.interactor.AppContext
import app.interactor.ResultCallback
import app.media2.ImageUtils
import app.media2.ImageUtils2
import app.media2.MediaUtils
import app.model2.Stamp
import app.workflow.ServiceLocator
import com.belrazo.util.BitMapUtils
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StampViewModel : ViewModel(), ObjectListener<Stamp> {
    val stamps = mutableListOf<Stamp>()
    var bitmap: Bitmap? = null
    val uploadState = MutableLiveData<Callback<Unit>>()
    val removeState = MutableLiveData<Callback<Unit>>()
    val transparencyState = MutableLiveData<Callback<Unit>>()
    val listState = MutableLiveData<Callback<Unit>>()
    /**
     * The manager is tied to the user who is current when this view model is created.
     */
    private val repository = UserSignatureStampManager(
        ServiceLocator.getSdkClient(), app.interactor.MyProfileInteractorImpl.getInstance().currentUser
    )

    /**
     * Removing the listener first stops repository callbacks from writing into a view model that
     * is being torn down.
     */
    override fun onCleared() {
        super.onCleared()
        repository.removeStampListener(this)
        repository.clearStamps()
    }

    /**
     * listState is set to Success even when the collection is null, so observers refresh without a
     * change.
     */
    override fun onCreated(stamps: Collection<Stamp>?) {
        stamps?.let { this.stamps.addAll(it) }
        listState.value = Callback.Success()
    }

    override fun onUpdated(stamps: Collection<Stamp>?) {

    }

    /**
     * Unlike onCreated, a null collection here leaves both the list and listState untouched.
     */
    override fun onDeleted(stamps: Collection<Stamp>?) {
        stamps?.let {
            this.stamps.removeAll(it)
            listState.value = Callback.Success()
        }
    }

    override fun onLoaded(stamps: Collection<Stamp>?) {
        // A full load replaces the list, while onCreated only appends.
        this.stamps.clear()
        stamps?.let { this.stamps.addAll(it) }
        listState.value = Callback.Success()
    }

    /**
     * Stamps come back through the ObjectListener callbacks above, and one of them replaces this
     * Loading state with Success.
     */
    fun loadStamps() {
        listState.value = Callback.Loading
        repository.addStampListener(this)
    }

    /**
     * The name is checked against existing resourceName values so that it is unique, and the
     * temporary file path is handed to the callback so it can be deleted.
     */
    fun uploadStamp(name: String) {
        uploadState.value = Callback.Loading
        val file = ImageUtils.writeBitmap(
            bitmap, false, Bitmap.CompressFormat.PNG, ImageUtils2.newPngFile()
        )
        val uniqueName = MediaUtils.getUniqueName(name, stamps.map { it.resourceName })
        repository.uploadStamp(file, uniqueName, StampUploadCallback(file, this))
    }

    fun removeStamp(stamp: Stamp) {
        removeState.value = Callback.Loading
        // Stamps are removed by sequence, and an error carries the stamp so the observer knows
        // which removal failed.
        repository.removeStamps(mutableListOf(stamp.sequence), object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                Log.d("SelectStampFragment", "remove stamp success")
                removeState.value = Callback.Success()
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e("SelectStampFragment", "remove stamp failed, errorCode=$errorCode, message=$message")
                removeState.value = Callback.Error(errorCode, message, stamp)
            }
        })
    }

    /**
     * A null bitmap emits no state at all. The work runs on Dispatchers.Default, so the result is
     * published with postValue rather than setValue.
     */
    fun makeBgTransparent(bitmap: Bitmap?) {
        bitmap?.let {
            viewModelScope.launch(Dispatchers.Default) {
                this@StampViewModel.bitmap =
                    BitMapUtils.makeHighBrightnessPixelsTransparent(bitmap)
                transparencyState.postValue(Callback.Success())
            }
        }

    }

    class StampUploadCallback(private val path: String, private val viewModel: StampViewModel) : ResultCallback<Void?> {
        override fun onSuccess(response: Void?) {
            // The temporary PNG is deleted once the upload finishes, on success or on error.
            Log.d("SelectStampFragment", "upload stamp success, deleted=${File(path).delete()}")
            viewModel.uploadState.value = Callback.Success()
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.e("SelectStampFragment", "upload stamp failed, errorCode=$errorCode, message=$message")
            Log.d("SelectStampFragment", "upload stamp failed, deleted=${File(path).delete()}")
            viewModel.uploadState.value = Callback.Error(errorCode, message)
        }

    }
}
