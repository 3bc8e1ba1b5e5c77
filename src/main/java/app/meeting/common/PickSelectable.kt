/*
 * Declares a marker interface that extends ActionSelectable and adds no members.
 */
package app.meeting.common

interface PickSelectable : ActionSelectable {
}
