package app.model2;

/**
 * Position values are stored as longs and narrowed to int.
 */
public class CommentPositionBinder extends Note {

    public int getPositionCommentIndex() {
        return (int)super.getLong("position_comment_index");
    }

    public int getX() {
        return (int)super.getLong("x");
    }

    public int getY() {
        return (int)super.getLong("y");
    }
}
