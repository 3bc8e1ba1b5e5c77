package com.belrazo.meetsdk;

/**
 * What a meet session shares.
 */
public interface ShareSession {

    /** The part of the meet whose sharing started or stopped. */
    enum ShareType {
        Chat,
        CoBrowse,
        ScreenShare,
        TalvaVia,
        Video,
        Audio
    }
}
