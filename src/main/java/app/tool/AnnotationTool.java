package app.tool;

/**
 * A tool that an annotation view applies to its page and later removes (AnnotationView.applyTool,
 * removeTool). No caller reads anything from it yet, so it carries no members.
 */
public class AnnotationTool {
}
