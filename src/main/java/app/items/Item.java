package app.items;

/**
 * One entry of a selection list, handed on in a Payload: it wraps the model object that was
 * picked (a FileItem for a clip selection).
 */
public interface Item {
    Object getItem();
}
