/*
 * Immutable id and value pair with a custom string form.
 */
package app.model2

data class KeyValuePair(val id:String, val value:String) {
    override fun toString(): String {
        return "DDR(id=$id, value=$value)"
    }
}
