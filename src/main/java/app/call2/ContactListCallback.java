/*
 * Names a ResultCallback over a BasicResource collection as an abstract base.
 */
package app.call2;

import java.util.Collection;

import app.model2.BasicResource;

import app.interactor.ResultCallback;

abstract class ContactListCallback implements ResultCallback<Collection<BasicResource>> {

}
