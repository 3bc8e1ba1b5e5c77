/*
 * Mutable holder for a signee's user, team, elements and order fields.
 */
package app.model2

data class SigneeElements (
    var user_id: String? = null,
    var teamId: String? = null,
    var signee_id: String? = null,
    var elements: List<String?>? = null,
    var orderNumber: String? = null,

)
