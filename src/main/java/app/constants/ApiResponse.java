package app.constants;

/** The JSON answer of a file export's download ({"result": {"path": ...}}), read with Gson. */
public class ApiResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    /** Where the downloaded file was stored. */
    public static class Result {
        private String path;

        public String getPath() {
            return path;
        }
    }
}
