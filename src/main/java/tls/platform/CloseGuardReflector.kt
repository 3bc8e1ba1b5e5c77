/*
 * Reaches Android's dalvik.system.CloseGuard by reflection, so a resource can be marked open and
 * later flagged if it was never closed. Factory.create looks the three methods up once. open
 * returns a guard to hand back to warnIfOpen. Where the class or a method is missing, every call
 * does nothing and returns null or false.
 */
package tls.platform

import java.lang.reflect.Method

internal class CloseGuardReflector(
    private val getMethod: Method?,
    private val openMethod: Method?,
    private val warnIfOpenMethod: Method?,
) {

    /**
     * Returns null when lookup failed or either call throws; otherwise returns the guard, already
     * opened with closer.
     */
    fun open(closer: String): Any? {
        if (getMethod != null) {
            try {
                val closeGuardInstance = getMethod.invoke(null)
                openMethod!!.invoke(closeGuardInstance, closer)
                return closeGuardInstance
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * True only when a guard was given and warnIfOpen ran without throwing.
     */
    fun warnIfOpen(closeGuardInstance: Any?): Boolean {
        if (closeGuardInstance != null)
            try {
                warnIfOpenMethod!!.invoke(closeGuardInstance)
                return true
            } catch (e: Exception) { }
        return false
    }

    companion object Factory {
        fun create(): CloseGuardReflector {
            var getMethod: Method? = null
            var openMethod: Method? = null
            var warnIfOpenMethod: Method? = null
            try {
                val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
                getMethod = closeGuardClass.getMethod("get")
                openMethod = closeGuardClass.getMethod("open", String::class.java)
                warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
            } catch (e: Exception) {
                // All three are needed together; drop any partial lookup
                getMethod = null
                openMethod = null
                warnIfOpenMethod = null
            }
            return CloseGuardReflector(getMethod, openMethod, warnIfOpenMethod)
        }
    }
}
