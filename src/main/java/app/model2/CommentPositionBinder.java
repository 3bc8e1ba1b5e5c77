/*
 * Reads a comment's position index and its x and y coordinates from the note's long properties,
 * narrowing each value to int.
 */
package app.model2;

public class CommentPositionBinder extends Note {

    public int getPositionCommentIndex() {
        return (int)super.getLongProperty("position_comment_index");
    }

    public int getX() {
        return (int)super.getLongProperty("x");
    }

    public int getY() {
        return (int)super.getLongProperty("y");
    }
}
