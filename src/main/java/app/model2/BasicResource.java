/*
 * Adds nothing to User but exposes its no-argument and id-pair constructors.
 */
package app.model2;

public class BasicResource extends User {
    public BasicResource() {
    }

    public BasicResource(String binderId, String entityId) {
        super(binderId, entityId);
    }

}
