package app.resource2;

import java.io.Serializable;

/**
 * The effect an element of the vector layer is drawn with; each copied element gets its own.
 */
public class ResId implements Cloneable, Serializable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
