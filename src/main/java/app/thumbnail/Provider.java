/*
 * Empty marker interface; ThumbnailProvider extends it with fragment and thumbnail operations.
 */
package app.thumbnail;

public interface Provider {
}
