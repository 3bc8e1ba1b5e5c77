package connect;

import java.util.Map;

/**
 * An HTTP connection's request, as the cookie helper reads it.
 */
public interface ConnectionApi {

    interface Request {
        /** The request's own cookies, name to value. */
        Map<String, String> cookies();
    }
}
