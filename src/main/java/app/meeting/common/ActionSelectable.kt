/*
 * Declares a marker interface that extends Selectable and adds no members.
 */
package app.meeting.common

interface ActionSelectable : Selectable {
}
