package call;

import java.io.Serializable;

/**
 * A call handed to the incoming-call and live-meet screens: the navigator puts it in their intents
 * under "call_item".
 */
public class Call implements Serializable {
}
