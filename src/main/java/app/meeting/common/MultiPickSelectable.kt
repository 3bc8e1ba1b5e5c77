/*
 * Declares a marker interface that extends PickSelectable and adds no members.
 */
package app.meeting.common

interface MultiPickSelectable : PickSelectable {
}
