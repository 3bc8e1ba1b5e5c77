/*
 * Kinds of assignee a StepWrapper can carry; NORMAL is its default.
 */
package app.workflow

enum class AssigneeType {
    NORMAL, UPLOADER, REVIEWER
}
