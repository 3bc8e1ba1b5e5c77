package comment;

/**
 * Presenter of a page's comments. The page view keeps a field of this type and calls no member of it yet, so it carries none.
 */
public class CommentPresenter {
}
