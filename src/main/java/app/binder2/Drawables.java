package app.binder2;

import app.res.R;

/**
 * Drawable resource ids that the chat's spans and feed rows draw (icons of the feed kinds, the
 * audio player's play and pause, the drop-down and tag marks).
 */
public final class Drawables {
    public static final int dropDownIcon = R.drawable.ic_drop_down;
    public static final int tagIcon = R.drawable.ic_tag;
    public static final int ic_quote = R.drawable.ic_quote;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_meet = R.drawable.ic_meet;
    public static final int ic_todo = R.drawable.ic_todo;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_play = R.drawable.ic_play;
}
