/*
 * Registers a new organization on a central domain through one of three routes (email verification
 * code, Apple JWT or Google JWT), and offers these, a template listing and a domain check as
 * suspend calls. createPortal picks the route and suspends on a cancellable continuation. The
 * chosen register function fills a Request with the profile fields, an optional passcode and
 * DEFAULT_DOMAIN, tags it with a fresh UUID request id, and sends it through the SDK client from
 * ServiceLocator. The route's result handler turns a SUCCESS reply into a RegisterResponse, and
 * any other status into an error code and message that createPortal rethrows as PortalException.
 */
package app.interactor

import android.text.TextUtils
import app.model2.UserBinder
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import protocol.ApiResponse
import protocol.Request
import java.util.UUID

object BizPortalManager: PortalRepository {

    private const val TAG = "BizPortalManager"

    // Central domain that registration and domain checks are sent to
    var DEFAULT_DOMAIN = "account.example"

    /**
     * Maps the Apple registration reply. On SUCCESS it reads user_id, org_id and access_token from
     * the data, and a null data block gives a RegisterResponse with all three null. Any other
     * status passes the server's error code and message to onFailure.
     */
    private fun onAppleRegisterResult(onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit, response: ApiResponse, errorMessage: String?) {
        Log.d(TAG, "registerWithAppleJwt: response received")
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.getData()
            val regResponse = RegisterResponse(data?.getString("user_id"), data?.getString("org_id"), data?.getString("access_token"))
            onSuccess.invoke(regResponse)
        } else {
            onFailure.invoke(response.getErrorCode(), response.getErrorMessage())
        }
    }

    /**
     * Builds the Apple JWT registration request from the profile fields in data and the central
     * domain. The reply is handed to onAppleRegisterResult from the SDK client's callback.
     */
    private fun registerWithAppleJwt(data: PortalData,
                                     centralDomain: String,
                                     appleJwt: String?,
                                     onSuccess: (RegisterResponse) -> Unit,
                                     onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithAppleJwt: ")
        val req = Request("REGISTER_ORG_WITH_APPLE_JWT")
        req.setRequestId(UUID.randomUUID().toString())
        req.put("first_name", data.firstName)
        req.put("last_name", data.lastName)
        req.put("full_name", data.fullName)
        req.put("org_name", data.portalName)
        req.put("apple_jwt", appleJwt)
        req.put("org_domain", data.portalDomain)
        // The passcode key is added only when pwd is non-null, so a missing password leaves the
        // key out of the request entirely.
        val passcode = data.pwd
        if (passcode != null) {
            req.put("passcode", passcode)
        }
        req.put("domain", centralDomain)
        Log.d(TAG, "registerWithAppleJwt: sending request")
        ServiceLocator.getSdkClient().sendRequest(req) { response, message -> onAppleRegisterResult(onSuccess, onFailure, response, message) }
    }

    /**
     * Builds the email verification route. emailVerification is nullable here, and a null one
     * would pass null for code and email, though createPortal only calls this with a non-null
     * value.
     */
    private fun registerWithEmail(data: PortalData,
                                  centralDomain: String,
                                  emailVerification: EmailVerificationCode?,
                                  onSuccess: (RegisterResponse) -> Unit,
                                  onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithEmail: ")
        val req = Request("REGISTER_ORG_WITH_VERIFICATION_CODE")
        req.setRequestId(UUID.randomUUID().toString())
        req.put("verification_code_type", "email")
        req.put("verification_code", emailVerification?.verificationCode)
        req.put("email", emailVerification?.email)
        req.put("first_name", data.firstName)
        req.put("last_name", data.lastName)
        req.put("full_name", data.fullName)
        req.put("org_name", data.portalName)
        req.put("org_domain", data.portalDomain)
        // Same optional passcode rule as the Apple route.
        val passcode = data.pwd
        if (passcode != null) {
            req.put("passcode", passcode)
        }
        req.put("domain", centralDomain)
        ServiceLocator.getSdkClient().sendRequest(req) { response, message -> onEmailRegisterResult(onSuccess, onFailure, response, message) }
    }

    /**
     * Same mapping as onAppleRegisterResult, without the log line.
     */
    private fun onEmailRegisterResult(onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit, response: ApiResponse, errorMessage: String?) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.getData()
            val regResponse = RegisterResponse(data?.getString("user_id"), data?.getString("org_id"), data?.getString("access_token"))
            onSuccess.invoke(regResponse)
        } else {
            onFailure.invoke(response.getErrorCode(), response.getErrorMessage())
        }
    }

    /**
     * Mirrors registerWithAppleJwt, but sends the token under google_jwt with the Google request
     * type.
     */
    private fun registerWithGoogleJwt(data: PortalData,
                                      centralDomain: String,
                                      googleJwt: String?,
                                      onSuccess: (RegisterResponse) -> Unit,
                                      onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "registerWithGoogleJwt: ")
        val req = Request("REGISTER_ORG_WITH_GOOGLE_JWT")
        req.setRequestId(UUID.randomUUID().toString())
        req.put("first_name", data.firstName)
        req.put("last_name", data.lastName)
        req.put("full_name", data.fullName)
        req.put("org_name", data.portalName)
        req.put("google_jwt", googleJwt)
        req.put("org_domain", data.portalDomain)
        val passcode = data.pwd
        if (passcode != null) {
            req.put("passcode", passcode)
        }
        req.put("domain", centralDomain)
        Log.d(TAG, "registerWithGoogleJwt: sending request")
        ServiceLocator.getSdkClient().sendRequest(req) { response, message -> onGoogleRegisterResult(onSuccess, onFailure, response, message) }
    }

    /**
     * Same mapping as the Apple handler; its log text uses the registerWithGoogleJwt label.
     */
    private fun onGoogleRegisterResult(onSuccess: (RegisterResponse) -> Unit, onFailure: (Int, String?) -> Unit, response: ApiResponse, errorMessage: String?) {
        Log.d(TAG, "registerWithGoogleJwt: response received")
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.getData()
            val regResponse = RegisterResponse(data?.getString("user_id"), data?.getString("org_id"), data?.getString("access_token"))
            onSuccess.invoke(regResponse)
        } else {
            onFailure.invoke(response.getErrorCode(), response.getErrorMessage())
        }
    }

    /**
     * Suspends until the template list reply arrives. Each entry in workflow_templates becomes a
     * UserBinder that pairs the current user's id with the template id, so three templates give
     * three binders. Missing data gives an empty list, and a non-SUCCESS status throws
     * PortalException.
     */
    override suspend fun queryTemplateList(templateOrgId: String, filterGallery: Boolean): List<UserBinder> {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "queryTemplateList: ")
            // Read once before sending, so the request object id and every binder carry the same
            // user id.
            val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
            val req = Request("LIST_WORKFLOW_TEMPLATES")
            req.setRequestId(UUID.randomUUID().toString())
            req.setObjectId(userId)
            req.put("org_id", templateOrgId)
            // When filterGallery is false, the filter_gallery key is left out rather than sent as
            // false.
            if (filterGallery)
                req.put("filter_gallery", true)
            Log.d(TAG, "queryTemplateList, req=$req")
            ServiceLocator.getSdkClient().sendRequest(req) { response, errorMessage ->
                Log.d(TAG, "queryTemplateList, response=$response")
                if (response.getStatus() === ApiResponse.ResponseStatus.SUCCESS) {
                    val templates = mutableListOf<UserBinder>()
                    val data = response.getData();
                    if (data != null) {
                        for (jt in data.getList("workflow_templates")) {
                            val tmpId = jt.getString("id")
                            templates.add(UserBinder(userId, tmpId))
                        }
                    }
                    continuation.resume(templates, null)
                } else {
                    continuation.resumeWithException(PortalException(response.getErrorCode(), response.getErrorMessage()))
                }
            }
        }
    }

    /**
     * Picks one route in a fixed order: email verification if present, else a non-empty Apple JWT,
     * else a non-empty Google JWT. For example, null email data, an empty Apple JWT and a Google
     * token choose the Google route. With none of them it throws IllegalArgumentException without
     * sending anything.
     */
    override suspend fun createPortal(data: PortalData,
                                      emailVerification: EmailVerificationCode?,
                                      appleJwt: String?,
                                      googleJwt: String?): RegisterResponse {
        return suspendCancellableCoroutine { continuation ->
            if (emailVerification != null) {
                registerWithEmail(data, DEFAULT_DOMAIN, emailVerification, { continuation.resume(it)}) { code, message -> continuation.resumeWithException(PortalException(code, message))}
            } else if (!appleJwt.isNullOrEmpty()) {
                registerWithAppleJwt(data, DEFAULT_DOMAIN, appleJwt, { continuation.resume(it)}) { code, message -> continuation.resumeWithException(PortalException(code, message))}
            } else if (!googleJwt.isNullOrEmpty()) {
                registerWithGoogleJwt(data, DEFAULT_DOMAIN, googleJwt, { continuation.resume(it)}) { code, message -> continuation.resumeWithException(PortalException(code, message))}
            } else {
                continuation.resumeWithException(IllegalArgumentException("No registration method provided"))
            }
        }
    }

    /**
     * Resolves true only on SUCCESS. Any other status throws PortalException with the server's
     * code and message, so callers never receive false.
     */
    suspend fun checkDomainAvailability(portalDomain: String): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val req = Request("CHECK_DOMAIN_AVAILABLITY")
            req.setRequestId(UUID.randomUUID().toString())
            req.put("org_domain", portalDomain)
            // The domain is checked against the same central domain that registration uses.
            req.put("domain", DEFAULT_DOMAIN)
            ServiceLocator.getSdkClient().sendRequest(req) { response, message ->
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    continuation.resume(true)
                } else {
                    continuation.resumeWithException(PortalException(response.getErrorCode(), response.getErrorMessage()))
                }
            }
        }
    }
}
