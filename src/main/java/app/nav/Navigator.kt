/*
 * Declares one call that opens a screen, with back-stack and email-code flags.
 */
package app.nav

interface Navigator {
    fun openScreen(addToBackStack: Boolean, isCodeFromEmail: Boolean)
}
