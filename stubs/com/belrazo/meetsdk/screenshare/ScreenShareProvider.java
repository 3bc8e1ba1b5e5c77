/*
 * Stand-in for the meeting engine's screen-share provider (capturing and showing a shared screen
 * needs the device's audio/video engine, which can't be had here). The engine-less MeetManager
 * never hands one out, so a meet never has a screen share joined.
 */
package com.belrazo.meetsdk.screenshare;

public abstract class ScreenShareProvider {
}
