package app.model.contracts

/**
 * Adds no members; it only passes T to Reader2.
 */
interface Holder<T> : Reader2<T>
