package app.signature2;

/** Opens a PDF file to check the password it needs; close() frees the opened file. */
public interface PageListener {

    /** 0 when the file opens with the password, another value when it does not. */
    int checkPassword(String path, String password);

    void close();
}
