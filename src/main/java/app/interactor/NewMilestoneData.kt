/*
 * Input for a new milestone: a title, an optional description and a float order number.
 */
package app.interactor

data class NewMilestoneData (
    val title: String,
    val description: String?,
    val orderNum: Float
)
