package app.annotation;

/**
 * A listener type that FilesPresenter declares. Its status changes arrive through
 * BoardFlowApi.FlowMoveListener (onMoved, onMoveStarted, onMoveFailed), so it carries no members.
 */
public interface StatusListener {
}
