package app.model2;

/**
 * A state that a page's attachment helper reports with onStateChanged (see
 * app.action2.SignFlowController.CallbackListener). The helper reports no state yet, so none is
 * named.
 */
public enum ConnectionState {
}
