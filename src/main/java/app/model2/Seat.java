package app.model2;

/**
 * The seat (licence slot) a user holds in a flow's org.
 */
public class Seat extends Entity {

    public Seat(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
