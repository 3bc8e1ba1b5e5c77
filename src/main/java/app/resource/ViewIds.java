package app.resource;

public final class ViewIds {

    /**
     * Final constants, each assigned exactly once in the static block below.
     */
    public final static int subtitleId;
    public final static int titleId;

    static {
        titleId = 2131363236;
        subtitleId = 2131364244;
    }

}
