/*
 * Reports whether the shared connection manager marks the given team ID as blocked.
 */
package app.binder2

object TeamUtils {

    @JvmStatic
    fun hasTeamAccess(teamId: String): Boolean {
        return MepCoreManager.getInstance().connectionManager.isBlocked(teamId)
    }
}
