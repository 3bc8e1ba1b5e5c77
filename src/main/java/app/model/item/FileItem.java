/*
 * Holds a Note together with mutable playback state: status, progress and a list index. Instances
 * come only from create, which sets the note once. equals and hashCode use the note alone, so they
 * stay fixed while status, progress and index change, and two items for the same note are equal
 * whatever their playback state.
 */
package app.model.item;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import app.contact.PlaybackMode;

import app.model2.Note;

public class FileItem {
    private Note file;
    private PlaybackMode status;
    private float progress;
    private int index;

    private FileItem() {

    }

    private void setFile(Note file) {
        this.file = file;
    }

    public static FileItem create(@NonNull Note file) {
        FileItem item = new FileItem();
        item.setFile(file);
        return item;
    }

    public PlaybackMode getStatus() {
        return status;
    }

    public Note getFile() {
        return file;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Reports the note's media duration, or 0 when there is no note.
     */
    public long getSize() {
        if (file != null) {
            return file.getMediaDuration();
        }
        return 0;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Equality compares only the note, using the note's own equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        FileItem fileItem = (FileItem) other;
        return new EqualsBuilder()
                .append(file, fileItem.file)
                .isEquals();
    }

    public void setStatus(PlaybackMode status) {
        this.status = status;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(file)
                .toHashCode();
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
