/*
 * Drives the signup screens. Each public request posts a REQUESTING Resource, calls the login
 * interactor or group manager, and then posts COMPLETED with the result or FAILED with the error
 * code and message from the ResultCallback. Results land in four LiveData streams (group,
 * registration, member and domain check), which the screen reads through the getters. Every
 * registration variant shares one stream, so the screen sees whichever request reported last.
 * postValue is used so that callbacks may arrive on any thread; LiveData dispatches only the
 * latest of several posts made before the main thread runs, so a fast reply can hide REQUESTING.
 */
package signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder2.GroupManager
import app.interactor.GroupInteractor
import app.interactor.LoginInteractor
import app.interactor.ResultCallback
import app.model2.Group2
import app.model2.GroupMember
import com.belrazo.util.Log
import protocol.ResponseData
import resource.Resource

class SignupViewModel(
    private val loginInteractor: LoginInteractor,
    private val bizGroupInteractor: GroupInteractor,
    private val groupManager: GroupManager
) : ViewModel() {

    companion object {
        private const val TAG = "SignupViewModel"
    }

    /**
     * Filled by loadGroup; getCurrentGroup reads its data before falling back to the group
     * manager.
     */
    private val groupLiveData = MutableLiveData<Resource<Group2>>()
    /**
     * Shared by every register method; on success it carries the String the interactor returns.
     */
    private val registerLiveData = MutableLiveData<Resource<String?>>()
    /**
     * Filled by the Apple and Google JWT checks; its success data may be null.
     */
    private val memberLiveData = MutableLiveData<Resource<GroupMember?>>()
    /**
     * Filled by checkDomain with the password-rule response.
     */
    private val domainLiveData = MutableLiveData<Resource<ResponseData?>>()

    fun loadGroup(domain: String?) {
        groupLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        groupManager.retrieveCachedGroup("https://$domain", object : ResultCallback<Group2> {
            override fun onSuccess(t: Group2?) {
                groupLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, errorMessage: String) {
                groupLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
            }
        })
    }

    fun checkDomain(domain: String?) {
        domainLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        // The domain is checked by asking for its password rule; any success, even one with null
        // data, counts as COMPLETED.
        loginInteractor.getPasswordRule(domain, object : ResultCallback<ResponseData?> {
            override fun onSuccess(t: ResponseData?) {
                domainLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                domainLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
            }
        })
    }

    /**
     * Exposed as MutableLiveData, so holders of this reference can also post values to it.
     */
    fun getGroupLiveData(): MutableLiveData<Resource<Group2>>  {
        return groupLiveData
    }

    /**
     * Returns the loaded group when a load delivered data. While a request is pending, after a
     * failure, or before any load, it returns groupManager.currentGroup instead.
     */
    fun getCurrentGroup(): Group2 {
        val value = groupLiveData.value
        if (value != null && value.data != null) {
            return value.data
        }
        return groupManager.currentGroup
    }

    fun getDomainLiveData(): MutableLiveData<Resource<ResponseData?>>  {
        return domainLiveData
    }

    fun getRegisterLiveData(): MutableLiveData<Resource<String?>>  {
        return registerLiveData
    }

    fun getMemberLiveData(): MutableLiveData<Resource<GroupMember?>>  {
        return memberLiveData
    }

    /**
     * Registers from an Apple JWT; every argument goes to the interactor unchanged, and the
     * outcome lands in registerLiveData.
     */
    fun registerByAppleJwt(
        domain: String?,
        isInternalUser: Boolean,
        name: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        pass: String?,
        jwt: String?,
        isBindAccount: Boolean,
        token: String?
    ) {
        Log.d(TAG, "registerByAppleJWT()")
        registerLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.registerWithAppleJwt(
            domain,
            isInternalUser,
            name,
            firstName,
            lastName,
            jobTitle,
            pass,
            jwt,
            isBindAccount,
            token,
            object : ResultCallback<String?> {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "registerWithAppleJWT() onCompleted")
                    registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "registerWithAppleJWT() onError, errorCode=" + errorCode + ", message=" + errorMessage)
                    registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                }
            })
    }

    /**
     * Same flow as registerByAppleJwt but through the Google JWT call; both post to the same
     * stream.
     */
    fun registerByGoogleJwt(
        domain: String?,
        isInternalUser: Boolean,
        name: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        pass: String?,
        jwt: String?,
        isBindAccount: Boolean,
        token: String?
    ) {
        Log.d(TAG, "registerByGoogleJWT()")
        registerLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.registerWithGoogleJwt(
            domain,
            isInternalUser,
            name,
            firstName,
            lastName,
            jobTitle,
            pass,
            jwt,
            isBindAccount,
            token,
            object : ResultCallback<String?> {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "registerWithGoogleJWT() onCompleted")
                    registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "registerWithGoogleJWT() onError, errorCode=" + errorCode + ", message=" + errorMessage)
                    registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                }
            })
    }

    fun registerWithQrToken(
        domain: String?,
        isInternalUser: Boolean,
        email: String?,
        phoneNumber: String?,
        pass: String,
        name: String?,
        firstName: String,
        lastName: String?,
        jobTitle: String?,
        qrToken: String
    ) {
        Log.d(
            TAG,
            "registerWithQRToken(), domain=" + domain + ", isInternalUser=" + isInternalUser
        )
        registerLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        // Email is preferred; the phone number is used when no email is given
        val emailOrPhone = if (email != null && email.length != 0) email else phoneNumber
        // Internal users register through registerInternalUserWithCode2, which also takes
        // jobTitle. The flag after the identifier is true when the email was empty, meaning the
        // identifier is the phone number. For example, email "" and phone 12345 send 12345 with
        // true.
        if (isInternalUser) {
            loginInteractor.registerInternalUserWithCode2(
                domain,
                emailOrPhone!!,
                email == null || email.length == 0,
                pass,
                name,
                firstName,
                lastName,
                jobTitle,
                qrToken,
                null,
                object : ResultCallback<String?> {
                    override fun onSuccess(t: String?) {
                        Log.d(TAG, "registerWithQRToken() onCompleted")
                        registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                    }

                    override fun onError2(errorCode: Int, errorMessage: String?) {
                        Log.e(
                            TAG,
                            "registerWithQRToken() onError, errorCode=" + errorCode + ", message=" + errorMessage
                        )
                        registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                    }
                })
            // Returns here so that the client-user registration below runs only for non-internal
            // users.
            return
        }
        // Client users register without jobTitle, using the same identifier and phone flag as the
        // internal path.
        loginInteractor.registerClientUser(
            domain,
            emailOrPhone!!,
            email == null || email.length == 0,
            pass,
            name,
            firstName,
            lastName,
            qrToken,
            null,
            object : ResultCallback<String?> {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "registerWithQRToken() onCompleted")
                    registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "registerWithQRToken() onError, errorCode=" + errorCode + ", message=" + errorMessage
                    )
                    registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                }
            })
    }

    fun registerWithToken(
        domain: String?,
        email: String?,
        phoneNumber: String?,
        pass: String,
        name: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        invitationToken: String
    ) {
        Log.d(TAG, "registerWithToken()")
        registerLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        // The interactor's order differs from this method's: invitationToken comes right after
        // pass and before name. Email and phone are passed as given, with no fallback between
        // them.
        loginInteractor.registerWithToken(
            domain,
            email,
            phoneNumber,
            pass,
            invitationToken,
            name,
            firstName,
            lastName,
            jobTitle,
            null,
            object : ResultCallback<String?> {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "registerWithToken() onCompleted")
                    registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "registerWithToken() onError, errorCode=" + errorCode + ", message=" + errorMessage)
                    registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                }
            })
    }

    fun registerWithVerificationCode2(
        domain: String?,
        isInternalUser: Boolean,
        email: String?,
        phoneNumber: String?,
        pass: String?,
        name: String?,
        firstName: String?,
        lastName: String?,
        jobTitle: String?,
        verificationCode: String?,
        verificationCodeType: String?,
        isBindAccount: Boolean,
        token: String?
    ) {
        Log.d(
            TAG,
            "registerWithVerificationCode(), domain=" + domain + ", isInternalUser=" + isInternalUser
        )
        registerLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        // The argument order differs from this method's signature: name through jobTitle come
        // before pass, followed by the code, its type, the bind flag and the token.
        loginInteractor.registerWithVerificationCode(
            domain,
            isInternalUser,
            email,
            phoneNumber,
            name,
            firstName,
            lastName,
            jobTitle,
            pass,
            verificationCode,
            verificationCodeType,
            isBindAccount,
            token,
            object : ResultCallback<String?> {
                override fun onSuccess(t: String?) {
                    Log.d(TAG, "registerWithVerificationCode() onCompleted")
                    registerLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "registerWithVerificationCode() onError, errorCode=" + errorCode + ", message=" + errorMessage
                    )
                    registerLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
                }
            })
    }

    /**
     * Checks an Apple JWT for the domain and posts the resulting GroupMember, which may be null,
     * to memberLiveData.
     */
    fun verifyAppleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyAppleJWT(), domain=$domain")
        memberLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.verifyAppleJwt(domain, jwt, object : ResultCallback<GroupMember> {
            override fun onSuccess(t: GroupMember?) {
                Log.d(TAG, "verifyAppleJWT() omCompleted, groupMember=" + t)
                memberLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                Log.e(
                    TAG,
                    "verifyAppleJWT() onError, errorCode=" + errorCode + ", message=" + errorMessage
                )
                memberLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
            }
        })
    }

    /**
     * Google counterpart of verifyAppleJwt, posting to the same member stream.
     */
    fun verifyGoogleJwt(domain: String?, jwt: String) {
        Log.d(TAG, "verifyGoogleJWT(), domain=" + domain)
        memberLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        loginInteractor.verifyGoogleJwt(domain, jwt, object : ResultCallback<GroupMember> {
            override fun onSuccess(t: GroupMember?) {
                Log.d(TAG, "verifyGoogleJWT() omCompleted, groupMember=" + t)
                memberLiveData.postValue(Resource(t, Resource.ResourceStatus.COMPLETED))
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                Log.e(
                    TAG,
                    "verifyGoogleJWT() onError, errorCode=" + errorCode + ", message=" + errorMessage
                )
                memberLiveData.postValue(Resource(Resource.ResourceStatus.FAILED, errorCode, errorMessage))
            }
        })
    }

}
