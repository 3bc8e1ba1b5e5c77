package app.workflow;

/** How a file list shows its items: as list rows or as tiles. */
public enum ViewMode {
    LIST,
    TILE
}
