/*
 * Suspending portal calls: creating a portal, optionally with an email code or an Apple or Google
 * JWT, and listing an org's templates.
 */
package app.interactor

import app.model2.UserBinder

interface PortalRepository {
    suspend fun createPortal(data: PortalData, emailVerification: EmailVerificationCode? = null,
                             appleJwt: String? = null, googleJwt: String? = null): RegisterResponse

    suspend fun queryTemplateList(templateOrgId: String, filterGallery: Boolean = false): List<UserBinder>
}
