/*
 * Declares an empty final helper class with no members.
 */
package com.belrazo.binder.ui.meet.video.main;

public final class VideoMainHelper {
}
