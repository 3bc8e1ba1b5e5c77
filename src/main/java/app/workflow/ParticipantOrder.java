package app.workflow;

/**
 * The order to put a meet's participants in.
 */
public class ParticipantOrder {
}
