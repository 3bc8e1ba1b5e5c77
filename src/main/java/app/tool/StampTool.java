package app.tool;

/**
 * A stamp that an annotation view places on its page (AnnotationView.placeStamp). No caller
 * reads anything from it yet, so it carries no members.
 */
public class StampTool {
}
