/*
 * Pairs an integer event type with an optional payload of any type.
 */
package com.belrazo.binder.ui.meet

/**
 * Meet event
 */
class MeetEvent(val type: Int, val payload: Any?) {
    companion object
}
