/*
 * Marker interface with no members, parameterized by the read type.
 */
package app.model.contracts

interface Reader<R>
