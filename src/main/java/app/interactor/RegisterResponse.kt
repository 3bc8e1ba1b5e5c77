/*
 * Result of portal registration, where every field is nullable and defaults to null.
 */
package app.interactor

data class RegisterResponse(
    val userId: String? = null,
    val orgId: String? = null,
    val accessToken: String? = null
)
