/*
 * Lists the three contact scopes that ContactListPresenter methods take.
 */
package app.contacts2;

public enum ContactScope {

    ALL,
    EXTERNAL,
    INTERNAL
}
