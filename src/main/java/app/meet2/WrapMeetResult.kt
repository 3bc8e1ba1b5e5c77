/*
 * Carries a nullable meet plus a deletion flag, false by default.
 */
package app.meet2

import app.model2.UserBinder

data class WrapMeetResult(val meet: UserBinder?, val isDelete: Boolean = false)
