package com.belrazo.mepwl.bizportal.setup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.callback.BooleanCallback
import app.interactor.AppContext
import app.interactor.BizPortalManager
import app.interactor.EmailVerificationCode
import app.interactor.PortalData
import app.interactor.PortalException
import kotlinx.coroutines.launch
import resource.Resource

/**
 * Shared by CreatePortalActivity and its setup pages (scoped to the activity): holds the state the
 * activity was started with, and creates the portal once the pages have its details.
 */
class PortalSetupViewModel : ViewModel() {

    var state: PortalSetupState? = null
        private set

    /** COMPLETED once the portal is made and its owner signed in to it. */
    val portalLiveData = MutableLiveData<Resource<Void>>()

    fun setLoginData(data: PortalSetupState?) {
        state = data
    }

    /**
     * Registers the portal (its domain is the org name's letters and digits) with the email and
     * code the user signed up with, then signs in with the access token the answer gives.
     */
    fun createPortal(fullName: String, orgName: String, pwd: String?) {
        val setup = state ?: return
        portalLiveData.value = Resource(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            try {
                val data = PortalData(fullName.substringBefore(' '), fullName.substringAfter(' ', ""), fullName, orgName,
                        orgName.lowercase().filter { it.isLetterOrDigit() }, pwd?.ifEmpty { null })
                val response = BizPortalManager.createPortal(data, EmailVerificationCode(setup.email, setup.verificationCode))
                AppContext.loginWithToken(response.accessToken, object : BooleanCallback<Void> {
                    override fun onSuccess(result: Void?) {
                        portalLiveData.postValue(Resource(Resource.ResourceStatus.COMPLETED))
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        portalLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                    }
                })
            } catch (e: PortalException) {
                portalLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, e.code, e.message))
            }
        }
    }
}
