/*
 * Builds MeetError values, each pairing an integer code with message text. A static table maps
 * known codes to default messages. The from* factories translate AV, DS and callback provider
 * enums into these integer codes and then look up the message. fromCode uses the table directly,
 * and fromCodeAndMessage bypasses it. A code with no entry in the table gets null from the map,
 * and the constructor then keeps the empty default, so getMessage never returns null.
 */
package error;

import java.util.HashMap;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

public class MeetErrorImpl implements MeetError {

    /**
     * Shared by all instances and filled once when the class loads; keys are error codes and
     * values are their default messages.
     */
    static HashMap<Integer, String> messages;

    static {
        messages = new HashMap<Integer, String>();
        messages.put( 1,"Unknown error!");
        messages.put( 2,"Invalid parameters!");
        messages.put( 3,"Network Proxy connection failed. Please make sure it is valid.");
        messages.put( 4,"Connect server failed!");
        messages.put( 5,"The API must be called in Main Thread!");
        messages.put( 258,"Already in one session, end or leave the session firstly!");
        messages.put( 274,"Has not joined session!");
        messages.put( 259,"Session invalid, you have quited session or session has been ended!");
        messages.put( 260,"Component invalid, component has already been ended or session has been ended!");
        messages.put( 261,"Component initialization failed!");
        messages.put( 513,"Screen share conference is not ready!");
        messages.put( 514,"ScreenShare already in progress!");
        messages.put( 515,"No screen share in progress!");
        messages.put( 516,"Screen share privilege not acquired");
        messages.put( 517,"Start screen share failed!");
        messages.put( 531,"ScreenShare isn't in start/resume state!");
        messages.put( 518,"Another one is in progress!");
        messages.put( 519,"You are not presenter nor host!");
        messages.put( 520, "ScreenShare has been stopped!");
        messages.put( 769,"File presenting already in progress!");
        messages.put( 770,"File presenting privilege not acquired");
        messages.put( 771,"Input file doesn't exist!");
        messages.put( 772,"Fail to upload file to server!");
        messages.put( 784,"No sharing page found!");
        messages.put( 775,"Fail to convert file!");
        messages.put( 1025,"Audio conference not ready!");
        messages.put( 1026,"VOIP already in progress!");
        messages.put( 1027,"Audio recording device not found!");
        messages.put( 1028,"Audio playback device not found!");
        messages.put( 1281,"Video conference not ready!");
        messages.put( 1282,"Video already in progress!");
        messages.put( 1283,"Camera capture device not found or occupied by other application!");
        messages.put( 1284,"Video camera has not been turned on!");
        messages.put( 1296,"Has not joined video yet!");
        messages.put( 1537,"Chat already in progress!");
        messages.put( 1793,"Already started recording");
    }

    private int code;
    /**
     * The constructor is the only writer and replaces this only with a non-null message, so the
     * empty default survives a missed lookup.
     */
    private String message = "";

    private MeetErrorImpl(int code, String message) {
        this.code = code;
        if (message != null) {
            this.message = message;
        }
    }

    public static MeetError fromAvError(AVProvider.AVErrorCode errorCode) {
        int code;
        // Switching on a null enum throws a NullPointerException, so errorCode must be non-null;
        // the same holds for the other two from* factories.
        switch (errorCode) {
            // Both proxy failures collapse into the single proxy-connection code 3.
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                code = 3;
                break;
            case INVALID_PARAM:
                code = 2;
                break;
            case INTERNAL:
                code = 6;
                break;
            case ERR_VIDEO_NO_DEVICE:
                code = 1283;
                break;
            case INTERNAL_SERVER:
                code = 1285;
                break;
            case TIMEOUT_JOINSERVER:
                code = 1286;
                break;
            // Any AV code not listed falls back to 1, the generic unknown-error entry.
            default:
                code = 1;
                break;
        }

        // For example, ERR_VIDEO_NO_DEVICE maps to 1283, and the lookup returns the
        // camera-not-found message.
        return new MeetErrorImpl(code, messages.get(code));
    }

    public static MeetError fromDsError(DSProvider.DSErrorCode errorCode) {
        int code;
        // Maps DS codes to the screen-share range; for example, START_DS_DENIED becomes 518, whose
        // table entry is "Another one is in progress!".
        switch (errorCode) {
            case INVALID_PARAM:
                code = 2;
                break;
            case INTERNAL_SERVER:
                code = 521;
                break;
            case START_DS_DENIED:
                code = 518;
                break;
            case STOP_DS_DENIED:
                code = 519;
                break;
            case INVALID_DSID:
                code = 520;
                break;
            case TIMEOUT_JOINSERVER:
                code = 522;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                code = 3;
                break;
            default:
                code = 1;
                break;
        }

        return new MeetErrorImpl(code, messages.get(code));
    }

    public static MeetError fromCallbackError(CBProvider.CBErrorCode callbackResult) {
        // Starts at 1, so every callback code except START_CB_DENIED stays the generic unknown
        // error.
        int code = 1;
        switch (callbackResult) {
            case START_CB_DENIED:
                code = 2052;
                break;
            default:
                break;
        }

        return new MeetErrorImpl(code, messages.get(code));
    }

    public static MeetError fromCode(int errorCode) {
        // The message comes from the table, so an unlisted code produces an error whose message is
        // empty.
        return new MeetErrorImpl(errorCode, messages.get(errorCode));
    }

    public static MeetError fromCodeAndMessage(int errorCode, String msg) {
        // The caller's text is used as given, and a null msg leaves the message empty.
        return new MeetErrorImpl(errorCode, msg);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Code 2 from the table renders as "error code=[2] message=Invalid parameters!".
        return "error code=[" + code + "] message=" + message;
    }
}
