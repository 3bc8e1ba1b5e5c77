/*
 * Stand-in for the meeting engine's video provider (camera capture and remote video need the
 * device's audio/video engine, which can't be had here). The engine-less MeetManager never hands
 * one out, so a meet never has video joined.
 */
package video;

public abstract class VideoProvider {
}
