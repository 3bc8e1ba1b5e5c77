package com.belrazo.mepwl.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder2.GroupManager
import app.interactor.AccountListInteractorImpl
import app.interactor.LoginInteractor
import app.interactor.ResultCallback
import app.model2.Group2
import app.resource.Resource
import app.resource.VerificationCodeResource
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

/**
 * The login pages' view model (their "presenter"): it loads the org of the login domain, sends
 * verification codes and signs in through the login interactor, and posts each outcome as a
 * Resource that the pages observe.
 */
class LoginViewModel(
    private val loginInteractor: LoginInteractor,
    private val groupManager: GroupManager,
    private val accountListInteractor: AccountListInteractorImpl,
    private val accountManager: AccountManager,
) : ViewModel() {

    val loginStatus = MutableLiveData<Resource<Void>>()
    val emailPhoneLoginStatus = MutableLiveData<Resource<Void>>()
    val verificationCodeLiveData = MutableLiveData<VerificationCodeResource<String>>()
    val verificationState = MutableLiveData<VerificationCodeResource<Void>>()
    val groupState = MutableLiveData<Resource<Group2>>()

    private var loadedGroup: Group2? = null

    /** The org last loaded by fetchGroup, or the current one before that. */
    val group: Group2
        get() = loadedGroup ?: groupManager.currentGroup

    fun fetchGroup(domain: String?) {
        groupState.value = Resource(Resource.ResourceStatus.REQUESTING)
        groupManager.loadGroup(domain, false, object : ResultCallback<Group2> {
            override fun onSuccess(response: Group2?) {
                loadedGroup = response
                groupState.postValue(Resource(response, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "fetchGroup() onError, errorCode=$errorCode, message=$message")
                groupState.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
            }
        })
    }

    /**
     * Sends a login code by email when isEmail, else by SMS; the outcome carries the address the
     * code went to.
     */
    fun sendVerificationCode(domain: String?, userId: String?, email: String?, phone: String?, isEmail: Boolean) {
        verificationState.value = VerificationCodeResource(Resource.ResourceStatus.REQUESTING)
        val callback = object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                val resource = VerificationCodeResource<Void>(Resource.ResourceStatus.COMPLETED)
                resource.userId = userId
                resource.email = email
                resource.phone = phone
                verificationState.postValue(resource)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w("LoginViewModel", "sendVerificationCode() onError, errorCode=$errorCode, message=$message")
                verificationState.postValue(
                    VerificationCodeResource(Resource.ResourceStatus.FAILED, errorCode, message)
                )
            }
        }
        // 3: a code for login
        if (isEmail) {
            loginInteractor.sendLocalEmailCode(domain, userId, email, null, 3, callback)
        } else {
            loginInteractor.sendLocalSmsCode(domain, userId, phone, null, 3, callback)
        }
    }

    /** Signs in with the email or phone number and the password of the login data. */
    fun login(loginData: LoginData) {
        loginStatus.value = Resource(Resource.ResourceStatus.REQUESTING)
        loginInteractor.loginWithLocal2(
            loginData.email, loginData.phoneNumber, loginData.password, null, null, false,
            loginData.verificationCode, loginData.verificationType,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d("LoginViewModel", "login() onCompleted")
                    loginStatus.postValue(Resource(Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e("LoginViewModel", "login() onError, errorCode=$errorCode, message=$message")
                    loginStatus.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, message))
                }
            })
    }
}
