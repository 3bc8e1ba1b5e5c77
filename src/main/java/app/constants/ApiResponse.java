package app.constants;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON answer of a file export's download, as HttpClient hands it on
 * ({"code": ..., "data": {"file_path": ...}}), read with Gson.
 */
public class ApiResponse {
    @SerializedName("data")
    private Result result;

    public Result getResult() {
        return result;
    }

    /** Where the downloaded file was stored. */
    public static class Result {
        @SerializedName("file_path")
        private String path;

        public String getPath() {
            return path;
        }
    }
}
