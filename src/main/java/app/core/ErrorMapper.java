/*
 * Converts failure codes from two sources into one small numeric space, then turns that space into
 * English messages. mapErrorCode handles codes reported by model and interactor callbacks,
 * mapStatusCode handles MeetError types, and getErrorMessage describes the result of either.
 * Callers chain a mapper with getErrorMessage, so a new result value needs both a mapper case and
 * a message case to read as anything other than "Unknown error".
 */
package app.core;

import com.belrazo.meetsdk.MeetError;

public class ErrorMapper {

    /**
     * Maps a MeetError type into the same code space as mapErrorCode, so getErrorMessage can
     * describe either result. Any type not listed, including unknown failures, maps to 0 (no
     * error). A null error throws at getCode().
     */
    public static int mapStatusCode(MeetError error) {
        int code = error.getCode();
        int result = 0;
        switch (code) {
            case 2:
                result = 9; // W2TOX_INVALID_REQUEST_PARAMETERS
                break;
            case 3:
            case 4:
                result = 2; // W2TOX_NO_NETWORK_CONNECTION
                break;
            // The mapping is many-to-one: 260, 771 and 775 all give 7, and 258, 514 and 515 all
            // give 8, so the result alone does not identify the original type.
            case 1027:
            case 1283:
                result = 10; // W2TOX_REQUEST_ERROR_DEVICE_DECLINED
                break;
            case 260:
            case 775:
                result = 7;  // W2TOX_INVALID_REQUEST_RESOURCE
                break;
            case 258:
                result = 8; // W2TOX_NOT_SATISFY_PRECONDITION
                break;
            case 771:
                result = 7;  // W2TOX_INVALID_REQUEST_RESOURCE
                break;
            case 770:
            case 516:
                result = 3; // W2TOX_NO_PERMISSION_FOR_THE_REQUEST
                break;
            case 514:
            case 515:
                result = 8;  // W2TOX_NOT_SATISFY_PRECONDITION
                break;
            default:
                result = 0; // W2TOX_NO_ERROR
                break;
        }
        return result;
    }

    /**
     * Maps a raw failure code to a result from 0 to 13; this method never produces 10, which only
     * comes from mapStatusCode. For example, 404 gives 7, and getErrorMessage(7) then returns
     * "Some object related with the request is invalid". Likewise 60030 gives 12, which reads
     * "Incorrect meet password".
     */
    public static int mapErrorCode(int errorCode) {

        // Starting at 0 means any code without a case, including negative values, reads as no
        // error, and getErrorMessage(0) then returns "Unknown error".
        int result = 0; // W2TOX_NO_ERROR

        // Eight codes (100 through 170 and 413) collapse into 4, so callers that need the original
        // code must keep it before mapping, as AvatarFetcher does by logging it.
        switch (errorCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                result = 4; // W2TOX_NO_EXCEED_LIMIT_OF_USER_PLAN
                break;
            case 400:
                result = 9; // W2TOX_INVALID_REQUEST_PARAMETERS
                break;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                result = 6; // W2TOX_INVALID_ACCOUNT_INFO
                break;
            case 403:
                result = 3; // W2TOX_NO_PERMISSION_FOR_THE_REQUEST
                break;
            case 404:
            case 406:
            case 409:
            case 60010:
                result = 7; // W2TOX_INVALID_REQUEST_RESOURCE
                break;
            case 408:
                result = 5; // W2TOX_REQUEST_TIME_OUT
                break;
            case 412:
                result = 8; // W2TOX_NOT_SATISFY_PRECONDITION
                break;
            case 3000:
                result = 2; // W2TOX_NO_NETWORK_CONNECTION
                break;
            case 10201:
                result = 1; // W2TOX_NO_ACCOUNT_IS_LINKED_YET
                break;
            case 60020:
                result = 11; // W2TOX_MEETING_MEETING_HOST_HAS_LEFT
                break;
            case 60030:
                result = 12; // W2TOX_MEETING_MEETING_WRONG_PASSWORD
                break;
            case 60040:
                result = 13; // W2TOX_MEETING_MEETING_WAITING_LIST_ENABLED
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns fixed English text for mapped codes 1 to 13. The value 0 and every other value fall
     * through to the initial "Unknown error", so passing a raw, unmapped code usually yields that
     * default.
     */
    public static String getErrorMessage(int errorCode) {
        String str = "Unknown error";

        switch (errorCode) {
            case 1:
                str = "No account is linked yet";
                break;
            case 2:
                str = "No network connection";
                break;
            case 3:
                str = "No permission for the request";
                break;
            case 4:
                str = "Exceed limit of the user’s plan";
                break;
            case 5:
                str = "Request timeout";
                break;
            case 6:
                str = "Invalid account info";
                break;
            case 7:
                str = "Some object related with the request is invalid";
                break;
            case 8:
                str = "The precondition of the request is not satisfied";
                break;
            case 9:
                str = "The request is not valid which typically means parameter error";
                break;
            case 10:
                str = "The request is not supported by the device or declined by the user";
                break;
            case 11:
                str = "Meeting already ended";
                break;
            case 12:
                str = "Incorrect meet password";
                break;
            case 13:
                str = "Waiting list is enabled";
                break;
            default:
                break;
        }
        return str;
    }
}
