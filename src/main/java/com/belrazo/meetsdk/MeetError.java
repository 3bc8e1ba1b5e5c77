package com.belrazo.meetsdk;

/**
 * An error of the meet part: its code and message.
 */
public interface MeetError {

    int getCode();

    String getMessage();
}
