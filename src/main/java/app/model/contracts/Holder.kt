package app.model.contracts

/**
 * Adds no members; it only passes T to Reader.
 */
interface Holder<T> : Reader<T>
