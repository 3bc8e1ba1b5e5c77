package app.model.contracts

/**
 * Base type of the contracts in this package (Labeled extends it); it declares no members.
 */
interface BaseInteractor
