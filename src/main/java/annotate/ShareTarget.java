package annotate;

/**
 * Where an annotation view shares its page to (AnnotationView.openShare). No caller reads
 * anything from it yet, so it carries no members.
 */
public class ShareTarget {
}
