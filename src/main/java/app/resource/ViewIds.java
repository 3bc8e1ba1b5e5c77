package app.resource;

public final class ViewIds {

    /**
     * Final constants, each assigned exactly once in the static block below.
     */
    public final static int subtitleId;
    public final static int titleId;
    /** The date picker's row of buttons (cancel, ok), from the date picker library's layout. */
    public final static int buttonContainer = app.res.R.id.mdtp_done_background;

    static {
        titleId = 2131363236;
        subtitleId = 2131364244;
    }

}
