package app.interactor

/**
 * The four var fields can be changed in place after creation.
 */
data class Variables(
    val name: String,
     val label: String,
    val type: String,
    var string_value: String,
    var resolved: Boolean,
    var custom_data: String,
    var refer_to: String
) {
    /** The value, under the name that the create-flow screens set. */
    var stringValue: String
        get() = string_value
        set(value) {
            string_value = value
        }
}
