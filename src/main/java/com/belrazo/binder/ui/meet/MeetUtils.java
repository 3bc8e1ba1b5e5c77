package com.belrazo.binder.ui.meet;

/**
 * Has no members, and final prevents subclassing.
 */
public final class MeetUtils {
}
