package app.model.contracts

/**
 * Interface to provide label stuff.
 */
interface Labeled<T> : BaseInteractor {
    /**
     * Text label; no member here uses T.
     */
    val label: String
}
