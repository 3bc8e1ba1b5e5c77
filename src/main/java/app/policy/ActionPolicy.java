package app.policy;

/**
 * Whether the user may act on a row now (a file row's accept and decline buttons read it).
 */
public interface ActionPolicy {

    boolean isAllowed();
}
