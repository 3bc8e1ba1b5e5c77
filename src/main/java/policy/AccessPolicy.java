package policy;

/**
 * What the signed-in user's role lets them do with a binder's pages; the page view asks it
 * whether a page may be annotated.
 */
public interface AccessPolicy {
    boolean canAnnotate();
}
