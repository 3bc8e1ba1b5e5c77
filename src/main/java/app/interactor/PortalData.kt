/*
 * Holds a portal user's names and portal details, plus a changeable pwd.
 */
package app.interactor

data class PortalData(
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val portalName: String,
    val portalDomain: String,
    var pwd: String?)
